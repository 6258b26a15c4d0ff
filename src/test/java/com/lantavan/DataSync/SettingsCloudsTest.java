/*
 * Runs the settings screens against servers started per test: an FTP server in a temporary folder,
 * a Drive stub with a Drive client pointed at it, and Dropbox and Box folders named by system
 * properties. setUp clears the preferences and link flags so each test links only what it sets
 * itself, and tearDown stops both servers. Tests link a cloud through the settings dialog or by
 * writing the preferences a link leaves, then act through SettingsActivity or MainActivity and
 * check the servers' contents and the preferences. Lists are mirrored on Drive as files titled
 * list<id> with MIME type datasync/list, and the two list tests check uploads, downloads and trash
 * marks.
 */
package com.lantavan.DataSync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.lantavan.DataSync.Objects.Queue;
import com.lantavan.DataSync.activities.AddQueueActivity;
import com.lantavan.DataSync.activities.MainActivity;
import com.lantavan.DataSync.activities.SettingsActivity;
import com.lantavan.DataSync.beta.R;
import com.lantavan.DataSync.fragments.ApplicationListFragment;
import com.lantavan.DataSync.fragments.QueueOverviewFragment;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.zip.DeflaterOutputStream;

import drive.stub.DriveServer;

import static android.os.Looper.getMainLooper;
import static com.lantavan.DataSync.SavedListsTest.list;
import static com.lantavan.DataSync.SavedListsTest.longPress;
import static com.lantavan.DataSync.SettingsTest.openSettings;
import static com.lantavan.DataSync.SettingsTest.press;
import static com.lantavan.DataSync.SettingsTest.summary;
import static com.lantavan.DataSync.SettingsTest.tap;
import static com.lantavan.DataSync.TestUtil.freePort;
import static com.lantavan.DataSync.TestUtil.startDrive;
import static com.lantavan.DataSync.TestUtil.startFtp;
import static com.lantavan.DataSync.TestUtil.text;
import static com.lantavan.DataSync.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings against servers: FTP link and unlink, cleaning the clouds, lists mirrored on Drive. */
@RunWith(RobolectricTestRunner.class)
public class SettingsCloudsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private SharedPreferences prefs;
    private java.io.File ftpHome;
    private FtpServer ftp;
    private int ftpPort;
    private DriveServer driveServer;
    private Drive drive;

    @Before
    public void setUp() throws Exception
    {
        // The app reads these properties for the Dropbox and Box folders, so each test gets its
        // own empty clouds.
        System.setProperty("datasync.dropbox.dir", tmp.newFolder("dropbox").getPath());
        System.setProperty("datasync.box.dir", tmp.newFolder("box").getPath());

        ftpHome = tmp.newFolder("ftp");
        // A free port is taken per test, so the FTP server never collides with one left from
        // another run.
        ftpPort = freePort();
        ftp = startFtp(ftpHome, ftpPort);

        driveServer = startDrive(tmp.newFolder("drive"));
        // Built after startDrive and from datasync.drive.rootUrl, so the test reads and writes the
        // same stub the app talks to.
        drive = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), null).setRootUrl(System.getProperty("datasync.drive.rootUrl")).setApplicationName("test").build();

        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // clear() removes credentials and list ids left by an earlier test before the tutorial
        // flag is set again.
        prefs.edit().clear().putBoolean("tutorialCompleted", true).commit();
        Global.key = false;
        // The link flags are statics that outlive a test, so they are reset alongside the
        // preferences.
        Global.dropboxLinked = Global.boxLinked = Global.googleLinked = Global.ftpLinked = false;
        // No lists yet, so a start loads them from the files
        Global.queues = new ArrayList<Queue>();
    }

    @After
    public void tearDown()
    {
        ftp.stop();
        driveServer.stop();
    }

    /**
     * Fills the FTP link dialog for the local server with user sync; callers pick the port and
     * password.
     */
    private static void fill(AlertDialog dialog, String port, String password)
    {
        ((EditText) dialog.findViewById(R.id.edit_server)).setText("127.0.0.1");
        ((EditText) dialog.findViewById(R.id.edit_port)).setText(port);
        ((EditText) dialog.findViewById(R.id.edit_user)).setText("sync");
        ((EditText) dialog.findViewById(R.id.edit_password)).setText(password);
    }

    @Test
    public void ftpMistakesShowTheirErrors() throws Exception
    {
        SettingsActivity activity = openSettings().get();
        AlertDialog dialog = tap(activity, "ftpLink");
        fill(dialog, "" + ftpPort, "");
        // An empty password is refused before any connection, with a toast and nothing stored.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Server, username and password are required", ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString("ftpServer", null));

        fill(dialog, "" + ftpPort, "wrong");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // A wrong password gets through the form, fails at the server, and shows an error dialog
        // while the link dialog stays open.
        waitUntil(() -> text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Couldn't Connect"), 30);
        assertTrue(dialog.isShowing());
        assertFalse(prefs.getBoolean("ftpEnabled", true));
        assertFalse(Global.ftpLinked);
    }

    @Test
    public void ftpLinksAndUnlinks() throws Exception
    {
        SettingsActivity activity = openSettings().get();
        AlertDialog dialog = tap(activity, "ftpLink");
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The right password links: the dialog closes only once the connection works, and the
        // settings are stored.
        fill(dialog, "" + ftpPort, "pw");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> !dialog.isShowing(), 30);
        assertTrue(Global.ftpLinked);
        assertTrue(prefs.getBoolean("ftpEnabled", false));
        assertEquals("" + ftpPort, prefs.getString("ftpPort", null));
        assertEquals("pw", prefs.getString("ftpPassword", null));
        assertEquals("Configured, tap to edit", summary(activity, "ftpLink"));

        AlertDialog again = tap(activity, "ftpLink");
        assertEquals("127.0.0.1", ((EditText) again.findViewById(R.id.edit_server)).getText().toString());
        // The neutral button unlinks and removes the stored server and password.
        press(again, DialogInterface.BUTTON_NEUTRAL);
        assertNull(prefs.getString("ftpServer", null));
        assertNull(prefs.getString("ftpPassword", null));
    }

    /** Links Drive for the app as a finished sign-in leaves it: the account on the device and stored. */
    private void driveLinked()
    {
        // The account is added to the shadow AccountManager, so the app finds it on the device.
        shadowOf(AccountManager.get(context)).addAccount(new Account("me@example.com", "com.google"));
        prefs.edit().putString("driveAccount", "me@example.com").commit();
    }

    /** The app's folder in Dropbox, Box and FTP, each holding an old archive and a note, all three linked. */
    private java.io.File[] appFolders() throws Exception
    {
        java.io.File[] folders = {new java.io.File(System.getProperty("datasync.dropbox.dir"), "Apps/DataSync"),
                new java.io.File(System.getProperty("datasync.box.dir"), "DataSync"), new java.io.File(ftpHome, "DataSync")};
        for(java.io.File dir : folders) {
            // mkdirs returns false if the folder already exists, so a leftover folder fails the
            // test here.
            assertTrue(dir.mkdirs());
            assertTrue(new java.io.File(dir, "old.tar.gz").createNewFile());
            assertTrue(new java.io.File(dir, "notes.txt").createNewFile());
        }
        // Writes the credentials each cloud needs to count as linked, so all three boxes in the
        // Clean Clouds dialog are enabled.
        prefs.edit().putString("dropboxKey", "key").putString("dropboxSecret", "secret").putString("boxToken", "token")
                .putString("ftpServer", "127.0.0.1").putString("ftpPort", "" + ftpPort).putString("ftpUser", "sync").putString("ftpPassword", "pw").commit();
        return folders;
    }

    /** Ticks the boxes in the Clean Clouds dialog, presses Clean and waits until it closes. */
    private void clean(int... boxes) throws Exception
    {
        SettingsActivity activity = openSettings().get();
        Preference clean = activity.findPreference("cleanClouds");
        // Calls the preference's click listener directly, which opens the Clean Clouds dialog.
        clean.getOnPreferenceClickListener().onPreferenceClick(clean);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for(int id : boxes) {
            CheckBox box = (CheckBox) dialog.findViewById(id);
            // A disabled box would mean its cloud is not seen as linked, so it is checked before
            // ticking.
            assertTrue(box.isEnabled());
            box.setChecked(true);
        }
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Cleaning talks to every ticked cloud, hence the long limit before the dialog must close.
        waitUntil(() -> !dialog.isShowing(), 90);
    }

    @Test
    public void cleaningDeletesTheAppFolderInEachTickedCloud() throws Exception
    {
        java.io.File[] folders = appFolders();
        // A nested folder on FTP makes the delete go below the top level.
        assertTrue(new java.io.File(folders[2], "com.example/files").mkdirs());
        assertTrue(new java.io.File(folders[2], "com.example/files/data").createNewFile());
        drive.files().insert(new File().setTitle("data.tar.gz"), new ByteArrayContent("application/x-gzip", new byte[] {1})).execute();
        driveLinked();

        clean(R.id.cbDropbox, R.id.cbBox, R.id.cbFTP, R.id.cbDrive);
        for(java.io.File folder : folders) assertFalse(folder.getPath(), folder.exists());
        assertTrue(drive.files().list().execute().getItems().isEmpty());
    }

    @Test
    public void cleaningObsoleteOnlyKeepsAllButTheArchives() throws Exception
    {
        java.io.File[] folders = appFolders();
        // With cbObsoleteOnly ticked, only old.tar.gz goes in each folder and notes.txt stays.
        clean(R.id.cbDropbox, R.id.cbBox, R.id.cbFTP, R.id.cbObsoleteOnly);
        for(java.io.File folder : folders) {
            assertFalse(folder.getPath(), new java.io.File(folder, "old.tar.gz").exists());
            assertTrue(folder.getPath(), new java.io.File(folder, "notes.txt").exists());
        }
    }

    @Test
    public void listsAreMirroredOnDrive() throws Exception
    {
        driveLinked();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = first.get();
        // The sync at start is done before a list is saved
        waitUntil(() -> prefs.contains("lastListSync"), 90);

        // A new list, saved, is uploaded
        shadowOf(main).clickMenuItem(R.id.menu_new);
        AddQueueActivity add = Robolectric.buildActivity(AddQueueActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView apps = list(add, ApplicationListFragment.class);
        waitUntil(() -> apps.getAdapter().getCount() > 1, 10);
        // Position 1 skips the separator at row 0 and picks the first app.
        apps.performItemClick(null, 1, 1);
        ((EditText) add.findViewById(R.id.edit_queueName)).setText("Photos");
        add.findViewById(R.id.button_save).performClick();
        // Global.tempQueue holds the list being saved; its id keys the driveListID<id> preference
        // recorded after upload.
        Queue list = Global.tempQueue;
        waitUntil(() -> prefs.getString("driveListID" + list.id, null) != null, 60);
        String fileId = prefs.getString("driveListID" + list.id, null);
        File remote = drive.files().get(fileId).execute();
        assertEquals("list" + list.id, remote.getTitle());
        assertEquals("datasync/list", remote.getMimeType());

        // Another instance (this one closed and emptied) downloads it at start
        first.pause().stop().destroy();
        Global.queues.clear();
        main.deleteFile("queue_" + list.id);
        prefs.edit().remove("driveListID" + list.id).remove("lastListSync").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> Global.queues.size() == 1 && fileId.equals(prefs.getString("driveListID" + list.id, null)), 60);
        assertEquals("Photos", Global.queues.get(0).name);
        waitUntil(() -> main.getFileStreamPath("queue_" + list.id).exists(), 10);

        // Discarding it in the overview marks the remote file trashed
        longPress(QueueOverviewFragment.lv, 0);
        // The screen settles; Discard sits in the action mode's overflow
        shadowOf(getMainLooper()).idle();
        // Performed through the action mode's menu, because the Discard item sits in the overflow,
        // not in the bar.
        QueueOverviewFragment.actionMode.getMenu().performIdentifierAction(R.id.menu_discard, 0);
        waitUntil(() -> prefs.getString("driveListID" + list.id, null) == null, 30);
        // A discarded list is not removed from Drive; its remote file is marked by the description
        // "trashed".
        assertEquals("trashed", drive.files().get(fileId).execute().getDescription());
    }

    @Test
    public void listsMadeOrDeletedElsewhereAreMatchedByTitle() throws Exception
    {
        // Here a new list and one that another device deleted; on Drive that deletion and a list made there
        Queue photos = new Queue("Photos", 1L), old = new Queue("Old", 2L), music = new Queue("Music", 3L);
        for(Queue queue : new Queue[] {photos, old}) {
            try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("queue_" + queue.id, Context.MODE_PRIVATE))) {
                out.writeObject(queue);
            }
        }
        for(Queue queue : new Queue[] {old, music}) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Drive copies are written deflate-compressed around the serialized Queue, unlike the
            // plain local files written above.
            try (ObjectOutputStream out = new ObjectOutputStream(new DeflaterOutputStream(bytes))) {
                out.writeObject(queue);
            }
            drive.files().insert(new File().setTitle("list" + queue.id).setMimeType("datasync/list").setDescription(queue == old ? "trashed" : null),
                    new ByteArrayContent("datasync/list", bytes.toByteArray())).execute();
        }
        SettingsActivity settings = openSettings().get();
        // Opening settings loads the two local files into Global.queues.
        waitUntil(() -> Global.queues.size() == 2, 20);

        // Linking Drive syncs the lists: this device's new one goes up, the two changes come down
        shadowOf(AccountManager.get(context)).addAccount(new Account("me@example.com", "com.google"));
        AlertDialog dialog = tap(settings, "driveLink");
        ((LinearLayout) dialog.findViewById(R.id.linear_main)).getChildAt(3).findViewById(0).performClick();
        // Worked count: Photos and Old are local; the sync uploads Photos as list1, drops Old as
        // trashed and adds Music, which leaves 2 lists.
        waitUntil(() -> prefs.getString("driveListID1", null) != null && Global.queues.size() == 2
                && Global.queues.stream().anyMatch(queue -> queue.name.equals("Music")), 60);
        assertFalse(Global.queues.stream().anyMatch(queue -> queue.name.equals("Old")));
        assertEquals("list1", drive.files().get(prefs.getString("driveListID1", null)).execute().getTitle());
    }

    @Test
    public void cleaningDriveDeletesEveryPageOfFiles() throws Exception
    {
        // Drive lists 100 files a page
        for(int i = 0; i < 101; i++) drive.files().insert(new File().setTitle("data" + i + ".tar.gz"), new ByteArrayContent("application/x-gzip", new byte[] {1})).execute();
        driveLinked();
        clean(R.id.cbDrive);
        assertTrue(drive.files().list().execute().getItems().isEmpty());
    }
}
