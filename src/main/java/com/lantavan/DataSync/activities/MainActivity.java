/*
 * Hosts the app's main screen. On creation it loads stored settings into Global, shows the welcome
 * or changelog dialog, restores the current page, builds the action-bar navigation, starts
 * Bluetooth and loads saved lists on background threads. Navigation replaces the mainFragment
 * container with one of three fragments, and each open method records the page index so
 * onSaveInstanceState can keep it across recreation. Three receivers are registered in onStart and
 * removed in onStop: one follows Wi-Fi (starting the multicast listener and Wi-Fi server), one
 * follows Bluetooth state and discovery, and one takes licence results from the separate key
 * package, which getPlus asks to validate on every resume. Most state is shared through static
 * fields of Global, Connector and the fragment classes.
 */
package com.lantavan.DataSync.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.OnNavigationListener;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.bugsense.trace.BugSenseHandler;
import com.devspark.appmsg.AppMsg;
import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.Log;
import com.lantavan.DataSync.Objects.Queue;
import com.lantavan.DataSync.beta.R;
import com.lantavan.DataSync.dialogs.FeedbackDialog;
import com.lantavan.DataSync.fragments.AutoSyncFragment;
import com.lantavan.DataSync.fragments.ManualSyncFragment;
import com.lantavan.DataSync.fragments.QueueOverviewFragment;
import com.lantavan.DataSync.fragments.RealTimeSyncFragment;
import com.lantavan.DataSync.fragments.SavedListsFragment;
import com.lantavan.DataSync.fragments.ScheduledSyncFragment;
import com.lantavan.DataSync.getters.GetApps;
import com.lantavan.DataSync.listeners.MulticastThread;
import com.lantavan.DataSync.syncers.Connector;
import com.lantavan.DataSync.utils.BluetoothUtils;
import com.lantavan.DataSync.utils.ConvertUtils;

import java.util.ArrayList;

/**
 * navigationCurrentPage is static, so it is shared by every instance and outlives one instance;
 * onCreate still overwrites it from the saved bundle or from Global.defaultPage.
 */
public class MainActivity extends SherlockFragmentActivity {
	
	/*
	 * Internal use variables
	 */
	private static int navigationCurrentPage;
	/**
	 * Stays true until the first call to getFragmentTransaction, so the first fragment shown after
	 * creation appears without a transition animation.
	 */
	private boolean firstLoad = true;

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The crash-reporting session starts before layout and setup, so failures in the steps
        // below are also captured.
        BugSenseHandler.initAndStartSession(getApplicationContext(), "BUGSENSE_API_KEY");
        setContentView(R.layout.activity_main);
        
        // Fills the Global fields, and the checks just below read two of them (welcomeCompleted
        // and defaultPage), so this call has to come first.
        getPreferences(this);                
                
        // On the first run the welcome dialog is shown; after that, checkVersion may show a
        // changelog instead.
        if(!Global.welcomeCompleted)showWelcomeDialog();
        else checkVersion();
        
        // A fresh start opens the user's default page, while a recreated activity restores the
        // index saved under "currentPage" in onSaveInstanceState.
        if(savedInstanceState == null) navigationCurrentPage = Global.defaultPage;
        else navigationCurrentPage = savedInstanceState.getInt("currentPage");
        
