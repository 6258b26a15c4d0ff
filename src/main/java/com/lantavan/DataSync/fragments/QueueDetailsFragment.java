/*
 * Shows the items of one saved queue, found by its index in Global.queues, which arrives as a
 * fragment argument. On first creation it starts a low-priority thread that fills in missing app
 * timestamps and file icons and builds a layered icon from the first two items. The thread posts
 * each result to the creating thread through a Handler, which updates the list and the queue's
 * icon there. If the index is not valid yet, a placeholder queue with the SPECIAL_TEMP id stands
 * in, and the thread polls until the real queue appears. Menu items open SyncWithActivity with
 * this one index or EditQueueActivity for editing.
 */
package com.lantavan.DataSync.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.Objects.ApplicationData;
import com.lantavan.DataSync.Objects.FileData;
import com.lantavan.DataSync.Objects.Queue;
import com.lantavan.DataSync.Objects.QueueItem;
import com.lantavan.DataSync.activities.EditQueueActivity;
import com.lantavan.DataSync.activities.SyncWithActivity;
import com.lantavan.DataSync.beta.R;
import com.lantavan.DataSync.utils.AppDataUtils;

import java.util.Locale;

public class QueueDetailsFragment extends SherlockListFragment {
	
	/**
	 * Null until onCreateView or a successful lookup in getQueueFromList creates it; the
	 * background runnables check for null before notifying.
	 */
	public Adapter adapter;
	private Queue queue;
	/**
	 * Stays -1 until onCreate reads the argument.
	 */
	private int queuePosition = -1;
	/**
	 * Handshake between the populate thread and the handler thread: set before a lookup is posted,
	 * cleared when that lookup finishes.
	 */
	private volatile boolean handlerRunning = false;
	/**
	 * The activity at populateEntries, which its thread uses even after the fragment is detached.
	 */
	private Context context;
	
	/* Main */
	
