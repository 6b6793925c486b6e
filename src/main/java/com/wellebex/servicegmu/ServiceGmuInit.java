/*
 * Runs at application start. It parses the service GMU config, then, on a pool thread and only in
 * the main process, prunes stale offline package version directories. For each cached widget entry
 * it keeps only the server version and the loaded version. initAfterPrivacy does nothing beyond
 * returning true.
 */
package com.wellebex.servicegmu;

import android.app.Application;

import com.wellebex.gmubase.manager.DefaultAppInitializerImpl;
import com.wellebex.gmubase.manager.HSThreadPool;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceGmuInit extends DefaultAppInitializerImpl {

    private HSThreadPool pool;

    public ServiceGmuInit() {
        pool = HSThreadPool.getInstance();
    }

    @Override
    public boolean initOnApplicationCreate(Application application) {
        LightRequestHelper.getInstance().parseServiceGMU();
        // 主进程中删除多余版本的离线包目录
        pool.execute(new Runnable() {
            @Override
            public void run() {
                String processName = GmuUtils.getCurrentProcessName(HybridCore.getInstance().getContext());

                // A process whose name is not the package name is not the main process and skips
                // pruning.
                if (!HybridCore.getInstance().getContext().getPackageName().equals(processName)) {
                    return;
                }
                ConcurrentHashMap<String, String> map = OfflineLocalCacheUtils.getAllOfflineWidgetCache();
                if (map == null || map.isEmpty()) {
                    return;
                }

                for (Map.Entry<String, String> entry : map.entrySet()) {
                    try {
                        // The streamId is the key up to its first ".", e.g. "abc.widget" gives
                        // "abc".
                        String streamId = entry.getKey().substring(0, entry.getKey().indexOf("."));
                        JSONObject jsonObject = new JSONObject(entry.getValue());
                        String version = jsonObject.optString("version");
                        //获取已经加载的离线包版本
                        String loadedVersion = OfflineUpdateManager.getInstance().getLoadedOfflineVersion(streamId);
                        LogUtils.d("HSLight", "离线包："+streamId + " 开始删除非【服务器版本："+version+"，已加载版本："+loadedVersion+"】 的文件夹");

                        //删除所有版本号不是 当前版本 和 已经加载的版本
                        OfflineFileUtils.deleteOtherVersionDir(streamId, version, loadedVersion);
                        LogUtils.d("ServiceGmuInit",streamId + "删除完成");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        return true;
    }

    @Override
    public boolean initAfterPrivacy() {
        return true;
    }
}
