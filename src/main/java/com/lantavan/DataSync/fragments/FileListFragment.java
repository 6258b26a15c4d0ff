package com.lantavan.DataSync.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.Objects.FileData;
import com.lantavan.DataSync.Objects.QueueItem;
import com.lantavan.DataSync.beta.R;
import com.lantavan.DataSync.getters.GetFiles;

/**
 * File and folder browser over Global.files; selected entries are mirrored in Global.tempQueue.
 */
public class FileListFragment extends SherlockListFragment
{
	/**
	 * Static, so the adapter survives new views and keeps the activity it was first built with.
	 */
	public static Adapter adapter;
	
	/**
	 * Creates and returns the list for choosing files and folders to
	 * be backed up.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Keeps this fragment instance across configuration changes.
		setRetainInstance(true);
		
		if(container == null)
		{
			return null;
		}
		
		if(adapter == null)
		{
			adapter = new Adapter();
		}
        
        setListAdapter(adapter);
        
        return inflater.inflate(R.layout.list_fastscroll, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// getListView needs the view from onCreateView, so the listeners are set here rather than
		// there.
		ListView lv = getListView();
		lv.setOnItemClickListener(listClicked);
		lv.setOnItemLongClickListener(listLongClicked);
	}
	
	public class Adapter extends ArrayAdapter<FileData>
	{
		private LayoutInflater inflater = LayoutInflater.from(getActivity());
		
		public Adapter()
		{
			super(getActivity(), R.layout.row_filelist, Global.files);
		}
		
		@Override
		public int getItemViewType(int position)
		{
			FileData file = Global.files.get(position);
			
			return file.separator == null ? 0 : 1;
		}
		
		@Override
		public int getViewTypeCount()
		{
			return 2;
		}
		
		@Override
		public int getCount()
		{
			// Reads Global.files directly so the count always follows the shared list.
			return Global.files.size();
		}
		
		@Override
		public FileData getItem(int position)
		{
			return Global.files.get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			// Positions double as ids, so ids change whenever the list is reloaded.
			return position;
		}
		
		/** getView is the important one, this gets and returns the crucial elements - the list views */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			FileData file = Global.files.get(position);
			if(convertView == null)
			{
				holder = new ViewHolder();
				
				switch(getItemViewType(position))
				{
					case 0:
						convertView = inflater.inflate(R.layout.row_filelist, null);
						holder.fileIcon = (ImageView) convertView.findViewById(R.id.image_fileIcon);
						holder.fileName = (TextView) convertView.findViewById(R.id.textview_fileName);
						break;
					case 1:
						convertView = inflater.inflate(R.layout.row_separator, null);
						holder.separator = (TextView) convertView.findViewById(R.id.separator);
						break;
				}
				
				convertView.setTag(holder);
			} else
			{ // Holder is here to cut the need to do findViewById which is a common performance problem
				holder = (ViewHolder) convertView.getTag();
			}
			
			if(file.separator != null)
			{
				holder.separator.setText(file.separator);
				
			} else
			{
				if(file.isUp)
				{
					holder.fileIcon.setImageDrawable(file.icon);
					holder.fileName.setText("..");
				} else if(file.file != null)
				{ // Take care of normal files (and folders)
					holder.fileIcon.setImageDrawable(file.icon);
					holder.fileName.setText(file.file.getName());
				} else if(file.specialType != -1)
				{
					// Only the four special types are drawn; any other value leaves whatever a
					// recycled row showed before.
					switch(file.specialType)
					{
						case FileData.SPECIAL_NOCLOUD:
							holder.fileName.setText(R.string.separator_noclouds);
							holder.fileIcon.setImageResource(R.drawable.ic_dropbox);
							break;
						case FileData.SPECIAL_DROPBOX_ROOT:
							holder.fileName.setText(R.string.destination_dropbox);
							holder.fileIcon.setImageResource(R.drawable.ic_dropbox);
							break;
						case FileData.SPECIAL_BOX_ROOT:
							holder.fileName.setText(R.string.destination_box);
							holder.fileIcon.setImageResource(R.drawable.ic_box);
							break;
						case FileData.SPECIAL_FTP_ROOT:
							holder.fileName.setText(R.string.destination_ftp);
							holder.fileIcon.setImageResource(R.drawable.ic_ftp);
							break;
					}
				}
				
				if(file.selected)
				{
					// Recycled rows keep their old background, so both branches must set it.
					convertView.setBackgroundColor(0x7733B5E5);
				} else
				{
					convertView.setBackgroundColor(0x00000000);
				}
			}
			
			return convertView;
		}
	}
	
	/** listClicked is what happens when a list item is clicked - this will either toggle the selection of a file,
	 * deselect a selected item, or open the clicked directory. */
	private AdapterView.OnItemClickListener listClicked = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			FileData currentData = Global.files.get(position);
			if(currentData.separator == null)
			{
				if(currentData.file != null)
				{
					// A tap selects only plain files and deselects anything already selected; an
					// unselected folder or the up entry is opened instead.
					if((!currentData.isDirectory && !currentData.isUp) || currentData.selected)
					{
						
						if(currentData.selected)
						{ // Remove the matching queue item if the data is already selected
							int size = Global.tempQueue.items.size();
							for(int j = 0; j < size; j++)
							{
								QueueItem currentItem = Global.tempQueue.items.get(j);
								if(currentItem.file != null)
								{
									// Only the first matching queue item is removed; the break
									// keeps the index loop valid after the list shrinks.
									if(currentItem.file.equals(currentData))
									{
										Global.tempQueue.items.remove(j);
										break;
									}
								}
							}
							currentData.selected = false;
							adapter.notifyDataSetChanged();
							return;
						}
						
						// Select the file
						currentData.selected = true;
						adapter.notifyDataSetChanged();
						Global.tempQueue.items.add(new QueueItem(currentData));
					} else if(currentData.file.getPath().equals("/mnt"))
					{ // Going up to /mnt lists the storage roots again
						new GetFiles(getActivity(), null).start();
					} else
					{
						new GetFiles(getActivity(), currentData).start();
					}
				} else
				{
					// Entries without a file are storage roots, open them
					new GetFiles(getActivity(), currentData).start();
				}
			}
		}
	};
	
	/** Long clicking toggles the selection of a file or folder without opening it */
	private AdapterView.OnItemLongClickListener listLongClicked = new AdapterView.OnItemLongClickListener()
	{
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
			FileData currentData = Global.files.get(position);
			if(currentData.separator == null)
			{
				if(currentData.file == null)
				{ // Entries without a file can't be selected
					// Returning false leaves the long press unconsumed.
					return false;
				}
				
				if(currentData.selected)
				{//Search for queue items if they are already selected
					int size = Global.tempQueue.items.size();
					for(int j = 0; j < size; j++)
					{
						QueueItem currentItem = Global.tempQueue.items.get(j);
						if(currentItem.file != null)
						{
							if(currentItem.file.equals(currentData))
							{
								Global.tempQueue.items.remove(j);
								break;
							}
						}
					}
					
					currentData.selected = false;
					
					adapter.notifyDataSetChanged();
					
					// Returning true consumes the long press, so the normal tap handler does not
					// also run.
					return true;
				}
				
				// Select them
				currentData.selected = true;
				
				adapter.notifyDataSetChanged();
				
				Global.tempQueue.items.add(new QueueItem(currentData));
				
				return true;
			}
			
			return false;
		}
	};
	
	static class ViewHolder
	{
		ImageView fileIcon;
		TextView fileName;
		TextView separator;
	}
}
