package com.lantavan.DataSync;

import android.preference.PreferenceManager;

import com.lantavan.DataSync.activities.MainActivity;
import com.lantavan.DataSync.beta.R;
import com.lantavan.DataSync.fragments.ManualSyncFragment;
import com.lantavan.DataSync.fragments.SavedListsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.lantavan.DataSync.TestUtil.text;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void firstScreenAndNavigation() throws Exception
    {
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
        assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainFragment) instanceof ManualSyncFragment);
        assertTrue(text(activity.getWindow().getDecorView()).contains(activity.getString(R.string.datasync_plus_feature_automatic)));
    }
}
