// Stand-in for the Dropbox Android SDK v1: any failure of the local-folder Dropbox stand-in.
package com.dropbox.client2.exception;

public class DropboxException extends Exception
{
    public DropboxException(String message)
    {
        super(message);
    }

    public DropboxException(Throwable cause)
    {
        super(cause);
    }
}
