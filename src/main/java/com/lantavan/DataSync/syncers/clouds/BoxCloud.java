/*
 * Works with the Box client in Global.box and the token in Global.BOX_TOKEN. findBoxAppLocationId
 * walks Global.boxAppLocation segment by segment from the root, listing each folder and creating
 * any missing segment, and caches the final id in preferences and Global. upload sends one file,
 * compressed on the fly, into the folder whose id is held in remoteApp.remoteLocation. It runs one
 * root task before opening the file and another after a successful upload, and only then updates
 * the remote records.
 */
package com.lantavan.DataSync.syncers.clouds;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.box.androidlib.DAO.BoxFile;
import com.box.androidlib.DAO.BoxFolder;
import com.box.androidlib.ResponseListeners.FileUploadListener;
import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.Log;
import com.lantavan.DataSync.Objects.AppDataFile;
import com.lantavan.DataSync.Objects.ApplicationData;
import com.lantavan.DataSync.Objects.RemoteApp;
import com.lantavan.DataSync.Objects.RemoteFile;
import com.lantavan.DataSync.streams.ProgressInputStream;
import com.lantavan.DataSync.syncers.SyncService;
import com.lantavan.DataSync.utils.su.SUProcess;

import org.apache.commons.io.IOUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterInputStream;

/**
 * Box parts of the app data sync: the app folder id and file uploads.
 */
public class BoxCloud
{

    /**
     * Sets Global.boxAppLocationId to the id of the folder Global.boxAppLocation, creating the
     * missing folders from the root (id 0). The id is cached in pref "boxAppLocationId".
     */
    public static boolean findBoxAppLocationId(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A cached id skips all network calls; BoxSetupDialog removes this key when the path
        // changes, forcing a new lookup.
        long id = prefs.getLong("boxAppLocationId", -1L);
        if (id != -1L) {
            Global.boxAppLocationId = id;
            return true;
        }

        try {
            long parentId = 0L;
            // Example: "/DataSync/apps" splits to "", "DataSync", "apps". The empty part is
            // skipped, so "DataSync" is found or created under the root, then "apps" under it.
            for (String name : Global.boxAppLocation.split("/")) {
                if (name.length() == 0)
                    continue;

                // One account tree request per path segment; a null folder stops the walk with
                // false and nothing cached.
                BoxFolder parent = Global.box.getAccountTree(Global.BOX_TOKEN, parentId, null).getFolder();
                if (parent == null)
                    return false;
                long folderId = -1L;
                for (BoxFolder folder : parent.getFoldersInFolder()) {
                    // Names match exactly, case included, and the first match wins.
                    if (name.equals(folder.getFolderName())) {
                        folderId = folder.getId();
                        break;
                    }
                }
                if (folderId == -1L) {
                    BoxFolder created = Global.box.createFolder(Global.BOX_TOKEN, parentId, name, false).getFolder();
                    if (created == null)
                        return false;
                    folderId = created.getId();
                }
                parentId = folderId;
            }

            // A path with no segments, such as "/", leaves parentId 0 and caches the root id.
            Global.boxAppLocationId = parentId;
            prefs.edit().putLong("boxAppLocationId", parentId).commit();
            Log.i("Box app folder id: " + parentId);
            return true;
        } catch (Exception e) {
            Log.printStackTrace(e);
            return false;
        }
    }

    /**
     * Uploads one data file, deflated, into the app's Box folder (remoteApp.remoteLocation) and
     * updates remoteFile. Throws when the upload fails.
     */
    public static void upload(Handler handler, SyncService service, ApplicationData currentApp, AppDataFile localFile, RemoteApp remoteApp, RemoteFile remoteFile) throws PackageManager.NameNotFoundException, IOException
    {
        // Throws NameNotFoundException when the package is not installed, before anything is read
        // or sent.
        int UID = service.getPackageManager().getApplicationInfo(currentApp.packageName, 0).uid;

        Bundle params = new Bundle();
        params.putString("path", localFile.file.getPath());
        params.putInt("uid", UID);

        // The first root task, with the path and uid, runs before the file is opened.
        SUProcess.runSuTask(2, params);

        InputStream in = new FileInputStream(localFile.file);
        // Deflater's default zlib format at Global.compressionLevel, so the stored file is the
        // compressed stream, not the raw bytes.
        DeflaterInputStream dIn = new DeflaterInputStream(in, new Deflater(Global.compressionLevel));
        ProgressInputStream pIn = new ProgressInputStream(dIn, localFile.length);

        BoxFile uploadedFile;
        try {
            // remoteLocation must hold a numeric folder id; Long.valueOf throws
            // NumberFormatException otherwise.
            uploadedFile = Global.box.upload(Global.BOX_TOKEN, "upload", pIn, localFile.file.getName(), Long.valueOf(remoteApp.remoteLocation), new FileUploadListener() {
                    @Override
                    public void onProgress(long bytesTransferredCumulative) {}
                    @Override
                    public void onIOException(IOException e) {
                        Log.printStackTrace(e);
                    }
                }, handler).getFile();
        } finally {
            // Runs even when the upload throws; closeQuietly ignores close errors, and each
            // wrapper is closed outer to inner.
            IOUtils.closeQuietly(pIn);
            IOUtils.closeQuietly(dIn);
            IOUtils.closeQuietly(in);
        }
        // A null result leaves remoteFile and remoteApp unchanged.
        if (uploadedFile == null)
            throw new IOException("Box upload failed: " + localFile.file.getName());

        /* Update RemoteApp */
        remoteFile.remotePath = String.valueOf(uploadedFile.getId());
        // The remote copy takes the local time, so both sides carry the same date after the
        // upload.
        remoteFile.dateModified = localFile.dateModified;
        remoteApp.isModified = true;

        params = new Bundle();
        params.putString("path", localFile.file.getPath());
        params.putInt("uid", UID);
        params.putLong("dateModified", localFile.dateModified);
        params.putString("permissions", localFile.permissions);

        // The second root task gets the path, uid, local time and permission string, and runs only
        // after a successful upload.
        SUProcess.runSuTask(3, params);

        Log.i(currentApp.packageName + ": Up: " + localFile.file.getName());
    }
}
