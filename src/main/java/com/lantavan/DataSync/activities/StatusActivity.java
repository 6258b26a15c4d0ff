/*
 * Shows sync progress: a list of per-item status rows read from Global.statusItems, a status line,
 * a done/total counter, a speed chart and a cancel button. The text views, adapter, chart objects
 * and series are public static, so other classes can reach them without an instance, and isShowing
 * is true only between onResume and onPause. When no sync is running, onCreate loads the last
 * saved status list from the "lastsync" file on a background thread. Tapping an application row in
 * state 15, 16 or 17 opens the matching dialog for that application.
 */
package com.lantavan.DataSync.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.devspark.appmsg.AppMsg;
import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.Log;
import com.lantavan.DataSync.Objects.ApplicationData;
import com.lantavan.DataSync.Objects.FileData;
import com.lantavan.DataSync.Objects.StatusPageItem;
import com.lantavan.DataSync.beta.R;
import com.lantavan.DataSync.dialogs.AskAPKTaskDialog;
import com.lantavan.DataSync.dialogs.AskDirectionDialog;
import com.lantavan.DataSync.dialogs.AskSizeLimitDialog;
import com.lantavan.DataSync.syncers.SyncService;
import com.lantavan.DataSync.syncers.SyncStarter;
import com.lantavan.DataSync.utils.ConvertUtils;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class StatusActivity extends Activity {
	
	public static boolean isShowing = false;
	
	public static Adapter adapter;
	private ListView lv;
	
	public static TextView text_status;
	public static TextView text_appsDone;
	
	public static GraphicalView chartView;
	public static XYSeries series;
	public static XYMultipleSeriesDataset data;
	public static XYMultipleSeriesRenderer renderer;
	private static XYSeriesRenderer currentRenderer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_status);
		
		// Skipped while SyncStarter reports a running sync; the loader itself also does nothing
		// when Global.statusItems is already set.
		if (!SyncStarter.isRunning)
			loadLastSync();
		
		lv = (ListView) findViewById(R.id.listview);
		
		adapter = new Adapter();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(itemClicked);
		
		// Copies the current window attributes and only widens width and height to fill the
		// screen, keeping every other attribute.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
	    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
	    getWindow().setAttributes(lp);
	    
	    text_status = (TextView) findViewById(R.id.textview_status);
	    text_status.setText(SyncService.statusText);
	    
	    text_appsDone = (TextView) findViewById(R.id.textview_stats_appsDone);
	    text_appsDone.setText(Global.itemsDone + "/" + Global.itemsSyncing);
	    
	    setupButtons();
	    setupGraph();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    isShowing = true;
	    
	    NotificationManager man = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    // Bringing this screen to the front cancels the sync notification.
	    man.cancel(SyncService.SYNC_NOTIFICATION);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		isShowing = false;
	}
	
	private void loadLastSync() {
		// The Handler is created on the UI thread in onCreate, so the posted runnables change
		// Global.statusItems and call the adapter there rather than on the loader thread. They
		// cannot run until onCreate returns, and by then adapter has been assigned.
		final Handler handler = new Handler();
		
		Runnable run = new Runnable() {
			public void run() {
				if (Global.statusItems == null) {
					try {
						FileInputStream fIn = StatusActivity.this.openFileInput("lastsync");
						ObjectInputStream oIn = new ObjectInputStream(fIn);
						
						// Expects a serialized ArrayList of StatusPageItem. Any failure, such as a
						// missing file or unreadable data, goes to the catch and installs an empty
						// list, so later calls skip the file.
						final ArrayList<StatusPageItem> tempList = (ArrayList<StatusPageItem>) oIn.readObject();
						oIn.close();
						
						handler.post(new Runnable() {
							public void run() {
								Global.statusItems = tempList;
								adapter.notifyDataSetChanged();
							}
						});
					} catch (Exception e) {
						handler.post(new Runnable() {
							public void run() {
								Global.statusItems = new ArrayList<StatusPageItem>();
								adapter.notifyDataSetChanged();
							}
						});
					}
				}
			}
		};
		new Thread(run).start();
	}
	
	private void setupGraph() {
		renderer = new XYMultipleSeriesRenderer();
		renderer.setBackgroundColor(getResources().getColor(R.color.holo_blue_pressed));
		renderer.setMargins(new int[] {0, 0, 0, 0});
		
		renderer.setShowAxes(false);
		renderer.setShowLabels(false);
		renderer.setShowLegend(false);
		renderer.setShowGrid(false);
		renderer.setShowCustomTextGrid(false);
		// The X axis is capped at 150 and Y starts at 0; axes, labels, legend and grid are hidden,
		// leaving only the white line on the blue background.
		renderer.setXAxisMax(150);
		renderer.setYAxisMin(0);
		
		currentRenderer = new XYSeriesRenderer();
		currentRenderer.setDisplayChartValues(false);
		currentRenderer.setColor(getResources().getColor(android.R.color.white));
		renderer.addSeriesRenderer(0, currentRenderer);
		
		data = new XYMultipleSeriesDataset();
		
		// The static series is reused when it exists, so points from earlier opens of this screen
		// stay on the chart; the 0.3 below sets how strongly the cube line is smoothed.
		if (series == null)
			series = new XYSeries("Speed");
		data.addSeries(series);
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.speedGraph);
		
		chartView = ChartFactory.getCubeLineChartView(this, data, renderer, 0.3f);
		layout.addView(chartView);
	}
	
	private void setupButtons() {
		ImageButton btnCancel = (ImageButton) findViewById(R.id.button_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ConvertUtils.showMessage(StatusActivity.this,
						"Canceling sync", AppMsg.STYLE_INFO);
				Log.i("Requested cancel");
				// Only sets SyncStarter.requestedCancel; nothing here stops the sync directly.
				SyncStarter.requestedCancel = true;
			}
		});
	}
	
	static class ViewHolder {
		ImageView image_icon;
		TextView textview_itemName;
		TextView textview_status;
		TextView separator;
	}
	
	// Status codes 15, 16 and 17 mean the item is waiting for user input
	private AdapterView.OnItemClickListener itemClicked = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Rows whose application is null ignore taps.
			StatusPageItem sItem = Global.statusItems.get(position);
			if (sItem.application != null) {
				if (sItem.statusShort == 15) {
					new AskDirectionDialog().show(StatusActivity.this, sItem.application, true);
				} else if (sItem.statusShort == 16) {
					new AskAPKTaskDialog().show(StatusActivity.this, sItem.application);
				} else if (sItem.statusShort == 17) {
					new AskSizeLimitDialog().show(StatusActivity.this, sItem.application);
				}
			}
		}
	};
	
	public class Adapter extends BaseAdapter {

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
		    // A new row caches its four views in a ViewHolder stored as the tag, and a recycled
		    // row reads them back from the tag instead of looking them up again.
		    if (convertView == null) {
		    	convertView = View.inflate(StatusActivity.this, R.layout.row_statusactivity, null);
		    
		        holder = new ViewHolder();
		        holder.image_icon = (ImageView) convertView.findViewById(R.id.image_icon);
		        holder.textview_itemName = (TextView) convertView.findViewById(R.id.textview_itemName);
		        holder.textview_status = (TextView) convertView.findViewById(R.id.textview_status);
		        holder.separator = (TextView) convertView.findViewById(R.id.separator);
		        
		        convertView.setTag(holder);
		    } else {
		        holder = (ViewHolder) convertView.getTag();
		    }
		    
		    // A position past the end of Global.statusItems throws IndexOutOfBoundsException,
		    // which is swallowed, so the row is returned as it was.
		    try {
		    	StatusPageItem sItem = Global.statusItems.get(position);
		    	
		    	// Separator rows show only the separator text. Visibility of every view is set on
		    	// each call because a recycled row may have been the other kind.
		    	if (sItem.separator != null) {
		    		holder.separator.setText(sItem.separator);
		    		holder.separator.setVisibility(View.VISIBLE);
		    		holder.textview_itemName.setVisibility(View.GONE);
		    		holder.textview_status.setVisibility(View.GONE);
		    		holder.image_icon.setVisibility(View.GONE);
		    		convertView.setBackgroundColor(Color.TRANSPARENT);
		    	} else {
		    		holder.separator.setVisibility(View.GONE);
		    		holder.textview_itemName.setVisibility(View.VISIBLE);
		    		holder.textview_status.setVisibility(View.VISIBLE);
		    		holder.image_icon.setVisibility(View.VISIBLE);
		    		
			    	if (sItem.application != null) {
				    	ApplicationData item = sItem.application;
				    	holder.image_icon.setImageDrawable(item.getIcon());
				    	holder.textview_itemName.setText(item.packageLabel);
				    	
				    	if (sItem.statusShort == 15
				    			|| sItem.statusShort == 16
				    			|| sItem.statusShort == 17) {
				    		// 0x11000000 is black at low alpha, a faint shade marking rows that
				    		// are waiting for the user.
				    		convertView.setBackgroundColor(0x11000000);
				    	} else {
				    		convertView.setBackgroundColor(Color.TRANSPARENT);
				    	}
			    	} else {
			    		FileData fItem = sItem.file;
			    		convertView.setBackgroundColor(Color.TRANSPARENT);
			    		
			    		// When the file is null, the icon and name keep whatever the recycled row
			    		// showed; only the status text below is set.
			    		if (fItem.file != null) {
				    		holder.image_icon.setImageDrawable(fItem.icon);
				    		holder.textview_itemName.setText(fItem.file.getName());
			    		}
			    	}
			    	holder.textview_status.setText(sItem.status);
		    	}
		    } catch (IndexOutOfBoundsException ex) {
		    }
		    
		    return convertView;
		}

		@Override
		public int getCount() {
			// Reports zero rows while the list is still null, before loadLastSync or a sync has
			// filled it.
			if (Global.statusItems == null)
				return 0;
			return Global.statusItems.size();
		}

		public Object getItem(int position) {
			return Global.statusItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
	}
	
}
