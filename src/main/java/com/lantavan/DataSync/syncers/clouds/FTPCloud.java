/*
 * Creates each directory of Global.ftpAppLocation on the FTP server in turn, from the top down.
 */
package com.lantavan.DataSync.syncers.clouds;

import com.lantavan.DataSync.Global;

import it.sauronsoftware.ftp4j.FTPException;

/**
 * FTP part of the app data sync: makes sure the app folder exists.
 */
public class FTPCloud
{

    /**
     * Creates every directory of Global.ftpAppLocation on the server that is missing. FTP has no
     * folder ids; the name mirrors BoxCloud. Uses absolute paths, so the working directory stays.
     */
    public static void findFTPAppLocationId() throws Exception
    {
        String dirName = "";
        for (String name : Global.ftpAppLocation.split("/")) {
            if (name.length() == 0)
                continue;
            // Example: "DataSync/apps" creates "/DataSync" then "/DataSync/apps"; the leading
            // slash is always added.
            dirName = dirName.concat("/" + name);
            try {
                // Only FTPException is swallowed; connection and other errors go to the caller and
                // stop the loop.
                Global.ftpClient.createDirectory(dirName);
            } catch (FTPException e) {
                // Ignored, the directory may already exist
            }
        }
    }
}
