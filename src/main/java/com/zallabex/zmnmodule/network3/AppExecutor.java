package com.zallabex.zmnmodule.network3;

import android.os.Handler;
import android.os.Looper;

/**
 * 网络服务入口：主线程 Handler 与各接口服务
 */
public class AppExecutor {
    private static AppExecutor instance;
    private final Handler mainHandler;
    private final UserApi api;
    private final TrackUploader trackApi;

    private AppExecutor() {
        mainHandler = new Handler(Looper.getMainLooper());
        api = new UserApi();
        trackApi = new TrackUploader();
    }

    public static synchronized void init() {
        if (instance == null) {
            instance = new AppExecutor();
        }
    }

    public static AppExecutor getInstance() {
        init();
        return instance;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public UserApi getApi() {
        return api;
    }

    public TrackUploader getTrackApi() {
        return trackApi;
    }
}
