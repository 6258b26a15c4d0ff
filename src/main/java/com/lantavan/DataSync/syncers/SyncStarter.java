/*
 * Runs one synchronisation session: it waits until no other session is active, connects to the
 * remote side, builds one worker thread per queue item and runs them, then closes all connections
 * and stops the service. The remote side is either a cloud or FTP device reached through
 * Connector, or a peer over an already open WiFi or Bluetooth socket held in Global. For peers,
 * the main device sends its queues during setup and the other device receives them from Connector.
 * Progress is shared through static and Global fields: isRunning guards against parallel sessions
 * and also ends the speed updater thread, and requestedCancel switches the status text. The status
 * page list is built on the handler's thread while workers run on their own threads.
 */
package com.lantavan.DataSync.syncers;

import android.os.Handler;
import android.widget.Toast;

import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.Log;
import com.lantavan.DataSync.Objects.DeviceData;
import com.lantavan.DataSync.Objects.Queue;
import com.lantavan.DataSync.Objects.QueueItem;
import com.lantavan.DataSync.Objects.ScheduledSyncItem;
import com.lantavan.DataSync.Objects.StatusPageItem;
import com.lantavan.DataSync.activities.StatusActivity;
import com.lantavan.DataSync.streams.ProgressInputStream;
import com.lantavan.DataSync.streams.ProgressOutputStream;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

public class SyncStarter extends Thread{
	
	private final DeviceData device;
	private final SyncService service;
	private ArrayList<Queue> queues;
	private ArrayList<Thread> workers;
	
	/**
	 * Stays -1 only until a constructor sets it; the socket constructor always sets WiFi or
	 * Bluetooth, so connect() never reads the device field, which is null there.
	 */
	private int syncType = -1; //the type of the remote connection
	private int syncDirection = 0; //the direction of synchronisation
	private final boolean isMainDevice;
	/**
	 * Null for cloud and scheduled syncs; it is only passed on to socket-based workers.
	 */
	private String remoteDeviceID;
	
	private final ScheduledSyncItem scheduledSyncItem;
	
	
	private BufferedReader inputS; //in- and output streams
	private BufferedWriter outputS;
	private PrintWriter pOut;
	/**
	 * Held true for the whole session, from performWaits until the last step of run(); the speed
	 * updater loops while it is true.
	 */
	public static volatile boolean isRunning = false;
	
	/**
	 * Created on the thread that constructs this object, so posted work runs on that thread's
	 * looper.
	 */
	private final Handler handler = new Handler();
	
	private static long startTime;
	
	/**
	 * Only read here to change the status text; workers are started and joined regardless.
	 */
	public static boolean requestedCancel;
	public static long lastFinishedAt = 0L;
	
	
	//constructor for main device
	public SyncStarter(final SyncService service, final ArrayList<Queue> queues, final int syncDirection, final DeviceData device){
		this.service = service;
		this.queues = queues;
		this.device = device;
		this.syncType = device.type;
		isMainDevice = true;
		this.remoteDeviceID = null;
		this.scheduledSyncItem = null;
		
		this.syncDirection = syncDirection;
	}
	
	//constructor for scheduled sync
	public SyncStarter(final SyncService service, final ArrayList<Queue> queues, final int syncDirection, final DeviceData device, final ScheduledSyncItem scheduledSyncItem){
		this.service = service;
		this.queues = queues;
		this.device = device;
		this.syncType = device.type;
		isMainDevice = true;
		this.remoteDeviceID = null;
		this.scheduledSyncItem = scheduledSyncItem;
		
		this.syncDirection = syncDirection;
	}
	
