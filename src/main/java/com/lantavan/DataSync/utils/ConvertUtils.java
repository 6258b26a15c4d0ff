/*
 * Static helpers with no shared state: showing AppMsg messages with a null-activity guard,
 * resetting selection flags on the global lists, converting dp to pixels and escaping shell paths.
 */
package com.lantavan.DataSync.utils;

import android.app.Activity;
import android.content.res.Resources;

import com.devspark.appmsg.AppMsg;
import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.Objects.ApplicationData;
import com.lantavan.DataSync.Objects.FileData;

/**
 * Small helpers shared by the screens and the su code.
 */
public class ConvertUtils
{

    /**
     * Shows text as an AppMsg on the activity. A null activity (detached fragment) shows nothing.
     */
    public static void showMessage(Activity activity, String text, AppMsg.Style style)
    {
        if (activity == null)
            return;
        AppMsg.makeText(activity, text, style).show();
    }

    /**
     * Same as above, shown for durationMs milliseconds.
     */
    public static void showMessage(Activity activity, String text, AppMsg.Style style, int durationMs)
    {
        if (activity == null)
            return;
        AppMsg msg = AppMsg.makeText(activity, text, style);
        msg.setDuration(durationMs);
        msg.show();
    }

    /**
     * Clears the selected flag of every app and file, so old picks do not carry over to the next
     * list screen.
     */
    public static void clearSelections()
    {
        // Either list may be null, and so may its entries; both are skipped.
        if (Global.applications != null) {
            for (ApplicationData app : Global.applications) {
                if (app != null)
                    app.selected = false;
            }
        }
        if (Global.files != null) {
            for (FileData file : Global.files) {
                if (file != null)
                    file.selected = false;
            }
        }
    }

    public static int dpToPx(float dp, Resources res)
    {
        // Example: 3 dp at density 1.5 is 4.5, rounded to 5 px.
        return Math.round(dp * res.getDisplayMetrics().density);
    }

    /**
     * Escapes a path for use inside double quotes in a shell command. The quotes are not added.
     */
    public static String escapePath(String path)
    {
        // Backslashes are doubled first, so the backslashes added for quotes, "$" and "`" are not
        // doubled again. Example: a"b$c becomes a\"b\$c.
        return path.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("$", "\\$")
                .replace("`", "\\`");
    }
}
