/*
 * Counts bytes written through the wrapped stream into one static total shared by all instances
 * and by every thread writing through them.
 */
package com.lantavan.DataSync.streams;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.output.CountingOutputStream;

public class ProgressOutputStream extends CountingOutputStream
{
    public static long newBytesDone = 0;
    private final long size;

    /**
     * The shared total is not reset here, so bytes from earlier streams stay counted until a
     * caller sets newBytesDone.
     */
    public ProgressOutputStream(OutputStream out, long size) {
        super(out);
        this.size = size;
    }

    @Override
    synchronized protected void afterWrite(int n) throws IOException
    {
        super.afterWrite(n);

        synchronized (ProgressOutputStream.class) {
            newBytesDone += n;
        }
    }

    @Override
    public void close() throws IOException
    {
        super.close();
    }
}
