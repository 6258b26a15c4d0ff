// Stand-in for the Dropbox Android SDK v1: transfer progress callback (the local-folder stand-in never calls it).
package com.dropbox.client2;

/**
 * An abstract class with progressInterval() in the SDK, an interface here.
 */
public interface ProgressListener
{
    void onProgress(long bytes, long total);
}
