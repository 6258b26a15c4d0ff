/*
 * Shows a dialog for one app whose installed package differs between the two devices, and turns
 * the user's choice into a code in app.apkSyncDirection. It compares the local and remote version
 * fields to pick the message, the positive button's label and the direction that button stores.
 * The skip button always stores 2. Both buttons go through answer, so only the first answer
 * reaches the waiting sync thread.
 */
package com.lantavan.DataSync.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lantavan.DataSync.Objects.ApplicationData;

/**
 * Asks what to do with an app whose APK differs between the devices, like the APK notification.
 * The answer goes to apkSyncDirection, which the waiting sync thread polls: 0 upload, 1 download,
 * 2 skip.
 */
public class AskAPKTaskDialog
{

    public void show(Activity context, final ApplicationData app)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(app.packageLabel);

        // A peer without the app sends version code -1 (and the name "null")
        boolean localMissing = app.versionName == null;
        boolean remoteMissing = app.remoteVersionCode == -1;
        // Final so the anonymous listener can capture it; each branch below assigns it exactly
        // once.
        final int direction;
        if (!localMissing && !remoteMissing) {
            // Both versions known: a higher remote code means download (1), e.g. local 5 and
            // remote 7. Equal codes fall to the else branch and choose upload (0).
            if (app.remoteVersionCode > app.versionCode) {
                builder.setMessage("This app was updated to version " + app.remoteVersionName + ". Download and install this update?");
                direction = 1;
            } else {
                builder.setMessage("This app was updated to version " + app.versionName + ". Upload and install this update on your other device?");
                direction = 0;
            }
        } else {
            builder.setMessage("This application isn't installed on one of your devices");
            // Remote missing means upload; local missing means download. When both are missing,
            // remoteMissing wins and the result is upload.
            direction = remoteMissing ? 0 : 1;
        }
        // "Install" when either side lacks the app, "Update" when both have it; the button stores
        // the direction chosen above.
        builder.setPositiveButton(localMissing || remoteMissing ? "Install" : "Update", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                answer(app, direction);
            }
        });
        builder.setNegativeButton("Skip app", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                answer(app, 2);
            }
        });
        builder.show();
    }

    private void answer(ApplicationData app, int apkSyncDirection)
    {
        // -1 while the sync thread waits; an answer given elsewhere is kept
        if (app.apkSyncDirection == -1)
            app.apkSyncDirection = apkSyncDirection;
    }
}