	//constructor for sync over an active WiFi or Bluetooth socket
	public SyncStarter(final SyncService service, final ArrayList<Queue> queues, final int syncDirection, final String remoteDeviceID){
		this.service = service;
		this.queues = queues;
		this.remoteDeviceID = remoteDeviceID;
		this.device = null;
		
		//If there are queues, then this is the main device.
		//If there are no queues, then this is the other device, and it'll receive queues later.
		isMainDevice = (queues != null);
		
		try{
			if(Global.activeBluetoothSocket != null){
				syncType = DeviceData.TYPE_BLUETOOTH;
				// These streams carry the line-based control channel; prepareSocket opens them
				// again on the same socket before the sync starts.
				inputS = new BufferedReader(new InputStreamReader(Global.activeBluetoothSocket.getInputStream()));
				outputS = new BufferedWriter(new OutputStreamWriter(Global.activeBluetoothSocket.getOutputStream()));
				pOut = new PrintWriter(outputS, true);
			}
			else{
				syncType = DeviceData.TYPE_WIFI;
				inputS = new BufferedReader(new InputStreamReader(Global.activeSocket.getInputStream()));
				outputS = new BufferedWriter(new OutputStreamWriter(Global.activeSocket.getOutputStream()));
				pOut = new PrintWriter(outputS, true);
			}
		}
		catch(Exception e){

		}
		
		this.scheduledSyncItem = null;
		
		this.syncDirection = syncDirection;
	}
	
	
	
	
	public void run(){
		// Must come first so the shared status fields are not reset while another session is still
		// using them.
		performWaits();
		
		requestedCancel = false;
		startTime = System.currentTimeMillis();
		
		if(Global.statusItems == null) Global.statusItems = new ArrayList<StatusPageItem>();
		else Global.statusItems.clear();
		
		Global.itemsDone = 0;
		Global.itemsSyncing = 0;
		// Cleared so nothing from a previous session's AppSyncer threads is left over.
		AppSyncer.syncThreads = null;
		
		
		// Every connect path returns null on success and a message for the status text on failure.
		String connectionError = connect();
		
		if(connectionError == null){
			try{
				gatherWorkers();
				runWorkers(); //the central point from which sync workers are started
			}
			catch(Exception e){
				SyncService.updateStatusText(handler, "Error starting workers", -1);
				Log.printStackTrace(e);
			}
		}
		else{
			SyncService.updateStatusText(handler, connectionError, -1);
		}
		
		
		//things that need to be done no matter what
		
		if(scheduledSyncItem != null){
			Log.i("Scheduling next sync");
			scheduledSyncItem.scheduleNext(service);
		}
		
			
		Log.i("Sync done, shutting down");
			
		closeSockets();
		
		service.stopSelf();
		
		lastFinishedAt = System.currentTimeMillis();
		
		// Cleared last so a waiting session starts only after sockets are closed; this also makes
		// the speed updater post its final message.
		isRunning = false;
		
	}
	
	private void performWaits(){
		
		//wait for other sync to be completed
		synchronized(SyncStarter.class){
			if(isRunning){
				Log.i("Waiting for other sync to finish");
				
				handler.post(new Runnable(){public void run(){
					Toast.makeText(service, "Another sync is running, waiting for it to finish", Toast.LENGTH_LONG).show();
				}});
				
				while(isRunning){
					try {Thread.sleep(1000);} catch (InterruptedException e) {}
				}
			}
			isRunning = true;
		}
		
		Log.i("Syncstarter started");
	}
	
	private String connect(){
		Log.i("Start connect");
		if(syncType == DeviceData.TYPE_WIFI || syncType == DeviceData.TYPE_BLUETOOTH){
			return prepareSocket();
		}
		if(device.type == DeviceData.TYPE_DROPBOX){
			return Connector.connectDropbox(service);
		}
		if(device.type == DeviceData.TYPE_BOX){
			return Connector.connectBox(service);
		}
		if(device.type == DeviceData.TYPE_FTP){
			try{
				Connector.connectFTP(service);
			}
			catch(Exception e){
				Log.printStackTrace(e);
				Log.i("Couldn't connect to FTP server");
				return "Couldn't connect to FTP server";
			}
			return null;
		}
		if(device.type == DeviceData.TYPE_DRIVE){
			return Connector.connectDrive(service);
		}
		
		Log.i("Unknown device!");
		return "Invalid remote device";
	}
	
	/**
	 * Opens the control streams on whichever socket is active, then exchanges the initial data:
	 * the main device sends its queues, the other device takes its queue list from the reply.
	 */
	private String prepareSocket(){
		try{
			if(Global.activeBluetoothSocket != null){
				inputS = new BufferedReader(new InputStreamReader(Global.activeBluetoothSocket.getInputStream()));
				outputS = new BufferedWriter(new OutputStreamWriter(Global.activeBluetoothSocket.getOutputStream()));
				pOut = new PrintWriter(outputS, true);
				
				// Discovery is cancelled while the Bluetooth connection is used for the sync.
				Global.deviceBluetoothAdapter.cancelDiscovery();
			}
			else if(Global.activeSocket != null){
				inputS = new BufferedReader(new InputStreamReader(Global.activeSocket.getInputStream()));
				outputS = new BufferedWriter(new OutputStreamWriter(Global.activeSocket.getOutputStream()));
				pOut = new PrintWriter(outputS, true);
			}
			
			//All connected, exchange the initial data
			if(isMainDevice){
				Connector.finishClientSocketSetup(service, handler, queues);
			}
			else{
				queues = Connector.finishServerSocketSetup(service, handler);
			}
	
			
			return null;
			
		}
		catch(Exception e){
			Log.printStackTrace(e);
		}
		// Any exception during setup ends up here, so the caller skips the workers.
		return "Failed to send initial data";
	}
	
