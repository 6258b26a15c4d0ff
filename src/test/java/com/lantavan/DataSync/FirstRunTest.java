/*
 * Runs MainActivity's first-launch flow and some menu paths under Robolectric, asserting on dialog
 * contents, stored preferences and started intents. setUp resets Global.key and
 * Global.statusItems, so each test starts unlicensed with no cached status. Preferences are
 * written with commit before the activity is built, so its startup sees them. Dialogs are reached
 * through ShadowDialog's latest dialog and read with TestUtil.text, while background work such as
 * the system check, the sign-in and the status load is awaited with waitUntil. The Drive tests set
 * ftpServer so the account page is offered, and googleAccountPageLinksDrive runs a local
 * DriveServer on a temp folder.
 */
package com.lantavan.DataSync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lantavan.DataSync.Objects.ApplicationData;
import com.lantavan.DataSync.Objects.StatusPageItem;
import com.lantavan.DataSync.activities.MainActivity;
import com.lantavan.DataSync.activities.StatusActivity;
import com.lantavan.DataSync.beta.R;
import com.lantavan.DataSync.fragments.AutoSyncFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import drive.stub.DriveServer;

import static android.os.Looper.getMainLooper;
import static com.lantavan.DataSync.TestUtil.startDrive;
import static com.lantavan.DataSync.TestUtil.text;
import static com.lantavan.DataSync.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first run (welcome, system check, Google account, changelog), the Plus gate on tabs, Feedback and Status. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest
{
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // Default shared preferences, the same store the app reads on startup.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Global.key = false;
        // Nulled so statusFromMenuShowsLastSync can see StatusActivity fill it again.
        Global.statusItems = null;
    }

    private static Dialog shownDialog()
    {
        // Returns the latest dialog only while it is still showing, else null;
        // changelogShowsOnceForANewerVersion relies on a dismissed dialog reading as none.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static EditText editText(View view)
    {
        // Depth-first search that returns the first EditText under view, or null; the feedback box
        // is found by type because the test has no id for it.
        if(view instanceof EditText) return (EditText) view;
        if(view instanceof ViewGroup) {
            for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if(found != null) return found;
            }
        }
        return null;
    }

    private static TextView textView(Dialog dialog, int id)
    {
        // Gives null when the dialog has no view with that id.
        return (TextView) dialog.findViewById(id);
    }

    @Test
    public void welcomeChecksSystemAndFinishStoresTutorialCompleted() throws Exception
    {
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        // With tutorialCompleted unset, startup shows the welcome dialog.
        final Dialog welcome = shownDialog();
        assertTrue(text(welcome.getWindow().getDecorView()).contains("Welcome to DataSync"));

        // No cloud linked: Next skips the account page and checks the system
        welcome.findViewById(R.id.button_next).performClick();
        // The system check runs in the background, so the test waits for the summary line before
        // reading the other results.
        waitUntil(() -> textView(welcome, R.id.tvSystemResult).getText().length() > 0, 30);
        assertEquals("Installed, up to date", textView(welcome, R.id.tvPlayResult).getText().toString());
        assertTrue(textView(welcome, R.id.tvRootResult).getText().toString().contains("granted"));
        assertEquals("Busybox installed", textView(welcome, R.id.tvBusyBoxResult).getText().toString());
        assertEquals("Your device is setup correctly.", textView(welcome, R.id.tvSystemResult).getText().toString());

        // The next press leaves tutorialCompleted unset; only the press after it finishes the
        // dialog and stores it.
        welcome.findViewById(R.id.button_next).performClick();
        assertFalse(prefs.getBoolean("tutorialCompleted", false));
        welcome.findViewById(R.id.button_next).performClick();
        assertTrue(prefs.getBoolean("tutorialCompleted", false));
        assertFalse(welcome.isShowing());
        // Finishing also records lastVersionCode, expected to be 1 here.
        assertEquals(1, prefs.getInt("lastVersionCode", -1));
    }

    @Test
    public void googleAccountPageLinksDrive() throws Exception
    {
        File folder = Files.createTempDirectory("drive").toFile();
        // A local DriveServer backed by a fresh temp folder.
        DriveServer server = startDrive(folder);
        try {
            // The account page is offered when a cloud is already linked
            prefs.edit().putString("ftpServer", "127.0.0.1").commit();
            shadowOf(AccountManager.get(app)).addAccount(new Account("someone@example.com", "com.google"));
            // Only the account of type com.google may be offered; the other account type must be
            // left out of the page.
            shadowOf(AccountManager.get(app)).addAccount(new Account("other@example.org", "other"));

            Robolectric.buildActivity(MainActivity.class).setup();
            shadowOf(getMainLooper()).idle();
            final Dialog welcome = shownDialog();
            // With a cloud server set, Next opens the account page first instead of the system
            // check.
            welcome.findViewById(R.id.button_next).performClick();
            String page = text(welcome.findViewById(R.id.lnGoogleAccounts));
            assertTrue(page.contains("someone@example.com"));
            assertFalse(page.contains("other@example.org"));

            ((Button) welcome.findViewById(R.id.lnGoogleAccounts).findViewWithTag("someone@example.com")).performClick();
            // The tapped account is stored by the time the system check shows a result, so that is
            // the point awaited.
            waitUntil(() -> textView(welcome, R.id.tvSystemResult).getText().length() > 0, 30);
            assertEquals("someone@example.com", prefs.getString("driveAccount", null));
        } finally {
            // Cleared in finally so the property is gone for later tests even when an assertion
            // fails.
            System.clearProperty("datasync.drive.rootUrl");
            server.stop();
        }
    }

    @Test
    public void changelogShowsOnceForANewerVersion()
    {
        // lastVersionCode 0 is older than the running version, so the changelog is due, and
        // tutorialCompleted keeps the welcome dialog away.
        prefs.edit().putBoolean("tutorialCompleted", true).putBoolean("showChangelog", true).putInt("lastVersionCode", 0).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        Dialog changelog = shownDialog();
        assertTrue(changelog.findViewById(R.id.ckShowChangelog).isShown());
        changelog.findViewById(R.id.button_next).performClick();
        assertFalse(changelog.isShowing());

        // A second launch shows no dialog, so closing the changelog must have stored what stops it
        // coming back.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        assertNull(shownDialog());
    }

    /**
     * Runs at the xlarge qualifier, where the pages are reached through action bar tabs.
     */
    @Test
    @Config(qualifiers = "xlarge")
    public void automaticTabNeedsPlus()
    {
        prefs.edit().putBoolean("tutorialCompleted", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        // Tab index 2 is the Automatic page.
        activity.getSupportActionBar().getTabAt(2).select();
        shadowOf(getMainLooper()).idle();
        // Unlicensed, the Automatic fragment must not replace the current one, and the Plus
        // message shows instead.
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.mainFragment) instanceof AutoSyncFragment);
        assertTrue(text(activity.getWindow().getDecorView()).contains(activity.getString(R.string.datasync_plus_feature_automatic)));
    }

    @Test
    public void feedbackBugReportSendsLogs()
    {
        prefs.edit().putBoolean("tutorialCompleted", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.menu_feedback);
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        // Feedback offers three choices, and item 0 opens the bug report form.
        assertEquals(3, shadowOf(choices).getItems().length);
        shadowOf(choices).clickOnItem(0);
        shadowOf(getMainLooper()).idle();

        AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send a Bugreport", shadowOf(feedback).getTitle().toString());
        feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An empty box shows a toast, keeps the dialog open and starts no activity.
        assertEquals("The textbox cannot be empty", ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Read before sending: the body must begin with exactly this text.
        String logs = Log.logs;
        assertTrue(logs.length() > 0);
        editText(feedback.getWindow().getDecorView()).setText("It crashed");
        feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The report goes out through a chooser that wraps an ACTION_SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("DataSync (Beta) Logs", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.startsWith(logs));
        // The user's words follow the logs after a dashed separator.
        assertTrue(body.endsWith("\n\n-----\n\nIt crashed"));
        assertFalse(feedback.isShowing());
    }

    @Test
    public void statusFromMenuShowsLastSync() throws Exception
    {
        prefs.edit().putBoolean("tutorialCompleted", true).commit();
        ApplicationData synced = new ApplicationData();
        synced.packageName = "org.example.notes";
        synced.packageLabel = "Notes";
        StatusPageItem row = new StatusPageItem(synced, "Phone apps");
        row.status = "Synced";
        ArrayList<StatusPageItem> rows = new ArrayList<StatusPageItem>();
        // A separator row followed by one app row, serialized to the private lastsync file that
        // StatusActivity is expected to read.
        rows.add(new StatusPageItem("Phone apps"));
        rows.add(row);
        ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("lastsync", Context.MODE_PRIVATE));
        out.writeObject(rows);
        out.close();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.menu_status);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The status menu item only starts StatusActivity; the test then builds that activity
        // itself from the same intent.
        assertEquals(StatusActivity.class.getName(), intent.getComponent().getClassName());

        Activity status = Robolectric.buildActivity(StatusActivity.class, intent).setup().get();
        final ListView list = (ListView) status.findViewById(R.id.listview);
        // The rows load asynchronously; a count of 2 means the separator and the app row have both
        // arrived.
        waitUntil(() -> list.getAdapter().getCount() == 2, 10);
        // Each expected text ends in a newline, matching how TestUtil.text returns a TextView's
        // contents.
        assertEquals("Phone apps\n", text(list.getAdapter().getView(0, null, list).findViewById(R.id.separator)));
        View appRow = list.getAdapter().getView(1, null, list);
        assertEquals("Notes\n", text(appRow.findViewById(R.id.textview_itemName)));
        assertEquals("Synced\n", text(appRow.findViewById(R.id.textview_status)));
        // Loading the status page leaves its rows in Global.statusItems.
        assertNotNull(Global.statusItems);
    }

    @Test
    public void failedGoogleSignInClosesItsProgress() throws Exception
    {
        // A cloud server is set so that Next shows the account page.
        prefs.edit().putString("ftpServer", "127.0.0.1").commit();
        Account gone = new Account("gone@example.com", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(gone);
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        final Dialog welcome = shownDialog();
        welcome.findViewById(R.id.button_next).performClick();

        // The account leaves the device before it is tapped, so its sign-in fails
        AccountManager.get(app).removeAccountExplicitly(gone);
        ((Button) welcome.findViewById(R.id.lnGoogleAccounts).findViewWithTag("gone@example.com")).performClick();
        // The latest dialog right after the tap is taken to be the sign-in progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(() -> !progress.isShowing(), 10);
        assertTrue(welcome.isShowing());
        // The failed sign-in closes its progress dialog, leaves the welcome dialog open and stores
        // no account.
        assertNull(prefs.getString("driveAccount", null));
    }
}
