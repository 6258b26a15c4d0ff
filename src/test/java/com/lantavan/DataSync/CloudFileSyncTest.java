/*
 * Syncs folders and files picked on the manual page with the clouds and checks both sides of each
 * transfer. setUp points external storage and the download directory at a fresh folder under /tmp,
 * gives Dropbox and Box local roots, starts an FTP server and stores every cloud's settings, with
 * conflicts set to newest. sync() goes through MainActivity, SyncWithActivity and SyncService and
 * polls SyncStarter until this run ends. The tests then compare contents, modified times and
 * status rows. tearDown stops the servers and deletes the sdcard folder.
 */
package com.lantavan.DataSync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Spinner;

import com.lantavan.DataSync.Objects.FileData;
import com.lantavan.DataSync.Objects.QueueItem;
import com.lantavan.DataSync.activities.MainActivity;
import com.lantavan.DataSync.activities.SyncWithActivity;
import com.lantavan.DataSync.beta.R;
import com.lantavan.DataSync.syncers.SyncService;
import com.lantavan.DataSync.syncers.SyncStarter;

import org.apache.commons.io.FileUtils;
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
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import drive.stub.DriveServer;

import static android.os.Looper.getMainLooper;
import static com.lantavan.DataSync.TestUtil.freePort;
import static com.lantavan.DataSync.TestUtil.read;
import static com.lantavan.DataSync.TestUtil.startDrive;
import static com.lantavan.DataSync.TestUtil.startFtp;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Files and folders synced with the clouds as a user starts it: the manual selection holds a
 * folder, Sync opens the cloud list, tapping a cloud starts SyncService, and FileSyncer mirrors
 * the folder into the Dropbox and Box stand-in folders and an FTP server on 127.0.0.1.
 *
 * FileSyncer maps a local path to the cloud path by cutting it at indexOf('/', 5), the device's
 * /mnt/sdcard/... layout, and downloads to Global.fileDownloadDirectory + cloud path. Robolectric's
 * external storage lies deeper than that, so the tests point the external storage (and with it
 * Global.fileDownloadDirectory) at a fresh folder right under /tmp: /tmp/sdcardNNN/Docs/a.txt
 * maps to /Docs/a.txt as /mnt/sdcard/Docs/a.txt does on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudFileSyncTest
{
    /**
     * Positions in the sync-direction spinner.
     */
    private static final int TWO_WAY = 0, UP = 1, DOWN = 2;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File sdcard, dropboxDir, boxDir, ftpDir;
    private FtpServer ftpServer;
    private MainActivity main;
    private DriveServer drive;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        sdcard = Files.createTempDirectory(Paths.get("/tmp"), "sdcard").toFile();
        // Set before it is read back on the next line, so the download directory follows the new
        // folder.
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        Global.fileDownloadDirectory = Environment.getExternalStorageDirectory().getPath();
        dropboxDir = tmp.newFolder("dropbox");
        boxDir = tmp.newFolder("box");
        ftpDir = tmp.newFolder("ftp");
        System.setProperty("datasync.dropbox.dir", dropboxDir.getPath());
        System.setProperty("datasync.box.dir", boxDir.getPath());
        // Global.devices is static and filled again by each SyncWithActivity, so old rows are
        // cleared.
        Global.devices.clear();
        int ftpPort = freePort();
        // The port comes from freePort and is stored in the FTP preferences below, so the app and
        // the server agree on it.
        ftpServer = startFtp(ftpDir, ftpPort);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean("tutorialCompleted", true)
            .putInt("conflictHandling", 2)
            .putString("dropboxKey", "key").putString("dropboxSecret", "secret")
            .putString("boxToken", "token")
            .putString("ftpServer", "127.0.0.1").putString("ftpPort", String.valueOf(ftpPort))
            .putString("ftpUser", "sync").putString("ftpPassword", "pw")
            .commit();
    }

    @After
    public void tearDown() throws Exception
    {
        if(ftpServer != null) ftpServer.stop();
        if(drive != null) drive.stop();
        // The sdcard folder is outside the TemporaryFolder, so it must be deleted here.
        FileUtils.deleteDirectory(sdcard);
    }

    @Test
    public void dropboxMirrorsFolderUpThenDownRestoresIt() throws Exception
    {
        upThenDownRestores("Dropbox", dropboxDir);
    }

    @Test
    public void boxMirrorsFolderUpThenDownRestoresIt() throws Exception
    {
        upThenDownRestores("Box", boxDir);
    }

    @Test
    public void ftpMirrorsFolderUpThenDownRestoresIt() throws Exception
    {
        upThenDownRestores("FTP", ftpDir);
    }

    /** Drive keeps app data only: a file item is refused and nothing is synced. */
    @Test
    public void driveRefusesFiles() throws Exception
    {
        drive = startDrive(tmp.newFolder("drive"));
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("driveAccount", "me@example.com").commit();
        File docs = makeFolder("Docs");
        sync("Drive", TWO_WAY, docs);
        // Row 1 is the first item's status row.
        assertEquals("Can't sync files with this cloud", Global.statusItems.get(1).status);
    }

    /**
     * Two-way, twice after a change on each side: the cloud's change comes down, the local change
     * goes up, an unchanged file stays as it is; a third sync then moves nothing. This rests on the
     * last-sync time FileSyncer keeps for each file and cloud, and on Box's upload/download codes.
     */
    @Test
    public void twoWayTakesNewerSideThenLeavesSyncedFilesAlone() throws Exception
    {
        String[] clouds = {"Dropbox", "Box", "FTP"};
        File[] cloudDirs = {dropboxDir, boxDir, ftpDir};
        for(int i = 0; i < clouds.length; i++) {
            File docs = makeFolder("Two" + clouds[i]);
            // On each cloud the folder sits at its root, by its name alone, as the path mapping
            // cuts off the sdcard part.
            File remote = new File(cloudDirs[i], docs.getName());
            sync(clouds[i], TWO_WAY, docs);
            assertEquals(clouds[i], "beta", read(new File(remote, "b.txt")));

            // Dropbox and Box keep times to the second: both changes come seconds after the first sync
            Thread.sleep(2000);
            write(new File(remote, "a.txt"), "alpha from cloud");
            write(new File(docs, "b.txt"), "beta from device");
            // One second ago is still after the first sync, which ended before the 2 s sleep, so
            // b.txt counts as a local change.
            new File(docs, "b.txt").setLastModified(System.currentTimeMillis() - 1000);
            // c.txt changes on neither side; its times on both sides must survive the next sync.
            long cLocal = new File(docs, "c.txt").lastModified(), cRemote = new File(remote, "c.txt").lastModified();
            sync(clouds[i], TWO_WAY, docs);
            assertEquals(clouds[i], "alpha from cloud", read(new File(docs, "a.txt")));
            assertEquals(clouds[i], "beta from device", read(new File(remote, "b.txt")));
            assertEquals(clouds[i], cLocal, new File(docs, "c.txt").lastModified());
            assertEquals(clouds[i], cRemote, new File(remote, "c.txt").lastModified());

            // A third sync must leave all six times as they are, which shows no file moved.
            long[] times = times(docs, remote);
            sync(clouds[i], TWO_WAY, docs);
            assertEquals(clouds[i], Arrays.toString(times), Arrays.toString(times(docs, remote)));
        }
    }

    private void upThenDownRestores(String cloud, File cloudDir) throws Exception
    {
        File docs = makeFolder("Docs"), todo = new File(sdcard, "todo.txt");
        write(todo, "todo");
        sync(cloud, UP, docs, todo);
        assertEquals("todo", read(new File(cloudDir, "todo.txt")));
        assertEquals("alpha", read(new File(cloudDir, "Docs/a.txt")));
        assertEquals("beta", read(new File(cloudDir, "Docs/b.txt")));
        assertEquals("gamma", read(new File(cloudDir, "Docs/sub/c.txt")));

        write(new File(docs, "a.txt"), "changed");
        new File(docs, "b.txt").delete();
        new File(docs, "sub/c.txt").delete();
        todo.delete();
        // Down brings back the deleted files and replaces the local change to a.txt with the cloud
        // copy.
        sync(cloud, DOWN, docs, todo);
        assertEquals("todo", read(todo));
        assertEquals("alpha", read(new File(docs, "a.txt")));
        assertEquals("beta", read(new File(docs, "b.txt")));
        assertEquals("gamma", read(new File(docs, "sub/c.txt")));
    }

    /** Picks the folders and files on the manual page, taps Sync, the direction and the cloud, and waits for the end. */
    private void sync(String cloud, int direction, File... items) throws Exception
    {
        // The activity is built once per test and reused; navigation item 1 is the manual page.
        if(main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.getSupportActionBar().setSelectedNavigationItem(1);
            shadowOf(getMainLooper()).idle();
        }
        // tempQueue is static, so the previous run's items are removed before this run's are
        // added.
        Global.tempQueue.items.clear();
        for(File item : items) Global.tempQueue.items.add(new QueueItem(new FileData(item, item.isDirectory(), null)));
        shadowOf(main).clickMenuItem(R.id.menu_manualsync);
        Intent intent = shadowOf(main).getNextStartedActivity();
        SyncWithActivity syncWith = Robolectric.buildActivity(SyncWithActivity.class, intent).setup().get();
        ((Spinner) syncWith.findViewById(R.id.spinner_syncDirection)).setSelection(direction);
        shadowOf(getMainLooper()).idle();
        int row = -1;
        for(int i = 0; i < Global.devices.size(); i++) {
            // Only rows with a null separator are matched, so a separator row with the same name
            // is never tapped.
            if(Global.devices.get(i).separator == null && cloud.equals(Global.devices.get(i).name)) row = i;
        }
        ListView list = (ListView) syncWith.findViewById(R.id.listview);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);

        // SyncStarter's finish time from an earlier run is older than start, so the wait only ends
        // on this run's finish.
        final long start = System.currentTimeMillis();
        Robolectric.buildService(SyncService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        TestUtil.waitUntil(() -> SyncStarter.lastFinishedAt >= start && !SyncStarter.isRunning, 60);
        shadowOf(getMainLooper()).idle();
    }

    /** Docs with a.txt, b.txt and sub/c.txt, last changed a minute ago. */
    private File makeFolder(String name) throws Exception
    {
        File folder = new File(sdcard, name);
        String[][] files = {{"a.txt", "alpha"}, {"b.txt", "beta"}, {"c.txt", "gamma"}};
        for(String[] file : files) {
            // Only Docs puts c.txt in sub; the other folders keep all three files flat, which
            // times() relies on.
            File f = new File(name.equals("Docs") && file[0].equals("c.txt") ? new File(folder, "sub") : folder, file[0]);
            write(f, file[1]);
            // A minute in the past, so the first sync's copies look older than later changes.
            f.setLastModified(System.currentTimeMillis() - 60000);
        }
        return folder;
    }

    private long[] times(File local, File remote)
    {
        String[] names = {"a.txt", "b.txt", "c.txt"};
        // Local times take indexes 0 to 2 and remote times 3 to 5, in name order.
        long[] times = new long[6];
        for(int i = 0; i < 3; i++) {
            times[i] = new File(local, names[i]).lastModified();
            times[i + 3] = new File(remote, names[i]).lastModified();
        }
        return times;
    }

    private static void write(File file, String text) throws Exception
    {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A file changed on both sides while conflicts are asked: the row asks, a cancel skips the file and ends the sync. */
    @Test
    public void askedConflictEndsOnCancel() throws Exception
    {
        File docs = makeFolder("Ask"), remote = new File(dropboxDir, "Ask");
        sync("Dropbox", TWO_WAY, docs);
        Thread.sleep(2000);
        write(new File(remote, "a.txt"), "alpha from cloud");
        write(new File(docs, "a.txt"), "alpha from device");
        // From here conflicts are asked, so the next sync stops at a.txt.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("conflictHandling", 0).commit();
        new Thread(() -> {
            // the user's cancel on the status page, once the row asks
            for(boolean asked = false; !asked; java.util.concurrent.locks.LockSupport.parkNanos(20000000)) {
                try {
                    asked = Global.statusItems.stream().anyMatch(item -> item.statusShort == 15);
                } catch(RuntimeException ignored) {}
            }
            SyncStarter.requestedCancel = true;
        }).start();
        sync("Dropbox", TWO_WAY, docs);
        // Cancelling skips a.txt, so each side keeps its own change.
        assertEquals("alpha from device", read(new File(docs, "a.txt")));
        assertEquals("alpha from cloud", read(new File(remote, "a.txt")));
    }
}
