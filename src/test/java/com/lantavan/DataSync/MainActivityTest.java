/*
 * Checks MainActivity's page switching and the discard action on the real-time page under
 * Robolectric. The first test moves through the action bar's navigation from the saved lists page
 * to manual sync, then tries the Plus-gated Automatic page with Global.key false. The second fills
 * the static RealTimeSyncFragment.queue by hand and discards its only item through the contextual
 * menu. It then waits for the queue file to be written and checks that no handle to it is left
 * open.
 */
package com.lantavan.DataSync;

import android.preference.PreferenceManager;
import android.widget.ListView;

import com.lantavan.DataSync.Objects.ApplicationData;
import com.lantavan.DataSync.Objects.Queue;
import com.lantavan.DataSync.Objects.QueueItem;

import com.lantavan.DataSync.activities.MainActivity;
import com.lantavan.DataSync.beta.R;
import com.lantavan.DataSync.fragments.ManualSyncFragment;
import com.lantavan.DataSync.fragments.RealTimeSyncFragment;
import com.lantavan.DataSync.fragments.SavedListsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.lantavan.DataSync.TestUtil.isOpen;
import static com.lantavan.DataSync.TestUtil.text;
import static com.lantavan.DataSync.TestUtil.waitUntil;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void firstScreenAndNavigation() throws Exception
    {
        // Unlicensed, so the Automatic page is expected to be refused.
        Global.key = false;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("tutorialCompleted", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainFragment) instanceof SavedListsFragment);

        activity.getSupportActionBar().setSelectedNavigationItem(1);
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainFragment) instanceof ManualSyncFragment);

        // The Automatic page is a Plus feature: unlicensed, the page stays and the message shows
        activity.getSupportActionBar().setSelectedNavigationItem(2);
        shadowOf(getMainLooper()).idle();
        // The selection reverts to index 1 rather than staying on the refused page.
        assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainFragment) instanceof ManualSyncFragment);
        assertTrue(text(activity.getWindow().getDecorView()).contains(activity.getString(R.string.datasync_plus_feature_automatic)));
    }

    @Test
    public void realTimeDiscardClosesItsFile() throws Exception
    {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("tutorialCompleted", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        // The real-time page with one app, put in place here without the Plus check
        ApplicationData notes = new ApplicationData();
        notes.packageName = "org.example.notes";
        notes.packageLabel = "Notes";
        // The queue is a static field, so it is set before the fragment is created and the page
        // shows this one item.
        RealTimeSyncFragment.queue = new Queue("Real-time", true, false);
        RealTimeSyncFragment.queue.items.add(new QueueItem(notes));
        RealTimeSyncFragment page = new RealTimeSyncFragment();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.mainFragment, page).commit();
        shadowOf(getMainLooper()).idle();
        ListView list = page.getListView();
        // The listener is called directly with a null view to start selection mode on row 0, whose
        // menu offers discard.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        activity.getWindow().getDecorView().findViewById(R.id.menu_discard).performClick();
        File file = activity.getFileStreamPath("realtimequeue");
        // Waits until the queue file has content and no thread named with the Thread- prefix is
        // still running, which the test takes as the save having finished; only then is the file
        // checked.
        waitUntil(() -> file.length() > 0 && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Thread-")), 30);
        assertEquals(0, RealTimeSyncFragment.queue.items.size());
        // isOpen checks that no stream on the queue file is still held after the save.
        assertFalse(isOpen(file));
    }
}
