/*
 * Callback contract through which a download reports its start, percentage progress, saved path or
 * failure message.
 */
package com.zallabex.zmnmodule.network.download;

public interface DownloadListener {

    void onProgress(int progress);

    void onFailure(String exception);

    void onSuccess(String path);

    void onStart();
}
