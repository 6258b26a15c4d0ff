// Stand-in for the Dropbox Android SDK v1: the session type; only full-Dropbox access is used.
package com.dropbox.client2.session;

public interface Session
{
    enum AccessType
    {
        DROPBOX
    }
}
