/*
 * Maps each offline package to fixed sandbox paths and manages the files at those paths. An
 * unpacked package lives in the stream tree under its streamID and version. It is extracted from a
 * "<streamID>-<version>.zip" in the zip directory into a temp directory, then moved into the
 * stream tree. The class finds the highest installed version and deletes single versions, other
 * versions or whole trees. getOfflineResultData turns a page URL into an OfflineResultData, using
 * the local version map kept through OfflineLocalCacheUtils and GmuOfflinePackManager, and records
 * the version it settles on.
 */
package com.wellebex.servicegmu;

import android.text.TextUtils;

import com.wellebex.gmubase.bean.GmuStreamPathData;
import com.wellebex.gmubase.bean.OfflineResultData;
import com.wellebex.gmubase.utils.FileTool;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.update.GmuOfflinePackManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * service模块对外提供的离线包文件工具
 */
public class OfflineFileUtils {

    /**
     * Root of the unpacked packages, laid out as <root>/<streamID>/<version>. The version lookup,
     * listing and pruning methods below all read this layout.
     */
    private static final String STREAM_FILE_PATH = GmuUtils.getSandBoxPathNoSlash() + "/stream";
    /**
     * Used as a name prefix, not as a parent directory: "_<streamID>_<version>" is appended,
     * giving a sibling such as ".../streamtemp_abc_1.0".
     */
    private static final String STREAM_TEMP_DIRECTORY = GmuUtils.getSandBoxPathNoSlash() + "/streamtemp";
    private static final String STREAM_ZIP_DIRECTORY = GmuUtils.getSandBoxPathNoSlash() + "/streamzip";
    /**
     * Unlike the other roots, this one is built from Constant.LightStreamDirectory, not from the
     * sandbox path.
     */
    private static final String STREAM_DIFF_ZIP_DIRECTORY = Constant.LightStreamDirectory + "/streamdiffzip";


    /**
     * A second cache, zip and temp set, used only by the getGmu* methods with the same naming
     * scheme as the stream set.
     */
    private static final String GMUCacheDirectory = GmuUtils.getSandBoxPathNoSlash() + "/gmucache";
    private static final String ConfigZipDirectory = GmuUtils.getSandBoxPathNoSlash() + "/gmuzip";
    private static final String ConfigTempDirectory = GmuUtils.getSandBoxPathNoSlash() + "/gmutemp";

    /**
     * Accepts names made only of digits and dots, so "1.2.0" matches and "1.2.0-beta" does not.
     * matches() needs the whole name to fit.
     */
    private static final Pattern versionPattern = Pattern.compile("[0-9.]+");

    /**
     * 获取离线包源文件
     */
    public static File getOfflineSourceFile(String streamID, String version) {
        // Only builds a File handle. Nothing is created, so callers check exists() themselves.
        String streamPath = STREAM_FILE_PATH + File.separator + streamID + File.separator + version;
        return new File(streamPath);
    }

    /**
     * 获取离线包streamId文件夹
     */
    public static File getOfflineSourceFile(String streamID) {
        String streamPath = STREAM_FILE_PATH + File.separator + streamID;
        return new File(streamPath);
    }


    public static File getOfflineTempFile(String streamID, String version) {
        // Joins by concatenation, so the result sits next to the temp root, not inside it.
        String streamPath = STREAM_TEMP_DIRECTORY + "_" + streamID + "_" + version;
        return new File(streamPath);
    }

    public static void deleteOfflineTempFile(String streamID) {
        // Targets <streamtemp>/<streamID> and removes it recursively through deleteFile.
        String streamPath = STREAM_TEMP_DIRECTORY + File.separator + streamID;
        File targetFile = new File(streamPath);
        if (targetFile.exists()) {
            deleteFile(targetFile);
        }
    }

    public static File getOfflineZipFile(String streamID, String version) {
        // unzipStream parses this "<streamID>-<version>.zip" name back, splitting on "-".
        String streamPath = STREAM_ZIP_DIRECTORY + File.separator + streamID + "-" + version + ".zip";
        return new File(streamPath);
    }

    public static File getOfflineDiffZipFile(String streamID, String version) {
        String streamPath = STREAM_DIFF_ZIP_DIRECTORY + File.separator + streamID + "-" + version + ".zip";
        return new File(streamPath);
    }

