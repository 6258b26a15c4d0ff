/*
 * Drives the settings screen under Robolectric the way a user reaches it, through MainActivity's
 * menu, and checks that each choice lands in the default SharedPreferences, in Global's static
 * flags and in the preference summaries. setUp gives every test a cleared preference store, its
 * own temporary Dropbox and Box folders and all link flags reset, so no test depends on another
 * having run first. The package-private static helpers openSettings, tap, press and summary each
 * idle the main looper after acting, so listener and dialog work queued by the action has run
 * before the next assertion. Each cloud test is one ordered sequence of link, set folder and
 * unlink, where every step relies on the state the previous one left.
 */
package com.lantavan.DataSync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.box.androidlib.activities.BoxAuthentication;
import com.dropbox.client2.android.AuthActivity;
import com.lantavan.DataSync.activities.MainActivity;
import com.lantavan.DataSync.activities.SettingsActivity;
import com.lantavan.DataSync.beta.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static com.lantavan.DataSync.TestUtil.text;
import static com.lantavan.DataSync.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings: general choices, size limit, and linking and unlinking Dropbox, Box and Drive. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
    /**
     * JUnit creates a fresh directory before each test and deletes it afterwards, so the folders
     * handed to the app in setUp never carry files from one test into the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception
    {
        // Sets the property before any activity is built, so code that reads it during activity
        // setup already sees this test's folder.
        System.setProperty("datasync.dropbox.dir", tmp.newFolder("dropbox").getPath());
        System.setProperty("datasync.box.dir", tmp.newFolder("box").getPath());
        // The Robolectric application context; prefs is its default SharedPreferences, the same
        // store the screen writes and the assertions read.
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Lists mirrored on Drive are SettingsCloudsTest's; here Drive has no server to mirror to
        prefs.edit().clear().putBoolean("tutorialCompleted", true).putBoolean("synchronizeLists", false).commit();
        // Global's fields are static and outlive a single test in the same JVM, so they are reset
        // by hand; key false matches the unlicensed case the start page test expects.
        Global.key = false;
        Global.dropboxLinked = Global.boxLinked = Global.googleLinked = Global.ftpLinked = false;
    }

    /** Settings as a user opens them: MainActivity's menu, then the started screen. */
    static ActivityController<SettingsActivity> openSettings()
    {
        // setup takes MainActivity through create, start and resume; the menu click then makes it
        // start an activity, which the shadow records instead of launching.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        // Building SettingsActivity from the intent MainActivity actually started keeps whatever
        // extras the menu handler adds; if the menu started nothing this is null and the build
        // below fails.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        // Runs work posted to the main looper during setup so the screen is complete when it is
        // returned.
        shadowOf(getMainLooper()).idle();
        return settings;
    }

    /** A tap on the preference's row, as its click listener receives it; returns the dialog shown. */
    static AlertDialog tap(SettingsActivity activity, String key)
    {
        // Calls the preference's listener directly instead of clicking a list row, so it does not
        // depend on the row's position; a key with no preference or no listener throws
        // NullPointerException here.
        Preference preference = activity.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        shadowOf(getMainLooper()).idle();
        // If the tap shows no dialog, getLatestDialog still returns the last dialog shown earlier,
        // or null, and the cast assumes it is an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks one of the dialog's buttons, such as DialogInterface.BUTTON_NEUTRAL, and idles so the
     * button handler and anything it posts have run.
     */
    static void press(AlertDialog dialog, int which)
    {
        // getButton returns null for a button the dialog does not have, so pressing a missing
        // button throws.
        dialog.getButton(which).performClick();
        shadowOf(getMainLooper()).idle();
    }

    static String summary(SettingsActivity activity, String key)
    {
        // String.valueOf turns a null summary into the text "null" instead of throwing, so a
        // missing summary fails an equality assertion with a readable value.
        return String.valueOf(activity.findPreference(key).getSummary());
    }

    /** Clicks the screen's list row that holds the preference. */
    private static void clickRow(SettingsActivity activity, String key)
    {
        ListView list = activity.getListView();
        // A preference screen shows its rows through the root adapter; matching each item by
        // identity against the preference finds its row position.
        ListAdapter adapter = activity.getPreferenceScreen().getRootAdapter();
        for(int i = 0; i < adapter.getCount(); i++) {
            // performItemClick sends the click through the ListView's own item click path, unlike
            // tap; if no row matches, nothing is clicked and only the looper is idled.
            if(adapter.getItem(i) == activity.findPreference(key)) list.performItemClick(null, i, i);
        }
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void generalChoicesAreStoredAndTakeEffect()
    {
        ActivityController<SettingsActivity> controller = openSettings();
        SettingsActivity activity = controller.get();

        // Unlicensed, the start page choice leaves out the Automatic page
        clickRow(activity, "defaultPagePref");
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = choices.getListView();
        // Unlicensed, only two pages are offered; picking position 1 must store defaultPage 1 and
        // show "Manual Sync" as the summary.
        assertEquals(2, items.getCount());
        assertFalse(text(items).contains("Automatic"));
        items.performItemClick(null, 1, 1);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, prefs.getInt("defaultPage", -1));
        assertEquals("Manual Sync", summary(activity, "defaultPagePref"));

        clickRow(activity, "syncInBackground");
        // After setUp cleared the store, a single click on the row is expected to leave the stored
        // value true.
        assertTrue(prefs.getBoolean("syncInBackground", false));

        // Global.syncInBackground is checked only after pausing the screen, the point at which
        // this test expects settings to reach Global.
        controller.pause();
        assertTrue(Global.syncInBackground);
        // A new MainActivity reads the stored start page, so its selected navigation index must be
        // the 1 chosen above.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, main.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void sizeLimitIsStoredWithItsHandling()
    {
        SettingsActivity activity = openSettings().get();
        AlertDialog dialog = tap(activity, "sizeLimitSetup");
        SeekBar seek = (SeekBar) dialog.findViewById(R.id.seek_sizeLimit);
        // Progress 0 reads back as 1, so the bar keeps a floor of one; 50 then appears as 50MB in
        // the summary.
        seek.setProgress(0);
        assertEquals(1, seek.getProgress());
        seek.setProgress(50);
        ((Spinner) dialog.findViewById(R.id.spinner_sizeLimitAction)).setSelection(1);
        // The positive button stores both values and closes the dialog; handling 1, the spinner's
        // second entry, is rendered in the summary as skipping the app.
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        assertFalse(dialog.isShowing());
        assertEquals(50, prefs.getInt("sizeLimit", -1));
        assertEquals(1, prefs.getInt("sizeLimitHandling", -1));
        assertEquals("Skip the app if filesize exceeds 50MB", summary(activity, "sizeLimitSetup"));
    }

    @Test
    public void dropboxLinksSetsFolderAndUnlinks() throws Exception
    {
        ActivityController<SettingsActivity> controller = openSettings();
        SettingsActivity activity = controller.get();
        Preference dropbox = activity.findPreference("dropboxLink");
        // While unlinked, the Dropbox row starts the Dropbox AuthActivity instead of showing a
        // dialog.
        dropbox.getOnPreferenceClickListener().onPreferenceClick(dropbox);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), login.getComponent().getClassName());
        // Running AuthActivity from the captured intent, then pausing and resuming settings, lets
        // the screen pick up the login result on resume, which must store a key and a secret.
        Robolectric.buildActivity(AuthActivity.class, login).setup();
        controller.pause().resume();

        assertNotNull(prefs.getString("dropboxKey", null));
        assertNotNull(prefs.getString("dropboxSecret", null));
        assertEquals(activity.getString(R.string.summary_cloudlinked), summary(activity, "dropboxLink"));

        // Once linked, the same row opens a dialog with an upload path field instead of logging in
        // again.
        AlertDialog dialog = tap(activity, "dropboxLink");
        ((EditText) dialog.findViewById(R.id.edit_appUploadPath)).setText("Backups/Phone/");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The entered "Backups/Phone/" is stored as "/Backups/Phone": a leading slash is added and
        // the trailing one dropped.
        assertEquals("/Backups/Phone", prefs.getString("dropboxAppLocation", null));

        press(tap(activity, "dropboxLink"), DialogInterface.BUTTON_NEUTRAL);
        // Unlinking is not finished when the press returns, so its effects are polled for up to
        // ten seconds.
        waitUntil(() -> prefs.getString("dropboxKey", null) == null, 10);
        assertFalse(Global.dropboxLinked);
        assertEquals(activity.getString(R.string.summary_cloudnotlinked), summary(activity, "dropboxLink"));
    }

    @Test
    public void boxLinksSetsFolderAndUnlinks() throws Exception
    {
        SettingsActivity activity = openSettings().get();
        Preference box = activity.findPreference("boxLink");
        box.getOnPreferenceClickListener().onPreferenceClick(box);
        // Box login is started for a result; the result BoxAuthentication sets is handed back
        // through receiveResult, as the system would deliver it to the screen.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BoxAuthentication.class.getName(), login.intent.getComponent().getClassName());
        ShadowActivity answer = shadowOf(Robolectric.buildActivity(BoxAuthentication.class, login.intent).setup().get());
        shadowOf(activity).receiveResult(login.intent, answer.getResultCode(), answer.getResultIntent());

        // The token is read from the result's AUTH_TOKEN extra and must be stored unchanged as
        // boxToken.
        assertEquals(answer.getResultIntent().getStringExtra("AUTH_TOKEN"), prefs.getString("boxToken", null));
        assertTrue(Global.boxLinked);
        assertEquals(activity.getString(R.string.summary_cloudlinked), summary(activity, "boxLink"));

        AlertDialog dialog = tap(activity, "boxLink");
        ((EditText) dialog.findViewById(R.id.edit_appUploadPath)).setText("Backup/");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // "Backup/" is stored as "/Backup", the same path rule as Dropbox.
        assertEquals("/Backup", prefs.getString("boxAppLocation", null));

        press(tap(activity, "boxLink"), DialogInterface.BUTTON_NEUTRAL);
        waitUntil(() -> prefs.getString("boxToken", null) == null, 10);
        assertFalse(Global.boxLinked);
        assertEquals(activity.getString(R.string.summary_cloudnotlinked), summary(activity, "boxLink"));
    }

    /** The account's button in the Drive dialog: rows follow the dialog's first three children. */
    private static Button account(AlertDialog dialog, int index)
    {
        // Account rows sit in linear_main after its first three children, and each row's button
        // has the account's index as its view id; index 1 means child 4 and view id 1.
        LinearLayout rows = (LinearLayout) dialog.findViewById(R.id.linear_main);
        return (Button) rows.getChildAt(index + 3).findViewById(index);
    }

    @Test
    public void driveLinksAnAccountAndUnlinks() throws Exception
    {
        Account good = new Account("me@example.com", "com.google");
        Account gone = new Account("old@example.com", "com.google");
        // Accounts are added to the shadow AccountManager before the screen opens, so the Drive
        // dialog lists both.
        shadowOf(AccountManager.get(context)).addAccount(good);
        shadowOf(AccountManager.get(context)).addAccount(gone);
        SettingsActivity activity = openSettings().get();

        AlertDialog dialog = tap(activity, "driveLink");
        assertEquals("me@example.com", account(dialog, 0).getText().toString());
        account(dialog, 0).performClick();
        // Sign-in finishes off the main thread and closes the dialog when it succeeds, so the
        // close is awaited for up to twenty seconds.
        waitUntil(() -> !dialog.isShowing(), 20);
        assertEquals("me@example.com", prefs.getString("driveAccount", null));
        assertEquals(activity.getString(R.string.summary_cloudlinked), summary(activity, "driveLink"));

        // Tapped again on the same screen, the linked account can be unlinked
        AlertDialog linked = tap(activity, "driveLink");
        // The neutral unlink button is expected to be shown only while an account is linked.
        assertTrue(linked.getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
        press(linked, DialogInterface.BUTTON_NEUTRAL);
        waitUntil(() -> prefs.getString("driveAccount", null) == null, 10);
        assertFalse(Global.googleLinked);
        assertEquals(activity.getString(R.string.summary_cloudnotlinked), summary(activity, "driveLink"));

        // A new attempt whose sign-in fails (the account left the device) stores nothing,
        // whatever the previous attempt's outcome was
        AlertDialog again = tap(activity, "driveLink");
        // The account is removed after the dialog has listed it, so its button remains but signing
        // in with it fails.
        AccountManager.get(context).removeAccountExplicitly(gone);
        account(again, 1).performClick();
        // A failed attempt gives no state change to wait for, so a fixed one second sleep gives
        // the background attempt time before the looper is idled and the absence of a stored
        // account is asserted.
        Thread.sleep(1000);
        shadowOf(getMainLooper()).idle();
        assertNull(prefs.getString("driveAccount", null));
        assertEquals(activity.getString(R.string.summary_cloudnotlinked), summary(activity, "driveLink"));
    }

    @Test
    public void driveSignInThatFailsClosesItsProgress() throws Exception
    {
        Account gone = new Account("gone@example.com", "com.google");
        shadowOf(AccountManager.get(context)).addAccount(gone);
        AlertDialog dialog = tap(openSettings().get(), "driveLink");
        AccountManager.get(context).removeAccountExplicitly(gone);
        account(dialog, 0).performClick();
        // Right after the click the latest dialog is the sign-in progress dialog; it must close on
        // failure while the account dialog stays open.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(() -> !progress.isShowing(), 10);
        assertTrue(dialog.isShowing());
        assertNull(prefs.getString("driveAccount", null));
    }
}
