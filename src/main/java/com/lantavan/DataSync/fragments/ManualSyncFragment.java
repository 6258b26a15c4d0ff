/*
 * Backs the manual sync screen: each creation starts a fresh temporary queue in Global.tempQueue,
 * starts the background gatherers and shows a two-page pager of application and file lists. The
 * options menu either opens an action mode that names and saves that queue, or launches
 * SyncWithActivity for it directly. Saving writes the queue to private storage on a separate
 * thread and adds the same object to Global.queues. It then refreshes the static adapters of
 * SavedListsFragment and QueueOverviewFragment when they exist.
 */
package com.lantavan.DataSync.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.devspark.appmsg.AppMsg;
import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.Log;
import com.lantavan.DataSync.Objects.Queue;
import com.lantavan.DataSync.activities.SyncWithActivity;
import com.lantavan.DataSync.beta.R;
import com.lantavan.DataSync.getters.GetApps;
import com.lantavan.DataSync.getters.GetFiles;
import com.lantavan.DataSync.utils.ConvertUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class ManualSyncFragment extends SherlockFragment {
	
	// NOTE:  The temporary queue will be stored in Global.tempQueue
	
	private ViewPager viewPager;
	private PagerAdapter viewPagerAdapter;
	/**
	 * Static and shared across instances; it is created in onCreateActionMode, and
	 * onDestroyActionMode and saveQueue read it, so they rely on that having run first.
	 */
	private static EditText edit_queueName;
	
	/* Main */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set up Action Bar
		setHasOptionsMenu(true);
		
		// (Re)create temporary queue
		ConvertUtils.clearSelections();
		Global.tempQueue = new Queue(getString(R.string.list_manual_sync), false, true);
		
		// Start data gatherers
		startGatherers();
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container there is no view, viewPager stays null and initViewPager is skipped.
		if (container == null)
			return null;
		
		View view = inflater.inflate(R.layout.fragment_manualsync, container, false);
		
		// Initialize Pager
		viewPager = (ViewPager)view.findViewById(R.id.viewPager);
		// A 24 dp gap between pages, converted to pixels for this screen's density.
		viewPager.setPageMargin(ConvertUtils.dpToPx(24f, getResources()));
		initViewPager();
		
		return view;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first stops menus inflated elsewhere from piling up; main is inflated before
		// manualsync, so its items come first.
		menu.clear();
		inflater.inflate(R.menu.main, menu);
		inflater.inflate(R.menu.manualsync, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
			case R.id.menu_save:
				// Saving needs at least one item; an empty queue only shows an info message and no
				// action mode starts.
				if (Global.tempQueue.items.size() == 0)
					ConvertUtils.showMessage(getActivity(), getString(R.string.error_emptylist), AppMsg.STYLE_INFO);
				else
					getSherlockActivity().startActionMode(saveActionModeCallback);
				return true;
				
			case R.id.menu_manualsync:
				if (Global.tempQueue.items.size() == 0)
					ConvertUtils.showMessage(getActivity(), getString(R.string.error_emptyselection), AppMsg.STYLE_INFO);
				else {
					
					// The saved-list path sets queueNums to an array of queue positions; here it
					// is cleared before launching.
					SyncWithActivity.queueNums = null;
					Intent syncWithIntent = new Intent(getActivity(), SyncWithActivity.class);
					startActivity(syncWithIntent);
				}
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/* ActionMode Callback */
	
	private ActionMode.Callback saveActionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			
			// Set up edittext
			edit_queueName = new EditText(getActivity());
			// CAP_WORDS capitalizes each word, and suggestions are turned off.
			edit_queueName.setHint("List Name");
			edit_queueName.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			// The name field fills the action mode bar in place of a title.
			mode.setCustomView(edit_queueName);
			
			return true;
		}
	
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Nothing in the mode's menu changes, so false reports no update.
			return false;
		}
	
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// The mode has no menu items to handle.
			return false;
		}
	
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Closing the action mode, by any route, is the only way to reach saveQueue; the
			// keyboard opened for the name field is hidden first.
			InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(edit_queueName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			
			saveQueue();
		}
	};
	
	/* Functional */
	private void startGatherers() {
		// File gathering starts on every creation, while apps are gathered only while
		// Global.applications is empty, so a filled list is reused.
		Thread thread = new GetFiles(getActivity(), null);
		thread.start();
		
		if (Global.applications.size() == 0) {
			thread = new GetApps(getActivity());
			thread.start();
		}
	}
	
	/**
	 * executeOnExecutor exists only from Honeycomb on, and the SDK check below guards that call.
	 */
	@SuppressLint("NewApi")
	private void initViewPager() {
		
		// The adapter is set from onPostExecute on the UI thread
		
		viewPagerAdapter = new PagerAdapter(getActivity().getSupportFragmentManager());
		// From Honeycomb on, plain execute runs tasks one after another, so the thread pool
		// executor keeps this task from waiting behind others.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			new setAdapterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
		else
			new setAdapterTask().execute((Void[])null);
	}
	
	/**
	 * doInBackground does nothing; the task only delays setAdapter until onPostExecute runs on the
	 * UI thread, after the current creation pass.
	 */
	private class setAdapterTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			viewPager.setAdapter(viewPagerAdapter);
		}
	}
	
	/**
	 * An empty name counts as a cancel and only shows a message; otherwise the confirmation shows
	 * before the write thread has run.
	 */
	private void saveQueue() {
		
		String name = edit_queueName.getText().toString();
		if (name.length() > 0) {
			
			ConvertUtils.showMessage(getActivity(), getString(R.string.notif_listsaved), AppMsg.STYLE_CONFIRM);
			Global.tempQueue.name = name;
			
			// Save queue on a background thread
			
			final Context context = getActivity();
			Runnable run = new Runnable() {

				@Override
				public void run() {
					try {
						// The file name depends only on the queue id, so saving the same queue
						// again replaces its earlier file.
						FileOutputStream fOut = context.openFileOutput("queue_" + Global.tempQueue.id, Context.MODE_PRIVATE);
						ObjectOutputStream oOut = new ObjectOutputStream(fOut);
						oOut.writeObject(Global.tempQueue);
						oOut.close();
					} catch (FileNotFoundException e) {
						// Write errors are only logged; the user has already seen the
						// confirmation.
						Log.printStackTrace(e);
					} catch (IOException e) {
						Log.printStackTrace(e);
					}
				}
			};
			new Thread(run).start();
			
			// Add queue to queue list
			
			if (Global.queues != null) {
				// The same object is added, not a copy. This is why onCreate assigns a new
				// tempQueue instead of clearing this one. Saving it again updates it in place.
				if (!Global.queues.contains(Global.tempQueue))
					Global.queues.add(Global.tempQueue);
				
				// Notify Saved Lists adapter if it was already created
				if (SavedListsFragment.viewPagerAdapter != null)
					SavedListsFragment.viewPagerAdapter.notifyDataSetChanged();
				
				// Notify Queue Overview adapter if it was already created
				if (QueueOverviewFragment.adapter != null)
					QueueOverviewFragment.adapter.notifyDataSetChanged();
			}
		} else
			ConvertUtils.showMessage(getActivity(), getString(R.string.notif_savecancelled), AppMsg.STYLE_INFO);
	}
	
	/* Inner Classes */
	
	public class PagerAdapter extends FragmentStatePagerAdapter {
		
		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position) {
			// Position 0 is the application list; every other position gets the file list.
			if (position == 0)
				return new ApplicationListFragment();
			else
				return new FileListFragment();
		}

		@Override
		public int getCount() {
			return 2;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			if (position == 0)
				return getString(R.string.title_applications);
			else
				return getString(R.string.title_files);
		}
		
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and rebuild its pages on every
			// notifyDataSetChanged instead of keeping the existing fragments.
			return POSITION_NONE;
		}
	}
}
