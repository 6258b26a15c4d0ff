/*
 * Full-window activity for choosing which apps belong to the real-time sync queue and where that
 * queue is uploaded. Edits go into Global.tempQueue, a copy of RealTimeSyncFragment.queue's items.
 * The list shows Global.applications and toggles each row's selected flag along with the matching
 * queue entry. setSelectedItems places queued apps with no match in the app list under a "Not
 * Installed" separator at the top. Saving makes tempQueue the live queue, then a worker thread
 * stores the destination, a colon-delimited package list and a serialized copy of the queue.
 */
package com.lantavan.DataSync.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.Log;
import com.lantavan.DataSync.Objects.ApplicationData;
import com.lantavan.DataSync.Objects.Queue;
import com.lantavan.DataSync.Objects.QueueItem;
import com.lantavan.DataSync.beta.R;
import com.lantavan.DataSync.fragments.RealTimeSyncFragment;
import com.lantavan.DataSync.getters.GetApps;
import com.lantavan.DataSync.utils.ConvertUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class EditRealTimeSyncDialog extends SherlockListActivity  {
    public static Adapter adapter;
    
	/**
	 * Set on resume and cleared on pause, so it is true only while this screen is in the
	 * foreground.
	 */
	public static boolean isShowing = false;
    /**
     * Static, so it keeps its value across openings of the screen. It only guards the empty-list
     * case in setSelectedItems.
     */
    private static boolean addedSeparator = false;
    private Spinner spinner_destination;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        
        setContentView(R.layout.dialog_editrealtime);
        
        ConvertUtils.clearSelections();
		Log.i("RealTimeSyncItems: " + RealTimeSyncFragment.queue.items.size());
		
        // Edits go into a new list, so the live queue is untouched until Save. If copying throws,
        // tempQueue keeps whatever items its constructor gave it.
        Global.tempQueue = new Queue(getString(R.string.list_realtime_sync), true, false);
		try {
			Global.tempQueue.items = new ArrayList<QueueItem>(RealTimeSyncFragment.queue.items);
		} catch (Exception e) {
		}
        
        // Runs before the adapter here is created. Any selected flags set now are read by the
        // adapter built next.
        startGatherers();
        
        adapter = new Adapter();
        this.setListAdapter(adapter);
        this.getListView().setOnItemClickListener(onListClicked);
        
        ImageButton button_save = (ImageButton) this.findViewById(R.id.button_save);
        button_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveRealTimeQueue();
			}
		});
        
        spinner_destination = (Spinner) findViewById(R.id.spinner_destination);
        setupSpinnerDestinations();

		// Copies the current window attributes and widens them to full width and height.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	    lp.copyFrom(getWindow().getAttributes());
	    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
	    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
	    getWindow().setAttributes(lp);
    }
    
    private AdapterView.OnItemClickListener onListClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                long id) {
            // Positions index straight into Global.applications, the same list that backs the
            // adapter.
            ApplicationData currentData = Global.applications.get(position);

            // A separator click inverts each app below it individually, up to the next separator.
            // If A is selected and B is not, A is deselected and removed from tempQueue, while B
            // is selected and added.
            if(currentData.separator != null) {
                // toggle every item up to the next separator
                int size = Global.applications.size();
                for(int i = position + 1; i < size; i++) {
                    ApplicationData appData = Global.applications.get(i);
                    if(appData.separator != null) {
                        break;
                    } else if(appData.selected) {
                        appData.selected = false;

                        // Matching uses both package name and label. Breaking right after remove
                        // stops the for-each from iterating the changed list.
                        for(QueueItem existingItem : Global.tempQueue.items) { // look for item
                            if(existingItem.application.packageName.equals(appData.packageName) &&
                                    existingItem.application.packageLabel.equals(appData.packageLabel)) {
                                Global.tempQueue.items.remove(existingItem);
                                break;
                            }
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                    	appData.selected = true;
                        adapter.notifyDataSetChanged();
                        Global.tempQueue.items.add(new QueueItem(appData));
                    }
                }
            } else if(currentData.selected) {
                currentData.selected = false;

                adapter.notifyDataSetChanged();

                // Removes only the first matching entry.
                for(int i = 0; i < Global.tempQueue.items.size(); i++) {
                    QueueItem currentItem = Global.tempQueue.items.get(i);
                    if(currentItem.application.packageName.equals(currentData.packageName) &&
                            currentItem.application.packageLabel.equals(currentData.packageLabel)) {
                        Global.tempQueue.items.remove(i);
                        break;
                    }
                }
            } else {
                currentData.selected = true;
                
                adapter.notifyDataSetChanged();
                
                // No check for an existing entry is made, so adding relies on the selected flag
                // mirroring the queue.
                Global.tempQueue.items.add(new QueueItem(currentData));
            }
        }
    };
    
	private void startGatherers() {
		// With no apps loaded yet, GetApps loads them on its own thread. Otherwise selections are
		// marked now.
		if(Global.applications.size() == 0) {
			Thread thread = new GetApps(this);
			thread.start();
		} else {
			setSelectedItems();
		}
	}
	
	/**
	 * Reads the live queue, not tempQueue, so it marks what was last saved.
	 */
	public static void setSelectedItems() {
		for(QueueItem currentItem : RealTimeSyncFragment.queue.items) {
			if(currentItem.application != null) {
				boolean appFound = false;
				// Marks every matching app, not just the first.
				for(ApplicationData currentData : Global.applications) {
					if(currentItem.application.packageName.equals(currentData.packageName) && 
							currentItem.application.packageLabel.equals(currentData.packageLabel)) {
						appFound = true;
						currentData.selected = true;
						if(adapter != null) adapter.notifyDataSetChanged();
					}
				}
				if(!appFound) {
					// queued apps that are no longer installed go under a separator at the top
					try {
						// get(0) throws on an empty list. The catch then adds the separator, and
						// addedSeparator stops it being added twice.
						if(!"Not Installed".equals(Global.applications.get(0).separator)) {
							Global.applications.add(0, new ApplicationData("Not Installed"));
							addedSeparator = true;
						}
					} catch(IndexOutOfBoundsException e) {
						if(!addedSeparator) {
							Global.applications.add(0, new ApplicationData("Not Installed"));
							addedSeparator = true;
						}
					}
					currentItem.application.selected = true;
					// Index 1 puts each missing app right under the separator, so later ones sit
					// above earlier ones: queued X then Y gives [Not Installed, Y, X, ...].
					Global.applications.add(1, currentItem.application);
				}
			}
		}
		if(adapter != null) adapter.notifyDataSetChanged();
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
    
    private void setupSpinnerDestinations() {
    	ArrayList<String> destinations = new ArrayList<String>();
    	
    	// Always 0, so the first linked destination is preselected.
    	int spinnerPosition = 0;
    	
    	// Only linked services are listed, in the order Drive, Dropbox, Box, FTP.
    	if(Global.googleLinked) {
    		destinations.add(getString(R.string.destination_drive));
    	}
    	if(Global.dropboxLinked) {
    		destinations.add(getString(R.string.destination_dropbox));
    	}
    	if(Global.boxLinked) {
    		destinations.add(getString(R.string.destination_box));
    	}
    	if(Global.ftpLinked) {
    		destinations.add(getString(R.string.destination_ftp));
    	}
    	
        ArrayAdapter<String> spinner_destination_adapter = 
				new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line , destinations);
        spinner_destination.setAdapter(spinner_destination_adapter);
        spinner_destination.setSelection(spinnerPosition);
    }
    
    private void saveRealTimeQueue() {
    	// Assigns the same object, so tempQueue and the fragment's queue are shared after saving.
    	RealTimeSyncFragment.queue = Global.tempQueue;
    	if(RealTimeSyncFragment.adapter != null) {
    		RealTimeSyncFragment.adapter.notifyDataSetChanged();
    	}
  	
    	final Context context = getApplicationContext();
    	
    	Runnable run = new Runnable() {
			@Override
			public void run() {
		    	// "null" when no cloud is linked (an empty spinner): no destination is stored then
		    	String selectedString = String.valueOf(spinner_destination.getSelectedItem());
		    	// Maps the shown label back to a fixed key stored as realTimeDestination.
		    	if(selectedString.equals(getString(R.string.destination_drive))) {
		    		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("realTimeDestination", "drive").commit();
		    	} else if(selectedString.equals(getString(R.string.destination_dropbox))) {
		    		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("realTimeDestination", "dropbox").commit();
		    	} else if(selectedString.equals(getString(R.string.destination_box))) {
		    		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("realTimeDestination", "box").commit();
		    	} else if(selectedString.equals(getString(R.string.destination_ftp))) {
		    		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("realTimeDestination", "ftp").commit();
		    	}
		    	
		    	String packageNames = "";
				for(QueueItem currentItem : Global.tempQueue.items) {
					// Each name is wrapped in colons: packages a and b give ":a::b:". A search for
					// ":a:" therefore cannot hit part of a longer name.
					packageNames += ":" + currentItem.application.packageName + ":";
				}
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("realtimepackages", packageNames);
				edit.commit();
					
				try {
					// ObjectOutputStream needs Queue and everything it holds to be Serializable.
					// Otherwise writeObject throws, and the IOException branch logs it.
					FileOutputStream fOut = context.openFileOutput("realtimequeue", MODE_PRIVATE);
					ObjectOutputStream oOut = new ObjectOutputStream(fOut);
					oOut.writeObject(Global.tempQueue);
					oOut.close();
				} catch (FileNotFoundException e) {
					Log.printStackTrace(e);
				} catch (IOException e) {
					Log.printStackTrace(e);
				}
			}
		};
		
		(new Thread(run)).start();
		finish();
    }
    
    public class Adapter extends ArrayAdapter<ApplicationData> {
        private LayoutInflater inflater = LayoutInflater.from(EditRealTimeSyncDialog.this);
        
        public Adapter() {
            super(EditRealTimeSyncDialog.this, R.layout.row_applicationlist, Global.applications);
        }
        
        @Override
        public int getItemViewType(int position) {
            ApplicationData application = Global.applications.get(position);
            // Type 0 is an app row and type 1 a separator. This matches getViewTypeCount's 2, so
            // recycled views come back with the right layout.
            return (application.separator == null ? 0 : 1);
        }
        
        @Override
        public int getViewTypeCount () {
            return 2;
        }
        
        @Override
        public int getCount() {
            return Global.applications.size();
        }
        
        @Override
        public ApplicationData getItem(int position){
            return Global.applications.get(position);
        }
        
        @Override
        public long getItemId(int position){
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {  
            ApplicationData application = Global.applications.get(position);
            ViewHolder holder;
            
            if (convertView == null) {
                holder = new ViewHolder();
                switch(getItemViewType(position)) {
                    case 0:
                        convertView = inflater.inflate(R.layout.row_applicationlist, null);
                        holder.packageLabel = (TextView) convertView.findViewById(R.id.textview_packageLabel);
                        holder.appIcon = (ImageView) convertView.findViewById(R.id.image_appIcon);
                        // Looked up for app rows too, though only separator rows get separator
                        // text below.
                        holder.separator = (TextView) convertView.findViewById(R.id.separator);
                        convertView.setTag(holder);
                        break;
                    case 1:
                        convertView = inflater.inflate(R.layout.row_separator, null);
                        holder.separator = (TextView) convertView.findViewById(R.id.separator);
                        convertView.setTag(holder);
                        break;
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            if(application.separator != null) {
                holder.separator.setText(application.separator);
            } else {
                holder.packageLabel.setText(application.packageLabel);
                holder.appIcon.setImageDrawable(application.getIcon());
                // Both branches set a colour because recycled rows keep their previous one.
                // 0x7733b5e5 has alpha 0x77, so the highlight is translucent.
                if(application.selected){
                	convertView.setBackgroundColor(0x7733b5e5);
                } else {
                    convertView.setBackgroundColor(0x00000000);
                }
            }
            return convertView;
        }
    }
    
    /**
     * Caches row subviews so getView skips findViewById on recycled rows.
     */
    static class ViewHolder {
        TextView packageLabel;
        ImageView appIcon;
        TextView separator;
    }
}
