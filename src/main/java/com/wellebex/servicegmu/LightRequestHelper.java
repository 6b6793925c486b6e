/*
 * Lazily created singleton that replays the saved server configuration into the widget cache, then
 * prunes cached widgets the server no longer lists.
 */
package com.wellebex.servicegmu;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LightRequestHelper {

    private static LightRequestHelper instance;

    public static synchronized LightRequestHelper getInstance() {
        if (instance == null) {
            instance = new LightRequestHelper();
        }
        return instance;
    }

    /**
     * 将已保存的服务器原始配置解析到离线组件缓存，并删除服务器不再下发的组件
     */
    public void parseServiceGMU() {
        ConcurrentHashMap<String, String> remoteConfigMap = OfflineLocalCacheUtils.getRemoteConfigMap();
        if (remoteConfigMap.isEmpty()) {
            // With nothing saved, this returns before alignment, so the existing cache is left
            // intact.
            return;
        }
        for (Map.Entry<String, String> entry : remoteConfigMap.entrySet()) {
            OfflineLocalCacheUtils.updateOfflineWidgetCache(entry.getKey(), entry.getValue());
        }
        // This runs after every update, so only keys absent from the server set are dropped.
        OfflineLocalCacheUtils.alignOfflineWidgetOfTheServer(remoteConfigMap.keySet());
    }
}
