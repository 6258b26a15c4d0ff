/*
 * Drives app data syncs with each cloud end to end, the way a user starts them. setUp installs two
 * apps, each with a data file and an sdcard file, and saves them as the only list in
 * Global.queues. startSync taps through SyncWithActivity, builds the SyncService it asked for and
 * opens the status page; finish waits for the end and tears the service down. The tests read the
 * cloud folders, the restored files and the status rows to check up, down and two-way syncs. They
 * also cover conflicts, the size limit, cancelling, scheduled and real-time starts and two
 * root-shell tasks. tearDown cancels any sync still running, because SyncStarter's static state is
 * shared with the next test.
 */
package com.lantavan.DataSync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Spinner;

import com.lantavan.DataSync.Objects.ApplicationData;
import com.lantavan.DataSync.Objects.Queue;
import com.lantavan.DataSync.Objects.QueueItem;
import com.lantavan.DataSync.Objects.ScheduledSyncItem;
import com.lantavan.DataSync.activities.MainActivity;
import com.lantavan.DataSync.activities.StatusActivity;
import com.lantavan.DataSync.activities.SyncWithActivity;
import com.lantavan.DataSync.beta.R;
import com.lantavan.DataSync.syncers.SyncService;
import com.lantavan.DataSync.syncers.SyncStarter;
import com.lantavan.DataSync.utils.su.SUProcess;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.InflaterInputStream;

import drive.stub.DriveServer;

