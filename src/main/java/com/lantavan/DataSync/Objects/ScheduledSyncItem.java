/*
 * Holds one scheduled sync's settings and turns them into a single pending alarm. A schedule is
 * either time-based (a fixed hour and minute) or interval-based (a delay from now), and either way
 * only the weekdays flagged in days count. scheduleNext finds the next firing moment and checks
 * each candidate day with isDayPlanned. It then passes the result to scheduleAt, which cancels any
 * earlier alarm for this id and sets a wakeup alarm that broadcasts to ScheduledSyncReceiver,
 * carrying this object as a serialized extra.
 */
package com.lantavan.DataSync.Objects;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lantavan.DataSync.Log;
import com.lantavan.DataSync.listeners.ScheduledSyncReceiver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class ScheduledSyncItem implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * For the constructors without an id this is the creation time in milliseconds; it forms the
	 * intent data URI that keys this item's alarm.
	 */
	public final long id;
	public final ArrayList<Long> queueIDs;
	/**
	 * Transient, so it is left out when the object is serialized into the alarm intent.
	 */
	public transient String queueNames;
	public final String destination;
	public final int direction;
	/**
	 * Seven flags, index 0 for Monday through index 6 for Sunday, as read by isDayPlanned.
	 */
	public final boolean[] days;
	public final boolean[] notificationSettings;
	public final long interval;
	public final boolean minutes;
	public boolean isTimeBased;
	public int timeMinutes, timeHours;
	public boolean wifiOnly = false, nonRoamingOnly = false;
	
	public ScheduledSyncItem(ArrayList<Long> queueIDs, String destination, int direction, boolean[] days, boolean[] notificationSettings,
			boolean wifiOnly, boolean nonRoamingOnly, int timeHours, int timeMinutes) {
		this.id = System.currentTimeMillis();
		this.destination = destination;
		this.direction = direction;
		this.queueIDs = queueIDs;
		this.days = days;
		this.notificationSettings = notificationSettings;
		this.interval = -1;
		this.minutes = false;
		this.wifiOnly = wifiOnly;
		this.nonRoamingOnly = nonRoamingOnly;
		
		this.isTimeBased = true;
		this.timeMinutes = timeMinutes;
		this.timeHours = timeHours;
	}
	
	public ScheduledSyncItem(ArrayList<Long> queueIDs, String destination, int direction, boolean[] days, boolean[] notificationSettings,
			boolean wifiOnly, boolean nonRoamingOnly, long interval, boolean minutes) {
		this.id = System.currentTimeMillis();
		this.destination = destination;
		this.direction = direction;
		this.queueIDs = queueIDs;
		this.days = days;
		this.notificationSettings = notificationSettings;
		this.interval = interval;
		this.minutes = minutes;
		this.wifiOnly = wifiOnly;
		this.nonRoamingOnly = nonRoamingOnly;
		
		this.isTimeBased = false;
	}
	
	public ScheduledSyncItem(long id, ArrayList<Long> queueIDs, String destination, int direction, boolean[] days, boolean[] notificationSettings,
			boolean wifiOnly, boolean nonRoamingOnly, int timeHours, int timeMinutes) {
		this.id = id;
		this.queueIDs = queueIDs;
		this.destination = destination;
		this.direction = direction;
		this.days = days;
		this.notificationSettings = notificationSettings;
		this.interval = -1;
		this.minutes = false;
		this.wifiOnly = wifiOnly;
		this.nonRoamingOnly = nonRoamingOnly;
		
		this.isTimeBased = true;
		this.timeMinutes = timeMinutes;
		this.timeHours = timeHours;
	}
	
	public ScheduledSyncItem(long id, ArrayList<Long> queueIDs, String destination, int direction, boolean[] days, boolean[] notificationSettings,
			boolean wifiOnly, boolean nonRoamingOnly, long interval, boolean minutes) {
		this.id = id;
		this.queueIDs = queueIDs;
		this.destination = destination;
		this.direction = direction;
		this.days = days;
		this.notificationSettings = notificationSettings;
		this.interval = interval;
		this.minutes = minutes;
		this.wifiOnly = wifiOnly;
		this.nonRoamingOnly = nonRoamingOnly;
		
		this.isTimeBased = false;
	}
	
	public void scheduleNext(Context context) {
		boolean oneEnabled = false;
		for(boolean day : days) {
			if(day) {
				oneEnabled = true;
				break;
			}
		}
		
		// With no enabled day nothing is scheduled, and any alarm already set for this id is left
		// as it is.
		if(!oneEnabled) {
			Log.i("No enabled day, not scheduling sync");
		}
		else {
			Calendar nowCalendar = Calendar.getInstance();
			nowCalendar.set(Calendar.SECOND, 0);
			nowCalendar.setFirstDayOfWeek(Calendar.MONDAY);
			if(isTimeBased) {
				// Starts from today at the configured hour and minute; the seconds and
				// milliseconds of the current moment are kept.
				Calendar scheduledCalendar = Calendar.getInstance();
				scheduledCalendar.set(Calendar.HOUR_OF_DAY, timeHours);
				scheduledCalendar.set(Calendar.MINUTE, timeMinutes);
				int tries = 0;
				// Up to nine candidates, which covers today plus more than a full week. Example:
				// now is Wednesday 14:00, the time is 09:00 and only Monday is enabled. Wednesday
				// 09:00 is past and Thursday to Sunday are off, so the sixth try schedules Monday
				// 09:00.
				while(tries < 9) {
					tries += 1;
					if(nowCalendar.getTimeInMillis() > scheduledCalendar.getTimeInMillis()) {
						Log.i("Current time later than planned schedule, add day");
					}
					else {
						if(isDayPlanned(scheduledCalendar)) {
							scheduleAt(context, scheduledCalendar);
							break;
						}
					}
					scheduledCalendar.add(Calendar.DAY_OF_MONTH, 1);
				}
			}
			else {
				Calendar scheduledCalendar = Calendar.getInstance();
				scheduledCalendar.set(Calendar.SECOND, 0);
				scheduledCalendar.add(Calendar.MILLISECOND, (int)interval);
				if(!isDayPlanned(scheduledCalendar)) {
					// The shifted time falls on a day that is off, so the time drops back to
					// midnight and the loop looks for the next enabled day. Example: a one-hour
					// interval at Friday 23:30 gives Saturday 00:30; with only Monday enabled it
					// resets to Saturday 00:00 and schedules Monday 00:00.
					scheduledCalendar.set(Calendar.HOUR_OF_DAY, 0);
					scheduledCalendar.set(Calendar.MINUTE, 0);
					int tries = 0;
					while(tries < 9) {
						tries += 1;
						scheduledCalendar.add(Calendar.DAY_OF_MONTH, 1);
						if(isDayPlanned(scheduledCalendar)) {
							scheduleAt(context, scheduledCalendar);
							break;
						}
					}
				}
				else {
					scheduleAt(context, scheduledCalendar);
				}
			}
		}
	}
	
	/**
	 * Maps Calendar.DAY_OF_WEEK onto the Monday-first days array and returns that flag; any other
	 * value returns false.
	 */
	private boolean isDayPlanned(Calendar scheduledCalendar) {
		switch(scheduledCalendar.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.MONDAY:
			if(days[0]) {
				Log.i("Monday planned");
				return true;
			}
			break;
		case Calendar.TUESDAY:
			if(days[1]) {
				Log.i("Tuesday planned");
				return true;
			}
			break;
		case Calendar.WEDNESDAY:
			if(days[2]) {
				Log.i("Wednesday planned");
				return true;
			}
			break;
		case Calendar.THURSDAY:
			if(days[3]) {
				Log.i("Thursday planned");
				return true;
			}
			break;
		case Calendar.FRIDAY:
			if(days[4]) {
				Log.i("Friday planned");
				return true;
			}
			break;
		case Calendar.SATURDAY:
			if(days[5]) {
				Log.i("Saturday planned");
				return true;
			}
			break;
		case Calendar.SUNDAY:
			if(days[6]) {
				Log.i("Sunday planned");
				return true;
			}
			break;
		}
		return false;
	}
	
	private void scheduleAt(Context context, Calendar scheduledCalendar) {
		cancel(context);
		AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, ScheduledSyncReceiver.class);
		// The id in the data URI makes the intent, and so the PendingIntent, distinct for each
		// item, because extras do not count when intents are matched. Without it, all items using
		// request code 0 would share one alarm.
		intent.setData(Uri.parse("custom://" + id));
		intent.putExtra("scheduledSync", this);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mgr.set(AlarmManager.RTC_WAKEUP, scheduledCalendar.getTimeInMillis(), pendingIntent);
		Log.i("Next sync at: " + scheduledCalendar.toString());
	}
	
	/**
	 * Builds an intent that matches the one from scheduleAt, with the same receiver and data URI,
	 * so AlarmManager finds and cancels this item's alarm.
	 */
	public void cancel(Context context) {
		AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, ScheduledSyncReceiver.class);
		intent.setData(Uri.parse("custom://" + id));
		intent.putExtra("scheduledSync", this);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mgr.cancel(pendingIntent);
	}
	
}