        // initActionBar ends by selecting navigationCurrentPage, and that selection opens the
        // first fragment, so the page has to be set before this call.
        initActionBar();
		initBluetooth();
        // initLists reloads only when the shared queue list is missing or empty, so coming back to
        // the activity does not repeat the load.
        initLists();
    }
    
    
    @SuppressLint("NewApi")
	@Override
    protected void onResume() {
        super.onResume();
		
        // setNdefPushMessage and isNdefPushEnabled exist only from API 14, so older devices skip
        // this block.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
       	 	NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
       	 	if (adapter != null && adapter.isEnabled() && adapter.isNdefPushEnabled()) {
	       	 	// A null message turns off the NDEF push for this activity; incoming NDEF tags are
	       	 	// still handled in onNewIntent.
	       	 	adapter.setNdefPushMessage(null, this); // Disable NFC push
       	 	}
        }        

        // The key package is checked again on every resume, so installing or removing it takes
        // effect the next time the user returns.
        getPlus();
        // onPause releases the multicast lock; take it again while Wi-Fi is connected
        if(Global.wifiConnected && Global.multicastLock != null && !Global.multicastLock.isHeld()) Global.multicastLock.acquire();
    }
        
    
    @Override
    protected void onPause(){
    	super.onPause();
		
    	// The multicast lock is released whenever the activity leaves the foreground, and onResume
    	// takes it back only while Wi-Fi is marked connected.
    	if(Global.multicastLock != null && Global.multicastLock.isHeld()) Global.multicastLock.release();
    }
    
    
    @Override
    protected void onStop() {
		super.onStop();

		// All three receivers are registered in onStart, so each unregister here pairs with one
		// registration.
		unregisterReceiver(wifiReceiver);
		unregisterReceiver(bluetoothReceiver);
		unregisterReceiver(keyUpdateReceiver);
		
		// The Wi-Fi receiver stops updating this flag while the activity is stopped, so the flag
		// is cleared; it is set again when wifiReceiver next sees a connected Wi-Fi network.
		Global.wifiConnected = false;
    }
    
    
    @Override
    protected void onDestroy(){
	    	super.onDestroy();
	    	// The flag is set only when onNewIntent switched Bluetooth on for an NFC pairing, so
	    	// the radio is turned off again only in that case.
	    	if(Global.disableBluetoothOnExit)Global.deviceBluetoothAdapter.disable();
    }
    
    
    @Override
    public void onBackPressed(){
    	super.onBackPressed();
    	// The flag is cleared before disabling, so onDestroy, which tests the same flag, does not
    	// call disable a second time.
    	if(Global.disableBluetoothOnExit){
    		Global.disableBluetoothOnExit = false;
    		Global.deviceBluetoothAdapter.disable();
    	}
    }
    
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Read back in onCreate, so after rotation the same page is reopened instead of the
    	// default page.
    	outState.putInt("currentPage", navigationCurrentPage);
    }
        
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Stays true for the menu ids handled here; any other id is passed to the superclass,
    	// whose answer is returned.
    	boolean handled = true;
    	switch(item.getItemId()){
	    	case android.R.id.home:
	    		// Home only acts on the saved-lists page (index 0), where it moves that fragment's
	    		// static pager back to its first page.
	    		if(navigationCurrentPage == 0) SavedListsFragment.viewPager.setCurrentItem(0);
	    		break;
	    	case R.id.menu_settings:
	    		Intent openPrefsIntent = new Intent(this, SettingsActivity.class);
	    		startActivity(openPrefsIntent);
	    		break;
	    	
	    	case R.id.menu_feedback:
		    	// The order of this array sets the index given to FeedbackDialog: 0 is bug report,
		    	// 1 is suggestion, 2 is question.
		    	final CharSequence[] items = {getString(R.string.dialog_feedback_bugreport), getString(R.string.dialog_feedback_suggestion), getString(R.string.dialog_feedback_question)};
		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setTitle(R.string.dialog_feedback_title);
		        builder.setItems(items, new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int item) {
		        		FeedbackDialog fDialog = new FeedbackDialog(MainActivity.this, item);
	    				fDialog.show();
		        	}
	        	});
		        AlertDialog alert = builder.create();
	        	alert.show();
	        	break;
	    	
	        case R.id.menu_status:
	    		Intent showStatusIntent = new Intent(this, StatusActivity.class);
	    		// Sets the action to "FROM_MENU", which StatusActivity can read from its intent to
	    		// tell this launch apart from others.
	    		showStatusIntent.setAction("FROM_MENU");
	    		startActivity(showStatusIntent);
	    		break;
	    		
	        default:
	        	handled = super.onOptionsItemSelected(item);
    	}
    	
        return handled;
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {    	
    	// Only results for request code 999 are handled; every other request code is ignored, and
    	// the superclass is not called.
    	if (requestCode == 999) {
	        if (resultCode == RESULT_OK) {
	        	// The outcome is stored as a status string on Connector: "linked" for RESULT_OK
	        	// and "failed" for any other result, including a cancel.
	        	Connector.driveAuth = "linked";
	   	    } else {
	   	    	Connector.driveAuth = "failed";
	   	    }
	    }
    }
    
    
    /**
     * This method is static so any Context can call it. Each setting has a default that is used
     * when its key is absent, for example a size limit of 30, 4 simultaneous transfers and
     * compression level 6.
     */
    public static void getPreferences(Context context){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	Global.defaultPage = prefs.getInt("defaultPage", 0);
    	Global.conflictHandling = prefs.getInt("conflictHandling", 0);
    	Global.sizeLimit = prefs.getInt("sizeLimit", 30);
    	Global.sizeLimitHandling = prefs.getInt("sizeLimitHandling", 0);
    	Global.simultaniousTransfers = prefs.getInt("simultaniousTransfers", 4);
    	Global.compressionLevel = prefs.getInt("compressionLevel", 6);
    	// The default nickname is the device model with underscores turned into spaces, so "A_B"
    	// becomes "A B".
    	Global.deviceName = prefs.getString("deviceNickname", Build.MODEL.replace("_", " "));
    	Global.dropboxAppLocation = prefs.getString("dropboxAppLocation", "/Apps/DataSync");
    	Global.boxAppLocation = prefs.getString("boxAppLocation", "/DataSync");
    	Global.ftpAppLocation = prefs.getString("ftpAppLocation", "/DataSync");
    	Global.synchronizeLists = prefs.getBoolean("synchronizeLists", true);
    	Global.alwaysSyncAPK = prefs.getBoolean("alwaysSyncAPK", false);
    	// The licence flag is cached under "hasPlus"; getPlus and keyUpdateReceiver rewrite it, so
    	// this value is only a starting point until the key package answers.
    	Global.key = prefs.getBoolean("hasPlus", false);
    	Global.showRealTimeSyncPopup = prefs.getBoolean("showRealTimeSyncPopup", false);
    	// The welcome flag is stored under the key "tutorialCompleted", not under a key that
    	// matches the field name.
    	Global.welcomeCompleted = prefs.getBoolean("tutorialCompleted", false);
    	Global.showChangelog = prefs.getBoolean("showChangelog", false);
    	Global.showTimestamps = prefs.getBoolean("showTimestamps", true);
    	Global.syncInBackground = prefs.getBoolean("syncInBackground", false);
    	Global.notifyAfterSync = prefs.getBoolean("notifyAfterSync", true);
    	Global.ftpServer = prefs.getString("ftpServer", "");
    	Global.ftpPort = prefs.getString("ftpPort", "21");
    	Global.ftpUsername = prefs.getString("ftpUser", "");
    	Global.ftpPassword = prefs.getString("ftpPassword", "");
    	Global.ftpEncryption = prefs.getInt("ftpEncryption", 0);
    	Global.ftpAcceptCertificates = prefs.getBoolean("ftpAcceptCertificates", false);
    	// These linked flags are only ever set to true in this method, never reset to false; a
    	// stored value of any kind under the key counts as linked.
    	if(prefs.getString("dropboxKey", null) != null) Global.dropboxLinked = true;
    	if(prefs.getString("driveAccount", null) != null) Global.googleLinked = true;
    	if(prefs.getString("boxToken", null) != null) Global.boxLinked = true;
    	if(prefs.getString("ftpServer", null) != null) Global.ftpLinked = true;
    	
    	Global.thisPackageName = context.getPackageName();
    	// The device ID is taken from the system's ANDROID_ID setting.
    	Global.deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    	String filesPath = context.getFilesDir().getPath();
    	// Removes "/<package>/files" from the files directory path to get the parent data
    	// directory, so "/data/data/com.example/files" becomes "/data/data".
    	Global.dataLocation = filesPath.replace("/" + Global.thisPackageName + "/files", "");    	
    }
      
    
    @Override
    protected void onStart(){
        super.onStart();
        
        IntentFilter wifiFilter = new IntentFilter();
        // Four Wi-Fi related actions share one receiver, which reads the current network state
        // itself rather than the contents of the intent.
        wifiFilter.addAction("android.net.wifi.STATE_CHANGE");
        wifiFilter.addAction("android.net.wifi.supplicant.CONNECTION_CHANGE");
        wifiFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        wifiFilter.addAction("android.net.wifi.supplicant.STATE_CHANGE"); 
        registerReceiver(wifiReceiver, wifiFilter);
    	
    	// Register the BroadcastReceivers
        IntentFilter bluetoothFilter = new IntentFilter();
        bluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_FOUND);
        bluetoothFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        bluetoothFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(bluetoothReceiver, bluetoothFilter);
        
        IntentFilter keyFilter = new IntentFilter();
        keyFilter.addAction("com.lantavan.DataSync.result");
        keyFilter.addAction("com.lantavan.DataSync.licenceupdate");
        // Broadcasts are delivered only from senders that hold the named permission; the null
        // handler means onReceive runs on the main thread.
        registerReceiver(keyUpdateReceiver, keyFilter, "com.lantavan.DataSync.RESULT", null);
    }
    
    
    private void initActionBar(){        
        // The order of the titles must match the indexes 0, 1 and 2 used by the listeners and the
        // open methods below.
        String[] navigationPageTitles = getResources().getStringArray(R.array.navigation_pageTitles);

        final ActionBar actionBar = getSupportActionBar();
		if(Global.key) actionBar.setIcon(R.drawable.ic_launcher_plus);
        // The size bits of screenLayout are compared, so extra-large screens get tabs and every
        // smaller size gets a drop-down list.
        if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE){ // Larger screen - uses tabs
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            ActionBar.Tab savedListsTab = getSupportActionBar().newTab();
            savedListsTab.setText(navigationPageTitles[0]);
            savedListsTab.setTabListener(new TabListener() {
            	public void onTabUnselected(Tab tab, FragmentTransaction ft) {}
            	
				@Override
				public void onTabSelected(Tab tab, FragmentTransaction ft) {
					openSavedLists();
				}

				@Override
				public void onTabReselected(Tab tab, FragmentTransaction ft) {}
			});
            actionBar.addTab(savedListsTab);
            
            ActionBar.Tab manualSyncTab = getSupportActionBar().newTab();
            manualSyncTab.setText(navigationPageTitles[1]);
            manualSyncTab.setTabListener(new TabListener() {
            	public void onTabUnselected(Tab tab, FragmentTransaction ft) {}
            	
				@Override
				public void onTabSelected(Tab tab, FragmentTransaction ft) {
					openManualSync();
				}

				@Override
				public void onTabReselected(Tab tab, FragmentTransaction ft) {}
			});
            actionBar.addTab(manualSyncTab);
            
            ActionBar.Tab automaticSyncTab = getSupportActionBar().newTab();
            automaticSyncTab.setText(navigationPageTitles[2]);
            automaticSyncTab.setTabListener(new TabListener() {
            	public void onTabUnselected(Tab tab, FragmentTransaction ft) {}
            	
				@Override
				public void onTabSelected(Tab tab, FragmentTransaction ft) {
					// Automatic sync opens only while the key flag is set; without it an alert is
					// shown and the current fragment stays in the container.
					if(Global.key) openAutomaticSync();
					else ConvertUtils.showMessage(MainActivity.this, getString(R.string.datasync_plus_feature_automatic), AppMsg.STYLE_ALERT);
				}

				@Override
				public void onTabReselected(Tab tab, FragmentTransaction ft) {}
			});
            actionBar.addTab(automaticSyncTab);
        }
        
        else{ // Normal screen - uses spinner
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            
            ArrayAdapter<String> navigationDataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, navigationPageTitles);
            navigationDataAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
            
            actionBar.setListNavigationCallbacks(navigationDataAdapter, new OnNavigationListener() {
                public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                    
                	// Finishes the queue overview's contextual action mode, if one is open, so it
                	// does not stay on screen over the new page.
                	if(QueueOverviewFragment.actionMode != null) QueueOverviewFragment.actionMode.finish(); // Close if openned
                	
                    if(itemPosition == 0) openSavedLists();
                    else if(itemPosition == 1) openManualSync();
                    else if(itemPosition == 2){
                    	if(Global.key) openAutomaticSync();
                    	else{
                    		// Puts the selection back to the page that is still showing, so if the
                    		// user is on page 1 and picks locked page 2, the list returns to page
                    		// 1.
                    		actionBar.setSelectedNavigationItem(navigationCurrentPage);
                    		ConvertUtils.showMessage(MainActivity.this, getString(R.string.datasync_plus_feature_automatic), AppMsg.STYLE_ALERT);
                    	}
                    }
                    
                    // The up arrow is turned off on every page change; the home handling in
                    // onOptionsItemSelected only acts on page 0.
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    
                    return false;
                }
            });
        }
        // Selecting the stored page triggers the tab or list listener above, which opens the
        // matching fragment.
        actionBar.setSelectedNavigationItem(navigationCurrentPage);
    }
    
    
    private void openSavedLists(){
    	Fragment newFragment = new SavedListsFragment();
    	// The index is recorded before the transaction, so onSaveInstanceState and the locked-page
    	// fallback in the list listener both see the new page.
    	navigationCurrentPage = 0;
    	
    	FragmentTransaction ft = getFragmentTransaction();

    	ft.replace(R.id.mainFragment, newFragment);
        // commit() schedules the replacement rather than running it at once, which is why the page
        // index was updated above and not after this point.
        ft.commit();
    }
    
    
    private void openManualSync(){
    	Fragment newFragment = new ManualSyncFragment();
    	navigationCurrentPage = 1;
    	
    	FragmentTransaction ft = getFragmentTransaction();

    	ft.replace(R.id.mainFragment, newFragment);
        ft.commit();
    }
    
    
    private void openAutomaticSync(){
    	Fragment newFragment = new AutoSyncFragment();
    	navigationCurrentPage = 2;
    	
    	FragmentTransaction ft = getFragmentTransaction();

    	ft.replace(R.id.mainFragment, newFragment);
        ft.commit();
    }
    
    
    /**
     * The first call after creation adds no animation and clears firstLoad. Later calls fade the
     * old fragment out on tabbed screens (enter resource 0 means none) and slide both fragments on
     * list screens.
     */
    private FragmentTransaction getFragmentTransaction(){
    	FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        
        if(!firstLoad){
        	if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE){ // Larger screen - tabs
        		ft.setCustomAnimations(0, R.anim.fade_out);
        	}
        	else{ // Normal screen - spinner
            	ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
            }
        }
        else firstLoad = false;
        
        return ft;
    }
    
    
    /**
     * Runs on every connected-Wi-Fi broadcast, so each step first checks whether it is already
     * done. The lock is created once and acquired only if not held, because Android Wi-Fi drops
     * multicast packets unless a multicast lock is held.
     */
    private void initWiFi(){
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if(Global.multicastLock == null){
        	Global.multicastLock = wifi.createMulticastLock("DataSyncMulticastLock");
        	Global.multicastLock.acquire();
        } else if (!Global.multicastLock.isHeld()){
        	Global.multicastLock.acquire();
        }
        // The static isRunning flag keeps repeated Wi-Fi broadcasts from starting a second
        // listener; any failure to start it is ignored.
        if (!MulticastThread.isRunning) // Start listening for multicasts
            try{ new MulticastThread(MainActivity.this).start();} catch (Exception m) {}
        
    	// The Wi-Fi server also starts only when Global marks it as not running, and failures are
    	// ignored in the same way.
    	if(!Global.wifiServerRunning) try{ new Connector.WiFiServer(this).start(); } catch(Exception e){}
    }
    
    
    private void initBluetooth(){
    	// getDefaultAdapter returns null on devices without Bluetooth, so the checks below test
    	// for null before using the adapter.
    	Global.deviceBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	// The server starts only when the adapter is enabled and no server is running; otherwise
    	// bluetoothReceiver calls this method again once the radio turns on.
    	if(!Global.bluetoothServerRunning && Global.deviceBluetoothAdapter != null && Global.deviceBluetoothAdapter.isEnabled()){
    		try{ new Connector.BluetoothServer(this).start(); } catch (Exception e) { Log.printStackTrace(e); }
    		BluetoothUtils.getBluetoothDevices(this);
    	}
    }
    
    
    private void initLists(){
        if(Global.queues == null || Global.queues.size() == 0){
        	// The Handler is created on the UI thread, so the loaders running on the background
        	// thread can post their results back to it.
        	final Handler handler = new Handler();
        	Global.queues = new ArrayList<Queue>();
        	Global.schedule = new ArrayList<>();
        	// The real-time queue object exists at once on the UI thread, before the background
        	// loader fills it.
        	RealTimeSyncFragment.queue = new Queue(getString(R.string.list_realtime_sync), true, false);
        	
        	Runnable run = new Runnable(){
    			public void run(){
    				SavedListsFragment.loadQueues(MainActivity.this, handler);
    				ScheduledSyncFragment.loadScheduledSyncs(MainActivity.this, handler);
    				RealTimeSyncFragment.loadQueue(MainActivity.this, handler);
    			}
        	};
        	
        	Thread listThread = new Thread(run);
        	// The list loader runs one step below normal priority so that it does not compete with
        	// drawing the UI.
        	listThread.setPriority(Thread.NORM_PRIORITY - 1);
        	listThread.start();
        }
        
        // The installed-app list is loaded only once, at minimum priority; this check needs
        // Global.applications to be non-null.
        if(Global.applications.size() == 0){
	        Thread thread = new GetApps(this);
	        thread.setPriority(Thread.MIN_PRIORITY);
	        thread.start();
        }
    }
    
    
    @Override 
    protected void onNewIntent(Intent intent) {
        // Only NDEF-discovered intents are handled; the payload of the first record of the first
        // message is used as the other device's Bluetooth address.
        if(NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            NdefMessage message = (NdefMessage) rawMsgs[0];
            try{
	            // The payload bytes are turned into text with the platform default charset.
	            String bluetoothAddress = new String(message.getRecords()[0].getPayload());
	            
	            Global.deviceBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	            // If the radio is off, it is switched on and the exit flag is set, so
	            // onBackPressed or onDestroy turn it off again.
	            if(!Global.deviceBluetoothAdapter.isEnabled()){
	            	Global.deviceBluetoothAdapter.enable();
	            	Global.disableBluetoothOnExit = true;
	            }
	            
	            // getRemoteDevice throws on a malformed address, and the catch below only logs
	            // that error.
	            BluetoothDevice btDevice = Global.deviceBluetoothAdapter.getRemoteDevice(bluetoothAddress);
            	// The device is added to the list shown by SyncWithActivity before the connection
            	// attempt starts.
            	SyncWithActivity.addBluetoothDevice(btDevice);
	            
	            Log.i("Bluetooth device (" + bluetoothAddress + ") added");
	            
	            Connector.BluetoothClient.connect(MainActivity.this, btDevice, false);
            } catch (Exception e){Log.printStackTrace(e);}
        }
    }
    
    
    /*
	 * See if the DataSync Plus key is installed
	 * If it is: Request validation (/check for new validation) from plus
	 * If it isn't: Turn everything off and set hasPlus to false in preferences (is called even if plus was never installed)
	 */
    private void getPlus(){
    	PackageManager manager = getPackageManager();
		
    	// checkSignatures returns 0 or more only when both packages are signed with the same
    	// certificates, so a key package with another signature is treated as missing.
    	if(manager.checkSignatures("com.lantavan.DataSync.key", Global.thisPackageName) >= 0){
			Intent datasyncPlusIntent = manager.getLaunchIntentForPackage("com.lantavan.DataSync.key");
    		if(datasyncPlusIntent != null){
    			Log.i("Starting DataSync key");
    			// The key app's launch activity is started on every resume where that app exists.
    			startActivity(datasyncPlusIntent);
    		}
    		
    		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    	NetworkInfo netInfo = cm.getActiveNetworkInfo();
    		// A validation request is broadcast only while a network is connected or connecting;
    		// the answer arrives through keyUpdateReceiver.
    		if(netInfo != null && netInfo.isConnectedOrConnecting()){
	    		if(!Global.key){ // Show toast if it isn't validated yet
    	  			ConvertUtils.showMessage(this, getString(R.string.datasync_plus_verifying_1), AppMsg.STYLE_INFO, 1500);
    			}
	    		Log.i("Plus-key installed, broadcasting");
	    		Intent i = new Intent();
	    		i.setAction("com.lantavan.DataSync.request");
	    		// The showToast extra is true only while this app has not been validated yet.
	    		i.putExtra("showToast", !Global.key); // Show toasts if it isn't validated yet
	    		sendBroadcast(i);
	    	}else{
	    		if(!Global.key){ // Show toast if it isn't validated yet
    	  			ConvertUtils.showMessage(this, getString(R.string.datasync_plus_cannotverify), AppMsg.STYLE_ALERT);
    			}
	    	}
    	}else{ // Plus key not found, disable everything
    		// The key was validated before but is now missing, so the stored flag is cleared, the
    		// user is told, and the normal icon is restored.
    		if(Global.key){ // Uninstalled
    			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("hasPlus", false).commit();
    			ConvertUtils.showMessage(this, getString(R.string.datasync_plus_uninstalled), AppMsg.STYLE_INFO);
    			getSupportActionBar().setIcon(R.drawable.ic_launcher);
    			Global.key = false;
    		}else{ // Not validated (or installed) yet
        		// The stored flag is cleared here too, even though it was already false.
        		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("hasPlus", false).commit();
        		Global.key = false;
        		Log.i("Plus-key signature doesn't match or not installed: " + manager.checkSignatures("com.lantavan.DataSync", "com.lantavan.DataSync.beta"));
    		}
        }
    }
    
    
    private void checkVersion(){
		if(Global.showChangelog){
			// A default of -1 means any real version code is higher, so the changelog shows when
			// no version has been stored yet.
			int lastVersionCode = PreferenceManager.getDefaultSharedPreferences(this).getInt("lastVersionCode", -1);
			try{ // Check the package name constant if an error is thrown
				// If this package name is not installed, the lookup throws, the empty catch
				// swallows the error, and no changelog is shown.
				PackageInfo info = getPackageManager().getPackageInfo("com.lantavan.DataSync.beta", 0);
				// WelcomeActivity gets false here and true in showWelcomeDialog, which separates
				// the changelog use from the first-run welcome.
				if(info.versionCode > lastVersionCode)new WelcomeActivity(this, false).show();
			} catch (Exception e){}
		}
    }
    
    
    private void showWelcomeDialog(){    	
    	new WelcomeActivity(this, true).show();
    }
    
    
    /**
	 * Listen for changes in the Wi-Fi connectivity.
	 */
	private final BroadcastReceiver wifiReceiver = new BroadcastReceiver(){
		@Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager conMgr =  (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] netInf = conMgr.getAllNetworkInfo();
            for (NetworkInfo inf : netInf) {
                if (inf.getType() == ConnectivityManager.TYPE_WIFI) {
                    // The first connected Wi-Fi entry sets the flag, starts initWiFi and returns.
                    // A Wi-Fi entry that is not connected clears the flag and the loop continues;
                    // with no Wi-Fi entry at all, the flag is left as it was.
                    if (inf.isConnected()){
                    	Global.wifiConnected = true;
                    	initWiFi();
                        return;
                    }
                    Global.wifiConnected = false;
                }
            }
        }
	};
	
	
	private final BroadcastReceiver keyUpdateReceiver = new BroadcastReceiver(){
		@Override
        public void onReceive(Context context, Intent intent) {
			try{
		    	// If the intent has no extras, the exception falls into the catch and shows the
		    	// verifying message; a missing "result" key reads as false.
		    	boolean newResult = intent.getExtras().getBoolean("result");
		    	// The confirmation and the plus icon appear only when the flag changes from false
		    	// to true.
		    	if(!Global.key && newResult){ // Not validated, plus says it is valid now
					ConvertUtils.showMessage(MainActivity.this, getString(R.string.datasync_plus_verified), AppMsg.STYLE_CONFIRM);
					getSupportActionBar().setIcon(R.drawable.ic_launcher_plus);
				}
		    	Global.key = newResult;
		    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
		    	// The new result is saved so that the next getPreferences call starts from it.
		    	prefs.edit().putBoolean("hasPlus", Global.key).commit();
		    } catch(Exception e){
		    	ConvertUtils.showMessage(MainActivity.this, getString(R.string.datasync_plus_verifying_2), AppMsg.STYLE_INFO, 1500);
		    }
        }
	};
	
	
	/**
	 * Handle Bluetooth state changes.
	 */
	private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver(){
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            	// Global.bluetoothEnabled holds the last seen state, so only real on/off changes
            	// act. Turning on starts the server through initBluetooth and begins a discovery
            	// scan.
            	if(Global.deviceBluetoothAdapter.isEnabled() && !Global.bluetoothEnabled){
            		Global.bluetoothEnabled = true;
            		initBluetooth();
            		Global.deviceBluetoothAdapter.startDiscovery();
            	}
                else if(!Global.deviceBluetoothAdapter.isEnabled() && Global.bluetoothEnabled) Global.bluetoothEnabled = false;
            }
            else if (BluetoothDevice.ACTION_FOUND.equals(action)){
		       // Get the BluetoothDevice object from the Intent
		       BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		       // Every device found during discovery is passed on to SyncWithActivity's device
		       // list.
		       SyncWithActivity.addBluetoothDevice(btDevice);
		    }
            else if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)){
            	// The first entry of Global.devices carries the section label. It switches to the
            	// scanning text when discovery starts, and the list's adapter is refreshed if that
            	// list exists.
            	if(Global.devices.size() > 0){
            		Global.devices.get(0).separator = getString(R.string.separator_devices_scanning);
            		if(SyncWithActivity.adapter != null)SyncWithActivity.adapter.notifyDataSetChanged();
            	}
            }
            else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
            	// When discovery finishes, the label goes back to the normal devices text.
            	if(Global.devices.size() > 0){
            		Global.devices.get(0).separator = getString(R.string.separator_devices);
            		if(SyncWithActivity.adapter != null)SyncWithActivity.adapter.notifyDataSetChanged();
            	}
            }
		}
	};
}
