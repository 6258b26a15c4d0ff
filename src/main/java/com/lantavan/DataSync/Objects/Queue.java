/*
 * Stores a named, saved list of QueueItems, identified by a creation-time id or a negative special
 * id. save runs on a low-priority thread, where it finds or appends the queue in Global.queues and
 * posts that change back to the caller's thread so the pager and overview adapters can refresh. It
 * then serializes the queue to the private file "queue_<id>" and may start a ListSyncer.
 * readObject rebuilds the transient relative-time text from the stored lastSynced.
 */
package com.lantavan.DataSync.Objects;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.format.DateUtils;

import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.Log;
import com.lantavan.DataSync.fragments.QueueOverviewFragment;
import com.lantavan.DataSync.fragments.SavedListsFragment;
import com.lantavan.DataSync.syncers.ListSyncer;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Queue implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Passed as specialId to the two-argument constructor, so such a queue has a fixed negative id
	 * instead of a timestamp.
	 */
	public static final long SPECIAL_TEMP = -4;
	
	/**
	 * Time-based ids make two queues created in the same millisecond share an id, and therefore
	 * one save file and one slot in Global.queues.
	 */
	public final long id;
	
	public String name;
	public boolean isRealTimeSync;
	public boolean isManualSync;
	public ArrayList<QueueItem> items;

	public transient Drawable icon;
	public transient boolean selected = false;
	private transient String lastSyncedStringRelative;
	
	/**
	 * Only the raw timestamp is serialized, and the display string is rebuilt from it after
	 * loading.
	 */
	private long lastSynced;
	private static transient DateFormat timeDf = new SimpleDateFormat("HH:mm");
	
	public Queue(String name, long specialId) {
		this.id = specialId;
		this.name = name;
		this.items = new ArrayList<QueueItem>();
		this.isManualSync = false;
		this.isRealTimeSync = false;
	}

	public Queue(String name, boolean isRealTimeSync, boolean isManualSync) {
		this.id = System.currentTimeMillis();
		this.name = name;
		this.items = new ArrayList<QueueItem>();
		this.isManualSync = isManualSync;
		this.isRealTimeSync = isRealTimeSync;
	}

	/**
	 * Passing -1 leaves the cached string unchanged, so a queue that was never synced keeps
	 * returning null from getLastSyncedStringRelative.
	 */
	public void setLastSynced(long lastSynced) {
		this.lastSynced = lastSynced;

		if(lastSynced != -1) {
			Date date = new Date(lastSynced);
			this.lastSyncedStringRelative = DateUtils.getRelativeTimeSpanString(lastSynced) + ", " + timeDf.format(date);
		}
	}
	
	public long getLastSynced() {
		return lastSynced;
	}
	
	public String getLastSyncedStringRelative() {
		return lastSyncedStringRelative;
	}
	
	/**
	 * The Handler is bound to the calling thread's Looper, so this must be called from a thread
	 * that has one, such as the UI thread. The posted list and UI updates run on that thread.
	 */
	public void save(final Context context, final boolean navigateToItem, final boolean sync) {
		final Handler handler = new Handler();
		Runnable run = new Runnable() {
			public void run() {
				
				boolean added = false;
				int position = 0;
				if(Global.queues != null) {
					// Queues are matched by id, not by object identity, so a reloaded copy
					// replaces the entry it came from.
					for(position = 0;position < Global.queues.size();position++) {
						if(Global.queues.get(position).id == id) {
							added = true;
							break;
						}
					}
					
					if(!added) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Global.queues.add(Queue.this);
								if(SavedListsFragment.viewPagerAdapter != null) {
									SavedListsFragment.viewPagerAdapter.notifyDataSetChanged();
									if(navigateToItem) {
										// The pager shows one page ahead of the queues: with 3
										// queues, the new one goes to index 3, the size becomes 4,
										// and page 4 is selected, matching pos + 1 below.
										SavedListsFragment.viewPager.setCurrentItem(Global.queues.size());
									}
								}
								
								if(QueueOverviewFragment.adapter != null) {
									QueueOverviewFragment.adapter.notifyDataSetChanged();
								}
							}
						});
					} else {
                        final int pos = position;
						handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									Global.queues.set(pos, Queue.this);
									if(SavedListsFragment.viewPagerAdapter != null) {
										SavedListsFragment.viewPagerAdapter.notifyDataSetChanged();
										if(navigateToItem) {
											SavedListsFragment.viewPager.setCurrentItem(pos + 1);
										}
									}
									
									
									if(QueueOverviewFragment.adapter != null) {
										QueueOverviewFragment.adapter.notifyDataSetChanged();
									}
								} catch(Exception e) {}
							}
						});
					}
					
				}
				
				try {
					// MODE_PRIVATE replaces any earlier file for this id. The write can finish
					// before or after the posted list update runs, because the two happen on
					// different threads.
					FileOutputStream fOut = context.openFileOutput("queue_" + id, Context.MODE_PRIVATE);
					ObjectOutputStream oOut = new ObjectOutputStream(fOut);
					oOut.writeObject(Queue.this);
					oOut.close();
					
				} catch (FileNotFoundException e) {
					Log.printStackTrace(e);
				} catch(IOException e) {
					Log.printStackTrace(e);
				}
				
				// The list is uploaded only when the caller asked for it and both the
				// synchronizeLists and googleLinked flags are set.
				if(sync && Global.synchronizeLists && Global.googleLinked){
					ListSyncer syncer = new ListSyncer(context, handler, Queue.this, 1);
					syncer.start();
				}
			}
		};
		
		Thread t = new Thread(run);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
	
	private void writeObject(ObjectOutputStream aOutputStream) throws IOException {

		aOutputStream.defaultWriteObject();
	}

	private void readObject(ObjectInputStream aInputStream) throws IOException, ClassNotFoundException {
		//always perform the default de-serialization first
		aInputStream.defaultReadObject();
		
		// Calling the setter restores lastSyncedStringRelative, which is transient and would
		// otherwise stay null after loading.
		setLastSynced(lastSynced);
	}
}
