/*
 * Shows the real-time and scheduled sync pages, either as two pages of one pager or, when the
 * layout also holds a top pager, as two single-page pagers. Both pagers and both adapters sit in
 * static fields that PagerAdapter reads to pick its mode, so each onCreateView rebinds them to the
 * newest view. The adapters are attached in a later main-thread callback of setAdapterTask, which
 * also restores the page index kept in instance state. If no cloud service is linked, a dialog on
 * creation offers to open the settings.
 */
package com.lantavan.DataSync.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.activities.SettingsActivity;
import com.lantavan.DataSync.beta.R;
import com.lantavan.DataSync.utils.ConvertUtils;

public class AutoSyncFragment extends SherlockFragment
{
	private static PagerAdapter viewPagerAdapter;
	private static PagerAdapter viewPagerAdapterOverview;
	private static ViewPager viewPager, viewPagerOverview;
	
	/**
	 * Page to reopen; it is read back from saved state in onCreate and applied in
	 * setAdapterTask.onPostExecute.
	 */
	private int currentPage = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		setHasOptionsMenu(true);
		
		if(savedInstanceState != null)
		{
			currentPage = savedInstanceState.getInt("currentPage");
		}
		
		if(!(Global.googleLinked || Global.dropboxLinked || Global.ftpLinked || Global.boxLinked))
			showNoCloudsConfiguredDialog(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if(container == null)
		{
			return null;
		}
		
		View rootView = inflater.inflate(R.layout.fragment_autosync, container, false);
		
		viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
		viewPagerOverview = (ViewPager) rootView.findViewById(R.id.viewPager_top);
		
		initViewPager();
		
		return rootView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// viewPager is static and may be null if no view was ever created, in which case the last
		// restored value is saved.
		if(viewPager != null)
			currentPage = viewPager.getCurrentItem();
		outState.putInt("currentPage", currentPage);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		
		// Clearing first leaves only the items from the main menu resource, dropping any already
		// in the menu.
		menu.clear();
		
		inflater.inflate(R.menu.main, menu);
	}
	
	@SuppressLint("NewApi")
	private void initViewPager()
	{
		viewPagerAdapter = new PagerAdapter(getActivity().getSupportFragmentManager(), false);
		if(viewPagerOverview != null)
			viewPagerAdapterOverview = new PagerAdapter(getActivity().getSupportFragmentManager(), true);
		else
			viewPager.setPageMargin(ConvertUtils.dpToPx(24, getResources()));
		
		// From Honeycomb on, execute() runs tasks one at a time, so the thread pool executor is
		// used to keep this task from waiting behind others.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			new setAdapterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
		else
			new setAdapterTask().execute((Void[])null);
		
		// A limit of 20 keeps every page alive, since at most two exist.
		viewPager.setOffscreenPageLimit(20);
	}
	
	public class PagerAdapter extends FragmentStatePagerAdapter
	{
		private final boolean isTop;
		
		public PagerAdapter(FragmentManager fm, boolean top)
		{
			super(fm);
			
			isTop = top;
		}
		
		@Override
		public Fragment getItem(int position)
		{
			// In two-pager mode each adapter has one page, so position is ignored and isTop alone
			// picks the fragment.
			if(viewPagerOverview != null)
			{
				return isTop ? new RealTimeSyncFragment() : new ScheduledSyncFragment();
			} else
			{
				return position == 0 ? new RealTimeSyncFragment() : new ScheduledSyncFragment();
			}
		}
		
		@Override
		public int getCount()
		{
			return viewPagerOverview != null ? 1 : 2;
		}
		
		@Override
		public CharSequence getPageTitle(int position)
		{
			if(viewPagerOverview != null)
			{
				return isTop ? getString(R.string.title_realtime) : getString(R.string.title_scheduled);
			} else
			{
				return position == 0 ? getString(R.string.title_realtime) : getString(R.string.title_scheduled);
			}
		}
		
		@Override
		public int getItemPosition(Object object)
		{
			// POSITION_NONE makes each notifyDataSetChanged rebuild all pages instead of keeping
			// the old fragments.
			return POSITION_NONE;
		}
	}
	
	private class setAdapterTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			// There is no background work; the task only defers the adapter setup to onPostExecute
			// on the main thread.
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			viewPager.setAdapter(viewPagerAdapter);
			viewPager.setCurrentItem(currentPage);
			
			if(viewPagerOverview != null)
			{
				viewPagerOverview.setAdapter(viewPagerAdapterOverview);
			}
		}
	}
	
	public static void showNoCloudsConfiguredDialog(final Context context)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setTitle(R.string.dialog_nocloudsrealtime_title);
    	builder.setMessage(R.string.dialog_nocloudsrealtime_content);

    	// The context must be able to show a dialog and start an activity, since this button opens
    	// SettingsActivity with it directly.
    	builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int id)
    	    {
    	    	
    	    	Intent openPrefsIntent = new Intent(context, SettingsActivity.class);
    	    	context.startActivity(openPrefsIntent);
    	    }
    	});
    	builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int which)
    	    {
    	    	
    	    }
    	});

    	AlertDialog alertDialog = builder.create();
    	alertDialog.show();

	}
}
