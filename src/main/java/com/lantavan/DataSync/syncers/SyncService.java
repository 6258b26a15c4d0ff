/*
 * Runs a sync as an Android foreground service. onStartCommand reads the start intent's extras to
 * choose regular, scheduled, real-time or Bluetooth-server mode, builds a list of Queue objects,
 * and hands it to a SyncStarter. It then holds a Wi-Fi lock and a partial wake lock until
 * onDestroy. While the sync runs, the update methods post changes through a Handler to shared
 * static state in Global, StatusActivity and RealTimeStatusDialog, and rebuild the foreground
 * notification. When an item needs a user decision, the show*Dialog methods block their thread
 * until a field on ApplicationData is set, either by a dialog or by a notification button whose
 * broadcast one of the three receivers registered in onCreate accepts.
 */
package com.lantavan.DataSync.syncers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.Log;
import com.lantavan.DataSync.Objects.ApplicationData;
import com.lantavan.DataSync.Objects.DeviceData;
import com.lantavan.DataSync.Objects.Queue;
import com.lantavan.DataSync.Objects.QueueItem;
import com.lantavan.DataSync.Objects.ScheduledSyncItem;
import com.lantavan.DataSync.Objects.StatusPageItem;
import com.lantavan.DataSync.activities.MainActivity;
import com.lantavan.DataSync.activities.StatusActivity;
import com.lantavan.DataSync.beta.R;
import com.lantavan.DataSync.dialogs.RealTimeStatusDialog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.achartengine.model.XYSeries;

/**
 * Service that takes care of starting the sync and handles all results
 * connected to the status page.
 */
public class SyncService extends Service {
	//Partial wakelock to keep the CPU running on screenoff
	private static PowerManager.WakeLock wakeLock;
	/**
	 * Static, like wakeLock, so every instance shares one lock; it is created on first use and
	 * released in onDestroy.
	 */
	private static WifiManager.WifiLock wifiLock;
	
	//Start time of the current sync
	public long syncStartTime;
	
	//Notification ids used to start the sync as foreground service
	public static final int SYNC_NOTIFICATION = 13371337;
	
	//The currently synced schedule
	private ScheduledSyncItem scheduledSync;
	
	/**
	 * Selects the branch in onStartCommand: 0 is scheduled, 5 is real-time, 3 is Bluetooth server,
	 * and any other value is a regular sync. onDestroy and the dialog methods read it again to
	 * pick between RealTimeStatusDialog and the status list.
	 */
	private int syncType;
	
	/**
	 * Shared formatter for the clock time shown after each relative date in the sync direction
	 * notification.
	 */
	private static DateFormat timeDf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
	
	//Token attached to the notification action intents of this process
	private static final String RESULT_TOKEN = new BigInteger(130, new SecureRandom()).toString(32);
	
