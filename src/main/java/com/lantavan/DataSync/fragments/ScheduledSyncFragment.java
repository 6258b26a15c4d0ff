/*
 * Shows the scheduled syncs held in Global.schedule and opens ConfigureScheduledSyncDialog to add
 * or edit them. One static Adapter is shared by every instance and reads Global.schedule directly,
 * so any change to that list must be followed by notifyDataSetChanged on it. loadScheduledSyncs
 * reads each serialized schedule file from app storage and joins its queue names from
 * Global.queues into one label. It then posts the append to the given Handler, so the list and the
 * adapter change on that handler's thread. The options menu opens the dialog with -1 for a new
 * entry, and a row tap passes the row position.
 */
package com.lantavan.DataSync.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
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
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.Log;
import com.lantavan.DataSync.Objects.Queue;
import com.lantavan.DataSync.Objects.ScheduledSyncItem;
import com.lantavan.DataSync.beta.R;
import com.lantavan.DataSync.dialogs.ConfigureScheduledSyncDialog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;

public class ScheduledSyncFragment extends SherlockListFragment {
	private ListView lv;
	/**
	 * Static, so it outlives a single fragment instance and the static loadScheduledSyncs can
	 * notify it; it stays null until the first onCreate.
	 */
	public static Adapter adapter;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		setHasOptionsMenu(true);
		if (adapter == null) {
			adapter = new Adapter();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// With no container the fragment builds no view, so lv stays null, which onActivityCreated
		// checks before using it.
		if (container == null) {
			return null;
		}

		setListAdapter(adapter);
		View root =  inflater.inflate(R.layout.fragment_scheduledsync, container, false);
		// The layout must hold a list with android.R.id.list, the id a list fragment binds its
		// adapter to.
		lv = (ListView) root.findViewById(android.R.id.list);

		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (lv != null) {
			lv.setOnItemClickListener(itemClicked);
			
			// Animation on empty textview
			Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
			anim.setDuration(1000);
			lv.getEmptyView().setAnimation(anim);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.autosync_scheduled, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.menu_newscheduledsync:
			// A new schedule is offered only when at least one cloud service is linked; otherwise
			// the shared no-clouds dialog is shown.
			if (Global.googleLinked || Global.dropboxLinked || Global.ftpLinked || Global.boxLinked) {
				// -1 asks the dialog for a new schedule; an existing one is opened by its index in
				// Global.schedule.
				new ConfigureScheduledSyncDialog().show(getActivity(), -1);
			} else {
				AutoSyncFragment.showNoCloudsConfiguredDialog(getActivity());
			}
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	static class ViewHolder {
		TextView topText, bottomText;
		ImageView icon;
	}

	/**
	 * Built on Global.schedule itself, so the ArrayAdapter and the global list hold the same data,
	 * and getView and getCount read it directly.
	 */
	public class Adapter extends ArrayAdapter<ScheduledSyncItem> {
		public Adapter() {
			super(getActivity(), R.layout.row_editschedule, Global.schedule);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ScheduledSyncItem item = Global.schedule.get(position);
			ViewHolder holder;

			// Create the holder for this row
			if (convertView == null) {
				convertView = View.inflate(getContext(), R.layout.row_editschedule, null);

				holder = new ViewHolder();
				holder.topText = (TextView) convertView.findViewById(R.id.textview_topText);
				holder.bottomText = (TextView) convertView.findViewById(R.id.textview_bottomText);
				holder.icon = (ImageView) convertView.findViewById(R.id.image_icon);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Set top text (Queue names)
			holder.topText.setText(item.queueNames);

			// Set bottom text (Frequency)
			if (item.isTimeBased) {
				// Pads only the minutes, e.g. 7 and 5 give "Runs at 7:05"; hours are never padded.
				if (item.timeMinutes < 10) {
					holder.bottomText.setText("Runs at " + item.timeHours + ":0" + item.timeMinutes);
				} else {
					holder.bottomText.setText("Runs at " + item.timeHours + ":" + item.timeMinutes);
				}
			} else {
				if (item.minutes) {
					// interval is in milliseconds: 900000 / 1000 / 60 = 15 gives "Every 15
					// minutes"; integer division drops any remainder.
					int minuteInterval = (int) (item.interval / 1000 / 60);
					if (minuteInterval == 1) {
						holder.bottomText.setText("Every minute");
					} else {
						holder.bottomText.setText("Every " + minuteInterval + " minutes");
					}
				} else {
					// e.g. 7200000 ms gives 2 and "Every 2 hours", while 5400000 truncates to 1
					// and shows "Every hour".
					int hourInterval = (int) (item.interval / 1000 / 60 / 60);
					if (hourInterval == 1) {
						holder.bottomText.setText("Every hour");
					} else {
						holder.bottomText.setText("Every " + hourInterval + " hours");
					}
				}
			}

			// Set icon depending on sync destination
			if (item.destination.equals("local")) {
				holder.icon.setBackgroundResource(R.drawable.ic_launcher);
			} else if (item.destination.equals("drive")) {
				holder.icon.setBackgroundResource(R.drawable.ic_drive);
			} else if (item.destination.equals("dropbox")) {
				holder.icon.setBackgroundResource(R.drawable.ic_dropbox);
			} else if (item.destination.equals("box")) {
				holder.icon.setBackgroundResource(R.drawable.ic_box);
			} else if (item.destination.equals("ftp")) {
				holder.icon.setBackgroundResource(R.drawable.ic_ftp);
			}

			return convertView;
		}

		@Override
		public int getCount() {
			return Global.schedule.size();
		}
	}

	private AdapterView.OnItemClickListener itemClicked = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes Global.schedule, since the adapter shows that list in order.
			new ConfigureScheduledSyncDialog().show(getActivity(), position);
		}
	};

	/**
	 * File reading runs on the calling thread; only the list change is posted to handler. Each
	 * file named "schedule_..." holds one serialized ScheduledSyncItem.
	 */
	public static void loadScheduledSyncs(Context context, Handler handler) {
		// Get schedules from storage
		String[] files = context.fileList();

		for (String fileName : files) {
			if (fileName.startsWith("schedule_")) {
				// Read file
				try {
					FileInputStream fIn = context.openFileInput(fileName);
					ObjectInputStream oIn = new ObjectInputStream(fIn);

					final ScheduledSyncItem newItem = (ScheduledSyncItem) oIn.readObject();
					oIn.close();

					String queueNames = "";

					// Cleared first, so an item whose queues all fail to match shows empty top
					// text.
					newItem.queueNames = queueNames;

					// Each queue whose id matches a stored ID adds "name, ", e.g. queues A and B
					// give "A, B, ".
					for (long id : newItem.queueIDs) {
						for (Queue currentQueue : Global.queues) {
							if (currentQueue.id == id) {
								queueNames = queueNames.concat(currentQueue.name + ", ");
							}
						}
					}

					// True whenever at least one name was added; trimming the last two characters
					// turns "A, B, " into "A, B".
					if (queueNames.length() > 2) {
						newItem.queueNames = queueNames.substring(0, queueNames.length() - 2);
					}

					// The list changes only inside this runnable; if no fragment has built the
					// adapter yet, the item is still added and shown once the adapter exists.
					handler.post(new Runnable() {
						@Override
						public void run() {
							Global.schedule.add(newItem);
							
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					});
				} catch (FileNotFoundException e) {
					// A file that fails to read is logged and skipped, and the remaining files
					// still load.
					Log.printStackTrace(e);
				} catch (StreamCorruptedException e) {
					Log.printStackTrace(e);
				} catch (IOException e) {
					Log.printStackTrace(e);
				} catch (ClassNotFoundException e) {
					Log.printStackTrace(e);
				}
			}
		}
	}
}
