// Stand-in for the Box Android library v1: the reply to upload and getFileInfo.
package com.box.androidlib.ResponseParsers;

import com.box.androidlib.DAO.BoxFile;

public class FileResponseParser extends DefaultResponseParser
{
    private final BoxFile file;

    public FileResponseParser(String status, BoxFile file)
    {
        super(status);
        this.file = file;
    }

    /** The file, or null if there is no such file. */
    public BoxFile getFile()
    {
        return file;
    }
}