	@Override
	public IBinder onBind(Intent intent) {
		// Used only in case of bound services.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Each receiver listens for the action string set by its matching get*ResultIntent method,
		// and stays registered until onDestroy removes it.
		registerReceiver(apkTaskResultReceiver, new IntentFilter(
				"RESULT_APK_TASK"));
		registerReceiver(sizeLimitResultReceiver, new IntentFilter(
				"RESULT_SIZE_LIMIT"));
		registerReceiver(syncDirectionResultReceiver, new IntentFilter(
				"RESULT_SYNC_DIRECTION"));
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Clearing this makes the first speed value of this sync start a fresh chart series in
		// updateStatusText.
		resetSeries = false;
		// Goes foreground before any sync work starts, using the notification built from the
		// current status items.
		startForeground(SYNC_NOTIFICATION, getNotification());
		MainActivity.getPreferences(this);
		
		// The intent and its extras are required here. START_NOT_STICKY, returned below, stops the
		// system from restarting the service with a null intent.
		Bundle extras = intent.getExtras();
		// getInt returns 0 when the key is missing, so an intent without "syncType" runs the
		// scheduled branch.
		syncType = extras.getInt("syncType");
		int syncDirection = extras.getInt("syncDirection", 0);
		// Backdated by 5000 ms. For example, a start at 1,000,000 ms records 995,000; the
		// real-time branch may overwrite this value.
		syncStartTime = System.currentTimeMillis() - 5000;
		Log.i("Sync started on: " + syncStartTime);
		int[] queueNums;
		ArrayList<Queue> selectedLists;
		// Java matches the case labels first whatever their order, so default is reached only for
		// values other than 0, 5 and 3.
		switch (syncType) {
			//Regular sync
			default:
				if(!Global.syncInBackground) {
					Intent showStatusIntent = new Intent(this, StatusActivity.class);
					showStatusIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(showStatusIntent);
				}
				Log.i("Sync service started");
				// Each number is an index into Global.queues, and devicePosition is an index into
				// Global.devices that defaults to 0 when absent.
				queueNums = extras.getIntArray("queueNums");
				int devicePosition = extras.getInt("devicePosition");
				if(queueNums != null) {
					selectedLists = new ArrayList<Queue>(queueNums.length);
					for (int num : queueNums) {
						selectedLists.add(Global.queues.get(num));
					}
					
					new SyncStarter(this, selectedLists, syncDirection,
							Global.devices.get(devicePosition)).start();
				} else {
					//No queues given, sync the temp queue
					ArrayList<Queue> tempList = new ArrayList<Queue>(1);
					tempList.add(Global.tempQueue);
					new SyncStarter(this, tempList, syncDirection,
							Global.devices.get(devicePosition)).start();
				}
				break;
			//Scheduled Sync
			case 0:
				Log.i("Scheduled sync started");
				// Stored in the field because getScheduledLists prunes it and onDestroy reads its
				// notificationSettings; it must be set before the next line.
				scheduledSync = (ScheduledSyncItem) extras.getSerializable("scheduledSync");
				selectedLists = getScheduledLists();
				DeviceData device = DeviceData.getDeviceForId(scheduledSync.destination);
				//Perform sync
				new SyncStarter(this, selectedLists, scheduledSync.direction,
						device, scheduledSync).start();
				break;
			//RealTimeSync
			case 5:
				Log.i("Realtime sync started");
				// Picks which item of the saved real-time queue is kept; see getRealTimeList.
				String packageName = extras.getString("packageName");
				ArrayList<Queue> realTimeList = getRealTimeList(packageName);
				// getRealTimeList returns null on any read failure. In that case no sync is
				// started and the service stops itself, which releases the locks below.
				if(realTimeList != null) {
					//Only run one list on every sync
					realTimeList.get(0).isRealTimeSync = true;
					
					boolean wasClosed = extras.getBoolean("wasClosed");
					if(!wasClosed && Global.showRealTimeSyncPopup) {
						RealTimeStatusDialog.showStatus(this);	
					}
					if(wasClosed) {
						//Move the sync start time forward if the app was just closed
						syncStartTime = System.currentTimeMillis() + 10000;
						Log.i("App closed, corrected synctime: " + syncStartTime);
					}
					
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
					// An empty id is the fallback when no destination was saved.
					device = DeviceData.getDeviceForId(prefs.getString("realTimeDestination", ""));
					// A list saved while no cloud was linked has no destination: nothing to sync to
					if(device != null) new SyncStarter(this, realTimeList, syncDirection,
								device).start();
					else stopSelf();
				} else {
					Log.i("Received null realtimelist");
					Toast.makeText(this, "DataSync couldn't run a sync for this app, please send a bugreport!", Toast.LENGTH_LONG).show();
					stopSelf();
				}
				break;
			//Bluetooth server
			case 3:
				if(!Global.syncInBackground) {
					Intent showStatusIntent = new Intent(this, StatusActivity.class);
					showStatusIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(showStatusIntent);
				}
				Log.i("Sync service started (bluetooth server)");
				String remoteDeviceId = extras.getString("remoteDeviceId");
				queueNums = extras.getIntArray("queueNums");
				// When true, this takes precedence over any queueNums and syncs only the temp
				// queue.
				boolean readFromTemp = extras.getBoolean("readFromTemp", false);
				if(readFromTemp) {
					ArrayList<Queue> tempList = new ArrayList<Queue>(1);
					tempList.add(Global.tempQueue);
					new SyncStarter(this, tempList, syncDirection, remoteDeviceId).start();
				} else {
					if(queueNums != null) {
						selectedLists = new ArrayList<Queue>(queueNums.length);
						for (int num : queueNums) {
							selectedLists.add(Global.queues.get(num));
						}
						
						new SyncStarter(this, selectedLists, syncDirection,
								remoteDeviceId).start();
					} else {
						// Neither the temp queue nor queue numbers were given, so SyncStarter
						// receives a null list.
						new SyncStarter(this, null, syncDirection,
								remoteDeviceId).start();
					}	
				}
				break;
		}
		
		//Obtain wifilock
		if(wifiLock == null) {
			// The locks are taken after the switch, so they are also taken on paths that already
			// called stopSelf; onDestroy releases them.
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "DataSync WifiLock");
		}
		// Wake and Wi-Fi locks are reference-counted by default. The isHeld checks keep the count
		// at one across repeated starts, so the single release in onDestroy frees each lock.
		if(!wifiLock.isHeld()) {
			wifiLock.acquire();
		}
		//Obtain 'wakelock'
		if(wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DataSync WakeLock");
			
		}
        if(!wakeLock.isHeld()) {
    		wakeLock.acquire();
    	}
		// START_NOT_STICKY means the system does not restart this service on its own if it is
		// killed mid-sync.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		//Immediately release any wakelocks
		if(wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
		if(wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}

		//Remove any BroadCast receivers
		try {
			// unregisterReceiver throws if the receiver is not registered. Each call is wrapped
			// separately so one failure does not skip the others.
			unregisterReceiver(apkTaskResultReceiver);
		} catch (Exception e) {}
		try {
			unregisterReceiver(sizeLimitResultReceiver);
		} catch (Exception e) {}
		try {
			unregisterReceiver(syncDirectionResultReceiver);
		} catch (Exception e) {}
		
		//Store the current status for next app start
		saveLastSyncList();
		
		//Show a notification when either a sync has ended or the appropriate
		//settings(for schedules and realtime sync) have been set
		if(!StatusActivity.isShowing && syncType != 5) {
			// A scheduled sync uses its own notificationSettings[1] flag, and any other sync uses
			// Global.notifyAfterSync; real-time syncs (type 5) get no closing notification.
			if(scheduledSync != null) {
				if(scheduledSync.notificationSettings[1]) {
					Notification notif = getNotification();
					// Reuses the foreground notification id, so this replaces the ongoing
					// notification; FLAG_AUTO_CANCEL removes it when tapped.
					notif.flags |= Notification.FLAG_AUTO_CANCEL;
					NotificationManager notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			        notifManager.notify(SyncService.SYNC_NOTIFICATION, notif);
				}	
				} else if(Global.notifyAfterSync) {
				Notification notif = getNotification();
				notif.flags |= Notification.FLAG_AUTO_CANCEL;
				NotificationManager notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		        notifManager.notify(SyncService.SYNC_NOTIFICATION, notif);
			}
		}
		
		//Dismiss realtime sync status(if open)
		RealTimeStatusDialog.dismiss();
		
		Log.i("SyncService destroyed");
		super.onDestroy();
	}
	
