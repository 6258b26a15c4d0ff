// Stand-in for the Dropbox Android SDK v1: a failure with the HTTP status the real server would send (404 for a missing path).
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException
{
    public int error;

    public DropboxServerException(int error)
    {
        super("Dropbox server error " + error);
        this.error = error;
    }
}
