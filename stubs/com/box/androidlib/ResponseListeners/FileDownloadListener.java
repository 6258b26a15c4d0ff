// Stand-in for the Box Android library v1: download progress.
package com.box.androidlib.ResponseListeners;

public interface FileDownloadListener extends ResponseListener
{
    void onProgress(long bytesDownloaded);
}
