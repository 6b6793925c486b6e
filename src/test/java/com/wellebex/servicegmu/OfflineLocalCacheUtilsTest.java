/*
 * Robolectric tests of the preference-backed cache helpers: the widget config cache and its
 * in-memory mirror, the stored version map's text format, JS API permission lists, saved config
 * maps and the local version map.
 */
package com.wellebex.servicegmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellebex.gmubase.manager.JSAPIManager;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.update.GmuOfflinePackManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineLocalCacheUtilsTest {

    @Test
    public void widgetCacheUpdatesAlignsAndClears() {
        OfflineLocalCacheUtils.updateOfflineWidgetCache("w1.index", "{\"version\":\"1.0.0\"}");
        OfflineLocalCacheUtils.updateOfflineWidgetCache("w2.index", "{\"version\":\"2.0.0\"}");
        // Entries are stored as JSON text and read back as parsed objects.
        assertEquals("2.0.0", OfflineLocalCacheUtils.getOfflineWidgetCache("w2.index").optString("version"));
        assertEquals(2, OfflineLocalCacheUtils.getAllOfflineWidgetCache().size());

        OfflineLocalCacheUtils.alignOfflineWidgetOfTheServer(Collections.singleton("w1.index"));
        // Alignment drops every key outside the given set, in storage and in
        // GmuOfflinePackManager's in-memory map alike.
        assertEquals(Collections.singleton("w1.index"), OfflineLocalCacheUtils.getAllOfflineWidgetCache().keySet());
        assertEquals(Collections.singleton("w1.index"), GmuOfflinePackManager.CurrentOfflineWidgetMap.keySet());

        OfflineLocalCacheUtils.clearOfflineWidgetCache();
        assertTrue(GmuOfflinePackManager.CurrentOfflineWidgetMap.isEmpty());
        // After clearing, the in-memory map is empty but the stored cache reads as null, not as an
        // empty map.
        assertNull(OfflineLocalCacheUtils.getAllOfflineWidgetCache());
    }

    @Test
    public void storedVersionCacheReadsTheStoredFormat() {
        // Written raw to show the stored format: entries are split by ^, key and value by an
        // apostrophe, and later updates must merge into it.
        SharedPreferencesManager.setPreferenceValue("offline_version_map", "a'1.0^b'2.0");
        OfflineLocalCacheUtils.updateOfflineVersionCache("c", "3.0");
        OfflineLocalCacheUtils.updateOfflineVersionCache("e", "");

        assertEquals("1.0", OfflineLocalCacheUtils.getOfflineVersionCache("a"));
        // An unknown id gives null, while an id saved with an empty version keeps its empty string
        // in the map.
        assertNull(OfflineLocalCacheUtils.getOfflineVersionCache("d"));
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("a", "1.0");
        expected.put("b", "2.0");
        expected.put("c", "3.0");
        expected.put("e", "");
        assertEquals(expected, OfflineLocalCacheUtils.getOfflineVersionCacheMap());
    }

    @Test
    public void jsApiPermissionsSurviveReloadFromStorage() {
        OfflineLocalCacheUtils.updateJsApiPermissionMap("js", "1.0", new String[]{"share", "pay"});
        // Wiping the in-memory map before the second update shows that the first list is restored
        // from storage, keyed as streamId_version.
        JSAPIManager.offlineVersionJsApiMap = new HashMap<String, List<String>>();
        OfflineLocalCacheUtils.updateJsApiPermissionMap("js2", "1.0", new String[]{"scan"});

        assertEquals(Arrays.asList("share", "pay"), JSAPIManager.offlineVersionJsApiMap.get("js_1.0"));
        assertEquals(Arrays.asList("scan"), JSAPIManager.offlineVersionJsApiMap.get("js2_1.0"));
    }

    @Test
    public void configMapsRoundTripThroughStorage() {
        ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
        map.put("k1", "v1");
        map.put("k2", "v2");
        OfflineLocalCacheUtils.updateRemoteConfigMap(map);
        OfflineLocalCacheUtils.updateLocalCachedConfigMap(new ConcurrentHashMap<String, String>(Collections.singletonMap("c", "1")));
        OfflineLocalCacheUtils.updateLocalUsedMap(new ConcurrentHashMap<String, String>(Collections.singletonMap("u", "2")));

        // Each of the three maps reads back equal to what was written.
        assertEquals(map, OfflineLocalCacheUtils.getRemoteConfigMap());
        assertEquals(Collections.singletonMap("c", "1"), OfflineLocalCacheUtils.getLocalCachedConfigMap());
        assertEquals(Collections.singletonMap("u", "2"), OfflineLocalCacheUtils.getLocalUsedConfigMap());
    }

    @Test
    public void localVersionMapIsWhatTheLoadedVersionReads() {
        OfflineLocalCacheUtils.updateLocalVersionMap("lv", "1.0.0");
        OfflineLocalCacheUtils.updateLocalVersionMap("lv", "1.1.0");

        // The second write for lv replaces the first, and all three readers see it.
        assertEquals("1.1.0", OfflineLocalCacheUtils.getOfflineLocalVersion("lv"));
        assertEquals("1.1.0", OfflineLocalCacheUtils.getOfflineLocalVersionMap().get("lv"));
        assertEquals("1.1.0", OfflineUpdateManager.getInstance().getLoadedOfflineVersion("lv"));
    }
}
