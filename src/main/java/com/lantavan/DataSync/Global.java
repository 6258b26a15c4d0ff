/*
 * Holds process-wide mutable state in public static fields: the loaded app, file and device lists,
 * cloud link flags and clients, remote folder locations, user preferences, open sockets, saved
 * queues and status items. Any class reads and writes these directly, with no locking. Most fields
 * start at Java defaults (0, false or null) and stay that way until other code assigns them.
 */
package com.lantavan.DataSync;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;

import com.box.androidlib.BoxSynchronous;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.google.api.services.drive.Drive;
import com.lantavan.DataSync.Objects.ApplicationData;
import com.lantavan.DataSync.Objects.DeviceData;
import com.lantavan.DataSync.Objects.FileData;
import com.lantavan.DataSync.Objects.Queue;
import com.lantavan.DataSync.Objects.ScheduledSyncItem;
import com.lantavan.DataSync.Objects.StatusPageItem;

import it.sauronsoftware.ftp4j.FTPClient;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class Global {

	public static ArrayList<ApplicationData> applications = new ArrayList<ApplicationData>();

	public static ArrayList<FileData> files = new ArrayList<FileData>();
	public static ArrayList<DeviceData> devices = new ArrayList<DeviceData>();

	/**
	 * Defaults to the hardware model string reported by Build.
	 */
	public static String deviceName = Build.MODEL;
	public static String deviceID = "";
	public static boolean wifiConnected = false;
	public static boolean bluetoothEnabled = false;
	public static boolean welcomeCompleted = false;

	public static boolean boxLinked = false;
	public static boolean dropboxLinked = false;
	public static boolean ftpLinked = false;
	public static boolean googleLinked = false;

	/**
	 * These paths are built once, when the class is first loaded, from the external storage
	 * directory at that moment.
	 */
	public static String fileDownloadDirectory =  Environment.getExternalStorageDirectory().getPath();
	public static String dataLocation = "/data/data";
	public static String sdDataLocation = Environment.getExternalStorageDirectory() + "/Android/data";
	public static String dropboxAppLocation = "/Apps/DataSync";
	public static String ftpAppLocation = "/DataSync";
	public static String boxAppLocation = "/DataSync";
	/**
	 * Starts at -1, while the Drive counterpart below starts null.
	 */
	public static long boxAppLocationId = -1;
	public static String driveAppLocationId;

	public static int compressionLevel;
	public static int simultaniousTransfers;
	public static int itemsSyncing;
	public static int itemsDone;
	public static boolean alwaysSyncAPK;
	public static boolean syncInBackground;

	public static int conflictHandling;
	public static int sizeLimit;
	public static int sizeLimitHandling;

	public static boolean showTimestamps;
	public static boolean showRealTimeSyncPopup;
	/**
	 * Queue.save starts a ListSyncer only when this flag and googleLinked are both true.
	 */
	public static boolean synchronizeLists;
	public static boolean notifyAfterSync;
	public static boolean showChangelog;
	public static int defaultPage;

	public static String ftpPort;
	public static String ftpServer;
	public static String ftpUsername;
	public static String ftpPassword;
	public static int ftpEncryption;
	public static boolean ftpAcceptCertificates;

	public static BoxSynchronous box;
	public static String BOX_TOKEN;
	public static DropboxAPI<AndroidAuthSession> dropbox;
	public static FTPClient ftpClient;
	public static Drive drive;

	public static boolean wifiServerRunning = false;
	public static boolean bluetoothServerRunning = false;

	public static WifiManager.MulticastLock multicastLock;

	public static BluetoothAdapter deviceBluetoothAdapter;
	public static BluetoothSocket activeBluetoothSocket;
	public static Socket activeSocket;
	public static ServerSocket activeServerSocket;

	/**
	 * Both start null. Queue.save skips adding or replacing itself in queues while that list is
	 * null, but it still writes its file.
	 */
	public static Queue tempQueue;
	public static ArrayList<Queue> queues;

	public static ArrayList<ScheduledSyncItem> schedule;

	/**
	 * volatile only makes a newly assigned list reference visible to other threads; it does not
	 * make changes to the list's contents thread-safe.
	 */
	public static volatile  ArrayList<StatusPageItem> statusItems;

	public static boolean key = false;

	public static boolean disableBluetoothOnExit = false;
	public static String thisPackageName = "";

}
