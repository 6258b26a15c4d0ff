/*
 * Hosts saved sync queues in ViewPagers, with an overview page and one detail page per queue in
 * Global.queues. With an overview pager in the layout, that pager holds a single overview page and
 * the main pager holds only queue pages. Without it, the main pager puts the overview at index 0
 * and queue i at page i+1. The static fragmentMap tracks live detail fragments by queue index.
 * loadQueues reads every "queue_" file on its own thread, adds each queue through the handler and
 * refreshes both adapters, then may start a list syncer.
 */
package com.lantavan.DataSync.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.Log;
import com.lantavan.DataSync.Objects.Queue;
import com.lantavan.DataSync.beta.R;
import com.lantavan.DataSync.syncers.ListSyncer;
import com.lantavan.DataSync.utils.ConvertUtils;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

public class SavedListsFragment extends SherlockFragment {

	/**
	 * Non-null only when the layout has an overview pager; the adapter's page layout, titles and
	 * fragmentMap keys all depend on this.
	 */
	public static ViewPager viewPagerOverview;
	public static ViewPager viewPager;
	public static PagerAdapter viewPagerAdapter;
	private static PagerAdapter viewPagerAdapterOverview;
    /**
     * Keyed by queue index, not page index; getItem adds entries and destroyItem removes them with
     * the same offset.
     */
    public static SparseArray<QueueDetailsFragment> fragmentMap;
	
	/**
	 * Restored from the saved state and stored again on save, so the selected page survives
	 * recreation.
	 */
	private int currentPage = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		if (savedInstanceState != null) {
			currentPage = savedInstanceState.getInt("currentPage");
		}
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		else {
			View v = inflater.inflate(R.layout.fragment_savedlists, container, false);
			viewPager = (ViewPager) v.findViewById(R.id.viewPager);
			viewPagerOverview = (ViewPager) v.findViewById(R.id.viewPager_top);
			
			initViewPager();
			
			return v;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("currentPage", currentPage);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu,  MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clears existing items before inflating, so this menu replaces the host's entries rather
		// than adding to them.
		menu.clear();
		inflater.inflate(R.menu.main, menu);
	}
	
