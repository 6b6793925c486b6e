/*
 * Robolectric tests that rerun the application's onCreate and check that start-up copies the saved
 * server config into the widget cache and deletes version folders no longer needed, skipping any
 * widget whose config is not JSON.
 */
package com.wellebex.servicegmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellebex.update.GmuOfflinePackManager;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceGmuInitTest {

    @Test
    public void startFillsWidgetCacheFromServerAndPrunesOtherVersions() throws Exception {
        makeVersions("prune", "1.0.0", "2.0.0", "3.0.0");
        // gone.index is absent from the server config, so start-up must drop it.
        OfflineLocalCacheUtils.updateOfflineWidgetCache("gone.index", "{\"version\":\"1.0.0\"}");
        OfflineLocalCacheUtils.updateLocalVersionMap("prune", "1.0.0");
        ConcurrentHashMap<String, String> remote = new ConcurrentHashMap<String, String>();
        remote.put("prune.index", "{\"version\":\"2.0.0\"}");
        remote.put("prune.detail", "{\"version\":\"2.0.0\"}");
        OfflineLocalCacheUtils.updateRemoteConfigMap(remote);

        RuntimeEnvironment.getApplication().onCreate();

        // Both the stored cache and the in-memory map end up equal to the server config.
        assertEquals(remote, OfflineLocalCacheUtils.getAllOfflineWidgetCache());
        assertEquals(remote, GmuOfflinePackManager.CurrentOfflineWidgetMap);
        // 3.0.0 goes, while 1.0.0, the local version, and 2.0.0, the server's version, both stay.
        waitUntilDeleted(OfflineFileUtils.getOfflineSourceFile("prune", "3.0.0"));
        assertTrue(OfflineFileUtils.getOfflineSourceFile("prune", "1.0.0").exists());
        assertTrue(OfflineFileUtils.getOfflineSourceFile("prune", "2.0.0").exists());
    }

    @Test
    public void startSkipsWidgetWhoseConfigIsNotJson() throws Exception {
        makeVersions("good", "1.0.0", "2.0.0");
        ConcurrentHashMap<String, String> remote = new ConcurrentHashMap<String, String>();
        // "bad" comes before "good" in the map's iteration order
        remote.put("bad.index", "not json");
        remote.put("good.index", "{\"version\":\"1.0.0\"}");
        OfflineLocalCacheUtils.updateRemoteConfigMap(remote);

        RuntimeEnvironment.getApplication().onCreate();

        // Deleting good's 2.0.0 proves the bad entry did not stop processing; 1.0.0 is the version
        // the server names.
        waitUntilDeleted(OfflineFileUtils.getOfflineSourceFile("good", "2.0.0"));
        assertTrue(OfflineFileUtils.getOfflineSourceFile("good", "1.0.0").exists());
    }

    private static void makeVersions(String streamId, String... versions) {
        for (String version : versions) {
            // Asserting mkdirs also proves the folder did not already exist.
            assertTrue(OfflineFileUtils.getOfflineSourceFile(streamId, version).mkdirs());
        }
    }

    private static void waitUntilDeleted(File file) throws InterruptedException {
        // Deletion may finish after onCreate returns, so this polls up to 100 times at 50 ms,
        // about 5 seconds in all.
        for (int i = 0; i < 100 && file.exists(); i++) {
            Thread.sleep(50);
        }
        assertFalse(file + " still there", file.exists());
    }
}
