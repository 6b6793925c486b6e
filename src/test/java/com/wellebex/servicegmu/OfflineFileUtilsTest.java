/*
 * Robolectric tests of package file handling in the app's files directory: installing zips into
 * stream/id/version folders, rejecting bad archives, finding installed versions, deleting package
 * files, and choosing between a local folder and a fallback URL in getOfflineResultData. Each test
 * uses its own stream ids, so folders and cache entries from other tests do not collide.
 */
package com.wellebex.servicegmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellebex.gmubase.bean.OfflineResultData;
import com.wellebex.gmubase.utils.GmuUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineFileUtilsTest {

    @Test
    public void unzipStreamInstallsZipIntoVersionFolder() throws IOException {
        // The zip sits at the path getOfflineZipFile gives; the second package is left for the
        // bulk pass below to pick up.
        File zip = makeZip(OfflineFileUtils.getOfflineZipFile("inst", "1.0.0"));
        File other = makeZip(OfflineFileUtils.getOfflineZipFile("install", "2.0.0"));

        assertTrue(OfflineFileUtils.unzipStream(zip.getPath()));
        assertTrue(new File(OfflineFileUtils.getOfflineSourceFile("inst", "1.0.0"), "js/app.js").isFile());
        // A successful install removes the zip.
        assertFalse(zip.exists());

        OfflineFileUtils.unzipAllOfflineStreamFile();
        assertTrue(new File(OfflineFileUtils.getOfflineSourceFile("install", "2.0.0"), "index.html").isFile());
        assertFalse(other.exists());
    }

    @Test
    public void unzipStreamRejectsBadZipsAndReinstalls() throws IOException {
        File notZip = OfflineFileUtils.getOfflineZipFile("notzip", "1.0.0");
        write(notZip, "plain text");
        // A file that is not an archive fails, creates no version folder and is removed.
        assertFalse(OfflineFileUtils.unzipStream(notZip.getPath()));
        assertFalse(OfflineFileUtils.getOfflineSourceFile("notzip", "1.0.0").exists());
        assertFalse(notZip.exists());

        File noDash = makeZip(new File(notZip.getParentFile(), "nodash.zip"));
        // A zip named without a dash is refused and left in place, so the test deletes it itself.
        assertFalse(OfflineFileUtils.unzipStream(noDash.getPath()));
        assertTrue(noDash.exists());
        noDash.delete();

        // Installing the same id and version twice succeeds both times and leaves the files in
        // place.
        assertTrue(OfflineFileUtils.unzipStream(makeZip(OfflineFileUtils.getOfflineZipFile("again", "1.0.0")).getPath()));
        assertTrue(OfflineFileUtils.unzipStream(makeZip(OfflineFileUtils.getOfflineZipFile("again", "1.0.0")).getPath()));
        assertTrue(new File(OfflineFileUtils.getOfflineSourceFile("again", "1.0.0"), "index.html").isFile());
    }

    @Test
    public void folderLookupsReadInstalledVersions() throws IOException {
        for (String name : new String[]{"1.0.0", "1.2.0", "1.10.0", "beta"}) {
            OfflineFileUtils.getOfflineSourceFile("look", name).mkdirs();
        }
        // A plain file named like a version must be ignored by both lookups.
        write(OfflineFileUtils.getOfflineSourceFile("look", "9.9.9"), "a file, not a version");

        // 1.10.0 wins over 1.2.0, so versions compare part by part as numbers, not as text; the
        // beta folder does not stop the search.
        assertEquals("1.10.0", OfflineFileUtils.findOfflineMaxVersionFile("look").getName());
        assertEquals(new HashSet<String>(Arrays.asList("1.0.0", "1.2.0", "1.10.0", "beta")),
                new HashSet<String>(OfflineFileUtils.getLocalStreamVersionListById("look")));
        // An id with no folder gives null rather than throwing.
        assertNull(OfflineFileUtils.findOfflineMaxVersionFile("nothing"));
    }

    @Test
    public void deletingRemovesVersionsAndPackageFiles() throws IOException {
        for (String version : new String[]{"1.0.0", "2.0.0", "3.0.0"}) {
            OfflineFileUtils.getOfflineSourceFile("del", version).mkdirs();
        }
        // Only 2.0.0 of the three versions is kept.
        OfflineFileUtils.deleteOtherVersionDir("del", "2.0.0");
        assertEquals(Arrays.asList("2.0.0"), OfflineFileUtils.getLocalStreamVersionListById("del"));

        OfflineFileUtils.getOfflineTempFile("del", "2.0.0").mkdirs();
        makeZip(OfflineFileUtils.getOfflineZipFile("del", "2.0.0"));
        makeZip(OfflineFileUtils.getOfflineDiffZipFile("del", "2.0.0"));
        // Removes the source folder, temp folder, zip and diff zip of that version together.
        OfflineFileUtils.deleteOfflineAllFiles("del", "2.0.0");
        assertFalse(OfflineFileUtils.getOfflineSourceFile("del", "2.0.0").exists());
        assertFalse(OfflineFileUtils.getOfflineTempFile("del", "2.0.0").exists());
        assertFalse(OfflineFileUtils.getOfflineZipFile("del", "2.0.0").exists());
        assertFalse(OfflineFileUtils.getOfflineDiffZipFile("del", "2.0.0").exists());
    }

    @Test
    public void offlineResultDataAnswersInstalledStreamWithLocalFolder() throws IOException {
        File folder = OfflineFileUtils.getOfflineSourceFile("page", "1.0.0");
        folder.mkdirs();
        OfflineLocalCacheUtils.updateOfflineWidgetCache("page.index",
                "{\"version\":\"1.0.0\",\"baseUrl\":\"" + localUrl("page", "1.0.0") + "\"}");
        OfflineLocalCacheUtils.updateLocalVersionMap("page", "1.0.0");

        // The requested URL names 2.0.0, yet the answer is the installed 1.0.0 folder that the
        // cache and the local version map point at.
        OfflineResultData result = OfflineFileUtils.getOfflineResultData("https://host/page/2.0.0/index.html");

        assertFalse(result.isFallback());
        // The URL returned is the folder's canonical file-system path, not a file URL.
        assertEquals(folder.getCanonicalPath(), result.getUrl());
        assertEquals("1.0.0", result.getVersion());
    }

    @Test
    public void offlineResultDataBranches() {
        String online = "https://host/newweb/1.0.0/index.html";
        // With no cache entry, an online URL falls back.
        assertTrue(OfflineFileUtils.getOfflineResultData(online).isFallback());
        OfflineResultData local = OfflineFileUtils.getOfflineResultData(localUrl("newlocal", "3.0.0"));
        assertFalse(local.isFallback());
        // A local file URL is not a fallback and reports the version read from its own path.
        assertEquals("3.0.0", local.getVersion());

        OfflineLocalCacheUtils.updateOfflineWidgetCache("remote.index", "{\"baseUrl\":\"https://cdn/remote/\"}");
        OfflineLocalCacheUtils.updateLocalVersionMap("remote", "1.0.0");
        OfflineResultData remote = OfflineFileUtils.getOfflineResultData("https://host/remote/1.0.0/index.html");
        assertTrue(remote.isFallback());
        // A cached online baseUrl falls back to that baseUrl.
        assertEquals("https://cdn/remote/", remote.getUrl());

        OfflineLocalCacheUtils.updateOfflineWidgetCache("missing.index", "{\"baseUrl\":\"" + localUrl("missing", "1.0.0") + "\"}");
        OfflineLocalCacheUtils.updateLocalVersionMap("missing", "1.0.0");
        OfflineFileUtils.getOfflineResultData("https://host/missing/2.0.0/index.html");
        // When the cached local folder is absent, the local version becomes the one named in the
        // requested URL.
        assertEquals("2.0.0", OfflineLocalCacheUtils.getOfflineLocalVersion("missing"));
    }

    private static String localUrl(String streamId, String version) {
        // Uses the same prefix as GmuOfflinePackManager's local-pack check, so these URLs count as
        // local.
        return "file://" + GmuUtils.getSandBoxPathNoSlash() + "/stream/" + streamId + "/" + version + "/index.html";
    }

    private static File makeZip(File zip) throws IOException {
        zip.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // No entry is written for the js folder, so the unzipper must create it when writing
        // js/app.js.
        for (String name : new String[]{"index.html", "js/app.js"}) {
            out.putNextEntry(new ZipEntry(name));
            out.write(name.getBytes("UTF-8"));
            out.closeEntry();
        }
        out.close();
        return zip;
    }

    private static void write(File file, String text) throws IOException {
        // Parents are created so the file can sit where no version folder exists yet.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