    public static File getGmuCacheFile(String streamID, String version) {
        return new File(GMUCacheDirectory + File.separator + streamID + File.separator + version);
    }

    public static File getGmuZipFile(String streamID, String version) {
        return new File(ConfigZipDirectory + "/" + streamID + "-" + version + ".zip");
    }

    public static File getGmuTempFile(String streamID, String version) {
        return new File(ConfigTempDirectory + "_" + streamID + "_" + version);
    }

    /**
     * 检测离线包目录下符合版本号格式的directory
     */
    public static File findOfflineMaxVersionFile(String streamID) {
        // Returns null when the stream directory is missing or holds no version-named
        // subdirectory.
        File streamIdFile = new File(STREAM_FILE_PATH, streamID);
        if (streamIdFile.exists() && streamIdFile.isDirectory()) {
            File[] fileList = streamIdFile.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // Skips plain files and directories whose names are not version-like.
                    return pathname.isDirectory() && versionPattern.matcher(pathname.getName()).matches();
                }
            });
            if (fileList != null && fileList.length > 0) {
                // Names are ordered part by part, each "."-separated part as a number, so 1.10.0
                // sorts above 1.9.0. A missing or empty part counts as 0. The last one after
                // sorting is returned as the highest version.
                Arrays.sort(fileList, new Comparator<File>() {
                    @Override
                    public int compare(File file0, File file1) {
                        String[] parts0 = file0.getName().split("\\.");
                        String[] parts1 = file1.getName().split("\\.");
                        // Example: "1.10" against "1.9". At i=0 both parts are 1. At i=1, 10
                        // against 9 gives a positive result, so 1.10 sorts after 1.9. BigInteger
                        // keeps very long digit runs from overflowing.
                        for (int i = 0; i < Math.max(parts0.length, parts1.length); i++) {
                            BigInteger part0 = new BigInteger(i < parts0.length && parts0[i].length() > 0 ? parts0[i] : "0");
                            BigInteger part1 = new BigInteger(i < parts1.length && parts1[i].length() > 0 ? parts1[i] : "0");
                            int result = part0.compareTo(part1);
                            if (result != 0) {
                                return result;
                            }
                        }
                        // Breaks numeric ties by the plain name. "1.0" and "1.0.0" are numerically
                        // equal, and "1.0" sorts first as the shorter prefix, so "1.0.0" is
                        // returned.
                        return file0.getName().compareTo(file1.getName());
                    }
                });
                return fileList[fileList.length - 1];
            }
        }
        return null;
    }


    /**
     * Runs unzipStream on every entry in the zip directory and ignores each result. An IOException
     * from getCanonicalPath stops the loop for the remaining files.
     */
    public static void unzipAllOfflineStreamFile() {
        File streamZipFolder = new File(STREAM_ZIP_DIRECTORY);
        if (streamZipFolder.exists() && streamZipFolder.isDirectory()) {
            try {
                File[] files = streamZipFolder.listFiles();
                for (File file : files) {
                    unzipStream(file.getCanonicalPath());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 解压单个离线包
     */
    public static boolean unzipStream(String zipPath) {

        // The outer try turns any unexpected failure into false. One example is a name with no
        // "-", which fails at split index 1.
        try {
            boolean allSuccess = false;
            File file = new File(zipPath);
            if (file.exists()) {
                LogUtils.d("HSLight", "unzipStream: 开始解压缩 " + zipPath);
                // Cutting at the last "." removes only ".zip" and keeps the dots inside the
                // version.
                String fileName = file.getName().substring(0, file.getName().lastIndexOf("."));//abc4284-0.0.1
                String streamID = fileName.split("-")[0];
                String version = fileName.split("-")[1];
                String sourceFilePath = STREAM_FILE_PATH + "/" + streamID + "/" + version; //正式目录stream文件夹内
                String tempPath = STREAM_TEMP_DIRECTORY + "_" + streamID + "_" + version;   //缓存目录streamtemp文件夹内
                File tempFile = new File(tempPath); //缓存目录streamtemp文件夹内

                //确认是否有旧文件残留,若有则删除.
                LogUtils.d("HSLight", "离线包 unzipStream: 清空缓存文件夹 " + tempPath);
                // Clears leftovers from an earlier interrupted run so extraction starts in an
                // empty directory.
                deleteFile(tempFile);
                if (!tempFile.exists()) {
                    tempFile.mkdirs();
                }
                try {
                    LogUtils.d("HSLight", "离线包 " + file.getCanonicalPath() + "开始解压缩到缓存目录 " + tempPath);
                    // Extracts into temp first. The stream tree receives files only through
                    // moveDirectory, never a half-written extraction.
                    FileTool.unzipFiles(file,tempPath);
                    LogUtils.d("HSLight", "离线包 " + file.getCanonicalPath() + "解压缩到缓存目录 " + tempPath + " 成功");
                    LogUtils.d("HSLight", "离线包 从缓存目录 " + tempPath + "移动到正式目录 " + sourceFilePath);
                    boolean success = FileTool.moveDirectory(tempPath, sourceFilePath);

                    LogUtils.d("HSLight", "离线包 从缓存目录 " + tempPath + "移动到正式目录 " + sourceFilePath + (success ? " 成功" : " 失败"));
                    allSuccess = success;
                    //check file
                    allSuccess = allSuccess && GmuUtils.createFolderCheckFile(streamID, version);
                    if (!allSuccess) {
                        //删除无效目录
                        LogUtils.d("HSLight", "离线包 清空正式目录 " + sourceFilePath);
                        // On failure the version directory, the temp directory and the zip are all
                        // removed, so the broken package is not picked up again.
                        deleteFile(new File(sourceFilePath));
                        deleteFile(tempFile);
                        file.delete();
                    }
                } catch (Exception e) {
                    LogUtils.e("HSLight", "解压缩zip文件：" + tempPath + "失败！ err:" + e.getMessage());
                    //删除无效目录
                    LogUtils.d("HSLight", "离线包 清空正式目录 " + sourceFilePath);
                    deleteFile(tempFile);
                    deleteFile(new File(sourceFilePath));
                    file.delete();
                    allSuccess = false;
                }
                if (allSuccess) {
                    LogUtils.d("HSLight", "离线包 " + streamID + "更新完成...");
                    // The zip is removed once installed, so a later unzipAllOfflineStreamFile does
                    // not process it again.
                    file.delete();
                }
            }
            return allSuccess;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 删除文件夹或文件
     */
    public static void deleteFile(File file) {
        // Deletes depth-first, because File.delete fails on a directory that still has children.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                deleteFile(files[i]);
            }
            file.delete();
        } else if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Deletes every entry under the stream directory, files included, whose name is not among the
     * given versions. Example: keeping "1.2" and "1.3" among 1.1, 1.2 and 1.3 removes only 1.1.
     */
    public static void deleteOtherVersionDir(final String streamID, final String... version) {

        File moduleFolder = new File(STREAM_FILE_PATH + File.separator + streamID);

        if (moduleFolder.exists() && moduleFolder.isDirectory()) {
            File[] files = moduleFolder.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    // Matching uses exact string equality, so keeping "1.0" does not keep "1.0.0".
                    return !Arrays.asList(version).contains(filename);
                }
            });
            if (files != null && files.length > 0) {
                for (File file : files) {
                    deleteFile(file);
                    LogUtils.d("HSLight", "删除:" + file.getName());
                }
            }
        }
    }


    /**
     * 删除离线包所有文件
     */
    public static void deleteOfflineAllFiles(String streamID, String version) {
        //1.删除stream目录下，该版本号源文件目录
        OfflineFileUtils.deleteFile(OfflineFileUtils.getOfflineSourceFile(streamID, version));
        //2.删除streamtemp目录下，该版本号包
        OfflineFileUtils.deleteFile(OfflineFileUtils.getOfflineTempFile(streamID, version));
        //3.删除streamzip 该版本压缩包
        OfflineFileUtils.deleteFile(OfflineFileUtils.getOfflineZipFile(streamID, version));
        //4.删除streamdiffzip 该版本增量包
        OfflineFileUtils.deleteFile(OfflineFileUtils.getOfflineDiffZipFile(streamID, version));

    }


    /**
     * 根据id获取离线包本地版本列表
     */
    public static ArrayList<String> getLocalStreamVersionListById(String streamID) {
        // Returns an empty list, never null, when the folder is missing or empty.
        ArrayList<String> resultList = new ArrayList<String>();
        File folder = OfflineFileUtils.getOfflineSourceFile(streamID);
        if (folder.exists() && folder.isDirectory() && folder.listFiles() != null && folder.listFiles().length > 0) {
            // Collects subdirectory names only, in the unspecified order of listFiles.
            File[] hspmFiles = folder.listFiles(new FileFilter() {

                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            });
            for (File file : hspmFiles) {
                resultList.add(file.getName());
            }
        }
        return resultList;
    }


    public static OfflineResultData getOfflineResultData(String url) {
        // An empty version makes the two-argument overload use the version parsed from the URL.
        return getOfflineResultData(url, "");
    }

    public static OfflineResultData getOfflineResultData(String url, String version) {

        // Splits the URL into the streamID and the version it carries.
        GmuStreamPathData streamPathData = GmuOfflinePackManager.getInstance().getStreamPathData(url);
        String streamId = streamPathData.getStreamId();
        // An explicit version argument takes precedence over the one in the URL.
        String ver = TextUtils.isEmpty(version) ? streamPathData.getStreamVersion() : version;
        try {
            Map<String, String> versionMap = OfflineLocalCacheUtils.getOfflineLocalVersionMap();
            // First request for this stream: record the version as local, then answer with a
            // fallback or success result for the URL itself.
            if (!versionMap.containsKey(streamId)) {
                OfflineLocalCacheUtils.updateLocalVersionMap(streamId, ver);
                if (GmuOfflinePackManager.getInstance().checkVhostFallbackUrl(url)) {
                    return OfflineResultData.generateFallbackData(url);
                } else {
                    if (GmuOfflinePackManager.getInstance().isLocalOfflinePack(url))
                        return OfflineResultData.generateSuccessData(url, ver);
                }
                // Passes the caller's version argument, which is "" when called through the
                // one-argument overload.
                return OfflineResultData.generateSuccessData(url, version);
            }

            // For a known stream, the recorded local version picks the directory, and the page
            // data supplies a baseUrl.
            String localVersion = OfflineLocalCacheUtils.getOfflineLocalVersion(streamId);
            String offlinePageData = GmuOfflinePackManager.getInstance().getOfflinePageData(streamId);
            if (!TextUtils.isEmpty(offlinePageData)) {
                JSONObject jsonObject = new JSONObject(offlinePageData);
                if (jsonObject.length() != 0) {
                    String offlineLocalUrl = jsonObject.optString("baseUrl");
                    File sourceFile = getOfflineSourceFile(streamId, localVersion);
                    // When baseUrl is not a local pack but has a vhost fallback, the fallback is
                    // built from baseUrl. Otherwise control drops to the shared tail below.
                    if (!GmuOfflinePackManager.getInstance().isLocalOfflinePack(offlineLocalUrl)) {
                        if (GmuOfflinePackManager.getInstance().checkVhostFallbackUrl(offlineLocalUrl)) {
                            return OfflineResultData.generateFallbackData(offlineLocalUrl);
                        }
                    } else {
                        // Local pack with its version directory present: succeed with that
                        // directory's canonical path and the local version.
                        if (sourceFile != null && sourceFile.exists()) {
                            // 取路径失败时以本地版本号回写
                            ver = localVersion;
                            String absolutePath = sourceFile.getCanonicalPath();
                            return OfflineResultData.generateSuccessData(absolutePath, localVersion);
                        } else {
                            //返回更新本地离线包map中版本号为线上版本号
                            OfflineLocalCacheUtils.updateLocalVersionMap(streamId, ver);
                            if (GmuOfflinePackManager.getInstance().checkVhostFallbackUrl(url)) {
                                return OfflineResultData.generateFallbackData(url);
                            }
                            if (GmuOfflinePackManager.getInstance().isLocalOfflinePack(url)) {
                                return OfflineResultData.generateSuccessData(url, ver);
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            LogUtils.d("HSLight", e.getMessage());
        }
        // Shared tail: record the requested version, then return a fallback if the URL has one,
        // else success with the URL and the version argument.
        OfflineLocalCacheUtils.updateLocalVersionMap(streamId, ver);
        if (GmuOfflinePackManager.getInstance().checkVhostFallbackUrl(url)) {
            return OfflineResultData.generateFallbackData(url);
        }
        return OfflineResultData.generateSuccessData(url, version);
    }

}
