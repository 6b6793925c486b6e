/*
 * Start-up order matters: HybridCore receives the application before ServiceGmuInit runs, because
 * sandbox paths and preferences read that context.
 */
package com.wellebex.servicegmu;

import android.app.Application;

import com.wellebex.gmubase.manager.HybridCore;

/**
 * 应用入口：把自身交给HybridCore，然后初始化离线包服务
 */
public class ServiceGmuApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        HybridCore.getInstance().init(this);
        new ServiceGmuInit().initOnApplicationCreate(this);
    }
}
