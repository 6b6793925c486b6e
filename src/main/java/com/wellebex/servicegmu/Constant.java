/*
 * The root is read once at class load, so HybridCore must be initialized before Constant is first
 * used.
 */
package com.wellebex.servicegmu;

import com.wellebex.gmubase.utils.GmuUtils;

public class Constant {

    /**
     * 离线包根目录（沙盒路径），streamdiffzip位于其下
     */
    public static final String LightStreamDirectory = GmuUtils.getSandBoxPathNoSlash();
}
