// Stand-in for the Box Android library v1: the reply to getAccountTree.
package com.box.androidlib.ResponseParsers;

import com.box.androidlib.DAO.BoxFolder;

public class AccountTreeResponseParser extends DefaultResponseParser
{
    private final BoxFolder folder;

    public AccountTreeResponseParser(String status, BoxFolder folder)
    {
        super(status);
        this.folder = folder;
    }

    /** The folder with its direct children, or null if there is no such folder. */
    public BoxFolder getFolder()
    {
        return folder;
    }
}
