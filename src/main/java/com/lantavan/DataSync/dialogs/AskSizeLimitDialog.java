/*
 * Shows a two-button dialog for an app whose data is over the size limit, and stores 3 or 4 in
 * app.syncDirection through answer. answer only writes while the field is still -1.
 */
package com.lantavan.DataSync.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.Objects.ApplicationData;

/**
 * Asks whether to sync an app over the size limit, like the size limit notification. The answer
 * goes to syncDirection, which the waiting sync thread polls: 3 sync anyway, 4 skip.
 */
public class AskSizeLimitDialog
{

    public void show(Activity context, final ApplicationData app)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(app.packageLabel);
        // fileSize is treated as bytes and truncated twice by integer division: 15,000,000 becomes
        // 14648, then 14, shown as "14MB".
        builder.setMessage("This application has exceeded the filesize limit of " +
                Global.sizeLimit + "MB with a total filesize of " +
                (app.fileSize / 1024 / 1024) + "MB");
        builder.setPositiveButton("Sync data", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                answer(app, 3);
            }
        });
        builder.setNegativeButton("Skip app", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                answer(app, 4);
            }
        });
        builder.show();
    }

    private void answer(ApplicationData app, int syncDirection)
    {
        // -1 while the sync thread waits; an answer given elsewhere is kept
        if (app.syncDirection == -1)
            app.syncDirection = syncDirection;
    }
}