import static android.os.Looper.getMainLooper;
import static com.lantavan.DataSync.TestUtil.freePort;
import static com.lantavan.DataSync.TestUtil.installApp;
import static com.lantavan.DataSync.TestUtil.read;
import static com.lantavan.DataSync.TestUtil.startDrive;
import static com.lantavan.DataSync.TestUtil.startFtp;
import static com.lantavan.DataSync.TestUtil.text;
import static com.lantavan.DataSync.TestUtil.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * App data sync with the clouds: a saved list of two apps → Sync → SyncWithActivity's cloud row →
 * SyncService, SyncStarter and an AppSyncer per app; the status page, the prompts and cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAppSyncTest
{
    /**
     * Package names used for the installed apps, their data paths and the per-package preference
     * keys cleared in conflict().
     */
    private static final String A = "org.example.notes", B = "org.example.game";
    /**
     * An hour ago, cut to whole seconds, so restored modified times and cloud times, which are
     * kept to the second, compare equal. For example, 7,200,500 ms gives 7200 s, minus 3600 is
     * 3600 s, which is 3,600,000 ms.
     */
    private static final long T0 = (System.currentTimeMillis() / 1000 - 3600) * 1000;

    /**
     * A new folder per test, deleted afterwards; it holds the Dropbox, Box, FTP and Drive roots.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Context ctx;
    private SharedPreferences prefs;
    private File dropbox;
    private Queue list;
    private ServiceController<SyncService> service;
    private ActivityController<StatusActivity> status;
    private FtpServer ftp;
    private DriveServer drive;

    @Before
    public void setUp() throws Exception
    {
        ctx = RuntimeEnvironment.getApplication();
        dropbox = tmp.newFolder("dropbox");
        // The Dropbox and Box syncers take their roots from these properties, so uploads land
        // under tmp, where the assertions read them.
        System.setProperty("datasync.dropbox.dir", dropbox.getPath());
        System.setProperty("datasync.box.dir", tmp.newFolder("box").getPath());
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // conflictHandling 0 makes the sync ask about each conflict; conflictHandlingSkipOrNewest
        // changes it for its own runs.
        prefs.edit().putBoolean("tutorialCompleted", true).putInt("conflictHandling", 0).commit();
        Global.dropboxLinked = Global.boxLinked = Global.ftpLinked = Global.googleLinked = false;
        // These statics carry over between tests, so the clouds, status rows and status-page flag
        // start empty.
        Global.devices.clear();
        Global.statusItems = null;
        StatusActivity.isShowing = false;
        // Loads the preferences into the app's globals; link() calls it again after each change so
        // a new cloud counts as linked.
        MainActivity.getPreferences(ctx);
        // loads the time formats (seconds under Robolectric) before a sync's 6 s row lookup runs
        android.text.format.DateUtils.getRelativeTimeSpanString(T0);

        list = new Queue("Games and notes", false, false);
        list.items.add(new QueueItem(app(A, "Notes")));
        list.items.add(new QueueItem(app(B, "Game")));
        // The list is the only entry, so queue index 0 in startSync refers to it.
        Global.queues = new ArrayList<Queue>(Collections.singletonList(list));
    }

    @After
    public void tearDown() throws Exception
    {
        // a sync left waiting by a failed test would hold up the next one
        SyncStarter.requestedCancel = true;
        // requestedCancel alone does not end the worker at once, so the wait lets it reach the end
        // before the servers stop.
        waitUntil(() -> !SyncStarter.isRunning, 60);
        if(ftp != null) ftp.stop();
        if(drive != null) drive.stop();
    }

    /** An installed app with a file in its data folder and one on the sdcard. */
    private ApplicationData app(String pkg, String label) throws Exception
    {
        installApp(ctx, pkg, label);
        // The data file gets a modified time of T0 and a group-readable mode, which the down sync
        // must bring back.
        write(internal(pkg), pkg + " settings", T0, "rw-r-----");
        // The sdcard file is a minute older than the data file and group-writable, so the two
        // files differ in time and mode.
        write(external(pkg), pkg + " saves", T0 - 60000, "rw-rw----");
        ApplicationData data = new ApplicationData();
        data.packageName = pkg;
        data.packageLabel = label;
        return data;
    }

    /** Quotes and a dollar in the name: the root shell commands must escape them */
    private static final String SETTINGS = "set \"1\"$x.xml";

    private static File internal(String pkg)
    {
        return new File(Global.dataLocation + "/" + pkg + "/shared_prefs/" + SETTINGS);
    }

    private static File external(String pkg)
    {
        return new File(Global.sdDataLocation + "/" + pkg + "/files/save.dat");
    }

    private static void write(File file, String content, long modified, String perms) throws Exception
    {
        // The time is set last, because writing the content would reset it.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString(perms));
        file.setLastModified(modified);
    }

    /** A file the app deflated into a cloud folder. */
    private static String inflated(File file) throws Exception
    {
        // Cloud copies are stored deflated, so reading them through an inflater gives back the
        // original text.
        try (InflaterInputStream in = new InflaterInputStream(new FileInputStream(file))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void link(String key, String value)
    {
        // commit writes synchronously, so the preference is already stored when getPreferences
        // reads it.
        prefs.edit().putString(key, value).commit();
        MainActivity.getPreferences(ctx);
    }

    /**
     * The list's Sync → SyncWithActivity, the direction spinner and the cloud's row; the service it
     * starts is created as the system would, and the status page it opens is shown.
     */
    private void startSync(String cloud, int direction) throws Exception
    {
        // Resets every row position so the wait below only passes once this sync's AppSyncers have
        // set them; a value left from an earlier sync would pass at once.
        for(QueueItem item : list.items) item.application.position = -1;
        // Static pick of the lists to sync: index 0, the list from setUp.
        SyncWithActivity.queueNums = new int[] {0};
        SyncWithActivity activity = Robolectric.buildActivity(SyncWithActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.spinner_syncDirection)).setSelection(direction);
        // Lets the spinner's selection listener run before a cloud row is tapped.
        shadowOf(getMainLooper()).idle();
        ListView rows = activity.findViewById(R.id.listview);
        int pos = -1;
        // Finds the cloud's row by name in Global.devices, which fills the adapter's rows in the
        // same order; the last match wins.
        for(int i = 0; i < Global.devices.size(); i++) {
            if(cloud.equals(Global.devices.get(i).name)) pos = i;
        }
        assertTrue(cloud + " row", pos != -1);
        rows.performItemClick(rows.getAdapter().getView(pos, null, rows), pos, pos);
        Intent intent = shadowOf(activity).getNextStartedService();
        // Robolectric does not start services, so the intent SyncWithActivity asked for is built
        // here as the system would, with start id 1.
        service = Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
        // Likewise, the status page's intent is only recorded; it is opened once the sync is under
        // way.
        Intent statusIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // the platform shows the page a moment later; the main looper runs meanwhile, so each
        // AppSyncer finds its row
        waitUntil(() -> shadowOf(service.get()).isStoppedBySelf()
                || list.items.stream().allMatch(item -> item.application.position != -1), 60);
        // The status page is built only when the service asked for it.
        if(statusIntent != null) status = Robolectric.buildActivity(StatusActivity.class, statusIntent).setup();
    }

    /** Waits for the sync to end, then ends the service as the system does after stopSelf. */
    private void finish() throws Exception
    {
        // The service stops itself before its last status text is set, so the wait also skips the
        // transfer-rate and Finishing texts.
        waitUntil(() -> shadowOf(service.get()).isStoppedBySelf() && !SyncService.statusText.contains("B/s")
                && !SyncService.statusText.startsWith("Finishing"), 60);
        // Runs any UI updates the worker posted before the page is paused and the service
        // destroyed.
        shadowOf(getMainLooper()).idle();
        if(status != null) status.pause();
        // the system takes the foreground notification down before the service's onDestroy
        service.get().stopForeground(true);
        service.destroy();
    }

    private void sync(String cloud, int direction) throws Exception
    {
        startSync(cloud, direction);
        finish();
    }

    private String row(int position)
    {
        // Positions 1 and 2 are the two apps in list order: 1 is Notes (A) and 2 is Game (B).
        return Global.statusItems.get(position).status;
    }

    private void waitForPrompts(int state) throws Exception
    {
        // Both app rows must reach the state at once, so a test never answers one prompt while the
        // other app's row is still in another state.
        waitUntil(() -> Global.statusItems.size() == 3 && Global.statusItems.get(1).statusShort == state
                && Global.statusItems.get(2).statusShort == state, 30);
    }

    /** Presses a button of the sync notification (the foreground one) whose title is the app's. */
    private void pressAction(String label, String action) throws Exception
    {
        // The foreground notification names one app at a time, so the wait makes sure it shows the
        // named app before its actions are searched.
        waitUntil(() -> label.equals(notification().extras.getString(Notification.EXTRA_TITLE)), 10);
        for(Notification.Action a : notification().actions) {
            // Every action whose title matches is sent; idle then delivers the broadcast to the
            // waiting sync.
            if(action.equals(a.title.toString())) a.actionIntent.send();
        }
        shadowOf(getMainLooper()).idle();
    }

    private Notification notification()
    {
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    /** Opens the Ask dialog from the status page's row and presses a button. */
    private void answerOnStatusPage(int position, int button)
    {
        ListView rows = status.get().findViewById(R.id.listview);
        // Tapping the app's row on the status page opens the dialog, which is then the latest one.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void dropboxUpDownAndTwoWay() throws Exception
    {
        link("dropboxKey", "key");
        link("dropboxSecret", "secret");
        // Up (1): both apps' files are deflated into Apps/DataSync under the Dropbox root, one
        // folder per package.
        sync("Dropbox", 1);

        File cloud = new File(dropbox, "Apps/DataSync");
        assertEquals(A + " settings", inflated(new File(cloud, A + "/" + SETTINGS)));
        assertEquals(B + " saves", inflated(new File(cloud, B + "/save.dat")));
        // Each package also gets a .app file next to its folder.
        assertTrue(new File(cloud, A + ".app").isFile() && new File(cloud, B + ".app").isFile());
        assertTrue(row(1), row(1).endsWith("2 up and 0 down."));
        assertTrue(text(status.get().getWindow().getDecorView()).contains("2/2"));
        // The status page's graph got more than one point during the transfer.
        assertTrue(StatusActivity.series.getItemCount() > 1);
        // The list's last sync is saved, the status rows are kept for the next start, and the
        // finished notification is posted
        waitUntil(() -> new File(ctx.getFilesDir(), "queue_" + list.id).length() > 0 && new File(ctx.getFilesDir(), "lastsync").length() > 0, 10);
        try (ObjectInputStream in = new ObjectInputStream(ctx.openFileInput("queue_" + list.id))) {
            assertTrue(((Queue) in.readObject()).getLastSynced() > T0);
        }
        // SYNC_NOTIFICATION is the id the finished notification is posted under.
        Notification done = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(SyncService.SYNC_NOTIFICATION);
        assertEquals("Sync finished, touch to view results", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((done.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // Down restores content, permissions and modified time
        write(internal(A), "changed", T0 - 600000, "rw-rw-rw-");
        // Down (2) puts the cloud copy back over the changed file.
        sync("Dropbox", 2);
        assertEquals(A + " settings", read(internal(A)));
        assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(internal(A).toPath())));
        // Equal only because T0 is a whole number of seconds.
        assertEquals(T0, internal(A).lastModified());
        // The root shell's touch and chmod reached that file, and made no other
        assertArrayEquals(new String[] {SETTINGS}, internal(A).getParentFile().list());
        assertEquals(B + " saves", read(external(B)));

        // Two-way: the newer local side goes up
        write(external(B), "newer", T0 + 60000, "rw-rw----");
        sync("Dropbox", 0);
        assertEquals("newer", inflated(new File(cloud, B + "/save.dat")));
        // The data file of A was not changed, so it stays as it was.
        assertEquals(A + " settings", read(internal(A)));
    }

    @Test
    public void boxUpThenDown() throws Exception
    {
        link("boxToken", "token");
        // The first up run gives Box both apps; the second run only has B's changed data file to
        // bring down.
        sync("Box", 1);
        write(internal(B), "changed", T0 - 600000, "rw-rw-rw-");
        sync("Box", 2);
        assertEquals(B + " settings", read(internal(B)));
        // Notes changed nothing, so its row reports either zero transfers or no files.
        assertTrue(row(1), row(1).endsWith("0 up and 0 down.") || row(1).startsWith("Synced, no files"));
        assertTrue(row(2), row(2).endsWith("0 up and 1 down."));
    }

    @Test
    public void ftpUpThenDown() throws Exception
    {
        File home = tmp.newFolder("ftp");
        int port = freePort();
        ftp = startFtp(home, port);
        // Port, user and password are stored before link(), so the single getPreferences call
        // inside link() reads them all.
        prefs.edit().putString("ftpPort", String.valueOf(port)).putString("ftpUser", "sync").putString("ftpPassword", "pw").commit();
        link("ftpServer", "127.0.0.1");
        sync("FTP", 1);
        // On FTP the app folder is DataSync at the server root, not Apps/DataSync as on Dropbox.
        assertEquals(A + " saves", inflated(new File(home, "DataSync/" + A + "/save.dat")));
        write(external(A), "changed", T0 - 600000, "rw-rw-rw-");
        sync("FTP", 2);
        assertEquals(A + " saves", read(external(A)));
    }

    @Test
    public void driveUpThenDown() throws Exception
    {
        drive = startDrive(tmp.newFolder("drive"));
        // Drive needs an account of the Google type in the AccountManager shadow; the preference
        // names that same account.
        shadowOf(AccountManager.get(ctx)).addAccount(new Account("user@example.com", "com.google"));
        link("driveAccount", "user@example.com");
        sync("Drive", 1);
        write(internal(A), "changed", T0 - 600000, "rw-rw-rw-");
        write(external(B), "changed", T0 - 600000, "rw-rw-rw-");
        sync("Drive", 2);
        assertEquals(A + " settings", read(internal(A)));
        assertEquals(B + " saves", read(external(B)));
    }

    /** Both apps changed here and in the cloud since this device's last sync of them. */
    private void conflict() throws Exception
    {
        link("dropboxKey", "key");
        sync("Dropbox", 1);
        // Clears the per-package preferences the first sync left, so the next two-way sync sees
        // both apps as changed on both sides.
        prefs.edit().remove(A).remove(B).commit();
        // Local data files newer than T0, so each app has a change on this side as well.
        write(internal(A), "local", T0 + 60000, "rw-r-----");
        write(internal(B), "local", T0 + 60000, "rw-r-----");
    }

    @Test
    public void conflictAnsweredOnStatusPageAndByNotification() throws Exception
    {
        conflict();
        startSync("Dropbox", 0);
        waitForPrompts(15);
        // Notes is answered on its status row; Game is answered through the notification.
        answerOnStatusPage(1, AlertDialog.BUTTON_NEGATIVE); // Sync down
        pressAction("Game", "Skip app");
        finish();
        assertEquals(A + " settings", read(internal(A)));
        assertEquals("Skipped by user, conflict", row(2));
        assertEquals("local", read(internal(B)));
        // Skipping Game leaves both its copies alone: local keeps its text and the cloud keeps the
        // first upload.
        assertEquals(B + " settings", inflated(new File(dropbox, "Apps/DataSync/" + B + "/" + SETTINGS)));
    }

    @Test
    public void conflictHandlingSkipOrNewest() throws Exception
    {
        conflict();
        // With 1 each conflict is skipped and its row says so.
        prefs.edit().putInt("conflictHandling", 1).commit();
        sync("Dropbox", 0);
        assertEquals("Skipped, conflict", row(1));
        assertEquals("Skipped, conflict", row(2));

        // With 2 the newer side wins; the local file at T0 plus a minute goes up.
        prefs.edit().putInt("conflictHandling", 2).commit();
        sync("Dropbox", 0);
        assertEquals("local", inflated(new File(dropbox, "Apps/DataSync/" + A + "/" + SETTINGS)));
    }

    @Test
    public void sizeLimitAnsweredOnStatusPageAndByNotification() throws Exception
    {
        link("dropboxKey", "key");
        // A limit of 0 is exceeded by any app with data; handling 0 makes the sync ask, which the
        // prompt state 17 shows.
        prefs.edit().putInt("sizeLimit", 0).putInt("sizeLimitHandling", 0).commit();
        startSync("Dropbox", 1);
        waitForPrompts(17);
        answerOnStatusPage(1, AlertDialog.BUTTON_POSITIVE); // Sync data
        pressAction("Game", "Skip app");
        finish();
        assertTrue(new File(dropbox, "Apps/DataSync/" + A + "/" + SETTINGS).isFile());
        assertEquals("Skipped by user, size limit exceeded", row(2));
        // The skipped app never gets a folder in the cloud.
        assertFalse(new File(dropbox, "Apps/DataSync/" + B).exists());
    }

    @Test
    public void cancelWhileWaiting() throws Exception
    {
        conflict();
        startSync("Dropbox", 0);
        waitForPrompts(15);
        // Cancelling while both rows wait ends the sync without applying either side.
        status.get().findViewById(R.id.button_cancel).performClick();
        finish();
        assertEquals("Sync cancelled by user", row(1));
        assertEquals("Sync cancelled by user", row(2));
        assertTrue(SyncService.statusText, SyncService.statusText.startsWith("Sync canceled"));
        // The local change to A survives, since nothing was downloaded.
        assertEquals("local", read(internal(A)));
    }

    @Test
    public void ftpServerDownIsReported() throws Exception
    {
        // A free port with no server on it, so the connection fails.
        prefs.edit().putString("ftpPort", String.valueOf(freePort())).commit();
        link("ftpServer", "127.0.0.1");
        sync("FTP", 1);
        assertEquals("Couldn't connect to FTP server", SyncService.statusText);
        assertTrue(text(status.get().getWindow().getDecorView()).contains("Couldn't connect to FTP server"));
    }

    /** Serves a folder over FTP on 127.0.0.1 for a run of the app: PORT FOLDER, user sync, password pw. */
    public static void main(String[] args) throws Exception
    {
        startFtp(new File(args[1]), Integer.parseInt(args[0]));
    }

    @Test
    public void scheduledSyncSkipsADeletedList() throws Exception
    {
        link("dropboxKey", "key");
        // The list is saved under its id so the scheduled sync can load it; the ids on either side
        // have no such file.
        try (ObjectOutputStream out = new ObjectOutputStream(ctx.openFileOutput("queue_" + list.id, Context.MODE_PRIVATE))) {
            out.writeObject(list);
        }
        // The schedule's first and last lists were deleted since; the one between is synced
        ScheduledSyncItem schedule = new ScheduledSyncItem(new ArrayList<Long>(Arrays.asList(list.id - 1, list.id, list.id + 1)), "dropbox", 1,
                new boolean[7], new boolean[2], false, false, 3600000L, false);
        // A scheduled start bypasses SyncWithActivity: the service gets the schedule directly in
        // its intent.
        Intent intent = new Intent(ctx, SyncService.class).putExtra("syncType", 0).putExtra("scheduledSync", schedule);
        service = Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
        finish();
        assertEquals(A + " settings", inflated(new File(dropbox, "Apps/DataSync/" + A + "/" + SETTINGS)));
        // After the run the stored schedule keeps only the id that still had a saved list.
        try (ObjectInputStream in = new ObjectInputStream(ctx.openFileInput("schedule_" + schedule.id))) {
            assertEquals(Collections.singletonList(list.id), ((ScheduledSyncItem) in.readObject()).queueIDs);
        }
    }

    @Test
    public void realTimeSyncWithoutItsListOrDestinationStops() throws Exception
    {
        // syncType 5 with a package name and no stored real-time list, so the service stops itself
        // at once.
        Intent intent = new Intent(ctx, SyncService.class).putExtra("syncType", 5).putExtra("packageName", A);
        service = Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // A list saved while no cloud was linked has no destination
        try (ObjectOutputStream out = new ObjectOutputStream(ctx.openFileOutput("realtimequeue", Context.MODE_PRIVATE))) {
            out.writeObject(list);
        }
        // The same intent, now with a list stored but no destination, also stops without syncing.
        service = Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void conflictNotificationTellsHowLongAgo() throws Exception
    {
        conflict();
        startSync("Dropbox", 0);
        waitForPrompts(15);
        // The expanded text lines are set some time after the prompt, so the test waits for them.
        waitUntil(() -> notification().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES) != null, 10);
        CharSequence[] lines = notification().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        // Each app's line gives a relative time, which relies on the formats loaded in setUp.
        for(int i = 0; i < 2; i++) assertTrue(lines[i].toString(), lines[i].toString().contains(" ago, "));
        // Cancelling ends the waiting sync so finish can tear the service down.
        status.get().findViewById(R.id.button_cancel).performClick();
        finish();
    }

    /** The root shell readies a data file for the transfer without opening it to every app. */
    @Test
    public void preparedDataFileStaysPrivate() throws Exception
    {
        Bundle params = new Bundle();
        params.putString("path", internal(A).getPath());
        // Passes the app's own uid with the data file's path.
        params.putInt("uid", ctx.getPackageManager().getApplicationInfo(A, 0).uid);
        SUProcess.runSuTask(2, params);
        String perms = PosixFilePermissions.toString(Files.getPosixFilePermissions(internal(A).toPath()));
        // The last three mode characters, the ones for other users, must stay empty.
        assertTrue(perms, perms.endsWith("---"));
    }

    /** Task 7 lists the app's data in a new root shell. */
    @Test
    public void listingInNewRootShell() throws Exception
    {
        Bundle params = new Bundle();
        params.putString("path", Global.dataLocation + "/" + A);
        // The task returns the names under the given path as a string array.
        String files = String.join("\n", SUProcess.runSuTask(7, params).getStringArray("files"));
        assertTrue(files, files.contains("shared_prefs"));
    }
}
