// Stand-in for the Box Android library v1: told about an I/O error during a transfer.
package com.box.androidlib.ResponseListeners;

import java.io.IOException;

public interface ResponseListener
{
    void onIOException(IOException e);
}
