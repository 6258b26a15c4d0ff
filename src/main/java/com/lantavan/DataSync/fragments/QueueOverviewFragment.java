package com.lantavan.DataSync.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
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
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.Objects.Queue;
import com.lantavan.DataSync.activities.AddQueueActivity;
import com.lantavan.DataSync.activities.EditQueueActivity;
import com.lantavan.DataSync.activities.SyncWithActivity;
import com.lantavan.DataSync.beta.R;
import com.lantavan.DataSync.syncers.ListSyncer;

import java.util.ArrayList;

public class QueueOverviewFragment extends SherlockListFragment
{
	/**
	 * Static, so each new fragment instance overwrites these for all users.
	 */
	public static Adapter adapter;
	public static ActionMode actionMode;
	public static ListView lv;
	private int queuesSelected = 0;
	private boolean resetSelection = true;

	/**
	 * Called when the fragment is created
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	/**
	 * Inflates the overview page GUI and attaches an adapter to the list
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View v = null;

		// Without a container no view is built, and the static adapter and lv keep their earlier
		// values.
		if (container == null) {

			return null;
		}

		adapter = new Adapter();
		setListAdapter(adapter);
		v = inflater.inflate(R.layout.fragment_queueoverview, container, false);

		lv = (ListView) v.findViewById(android.R.id.list);

		return v;
	}

	/**
	 * Attaches click listeners to the list
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		if (lv != null) {
			lv.setOnItemClickListener(itemClicked);
			lv.setOnItemLongClickListener(itemLongClicked);
		}
	}

	/**
	 * Inflates the options menu
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.savedlists_overview, menu);
	}

	/**
	 * When a row is clicked toggle its selection if a selection is active,
	 * otherwise navigate to the paged overview
	 */
	private AdapterView.OnItemClickListener itemClicked = new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			if (queuesSelected > 0) {
				Queue queue = Global.queues.get(position);
				queue.selected = !queue.selected;
				adapter.notifyDataSetChanged();

				if (queue.selected == true) {
					queuesSelected++;
				}
				else {
					queuesSelected--;
				}

				if (queuesSelected == 0) {
					if (actionMode != null) {
						actionMode.finish();
					}
				}
				else if (queuesSelected == 1) {
					// Keeps onDestroyActionMode from clearing the selection while the mode
					// restarts. The restart makes onCreateActionMode pick the single or multiple
					// menu for the new count.
					resetSelection = false;
					actionMode = getSherlockActivity().startActionMode(itemLongPressActionModeCallback);
					resetSelection = true;
				}
				else if (queuesSelected == 2) {
					// Same restart at two selections, which swaps the single-queue menu for the
					// multiple one. From three selections up the current menu already fits, so no
					// restart is needed.
					resetSelection = false;
					actionMode = getSherlockActivity().startActionMode(itemLongPressActionModeCallback);
					resetSelection = true;
				}
			}
			else {

				// With no viewPagerOverview, row positions map to pager pages shifted by one, so
				// row 0 opens page 1.
				if (SavedListsFragment.viewPagerOverview == null) {
					SavedListsFragment.viewPager.setCurrentItem(position + 1, true);
				}
				else {
					SavedListsFragment.viewPager.setCurrentItem(position, true);
				}
			}
		}
	};

	/**
	 * When a row is long pressed toggle its selection and open the ActionMode
	 */
	private AdapterView.OnItemLongClickListener itemLongClicked = new AdapterView.OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Positions beyond the queue list are not consumed, so the long press falls through as
			// unhandled.
			if (Global.queues.size() > position) {
				Queue queue = Global.queues.get(position);
				queue.selected = !queue.selected;
				adapter.notifyDataSetChanged();

				if (queue.selected == true) {
					queuesSelected++;
				}
				else {
					queuesSelected--;
				}

				if (queuesSelected == 0) {
					if (actionMode != null) {
						actionMode.finish();
					}
				}
				else if (queuesSelected <= 2) {
					// As with a tap, the mode restarts at one and at two selections, so it shows
					// the single or the multiple menu.
					resetSelection = false;
					actionMode = getSherlockActivity().startActionMode(itemLongPressActionModeCallback);
					resetSelection = true;
				}

				return true;
			}

			return false;
		}
	};

	/**
	 * When a row is longed pressed open the ActionMenu
	 */
	private ActionMode.Callback itemLongPressActionModeCallback = new ActionMode.Callback()
	{
		@Override
		public boolean onCreateActionMode(ActionMode actionMode, Menu menu)
		{
			MenuInflater inflater = actionMode.getMenuInflater();

			if (queuesSelected == 1) {
				inflater.inflate(R.menu.savedlists_queuelongpress, menu);
			}
			else {
				inflater.inflate(R.menu.savedlists_queuelongpress_multiple, menu);
			}
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode actionMode, Menu menu)
		{
			// False tells ActionMode the menu did not change.
			return false;
		}

		@Override
		public boolean onActionItemClicked(final ActionMode actionMode, MenuItem item)
		{
			int amount = Global.queues.size();

			switch (item.getItemId()) {
			// --------------------------[ EDIT QUEUE ]--------------------------
			case R.id.menu_edit:

				// Falls back to the list size when nothing is selected
				int queueNum = amount;

				// Only the first selected queue is edited. With none selected, queueNum stays
				// equal to the list size.
				for (int i = 0; i < amount; i++) {
					Queue queue = Global.queues.get(i);
					if (queue.selected) {
						queueNum = i;
						break;
					}
				}

				Intent intent = new Intent(getActivity(), EditQueueActivity.class);
				intent.putExtra("queueNumber", queueNum);
				startActivity(intent);
				actionMode.finish();

				return true;
				// ---------[ SYNC QUEUE TO QUEUE (SYNC WITH ACTIVITY) ]----------
			case R.id.menu_sync:

				Intent intentSync = new Intent(getActivity(), SyncWithActivity.class);

				// Sized by queuesSelected, so that count must equal the number of queues flagged
				// selected. A larger flag count would overrun the array.
				int[] queueNums = new int[queuesSelected];
				int selected = 0;

				for (int i = 0; i < amount; i++) {
					Queue queue = Global.queues.get(i);
					if (queue.selected) {
						queueNums[selected] = i;
						selected++;
					}
				}

				SyncWithActivity.queueNums = queueNums;

				startActivity(intentSync);
				actionMode.finish();

				return true;
				// ---------------------[ DISCARD QUEUE ]---------------------
			case R.id.menu_discard:

				// Created on the UI thread, so runnables posted to it run there after the worker
				// thread finishes.
				final Handler handler = new Handler();
				// The worker gathers the discarded queues; they leave the list on the UI thread.
				final ArrayList<Queue> discarded = new ArrayList<Queue>();
				final Context context = getActivity();

				Runnable work = new Runnable()
				{
					@Override
					public void run()
					{
						// Discards the selected queues, deleting them from
						// Google as well when linked
						PreferenceManager.getDefaultSharedPreferences(context);

						int last = Global.queues.size() - 1;

						for (int i = last; i > -1; i--) {
							Queue queue = Global.queues.get(i);
							if (queue.selected) {
								if (Global.googleLinked) {
									ListSyncer syncer = new ListSyncer(context, handler, queue, 3);
									syncer.start();
								}

								// Removes the stored file for the queue, named "queue_" plus its
								// id.
								context.deleteFile("queue_" + queue.id);

								discarded.add(queue);
							}
						}

						// View and action mode updates are posted back from the worker thread to
						// the UI thread.
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								Global.queues.removeAll(discarded);
								SavedListsFragment.viewPagerAdapter.notifyDataSetChanged();
								adapter.notifyDataSetChanged();
								// Forces the destroy callback to clear all flags and reset
								// queuesSelected to 0.
								resetSelection = true;
								actionMode.finish();
							}
						});
					}
				};

				Thread thread = new Thread(work);
				thread.start();

				return true;
			default:
				return false;
			}
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			// The static reference is cleared whenever any mode ends, so a non-null value means a
			// mode is showing.
			actionMode = null;

			// Only a deliberate end of the mode clears the selection. A restart consumes the false
			// flag and sets it back to true.
			if (resetSelection == true) {
				for (Queue queue : Global.queues) {
					queue.selected = false;
				}
				adapter.notifyDataSetChanged();
				queuesSelected = 0;
			}
			else {
				resetSelection = true;
			}
		}
	};

	/**
	 * When selecting an option from the menu, start the corresponding activity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		// Creates a "Add new queue" activity
		case R.id.menu_new:
			Intent intent = new Intent(getActivity(), AddQueueActivity.class);

			startActivity(intent);

			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Custom ArrayAdapter that displays queue names
	 */
	public class Adapter extends ArrayAdapter<Queue>
	{
		public Adapter()
		{
			// Backed directly by Global.queues, so list changes show after notifyDataSetChanged.
			super(getActivity(), R.layout.row_queueoverview, Global.queues);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;

			if (convertView == null) {
				// Create a new row
				convertView = View.inflate(getContext(), R.layout.row_queueoverview, null);

				// Create a holder
				holder = new ViewHolder();
				holder.textview_queueName = (TextView) convertView.findViewById(R.id.textview_topText);
				holder.textview_bottomText = (TextView) convertView.findViewById(R.id.textview_bottomText);
				holder.image_icon = (ImageView) convertView.findViewById(R.id.image_icon);
				holder.image_rightMark = (ImageView) convertView.findViewById(R.id.image_rightMark);

				// Store the holder with the row
				convertView.setTag(holder);
			}
			else {
				// This row has already been created, use the holder with the
				// view
				holder = (ViewHolder) convertView.getTag();
			}

			Queue queue = Global.queues.get(position);

			holder.textview_queueName.setText(queue.name);

			// If never synced before, display this text

			if (queue.getLastSynced() == 0) {
				holder.textview_bottomText.setText("Never synced before");
			}

			// If synced before, display the time of which the queue was synced
			else {
				holder.textview_bottomText.setText("Synced " + queue.getLastSyncedStringRelative());
			}

			// Set the icon, falling back to the launcher icon
			if (queue.icon != null) {
				holder.image_icon.setImageDrawable(queue.icon);
			}
			else {
				holder.image_icon.setImageResource(R.drawable.ic_launcher);
			}

			// Display background color when selected
			if (queue.selected) {
				// ARGB value with alpha 0x77, about 47% opaque, so the row stays readable.
				convertView.setBackgroundColor(0x7733b5e5);
			}
			else {
				// Transparent clears the highlight on recycled rows.
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}

			// Update rightmark
			if (holder.image_rightMark != null) {
				// Marks the row of the current pager page, which is shifted by one when there is
				// no viewPagerOverview.
				if (position + (SavedListsFragment.viewPagerOverview == null ? 1 : 0) == SavedListsFragment.viewPager.getCurrentItem()) {
					holder.image_rightMark.setVisibility(View.VISIBLE);
				}
				else {
					holder.image_rightMark.setVisibility(View.GONE);
				}
			}

			return convertView;
		}

		@Override
		public int getCount()
		{
			// The empty-list fade-in runs from getCount, so it needs lv set and lv to have an
			// empty view.
			if (Global.queues.size() == 0) {

				Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
				anim.setDuration(1000);
				lv.getEmptyView().setAnimation(anim);
			}

			return Global.queues.size();
		}
	}

	/**
	 * Holds the references to each view in the row.
	 */
	static class ViewHolder
	{
		TextView textview_queueName, textview_bottomText;
		ImageView image_icon, image_rightMark;
	}
}
