/*
 * Shared, unsynchronized static map from a streamId_version key such as js_1.0 to the JS APIs
 * available to that package.
 */
package com.wellebex.gmubase.manager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JSAPIManager {

    /**
     * 离线包版本（streamId_version）到其可用JS API列表
     */
    public static Map<String, List<String>> offlineVersionJsApiMap = new HashMap<String, List<String>>();
}
