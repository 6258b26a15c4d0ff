/*
 * Receives a scheduled-sync alarm carrying a ScheduledSyncItem and either starts SyncService for
 * it or re-arms itself for later. isAvailable checks the active network against the item's
 * Wi-Fi-only and non-roaming flags. If the network is allowed, the item is forwarded with syncType
 * 0. Otherwise a one-shot RTC alarm is set to deliver the same item back to this receiver.
 */
package com.lantavan.DataSync.listeners;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.lantavan.DataSync.Log;
import com.lantavan.DataSync.Objects.ScheduledSyncItem;
import com.lantavan.DataSync.syncers.SyncService;

public class ScheduledSyncReceiver extends BroadcastReceiver
{	
	@Override
	public void onReceive(Context context, Intent intent) {
		ScheduledSyncItem scheduledSync = (ScheduledSyncItem) intent.getExtras().getSerializable("scheduledSync");
		Log.i("Scheduled sync received");
		
		// Start sync if data connection is available
		if(isAvailable(context, scheduledSync.wifiOnly, scheduledSync.nonRoamingOnly)) {		
			Intent newIntent = new Intent(context, SyncService.class);
			newIntent.putExtra("scheduledSync", scheduledSync);
			newIntent.putExtra("syncType", 0);
			context.startService(newIntent);
		} else {
			Log.i("Scheduled sync postponed, no allowed data connection");
			
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent newIntent = new Intent(context, ScheduledSyncReceiver.class);
			// The per-item data URI keeps pending intents for different items apart, since they
			// all use request code 0. FLAG_UPDATE_CURRENT refreshes the extra for the same item.
			newIntent.setData(Uri.parse("custom://" + scheduledSync.id));
			newIntent.putExtra("scheduledSync", scheduledSync);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			// Wait for next cycle + check if data connection is available
			if(scheduledSync.interval < 10*60*1000)
				alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + scheduledSync.interval, pendingIntent);			
			else
				alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + (10*60*1000), pendingIntent);
		}
	}	
	
	private boolean isAvailable(Context context, boolean wifiOnly, boolean nonRoamingOnly) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		
		if(netInfo != null && netInfo.isConnectedOrConnecting()) {
			// wifiOnly takes precedence; when it is set, roaming is not checked at all.
			if(wifiOnly) {
				// We can only work on wifi, so return if that is active
				return (netInfo.getType() == ConnectivityManager.TYPE_WIFI);
			} else if(nonRoamingOnly) {
				// Only sync in non-roaming mode. So return true if we're not roaming.
				return !netInfo.isRoaming();
			}
			return true;
		}
		// No active or connecting network means no sync, whatever the flags say.
		return false;
	}
}
