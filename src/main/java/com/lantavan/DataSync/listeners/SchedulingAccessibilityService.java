/*
 * Watches window events to learn which app is in the foreground and starts a real-time sync when a
 * monitored app is left or opened. Switches are acted on only when no sync is running and at least
 * five seconds have passed since the last one finished. A change from previousRunningPackage is
 * then matched against the colon-delimited "realtimepackages" preference, ignoring packages
 * containing .systemui or .DataSync. The closed app is checked first, so a switch between two
 * monitored apps syncs only the one that was closed. previousRunningPackage is restored from
 * preferences on connect and saved on destroy.
 */
package com.lantavan.DataSync.listeners;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;

import com.lantavan.DataSync.Log;
import com.lantavan.DataSync.syncers.SyncService;
import com.lantavan.DataSync.syncers.SyncStarter;

public class SchedulingAccessibilityService extends AccessibilityService
{
	public static String currentRunningPackage = "";
	private static String previousRunningPackage;
	private static SharedPreferences prefs;
	
	@Override
	public void onServiceConnected() {
		Log.i("Accessibility Service connected");
		
	    AccessibilityServiceInfo info = new AccessibilityServiceInfo();
	    // Listens to all packages (packageNames null); notificationTimeout limits events of one
	    // type to at most one per second.
	    info.eventTypes = (AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED | AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
	    info.packageNames = null;
	    info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
	    info.notificationTimeout = 1000;
	    this.setServiceInfo(info);
	    
	    prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    // Null when nothing was saved, which makes the first event only record a package.
	    previousRunningPackage = prefs.getString("previousRunningPackage", null);
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		currentRunningPackage = (String) event.getPackageName();
		
		// Events inside the cooldown or during a sync still update currentRunningPackage but never
		// trigger a sync.
		if(!SyncStarter.isRunning && System.currentTimeMillis() - SyncStarter.lastFinishedAt >= 5000) 
		{
			if(previousRunningPackage == null)
				previousRunningPackage = currentRunningPackage;
			else if(!previousRunningPackage.equals(currentRunningPackage) &&
					!currentRunningPackage.contains(".systemui") && !currentRunningPackage.contains(".DataSync"))
			{				
				String packageNames = prefs.getString("realtimepackages", "");
				// Entries are wrapped in colons, as in ":com.example.app:", so a name that is only
				// part of a monitored one does not match.
				if(packageNames.contains(":"+ previousRunningPackage + ":"))
				{
					Log.i("Monitored package " + previousRunningPackage + " was closed");
					performRealTimeSync(previousRunningPackage, true);
				}
				else if(packageNames.contains(":" + currentRunningPackage + ":"))
				{
					Log.i("Monitored package " + currentRunningPackage + " was opened");
					performRealTimeSync(currentRunningPackage, false);	
				}     
				
				// Updated only when the switch passes the filters, so a brief system UI window
				// between two apps does not reset the comparison.
				previousRunningPackage = currentRunningPackage;
			}
		}
	}
	
	private void performRealTimeSync(String packageName, boolean wasClosed)
	{
		boolean wifiOnly = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("realTimeOnWifiOnly", false);
        boolean nonRoamingOnly = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("realTimeOnNonRoamingOnly", false);
        
        // Nothing is started when the active network fails the real-time Wi-Fi or roaming
        // preferences.
        if(isAvailable(this, wifiOnly, nonRoamingOnly))
        {
            Intent intent = new Intent(this, SyncService.class);
            // SyncService receives syncType 5 with the package name and whether that app was
            // closed or opened.
            intent.putExtra("syncType", 5);
            intent.putExtra("packageName", packageName);
            intent.putExtra("wasClosed", wasClosed);
            startService(intent);
        }
	}

	@Override
	public void onInterrupt() {}
	
	@Override
	public void onDestroy() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    prefs.edit().putString("previousRunningPackage", previousRunningPackage).commit();
	    
		Log.i("Accessibility Service destroyed");
		
		super.onDestroy();
	}
	
	/**
	 * Applies the same network rule as ScheduledSyncReceiver's check, here fed from the real-time
	 * preferences.
	 */
	private boolean isAvailable(Context context, boolean wifiOnly, boolean nonRoamingOnly)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if(netInfo != null && netInfo.isConnectedOrConnecting())
        {
            if(wifiOnly)
            {
                // We can only work on wifi, so return if that is active
                return (netInfo.getType() == ConnectivityManager.TYPE_WIFI);
            }
            else if(nonRoamingOnly)
            {
                // Only sync in non-roaming mode. So return true if we're not roaming.
                return !netInfo.isRoaming();
            }
            return true;
        }
        return false;
    }
}
