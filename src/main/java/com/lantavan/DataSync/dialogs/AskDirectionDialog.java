/*
 * Builds a text summary of when the app's data was last changed on each side, when it was last
 * synced and which direction is suggested, then shows a three-button dialog. Each button hands its
 * code to answer, which writes app.syncDirection only while it is still -1. The first answer, from
 * here or elsewhere, stays.
 */
package com.lantavan.DataSync.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.format.DateUtils;

import com.lantavan.DataSync.Objects.ApplicationData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Asks for the sync direction of an app whose data changed on both sides, like the conflict
 * notification. The answer goes to syncDirection, which the waiting sync thread polls: 3 sync
 * down, 2 sync up, 4 skip.
 */
public class AskDirectionDialog
{

    /**
     * The boolean is passed as true by its only caller and not used.
     */
    public void show(Activity context, final ApplicationData app, boolean isApp)
    {
        // -1 marks a side whose data was never changed, so text replaces the date there; any other
        // value is formatted by when.
        String message = "Local: " + (app.localModified != -1 ? when(app.localModified) : "Never modified");
        message += "\nRemote: " + (app.remoteModified != -1 ? when(app.remoteModified) : "Never modified");
        // With no recorded sync (-1) the line is left out entirely.
        if (app.lastSynced != -1) {
            message += "\nLast sync: " + when(app.lastSynced);
        }
        // The suggestion codes differ from the answer codes: suggested skip is 5, while the skip
        // button stores 4. Any other suggestion value, such as -1, adds no line.
        switch (app.suggestedSyncDirection) {
        case 2:
            message += "\nSuggested action: keep local (sync up)";
            break;
        case 3:
            message += "\nSuggested action: keep remote (sync down)";
            break;
        case 5:
            message += "\nSuggested action: skip";
            break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(app.packageLabel);
        builder.setMessage(message);
        builder.setNegativeButton("Sync down", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                answer(app, 3);
            }
        });
        builder.setNeutralButton("Skip app", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                answer(app, 4);
            }
        });
        builder.setPositiveButton("Sync up", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                answer(app, 2);
            }
        });
        builder.show();
    }

    /** "5 minutes ago,  14:03:10" */
    private static String when(long time)
    {
        // A new formatter on each call, because SimpleDateFormat keeps parse state and is not safe
        // to share across threads.
        DateFormat timeDf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        // Resolution 1 ms lets the relative part go down to seconds, e.g. "12 seconds ago". The
        // clock time is appended after two spaces in the default locale.
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), 1) + ",  " + timeDf.format(new Date(time));
    }

    private void answer(ApplicationData app, int syncDirection)
    {
        // -1 while the sync thread waits; an answer given elsewhere is kept
        if (app.syncDirection == -1)
            app.syncDirection = syncDirection;
    }
}
