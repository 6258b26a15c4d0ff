/*
 * Runs as its own process through main, which runs the single test method under Robolectric and
 * turns its outcome into the exit code. answer prepares the device, starts MainActivity, connects
 * Wi-Fi, then loops: each pass idles the main looper, counts marker lines in Log.logs against what
 * it already reported, and runs by hand any SyncService the app asked for. Standard output lines
 * are the only channel to the process that started it.
 */
package com.lantavan.DataSync;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.lantavan.DataSync.Objects.StatusPageItem;
import com.lantavan.DataSync.activities.MainActivity;
import com.lantavan.DataSync.syncers.SyncService;
import com.lantavan.DataSync.syncers.SyncStarter;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * A second device for a Wi-Fi sync, in its own JVM: starts the app with Wi-Fi connected, so
 * MainActivity runs the multicast announcer and the WiFiServer on port 4444, and runs each
 * SyncService start the WiFiServer asks for. Prints "PEER DATA <Global.dataLocation>", then
 * "PEER READY" each time the server listens and "PEER SYNCED" with the status texts after each
 * sync; exits after datasync.peer.syncs syncs (default 1). datasync.peer.packages names the apps
 * installed here (comma-separated), datasync.peer.sdcard sets Global.fileDownloadDirectory. Not a
 * test (its name keeps Surefire away): WiFiSyncTest starts it, the README says how to start it.
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiPeer
{
    public static void main(String[] args)
    {
        // JUnitCore honours the RunWith annotation, so the Robolectric Android environment is
        // built even though the class is started from main.
        Result result = JUnitCore.runClasses(WiFiPeer.class);
        for(Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        // Exit code 0 only when answer passed; failure traces go to standard error, away from the
        // standard output the PEER lines use.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void answer() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        setUp(app, "peer", System.getProperty("datasync.peer.packages", ""));
        if(System.getProperty("datasync.peer.sdcard") != null) Global.fileDownloadDirectory = System.getProperty("datasync.peer.sdcard");
        // MainActivity is built before Wi-Fi connects, so the receiver it registers during setup
        // is already there for the broadcast connectWiFi sends.
        Robolectric.buildActivity(MainActivity.class).setup();
        connectWiFi(app);
        System.out.println("PEER DATA " + Global.dataLocation);

        int syncs = Integer.parseInt(System.getProperty("datasync.peer.syncs", "1"));
        // listening and done count the log markers already reported; startId grows by one per
        // service start, like the start id the system passes.
        int listening = 0, done = 0, startId = 0;
        while(done < syncs) {
            shadowOf(getMainLooper()).idle();
            // Whole-log counts are compared with what was reported, so if two listens land in one
            // pass, the next pass reports the second.
            if(count("WiFi Server listening on 4444") > listening) {
                listening++;
                System.out.println("PEER READY");
            }
            // Robolectric records started services without running them; this takes the next one,
            // and intents for other services are dropped.
            Intent intent = shadowOf(app).getNextStartedService();
            if(intent != null && intent.getComponent().getClassName().equals(SyncService.class.getName())) {
                Robolectric.buildService(SyncService.class, intent).create().startCommand(0, ++startId);
            }
            // A sync counts as done only once its log line exists and SyncStarter.isRunning is
            // false; the extra idle lets posted status updates reach Global.statusItems first.
            if(count("Sync done, shutting down") > done && !SyncStarter.isRunning) {
                done++;
                shadowOf(getMainLooper()).idle();
                StringBuilder status = new StringBuilder();
                for(StatusPageItem item : Global.statusItems) {
                    // Separator rows are skipped and every status is followed by '|', the last one
                    // included.
                    if(item.separator == null) status.append(item.status).append('|');
                }
                System.out.println("PEER SYNCED " + status);
            }
            Thread.sleep(50);
        }
    }

    private static int count(String line)
    {
        // The line is used as a regex; limit -1 keeps trailing empty pieces, so a log ending with
        // the line still counts: "aXbX" split on "X" gives 3 pieces, so 2 occurrences.
        return Log.logs.split(line, -1).length - 1;
    }

    /** A device: tutorial done, its own ANDROID_ID, the apps installed (version 1). */
    static void setUp(Application app, String deviceId, String packages)
    {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("tutorialCompleted", true).commit();
        // Each device gets its own ANDROID_ID, so two peers do not share an identity.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        // The default "" splits into one empty entry, which is skipped, so nothing is installed;
        // "a,,b" installs a and b.
        for(String pkg : packages.split(",")) {
            if(pkg.isEmpty()) continue;
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.versionCode = 1;
            info.versionName = "1.0";
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            // The app's uid is set to this process's own uid.
            info.applicationInfo.uid = android.os.Process.myUid();
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    /** A connected Wi-Fi network and the broadcast MainActivity's Wi-Fi receiver listens for. */
    static void connectWiFi(Application app)
    {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi network in CONNECTED state and detailed state, subtype 0, marked available.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // The network info is set before the broadcast, so the receiver sees a connected network;
        // idling delivers the broadcast.
        app.sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE"));
        shadowOf(getMainLooper()).idle();
    }
}
