/*
 * Runs an Android dialog that adds a scheduled sync, or edits or removes the entry at a given
 * position of Global.schedule. show inflates the layout, picks the existing item unless the
 * position is -1, and calls setup methods that fill each widget from that item. It then replaces
 * the Save button's handler after the dialog is shown. On Save, that handler reads the chosen
 * lists, the interval or fixed time, days, destination, direction and checkboxes, and builds a
 * ScheduledSyncItem. It stores the item in Global.schedule, refreshes the fragment adapter,
 * schedules the next run and writes the item to a private file on a background thread. Fields such
 * as daysSelected, listsSelected and timeHours/timeMinutes carry the user's choices from widget
 * callbacks to the save handler.
 */
package com.lantavan.DataSync.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.devspark.appmsg.AppMsg;
import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.Log;
import com.lantavan.DataSync.Objects.Queue;
import com.lantavan.DataSync.Objects.ScheduledSyncItem;
import com.lantavan.DataSync.beta.R;
import com.lantavan.DataSync.fragments.ScheduledSyncFragment;
import com.lantavan.DataSync.utils.ConvertUtils;
import com.lantavan.DataSync.views.MultiSpinner;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class ConfigureScheduledSyncDialog {
	/**
	 * Null while adding; set in show when editing, and each setup method and the save handler
	 * branch on it.
	 */
	private ScheduledSyncItem existingItem;
	private Activity context;
	/**
	 * All seven days start selected, so a new schedule runs every day unless narrowed; an edited
	 * one starts from its stored days.
	 */
	private boolean[] daysSelected = { true, true, true, true, true, true, true };
	/**
	 * Stays null for a new schedule until the lists spinner reports a selection; the save handler
	 * rejects null as "no list chosen".
	 */
	private boolean[] listsSelected;
	private AlertDialog alertDialog;
	private View view;
	/**
	 * -1 means add mode; otherwise it is the index into Global.schedule that Save replaces and
	 * Remove deletes.
	 */
	private int schedulePosition;

	public void show(Activity activity, int schedulePosition) {
		// Initialize variables
		context = activity;
		view = LayoutInflater.from(context).inflate(
				R.layout.dialog_configureschedule, null);
		this.schedulePosition = schedulePosition;
		// Any value other than -1 must be a valid index into Global.schedule, or get throws before
		// the dialog is built.
		if (schedulePosition != -1) {
			existingItem = Global.schedule.get(schedulePosition);
		}

		// Create dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view);
		if (existingItem == null) {
			builder.setTitle("Add Scheduled Sync");
		} else {
			builder.setTitle("Edit Scheduled Sync");
		}
		builder.setCancelable(true);

		// Left empty on purpose: AlertDialog dismisses itself after its own button listeners, so
		// the real handler is attached to the button after show, where a failed check can return
		// and keep the dialog open.
		builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		if (existingItem != null) {
			builder.setNeutralButton("Remove", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// existingItem is still held after removal from the list, so its id can name
					// the schedule_<id> file to delete, the same name saveScheduledSync writes.
					existingItem.cancel(context);
					Global.schedule.remove(ConfigureScheduledSyncDialog.this.schedulePosition);
					ScheduledSyncFragment.adapter.notifyDataSetChanged();
					context.deleteFile("schedule_" + existingItem.id);
					alertDialog.dismiss();
					ConvertUtils.showMessage(context,
							context.getString(R.string.notif_schedule_removed),
							AppMsg.STYLE_CONFIRM);
				}
			});
		}
		// Every setup method reads view and existingItem, so they must run after both are set
		// above.
		setupViewPager();
		setupInterval();
		setupTime();
		setupSpinnerDay();
		setupSpinnerDestinations();
		setupSpinnerLists();
		setupCheckboxes();

		// Show dialog and set click listeners
		alertDialog = builder.create();
		alertDialog.show();
		// getButton returns the button only once the dialog has been shown, so this must follow
		// show.
		final Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		positiveButton.setOnClickListener(onPositiveClickListener);
	}

	private View.OnClickListener onPositiveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ScheduledSyncItem newItem;
			if (listsSelected == null) {
				Toast.makeText(context, "Enable at least one list", Toast.LENGTH_SHORT)
						.show();
				return;
			}

			// Get list of queue ids to sync
			ArrayList<Long> queueIDs = new ArrayList<Long>();
			String queueNames = "";
			// Index i is a position in Global.queues, matching the order in which
			// setupSpinnerLists listed the queue names.
			for (int i = 0; i < listsSelected.length; i++) {
				if (listsSelected[i]) {
					Queue currentQueue = Global.queues.get(i);
					queueIDs.add(currentQueue.id);
					// Builds text like "Photos, Docs, "; the trailing ", " is cut off before the
					// item is stored.
					queueNames = queueNames.concat(currentQueue.name + ", ");
				}
			}
			if (queueIDs.size() == 0) {
				Toast.makeText(context, "Enable at least one list", Toast.LENGTH_SHORT)
						.show();
				return;
			}

			// Get interval type and stats
			boolean isTimeBased = false;
			boolean minutes = false;
			long interval = -1;
			ViewPager intervalPager = (ViewPager) view.findViewById(R.id.intervalPager);
			// Page 0 of the pager is the interval page and page 1 is the fixed-time page, as
			// WizardPagerAdapter orders them.
			if (intervalPager.getCurrentItem() == 0) {
				interval = getInterval();
				// getInterval has already shown a toast explaining the error, so this only keeps
				// the dialog open.
				if (interval == -1) {
					return;
				}
				Spinner spinner_intervalTime = (Spinner) view
						.findViewById(R.id.spinner_intervalTime);
				// Spinner position 0 means minutes and 1 means hours, the same mapping getInterval
				// and setupInterval use.
				if (spinner_intervalTime.getSelectedItemPosition() == 0) {
					minutes = true;
				} else {
					minutes = false;
				}
			} else {
				isTimeBased = true;
			}

			// Get boolean options
			CheckBox notifWhenDone = (CheckBox) view.findViewById(R.id.check_notifWhenDone);
			CheckBox wifiOnlyCheck = (CheckBox) view.findViewById(R.id.check_wifiOnly);
			CheckBox nonRoamingOnlyCheck = (CheckBox) view
					.findViewById(R.id.check_nonRoamingOnly);
			boolean wifiOnly = wifiOnlyCheck.isChecked();
			boolean nonRoamingOnly = nonRoamingOnlyCheck.isChecked();
			// Only index 1 comes from the UI; setupCheckboxes restores the checkbox from that same
			// index.
			boolean[] notificationSettings = { true, notifWhenDone.isChecked() };

			// Get destination
			Spinner spinner_destination = (Spinner) view
					.findViewById(R.id.spinner_destination);
			// With no cloud linked the spinner is empty, and "null" gets "Invalid destination" below
			String destination = String.valueOf(spinner_destination.getSelectedItem());
			// Turns the shown label back into the key stored in the item; setupSpinnerDestinations
			// matches against the same keys when editing.
			if (destination.equals(context.getString(R.string.destination_local))) {
				destination = "local";
			} else if (destination.equals(context
					.getString(R.string.destination_drive))) {
				destination = "drive";
			} else if (destination.equals(context
					.getString(R.string.destination_dropbox))) {
				destination = "dropbox";
			} else if (destination.equals(context.getString(R.string.destination_box))) {
				destination = "box";
			} else if (destination.equals(context.getString(R.string.destination_ftp))) {
				destination = "ftp";
			} else {
				Toast.makeText(context, "Invalid destination", Toast.LENGTH_SHORT).show();
				return;
			}

			// Get direction to sync
			Spinner spinner_direction = (Spinner) view.findViewById(R.id.spinner_direction);
			// Stored as the raw spinner position and restored with setSelection when editing.
			int direction = spinner_direction.getSelectedItemPosition();

			// Create scheduledSync item
			if (isTimeBased) {
				// Reusing existingItem.id keeps the item's identity, so saveScheduledSync
				// overwrites the same schedule_<id> file instead of creating a new one.
				if (existingItem != null) {
					Log.i("Edited scheduled sync, time based at " + timeHours + ":"
							+ timeMinutes);
					newItem = new ScheduledSyncItem(existingItem.id, queueIDs,
							destination, direction, daysSelected, notificationSettings,
							wifiOnly, nonRoamingOnly, timeHours, timeMinutes);
				} else {
					Log.i("New scheduled sync, time based at " + timeHours + ":"
							+ timeMinutes);
					newItem = new ScheduledSyncItem(queueIDs, destination, direction,
							daysSelected, notificationSettings, wifiOnly, nonRoamingOnly,
							timeHours, timeMinutes);
				}
			} else {
				if (existingItem != null) {
					Log.i("Edited scheduled sync, interval: " + interval);
					newItem = new ScheduledSyncItem(existingItem.id, queueIDs,
							destination, direction, daysSelected, notificationSettings,
							wifiOnly, nonRoamingOnly, interval, minutes);
				} else {
					Log.i("New scheduled sync, interval: " + interval);
					newItem = new ScheduledSyncItem(queueIDs, destination, direction,
							daysSelected, notificationSettings, wifiOnly, nonRoamingOnly,
							interval, minutes);
				}
			}

			// Set queue names and add or set the item
			newItem.queueNames = queueNames.substring(0, queueNames.length() - 2);
			if (existingItem != null) {
				// Replacing at the same position keeps the item where the list showed it.
				Global.schedule.set(schedulePosition, newItem);
			} else {
				Global.schedule.add(newItem);
			}
			ScheduledSyncFragment.adapter.notifyDataSetChanged();
			alertDialog.dismiss();
			newItem.scheduleNext(context);

			// Save the scheduled sync item to a file in a new thread
			saveScheduledSync(newItem);
		}
	};

	/**
	 * A new schedule starts at 18:00 in the time picker; setupTime replaces these with the stored
	 * time when editing a time-based item.
	 */
	private int timeHours = 18, timeMinutes = 0;

	private void setupTime() {
		final EditText edit_timeHour = (EditText) view.findViewById(R.id.edit_timeHour);
		// Turning off touch focus makes a tap open the picker through the click listener instead
		// of the soft keyboard.
		edit_timeHour.setFocusableInTouchMode(false);
		edit_timeHour.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The picker opens on the current timeHours:timeMinutes and uses a 24-hour view,
				// given by the final true argument.
				TimePickerDialog picker = new TimePickerDialog(context,
						new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker timePicker, int hourOfDay,
									int minute) {
								timeHours = hourOfDay;
								timeMinutes = minute;
								// Only minutes are zero-padded: 18 and 5 show as "18:05", and 7
								// and 30 show as "7:30".
								if (timeMinutes < 10)
									edit_timeHour.setText(timeHours + ":0"
											+ timeMinutes);
								else
									edit_timeHour.setText(timeHours + ":" + timeMinutes);
							}
						}, timeHours, timeMinutes, true);
				picker.show();
			}
		});

		if ((existingItem != null) && existingItem.isTimeBased) {
			timeHours = existingItem.timeHours;
			timeMinutes = existingItem.timeMinutes;
			if (timeMinutes < 10)
				edit_timeHour.setText(timeHours + ":0" + timeMinutes);
			else
				edit_timeHour.setText(timeHours + ":" + timeMinutes);
		}
	}

	private void setupViewPager() {
		WizardPagerAdapter adapter = new WizardPagerAdapter();
		ViewPager pager = (ViewPager) view.findViewById(R.id.intervalPager);
		pager.setAdapter(adapter);
		// Opens the edit dialog on the time page so that Save takes the time-based branch unless
		// the user swipes back.
		if ((existingItem != null) && existingItem.isTimeBased)
			pager.setCurrentItem(1);
	}

	private void setupSpinnerDay() {
		MultiSpinner spinner_day = (MultiSpinner) view
				.findViewById(R.id.spinner_intervalDay);
		MultiSpinner spinner_time_day = (MultiSpinner) view
				.findViewById(R.id.spinner_timeDay);
		String[] items = context.getResources().getStringArray(
				R.array.intervalDay_spinner_entries);
		// Both day spinners share daysSelected; each listener stores the new choice and calls
		// syncDaySpinners, so both pages show the same days.
		if (existingItem != null) {
			daysSelected = existingItem.days;
			spinner_day.setItems(
					Arrays.asList(items),
					"Never",
					"Every Day",
					new MultiSpinner.MultiSpinnerListener() {
						@Override
						public void onItemsSelected(boolean[] selected) {
							daysSelected = selected;
							syncDaySpinners();
						}
					}, existingItem.days);
			spinner_time_day.setItems(
					Arrays.asList(items),
					"Never",
					"Every Day",
					new MultiSpinner.MultiSpinnerListener() {
						@Override
						public void onItemsSelected(boolean[] selected) {
							daysSelected = selected;
							syncDaySpinners();
						}
					}, existingItem.days);
		} else {
			spinner_day.setItems(Arrays.asList(items), "Never", "Every Day",
					new MultiSpinner.MultiSpinnerListener() {
						@Override
						public void onItemsSelected(boolean[] selected) {
							daysSelected = selected;
							syncDaySpinners();
						}
					}, true);
			spinner_time_day.setItems(Arrays.asList(items), "Never", "Every Day",
					new MultiSpinner.MultiSpinnerListener() {
						@Override
						public void onItemsSelected(boolean[] selected) {
							daysSelected = selected;
							syncDaySpinners();
						}
					}, true);
		}
	}

	/**
	 * Rebuilds both day spinners from the current daysSelected with fresh listeners; it is called
	 * from those listeners after each change.
	 */
	private void syncDaySpinners() {
		MultiSpinner spinner_day = (MultiSpinner) view
				.findViewById(R.id.spinner_intervalDay);
		MultiSpinner spinner_time_day = (MultiSpinner) view
				.findViewById(R.id.spinner_timeDay);
		String[] items = context.getResources().getStringArray(
				R.array.intervalDay_spinner_entries);
		spinner_day.setItems(Arrays.asList(items), "Never", "Every Day",
				new MultiSpinner.MultiSpinnerListener() {
					@Override
					public void onItemsSelected(boolean[] selected) {
						daysSelected = selected;
						syncDaySpinners();
					}
				}, daysSelected);
		spinner_time_day.setItems(Arrays.asList(items), "Never", "Every Day",
				new MultiSpinner.MultiSpinnerListener() {
					@Override
					public void onItemsSelected(boolean[] selected) {
						daysSelected = selected;
						syncDaySpinners();
					}
				}, daysSelected);
	}

	private void setupInterval() {
		// Create and set up drop down spinner adapter
		String[] entries = context.getResources().getStringArray(
				R.array.intervalTime_spinner_entries);
		ArrayAdapter<String> spinner_intervalTime_adapter = new ArrayAdapter<String>(
				context, R.layout.sherlock_spinner_dropdown_item, entries);
		Spinner spinner_intervalTime = (Spinner) view
				.findViewById(R.id.spinner_intervalTime);
		spinner_intervalTime.setAdapter(spinner_intervalTime_adapter);

		if (existingItem != null) {
			// Set interval number to the actual interval, not the specified
			// number
			EditText edit_intervalNum = (EditText) view.findViewById(R.id.edit_intervalNum);
			// The interval is stored in milliseconds and divided back with integer division:
			// 900000 ms in minutes shows 15, and 7200000 ms in hours shows 2.
			if (existingItem.minutes) {
				edit_intervalNum.setText(String.valueOf(existingItem.interval / 1000
						/ 60));
				spinner_intervalTime.setSelection(0);
			} else {
				edit_intervalNum.setText(String.valueOf(existingItem.interval / 1000 / 60
						/ 60));
				spinner_intervalTime.setSelection(1);
			}
		}
	}

	private void setupSpinnerDestinations() {
		// Set destinations that are linked to this account
		ArrayList<String> destinations = new ArrayList<String>();
		// Each destination's index is the list size just before its label is added. With Drive and
		// Dropbox linked and a stored "dropbox", this gives 1; if the stored destination is not
		// linked, it stays 0.
		int spinnerPosition = 0;
		if (Global.googleLinked) {
			String newString = context.getString(R.string.destination_drive);
			if ((existingItem != null)
					&& existingItem.destination.equals("drive")) {
				spinnerPosition = destinations.size();
			}
			destinations.add(newString);
		}
		if (Global.dropboxLinked) {
			String newString = context.getString(R.string.destination_dropbox);
			if ((existingItem != null)
					&& existingItem.destination.equals("dropbox")) {
				spinnerPosition = destinations.size();
			}
			destinations.add(newString);
		}
		if (Global.boxLinked) {
			String newString = context.getString(R.string.destination_box);
			if ((existingItem != null)
					&& existingItem.destination.equals("box")) {
				spinnerPosition = destinations.size();
			}
			destinations.add(newString);
		}
		if (Global.ftpLinked) {
			String newString = context.getString(R.string.destination_ftp);
			if ((existingItem != null)
					&& existingItem.destination.equals("ftp")) {
				spinnerPosition = destinations.size();
			}
			destinations.add(newString);
		}

		// Create and set up adapter for destinations spinner
		Spinner spinner_destination = (Spinner) view
				.findViewById(R.id.spinner_destination);
		ArrayAdapter<String> spinner_destination_adapter = new ArrayAdapter<String>(
				context, R.layout.sherlock_spinner_dropdown_item, destinations);
		spinner_destination.setAdapter(spinner_destination_adapter);
		spinner_destination.setSelection(spinnerPosition);

		Spinner spinner_direction = (Spinner) view.findViewById(R.id.spinner_direction);
		if (existingItem != null)
			spinner_direction.setSelection(existingItem.direction);
	}

	private void setupSpinnerLists() {
		// Set up lists spinner
		MultiSpinner spinner_lists = (MultiSpinner) view.findViewById(R.id.spinner_lists);
		// This order fixes the indexes that listsSelected and the save handler use to look up
		// Global.queues.
		ArrayList<String> queueNames = new ArrayList<String>(Global.queues.size());
		for (Queue queue : Global.queues) {
			queueNames.add(queue.name);
		}
		if (existingItem != null) {
			// Must fill listsSelected before setItems, which receives it as the initial selection.
			getSelectedLists();
			spinner_lists.setItems(queueNames, "No lists selected",
					"All Current Lists", new MultiSpinner.MultiSpinnerListener() {
						@Override
						public void onItemsSelected(boolean[] selected) {
							listsSelected = selected;
						}
					}, listsSelected);
		} else {
			spinner_lists.setItems(queueNames, "No lists selected",
					"All Current Lists", new MultiSpinner.MultiSpinnerListener() {
						@Override
						public void onItemsSelected(boolean[] selected) {
							listsSelected = selected;
						}
					}, false);
		}
	}

	private void setupCheckboxes() {
		if (existingItem != null) {
			CheckBox notifWhenDone = (CheckBox) view
					.findViewById(R.id.check_notifWhenDone);
			CheckBox wifiOnly = (CheckBox) view.findViewById(R.id.check_wifiOnly);
			CheckBox nonRoamingOnly = (CheckBox) view
					.findViewById(R.id.check_nonRoamingOnly);

			notifWhenDone.setChecked(existingItem.notificationSettings[1]);
			wifiOnly.setChecked(existingItem.wifiOnly);
			nonRoamingOnly.setChecked(existingItem.nonRoamingOnly);
		}
	}

	/**
	 * Returns milliseconds, or -1 after a toast when the field is empty or not an int. Example: 15
	 * with minutes gives 15*1000*60 = 900000, and 2 with hours gives 7200000; the 1000L keeps the
	 * products in long arithmetic.
	 */
	private long getInterval() {
		long interval = -1;
		EditText edit_intervalNum = (EditText) view.findViewById(R.id.edit_intervalNum);
		String intervalString = edit_intervalNum.getText().toString();
		if (intervalString.length() == 0) {
			Toast.makeText(context, "The interval can't be empty", Toast.LENGTH_SHORT)
					.show();
		} else {
			int intervalPrimary;
			try {
				// Integer.valueOf throws NumberFormatException both for non-digits and for values
				// beyond the int range, and both cases end in the toast below.
				intervalPrimary = Integer.valueOf(intervalString);
			} catch (NumberFormatException e) {
				Toast.makeText(context, intervalString + "isn't a valid interval",
						Toast.LENGTH_SHORT).show();
				return interval;
			}

			Spinner s = (Spinner) view.findViewById(R.id.spinner_intervalTime);
			if (s.getSelectedItemPosition() == 0) {
				// Minutes
				interval = intervalPrimary * 1000L * 60;
			} else {
				// Hours
				interval = intervalPrimary * 1000L * 60 * 60;
			}
		}
		return interval;
	}

	/**
	 * Marks each queue in Global.queues whose id appears in existingItem.queueIDs; ids without a
	 * matching queue are dropped, so the array length always equals Global.queues.size().
	 */
	private void getSelectedLists() {
		ArrayList<Boolean> selected = new ArrayList<Boolean>();
		for (Queue queue : Global.queues) {
			boolean matched = false;
			for (long id : existingItem.queueIDs) {
				if (queue.id == id)
					matched = true;
			}
			selected.add(matched);
		}
		listsSelected = new boolean[selected.size()];
		int i = 0;
		for (boolean b : selected) {
			listsSelected[i++] = b;
		}
	}

	/**
	 * Inflates no pages: it returns the two picker sections already in the dialog's inflated view,
	 * looked up by id, so Save can read their widgets straight from view.
	 */
	private class WizardPagerAdapter extends PagerAdapter {

		@Override
		public Object instantiateItem(View collection, int position) {

			int resId = 0;
			switch (position) {
			case 0:
				resId = R.id.linear_intervalPicker;
				break;
			case 1:
				resId = R.id.linear_intervalPicker2;
				break;
			}
			return view.findViewById(resId);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// The object returned by instantiateItem is the page view itself, so identity
			// comparison is enough.
			return arg0 == arg1;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return (position == 1) ? "Time" : "Interval";
		}

	}

	/**
	 * Writes the item with Java serialisation to the private file schedule_<id>; MODE_PRIVATE
	 * replaces any earlier file with that name. It runs on a new thread so file I/O stays off the
	 * UI thread, and failures are only logged.
	 */
	private void saveScheduledSync(final ScheduledSyncItem newItem) {
		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					FileOutputStream fOut = context.openFileOutput(
							"schedule_" + newItem.id, Context.MODE_PRIVATE);
					ObjectOutputStream oOut = new ObjectOutputStream(fOut);
					oOut.writeObject(newItem);
					oOut.close();
				} catch (FileNotFoundException e) {
					Log.printStackTrace(e);
				} catch (IOException e) {
					Log.printStackTrace(e);
				}
			}
		};
		new Thread(run).start();
	}
}
