/*
 * Default module start-up hooks that do nothing and report success by returning true, ready to be
 * overridden.
 */
package com.wellebex.gmubase.manager;

import android.app.Application;

/**
 * 模块初始化基类
 */
public class DefaultAppInitializerImpl {

    public boolean initOnApplicationCreate(Application application) {
        return true;
    }

    public boolean initAfterPrivacy() {
        return true;
    }
}
