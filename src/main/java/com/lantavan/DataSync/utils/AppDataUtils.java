/*
 * Lists an app's data by running a root task on its internal and external data directories. The
 * recursive long listing that comes back is parsed into AppDataFile records with size,
 * modification time corrected by the BusyBox time difference, and octal permissions. Cache,
 * code_cache and lib folders are left out. getAppDataFiles hides failures behind an empty list,
 * while getAppDateModified reduces the same listing to the newest time, with separate codes for no
 * data and failure. Parsing through the shared date format is synchronized on it.
 */
package com.lantavan.DataSync.utils;

import android.content.Context;
import android.os.Bundle;

import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.Log;
import com.lantavan.DataSync.Objects.AppDataFile;
import com.lantavan.DataSync.utils.su.BusyBox;
import com.lantavan.DataSync.utils.su.SUProcess;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists an app's data files through "busybox ls -R -e -a" run as root.
 */
public class AppDataUtils
{

    /**
     * Parses the date columns of "busybox ls -e" without the weekday, e.g. "Feb 14 11:42:07 2023".
     * Not thread-safe: synchronize on it around parse.
     */
    public static final SimpleDateFormat appTimestampFormat = new SimpleDateFormat("MMM d HH:mm:ss yyyy", Locale.US);

    /**
     * Directories directly in an app's data directory whose contents are never synced: caches and
     * the native library link.
     */
    private static final String[] filteredDirs = {"cache", "code_cache", "lib"};

    /**
     * Regular files under the app's internal and external data directories, without filtered
     * ones. Empty when there is nothing or the listing failed.
     */
    public static ArrayList<AppDataFile> getAppDataFiles(Context context, String packageName)
    {
        try {
            return listAppDataFiles(context, packageName);
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        return new ArrayList<AppDataFile>();
    }

    /**
     * True for data that is never synced: the "cache", "code_cache" and "lib" entries directly in
     * the app's directory. Works on absolute paths as well as the relative "internal/<pkg>/..."
     * and "external/<pkg>/..." paths; "custom/..." paths are never filtered.
     */
    public static boolean filteredFile(File file)
    {
        String path = file.getPath();
        int index;
        // The trailing "/" keeps a sibling whose name only begins with the base path from
        // matching. Example: dataLocation + "/com.x/cache/a" becomes "com.x/cache/a", and index 1
        // points at "cache".
        if (path.startsWith(Global.dataLocation + "/")) {
            path = path.substring(Global.dataLocation.length() + 1);
            index = 1;
        } else if (path.startsWith(Global.sdDataLocation + "/")) {
            path = path.substring(Global.sdDataLocation.length() + 1);
            index = 1;
        } else if (path.startsWith("internal/") || path.startsWith("external/")) {
            // Relative paths carry one more leading segment: "internal/com.x/cache/a" checks
            // segments[2], "cache".
            index = 2;
        } else {
            return false;
        }

        //Only a directory at that level counts, so the entry must have something below it
        String[] segments = path.split("/");
        // "com.x/cache" has two segments, which is not more than index + 1, so a plain file named
        // cache directly in the app directory is kept.
        if (segments.length <= index + 1)
            return false;
        for (String dir : filteredDirs) {
            if (dir.equals(segments[index]))
                return true;
        }
        return false;
    }

    /**
     * Newest modification time of the app's data in ms, -1 when there is no data, -2 when it could
     * not be read.
     */
    public static long getAppDateModified(Context context, String packageName)
    {
        ArrayList<AppDataFile> files;
        try {
            // Calls the throwing variant so a failed listing (-2) can be told apart from an empty
            // one (-1).
            files = listAppDataFiles(context, packageName);
        } catch (Exception e) {
            Log.printStackTrace(e);
            return -2L;
        }
        if (files.size() == 0)
            return -1L;

        long newest = 0L;
        for (AppDataFile file : files) {
            if (file.dateModified > newest)
                newest = file.dateModified;
        }
        // If every time is 0 or less, newest stays 0 and the result is -2, as for a read failure.
        return newest > 0L ? newest : -2L;
    }

    private static ArrayList<AppDataFile> listAppDataFiles(Context context, String packageName) throws IOException, ParseException
    {
        ArrayList<AppDataFile> files = new ArrayList<AppDataFile>();
        long timeDifference = BusyBox.getTimeDifference(context);

        String[] dirs = {Global.dataLocation + "/" + packageName, Global.sdDataLocation + "/" + packageName};
        for (String dir : dirs) {
            Bundle params = new Bundle();
            params.putString("path", dir);
            Bundle result = SUProcess.runSuTask(6, params);
            // A null result or missing array skips that directory, e.g. when the app has no
            // external data.
            if (result == null)
                continue;
            String[] lines = result.getStringArray("files");
            if (lines == null)
                continue;

            // Lines before the first "path:" header belong to the directory passed in.
            String currentDir = dir;
            for (String line : lines) {
                // Example: "/x/com.y/files:" makes "/x/com.y/files" the directory for the lines
                // that follow.
                if (line.startsWith("/") && line.endsWith(":")) {
                    //Directory header of ls -R
                    currentDir = line.substring(0, line.length() - 1);
                    continue;
                }
                //Regular files only: skips directories, links, devices and "total" lines
                if (!line.startsWith("-"))
                    continue;

                //perm links owner group size Www Mmm d hh:mm:ss yyyy name...
                String[] tokens = new String[10];
                int count = 0;
                int i = 0;
                int length = line.length();
                while (count < 10 && i < length) {
                    while (i < length && line.charAt(i) == ' ')
                        i++;
                    int start = i;
                    while (i < length && line.charAt(i) != ' ')
                        i++;
                    if (start < i)
                        tokens[count++] = line.substring(start, i);
                }
                //The name starts after one space and may hold further spaces
                if (count < 10 || i + 1 >= length)
                    continue;
                String name = line.substring(i + 1);

                File file = new File(currentDir, name);
                if (filteredFile(file))
                    continue;

                // A size or date that fails to parse throws out of the loop, aborting the whole
                // listing rather than only this line.
                long size = Long.parseLong(tokens[4]);
                // tokens[5], the weekday, is left out to match appTimestampFormat.
                String date = tokens[6] + " " + tokens[7] + " " + tokens[8] + " " + tokens[9];
                long dateModified;
                synchronized (appTimestampFormat) {
                    dateModified = appTimestampFormat.parse(date).getTime() - timeDifference;
                }

                files.add(new AppDataFile(file, dateModified, size, toOctal(tokens[0])));
            }
        }
        return files;
    }

    /**
     * "-rw-rw----" becomes "660".
     */
    private static String toOctal(String mode)
    {
        String octal = "";
        // Example: "-rwxr-x---" gives 7, 5, 0, so "750". Reading starts at index 1 past the type
        // character, so mode needs at least ten characters.
        for (int group = 0; group < 3; group++) {
            int digit = 0;
            for (int bit = 0; bit < 3; bit++) {
                char c = mode.charAt(1 + group * 3 + bit);
                // Upper-case 'S' and 'T' mean the special bit without execute, so they count as
                // off; lower-case 's' and 't' count as on. The special bits themselves are not
                // output.
                if (c != '-' && c != 'S' && c != 'T')
                    digit += 4 >> bit;
            }
            octal = octal + digit;
        }
        return octal;
    }
}
