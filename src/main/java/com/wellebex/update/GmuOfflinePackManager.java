/*
 * Holds the in-memory widget configuration map and a local version map keyed by stream, and parses
 * offline URLs. getOfflinePageData fills the widget map lazily from the cache store on first use.
 * getStreamPathData strips either the local sandbox prefix or the URL's scheme and host, then
 * reads the next two path segments as stream id and version.
 */
package com.wellebex.update;

import android.net.Uri;

import com.wellebex.gmubase.bean.GmuStreamPathData;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.servicegmu.OfflineLocalCacheUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 离线包管理：组件配置的内存缓存、已加载版本，以及离线包URL的解析
 */
public class GmuOfflinePackManager {

    /**
     * 离线组件缓存（组件key到组件配置JSON）在内存中的副本
     */
    public static ConcurrentHashMap<String, String> CurrentOfflineWidgetMap;

    private static GmuOfflinePackManager instance;

    // streamId到本地版本；URL解析不出时键或值可为null
    private final Map<String, String> offlineLocalVersionMap = Collections.synchronizedMap(new HashMap<String, String>());

    public static synchronized GmuOfflinePackManager getInstance() {
        if (instance == null) {
            instance = new GmuOfflinePackManager();
        }
        return instance;
    }

    public static void setCurrentOfflineWidgetMap(ConcurrentHashMap<String, String> map) {
        // Replaces the shared reference wholesale; readers still holding the old map keep seeing
        // it.
        CurrentOfflineWidgetMap = map;
    }

    public void updateOfflineLocalVersionMap(String streamId, String version) {
        offlineLocalVersionMap.put(streamId, version);
    }

    public String getOfflineLocalVersion(String streamId) {
        return offlineLocalVersionMap.get(streamId);
    }

    public Map<String, String> getOfflineLocalVersionMap() {
        // Returns the live synchronized map, so iterating it must hold its lock, as
        // Collections.synchronizedMap requires.
        return offlineLocalVersionMap;
    }

    /**
     * 离线包的组件配置：key为streamId或以"streamId."开头的组件缓存条目
     */
    public String getOfflinePageData(String streamId) {
        if (CurrentOfflineWidgetMap == null) {
            // The map is loaded only while it is unset; the cache can return null after being
            // cleared, hence the second check.
            CurrentOfflineWidgetMap = OfflineLocalCacheUtils.getAllOfflineWidgetCache();
        }
        if (CurrentOfflineWidgetMap != null) {
            for (Map.Entry<String, String> entry : CurrentOfflineWidgetMap.entrySet()) {
                // The dot suffix keeps prefix ids apart: page matches page and page.index but not
                // pages.index. When several entries match, the map's iteration order decides which
                // one is returned.
                if (entry.getKey().equals(streamId) || entry.getKey().startsWith(streamId + ".")) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    /**
     * 本地离线包URL为 file://沙盒/stream/streamId/version/页面，其他URL为 scheme://host/streamId/version/页面
     */
    public GmuStreamPathData getStreamPathData(String url) {
        String path = isLocalOfflinePack(url) ? url.substring(getLocalOfflinePackPrefix().length()) : Uri.parse(url).getPath();
        List<String> segments = new ArrayList<String>();
        for (String segment : (path == null ? "" : path).split("/")) {
            // Dropping empty segments handles leading and doubled slashes, so both forms yield
            // page and then the version.
            if (segment.length() > 0) {
                segments.add(segment);
            }
        }
        return new GmuStreamPathData(segments.size() > 0 ? segments.get(0) : null,
                segments.size() > 1 ? segments.get(1) : null);
    }

    public boolean isLocalOfflinePack(String url) {
        return url != null && url.startsWith(getLocalOfflinePackPrefix());
    }

    /**
     * 是否为http(s)线上地址，需从网络加载
     */
    public boolean checkVhostFallbackUrl(String url) {
        // The prefix match is case-sensitive, and null gives false.
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    private String getLocalOfflinePackPrefix() {
        return "file://" + GmuUtils.getSandBoxPathNoSlash() + "/stream/";
    }
}
