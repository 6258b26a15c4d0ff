/*
 * Full-screen screen for building a new queue from a two-page pager of applications and files.
 * onCreate clears earlier selections, puts a new untitled queue in Global.tempQueue, starts the
 * background gatherers and then builds the pager. The save button reads that global queue and
 * stores it, closing the screen, only when it holds at least one item.
 */
package com.lantavan.DataSync.activities;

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
import com.lantavan.DataSync.Objects.Queue;
import com.lantavan.DataSync.beta.R;
import com.lantavan.DataSync.fragments.ApplicationListFragment;
import com.lantavan.DataSync.fragments.FileListFragment;
import com.lantavan.DataSync.getters.GetApps;
import com.lantavan.DataSync.getters.GetFiles;
import com.lantavan.DataSync.utils.ConvertUtils;

public class AddQueueActivity extends SherlockFragmentActivity {
	
	private ViewPager viewPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		setContentView(R.layout.activity_addqueue);
		
		ConvertUtils.clearSelections();
		Global.tempQueue = new Queue(getString(R.string.list_untitled), false, false);

		startGatherers();
		initViewPager();

		// Copies the current window attributes and sets width and height to match parent, so the
		// window fills the screen even if its theme sizes it smaller.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(lp);
		
		ImageButton button_save = (ImageButton)findViewById(R.id.button_save);
		button_save.setOnClickListener(onSaveClicked);
	}
	
	/**
	 * Files are gathered on every launch, but applications only when Global.applications is still
	 * empty, so a list from an earlier launch is reused.
	 */
	private void startGatherers() {
		Thread thread = new GetFiles(this, null);
		thread.start();
		
		if(Global.applications.size() == 0) {
			Thread appsThread = new GetApps(this);
			appsThread.start();
		}
	}
	
	private void initViewPager() {
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setPageMargin(ConvertUtils.dpToPx(24, getResources()));
		viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
	}

	public class PagerAdapter extends FragmentPagerAdapter {
		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Page 0 is the application list and any other position is the file list; getCount
			// limits the pager to two pages.
			if (position == 0) {
				return new ApplicationListFragment();
			} else {
				return new FileListFragment();
			}
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return position == 0 ? getString(R.string.title_applications) : getString(R.string.title_files);
		}
	}
	
	private View.OnClickListener onSaveClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(Global.tempQueue.items.size() > 0) {
				EditText edit_queueName = (EditText)findViewById(R.id.edit_queueName);
				String name = edit_queueName.getText().toString();
				// An empty name field keeps the untitled default set in onCreate.
				if(name.length() > 0) {
					Global.tempQueue.name = name;
				}
				Global.tempQueue.save(getApplicationContext(), true, true);
				finish();
			}
			else {
				// An empty queue is not saved, and the screen stays open with a notice.
				ConvertUtils.showMessage(AddQueueActivity.this, getString(R.string.error_emptylist), AppMsg.STYLE_INFO);
			}
		}
	};

}
