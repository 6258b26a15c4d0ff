/*
 * A background thread lists launchable activities through PackageManager, sorts them, inserts
 * first-letter separator entries and hands the result back through a Handler. A static
 * AtomicBoolean lets one run work at a time: a run started meanwhile returns at once, and the flag
 * is cleared only after delivery. The result goes to ApplicationListFragment's adapter if present,
 * else to EditRealTimeSyncDialog's adapter, else into Global.applications, and any open editor
 * then reapplies its selections.
 */
package com.lantavan.DataSync.getters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;

import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.Log;
import com.lantavan.DataSync.Objects.ApplicationData;
import com.lantavan.DataSync.activities.EditQueueActivity;
import com.lantavan.DataSync.dialogs.EditRealTimeSyncDialog;
import com.lantavan.DataSync.fragments.ApplicationListFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class GetApps extends Thread {
	private ArrayList<ApplicationData> tempAppList;
	private static final AtomicBoolean running = new AtomicBoolean(false);
	private final Handler handler;
	private final Context context;
	/**
	 * Shared across runs; adding the same category again on a later run leaves its category set
	 * unchanged.
	 */
	private final static Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
	
	public GetApps(Context context) {
		this.context = context.getApplicationContext();
		// The Handler binds to the constructing thread's Looper, so finish delivers there and that
		// thread must have a Looper.
		handler = new Handler();
	}
	
	@Override
	public void run() {
		if (running.compareAndSet(false, true)) {
			
			// Retrieve all installed applications
			PackageManager pm = context.getPackageManager();
			
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			final List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);
			
			tempAppList = new ArrayList<ApplicationData>(pkgAppsList.size());
			
			for (ResolveInfo rInf : pkgAppsList) {
				ApplicationData data = new ApplicationData();
				
				ActivityInfo activityInfo = rInf.activityInfo;
				
				data.packageName = activityInfo.packageName;
				data.packageLabel = rInf.loadLabel(pm).toString();
				data.iconResourceId = rInf.getIconResource();
				
				try {
					// On failure appResources is left unset, but the entry is still added.
					data.appResources = pm.getResourcesForApplication(activityInfo.applicationInfo);
				} catch (PackageManager.NameNotFoundException e) {
					Log.printStackTrace(e);
				}
				
				tempAppList.add(data);
			}
			
			// setSeparators relies on this order to place labels with the same first letter next
			// to each other.
			Collections.sort(tempAppList);
			
			setSeparators();
			
			ApplicationListFragment.updateSections(tempAppList);
			
			finish();
		}
	}
	
	/**
	 * The runnable runs on the handler's thread, so the adapters and Global.applications are
	 * touched only there.
	 */
	private void finish() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (ApplicationListFragment.adapter != null) {
					ApplicationListFragment.adapter.clear();
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						ApplicationListFragment.adapter.addAll(tempAppList);
					} else {
						for (ApplicationData tempData : tempAppList) {
							ApplicationListFragment.adapter.add(tempData);
						}
					}
				} else if (EditRealTimeSyncDialog.adapter != null) {
					EditRealTimeSyncDialog.adapter.clear();
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						EditRealTimeSyncDialog.adapter.addAll(tempAppList);
					} else {
						for (ApplicationData tempData : tempAppList) {
							EditRealTimeSyncDialog.adapter.add(tempData);
						}
					}
				} else {
					Global.applications = tempAppList;
				}
				
				if (EditQueueActivity.isShowing) {
					EditQueueActivity.setSelectedItems(context);
				}
				
				if (EditRealTimeSyncDialog.isShowing) {
					EditRealTimeSyncDialog.setSelectedItems();
				}
				
				// Cleared last, so no new run can start until this result has been delivered.
				running.set(false);
			}
		});
	}
	
	// Inserts a separator entry before each new first letter of the sorted list
	private void setSeparators() {
		// Stays "?" when the list is empty or the first label is empty, since substring then
		// throws.
		String previousFirst = "?";
		
		try {
			previousFirst = tempAppList.get(0).packageLabel.substring(0, 1);
		} catch (Exception e) {}
		
		int number = getNumber(previousFirst);
		
		// The first header covers digits: "3D..." gives "3...9", while "9..." gives "9" and
		// "Alarm" gives "A".
		if (number != -1 && number != 9) {
			tempAppList.add(0, new ApplicationData(previousFirst + "...9"));
			tempAppList.get(0).separator = previousFirst + "...9";
		} else {
			tempAppList.add(0, new ApplicationData(previousFirst));
			tempAppList.get(0).separator = previousFirst;
		}
		
		// Starts past the inserted header; inserting at i shifts the current app to i+1, where the
		// next pass sees the same first letter and adds nothing.
		for (int i = 1; i < tempAppList.size(); i++) {
			ApplicationData app = tempAppList.get(i);
			
			if (app.packageLabel != null) {
				String first = "?";
				
				try {
					first = app.packageLabel.substring(0, 1);
				} catch (Exception e) {}
				
				// Labels starting with a digit never get their own header, and letter case is
				// ignored, so "Alarm" and "apps" share "A".
				if (getNumber(first) == -1 && !first.equalsIgnoreCase(previousFirst)) {
					tempAppList.add(i, new ApplicationData(first));
					
					tempAppList.get(i).separator = first;
				}
				
				previousFirst = first;
			}
		}
	}
	
	/**
	 * Returns the digit for "0" to "9" and -1 for any other string.
	 */
	private static int getNumber(String value) {
		int i = -1;
		
		try {
			i = Integer.parseInt(value);
		} catch (NumberFormatException e) {}
		
		return i;
	}
}
