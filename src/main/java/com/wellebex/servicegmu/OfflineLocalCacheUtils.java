/*
 * Stores several string-to-string maps in SharedPreferences, each under its own key, using the
 * flat text format written by transMapToString and read by transStringToMap. Each update loads the
 * whole string, changes one entry and saves the whole map back. Widget-config writes also replace
 * the in-memory map in GmuOfflinePackManager, keeping memory and storage in step. JS API
 * permission lists go through a SharedPreferencesManager instance, keyed by streamId and version.
 * The local version methods delegate to GmuOfflinePackManager instead of the stored version map.
 */
package com.wellebex.servicegmu;

import android.text.TextUtils;

import com.wellebex.gmubase.manager.JSAPIManager;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.update.GmuOfflinePackManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地离线包缓存工具类
 */
public class OfflineLocalCacheUtils {

    /**
     * Preference keys. Each one holds a separate map, and only OFFLINE_JS_API_PERMISSION_MAP is
     * accessed through spManager.
     */
    private final static String OFFLINE_VERSION_MAP = "offline_version_map";
    private final static String OFFLINE_JS_API_PERMISSION_MAP = "light_jsapiPermission_map";
    private final static String OFFLINE_WIDGETS_MAP = "offline_widgets_map";

    private static final String LOCAL_CACHED_CONFIG_MAP = "local_cached_config_map";
    private static final String LOCAL_USED_CONFIG_MAP = "local_uesd_config_map";
    private static final String REMOTE_CONFIG_MAP = "remote_config_map";

    /**
     * This instance is used only by updateJsApiPermissionMap. Every other access uses the static
     * SharedPreferencesManager methods.
     */
    private static final SharedPreferencesManager spManager = new SharedPreferencesManager();

