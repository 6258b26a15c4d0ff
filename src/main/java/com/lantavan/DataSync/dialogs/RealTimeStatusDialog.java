/*
 * Draws sync status and choice prompts as system-alert overlays in the bottom-right corner through
 * the WindowManager, outside any activity. Each show method inflates its own layout and adds it to
 * the window. The overlays that ask for a choice write the user's answer into the given
 * ApplicationData and then remove themselves. The static wm and topView remember an overlay for
 * dismiss(), and the public TextViews point at the latest status views so other code can update
 * them.
 */
package com.lantavan.DataSync.dialogs;

import android.content.Context;
import android.graphics.PixelFormat;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.Objects.ApplicationData;
import com.lantavan.DataSync.beta.R;
import com.lantavan.DataSync.syncers.SyncService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RealTimeStatusDialog {

	/**
	 * Only showStatus and showSizeLimit set this field; showConflict and showRestart use local
	 * views of the same name, so dismiss() does not remove those two overlays.
	 */
	private static ViewGroup topView;
	/**
	 * Every show call overwrites this, and the button handlers read it only when clicked.
	 */
	private static WindowManager wm;
	
	/**
	 * Public so outside code can change these texts while an overlay is up; each show method
	 * reassigns only the views its layout has.
	 */
	public static TextView text_status, text_appsDone, text_appStatus;
	
	public static void showStatus(Context context) {
		// TYPE_SYSTEM_ALERT puts the view above other apps. Because it is not focusable and not
		// touch-modal, key input and touches outside the small window reach whatever lies beneath
		// it.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				// Allows Touches outside
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				// Transparent
				PixelFormat.TRANSPARENT);
		params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		topView = (ViewGroup) LayoutInflater.from(context).inflate(
				R.layout.dialog_realtimestatus, null);
		wm.addView(topView, params);

		text_status = (TextView) topView.findViewById(R.id.textview_status);
		text_status.setText(SyncService.statusText);
		text_appsDone = (TextView) topView.findViewById(R.id.textview_stats_appsDone);
		// Shown as done over total; for example, 3 done of 10 syncing gives "3/10".
		text_appsDone.setText(Global.itemsDone + "/" + Global.itemsSyncing);
		// text_appStatus is only looked up here and is not given any text.
		text_appStatus = (TextView) topView.findViewById(R.id.text_appStatus);
	}

	/**
	 * Asks what to do with a file over the size limit: Sync sets syncDirection to 3, Cancel sets
	 * it to 4, and either button removes the overlay.
	 */
	public static void showSizeLimit(Context context, final ApplicationData currentApp) {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				// Allows Touches outside
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				// Transparent
				PixelFormat.TRANSPARENT);
		params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		topView = (ViewGroup) LayoutInflater.from(context).inflate(
				R.layout.dialog_realtimesizelimit, null);
		wm.addView(topView, params);

		Button button_sync = (Button) topView.findViewById(R.id.button_sync);
		button_sync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentApp.syncDirection = 3;
				// Removes the static topView, which is this overlay unless a later showStatus or
				// showSizeLimit call has replaced it.
				wm.removeView(topView);
			}
		});
		
		Button button_cancelSync = (Button) topView.findViewById(R.id.button_cancelSync);
		button_cancelSync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentApp.syncDirection = 4;
				wm.removeView(topView);
			}
		});
		
		text_status = (TextView) topView.findViewById(R.id.textview_status);
		// Converts the byte count to megabytes by dividing it by 1024 twice.
		text_status.setText("Size limit exceeded (" + currentApp.fileSize/1024/1024 + "MB)");
		text_appsDone = (TextView) topView.findViewById(R.id.textview_stats_appsDone);
		text_appsDone.setText(Global.itemsDone + "/" + Global.itemsSyncing);
	}
	
	/**
	 * Shows a local/remote conflict with both modification times and the suggested action. The
	 * buttons set syncDirection to 3 (sync down), 2 (sync up) or 4 (skip), so 2 and 3 match the
	 * "keep local" and "keep remote" suggestions.
	 */
	public static void showConflict(Context context, final ApplicationData currentApp) {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				// Allows Touches outside
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				// Transparent
				PixelFormat.TRANSPARENT);
		params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		final ViewGroup topView = (ViewGroup) LayoutInflater.from(context).inflate(
				R.layout.dialog_realtimeconflict, null);
		wm.addView(topView, params);

		// Shows the clock time only; the relative span placed before it gives the day.
		DateFormat timeDf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		
		TextView text_suggestedDirection = (TextView)topView.findViewById(R.id.text_suggestedDirection);

		TextView text_localDevice = (TextView)topView.findViewById(R.id.text_localDevice);
		TextView text_localModified = (TextView)topView.findViewById(R.id.text_localModified);

		TextView text_remoteDevice = (TextView)topView.findViewById(R.id.text_remoteDevice);
		TextView text_remoteModified = (TextView)topView.findViewById(R.id.text_remoteModified);

		TextView text_lastSyncedDevice = (TextView)topView.findViewById(R.id.text_lastSyncedDevice);
		TextView text_lastSynced = (TextView)topView.findViewById(R.id.text_lastSynced);

		// Timestamps are epoch milliseconds, with -1 meaning none; a Date built from -1 is never
		// formatted, because each format call is guarded by a -1 check.
		Date dateLocal = new Date(currentApp.localModified);
		Date dateRemote = new Date(currentApp.remoteModified);
		Date dateSynced = new Date(currentApp.lastSynced);
		
		text_localDevice.setText("Modified locally");
		text_remoteDevice.setText("Modified remotely");
		text_lastSyncedDevice.setText("Last synced");
		
		// Not synced before
		if (currentApp.lastSynced == -1) {
			if (currentApp.localModified != -1) {
				// A minimum resolution of 1 ms gives text such as "5 minutes ago", followed by the
				// HH:mm:ss time.
				text_localModified.setText(DateUtils.getRelativeTimeSpanString(currentApp.localModified, System.currentTimeMillis(), 1) + ",  " + timeDf.format(dateLocal));
			} else {
				text_localModified.setText("Never modified");
			}
			if (currentApp.remoteModified != -1) {
				text_remoteModified.setText(DateUtils.getRelativeTimeSpanString(currentApp.remoteModified, System.currentTimeMillis(), 1) + ",  " + timeDf.format(dateRemote));
			} else {
				text_remoteModified.setText("Never modified");
			}
			// With no earlier sync, both last-synced views are hidden instead of filled.
			text_lastSyncedDevice.setVisibility(View.GONE);
			text_lastSynced.setVisibility(View.GONE);
		} else {
			if (currentApp.localModified != -1) {
				text_localModified.setText(DateUtils.getRelativeTimeSpanString(currentApp.localModified, System.currentTimeMillis(), 1) + ",  " + timeDf.format(dateLocal));
			} else {
				text_localModified.setText("Never modified");
			}
			if (currentApp.remoteModified != -1) {
				text_remoteModified.setText(DateUtils.getRelativeTimeSpanString(currentApp.remoteModified, System.currentTimeMillis(), 1) + ",  " + timeDf.format(dateRemote));
			} else {
				text_remoteModified.setText("Never modified");
			}
			text_lastSynced.setText(DateUtils.getRelativeTimeSpanString(currentApp.lastSynced, System.currentTimeMillis(), 1) + ",  " + timeDf.format(dateSynced));
		}

		// Only 2, 3 and 5 set a label; any other value leaves the layout's own text.
		switch (currentApp.suggestedSyncDirection) {
		case (2):
			text_suggestedDirection.setText("Suggested action: keep local");
			break;
		case (3):
			text_suggestedDirection.setText("Suggested action: keep remote");
			break;
		case (5):
			text_suggestedDirection.setText("Suggested action: skip");
			break;
		}
		
		Button button_syncDown = (Button) topView.findViewById(R.id.button_syncDown);
		button_syncDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentApp.syncDirection = 3;
				// Removes this overlay's own view, captured from the local variable rather than
				// the static field.
				wm.removeView(topView);
			}
		});

		Button button_syncUp = (Button) topView.findViewById(R.id.button_syncUp);
		button_syncUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentApp.syncDirection = 2;
				wm.removeView(topView);
			}
		});
		
		Button button_syncSkip = (Button) topView.findViewById(R.id.button_syncSkip);
		button_syncSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentApp.syncDirection = 4;
				wm.removeView(topView);
			}
		});
	}
	
	/**
	 * Offers a restart when updated data is available; the answer is stored as the string
	 * "restart" or "cancel" on currentApp.
	 */
	public static void showRestart(Context context, final ApplicationData currentApp) {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				// Allows Touches outside
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				// Transparent
				PixelFormat.TRANSPARENT);
		params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		final ViewGroup topView = (ViewGroup) LayoutInflater.from(context).inflate(
				R.layout.dialog_realtimerestart, null);
		wm.addView(topView, params);

		TextView textview_status = (TextView) topView.findViewById(R.id.textview_status);
		textview_status.setText("Updated data is available. Restart to sync.");
		// Reassigns the shared text_appsDone, while text_status keeps pointing at the view from an
		// earlier overlay.
		text_appsDone = (TextView) topView.findViewById(R.id.textview_stats_appsDone);
		text_appsDone.setText(Global.itemsDone + "/" + Global.itemsSyncing);
		
		Button button_restart = (Button) topView.findViewById(R.id.button_restart);
		button_restart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentApp.realTimeRestartAction = "restart";
				wm.removeView(topView);
			}
		});
		
		Button button_cancelSync = (Button) topView.findViewById(R.id.button_cancelSync);
		button_cancelSync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentApp.realTimeRestartAction = "cancel";
				wm.removeView(topView);
			}
		});
	}

	/**
	 * Removes the overlay held in the static fields. removeView throws if that view was already
	 * removed, for example by one of its buttons, and that exception is ignored.
	 */
	public static void dismiss() {
		if (wm != null && topView != null) {
			try {
				wm.removeView(topView);
			} catch (Exception e) {}
		}
	}
}