	/**
	 * Deserializes each "queue_<id>" file named by the schedule. It iterates over a copy of
	 * queueIDs because a missing file removes that id from the original and rewrites
	 * "schedule_<id>", so the schedule stops listing a deleted queue. Any other read error skips
	 * that queue, so the result may be empty.
	 */
	private ArrayList<Queue> getScheduledLists() {
		ArrayList<Queue> selectedQueues = new ArrayList<Queue>();
		for(long id : new ArrayList<Long>(scheduledSync.queueIDs)) {
			Queue tempQueue;
			try {
				FileInputStream fIn = openFileInput("queue_" + id);
				ObjectInputStream oIn = new ObjectInputStream(fIn);
				tempQueue = (Queue)oIn.readObject();
				oIn.close();
				selectedQueues.add(tempQueue);
			} catch (FileNotFoundException e) {
				//Queue has been deleted
				try {
					Log.i("Queue removed, saving updated scheduled sync");
					scheduledSync.queueIDs.remove(Long.valueOf(id));
					FileOutputStream fOut = openFileOutput("schedule_" + scheduledSync.id, 
							Context.MODE_PRIVATE);
					ObjectOutputStream oOut = new ObjectOutputStream(fOut);
					oOut.writeObject(scheduledSync);
					oOut.close();
				} catch (Exception ex) {
					Log.printStackTrace(ex);
				}
			} catch (Exception e) {
				Log.printStackTrace(e);
			}
		}
		return selectedQueues;
	}
	
	/**
	 * Reads the serialized "realtimequeue" and narrows it to the first item whose application
	 * packageName matches. If nothing matches, every item is kept. It returns a one-element list,
	 * or null on any failure. A missing file also clears the "realtimepackages" preference.
	 */
	private ArrayList<Queue> getRealTimeList(String packageName) {
		ArrayList<Queue> newRealTimeList;
		try {
			Queue newQueue;
			FileInputStream fIn = openFileInput("realtimequeue");
			ObjectInputStream oIn = new ObjectInputStream(fIn);
			newQueue = (Queue)oIn.readObject();
			oIn.close();
			for(QueueItem item : newQueue.items) {
				if(item.application != null && item.application.packageName.equals(packageName)) {
					// The loop breaks right after changing the list, so it never steps again over
					// the modified collection.
					newQueue.items.clear();
					newQueue.items.add(item);
					break;
				}
			}
			newRealTimeList = new ArrayList<Queue>(1);
			newRealTimeList.add(newQueue);
			return newRealTimeList;
		} catch (FileNotFoundException e) {
			//Queue file hasn't been generated yet
			SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			prefEditor.remove("realtimepackages");
			prefEditor.apply();
			Log.i("No realtime list");
			Log.printStackTrace(e);
		} catch (Exception e) {
			Log.printStackTrace(e);
		}
		return null;
	}
	