    /**
     * 获取离线灰度组件本地缓存
     */
    public static JSONObject getOfflineWidgetCache(String streamID) {
        // Returns null when nothing is stored, when the stream has no entry, or when the entry is
        // not valid JSON.
        String widgetsMap = SharedPreferencesManager.getStringPreferenceSaveValue(OFFLINE_WIDGETS_MAP);
        if (!TextUtils.isEmpty(widgetsMap)) {
            String config = transStringToMap(widgetsMap).get(streamID);
            if (config != null) {
                try {
                    return new JSONObject(config);
                } catch (JSONException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * 缓存离线包
     *
     * @param streamID  离线包标识
     * @param widgetCfg 离线包配置
     */
    public static void updateOfflineWidgetCache(String streamID, String widgetCfg) {
        String widgetsMap = SharedPreferencesManager.getStringPreferenceSaveValue(OFFLINE_WIDGETS_MAP);
        ConcurrentHashMap<String, String> streamIDVersionMap;
        if (!TextUtils.isEmpty(widgetsMap)) {
            streamIDVersionMap = transStringToMap(widgetsMap);
        } else {
            streamIDVersionMap = new ConcurrentHashMap<String, String>(1);
        }
        // Replaces any earlier config for the same streamID. ConcurrentHashMap rejects nulls, so a
        // null streamID or widgetCfg throws NullPointerException.
        streamIDVersionMap.put(streamID, widgetCfg);
        //缓存到内存
        GmuOfflinePackManager.setCurrentOfflineWidgetMap(streamIDVersionMap);
        //缓存到sp
        SharedPreferencesManager.setPreferenceValue(OFFLINE_WIDGETS_MAP,
                transMapToString(streamIDVersionMap));
    }

    /**
     * 以服务器数据为准纠正本地缓存
     *
     * @param streamIds 数据
     */
    public static void alignOfflineWidgetOfTheServer(Set<String> streamIds) {
        // Removes entries whose streamID is not in the server set. When nothing is stored yet,
        // neither memory nor storage is touched.
        String widgetsMap = SharedPreferencesManager.getStringPreferenceSaveValue(OFFLINE_WIDGETS_MAP);
        if (!TextUtils.isEmpty(widgetsMap)) {
            ConcurrentHashMap<String, String> streamIDVersionMap = transStringToMap(widgetsMap);
            Iterator<Map.Entry<String, String>> iterator = streamIDVersionMap.entrySet().iterator();
            while (iterator.hasNext()) {
                String streamID = iterator.next().getKey();
                if (!streamIds.contains(streamID)) {
                    iterator.remove();
                }
            }
            //缓存到内存
            GmuOfflinePackManager.setCurrentOfflineWidgetMap(streamIDVersionMap);
            //缓存到sp
            SharedPreferencesManager.setPreferenceValue(OFFLINE_WIDGETS_MAP,
                    transMapToString(streamIDVersionMap));
        }
    }

    /**
     * 清空离线包本地缓存
     */
    public static void clearOfflineWidgetCache() {
        // Empties the shared map in place, then saves "", so later reads parse to an empty map.
        if (GmuOfflinePackManager.CurrentOfflineWidgetMap != null) {
            GmuOfflinePackManager.CurrentOfflineWidgetMap.clear();
        }
        SharedPreferencesManager.setPreferenceValue(OFFLINE_WIDGETS_MAP, "");
    }

    /**
     * Returns null rather than an empty map when nothing is stored, so callers must check.
     */
    public static ConcurrentHashMap<String, String> getAllOfflineWidgetCache() {
        String widgetsMap = SharedPreferencesManager.getStringPreferenceSaveValue(OFFLINE_WIDGETS_MAP);
        if (!TextUtils.isEmpty(widgetsMap)) {
            return transStringToMap(widgetsMap);
        }
        return null;
    }

    public static String getOfflineVersionCache(String streamID) {
        String version = null;
        String offlineVersionMap = SharedPreferencesManager.getStringPreferenceSaveValue(OFFLINE_VERSION_MAP);
        // Parsing an empty string yields an empty map, and get returns null for an unknown
        // streamID.
        ConcurrentHashMap<String, String> streamIDVersionMap = transStringToMap(offlineVersionMap);

        if (!TextUtils.isEmpty(offlineVersionMap)) {
            version = streamIDVersionMap.get(streamID);
        }
        return version;
    }

    public static Map<String, String> getOfflineVersionCacheMap() {

        String offlineVersionMap = SharedPreferencesManager.getStringPreferenceSaveValue(OFFLINE_VERSION_MAP);
        return transStringToMap(offlineVersionMap);
    }

    public static void updateOfflineVersionCache(String streamID, String version) {
        String offlineVersionMap = SharedPreferencesManager.getStringPreferenceSaveValue(OFFLINE_VERSION_MAP);
        ConcurrentHashMap<String, String> streamIDVersionMap;
        if (!TextUtils.isEmpty(offlineVersionMap)) {
            streamIDVersionMap = transStringToMap(offlineVersionMap);
        } else {
            streamIDVersionMap = new ConcurrentHashMap<String, String>(1);
        }
        streamIDVersionMap.put(streamID, version);
        SharedPreferencesManager.setPreferenceValue(OFFLINE_VERSION_MAP,
                transMapToString(streamIDVersionMap));
    }

    /**
     * Reloads the whole permission map from storage into the static JSAPIManager field, adds the
     * key "<streamId>_<version>" (e.g. "abc_1.0") and saves it back. Exceptions are only printed.
     */
    public static void updateJsApiPermissionMap(String streamId, String version, String[] jsApiLists) {

        try {
            JSAPIManager.offlineVersionJsApiMap = spManager.getListMapDataFromSharePreference(OFFLINE_JS_API_PERMISSION_MAP);

            JSAPIManager.offlineVersionJsApiMap.put(streamId + "_" + version, Arrays.asList(jsApiLists));

            spManager.saveListMapDataToSharePreference(OFFLINE_JS_API_PERMISSION_MAP, JSAPIManager.offlineVersionJsApiMap);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * 获取接口原始数据
     */
    public static ConcurrentHashMap<String, String> getRemoteConfigMap() {
        String remoteConfigMap = SharedPreferencesManager.getStringPreferenceSaveValue(REMOTE_CONFIG_MAP);
        return transStringToMap(remoteConfigMap);
    }

    public static void updateRemoteConfigMap(ConcurrentHashMap<String, String> remoteConfigMap) {
        SharedPreferencesManager.setPreferenceValue(REMOTE_CONFIG_MAP, transMapToString(remoteConfigMap));
    }

    /**
     * 获取本地缓存配置数据
     */
    public static ConcurrentHashMap<String, String> getLocalCachedConfigMap() {
        String localCachedConfigMap = SharedPreferencesManager.getStringPreferenceSaveValue(LOCAL_CACHED_CONFIG_MAP);
        return transStringToMap(localCachedConfigMap);
    }

    public static void updateLocalCachedConfigMap(ConcurrentHashMap<String, String> localCachedConfigMap) {
        SharedPreferencesManager.setPreferenceValue(LOCAL_CACHED_CONFIG_MAP, transMapToString(localCachedConfigMap));
    }

    /**
     * 获取启用缓存标识
     */
    public static ConcurrentHashMap<String, String> getLocalUsedConfigMap() {
        String localUsedConfigMap = SharedPreferencesManager.getStringPreferenceSaveValue(LOCAL_USED_CONFIG_MAP);
        return transStringToMap(localUsedConfigMap);
    }

    public static void updateLocalUsedMap(ConcurrentHashMap<String, String> localUsedMap) {
        SharedPreferencesManager.setPreferenceValue(LOCAL_USED_CONFIG_MAP, transMapToString(localUsedMap));
    }

    /**
     * Parses "key'value" entries separated by "^". Example: "a'1.0^b'2.0" gives {a=1.0, b=2.0}.
     * StringTokenizer skips empty tokens, so repeated "^" are ignored, and a key or value
     * containing "^" or "'" is split apart. A repeated key keeps its last value.
     */
    private static ConcurrentHashMap<String, String> transStringToMap(String versionMap) {
        ConcurrentHashMap<String, String> streamIDVersionMap = new ConcurrentHashMap<String, String>();
        if (TextUtils.isEmpty(versionMap)) {
            return streamIDVersionMap;
        }

        StringTokenizer tokenizer = new StringTokenizer(versionMap, "^");
        while (tokenizer.hasMoreTokens()) {
            StringTokenizer subTokenizer = new StringTokenizer(tokenizer.nextToken(), "'");
            String streamID = subTokenizer.nextToken();
            // Nothing after "'" is an empty value, as transMapToString writes it.
            String version = "";
            if (subTokenizer.hasMoreTokens()) {
                version = subTokenizer.nextToken();
            }
            streamIDVersionMap.put(streamID, version);
        }

        return streamIDVersionMap;
    }

    /**
     * Writes the format transStringToMap reads, with a null value as empty and no trailing "^".
     * Entry order follows map iteration, and a null or empty map gives "".
     */
    private static String transMapToString(ConcurrentHashMap<String, String> streamIDVersionMap) {
        StringBuilder versionMap = new StringBuilder();
        if (streamIDVersionMap != null && !streamIDVersionMap.isEmpty()) {
            Iterator<Map.Entry<String, String>> iterator = streamIDVersionMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entity = iterator.next();
                versionMap.append(entity.getKey()).append("'").append(entity.getValue() == null ? "" : entity.getValue())
                        .append(iterator.hasNext() ? "^" : "");
            }
        }
        return versionMap.toString();
    }

    /**
     * 更新离线包本地版本
     */
    public static void updateLocalVersionMap(String streamID, String version) {
        // These three delegate to GmuOfflinePackManager and do not touch OFFLINE_VERSION_MAP.
        GmuOfflinePackManager.getInstance().updateOfflineLocalVersionMap(streamID, version);
    }

    public static String getOfflineLocalVersion(String streamID) {
        return GmuOfflinePackManager.getInstance().getOfflineLocalVersion(streamID);
    }

    public static Map<String, String> getOfflineLocalVersionMap() {
        return GmuOfflinePackManager.getInstance().getOfflineLocalVersionMap();
    }
}
