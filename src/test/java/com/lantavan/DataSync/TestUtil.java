/*
 * Static helpers the tests share: reading back what views and files hold, polling the Robolectric
 * main looper until a condition holds, registering fake installed apps with the shadow
 * PackageManager, and starting local FTP and Drive servers. Only startDrive leaves state behind,
 * in a process-wide system property.
 */
package com.lantavan.DataSync;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import drive.stub.DriveServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers the tests share: the text a view or list shows, a file's text, waiting on the app's worker threads, installing an app, an FTP and a Drive server. */
public class TestUtil
{
    /** The texts of every TextView under the view, a line each. */
    public static String text(View view)
    {
        // A TextView is a leaf and returns its own text with a newline; Buttons count, since they
        // extend TextView, and views that are neither, such as an ImageView, add nothing.
        if(view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if(view instanceof ViewGroup) {
            for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    /** The texts of a list's rows, without empty lines. */
    public static String rows(ListView list)
    {
        StringBuilder sb = new StringBuilder();
        // A null convertView makes the adapter build every row afresh, even rows not on screen;
        // the multiline regex removes empty lines, so "A\n\nB\n" becomes "A\nB\n".
        for(int i = 0; i < list.getAdapter().getCount(); i++) sb.append(text(list.getAdapter().getView(i, null, list)).replaceAll("(?m)^\n", ""));
        return sb.toString();
    }

    /** A file's text, or null when there is none. */
    public static String read(File file) throws Exception
    {
        // A missing file gives null instead of an exception; the bytes are decoded as UTF-8.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    /** Runs the main looper until the condition holds; fails after the given seconds. */
    public static void waitUntil(BooleanSupplier condition, int seconds) throws InterruptedException
    {
        // seconds times 1000L is computed as a long, so the deadline holds even for large second
        // counts.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while(true) {
            // The looper is idled and the condition checked before the deadline, so a condition
            // already true returns at once, even with zero seconds.
            shadowOf(getMainLooper()).idle();
            if(condition.getAsBoolean()) return;
            // Past the deadline the assertion fails with "timed out"; the 50 ms sleep between
            // passes gives other threads time to post their results.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Installs an app with a launcher activity, as the app's list finds installed apps. */
    public static void installApp(Context context, String packageName, String label)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // installPackage makes the app known to the package list; the ResolveInfo for MAIN with
        // LAUNCHER makes it found by launcher queries, with an activity named package plus
        // ".Main".
        shadowOf(context.getPackageManager()).installPackage(info);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = packageName;
        resolve.activityInfo.name = packageName + ".Main";
        resolve.activityInfo.applicationInfo = info.applicationInfo;
        resolve.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolve);
    }

    /** Serves the folder over FTP on 127.0.0.1 at the port, user sync, password pw. */
    public static FtpServer startFtp(File home, int port) throws Exception
    {
        home.mkdirs();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        // The listener is bound to the loopback address only, under the name "default".
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("sync");
        user.setPassword("pw");
        user.setHomeDirectory(home.getPath());
        // WritePermission lets the user create and change files under the home folder, which was
        // created above.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        // The caller owns the running server and must stop it.
        server.start();
        return server;
    }

    /** Serves Drive from the folder on 127.0.0.1 and points the app's Drive clients at it. */
    public static DriveServer startDrive(File folder) throws Exception
    {
        DriveServer server = new DriveServer(0, folder);
        server.start();
        // The URL is built from getPort after start, not from the 0 passed in; the property is
        // process-wide and stays set after the server stops.
        System.setProperty("datasync.drive.rootUrl", "http://127.0.0.1:" + server.getPort() + "/");
        return server;
    }

    public static int freePort() throws Exception
    {
        // Binding port 0 makes the system assign a free port; try-with-resources closes the socket
        // before returning, so the port is free but not reserved.
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** Whether this process still holds the file open. */
    public static boolean isOpen(File file) throws Exception
    {
        // On Linux each open descriptor appears under /proc/self/fd as a symbolic link to the file
        // it holds open.
        for(File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // Canonical paths are compared so different spellings of the same path match; a
                // descriptor closed between listing and reading throws and is skipped.
                if(Files.readSymbolicLink(fd.toPath()).toFile().getCanonicalFile().equals(file.getCanonicalFile())) return true;
            } catch(Exception e) {
                // closed meanwhile
            }
        }
        return false;
    }
}
