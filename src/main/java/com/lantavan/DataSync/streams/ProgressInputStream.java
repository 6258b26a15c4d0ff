/*
 * Counts bytes read through the wrapped stream into one static total shared by all instances; each
 * new stream resets it, and closing credits the full size when nothing was counted.
 */
package com.lantavan.DataSync.streams;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.CountingInputStream;

public class ProgressInputStream extends CountingInputStream
{
    public static long newBytesDone = 0;
    private final long size;

    public ProgressInputStream(InputStream in, long size) {
        super(in);
        this.size = size;
        newBytesDone = 0;
    }

    @Override
    synchronized protected void afterRead(int n) {
        super.afterRead(n);

        // Locking the class rather than the instance keeps concurrent streams from losing updates
        // to the shared total.
        synchronized (ProgressInputStream.class) {
            if (n != -1) newBytesDone += n;
        }
    }

    @Override
    public void close() throws IOException
    {
        super.close();

        if (newBytesDone == 0) {
            newBytesDone += size;
        }
    }
}