	/**
	 * Adds a header row for the queue and one row per item, counts the items as syncing and
	 * refreshes the done counter, all on the handler's thread.
	 */
	private void setupStatusPage(final Queue queue){
		handler.post(new Runnable(){
			public void run(){
				// Only scheduled queues record a last sync time; real-time and manual queues are
				// left as they are.
				if(!queue.isRealTimeSync && !queue.isManualSync) setLastSyncDate(queue);
				
				Global.itemsSyncing += queue.items.size();
				Global.statusItems.add(new StatusPageItem(queue.name));
				
				for(QueueItem item : queue.items){
					if(item.application != null) Global.statusItems.add(new StatusPageItem(item.application, queue.name));
					else Global.statusItems.add(new StatusPageItem(item.file, queue.name));
					
					if(StatusActivity.adapter != null) StatusActivity.adapter.notifyDataSetChanged();
				}
				
				service.updateItemsDone(handler);
			}
		});
	}
	
	
	
	/**
	 * Makes one worker per queue item, in queue order; a peer builds the same order, which matters
	 * because each WiFi worker pairs up through getWiFiSocket.
	 */
	private void gatherWorkers(){
		workers = new ArrayList<Thread>();
		
		for(Queue currentQueue : queues){
			setupStatusPage(currentQueue);
			
			for(QueueItem currentItem : currentQueue.items){
				try{
					if(currentItem.application != null) workers.add(getAppSyncer(currentItem, currentQueue.isRealTimeSync));
					else workers.add(getFileSyncer(currentItem));
				}
				catch(Exception e){
					// An item whose worker can't be built is skipped but keeps its status row.
					Log.printStackTrace(e);
				}
			}
		}
	}
	
	private void runWorkers() throws Exception{
		startSpeedUpdater(); //start the "updateStatusText" thread
		
		//remote Bluetooth device: one worker at a time
		if(syncType == DeviceData.TYPE_BLUETOOTH){
			// All Bluetooth workers share Global.activeBluetoothSocket, so each is started and
			// joined before the next.
			for(Thread worker : workers){
				worker.start();
				worker.join();
			}
		}
		
		//remote WiFi or cloud device
		else{
			// A bounded pool: with simultaniousTransfers of 3, the third start fills the list and
			// the loop polls every 100 ms until a finished thread is dropped, then the fourth
			// worker starts.
			ArrayList<Thread> runningWorkers = new ArrayList<Thread>(Global.simultaniousTransfers);
			
			for(Thread newWorker : workers){
				newWorker.start();
				runningWorkers.add(newWorker);
				
				//if there are too many workers running simultaneously
				while(runningWorkers.size() == Global.simultaniousTransfers){
					//check which thread is done
					for(int j=0; j<runningWorkers.size(); j++){
						Thread currentWorker = runningWorkers.get(j);
						if(!currentWorker.isAlive()){
							runningWorkers.remove(j);
						}
					}
					
					Thread.sleep(100); //wait for the next worker
				}
			}
			
			//wait for all remaining workers to be done
			for(Thread currentWorker : workers){
				// Joining every worker, including ones already finished and dropped, returns only
				// when all are done.
				currentWorker.join();
			}
		}
	}
	
	
	/**
	 * Chooses the AppSyncer constructor by connection: a freshly paired socket for WiFi, the
	 * shared socket for Bluetooth, or the cloud device otherwise.
	 */
	private AppSyncer getAppSyncer(final QueueItem currentItem, final boolean isRealTime) throws Exception{
		AppSyncer syncer;
		
		if(syncType == DeviceData.TYPE_WIFI){
			Socket socket = getWiFiSocket();
			
			syncer = new AppSyncer(service, handler, currentItem.application, syncDirection, isMainDevice, remoteDeviceID, socket);
		}
		else if(syncType == DeviceData.TYPE_BLUETOOTH){
			syncer = new AppSyncer(service, handler, currentItem.application, syncDirection, isMainDevice, remoteDeviceID, Global.activeBluetoothSocket);
		}
		else syncer = new AppSyncer(service, handler, currentItem.application, syncDirection, device, isRealTime);
		return syncer;
	}
	
	/**
	 * Same choice as getAppSyncer, for file items.
	 */
	private FileSyncer getFileSyncer(final QueueItem currentItem) throws Exception{
		FileSyncer syncer;
		
		if(syncType == DeviceData.TYPE_WIFI){
			Socket socket = getWiFiSocket();
			
			syncer = new FileSyncer(service, handler, currentItem.file, syncDirection, isMainDevice, remoteDeviceID, socket);
		}
		else if(syncType == DeviceData.TYPE_BLUETOOTH){
			syncer = new FileSyncer(service, handler, currentItem.file, syncDirection, isMainDevice, remoteDeviceID, Global.activeBluetoothSocket);
		}
		else syncer = new FileSyncer(service, handler, currentItem.file, syncDirection, device);
		return syncer;
	}
	
