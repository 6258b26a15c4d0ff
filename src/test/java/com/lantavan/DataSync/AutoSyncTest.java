/*
 * Checks the Automatic page's dialogs under Robolectric against the app's shared static state in
 * Global. setUp starts MainActivity, which rebuilds Global.queues, and then adds one list and one
 * schedule for it. Each test works from those two entries. The schedule tests open
 * ConfigureScheduledSyncDialog on that schedule and press Save, once with FTP linked and once with
 * nothing linked. The last test saves EditRealTimeSyncDialog and reads the result back from the
 * default preferences.
 */
package com.lantavan.DataSync;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lantavan.DataSync.Objects.Queue;
import com.lantavan.DataSync.Objects.ScheduledSyncItem;
import com.lantavan.DataSync.activities.MainActivity;
import com.lantavan.DataSync.beta.R;
import com.lantavan.DataSync.dialogs.ConfigureScheduledSyncDialog;
import com.lantavan.DataSync.dialogs.EditRealTimeSyncDialog;
import com.lantavan.DataSync.fragments.ScheduledSyncFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static com.lantavan.DataSync.TestUtil.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Automatic page's dialogs: editing a scheduled sync and saving the real-time list. */
@RunWith(RobolectricTestRunner.class)
public class AutoSyncTest
{
    /**
     * Seven day flags with only the last two set; the edited schedule must come back from Save
     * with this exact array.
     */
    private static final boolean[] WEEKEND = {false, false, false, false, false, true, true};

    private SharedPreferences prefs;
    private MainActivity main;

    @Before
    public void setUp()
    {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("tutorialCompleted", true).commit();
        // Global's fields outlive a test in the same run, so they are cleared before the activity
        // starts.
        Global.queues = null;
        Global.dropboxLinked = Global.boxLinked = Global.googleLinked = Global.ftpLinked = false;
        // MainActivity's setup must create Global.queues again, because it was nulled just above
        // and is added to right after.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks the activity posted at startup, so they cannot overwrite the list and
        // schedule added next.
        shadowOf(getMainLooper()).idle();
        // A list and a weekend schedule for it, to FTP, every 2 hours
        Global.queues.add(new Queue("Photos", 7));
        Global.schedule.add(new ScheduledSyncItem(new ArrayList<Long>(Arrays.asList(7L)), "ftp", 0, WEEKEND, new boolean[] {true, false}, false, false, 7200000L, false));
    }

    /** Opens the schedule for editing and presses Save. */
    private AlertDialog saveSchedule()
    {
        // Opens position 0 of Global.schedule, which is the schedule setUp added.
        new ConfigureScheduledSyncDialog().show(main, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void editedScheduleKeepsItsDays()
    {
        Global.ftpLinked = true;
        // executePendingTransactions attaches the fragment now, rather than on a later looper
        // pass, so it exists when Save runs.
        main.getSupportFragmentManager().beginTransaction().add(new ScheduledSyncFragment(), "schedules").commit();
        main.getSupportFragmentManager().executePendingTransactions();
        // With a linked destination, Save closes the dialog.
        assertFalse(saveSchedule().isShowing());
        assertArrayEquals(WEEKEND, Global.schedule.get(0).days);
    }

    @Test
    public void scheduleWithNoCloudLinkedIsNotSaved()
    {
        // Every cloud flag is false from setUp, so Save finds no valid destination.
        AlertDialog dialog = saveSchedule();
        assertEquals("Invalid destination", ShadowToast.getTextOfLatestToast());
        // The dialog stays open after the rejected save, so the user can change the destination.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void realTimeListSavesWithNoCloudLinked() throws Exception
    {
        EditRealTimeSyncDialog edit = Robolectric.buildActivity(EditRealTimeSyncDialog.class).setup().get();
        edit.findViewById(R.id.button_save).performClick();
        // The value is not assumed to be written when performClick returns; the test polls for the
        // key up to the limit given.
        waitUntil(() -> prefs.contains("realtimepackages"), 10);
        assertEquals("", prefs.getString("realtimepackages", null));
        assertTrue(edit.isFinishing());
    }
}
