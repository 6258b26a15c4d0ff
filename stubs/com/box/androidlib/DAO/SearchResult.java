// Stand-in for the Box Android library v1: the files a search found.
package com.box.androidlib.DAO;

import java.util.ArrayList;

public class SearchResult
{
    private final ArrayList<BoxFile> files;

    public SearchResult(ArrayList<BoxFile> files)
    {
        this.files = files;
    }

    public ArrayList<BoxFile> getFiles()
    {
        return files;
    }
}
