/*
 * Full-screen screen for editing a saved queue, reusing the add-queue layout. loadQueue copies the
 * queue chosen by the "queueNumber" extra into Global.tempQueue, then the gatherers start and the
 * pager is built. When applications are already loaded, setSelectedItems marks the queue's apps in
 * Global.applications and adds uninstalled ones under a separator. Save writes tempQueue back and
 * refreshes the matching SavedListsFragment, and most fields are static, so the fragments, page
 * lists and queue index outlive a single activity instance.
 */
package com.lantavan.DataSync.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.devspark.appmsg.AppMsg;
import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.Objects.ApplicationData;
import com.lantavan.DataSync.Objects.Queue;
import com.lantavan.DataSync.Objects.QueueItem;
import com.lantavan.DataSync.beta.R;
import com.lantavan.DataSync.fragments.ApplicationListFragment;
import com.lantavan.DataSync.fragments.FileListFragment;
import com.lantavan.DataSync.fragments.SavedListsFragment;
import com.lantavan.DataSync.getters.GetApps;
import com.lantavan.DataSync.getters.GetFiles;
import com.lantavan.DataSync.utils.ConvertUtils;

import java.util.ArrayList;

public class EditQueueActivity extends SherlockFragmentActivity {
	
	private ViewPager viewPager;
	/**
	 * Static lists filled only while the fragment fields are null, so each page is held once per
	 * process; the adapter below reads them by position.
	 */
	private static ArrayList<String> pageTitles = new ArrayList<String>();
	private static ArrayList<Fragment> pageFragments = new ArrayList<Fragment>();
	private EditText edit_queueName;
	private static ApplicationListFragment applicationList;
	private static FileListFragment fileList;
	/**
	 * Stays -1 until loadQueue runs, and save refuses while it is -1.
	 */
	private static int queueNumber = -1;
	/**
	 * True only between onResume and onPause.
	 */
	public static boolean isShowing = false;
	private static boolean addedSeparator = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		setContentView(R.layout.activity_addqueue);
		
		ConvertUtils.clearSelections();
		loadQueue();
		
		ImageButton button_save = (ImageButton)findViewById(R.id.button_save);
		button_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(queueNumber != -1 && Global.tempQueue.items.size() > 0) {
					String name = edit_queueName.getText().toString();
					if(name.length() > 0) {
						Global.tempQueue.name = name;
					}
					Global.tempQueue.save(getApplicationContext(), false, true);
					// Refreshes the saved-lists page for this queue index after saving.
					SavedListsFragment.fragmentMap.get(queueNumber).update();
					finish();
				}
				else {
					ConvertUtils.showMessage(EditQueueActivity.this, getString(R.string.error_emptylist), AppMsg.STYLE_INFO);
				}
			}
		});
		
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(lp);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isShowing = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		isShowing = false;
	}
	
	@Override
	protected void onDestroy() {
		// Selections are cleared again when the screen goes away, as they were on creation.
		ConvertUtils.clearSelections();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	private void loadQueue() {
		// A missing extra falls back to queue 0.
		queueNumber = getIntent().getIntExtra("queueNumber", 0);
		Queue savedQueue = Global.queues.get(queueNumber);
		Global.tempQueue = new Queue(savedQueue.name, savedQueue.id);
		// A new list of the same items: adding or removing items in tempQueue leaves the saved
		// queue's list untouched until save, though the QueueItem objects themselves are shared.
		Global.tempQueue.items = new ArrayList<QueueItem>(savedQueue.items);
		
		finishLoadingQueue();
	}
	
	private void finishLoadingQueue() {
		startGatherers();
		initViewPager();
		
		edit_queueName = (EditText)findViewById(R.id.edit_queueName);
		edit_queueName.setText(Global.tempQueue.name);
	}
	
	private void startGatherers()
	{
		Thread thread = new GetFiles(this, null);
		thread.setPriority(Thread.NORM_PRIORITY - 1);
		thread.start();
		
		// If applications are already loaded, the saved selection is applied at once; otherwise
		// only GetApps runs here.
		if(Global.applications.size() == 0) {
			Thread appsThread = new GetApps(this);
			appsThread.setPriority(Thread.NORM_PRIORITY - 1);
			appsThread.start();
		}
		else {
			setSelectedItems(this);
		}
	}
	
	/**
	 * For each application item in tempQueue, marks the entry in Global.applications with the same
	 * package name. An app not found there is inserted at index 1, right after a not-installed
	 * separator kept at index 0. Several missing apps therefore end up in reverse order: A then B
	 * gives separator, B, A.
	 */
	public static void setSelectedItems(Context context) {
		boolean appFound;
		String notInstalledString = context.getString(R.string.separator_notinstalled);
		for(QueueItem currentItem : Global.tempQueue.items) {
			if(currentItem.application != null) {
				appFound = false;
				for(int i=0; i<Global.applications.size(); i++) {
					ApplicationData currentData = Global.applications.get(i);
					if(currentItem.application.packageName.equals(currentData.packageName)) {
						appFound = true;
						currentData.selected = true;
						break;
					}
				}
				if(!appFound) {
					try {
						// An empty list throws IndexOutOfBoundsException here, and the catch then
						// adds the separator unless an earlier call already did.
						String currentSeparator = Global.applications.get(0).separator;
						if(!currentSeparator.equals(notInstalledString)) {
							Global.applications.add(0, new ApplicationData(notInstalledString));
							addedSeparator = true;
						}
					}
					catch(IndexOutOfBoundsException e) {
						if(!addedSeparator) {
							Global.applications.add(0, new ApplicationData(notInstalledString));
							addedSeparator = true;
						}
					}
					currentItem.application.selected = true;
					Global.applications.add(1, currentItem.application);
				}
			}
		}
		// The adapter is static in ApplicationListFragment and may not exist yet.
		if(ApplicationListFragment.adapter != null) {
			ApplicationListFragment.adapter.notifyDataSetChanged();
		}
	}
	
	private void initViewPager() {
		// Fragments are created only once, so later launches reuse the same instances and page
		// entries.
		if(applicationList == null) {
			applicationList = new ApplicationListFragment();
			pageFragments.add(applicationList);
			pageTitles.add(getString(R.string.title_applications));
		}
		if(fileList == null) {
			fileList = new FileListFragment();
			pageFragments.add(fileList);
			pageTitles.add(getString(R.string.title_files));
		}
		
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
		viewPager.setPageMargin(ConvertUtils.dpToPx(24, getResources()));
	}

	public class PagerAdapter extends FragmentPagerAdapter {
		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return pageFragments.get(position);
		}

		@Override
		public int getCount() {
			return pageFragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return pageTitles.get(position);
		}
	}
	
}
