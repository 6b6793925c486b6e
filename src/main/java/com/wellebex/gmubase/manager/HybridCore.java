/*
 * Process-wide singleton holding the Context given to init; getContext returns null until init
 * runs, so sandbox paths and preferences depend on init happening first.
 */
package com.wellebex.gmubase.manager;

import android.content.Context;

/**
 * 框架核心：持有应用启动时交给它的Application context
 */
public class HybridCore {

    private static HybridCore instance;

    private Context context;

    public static synchronized HybridCore getInstance() {
        if (instance == null) {
            instance = new HybridCore();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
