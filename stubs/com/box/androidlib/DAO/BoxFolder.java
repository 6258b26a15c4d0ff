// Stand-in for the Box Android library v1: a folder of the local-folder Box stand-in with the tree below it.
package com.box.androidlib.DAO;

import java.util.ArrayList;
import java.util.List;

public class BoxFolder
{
    private final long id;
    private final String folderName;
    private final List<BoxFile> filesInFolder = new ArrayList<BoxFile>();
    private final List<BoxFolder> foldersInFolder = new ArrayList<BoxFolder>();

    public BoxFolder(long id, String folderName)
    {
        this.id = id;
        this.folderName = folderName;
    }

    public long getId()
    {
        return id;
    }

    public String getFolderName()
    {
        return folderName;
    }

    /** Files directly in this folder. */
    public List<BoxFile> getFilesInFolder()
    {
        return filesInFolder;
    }

    /** Folders directly in this folder, each with its own children. */
    public List<BoxFolder> getFoldersInFolder()
    {
        return foldersInFolder;
    }
}
