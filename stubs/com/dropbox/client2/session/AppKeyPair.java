// Stand-in for the Dropbox Android SDK v1: the app key pair; the local-folder stand-in does not need it.
package com.dropbox.client2.session;

public class AppKeyPair
{
    /**
     * The key and secret are dropped, while the SDK class keeps them.
     */
    public AppKeyPair(String key, String secret)
    {
    }
}
