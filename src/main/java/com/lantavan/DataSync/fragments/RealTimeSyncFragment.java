/*
 * Displays the real-time sync queue as a list of apps, each row showing an icon and a label, and
 * manages selection and removal of its entries. Tapping or long-pressing a row toggles its
 * selection. The first selection opens a contextual action mode, and its discard action deletes
 * the selected entries, strips their packages from the "realtimepackages" preference and rewrites
 * the "realtimequeue" file on a background thread. The static queue and adapter are shared with
 * loadQueue, which deserializes the queue from that file and posts a list refresh through the
 * caller's handler. The options menu leads to the edit screen only when the accessibility service
 * is on and some cloud is linked.
 */
package com.lantavan.DataSync.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.Log;
import com.lantavan.DataSync.Objects.ApplicationData;
import com.lantavan.DataSync.Objects.Queue;
import com.lantavan.DataSync.Objects.QueueItem;
import com.lantavan.DataSync.beta.R;
import com.lantavan.DataSync.dialogs.EditRealTimeSyncDialog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class RealTimeSyncFragment extends SherlockListFragment {

	private ListView lv;
	
	/**
	 * Static so loadQueue can replace it without a fragment instance; getView and getCount read it
	 * directly, so a replaced queue appears after the next notifyDataSetChanged.
	 */
	public static Queue queue;
	public static Adapter adapter;
	
	private static ActionMode actionMode;
	/**
	 * Number of rows currently marked selected; the action mode starts when it reaches 1 and is
	 * finished when it drops back to 0, and onDestroyActionMode resets it.
	 */
	private int itemsSelected = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// With no container no view is built, so lv stays null and onActivityCreated skips
		// attaching the animation and listeners.
		if (container == null) {
			return null;
		}
		else {
			// The Adapter constructor reads queue.items, so queue must already be non-null when
			// the view is created.
			adapter = new Adapter();
	        setListAdapter(adapter);
			View v = inflater.inflate(R.layout.fragment_realtime, container, false);
			lv = (ListView) v.findViewById(android.R.id.list);
			return v;
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (lv != null) {
		    Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
		    anim.setDuration(1000);
		    // Fades the list's empty view in over 1000 ms instead of the default duration.
		    lv.getEmptyView().setAnimation(anim);
		    
		    lv.setOnItemClickListener(onItemClickListener);
		    lv.setOnItemLongClickListener(onItemLongClickListener);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu,  MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.autosync_realtime, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue;
		switch(item.getItemId()) {
			case R.id.menu_editrealtime:
				// The accessibility check comes first, so the no-clouds dialog only shows once the
				// service is already enabled.
				if (isRealTimeSyncServiceEnabled() == false) {
					showAccessibilityPrompt();
				}
				else if (Global.googleLinked || Global.dropboxLinked || Global.ftpLinked || Global.boxLinked) {
					Intent editQueueIntent = new Intent(getActivity(), EditRealTimeSyncDialog.class);
					startActivity(editQueueIntent);
				}
				else {
					AutoSyncFragment.showNoCloudsConfiguredDialog(getActivity());
				}
				returnValue = true;
				break;
			default: {
				returnValue = super.onOptionsItemSelected(item);
				break;
			}
		}
		return returnValue;
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The click position indexes queue.items directly, the same list getView and getCount
			// use, so row and item stay aligned.
			QueueItem selectedItem = queue.items.get(position);
			if (selectedItem.selected) {
				selectedItem.selected = false;
				itemsSelected--;
				// The null check guards the case where the action mode was already closed before
				// the count reached 0.
				if (itemsSelected == 0 && actionMode != null) {
					actionMode.finish();
				}
			}
			else {
				selectedItem.selected = true;
				itemsSelected++;
				// Only the first selection starts the action mode; further selections reuse the
				// one already shown.
				if (itemsSelected == 1) {
					actionMode = getSherlockActivity().startActionMode(itemLongPressActionModeCallback);
				}
			}
			adapter.notifyDataSetChanged();
		}
	};
	
	//deals with selection of items
	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			QueueItem selectedItem = queue.items.get(position);
			if (selectedItem.selected) {
				selectedItem.selected = false;
				itemsSelected--;
				if (itemsSelected == 0 && actionMode != null) {
					actionMode.finish();
				}
			}
			else {
				selectedItem.selected = true;
				itemsSelected++;
				if (itemsSelected == 1) {
					actionMode = getSherlockActivity().startActionMode(itemLongPressActionModeCallback);
				}
			}
			adapter.notifyDataSetChanged();
			// Returning true consumes the long press so a plain click is not also delivered for
			// the same touch.
			return true;
		}
	};
	
	// Action mode shown while items are selected
	private ActionMode.Callback itemLongPressActionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.autosync_realtimelongpress, menu);
			return true;
		}
	
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// False tells the action mode its menu needs no update after creation.
			return false;
		}
	
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean returnValue = false;
			switch (item.getItemId()) {
				case R.id.menu_discard:
					// Walks backwards so remove(i) only shifts items already visited; with five
					// items and 1 and 3 selected, index 3 is removed first, then index 1.
					for (int i = queue.items.size() - 1; i > -1;  i--) {
						QueueItem queueItem = queue.items.get(i);
						if (queueItem.selected) {
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
							String packageNames = prefs.getString("realtimepackages", "");
							// The preference holds package names each wrapped in colons, so
							// removing ":pkg:" drops exactly that entry and leaves its neighbours'
							// delimiters intact.
							packageNames = packageNames.replaceAll(":" + queueItem.application.packageName + ":", "");
							SharedPreferences.Editor edit = prefs.edit();
							edit.putString("realtimepackages", packageNames);
							edit.commit();
							queue.items.remove(i);
						}
					}
					adapter.notifyDataSetChanged();
					
					// The context is captured here on the UI thread so the background writer can
					// open the file after this callback returns.
					final Context context = getActivity();
					Runnable run = new Runnable() {
						@Override
						public void run() {
							try {
								// MODE_PRIVATE truncates the file, so the whole remaining queue
								// replaces what was stored.
								FileOutputStream fOut = context.openFileOutput("realtimequeue", Context.MODE_PRIVATE);
								ObjectOutputStream oOut = new ObjectOutputStream(fOut);
								oOut.writeObject(queue);
								oOut.close();
							} 
							catch (FileNotFoundException e) {
								Log.printStackTrace(e);
							} 
							catch (IOException e) {
								Log.printStackTrace(e);
							}
						}
					};
					Thread thread = new Thread(run);
					// One step below normal priority keeps the write from competing evenly with
					// the UI thread.
					thread.setPriority(Thread.NORM_PRIORITY - 1);
					thread.start();
					
					// Finishing the mode runs onDestroyActionMode, which clears any leftover
					// selection flags and resets the counter.
					actionMode.finish();
					returnValue = true;
					break;
				default:
					break;
			}
			return returnValue;
		}
	
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Runs both after a discard and when the user dismisses the mode, so selections never
			// outlive it.
			actionMode = null;
			for (QueueItem queueItem : queue.items) {
				queueItem.selected = false;
			}
			itemsSelected = 0;
			adapter.notifyDataSetChanged();
		}
	};
	
	public class Adapter extends ArrayAdapter<QueueItem> {
		
		public Adapter() {
			// Hands queue.items to ArrayAdapter as its backing list; this throws if queue is still
			// null.
			super(getActivity(), R.layout.row_realtimesync, queue.items);
		}
		
		//how we display each item in the list
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			QueueItem item = queue.items.get(position);
			ViewHolder holder;
			
			// Inflates a row only when none is recycled, caching its views in a ViewHolder tag so
			// later reuse skips findViewById.
			if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.row_realtimesync, null);
				
				holder = new ViewHolder();
				holder.image_icon = (ImageView) convertView.findViewById(R.id.image_icon);
				holder.textview_topText = (TextView) convertView.findViewById(R.id.textview_topText);
				
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Items without application data leave the holder's icon and text as they were.
			if (item.application != null) {
				ApplicationData data = item.application;
				
				holder.image_icon.setImageDrawable(data.getIcon());
				holder.textview_topText.setText(data.packageLabel);
			}
			
			if (item.selected) {
				// ARGB colour whose 0x77 alpha lets the row show through the highlight.
				convertView.setBackgroundColor(0x7733B5E5);
			}
			else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
	   	
			return convertView;
		}
	
		@Override
		public int getCount() {
			return queue.items.size();
		}
	}
	
	static class ViewHolder {
		ImageView image_icon;
		TextView textview_topText;
	}
	
	//loads the realtime sync queue
	public static void loadQueue(Context context, final Handler handler) {
		try {
			// The file is read only when Global.key is true; otherwise queue keeps its current
			// value. A missing file is ignored silently, while other read errors are logged.
			if (Global.key == true) {
				FileInputStream fIn = context.openFileInput("realtimequeue");
				ObjectInputStream oIn = new ObjectInputStream(fIn);
        
				queue = (Queue) oIn.readObject();
				oIn.close();
			}
		}
		catch (FileNotFoundException e) {
			
		} catch (StreamCorruptedException e) {
			Log.printStackTrace(e);
		} catch (IOException e) {
			Log.printStackTrace(e);
		} catch (ClassNotFoundException e) {
			Log.printStackTrace(e);
		} 
		
		// The refresh is posted whatever the outcome, and skipped when no fragment has built an
		// adapter yet.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	//returns true if the accessibility service for this package is enabled, false otherwise
	private boolean isRealTimeSyncServiceEnabled() {
		// Entries in the enabled-services setting have the form "package/class", so the id is
		// built the same way.
		final String ACCESSIBILITY_SERVICE = Global.thisPackageName +  "/com.lantavan.DataSync.listeners.SchedulingAccessibilityService";

		int accessibilityEnabled = 0;
		boolean accessibilityFound = false;
		try {
		    accessibilityEnabled = Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
		} catch (Settings.SettingNotFoundException e) {
		    Log.i("Accessibility setting not found: " + e.getMessage());
		}
		
		TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

		// ACCESSIBILITY_ENABLED is 1 when accessibility is on; a missing setting leaves the value
		// at 0 and the result false.
		if (accessibilityEnabled == 1) {
		    String settingValue = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
		    if (settingValue != null) {
		        mStringColonSplitter.setString(settingValue);
		        // The colon-separated list is scanned case-insensitively; later entries cannot
		        // reset a match once it is found.
		        while (mStringColonSplitter.hasNext()) {
		            String accessabilityService = mStringColonSplitter.next();
		            if (accessabilityService.equalsIgnoreCase(ACCESSIBILITY_SERVICE)) {
		                accessibilityFound = true;
		            }
		        }
		    }
		}
		else {
		    Log.i("Accessibility service not enabled");
		}

		return accessibilityFound;
	}
	
	//shows a dialog explaining to the user they must enable the accessibility service to use this functionality
	private void showAccessibilityPrompt() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Enable Accessibility Service");
		builder.setMessage("For DataSync to monitor the applications you choose to sync in real-time you must enable DataSync's accessibility service.\n\nYou will be warned by Android that DataSync can capture sensitive information. However, DataSync only captures window changed events and does not store any of your data!\n\nEnable the service now?");
		// Not cancelable, so only the Yes or No button closes the dialog.
		builder.setCancelable(false);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
				// Opens the system accessibility settings; choosing the edit menu again re-runs
				// the check.
				startActivityForResult(intent, 0);
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
							
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