	private void initViewPager() {
		viewPagerAdapter = new PagerAdapter(getActivity().getSupportFragmentManager(), false);
		if (viewPagerOverview != null) {
			viewPagerAdapterOverview = new PagerAdapter(getActivity().getSupportFragmentManager(), true);
		}
		// A limit of 20 keeps up to 20 pages on each side alive, so detail fragments stay in
		// fragmentMap while the user swipes.
		viewPager.setOffscreenPageLimit(20);
		
		viewPager.setPageMargin(ConvertUtils.dpToPx(24, getResources()));
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageSelected(int arg0) {
				currentPage = arg0;
				// Without an overview pager, page 0 is the overview, so the Up button shows only
				// on queue pages.
				if (viewPagerOverview == null) {
					if (currentPage == 0) {
						getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
					}
					else {
						getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
					}
				}

				QueueOverviewFragment.lv.smoothScrollToPosition(currentPage);
				QueueOverviewFragment.adapter.notifyDataSetChanged();
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		
		// doInBackground does nothing; onPostExecute attaches the adapters in a later UI-thread
		// pass, after onCreateView has returned.
		new setAdapterTask().execute();
	}
	
	private class setAdapterTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... arg0) {
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			viewPager.setAdapter(viewPagerAdapter);
			// Applied after the adapter is set, since the pager has no pages before that.
			viewPager.setCurrentItem(currentPage);
			if (viewPagerOverview != null) {
				viewPagerOverview.setAdapter(viewPagerAdapterOverview);
			}
		}
	}
	
	public class PagerAdapter extends FragmentStatePagerAdapter {

		private final boolean isTop;
		
		public PagerAdapter(FragmentManager fm, boolean isTop) {
			super(fm);
			this.isTop = isTop;
			if (fragmentMap == null) {
				fragmentMap = new SparseArray<QueueDetailsFragment>();
			}
		}

		@Override
		public Fragment getItem(int index) {
			SherlockListFragment fragment;
			
			if (viewPagerOverview != null) {
				// The top pager's count is always 1, so it only ever builds the overview.
				if (isTop == true) {		//top pager, holds overview
					fragment = new QueueOverviewFragment();
				}
				else {						//main pager, holds queue details
					fragment = QueueDetailsFragment.newInstance(index);
					fragmentMap.put(index, (QueueDetailsFragment) fragment);
				}
			}
			else {	//0 = Overview, 1+ = Lists
				if (index == 0) {
					fragment = new QueueOverviewFragment();
				}
				else {							
					// Page index is offset by one here; with three queues, page 2 builds the
					// details for queue 1.
					fragment = QueueDetailsFragment.newInstance(index-1);
					fragmentMap.put(index - 1, (QueueDetailsFragment) fragment);
				}
			}
			
			return fragment;
		}

		@Override
		public int getCount() {
			// The top pager keeps 1; the main pager returns queues+1 without an overview pager (1
			// if queues is null) or queues (0 if null) with one.
			int returnValue = 1;
			if (isTop == false) {
				if (viewPagerOverview == null) {
					if (Global.queues != null) {
						returnValue = Global.queues.size() + 1;
					}
				}
				else {
					if (Global.queues != null) {
						returnValue = Global.queues.size();
					}
					else {
						returnValue = 0;
					}
				}
			}
			
			return returnValue;
		}

		@Override
		public CharSequence getPageTitle(int index) {
			String title = "Page";
			
			try {
				if (isTop) {
					title = "Overview";
				}
				else {
					if (viewPagerOverview == null) {
						if (index == 0) {
							title = "Overview";
						}
						else {
							title = Global.queues.get(index - 1).name;
						}
					}
					else {
						title = Global.queues.get(index).name;
					}
				}
			}
			catch (Exception e) {}
			
			return title;
		}

	   @Override
	   public void destroyItem(View container, int position, Object object) {
	      super.destroyItem((ViewGroup) container, position, object);
	      // Uses the same offset as getItem, so the removed key matches the queue index stored for
	      // that page.
	      fragmentMap.remove(viewPagerOverview == null ? position - 1 : position);
	   }
	    
	    
	    
	    @Override
	    public int getItemPosition(Object object) {
	       // POSITION_NONE makes every page be rebuilt on notifyDataSetChanged, so loaded or
	       // changed queues appear.
	       return POSITION_NONE; //don't return POSITION_UNCHANGED or notifyDataSetChanged won't work
	    }
	}
	
	public static void loadQueues(final Context context, final Handler handler) {
		// One thread per matching file; non-"queue_" files are ignored.
		String[] files = context.fileList();
		ArrayList<Thread> startedThreads = new ArrayList<Thread>();
		
		for (final String fileName : files) {
			if (fileName.startsWith("queue_") == true) {
				Runnable run = new Runnable() {
					@Override
					public void run() {
						try {
							FileInputStream fIn = context.openFileInput(fileName);
							ObjectInputStream oIn = new ObjectInputStream(fIn);
							
							final Queue newQueue= (Queue) oIn.readObject();
							oIn.close();
							
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Additions run on the handler's thread in completion order,
									// so Global.queues order follows which file finished reading
									// first, not the file list order. Global.queues must already
									// exist.
									Global.queues.add(newQueue);
									if (QueueOverviewFragment.adapter != null) {
										QueueOverviewFragment.adapter.notifyDataSetChanged();
									}
									if (viewPagerAdapter != null) {
										viewPagerAdapter.notifyDataSetChanged();
									}
								}
							});
						}
						catch (ClassNotFoundException e) {
							Log.printStackTrace(e);
						}
						catch (Exception e) {
							Log.printStackTrace(e);
						}
					}
				};
				Thread newThread = new Thread(run);
				newThread.setPriority(Thread.MIN_PRIORITY);
				newThread.start();
				startedThreads.add(newThread);
			}
		}
		
		// Blocks until every read thread ends; an interrupt just stops waiting on that thread. The
		// posted additions may still be pending afterwards.
		for (Thread currentThread : startedThreads) {
			try {
				currentThread.join();
			} 
			catch (InterruptedException e) {}
		}
		
		// The list syncer starts only when a Google account is linked and list synchronization is
		// on, and it runs after all reads have finished.
		if (Global.googleLinked && Global.synchronizeLists) {
			Thread listSyncer = new ListSyncer(context.getApplicationContext(), handler);
			listSyncer.setPriority(Thread.MIN_PRIORITY);
			listSyncer.start();
		}
	}
}
