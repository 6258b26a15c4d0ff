package com.lantavan.DataSync.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.Objects.ApplicationData;
import com.lantavan.DataSync.Objects.QueueItem;
import com.lantavan.DataSync.beta.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Lists Global.applications with separator entries as section headers; selecting an app also adds
 * it to Global.tempQueue.
 */
public class ApplicationListFragment extends SherlockFragment
{
	/**
	 * Static, so later views in the same activity reuse it; as an inner class it keeps the
	 * fragment and activity it was built with, so a new activity (e.g. after a rotation) builds
	 * its own.
	 */
	public static Adapter adapter;
	
	/** The list sections, these come from the separators in the list */
	private static String[] listSections = new String[0];
	/** These are sections combined with their list index */
	private static HashMap<String, Integer> listAlphaIndex;
	
	/**
	 * Creates and returns the list for choosing applications
	 * that will be backed up. This handles both applications and separators,
	 * with separators being the sections.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		if(container == null)
		{
			// With no container there is nothing to attach to, so no view is made.
			return null;
		}
		
		if(adapter == null || adapter.getContext() != getActivity())
		{
			adapter = new Adapter();
		}
		
		View rootView = inflater.inflate(R.layout.list_fastscroll, container, false);
        ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onListClicked);
        
        return rootView;
	}
	
	/** 
	 * updateSections sets up the fast scrolling sections from the separators in the given list.
	 */
	public static void updateSections(ArrayList<ApplicationData> source)
	{
		// Must be rerun whenever the list changes, or fast scroll jumps to stale positions. For
		// separators "a" at 0 and "B" at 5, sections are ["A","B"] and the index is {A=0, B=5}.
		listAlphaIndex = new HashMap<String, Integer>(source.size());
		
		ArrayList<String> sectionsList = new ArrayList<String>(27);
		for(int i=0; i<source.size(); i++)
		{
			ApplicationData currentApplication = source.get(i);
			
			if(currentApplication.separator != null)
			{
				// A fixed locale keeps the uppercasing the same on every device. Two separators
				// that uppercase alike keep the later position here but both appear in the
				// sections array.
				listAlphaIndex.put(currentApplication.separator.toUpperCase(Locale.UK), i);
				sectionsList.add(currentApplication.separator.toUpperCase(Locale.UK));
			}
		}
		
		listSections = sectionsList.toArray(new String[sectionsList.size()]);
	}
	
	public class Adapter extends ArrayAdapter<ApplicationData> implements SectionIndexer
	{
		private LayoutInflater inflater = LayoutInflater.from(getActivity());
		
		public Adapter()
		{
			super(getActivity(), R.layout.row_applicationlist, Global.applications);
		}
		
		@Override
		public int getItemViewType(int position)
		{
			ApplicationData application = Global.applications.get(position);
			// 0 is an app row and 1 a separator row; this must stay within getViewTypeCount so
			// recycled views come back with the matching layout and holder fields.
			return application.separator == null ? 0 : 1;
		}
		
		@Override
		public int getViewTypeCount()
		{
			return 2;
		}
		
		/** getView is the important one, this gets and returns the crucial elements - the list views */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// We niceten up our code using the view holder helper class for listviews
			ViewHolder holder;
			
			ApplicationData application = Global.applications.get(position);
			
			if(convertView == null)
			{
				holder = new ViewHolder();
				
				switch(getItemViewType(position))
				{
					case 0: // Normal
						convertView = inflater.inflate(R.layout.row_applicationlist, null);
						holder.packageLabel = (TextView) convertView.findViewById(R.id.textview_packageLabel);
						holder.appIcon = (ImageView) convertView.findViewById(R.id.image_appIcon);
						holder.separator = (TextView) convertView.findViewById(R.id.separator);
						break;
					case 1: // Separator
						convertView = inflater.inflate(R.layout.row_separator, null);
						holder.separator = (TextView) convertView.findViewById(R.id.separator);
						break;
				}
				
				convertView.setTag(holder);
			} else
			{ // Holder is here to cut the need to do findViewById which is a common performance problem
				holder = (ViewHolder) convertView.getTag();
			}
			
			if(application.separator != null)
			{
				holder.separator.setText(application.separator);
			} else
			{
				holder.packageLabel.setText(application.packageLabel);
				holder.appIcon.setImageDrawable(application.getIcon());
					
				if(application.selected)
				{
					// Translucent blue for selected rows; the transparent branch is needed because
					// a recycled row keeps its old background.
					convertView.setBackgroundColor(0x7733B5E5);
				} else
				{
					convertView.setBackgroundColor(0x00000000);
				}
			}
			
			return convertView;
		}

		@Override
		public int getPositionForSection(int section)
		{
			int position = 0;
			
			try
			{
				// Any failure, such as a section out of range or no index built yet, falls back to
				// the top of the list.
				position = listAlphaIndex.get(listSections[section]);
			} catch(Exception e)
			{
			}
			
			return position;
		}
		
		@Override
		public int getSectionForPosition(int position)
		{
			int returnedSection = 0;
			
			// Iterate the sections array
			for(int i = listSections.length - 1; i >= 0; i--)
			{
				// Picks the last section whose separator lies at or before the position. With
				// separators at 0 and 5, position 4 gives section 0 and position 5 gives section
				// 1.
				if(position >= listAlphaIndex.get(listSections[i]))
				{
					returnedSection = i;
					break;
				}
			}
			
			return returnedSection;
		}
		
		@Override
		public Object[] getSections()
		{
			return listSections;
		}
	}
	
	/** onListClicked toggles the selection of the clicked application, or of every application
	 * in the section when a separator is clicked. */
	private AdapterView.OnItemClickListener onListClicked = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			ApplicationData currentData = Global.applications.get(position);
			if(currentData.separator != null)
			{
				// Each app in the section is toggled on its own, so in a partly selected section
				// the selected ones are deselected and the others selected.
				selectAllForSection(position);
			} else
			{
				if(currentData.selected)
				{
					deselectApp(currentData);
				} else
				{
					selectApp(currentData);
				}
			}
			if(adapter != null)
				adapter.notifyDataSetChanged();
		}
	};
	
	private void selectAllForSection(int position)
	{
		// Toggle every application after the separator up to the next separator
		int size = Global.applications.size();
		for(int j = position+1; j < size; j++)
		{
			ApplicationData appData = Global.applications.get(j);
			if(appData.separator == null)
			{
				if(appData.selected)
				{
					deselectApp(appData);
				} else
				{
					selectApp(appData);
				}
			} else
				break;
		}
	}
	
	private void selectApp(ApplicationData currentData)
	{
		currentData.selected = true;
		
		// The selected flag and the queue entry are changed together so the list and the queue
		// agree.
		Global.tempQueue.items.add(new QueueItem(currentData));
	}
	
	private void deselectApp(ApplicationData currentData)
	{
		currentData.selected = false;
		
		int size = Global.tempQueue.items.size();
		for(int j = 0; j < size; j++)
		{
			ApplicationData currentItem = Global.tempQueue.items.get(j).application;
			
			// Queue entries are matched by package name and label; file entries hold no application
			if(currentItem != null && currentItem.packageName.equals(currentData.packageName))
			{
				if(currentItem.packageLabel.equals(currentData.packageLabel))
				{
					// Only the first match is removed; breaking straight away keeps the loop from
					// running past the size read before the removal.
					Global.tempQueue.items.remove(j);
					break;
				}
			}
		}
	}
	
	/**
	 * This is the view holder class - is faster than doing findViewById all over again.
	 */
	static class ViewHolder
	{
		ImageView appIcon;
		TextView packageLabel;
		TextView separator;
	}
}
