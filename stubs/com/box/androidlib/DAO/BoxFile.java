// Stand-in for the Box Android library v1: a file of the local-folder Box stand-in.
package com.box.androidlib.DAO;

public class BoxFile
{
    private final long id;
    private final String fileName;
    private final long folderId;
    private final long updated;

    public BoxFile(long id, String fileName, long folderId, long updated)
    {
        this.id = id;
        this.fileName = fileName;
        this.folderId = folderId;
        this.updated = updated;
    }

    public long getId()
    {
        return id;
    }

    public String getFileName()
    {
        return fileName;
    }

    /** Id of the folder that holds the file. */
    public long getFolderId()
    {
        return folderId;
    }

    /** Last-modified time in seconds since the epoch. */
    public long getUpdated()
    {
        return updated;
    }
}