	/**
	 * Pairs one extra data socket per worker: the server announces readiness on the control
	 * channel and accepts, the client waits for that line and connects to the same remote address;
	 * both sides must call this in the same order.
	 */
	private Socket getWiFiSocket() throws Exception{
		Socket socket;
		
		//this device is server
		if(Global.activeServerSocket != null){
			pOut.println("SERVER READY");
			socket = Global.activeServerSocket.accept();
		}
		
		//this device is client
		else{
			inputS.readLine(); //wait for "SERVER READY"
			// Short pause so the server is in accept before the client connects.
			Thread.sleep(25);
			socket = Connector.WiFiClient.connect(Global.activeSocket.getRemoteSocketAddress());
		}
		
		return socket;
	}
	
	
	/**
	 * Closes and clears each global connection so the next session finds none active; if the FTP
	 * disconnect throws, ftpClient stays set.
	 */
	private void closeSockets(){
		if(Global.activeServerSocket != null){
			IOUtils.closeQuietly(Global.activeServerSocket);
			Global.activeServerSocket = null;
		}
		if(Global.activeSocket != null){
			IOUtils.closeQuietly(Global.activeSocket);
			Global.activeSocket = null;
		}
		if(Global.activeBluetoothSocket != null){
			IOUtils.closeQuietly(Global.activeBluetoothSocket);
			Global.activeBluetoothSocket = null;
		}
		if(Global.ftpClient != null){
			try{
				Global.ftpClient.disconnect(true);
				Global.ftpClient = null;
			}
			catch(Exception e){
				
			}
			
		}
	}
	
	private void setLastSyncDate(final Queue queue){
		if(isMainDevice || Global.synchronizeLists){ //Only save the new lastSync time when you're the main device, else you may mix up the last sync time
			queue.setLastSynced(System.currentTimeMillis());
			// The save runs on the handler's thread, where other saves of queues also happen.
			handler.post(new Runnable(){public void run(){queue.save(service, false, false);}});
		}
	}
	
	
	private void startSpeedUpdater(){
		Runnable run = new Runnable(){
			public void run(){
				SyncService.updateStatusText(handler, "0 B/s", -1);
				
				
				double average = 0;
				
				while(isRunning){
					
					// Counters are zeroed at the start of each tick, so after the sleep they hold
					// only the bytes moved during it.
					ProgressInputStream.newBytesDone = 0;
					ProgressOutputStream.newBytesDone = 0;
					
					try {
						Thread.sleep(62); //there are about 16 updates per second
					} catch (InterruptedException e) {
					
					}
					
					//calculate the moving average of the download and upload speed
					average = 0.1 * ((ProgressInputStream.newBytesDone + ProgressOutputStream.newBytesDone) * 16) + 0.9 * average;
					
					
					if(requestedCancel){
						//only show "finishing"
						SyncService.updateStatusText(handler, "Finishing current tasks", -1);
					}
					else{
						//calculate the progress int and set the correct message
						int progress = (int) average;
						String message = createProgressText(average);
						
						SyncService.updateStatusText(handler, message, progress);
					}
				}
				
				
				if(requestedCancel){
					// The elapsed time is truncated to whole seconds; the loop has already ended
					// because isRunning is false.
					int syncTime = (int)(System.currentTimeMillis() - startTime) / 1000;
					if(syncTime == 1) SyncService.updateStatusText(handler, "Sync canceled", 0);
					else SyncService.updateStatusText(handler, "Sync canceled after " + syncTime + " seconds", 0);
				}
				else{
					int syncTime = (int)(System.currentTimeMillis() - startTime) / 1000;
					if(syncTime == 1) SyncService.updateStatusText(handler, "Synced in 1 second", 0);
					else SyncService.updateStatusText(handler, "Synced in " + syncTime + " seconds", 0);
				}
				
			}
		};
		Thread thread = new Thread(run);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
	
	/**
	 * Below 2000 the rate is shown in B/s, otherwise in whole kB/s: 1600 gives "1600 B/s " and
	 * 2500 gives "2 kB/s ".
	 */
	private String createProgressText(double bytesPerSecond){
		String text;
		
		if(bytesPerSecond < 2000){
			text = ((long)bytesPerSecond) + " B/s ";
		}
		else{
			text = ((long)(bytesPerSecond / 1000d)) + " kB/s ";
		}
		
		return text;
	}
	
}
