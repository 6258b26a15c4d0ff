// Stand-in for the Box Android library v1: upload progress.
package com.box.androidlib.ResponseListeners;

public interface FileUploadListener extends ResponseListener
{
    void onProgress(long bytesTransferredCumulative);
}
