/*
 * Lazily created singleton that exposes the loaded version of each stream.
 */
package com.wellebex.servicegmu;

public class OfflineUpdateManager {

    private static OfflineUpdateManager instance;

    public static synchronized OfflineUpdateManager getInstance() {
        if (instance == null) {
            instance = new OfflineUpdateManager();
        }
        return instance;
    }

    /**
     * 应用已加载的离线包版本（getOfflineResultData记录的本地版本），无则为null
     */
    public String getLoadedOfflineVersion(String streamId) {
        // Reads the same local version map that updateLocalVersionMap writes, so the last write
        // wins.
        return OfflineLocalCacheUtils.getOfflineLocalVersion(streamId);
    }
}
