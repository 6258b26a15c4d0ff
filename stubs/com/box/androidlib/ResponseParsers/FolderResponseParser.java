// Stand-in for the Box Android library v1: the reply to createFolder.
package com.box.androidlib.ResponseParsers;

import com.box.androidlib.DAO.BoxFolder;

public class FolderResponseParser extends DefaultResponseParser
{
    private final BoxFolder folder;

    public FolderResponseParser(String status, BoxFolder folder)
    {
        super(status);
        this.folder = folder;
    }

    public BoxFolder getFolder()
    {
        return folder;
    }
}
