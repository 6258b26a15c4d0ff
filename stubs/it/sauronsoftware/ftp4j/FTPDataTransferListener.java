// Stand-in for ftp4j's FTPDataTransferListener: progress callbacks of an upload or download.
package it.sauronsoftware.ftp4j;

public interface FTPDataTransferListener
{
    public void started();

    public void transferred(int length);

    public void completed();

    public void aborted();

    public void failed();
}
