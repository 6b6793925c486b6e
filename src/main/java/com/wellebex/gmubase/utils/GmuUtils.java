/*
 * Sandbox path and package-folder helpers; the path is read once from HybridCore's context and
 * then cached, so HybridCore.init must come before the first call to anything here that builds a
 * path.
 */
package com.wellebex.gmubase.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.wellebex.gmubase.manager.HybridCore;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class GmuUtils {

    private static final String CHECK_FILE_NAME = ".gmucheck";

    private static String sandBoxPath;

    /**
     * 沙盒路径（应用files目录），末尾不带"/"；进程内首次取得后不变，与OfflineFileUtils的目录一致
     */
    public static synchronized String getSandBoxPathNoSlash() {
        // Cached under the class lock; later calls return the same string even if the context
        // changes.
        if (sandBoxPath == null) {
            sandBoxPath = HybridCore.getInstance().getContext().getFilesDir().getAbsolutePath();
        }
        return sandBoxPath;
    }

    /**
     * 在解压完成的离线包目录stream/streamID/version内创建校验文件
     */
    public static boolean createFolderCheckFile(String streamID, String version) {
        // For streamID page and version 1.0.0 this is the files dir followed by
        // /stream/page/1.0.0/.gmucheck.
        File checkFile = new File(getSandBoxPathNoSlash() + "/stream/" + streamID + "/" + version, CHECK_FILE_NAME);
        try {
            // True if the marker already exists or was just created; createNewFile throws when the
            // version folder is missing, which lands in the catch and returns false.
            return checkFile.exists() || checkFile.createNewFile();
        } catch (IOException e) {
            LogUtils.e("GmuUtils", "createFolderCheckFile failed: " + e.getMessage());
            return false;
        }
    }

    public static String getCurrentProcessName(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // The running-process list can be null; null is also returned when no entry has this
        // process's pid.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == android.os.Process.myPid()) {
                    return process.processName;
                }
            }
        }
        return null;
    }
}