	/**
	 * Accepts a broadcast only when it carries this process's RESULT_TOKEN and an appPosition that
	 * indexes a status item with a non-null application. This lets the receivers index
	 * Global.statusItems without further checks. A missing position defaults to -1 and is
	 * rejected.
	 */
	private static boolean isResultIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if(extras == null || !RESULT_TOKEN.equals(extras.getString("resultToken"))) {
			return false;
		}
		int appPosition = extras.getInt("appPosition", -1);
		return Global.statusItems != null && appPosition >= 0
				&& appPosition < Global.statusItems.size()
				&& Global.statusItems.get(appPosition).application != null;
	}
	
	/**
	 * Writes apkSyncDirection, the field that showAPKDialog polls. Any value other than -1 ends
	 * that wait.
	 */
	private BroadcastReceiver apkTaskResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(!isResultIntent(intent)) {
				return;
			}
			int appPosition = intent.getExtras().getInt("appPosition", -1);
			Global.statusItems.get(appPosition).application.apkSyncDirection = 
					intent.getExtras().getInt("apkSyncDirection", -1);
		}
	};
	
	/**
	 * Size-limit answers are 3 (sync data) or 4 (skip), written to syncDirection, which
	 * showSizeLimitDialog polls.
	 */
	private BroadcastReceiver sizeLimitResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(!isResultIntent(intent)) {
				return;
			}
			int appPosition = intent.getExtras().getInt("appPosition", -1);
			Global.statusItems.get(appPosition).application.syncDirection = 
					intent.getExtras().getInt("syncDirection", -1);
		}
	};
	
	/**
	 * Direction answers are 3, 4 or 2, written to the same syncDirection field that
	 * showDirectionDialog polls.
	 */
	private BroadcastReceiver syncDirectionResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(!isResultIntent(intent)) {
				return;
			}
			int appPosition = intent.getExtras().getInt("appPosition", -1);
			Global.statusItems.get(appPosition).application.syncDirection = 
					intent.getExtras().getInt("syncDirection", -1);
		}
	};
	
	/**
	 * Returns a status notification
	 * @return Notification
	 */
	Notification getNotification() {
		//Get the topmost statusitems for the output
		ArrayList<String> notificationRows = new ArrayList<String>(5);
		// The scan walks statusItems from the top. It collects up to Global.simultaniousTransfers
		// text rows and stops early at the first item with status 15, 16 or 17; that item turns
		// the notification into a prompt with action buttons.
		int numRows = 0;
		StatusPageItem attentionItem = null;
		if(Global.statusItems != null) {
			int size = Global.statusItems.size();
			for(int i = 0;i < size;i++) {
				// The limit is checked before each item. With a limit of 3, an item needing
				// attention that lies after three listed rows is not found.
				if(numRows >= Global.simultaniousTransfers) {
					break;
				}
				StatusPageItem item = Global.statusItems.get(i);
				if(item.separator != null) {
					continue;
				}
				//Any item currently requiring input should be shown on top
				if(item.statusShort == 16
						|| item.statusShort == 17
						|| item.statusShort == 15) {
					attentionItem = item;
					break;
				}
				
				// setItemDone writes 1 for success and -1 for an error, so finished items are left
				// out of the rows.
				if(item.statusShort == 1 || item.statusShort == -1) {
					//Don't show items which are already synced
					continue;
				}
				String line;
				if(item.application == null) {
					line = item.file.file.getName();
				} else {
					line = item.application.packageLabel;	
				}
				// Names are cut to 10 characters plus a dot, so "Calculator1" becomes
				// "Calculator.". Shorter names get two spaces per missing character, so "Maps"
				// gets 12 spaces.
				if(line.length() > 10) {
					line = line.substring(0, 10) + ".";
				} else {
					int missing = 10 - line.length();
					line += padText(missing * 2, ' ');
				}
				line += "\t:\t" + item.status;
				numRows++;
				notificationRows.add(line);
			}	
		}

		@SuppressWarnings("deprecation")
		NotificationCompat.Builder
		builder =new NotificationCompat.Builder(this);
		Notification notification;

		Intent i=new Intent(this, StatusActivity.class);
		i.setAction("SHOW_FROM_NOTIFICATION");
		// Request code 0 with no flags; tapping opens StatusActivity with the
		// SHOW_FROM_NOTIFICATION action.
		PendingIntent contentIntent=
			PendingIntent.getActivity(this, 0, i, 0);

		builder.setContentIntent(contentIntent);
		builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

		if(Global.key) {
			builder.setSmallIcon(R.drawable.ic_stat_logo_plus);		
		} else {
			builder.setSmallIcon(R.drawable.ic_stat_logo);
		}

		if(attentionItem == null) {
			builder.setContentTitle(Global.itemsDone + "/" +
					Global.itemsSyncing + " items synced");
			NotificationCompat.InboxStyle notif = new NotificationCompat.InboxStyle(builder);
			// No pending rows means every listed item finished or the list is empty.
			if(notificationRows.size() == 0) {
				builder.setContentText("Sync finished, touch to view results");
				notif.addLine("Sync finished, touch to view results");
			} else {
				builder.setContentText("No abnormalities");
				for(String row : notificationRows) {
					notif.addLine(row);
				}
			}
			notification = notif.build();
		} else {
			// attentionItem only ever has status 15, 16 or 17, so this switch always returns. The
			// plain build below is reached only when the item has no application.
			if(attentionItem.application != null) {
				ApplicationData currentApp = attentionItem.application;
				builder.setContentTitle(currentApp.packageLabel);
				switch(attentionItem.statusShort) {
				case 15:
					return getSyncDirectionNotification(builder, currentApp);
				case 16:
					return getApkTaskNotification(builder, currentApp);
				case 17:
					return getSizeLimitNotification(builder, currentApp);
				}
			}
			notification = builder.build();
		}
		return notification;
	}
	
	/**
	 * The result codes sent are 1 when the button text offers a download, 0 when it offers an
	 * upload, and 2 for skip. When either version name is unknown, a single Install button sends 0
	 * if the remote version name is missing and 1 otherwise.
	 */
	private Notification getApkTaskNotification(NotificationCompat.Builder builder,
			ApplicationData currentApp) {
		builder.setContentText("This app has to be installed to sync");
		NotificationCompat.BigTextStyle notif = new NotificationCompat.BigTextStyle(builder);
		if(currentApp.remoteVersionName != null && currentApp.versionName != null) {
			if(currentApp.remoteVersionCode > currentApp.versionCode) {
				notif.bigText("This app was updated to version " +
						currentApp.remoteVersionName +
						". Download and install this update?");
				builder.addAction(R.drawable.ic_stat_logo, "Update", getApkTaskResultInent(1, 
						currentApp.position));
			} else {
				notif.bigText("This app was updated to version " +
						currentApp.versionName + 
						". Upload and install this update on your other device?");
				builder.addAction(R.drawable.ic_stat_logo, "Update", getApkTaskResultInent(0, 
						currentApp.position));
			}
			builder.addAction(R.drawable.ic_stat_logo, "Skip app", getApkTaskResultInent(2, 
					currentApp.position));
		} else {
			notif.bigText("This application isn't installed on one of your devices");
			if(currentApp.remoteVersionName == null) {
				builder.addAction(R.drawable.imagebuttonselector, "Install", getApkTaskResultInent(0, 
						currentApp.position));
			} else {
				builder.addAction(R.drawable.imagebuttonselector, "Install", getApkTaskResultInent(1, 
						currentApp.position));
			}
		}
		return notif.build();
	}
	
	private PendingIntent getApkTaskResultInent(int result, int position) {
		Intent i = new Intent();
		i.setAction("RESULT_APK_TASK");
		i.setPackage(getPackageName());
		i.putExtra("appPosition", position);
		i.putExtra("apkSyncDirection", result);
		i.putExtra("resultToken", RESULT_TOKEN);
		// The request code joins the digits of result and position; result 1 with position 12
		// gives "112", which becomes 112. PendingIntents differ by action as well, so the three
		// result types do not collide, and FLAG_UPDATE_CURRENT refreshes the extras of a matching
		// one.
		return PendingIntent.getBroadcast(this, Integer.valueOf("" + result + position), i,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * Buttons are added only when one of the version names is unknown; otherwise the notification
	 * shows just the text.
	 */
	private Notification getSizeLimitNotification(NotificationCompat.Builder builder,
			ApplicationData currentApp) {
		builder.setContentText("Size limit exceeded (" + 
				currentApp.fileSize + ")");
		NotificationCompat.BigTextStyle notif = new NotificationCompat.BigTextStyle(builder);
		
		if(currentApp.remoteVersionName == null || currentApp.versionName == null) {
			// fileSize is divided by 1024 twice with integer division, so 5,500,000 bytes shows as
			// 5MB.
			notif.bigText("This application has exceeded the filesize limit of " +
					Global.sizeLimit + "MB with a total filesize of " +
					(currentApp.fileSize / 1024 / 1024) + "MB");
			builder.addAction(R.drawable.ic_stat_logo, "Sync data", getSizeLimitResultIntent(3, 
					currentApp.position));
			builder.addAction(R.drawable.ic_stat_logo, "Skip app", getSizeLimitResultIntent(4, 
					currentApp.position));
		}
		return notif.build();
	}
	
	private PendingIntent getSizeLimitResultIntent(int result, int position) {
		Intent i = new Intent();
		i.setAction("RESULT_SIZE_LIMIT");
		i.setPackage(getPackageName());
		i.putExtra("appPosition", position);
		i.putExtra("syncDirection", result);
		i.putExtra("resultToken", RESULT_TOKEN);
		return PendingIntent.getBroadcast(this, Integer.valueOf("" + result + position), i,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	private Notification getSyncDirectionNotification(NotificationCompat.Builder builder,
			ApplicationData currentApp) {
		// Only suggestions 2, 3 and 5 set a content text; any other value leaves it unset.
		switch(currentApp.suggestedSyncDirection) {
		case 2:
			builder.setContentText("Directions required (keep local suggested)");
			break;
		case 3:
			builder.setContentText("Directions required (keep remote suggested)");
			break;
		case 5:
			builder.setContentText("Directions required (skip suggested)");
			break;
		}
		NotificationCompat.InboxStyle inboxNotif = new NotificationCompat.InboxStyle(builder);
		Date dateLocal = new Date(currentApp.localModified);
		Date dateRemote = new Date(currentApp.remoteModified);
		Date dateSynced = new Date(currentApp.lastSynced);
		// -1 marks a time that was never set. lastSynced has no such check and is always
		// formatted.
		if(currentApp.localModified != -1) {
			// A minimum resolution of 1 ms lets the relative span go down to seconds.
			inboxNotif.addLine("Local:\t\t\t" + DateUtils.getRelativeTimeSpanString(currentApp.localModified, System.currentTimeMillis(), 1L) + 
					",  " + timeDf.format(dateLocal));
		} else {
			inboxNotif.addLine("Local:\t\t\tNever modified");	
		}
		if(currentApp.remoteModified != -1) {
			inboxNotif.addLine("Remote:\t\t" + DateUtils.getRelativeTimeSpanString(currentApp.remoteModified, System.currentTimeMillis(), 1L) +
					",  " + timeDf.format(dateRemote));	
		} else {
			inboxNotif.addLine("Remote:\tNever modified");	
		}
		inboxNotif.addLine("Last sync:\t" + DateUtils.getRelativeTimeSpanString(currentApp.lastSynced, System.currentTimeMillis(), 1L) +
				",  " + timeDf.format(dateSynced));
		switch(currentApp.suggestedSyncDirection) {
		case 2:
			inboxNotif.addLine("Suggested action: keep local (sync up)");
			break;
		case 3:
			inboxNotif.addLine("Suggested action: keep remote (sync down)");
			break;
		case 5:
			inboxNotif.addLine("Suggested action: skip");
			break;
		}
		// The answers AppSyncer reads: 3 is down, 4 is skip, 2 is up.
		builder.addAction(R.drawable.imagebuttonselector, "Sync down", getSyncDirectionResultIntent(3, 
				currentApp.position));
		builder.addAction(R.drawable.imagebuttonselector, "Skip app", getSyncDirectionResultIntent(4, 
				currentApp.position));
		builder.addAction(R.drawable.imagebuttonselector, "Sync up", getSyncDirectionResultIntent(2, 
				currentApp.position));
		return inboxNotif.build();
	}
	
	private PendingIntent getSyncDirectionResultIntent(int result, int position) {
		Intent i = new Intent();
		i.setAction("RESULT_SYNC_DIRECTION");
		i.setPackage(getPackageName());
		i.putExtra("appPosition", position);
		i.putExtra("syncDirection", result);
		i.putExtra("resultToken", RESULT_TOKEN);
		return PendingIntent.getBroadcast(this, Integer.valueOf("" + result + position), i,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * Returns an empty string for zero or negative lengths, so callers need no range check.
	 */
	String padText(int length, char charToFill) {
		String padString = "";
		if(length > 0) {
			char[] array = new char[length];
			Arrays.fill(array, charToFill);
			padString = new String(array);
			}
		return padString;	
	}
	
	/**
	 * The file is opened on the calling thread, and the serialization of Global.statusItems runs
	 * on a below-normal-priority thread so onDestroy does not wait for it. The list is written as
	 * it is when that thread runs, and an open failure is ignored.
	 */
	private void saveLastSyncList() {
		try {
			final FileOutputStream fOut;
			fOut = this.getApplicationContext().openFileOutput("lastsync", Context.MODE_PRIVATE);
			Runnable run = new Runnable() {
				@Override
				public void run() {
					try {
						ObjectOutputStream oOut = new ObjectOutputStream(fOut);
						oOut.writeObject(Global.statusItems);
						oOut.close();
					} catch (Exception e) {
						Log.printStackTrace(e);
					}
				}
			};
			Thread thread =  new Thread(run);
			thread.setPriority(Thread.NORM_PRIORITY - 1);
			thread.start();
		} catch (FileNotFoundException e) {
		}
	}
	
	/**
	 * Keeps the latest status text even when no view is showing.
	 */
	public static String statusText = "Idle";
	/**
	 * Chart state shared across syncs; onStartCommand clears resetSeries so the next speed value
	 * rebuilds the series.
	 */
	private static boolean resetSeries = false;
	private static int itemsAdded = 1;
	private static int maxVal = 0;
	private static int timesUpdated = 0;
	/**
	 * Sets the text on whichever status views exist, posting through the handler. A speedVal of -1
	 * only updates the text.
	 */
	public static void updateStatusText(Handler handler, final String text, final int speedVal) {
		statusText = text;
		if(StatusActivity.text_status != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					StatusActivity.text_status.setText(text);
					if(speedVal != -1) {
						// The first speed value after a reset, or when no series exists, replaces
						// any existing series with one that starts at (0,0).
						if(!resetSeries || StatusActivity.series == null) {							
							if(StatusActivity.data.getSeriesCount() == 1) {
								StatusActivity.data.removeSeries(0);
							}
							StatusActivity.series = new XYSeries("Speed");
							StatusActivity.series.add(0, 0);
							StatusActivity.data.addSeries(StatusActivity.series);
							resetSeries = true;
							itemsAdded = 1;
							maxVal = 0;
						}
						// The Y axis only grows, to 1.2 times the highest value. A first speed of
						// 100 sets it to at least 120.
						if(speedVal > maxVal) {
							maxVal = speedVal;
							StatusActivity.renderer.setYAxisMax(Math.max(maxVal * 1.2, 
									StatusActivity.renderer.getYAxisMax()));
						}
						// Leading zero speeds add no points. After that, the X axis is kept at
						// least 10 past the newest index.
						if(maxVal != 0) {
							StatusActivity.series.add(itemsAdded, speedVal);
							StatusActivity.renderer.setXAxisMax(Math.max(itemsAdded + 10, 
									StatusActivity.renderer.getXAxisMax()));
							// timesUpdated is never reset between syncs. The first point ever
							// added skips the repaint; each later point triggers one.
							if(timesUpdated > 0) {
								StatusActivity.chartView.repaint();
								timesUpdated = 0;
							}
							itemsAdded++;
							timesUpdated++;
						}
					}
				}
			});	
		}
		if(RealTimeStatusDialog.text_status != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					RealTimeStatusDialog.text_status.setText(text);
				}
			});
		}
	}
	/**
	 * Posts the done/total counter to both status views, then rebuilds the foreground notification
	 * so its title count matches.
	 */
	public void updateItemsDone(Handler handler) {
		if(StatusActivity.text_appsDone != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					StatusActivity.text_appsDone.setText(Global.itemsDone + "/" + 
							Global.itemsSyncing);
				}
			});	
		}
		if(RealTimeStatusDialog.text_appsDone != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					RealTimeStatusDialog.
					text_appsDone.setText(Global.itemsDone + "/" + 
							Global.itemsSyncing);
				}
			});
		}
		startForeground(SYNC_NOTIFICATION, getNotification());
	}
	
	/**
	 * Finds the status row whose application equals currentApp by a linear search. It does nothing
	 * when the list is null or the app is not listed.
	 */
	void updateItemText(Handler handler, ApplicationData currentApp,
			final short status, final String text) {
		int appPosition = -1;
		if(Global.statusItems != null) {
			for(int i = 0;i < Global.statusItems.size();i++) {
				StatusPageItem currentItem = Global.statusItems.get(i);
				if(currentItem.separator != null || currentItem.application == null) {
					continue;
				}
				if(currentItem.application.equals(currentApp)) {
					appPosition = i;
					break;
				}
			}
			if(appPosition != -1) {
				updateItemText(handler, appPosition, status, text);
			}
		}
	}
	
	/**
	 * The list update, adapter refresh and notification rebuild all run on the handler's thread.
	 * Because the notification is rebuilt, a status of 15, 16 or 17 shows up there as action
	 * buttons.
	 */
	private void updateItemText(Handler handler, final int appPosition,
			final short status, final String text) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Global.statusItems.get(appPosition).statusShort = status;
				Global.statusItems.get(appPosition).status = text;
				if(StatusActivity.adapter != null)  {
					StatusActivity.adapter.notifyDataSetChanged();
				}
		    	if(RealTimeStatusDialog.text_appStatus != null)
		    	{
		    		RealTimeStatusDialog.text_appStatus.setText(text);
		    	}
		    	startForeground(SYNC_NOTIFICATION, getNotification());
			}
		});
	}
	
	/**
	 * Same search as above, but the status code is set to 0 along with the text.
	 */
	public void updateItemText(Handler handler, ApplicationData currentApp,
			final String text) {
		int appPosition = -1;
		if(Global.statusItems != null) {
			for(int i = 0;i < Global.statusItems.size();i++) {
				StatusPageItem currentItem = Global.statusItems.get(i);
				if(currentItem.separator != null || currentItem.application == null) {
					continue;
				}
				if(currentItem.application.equals(currentApp)) {
					appPosition = i;
					break;
				}
			}
			if(appPosition != -1) {
				final int finalAppPosition = appPosition;
				handler.post(new Runnable() {
					@Override
					public void run() {
						Global.statusItems.get(finalAppPosition).statusShort = 0;
						Global.statusItems.get(finalAppPosition).status = text;
						if(StatusActivity.adapter != null)  {
							StatusActivity.adapter.notifyDataSetChanged();
						}
				    	if(RealTimeStatusDialog.text_appStatus != null)
				    	{
				    		RealTimeStatusDialog.text_appStatus.setText(text);
				    	}
				    	startForeground(SYNC_NOTIFICATION, getNotification());
					}
				});
			}
		}
	}
	
	/**
	 * Only codes 15, 16 and 17 have a prompt string; other codes are ignored.
	 */
	void updateItemStatus(Handler handler,final ApplicationData currentApp, short status) {
		switch(status) {
		case 15:
			updateItemText(handler, currentApp, (short) 15, 
					getString(R.string.status_ask_syncdirection));
			break;
		case 16:
			updateItemText(handler, currentApp, (short) 16,
					getString(R.string.status_ask_apktask));
			break;
		case 17:
			updateItemText(handler, currentApp, (short) 17,
					getString(R.string.status_ask_sizelimit));
			break;
		}
	}
	
	public void updateItemStatus(Handler handler,int position, short status) {
		switch(status) {
		case 15:
			updateItemText(handler, position, (short) 15, 
					getString(R.string.status_ask_syncdirection));
			break;
		case 16:
			updateItemText(handler, position, (short) 16,
					getString(R.string.status_ask_apktask));
			break;
		case 17:
			updateItemText(handler, position, (short) 17,
					getString(R.string.status_ask_sizelimit));
			break;
		}
	}
	
	/**
	 * itemsDone is incremented before the posted row update. A non-null syncError replaces the
	 * given text and marks the row -1 instead of 1.
	 */
	public void setItemDone(Handler handler, ApplicationData currentApp,
			final String text) {
		Global.itemsDone++;
		if(currentApp.syncError != null) {
			updateItemText(handler, currentApp, (short)-1, currentApp.syncError);
		} else {
			updateItemText(handler, currentApp, (short) 1, text);
		}
		updateItemsDone(handler);
	}
	
	/**
	 * Blocks the caller, polling every 200 ms, until realTimeRestartAction is non-empty. It must
	 * not run on the handler's own thread, or the posted dialog could never appear. A requested
	 * cancel sets the answer to "cancel".
	 */
	public void showRestartDialog(Handler handler, final ApplicationData currentApp) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				RealTimeStatusDialog.showRestart(SyncService.this, currentApp);
			}
		});
		while(currentApp.realTimeRestartAction.length() == 0) {
			if(SyncStarter.requestedCancel) {
				currentApp.realTimeRestartAction = "cancel";
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {}
		}
	}
	
	public void showSizeLimitDialog(Handler handler, final ApplicationData currentApp) {
		// Reset to -1 before posting so an answer left from earlier cannot end the wait at once.
		currentApp.syncDirection = -1;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(syncType == 5) {
					RealTimeStatusDialog.showSizeLimit(SyncService.this, currentApp);
				} else {
					updateItemStatus(handler, currentApp, (short) 17);
				}
			}
		});
		while(currentApp.syncDirection == -1) {
			if(SyncStarter.requestedCancel) {
				// On cancel, 4 is used, the value the Skip app buttons send.
				currentApp.syncDirection = 4;
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {}
		}
	}
	
	public void showDirectionDialog(Handler handler, final ApplicationData currentApp) {
		currentApp.syncDirection = -1;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Real-time syncs ask through RealTimeStatusDialog; other syncs mark the status
				// row 15, which puts direction buttons on the notification.
				if(syncType == 5) {
					RealTimeStatusDialog.showConflict(SyncService.this, currentApp);
				} else {
					updateItemStatus(handler, currentApp, (short) 15);
				}
			}
		});
		while(currentApp.syncDirection == -1) {
			if(SyncStarter.requestedCancel) {
				currentApp.syncDirection = 4;
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {}
		}
	}
	
	public void showAPKDialog(Handler handler, final ApplicationData currentApp) {
		// There is no real-time variant here; the prompt always goes through status row 16 and its
		// notification.
		currentApp.apkSyncDirection = -1;
		handler.post(new Runnable() {
			@Override
			public void run() {
				updateItemStatus(handler, currentApp, (short) 16);
			}
		});
		while(currentApp.apkSyncDirection == -1) {
			if(SyncStarter.requestedCancel) {
				// On cancel, 2 is used, the value the Skip app action sends for this prompt.
				currentApp.apkSyncDirection = 2;
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {}
		}
	}
}