	public static QueueDetailsFragment newInstance(int queuePosition) {
		
		QueueDetailsFragment newFragment = new QueueDetailsFragment();
		Bundle args = new Bundle();
		// Keeping the index in the arguments lets onCreate read it again when the framework
		// recreates the fragment.
		args.putInt("queuePosition", queuePosition);
		newFragment.setArguments(args);
		
		return newFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		
		// Getting queue
		
		if (queue == null) {
			queuePosition = getArguments().getInt("queuePosition");
			try {
				// Any failure here, such as an index past the end or a null list, falls back to
				// the placeholder queue.
				queue = Global.queues.get(queuePosition);
			} catch (Exception e) {
				// Placeholder queue with the temporary id until the real one is available
				queue = new Queue(getString(R.string.list_untitled), Queue.SPECIAL_TEMP);
			}
			
			// Runs only when this instance has no queue yet, so a retained instance is not
			// populated twice.
			populateEntries();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    super.onCreateView(inflater, container, savedInstanceState);
		
		// Set up Action Bar
		setHasOptionsMenu(true);
		
		if (container == null)
			return null;

		// Setting adapter
		if (adapter == null)
			adapter = new Adapter();
		// The same adapter is reused when the view is recreated.
		setListAdapter(adapter);
		
		return inflater.inflate(R.layout.fragment_queuedetails, container, false);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.savedlists_details, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
			case R.id.menu_sync:
				
				// A one-element array holding only this queue's index.
				SyncWithActivity.queueNums = new int[] { queuePosition };
				Intent syncWithIntent = new Intent(getActivity(), SyncWithActivity.class);
				startActivity(syncWithIntent);
				
				return true;
				
			case R.id.menu_edit:
				
				Intent editQueueIntent = new Intent(getActivity(), EditQueueActivity.class);
				// The index is passed under the key "queueNumber".
				editQueueIntent.putExtra("queueNumber", queuePosition);
				startActivity(editQueueIntent);
				
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/* Putting all information together */
	
	public void update() {
		// Does nothing before the adapter exists.
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
	
	/**
	 * The Handler binds to the calling thread's Looper, so this must be called on a thread with
	 * one, as onCreate's UI thread is; synchronized covers only starting the thread, not its work.
	 */
	public synchronized void populateEntries() {
		
		final Handler handler = new Handler();
		context = getActivity();
		
		Runnable run = new Runnable() {

			public void run() {
				handlerRunning = false;
				
				// Blocks this background thread until the real queue is found; it does not return
				// while the id stays SPECIAL_TEMP.
				if (queue.id == Queue.SPECIAL_TEMP)
					getQueueFromList(handler);
				
				Drawable[] icons = null;
				final int size = queue.items.size();
				
				// Room for at most two icons: 5 items give 2 slots, 1 item gives 1 and 0 items an
				// empty array.
				if (size >= 2)
					icons = new Drawable[2];
				else
					icons = new Drawable[size];
					
				for (int i = 0; i < size; i++) {
					
					final QueueItem currentItem = queue.items.get(i);
					final int position = i;
					
					if (currentItem.application != null) {
						
						// A value of 0 means not fetched yet, which the row shows as "getting"; it
						// is fetched only while timestamps are shown.
						if (currentItem.application.getLastModified() == 0 && Global.showTimestamps)
							currentItem.application.lastModified = AppDataUtils.getAppDateModified(context, currentItem.application.packageName);
						
						if (i < 2) {
							Drawable appIcon = currentItem.application.getIcon();
							// A new drawable from the constant state gets its own bounds, so
							// layering it leaves the icon used by the rows unchanged.
							icons[i] = appIcon.getConstantState().newDrawable();
						}
					} else {
						
						// The icon is cached on the FileData, so later passes skip this;
						// directories get one icon and other files are picked by extension.
						if (currentItem.file.icon == null) {
							
							// Set file icon
							if (currentItem.file.isDirectory)
								currentItem.file.icon = context.getResources().getDrawable(R.drawable.file_dir);
							else
								currentItem.file.icon = getFileIcon(currentItem.file.file.getName());
						}
						
						if (i < 2)
							icons[i] = currentItem.file.icon.getConstantState().newDrawable();
					}
					
					// Setting item in queue and update adapter
					handler.post(new Runnable() {
						public void run() {
							
							// The same object goes back in the same slot; the real effect is
							// refreshing the adapter on the handler's thread.
							queue.items.set(position, currentItem);
							
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					});
				}
				
				final LayerDrawable layerDrawable = new LayerDrawable(icons);
				if (icons.length == 2) {
					// With two icons, the first is inset 20 px from the right and bottom and the
					// second 20 px from the left and top, so they overlap diagonally; a single
					// icon keeps no insets.
					layerDrawable.setLayerInset(0, 20, 0, 0, 20);
					layerDrawable.setLayerInset(1, 0, 20, 20, 0);
				}
				
				handler.post(new Runnable() {
					public void run() {
						
						// The bounds check skips setting the icon when the index is past the end
						// of Global.queues.
						if (Global.queues.size() > queuePosition)
							Global.queues.get(queuePosition).icon = layerDrawable;
						
						if (QueueOverviewFragment.adapter != null)
							QueueOverviewFragment.adapter.notifyDataSetChanged();
						
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				});
			}
		};
		
		Thread populateThread = new Thread(run);
		populateThread.setPriority(Thread.MIN_PRIORITY);
		populateThread.start();
	}
	
	/* Functional */
	
	// Keeps retrying on the handler's thread until the queue is found in Global.queues
	private void getQueueFromList(Handler handler) {
		
		// Each pass posts one lookup to the handler's thread and polls handlerRunning every 50 ms
		// until it finishes. After a failed lookup this thread sleeps 100 ms before the next pass.
		// handlerRunning is this instance's own and volatile, so the queue set there shows here.
		while (queue.id == Queue.SPECIAL_TEMP) {
			
			// Set before posting so the poll loop below waits for this lookup.
			handlerRunning = true;
			handler.post(new Runnable() {
				
				public void run() {
					
					try {
						// On success the placeholder is replaced and a new adapter is bound to the
						// real queue's items; any failure is ignored and the outer loop tries
						// again.
						queue = Global.queues.get(queuePosition);
						adapter = new Adapter();
						setListAdapter(adapter);
					} catch (Exception e) {}
					
					handlerRunning = false;
				}
			});
			
			// Polls every 50 ms until the posted lookup clears the flag.
			while (handlerRunning) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {}
			}
			
			// Sleeps 100 ms only when the lookup failed, before the next attempt.
			if (queue.id == Queue.SPECIAL_TEMP) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {}
			}
		}
	}
	
	/**
	 * Matching ignores case: "Report.PDF" becomes "report.pdf" and gets the PDF icon, while a name
	 * with no listed extension gets file_unknown; it uses the context stored by populateEntries.
	 */
	private Drawable getFileIcon(String fileName) {
		fileName = fileName.toLowerCase(Locale.getDefault());
		
		if (fileName.endsWith(".doc") || fileName.endsWith(".odt"))
			return context.getResources().getDrawable(R.drawable.file_word);
		else if (fileName.endsWith(".xls") || fileName.endsWith(".xlr"))
			return context.getResources().getDrawable(R.drawable.file_excel);
		else if (fileName.endsWith(".ppt") || fileName.endsWith(".pps"))
			return context.getResources().getDrawable(R.drawable.file_powerpoint);
		else if (fileName.endsWith(".7z") || fileName.endsWith(".zip") || fileName.endsWith(".gz") || fileName.endsWith(".rar"))
			return context.getResources().getDrawable(R.drawable.file_archive);
		else if (fileName.endsWith(".txt") || fileName.endsWith(".log") || fileName.endsWith(".rtf"))
			return context.getResources().getDrawable(R.drawable.file_text);
		else if (fileName.endsWith(".apk"))
			return context.getResources().getDrawable(R.drawable.file_apk);
		else if (fileName.endsWith(".pdf"))
			return context.getResources().getDrawable(R.drawable.file_pdf);
		else
			return context.getResources().getDrawable(R.drawable.file_unknown);
	}
	
	/* Inner Classes */
	
	public class Adapter extends ArrayAdapter<QueueItem> {
		
		public Adapter() {
			// Backed directly by queue.items, so changes to that list appear after
			// notifyDataSetChanged.
			super(getActivity(), R.layout.row_queuedetails, queue.items);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			QueueItem item = queue.items.get(position);
			ViewHolder viewHolder;
			
			// A fresh row caches its child views in a ViewHolder tag, and a recycled row reuses
			// them without new lookups.
			if (convertView == null) {
				convertView = View.inflate(getContext(), R.layout.row_queuedetails, null);

				viewHolder = new ViewHolder();
				viewHolder.image_icon = (ImageView)convertView.findViewById(R.id.image_icon);
				viewHolder.textview_topText = (TextView)convertView.findViewById(R.id.textview_topText);
				viewHolder.textview_bottomText = (TextView)convertView.findViewById(R.id.textview_bottomText);
				convertView.setTag(viewHolder);
			} else
				viewHolder = (ViewHolder)convertView.getTag();
			
			if (item.application != null) {
				ApplicationData app = item.application;
				
				viewHolder.image_icon.setImageDrawable(app.getIcon());
				viewHolder.textview_topText.setText(app.packageLabel);
				
				if (Global.showTimestamps) {
					long time = item.application.getLastModified();
					
					// A positive time shows a relative string, 0 shows "getting", -1 shows "never
					// modified" and any other negative value shows "couldn't get".
					if (time > 0)
						viewHolder.textview_bottomText.setText(item.application.getLastModifiedStringRelative());
					else if (time == 0)
						viewHolder.textview_bottomText.setText(R.string.date_getting);
					else if (time == -1)
						viewHolder.textview_bottomText.setText(R.string.date_nevermodified);
					else
						viewHolder.textview_bottomText.setText(R.string.date_couldntget);
					
					viewHolder.textview_bottomText.setVisibility(TextView.VISIBLE);
				} else
					viewHolder.textview_bottomText.setVisibility(TextView.GONE);
				
			} else {
				FileData file = item.file;
				
				if (file.file != null) {
					viewHolder.image_icon.setImageDrawable(file.icon);
					viewHolder.textview_topText.setText(file.file.getName());
					viewHolder.textview_bottomText.setText(file.file.getParent());
					viewHolder.textview_bottomText.setVisibility(TextView.VISIBLE);
				}
			}
			
			return convertView;
		}
	}
	
	/**
	 * Holds one row's child views, kept as the row's tag by getView.
	 */
	static class ViewHolder {
		ImageView image_icon;
		TextView textview_topText;
		TextView textview_bottomText;
	}
}
