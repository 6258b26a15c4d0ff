/*
 * Synchronises one application's data files, and over a device-to-device link also its APK,
 * between this device and either a peer on a TCP or Bluetooth socket or a cloud store (Dropbox,
 * Box, FTP or Google Drive). run() goes through fixed phases: find the app's status row, scan
 * local files and fetch the remote file list (a serialized, deflated RemoteApp), plan SyncFile
 * transfers, run them, then save the changed list or restart the app. Over sockets both ends run
 * this class; the main device decides and drives a line protocol that the other end mirrors with
 * directions inverted. Cloud transfers run on a static worker pool shared by all instances.
 */
package com.lantavan.DataSync.syncers;

import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.box.androidlib.DAO.BoxFile;
import com.box.androidlib.ResponseListeners.FileDownloadListener;
import com.box.androidlib.ResponseListeners.FileUploadListener;
import com.box.androidlib.ResponseParsers.FolderResponseParser;
import com.box.androidlib.ResponseParsers.SearchResponseParser;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.exception.DropboxServerException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.Log;
import com.lantavan.DataSync.Objects.AppDataFile;
import com.lantavan.DataSync.Objects.ApplicationData;
import com.lantavan.DataSync.Objects.DeviceData;
import com.lantavan.DataSync.Objects.RemoteApp;
import com.lantavan.DataSync.Objects.RemoteFile;
import com.lantavan.DataSync.Objects.StatusPageItem;
import com.lantavan.DataSync.listeners.SchedulingAccessibilityService;
import com.lantavan.DataSync.streams.ProgressInputStream;
import com.lantavan.DataSync.streams.ProgressOutputStream;
import com.lantavan.DataSync.syncers.clouds.BoxCloud;
import com.lantavan.DataSync.utils.AppDataUtils;
import com.lantavan.DataSync.utils.su.BusyBox;
import com.lantavan.DataSync.utils.su.SUProcess;

import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPFile;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;
import java.util.zip.DeflaterInputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.InflaterOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * One instance handles one app for one sync session on its own thread. Failures are recorded in
 * currentApp.syncError rather than thrown, and each phase's boolean result decides whether later
 * phases run.
 */
public class AppSyncer extends Thread{
	private final SyncService service;
	private final Handler handler;
	private final ApplicationData currentApp;
	private final Socket socket;
	private final BluetoothSocket bluetoothSocket;
	private final DeviceData device;
	private final boolean isRealTime, isMainDevice;
	/**
	 * Transfer slots shared by every AppSyncer. The array is created once with
	 * Global.simultaniousTransfers entries, so a later change to that setting does not resize it.
	 * syncCloudFile guards it by synchronizing on the array itself.
	 */
	public static Thread[] syncThreads;

	/**
	 * The up/down counters drive the final status message and the "done/total" progress text.
	 * numSyncFiles is the planned count: computed on the main device, read from the socket on the
	 * other end. syncDirection is 0 for both ways, 1 for only up and 2 for only down, and
	 * compareFiles may narrow 0 to 1 or 2 after a conflict.
	 */
	private int filesSyncedUp = 0, numSyncFiles, filesSyncedDown = 0, syncDirection;
	/**
	 * Raw socket streams. File and APK bytes go through these directly, while protocol lines go
	 * through socketWriter and socketReader over the same streams.
	 */
	private InputStream socketIn;
	private OutputStream socketOut;
	private PrintWriter socketWriter;
	private BufferedReader socketReader;
	/**
	 * The remote file list. It is deserialized from a cloud store or a peer, changed in memory
	 * during cloud transfers, and saved back by finish() only when isModified is set.
	 */
	private RemoteApp remoteApp;
	private ArrayList<AppDataFile> localFiles;
	private String remoteDeviceID;
	/**
	 * Slot indexes of syncThreads started by this instance, so sync() waits only for its own
	 * workers. Each worker removes its own index when it ends.
	 */
	private ConcurrentHashMap<Integer, String> ownThreads;
	/**
	 * The transfer plan built by prepareSyncMain. It stays empty on the non-main socket end, which
	 * learns each transfer from the stream instead.
	 */
	private ArrayList<SyncFile> syncFiles;

    /**
     * Used for cloud targets. This side is always the main device, no socket exists, and
     * isRealTime may turn on the foreground-app restart handling.
     */
    public AppSyncer(SyncService service,
            Handler handler,
            ApplicationData currentApp,
            int syncDirection,
            DeviceData device,
            boolean isRealTime) {
        this.service = service;
        this.handler = handler;
        this.device = device;
        this.currentApp = currentApp;
        this.isRealTime = isRealTime;
        isMainDevice = true;
        socket = null;
        bluetoothSocket = null;
        this.syncDirection = syncDirection;
    }

    /**
     * Used for a Bluetooth peer. isMainDevice selects which end decides the plan, and real-time
     * handling is always off.
     */
    public AppSyncer(SyncService service,
            Handler handler,
            ApplicationData currentApp,
            int syncDirection,
            boolean isMainDevice,
            String remoteDeviceID,
            BluetoothSocket socket) {
        this.service = service;
        this.handler = handler;
        this.bluetoothSocket = socket;
        this.currentApp = currentApp;
        this.isMainDevice = isMainDevice;
        this.isRealTime = false;
        this.socket = null;
        this.device = null;
        this.remoteDeviceID = remoteDeviceID;
        this.syncDirection = syncDirection;
    }

    /**
     * Same as the Bluetooth constructor but over TCP. run() closes this socket at the end, and
     * prepareSyncMain skips its size limit check because that check runs only when socket is null.
     */
    public AppSyncer(SyncService service,
            Handler handler,
            ApplicationData currentApp,
            int syncDirection,
            boolean isMainDevice,
            String remoteDeviceID,
            Socket socket) {
        this.service = service;
        this.handler = handler;
        this.socket = socket;
        this.currentApp = currentApp;
        this.isMainDevice = isMainDevice;
        this.isRealTime = false;
        this.bluetoothSocket = null;
        this.device = null;
        this.remoteDeviceID = remoteDeviceID;
        this.syncDirection = syncDirection;
    }
	
	@Override
	public void run() {
		long start = 0, totalTime = 0;

		currentApp.resetSessionData(isRealTime);
		
		// A missing status row is only recorded as an error; the sync still goes ahead, and a
		// later phase may overwrite the message.
		if(!getAppPosition())
			currentApp.syncError = "Couldn't get app position";
		
		// Each phase returns false after setting syncError. canContinue is checked between phases,
		// so a user cancel stops work before the next phase starts. finish() runs only when
		// planning succeeded.
		if(prepare() && canContinue()) {
			start = System.currentTimeMillis();

			if(prepareSync() && canContinue()) {
				sync();
				finish();
			}

			totalTime = System.currentTimeMillis() - start;
		}

		// Only the TCP socket is closed here; the Bluetooth socket is left open.
		if(socket != null)
			try {
				socket.close();
			} catch(IOException ioe) {}
		
		// The message depends only on the two counters; syncError is not consulted when choosing
		// it.
		if(filesSyncedUp == 0 && filesSyncedDown == 0)
			service.setItemDone(handler, currentApp, "Synced, no files changed");
		else {
			// The cast applies to totalTime before the division, giving whole seconds rounded
			// down. 2500 ms gives 2, and 1999 ms gives 1, which selects the singular wording.
			int totalSeconds = (int)totalTime / 1000;
			if(totalSeconds == 1)
				service.setItemDone(handler, currentApp, "Synced in one second, " + filesSyncedUp + " up and " + filesSyncedDown + " down.");
			else
				service.setItemDone(handler, currentApp, "Synced in " + totalSeconds + " seconds, " + filesSyncedUp + " up and " + filesSyncedDown + " down.");
		}
	}
	
	/**
	 * Polls Global.statusItems up to 30 times at 200 ms intervals, about six seconds in all,
	 * because the list may not exist or contain this app yet. The first matching non-separator
	 * row's index is stored in currentApp.position.
	 */
	private boolean getAppPosition() {
		StatusPageItem currentItem;
		
		for(int i = 0; i < 30; i++) {
			if(Global.statusItems != null) {
				for(int j = 0; j < Global.statusItems.size(); j++) {
					currentItem = Global.statusItems.get(j);
					
					if(currentItem.separator == null && currentItem.application != null && currentItem.application.equals(currentApp)) {
						currentApp.position = j;
						return true;
					}
				}
			}
			
			/* Wait and retry */
			try {Thread.sleep(200L);} catch(InterruptedException ie) {}
		}
		
		return false;
	}
	
	/**
	 * Checks the global cancel flag and, as a side effect, records the cancel in syncError. Some
	 * callers use it only for that side effect.
	 */
	private boolean canContinue() {
		if(SyncStarter.requestedCancel) {
			currentApp.syncError = "Sync cancelled by user";
			return false;
		}
		
		return true;
	}
	
	/**
	 * Scans local files on a helper thread while the remote list is fetched or the socket
	 * handshake runs. Returns true only when that remote step succeeded; any exception becomes
	 * "Failed to prepare sync".
	 */
	private boolean prepare() {
		final Thread getLocalFilesThread;
		long start;
		boolean prepared = false;

		service.updateItemText(handler, currentApp, "Preparing");

		// A fresh map on every run, so slots from an earlier run of this instance are forgotten.
		ownThreads = new ConcurrentHashMap<Integer, String>(Global.simultaniousTransfers);
		
		// Only the first syncer allocates the shared pool; all later ones reuse it.
		if(syncThreads == null) {
			Log.i("Create " + Global.simultaniousTransfers + " threads");
			syncThreads = new Thread[Global.simultaniousTransfers];
		}
		
		try {
			start = System.currentTimeMillis();
			getLocalFilesThread = new Thread(new Runnable() {
					@Override
					public void run() {
						// Writes the field from another thread. The join() calls below make
						// localFiles complete and visible before it is used.
						localFiles = AppDataUtils.getAppDataFiles(service, currentApp.packageName);
					}
				});
			getLocalFilesThread.start();

			// For sockets the scan must finish before prepareSocket, because the non-main end
			// serializes localFiles into the RemoteApp it sends.
			if(socket != null || bluetoothSocket != null) {
				Log.i(currentApp.packageName + ": Started syncing with " + remoteDeviceID);
				getLocalFilesThread.join();
				prepared = prepareSocket();
			} else if(device != null) {
				// Cloud sync needs the app installed locally. Socket sync instead checks
				// installation on both ends in syncSocketAPK, which may install the app.
				try {
					service.getPackageManager().getPackageInfo(currentApp.packageName, 0);
				} catch(PackageManager.NameNotFoundException e) {
					Log.i(currentApp.packageName + ": Not installed, skipping");
					currentApp.syncError = "Application not installed";
					return false;
				}

				// remoteDeviceID is only a label from here on, used in log messages.
				if(device.type == DeviceData.TYPE_DROPBOX) {
					Log.i(currentApp.packageName + ": Started syncing with Dropbox");
					remoteDeviceID = "dropbox";
					prepared = getDropboxFileList();
				} else if(device.type == DeviceData.TYPE_BOX) {
					Log.i(currentApp.packageName + ": Started syncing with Box");
					remoteDeviceID = "box";
					prepared = getBoxFileList();
				} else if(device.type == DeviceData.TYPE_FTP) {
					Log.i(currentApp.packageName + ": Started syncing with FTP");
					remoteDeviceID = "ftp";
					prepared = getFTPFileList();
				} else if(device.type == DeviceData.TYPE_DRIVE) {
					Log.i(currentApp.packageName + ": Started syncing with Drive");
					remoteDeviceID = "drive";
					prepared = getDriveFileList();
				}

				// The cloud list download overlaps with the local scan, which is joined only
				// afterwards.
				getLocalFilesThread.join();
			} else {
				Log.i(currentApp.packageName + ": Null device and no socket!");
				currentApp.syncError = "Invalid remote device";
			}
			
			Log.i("Prepared in: " + (System.currentTimeMillis() - start));
			
			return prepared;
		} catch(Exception e) {
			currentApp.syncError = "Failed to prepare sync";
			Log.printStackTrace(e);
		}
		
		return false;
	}

	/**
	 * Decides whether the app can be synced at all and resolves an app-level conflict before the
	 * per-file plan. It takes the newest local and remote timestamps (-1 when there are none) and
	 * compares them with the last sync time stored in preferences. A conflict needs both-ways
	 * mode, data on both sides, different newest times and both newer than lastSynced. With
	 * lastSynced 100, local 150 and remote 160 is a conflict; remote 90 is not. On sockets, skip
	 * codes -3, -4 or -10 make the peer's prepareSyncRemote stop too.
	 */
	private boolean compareFiles() {
		RemoteFile remoteFile;
		AppDataFile localFile;
		int oldSyncDirection;

		currentApp.remoteModified = -1L;
		currentApp.localModified = -1L;
		currentApp.lastSynced = getPreviousSync();

		for(Iterator<AppDataFile> localFileIt = localFiles.iterator(); localFileIt.hasNext();) {
			localFile = localFileIt.next();

			// A local file changed after this sync began gets the last sync time, so edits made
			// during the sync never count as newer local data.
			if(localFile.dateModified > service.syncStartTime)
				localFile.dateModified = currentApp.lastSynced;

			if(localFile.dateModified > currentApp.localModified)
				currentApp.localModified = localFile.dateModified;
		}

		for(Iterator<RemoteFile> remoteFileIt = remoteApp.remoteFiles.iterator(); remoteFileIt.hasNext();) {
			remoteFile = remoteFileIt.next();

			if(remoteFile.dateModified > currentApp.remoteModified)
				currentApp.remoteModified = remoteFile.dateModified;
		}

		Log.i("Local : " + currentApp.localModified);
		Log.i("Remote: " + currentApp.remoteModified);
		Log.i("Last  : " + currentApp.lastSynced);

		/* Check for conflict or no data */
		if(syncDirection == 0
				&& currentApp.remoteModified != -1L
				&& currentApp.localModified != -1L
				&& currentApp.remoteModified != currentApp.localModified) {
			// Conflict
			if(currentApp.remoteModified > currentApp.lastSynced && currentApp.localModified > currentApp.lastSynced) {
				// Handling 0 asks the user and 1 skips the app. Any other value falls through, and
				// prepareSyncMain's per-file newest-wins rule decides.
				if(Global.conflictHandling == 0) {
					/* Ask user */
					Log.i(currentApp.packageName + ": Conflict, asking for directions");
					oldSyncDirection = currentApp.syncDirection;
					// currentApp.syncDirection is read right after this call, so the dialog's
					// choice must be stored there by the time it returns: 4 skip, 3 down only,
					// otherwise up only. The app's own setting is restored afterwards; only this
					// run's syncDirection changes.
					service.showDirectionDialog(handler, currentApp);

					if(currentApp.syncDirection == 4) {
						/* User skipped application */
						if(canContinue()) {
							currentApp.syncError = "Skipped by user, conflict";
							if(socket != null || bluetoothSocket != null)
								socketWriter.println("-4");
						} else {
							// -10 tells the peer that the whole sync was cancelled, not just this
							// app skipped.
							if(socket != null || bluetoothSocket != null)
								socketWriter.println("-10");
						}
						return false;
					} else {
						if(currentApp.syncDirection == 3) {
							/* User chose to sync only down */
							syncDirection = 2;
							Log.i(currentApp.packageName + ": Conflict resolved, syncing down");
						} else {
							/* User chose to sync only up */
							syncDirection = 1;
							Log.i(currentApp.packageName + ": Conflict resolved, syncing up");
						}
						/* Revert sync direction */
						currentApp.syncDirection = oldSyncDirection;
					}
				} else if (Global.conflictHandling == 1) {
					/* Skip */
					currentApp.syncError = "Skipped, conflict";
					if(socket != null || bluetoothSocket != null)
						socketWriter.println("-3");
					return false;
				}
			}
		} else if(currentApp.remoteModified == -1L && currentApp.localModified == -1L) {
			/* No data for app on either side */
			currentApp.syncError = "No data to sync";
			return false;
		}
		
		return true;
	}
	
	/**
	 * Builds the plan, then uses it to decide whether the app must be stopped before data is
	 * written and to store a new last-sync time. On the non-main socket end syncFiles stays empty,
	 * so neither the kill nor the timestamp update happens there.
	 */
	private boolean prepareSync() {
		try {
			boolean hasDownSync = false, hasUpSync = false;
			long newestTimestamp = -1L;

			syncFiles = new ArrayList<SyncFile>();
			currentApp.fileSize = 0L;
			
			if(isMainDevice) {
				if(!prepareSyncMain()) return false;
			} else {
				if(!prepareSyncRemote()) return false;
			}
			
			service.updateItemText(handler, currentApp, "0/" + numSyncFiles);
			
			// Finds whether the plan has uploads, downloads or both, tracking the newest timestamp
			// of the sending side of each file. The loop stops once both kinds have been seen, so
			// newestTimestamp covers only the files examined up to that point.
			for(SyncFile file : syncFiles) {
				if(file.syncUp) {
					if(file.localFile != null && file.localFile.dateModified > newestTimestamp)
						newestTimestamp = file.localFile.dateModified;
					hasUpSync = true;
					if(hasDownSync) break;
				} else {
					if(file.remoteFile != null && file.remoteFile.dateModified > newestTimestamp)
						newestTimestamp = file.remoteFile.dateModified;
					hasDownSync = true;
					if(hasUpSync) break;
				}
			}
			
			// appKilled keeps the app from being killed twice within a session.
			if(!currentApp.appKilled) {
				/* Only restart if we need to sync down to prevent overwriting data */
				if(hasDownSync) {
					// In real-time mode with the app in the foreground, the user must agree to a
					// restart. The answer is read from realTimeRestartAction after the dialog
					// call, and anything other than "restart" aborts the sync for this app.
					if(isRealTime && SchedulingAccessibilityService.currentRunningPackage.equals(currentApp.packageName)) {
						Log.i("Down sync, show restart dialog");
						service.showRestartDialog(handler, currentApp);
						
						if(!currentApp.realTimeRestartAction.equals("restart")) {
							currentApp.syncError = "Not synced, restart declined";
							return false;
						} else {
							currentApp.appKilled = true;
							BusyBox.killPs(currentApp.packageName);
						}
					} else {
						currentApp.appKilled = true;
						BusyBox.killPs(currentApp.packageName);
					}
				}
			}

			// The new last-sync time is saved before any file is transferred, under the
			// package-name key that getPreviousSync reads back.
			if(newestTimestamp != -1L) {
				currentApp.lastSynced = newestTimestamp;
				setPreviousSync();
			}
			
			return true;
		} catch(Exception e) {
			Log.printStackTrace(e);
			currentApp.syncError = "Error during sync";
		}
		
		return false;
	}

	/**
	 * Builds the per-file plan on the main device by matching local files to remote entries by
	 * relative path. Unmatched local files are uploaded, or deleted in down-only mode. Matched
	 * files with different timestamps follow the forced direction, or in both-ways mode the newer
	 * side if it changed after lastSynced. Remote entries left unprocessed are downloaded, or
	 * deleted remotely in up-only mode. fileSize sums the bytes to move for the size limit, and
	 * the file count goes to a socket peer.
	 */
	private boolean prepareSyncMain() throws IOException {
		int oldSyncDirection;
		File localFile;
		RemoteFile remoteFile, matchingRemoteFile;

		if(!compareFiles())
			return false;

		/* Start comparing the missing stuff */
		for(AppDataFile file : localFiles) {
			// Empty local files are never uploaded or matched. A remote entry with the same path
			// therefore stays unprocessed and is handled by the remote-only loop below.
			if(file.length == 0L) continue;

			localFile = file.file;
			String localPath = localFile.getPath();
			String relativePath = convertRelativePath(localPath);

			matchingRemoteFile = null;
			for(RemoteFile currentRemoteFile : remoteApp.remoteFiles) {
				if(currentRemoteFile.relativePath.equals(relativePath)) {
					matchingRemoteFile = currentRemoteFile;
					break;
				}
			}

			/* Check if file exists on remote app */
			if(matchingRemoteFile == null) {
				// Skip files modified after the sync started
				if(file.dateModified < service.syncStartTime) {
					if(syncDirection == 2) {
						// Remove local file if we only sync down
						syncFiles.add(new SyncFile(file, null, false, true));
					} else {
						// The new remote entry has no remote path and timestamp 0. It is appended
						// to the list and marked processed, so the remote-only loop skips it. The
						// upload fills in its path and timestamp, and because it is in remoteApp
						// it is saved with the list.
						remoteFile = new RemoteFile(relativePath, null, 0L, file.length, file.permissions);
						remoteFile.processed = true;
						remoteApp.remoteFiles.add(remoteFile);
						currentApp.fileSize += file.length;
						syncFiles.add(new SyncFile(file, remoteFile, true, false));
					}
				}
			} else {
				matchingRemoteFile.processed = true;
				
				// Equal timestamps mean the file is already in sync. In both-ways mode with
				// lastSynced 100: local 120 and remote 110 uploads; remote 130 downloads; local 90
				// and remote 95 does nothing, since the newer side is not newer than the last
				// sync.
				if(matchingRemoteFile.dateModified != file.dateModified) {
					/* Not the same */
					/* Force sync dir */
					if(syncDirection == 2) {
						currentApp.fileSize += matchingRemoteFile.size;
						syncFiles.add(new SyncFile(file, matchingRemoteFile, false, false));
					} else if(syncDirection == 1) {
						currentApp.fileSize += file.length;
						syncFiles.add(new SyncFile(file, matchingRemoteFile, true, false));
					} else {
						/* Bidirectional, check who's the newest */
						if(matchingRemoteFile.dateModified > file.dateModified) {
							/* Download if newer */
							if(matchingRemoteFile.dateModified > currentApp.lastSynced) {
								currentApp.fileSize += matchingRemoteFile.size;
								syncFiles.add(new SyncFile(file, matchingRemoteFile, false, false));
							}
						} else {
							/* Upload if newer */
							if(file.dateModified > currentApp.lastSynced) {
								currentApp.fileSize += file.length;
								syncFiles.add(new SyncFile(file, matchingRemoteFile, true, false));
							}
						}
					}
				}
			}
		}
		
		/* Check for new files on remote */
		for(RemoteFile remoteSearchFile : remoteApp.remoteFiles) {
			// Filtered paths and entries already matched are skipped, so what remains exists only
			// remotely.
			if(AppDataUtils.filteredFile(new File(remoteSearchFile.relativePath)) || remoteSearchFile.processed) continue;

			if(syncDirection == 1) {
				/* Delete remote files if we only sync up */
				syncFiles.add(new SyncFile(null, remoteSearchFile, true, true));
			} else {
				// The relative path comes from remote data. It is mapped to a local path and
				// checked to lie under the app's data directories before anything is written. A
				// path outside them aborts planning with an IOException, which prepareSync reports
				// as "Error during sync".
				String localPath = convertRelativePath(remoteSearchFile.relativePath);

				localFile = new File(localPath);
				if(!inAppData(localFile))
					throw new IOException("Path outside the app's data: " + remoteSearchFile.relativePath);

				currentApp.fileSize += remoteSearchFile.size;
				// The new AppDataFile takes the remote timestamp, size and permissions, because
				// the local file does not exist yet.
				syncFiles.add(new SyncFile(new AppDataFile(localFile, remoteSearchFile.dateModified, remoteSearchFile.size, remoteSearchFile.permissions), remoteSearchFile, false, false));
			}
		}
		
		// The size limit applies to cloud and Bluetooth syncs only. Global.sizeLimit is in
		// megabytes: a limit of 10 allows 10 * 1024 * 1024 = 10485760 bytes.
		if(socket == null) {
			if(currentApp.fileSize > (Global.sizeLimit * 1024 * 1024)) {
				/* Size limit exceeded */
				if(Global.sizeLimitHandling == 0) {
					/* Ask user */
					Log.i(currentApp.packageName + ": Size limit exceeded, asking for permission");
					oldSyncDirection = currentApp.syncDirection;
					// As with the conflict dialog, a syncDirection of 4 after the call means skip;
					// any other choice continues with the original setting restored. The -2 and -1
					// codes are written only when a Bluetooth peer exists.
					service.showSizeLimitDialog(handler, currentApp);

					if(currentApp.syncDirection == 4) {
						/* User skipped application */
						if(canContinue()) {
							currentApp.syncError = "Skipped by user, size limit exceeded";
							if(bluetoothSocket != null)
								socketWriter.println("-2");
						} else {
							if(bluetoothSocket != null)
								socketWriter.println("-10");
						}
						return false;
					} else {
						/* Revert sync direction */
						currentApp.syncDirection = oldSyncDirection;
					}
				} else if (Global.sizeLimitHandling == 1) {
					/* Skip */
					currentApp.syncError = "Skipped, size limit exceeded";
					if(bluetoothSocket != null)
						socketWriter.println("-1");
					return false;
				}
			}
		}
		
		/* Tell other device how many files will be synced */
		numSyncFiles = syncFiles.size();
		if(socket != null || bluetoothSocket != null)
			socketWriter.println(numSyncFiles);
		
		return true;
	}

	/**
	 * The non-main end reads one line. -1 to -4 are the main device's skip codes and set the
	 * matching syncError. -10 means the peer cancelled and sets the global cancel flag. Any other
	 * value is the number of files the main device will announce. A non-numeric line throws to
	 * prepareSync.
	 */
	private boolean prepareSyncRemote() throws IOException {
		int result = Integer.valueOf(socketReader.readLine());

		if(result == -1) {
			currentApp.syncError = "Skipped, size limit exceeded";
			return false;
		} else if (result == -2) {
			currentApp.syncError = "Skipped by user, size limit exceeded";
			return false;
		} else if(result == -3) {
			currentApp.syncError = "Skipped, conflict";
			return false;
		} else if(result == -4) {
			currentApp.syncError = "Skipped by user, conflict";
			return false;
		} else {
			if(result == -10) {
				/* Other device cancelled, record it as sync error */
				SyncStarter.requestedCancel = true;
				// Called only to record "Sync cancelled by user" in syncError; numSyncFiles then
				// holds -10.
				canContinue();
			}
			numSyncFiles = result;
		}
		
		return true;
	}

	/**
	 * Executes the plan. Over a socket, the main device announces each file with a fixed header
	 * (NEW, relative path, syncUp, removeFile, timestamp, size, permissions) and transfers it
	 * inline. For clouds it hands each file to a worker. The other end reads headers until DONE,
	 * inverting syncUp, and the next line tells it whether the peer cancelled. Any exception ends
	 * the loop and sets "Error during sync".
	 */
	private void sync() {
		File localFile;
		AppDataFile localAppFile;
		boolean syncUp, removeFile;
		
		try {
			if(isMainDevice) {
				for(SyncFile currentSyncFile : syncFiles) {
					if(canContinue()) {
						if(socket != null || bluetoothSocket != null) {
							socketWriter.println("NEW");
							// Prefers the remote entry's relative path. A local-only deletion has
							// no remote entry, so its path is derived from the local file.
							socketWriter.println(currentSyncFile.remoteFile != null ? currentSyncFile.remoteFile.relativePath : convertRelativePath(currentSyncFile.localFile.file.getPath()));
							
							/* Send if we sync up or down. Inverse in other device */
							socketWriter.println(currentSyncFile.syncUp);
							socketWriter.println(currentSyncFile.removeFile);

							/* A removal has only the file that is there */
							if(currentSyncFile.localFile != null && (currentSyncFile.syncUp || currentSyncFile.remoteFile == null)) {
								// The timestamp and size describe the file on the side that will
								// send it: the local file for uploads and local-only deletions,
								// otherwise the remote entry.
								socketWriter.println(currentSyncFile.localFile.dateModified);
								socketWriter.println(currentSyncFile.localFile.length);
							} else {
								socketWriter.println(currentSyncFile.remoteFile.dateModified);
								socketWriter.println(currentSyncFile.remoteFile.size);
							}

							socketWriter.println(currentSyncFile.remoteFile != null ? currentSyncFile.remoteFile.permissions : currentSyncFile.localFile.permissions);

							syncSocketFile(currentSyncFile.localFile, currentSyncFile.syncUp, currentSyncFile.removeFile);
						} else {
							syncCloudFile(currentSyncFile.localFile, currentSyncFile.remoteFile, currentSyncFile.syncUp, currentSyncFile.removeFile);
						}
					} else {
						Log.i("Sync was cancelled, not starting new workers");
						if(socket != null || bluetoothSocket != null) {
							// After a cancel the peer reads DONE and then CANCELLED, which sets
							// its own cancel flag.
							socketWriter.println("DONE");
							socketWriter.println("CANCELLED");
						}
						break;
					}
				}
				
				if(socket != null || bluetoothSocket != null) {
					socketWriter.println("DONE");
					socketWriter.println("GOODBYE");
				}
			} else {
				String remotePath;
				// Each pass consumes the NEW marker line. If the stream ends, readLine returns
				// null and equals throws, which the catch below records as an error.
				while(!socketReader.readLine().equals("DONE")) {
					remotePath = socketReader.readLine();
					
					localFile = new File(convertRelativePath(remotePath));
					// Paths arrive from the peer, so they are confined to the app's data
					// directories before any file is touched.
					if(!inAppData(localFile))
						throw new IOException("Path outside the app's data: " + remotePath);
					// The main device sends its own direction, so up there is down here.
					syncUp = !Boolean.valueOf(socketReader.readLine());
					removeFile = Boolean.valueOf(socketReader.readLine());
					long dateModified = Long.valueOf(socketReader.readLine());
					long size = Long.valueOf(socketReader.readLine());
					String permissions = socketReader.readLine();

					localAppFile = new AppDataFile(localFile, dateModified, size, permissions);
					syncSocketFile(localAppFile, syncUp, removeFile);
				}

				if(socketReader.readLine().equals("CANCELLED"))
					SyncStarter.requestedCancel = true;
			}

			// Wait for all threads to finish
			Set<Integer> set = ownThreads.keySet();
			for(int num : set)
				syncThreads[num].join();
		} catch(Exception e) {
			Log.printStackTrace(e);
			currentApp.syncError = "Error during sync";
		}
	}
	
	/**
	 * Saves the remote list to the cloud when it changed, since uploads, deletions and new entries
	 * only change the in-memory remoteApp; socket syncs have nothing to save. In real-time mode
	 * after an accepted restart, it relaunches the app and blocks, polling every 200 ms, until
	 * SchedulingAccessibilityService reports this package in the foreground.
	 */
	private void finish() {
		if(socket == null && bluetoothSocket == null) {
			if(device != null) {
				if(device.type == DeviceData.TYPE_DROPBOX) {
					setDropboxFileList();
					Log.i(currentApp.packageName + ": Done syncing with Dropbox");
				} else if(device.type == DeviceData.TYPE_BOX) {
					setBoxFileList();
					Log.i(currentApp.packageName + ": Done syncing with Box");
				} else if(device.type == DeviceData.TYPE_FTP) {
					setFTPFileList();
					Log.i(currentApp.packageName + ": Done syncing with FTP");
				} else if(device.type == DeviceData.TYPE_DRIVE) {
					setDriveFileList();
					Log.i(currentApp.packageName + ": Done syncing with Drive");
				}
			}
		} else {
			Log.i(currentApp.packageName + ": Done syncing with " + remoteDeviceID);
		}
		
		if(isRealTime && currentApp.realTimeRestartAction.equals("restart")) {
			service.updateItemText(handler, currentApp, "Restarting");
			service.startActivity(service.getPackageManager().getLaunchIntentForPackage(currentApp.packageName));
			
			Log.i("Waiting for app to restart");
			while(!SchedulingAccessibilityService.currentRunningPackage.equals(currentApp.packageName)) {
				try {
					Thread.sleep(200L);
				} catch(InterruptedException e) {
					Log.printStackTrace(e);
				}
			}
			Log.i("Done restarting");
		}
	}
	
	/**
	 * Sets up the line protocol on the socket streams, performs the APK step, then moves the file
	 * list from the non-main end to the main end as one serialized RemoteApp framed by START and
	 * END lines. The writer flushes on every println, so each protocol line goes out at once,
	 * while binary data uses the raw streams between lines.
	 */
	private boolean prepareSocket() {
		try {
			if(socket != null) {
				socketIn = socket.getInputStream();
				socketOut = socket.getOutputStream();
			} else if(bluetoothSocket != null) {
				socketIn = bluetoothSocket.getInputStream();
				socketOut = bluetoothSocket.getOutputStream();
			} else {
				currentApp.syncError = "Sockets are null";
				return false;
			}

			socketWriter = new PrintWriter(socketOut, true);
			socketReader = new SocketLineReader(socketIn);

			if(syncSocketAPK()) {
				// apkSyncDirection 4 ends preparation right after the APK step, without exchanging
				// the file list, and still returns true.
				if(currentApp.apkSyncDirection == 4)
					return true;

				if(isMainDevice) {
					socketWriter.println("START");
					// Deserialization accepts only RemoteApp, ArrayList and RemoteFile class
					// descriptors. Any other class in the stream raises InvalidClassException,
					// which is caught below as "Failed to prepare sync".
					ObjectInputStream oIn = new ObjectInputStream(socketIn) {
						@Override
						protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
							String name = desc.getName();
							if(!name.equals(RemoteApp.class.getName()) && !name.equals(ArrayList.class.getName()) && !name.equals(RemoteFile.class.getName())) {
								throw new InvalidClassException(name, "Unexpected class in app file list");
							}
							return super.resolveClass(desc);
						}
					};
					remoteApp = (RemoteApp)oIn.readObject();
					socketWriter.println("END");
				} else {
					RemoteApp remoteApp = new RemoteApp(currentApp.packageName, "");
					RemoteFile remoteFile;

					for(AppDataFile localFile : localFiles) {
						String path = localFile.file.getPath();
						// Entries whose path is missing or is the text "null" are left out of the
						// list sent to the main device.
						if(path != null && !path.equals("null")) {
							String relativePath = convertRelativePath(localFile.file.getPath());

							remoteFile = new RemoteFile(relativePath, "", localFile.dateModified, localFile.length, localFile.permissions);
							remoteApp.remoteFiles.add(remoteFile);
						}
					}

					/* Create the object stream before waiting, so its header goes out first */
					ObjectOutputStream oOut = new ObjectOutputStream(socketOut);
					// Waits for the main device's START before sending the object and for its END
					// afterwards, keeping both ends in step.
					socketReader.readLine();
					oOut.writeObject(remoteApp);
					socketReader.readLine();
				}

				return true;
			}
		} catch(Exception e) {
			Log.printStackTrace(e);
			currentApp.syncError = "Failed to prepare sync";
		}
		
		return false;
	}
	
	/**
	 * Downloads "<dropboxAppLocation>/<package>.app", inflates it and deserializes the RemoteApp.
	 * A 404 means no list exists yet: a new empty one is created with isModified set, so finish()
	 * uploads it. Any other error fails the preparation.
	 */
	private boolean getDropboxFileList() {
		InflaterInputStream in;
		ObjectInputStream oIn;

		try {
			service.updateItemText(handler, currentApp, "Downloading database");
			in = new InflaterInputStream(Global.dropbox.getFileStream(Global.dropboxAppLocation + "/" + currentApp.packageName + ".app", null));
			oIn = new ObjectInputStream(in);
			remoteApp = (RemoteApp)oIn.readObject();
			oIn.close();
			Log.i(currentApp.packageName + ": Downloaded remoteApp");

			return true;
		} catch(DropboxServerException e) {
			if(e.error == 404) {
				/* File not found, create new */
				Log.i(currentApp.packageName + ": New remoteApp");
				remoteApp = new RemoteApp(currentApp.packageName, Global.dropboxAppLocation + "/" + currentApp.packageName);
				remoteApp.isModified = true;

				return true;
			} else {
				Log.printStackTrace(e);
				currentApp.syncError = "Error getting remote appdata";
			}
		} catch(Exception e) {
			Log.printStackTrace(e);
			currentApp.syncError = "Error getting remote appdata";
		}
		
		return false;
	}
	
	/**
	 * Finds the Box file holding the list, using an id cached under "boxRemoteAppId" plus the
	 * package name, or else a search for "<package>.app" in the configured folder. With no match
	 * it creates a folder for the package and starts an empty list whose remoteLocation is the
	 * folder id. Otherwise the download writes into a pipe read by a helper thread, which inflates
	 * and deserializes it. A "download_fail" status clears the cached id and retries by recursion,
	 * which searches again.
	 */
	private boolean getBoxFileList() {
		PipedInputStream in;
		PipedOutputStream out;
		SearchResponseParser searchResponse;
		FolderResponseParser folderResponse;
		ArrayList<BoxFile> files;
		long remoteAppId;
		Thread readerThread;

		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
			remoteAppId = prefs.getLong("boxRemoteAppId" + currentApp.packageName, -1L);
			
			if(remoteAppId == -1L) {
				service.updateItemText(handler, currentApp, "Scanning");
				Log.i(currentApp.packageName + ": Scanning for remoteApp");
				searchResponse = Global.box.search(Global.BOX_TOKEN, currentApp.packageName + ".app", "name", 1, 1, "ASC", null, new long[]{Global.boxAppLocationId});
				
				files = searchResponse.getSearchResult().getFiles();
				if(files == null || files.size() == 0) {
					/* File not found, create new */
					Log.i(currentApp.packageName + ": New remoteApp");
					remoteApp = new RemoteApp(currentApp.packageName, null);
					service.updateItemText(handler, currentApp, "Creating directories");
					folderResponse = Global.box.createFolder(Global.BOX_TOKEN, Global.boxAppLocationId, currentApp.packageName, false);
					
					remoteApp.remoteLocation = String.valueOf(folderResponse.getFolder().getId());
					remoteApp.isModified = true;
					return true;
				} else {
					Log.i(currentApp.packageName + ": RemoteApp found");
					remoteAppId = files.get(0).getId();
				}
			} else {
				Log.i(currentApp.packageName + ": Reusing remoteApp ID");
			}

			service.updateItemText(handler, currentApp, "Downloading database");
			in = new PipedInputStream();
			out = new PipedOutputStream(in);

			// The reader must run on its own thread. The download writes into the pipe on this
			// thread, and a pipe's writer blocks once the pipe buffer is full until someone reads.
			Runnable reader = new Runnable() {
					@Override
					public void run() {
						try {
							InflaterInputStream iIn = new InflaterInputStream(in);
							ObjectInputStream oIn = new ObjectInputStream(iIn);
							remoteApp = (RemoteApp)oIn.readObject();
						} catch(Exception e) {
							Log.printStackTrace(e);
							currentApp.syncError = "Error getting remote appdata";
						}
					}
				};

			readerThread = new Thread(reader);
			readerThread.start();

			if(Global.box.download(Global.BOX_TOKEN, remoteAppId, out, null, new FileDownloadListener() {
						@Override
						public void onProgress(long bytesDownloaded) {}
						@Override
						public void onIOException(IOException e) {
							Log.printStackTrace(e);
							currentApp.syncError = "Error getting remote appdata";
						}
					}, handler).getStatus().equals("download_fail")) {
				/* remoteAppId is not valid anymore, retry */
				Log.i(currentApp.packageName + ": remoteApp was deleted, retry without cache");
				prefs.edit().remove("boxRemoteAppId" + currentApp.packageName).commit();
				
				return getBoxFileList();
			}
			
			// The helper thread produces the list, so it must finish before the pipe is closed. If
			// it failed, remoteApp stays unset and the method returns false.
			readerThread.join();
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);

			Log.i(currentApp.packageName + ": Downloaded remoteApp");
		} catch(Exception e) {
			Log.printStackTrace(e);
			currentApp.syncError = "Error getting remote appdata";
		}

		return remoteApp != null;
	}
	
	/**
	 * Treats the FTP list as present only when both a directory named after the package and a
	 * "<package>.app" file exist. Otherwise it starts a new empty list, creating the directory if
	 * missing, and finish() uploads the list. An existing list is downloaded through a pipe into a
	 * helper thread that inflates and deserializes it, as in getBoxFileList.
	 */
	private boolean getFTPFileList() {
		Thread readerThread;
		FTPFile[] files;
		boolean remoteAppExists = false, appDataDirectoryExists = false;
		PipedInputStream in;
		PipedOutputStream out;

		try {
			service.updateItemText(handler, currentApp, "Scanning");
			files = Global.ftpClient.list(Global.ftpAppLocation);

			// The loop stops as soon as both names have been seen.
			for(FTPFile file : files) {
				if(file.getName().equals(currentApp.packageName)) {
					appDataDirectoryExists = true;
					if(remoteAppExists) break;
				}
				if(file.getName().equals(currentApp.packageName + ".app")) {
					remoteAppExists = true;
					if(appDataDirectoryExists) break;
				}
			}

			if(!remoteAppExists || !appDataDirectoryExists) {
				Log.i(currentApp.packageName + ": New remoteApp");
				remoteApp = new RemoteApp(currentApp.packageName, Global.ftpAppLocation + "/" + currentApp.packageName);
				service.updateItemText(handler, currentApp, "Creating directories");
				if(!appDataDirectoryExists)
					Global.ftpClient.createDirectory(Global.ftpAppLocation + "/" + currentApp.packageName);
				remoteApp.isModified = true;
			} else {
				service.updateItemText(handler, currentApp, "Downloading database");
				in = new PipedInputStream();
				out = new PipedOutputStream(in);

				Runnable reader = new Runnable() {
						@Override
						public void run() {
							try {
								InflaterInputStream iIn = new InflaterInputStream(in);
								ObjectInputStream oIn = new ObjectInputStream(iIn);
								remoteApp = (RemoteApp)oIn.readObject();
							} catch(Exception e) {
								Log.printStackTrace(e);
								currentApp.syncError = "Error getting remote appdata";
							}
						}
					};

				readerThread = new Thread(reader);
				readerThread.start();

				Global.ftpClient.download(Global.ftpAppLocation + "/" + currentApp.packageName + ".app", out, 0L, new FTPDataTransferListener() {
						@Override
						public void started() {}
						@Override
						public void transferred(int size) {}
						@Override
						public void completed() {}
						@Override
						public void aborted() {
							// aborted and failed only record syncError; the return value still
							// depends on whether the reader thread produced a RemoteApp.
							Log.i(currentApp.packageName + ": FTP aborted");
							currentApp.syncError = "Error getting remoteApp";
						}
						@Override
						public void failed() {
							Log.i(currentApp.packageName + ": FTP failed");
							currentApp.syncError = "Error getting remoteApp";
						}
					});
				
				readerThread.join();
				IOUtils.closeQuietly(in);
				IOUtils.closeQuietly(out);

				Log.i(currentApp.packageName + ": Downloaded remoteApp");
			}
		} catch(Exception e) {
			Log.printStackTrace(e);
			currentApp.syncError = "Error getting remoteApp";
		}

		return remoteApp != null;
	}
	
	/**
	 * Locates the Drive file holding the list through an id cached under "driveRemoteAppId" plus
	 * the package name, or else a title search that excludes trashed files. With no match, a new
	 * folder under the "appdata" parent becomes the remoteLocation of an empty list marked
	 * modified. A cached id that no longer resolves is dropped and the lookup restarts. The list
	 * is then downloaded, inflated and deserialized, its folder checked and recreated if needed,
	 * and the id cached again.
	 */
	private boolean getDriveFileList() {
		com.google.api.services.drive.model.File rootFile;
		String remoteAppId;
		GenericUrl downloadUrl;
		HttpResponse resp;
		InflaterInputStream iIn;
		ObjectInputStream oIn;

		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
			remoteAppId = prefs.getString("driveRemoteAppId" + currentApp.packageName, null);

			if(remoteAppId == null) {
				service.updateItemText(handler, currentApp, "Scanning");
				
				Log.i(currentApp.packageName + ": Scanning for remoteApp");
				// The package name is placed inside the query's quotes as is, and only the first
				// result is used.
				FileList fList = Global.drive.files().list().setQ("title = '" + currentApp.packageName + ".app' and trashed = false").execute();
				List<com.google.api.services.drive.model.File> remoteAppList = fList.getItems();

				if(remoteAppList == null || remoteAppList.size() == 0) {
					prefs.edit().remove("driveRemoteAppId" + currentApp.packageName).commit();
					
					/* File not found, create new */
					Log.i(currentApp.packageName + ": New remoteApp");
					remoteApp = new RemoteApp(currentApp.packageName, null);
					service.updateItemText(handler, currentApp, "Creating directories");
					rootFile = new com.google.api.services.drive.model.File();
					rootFile.setTitle(currentApp.packageName);
					rootFile.setDescription(currentApp.packageName + " data");
					rootFile.setMimeType("application/vnd.google-apps.folder");
					rootFile.setParents(Arrays.asList(new ParentReference().setId("appdata")));
					rootFile = Global.drive.files().insert(rootFile).execute();
					
					remoteApp.remoteLocation = rootFile.getId();
					remoteApp.isModified = true;
					return true;
				}
				remoteAppId = remoteAppList.get(0).getId();
				Log.i(currentApp.packageName + ": RemoteApp found, " + remoteAppId);
				downloadUrl = new GenericUrl(Global.drive.files().get(remoteAppId).execute().getDownloadUrl());
			} else {
				Log.i(currentApp.packageName + ": Reusing remoteApp ID");
				try {
					downloadUrl = new GenericUrl(Global.drive.files().get(remoteAppId).execute().getDownloadUrl());
				} catch(GoogleJsonResponseException e) {
					prefs.edit().remove("driveRemoteAppId" + currentApp.packageName).commit();
					Log.i("REMOVE remoteAppId");
					return getDriveFileList();
				}
			}

			service.updateItemText(handler, currentApp, "Downloading database");
			// The downloadUrl is fetched with the service's own request factory, and the content
			// is inflated before deserializing.
			resp = Global.drive.getRequestFactory().buildGetRequest(downloadUrl).execute();
			iIn = new InflaterInputStream(resp.getContent());
			oIn = new ObjectInputStream(iIn);
			remoteApp = (RemoteApp)oIn.readObject();
			oIn.close();

			try {
				/* Test if root directory exists, else create a new one */
				Log.i("Testing root directory");
				// Any failure of this lookup, not only a missing folder, creates a new folder. The
				// list is marked modified so the new location gets saved.
				Global.drive.files().get(remoteApp.remoteLocation).execute().getId();
			} catch(Exception e) {
				Log.i("Root directory not found, creating new one");
				rootFile = new com.google.api.services.drive.model.File();
				rootFile.setTitle(currentApp.packageName);
				rootFile.setDescription(currentApp.packageName + " data");
				rootFile.setMimeType("application/vnd.google-apps.folder");
				rootFile.setParents(Arrays.asList(new ParentReference().setId("appdata")));
				
				rootFile = Global.drive.files().insert(rootFile).execute();

				remoteApp.remoteLocation = rootFile.getId();
				remoteApp.isModified = true;
			}

			prefs.edit().putString("driveRemoteAppId" + currentApp.packageName, remoteAppId).commit();

			Log.i(currentApp.packageName + ": Downloaded remoteApp");
			return true;
		} catch(Exception e) {
			Log.printStackTrace(e);
			currentApp.syncError = "Error getting remote appdata";
		}
									
		return false;
	}
	
	/**
	 * Serializes the list deflated at best compression into memory first, because putFileOverwrite
	 * needs the byte count up front. It then overwrites "<dropboxAppLocation>/<package>.app".
	 * Nothing is uploaded unless isModified is set.
	 */
	private void setDropboxFileList() {
		InputStream in;
		
		try {
			if(remoteApp.isModified) {
				service.updateItemText(handler, currentApp, "Uploading database");
				
				ByteArrayOutputStream bOut = new ByteArrayOutputStream();
				Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
				DeflaterOutputStream dOut = new DeflaterOutputStream(bOut, deflater);
				ObjectOutputStream oOut = new ObjectOutputStream(dOut);
				
				oOut.writeObject(remoteApp);
				oOut.flush();
				oOut.close();

				byte[] remoteAppBytes = bOut.toByteArray();
				int size = remoteAppBytes.length;

				in = new ByteArrayInputStream(remoteAppBytes);
				Global.dropbox.putFileOverwrite(Global.dropboxAppLocation + "/" + currentApp.packageName + ".app", in, size, new ProgressListener() {
						@Override
						public void onProgress(long loaded, long size) {}
					});
				in.close();
				
				Log.i(currentApp.packageName + ": Uploaded remoteApp");
			} else {
				Log.i(currentApp.packageName + ": remoteApp not modified");
			}
		} catch(Exception e) {
			Log.printStackTrace(e);
			currentApp.syncError = "Error updating remote appdata";
		}
	}
	
	/**
	 * Streams the serialized, deflated list to Box through a pipe: a writer thread produces the
	 * bytes while upload consumes them on this thread. The uploaded file's id is cached in
	 * preferences, so the next getBoxFileList can skip the search.
	 */
	private void setBoxFileList() {
		PipedInputStream in;
		PipedOutputStream out;
		Runnable writer;
		Thread writerThread;
		long uploadedRemoteAppId;
		SharedPreferences prefs;
		
		try {
			if(remoteApp.isModified) {
				service.updateItemText(handler, currentApp, "Uploading database");
				in = new PipedInputStream();
				out = new PipedOutputStream(in);
	
				writer = new Runnable() {
						@Override
						public void run() {
							Deflater deflater;
							DeflaterOutputStream dOut = null;
							ObjectOutputStream oOut = null;
	
							try {
								deflater = new Deflater(Deflater.BEST_COMPRESSION);
								dOut = new DeflaterOutputStream(out, deflater);
								oOut = new ObjectOutputStream(dOut);
								
								oOut.writeObject(remoteApp);
							} catch(Exception e) {
								Log.printStackTrace(e);
								currentApp.syncError = "Error updating remote appdata";
							} finally {
								// Closing the object and deflater streams finishes the deflate
								// data and closes the pipe's writing end. That is what lets the
								// uploader see end of stream; otherwise it would keep waiting for
								// more data.
								try {
									if(oOut != null) oOut.close();
									if(dOut != null) dOut.close();
								} catch(IOException ioe) {}
							}
						}
					};
	
				writerThread = new Thread(writer);
				writerThread.start();
	
				uploadedRemoteAppId = Global.box.upload(Global.BOX_TOKEN, "upload", in, currentApp.packageName + ".app", Global.boxAppLocationId, new FileUploadListener() {
						@Override
						public void onProgress(long bytesTransferredCumulative) {}
						@Override
						public void onIOException(IOException e) {
							Log.printStackTrace(e);
						}
					}, handler).getFile().getId();

				prefs = PreferenceManager.getDefaultSharedPreferences(service);
				prefs.edit().putLong("boxRemoteAppId" + currentApp.packageName, uploadedRemoteAppId).commit();
				
				writerThread.join();
				in.close();
				out.close();
				
				Log.i(currentApp.packageName + ": Uploaded remoteApp");
			} else {
				Log.i(currentApp.packageName + ": remoteApp not modified");
			}
		} catch(Exception e) {
			Log.printStackTrace(e);
			currentApp.syncError = "Error updating remote appdata";
		}
	}
	
	/**
	 * Same pipe and writer-thread scheme as setBoxFileList, uploading to
	 * "<ftpAppLocation>/<package>.app". The FTP listener callbacks are all empty, so errors
	 * surface only as exceptions.
	 */
	private void setFTPFileList() {
		PipedInputStream in;
		PipedOutputStream out;
		Runnable writer;
		Thread writerThread;
		
		try {
			if(remoteApp.isModified) {
				service.updateItemText(handler, currentApp, "Uploading database");
				in = new PipedInputStream();
				out = new PipedOutputStream(in);

				writer = new Runnable() {
						@Override
						public void run() {
							Deflater deflater;
							DeflaterOutputStream dOut = null;
							ObjectOutputStream oOut = null;

							try {
								deflater = new Deflater(Deflater.BEST_COMPRESSION);
								dOut = new DeflaterOutputStream(out, deflater);
								oOut = new ObjectOutputStream(dOut);
								
								oOut.writeObject(remoteApp);
							} catch(Exception e) {
								Log.printStackTrace(e);
								currentApp.syncError = "Error updating remote appdata";
							} finally {
								try {
									if(oOut != null) oOut.close();
									if(dOut != null) dOut.close();
								} catch(IOException ioe) {}
							}
						}
					};

				writerThread = new Thread(writer);
				writerThread.start();

				Global.ftpClient.upload(Global.ftpAppLocation + "/" + currentApp.packageName + ".app",
						in,
						0L,
						0L,
						new FTPDataTransferListener() {
							@Override
							public void started() {}
							@Override
							public void transferred(int size) {}
							@Override
							public void completed() {}
							@Override
							public void aborted() {}
							@Override
							public void failed() {}
						});

				writerThread.join();
				in.close();
				out.close();

				Log.i(currentApp.packageName + ": Uploaded remoteApp");
			} else {
				Log.i(currentApp.packageName + ": remoteApp not modified");
			}
		} catch(Exception e) {
			Log.printStackTrace(e);
			currentApp.syncError = "Error updating remote appdata";
		}
	}

	/**
	 * Uploads the list as "<package>.app" with type "datasync/app" under the "appdata" parent. It
	 * updates the cached Drive id when there is one and inserts a new file otherwise, then caches
	 * the id Drive returns. The body is serialized in memory so the content length can be set.
	 */
	private void setDriveFileList() {
		String remoteAppId;
		com.google.api.services.drive.model.File body, rootFile;
		byte[] remoteAppBytes;
		Deflater deflater;
		ByteArrayOutputStream bOut;
		ObjectOutputStream oOut;
		DeflaterOutputStream dOut;
		InputStreamContent mediaContent;
		InputStream in;
		int size;

		try {
			if(remoteApp.isModified) {
				service.updateItemText(handler, currentApp, "Uploading database");

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
				remoteAppId = prefs.getString("driveRemoteAppId" + currentApp.packageName, null);

				body = new com.google.api.services.drive.model.File();
				body.setTitle(currentApp.packageName + ".app");
				body.setDescription(currentApp.packageName + " remote app definition");
				body.setMimeType("datasync/app");
				if(remoteAppId != null)
					body.setId(remoteAppId);
				body.setParents(Arrays.asList(new ParentReference().setId("appdata")));

				bOut = new ByteArrayOutputStream();
				deflater = new Deflater(Deflater.BEST_COMPRESSION);
				dOut = new DeflaterOutputStream(bOut, deflater);
				oOut = new ObjectOutputStream(dOut);

				oOut.writeObject(remoteApp);
				oOut.flush();
				oOut.close();

				remoteAppBytes = bOut.toByteArray();
				size = remoteAppBytes.length;

				in = new ByteArrayInputStream(remoteAppBytes);
				mediaContent = new InputStreamContent("datasync/app", in);
				mediaContent.setLength(size);

				if(remoteAppId != null) {
					Log.i("Update remote database");
					// setConvert(false) keeps Drive from converting the binary upload into a
					// Google document format.
					rootFile = Global.drive.files().update(remoteAppId, body, mediaContent).setConvert(false).execute();
				} else {
					Log.i("Insert remote database");
					rootFile = Global.drive.files().insert(body, mediaContent).setConvert(false).execute();
				}
				remoteAppId = rootFile.getId();

				in.close();

				prefs.edit().putString("driveRemoteAppId" + currentApp.packageName, remoteAppId).commit();

				Log.i(currentApp.packageName + ": Uploaded remoteApp: " + remoteAppId);
			} else {
				Log.i(currentApp.packageName + ": remoteApp not modified");
			}
		} catch(Exception e) {
			Log.printStackTrace(e);
			currentApp.syncError = "Error updating remote appdata";
		}
	}

	/**
	 * Agrees on the APK over the socket before any data moves. The non-main end sends whether it
	 * has the app, plus its versionCode and versionName. The main end compares these with its own,
	 * deciding by itself when versions match or alwaysSyncAPK is set, and otherwise through the
	 * APK dialog. It then sends either a syncError text or the direction as seen from the peer.
	 * The receiving end (1 or 4) downloads and installs the APK, the sending end (0 or 3) streams
	 * its installed APK, and 2 moves nothing.
	 */
	private boolean syncSocketAPK() {
		File tempFile;
		FileOutputStream fOut;
		OutputStream out;
		InputStream in, pIn;
		String path;
		boolean localInstalled = false, remoteInstalled;
		PackageInfo info;
		PackageManager pm;
		Bundle params;
		int UID;

		try {
			try {
				info = service.getPackageManager().getPackageInfo(currentApp.packageName, 0);
				currentApp.versionCode = info.versionCode;
				currentApp.versionName = info.versionName;
				localInstalled = true;
			} catch(PackageManager.NameNotFoundException e) {}

			if(isMainDevice) {
				remoteInstalled = Boolean.valueOf(socketReader.readLine());
				currentApp.remoteVersionCode = Integer.valueOf(socketReader.readLine());
				currentApp.remoteVersionName = socketReader.readLine();

				// Not installed anywhere: the error goes to the peer as text, which the peer fails
				// to parse as a number and adopts as its own syncError.
				if(!remoteInstalled && !localInstalled) {
					Log.i(currentApp.packageName + ": Not installed locally or remotely, skipping");
					currentApp.syncError = "Application not installed";
				} else if(remoteInstalled && localInstalled) {
					// Example with alwaysSyncAPK: local versionCode 12 and remote 10 gives 0. This
					// device sends its APK, and the peer is told 1 and receives it.
					if(currentApp.versionCode > currentApp.remoteVersionCode) {
						/* Local higher version */
						if(Global.alwaysSyncAPK)
							currentApp.apkSyncDirection = 0;
						else
							service.showAPKDialog(handler, currentApp);
					} else if(currentApp.versionCode < currentApp.remoteVersionCode) {
						/* Remote higher version */
						if(Global.alwaysSyncAPK)
							currentApp.apkSyncDirection = 1;
						else
							service.showAPKDialog(handler, currentApp);
					} else {
						/* Same version */
						currentApp.apkSyncDirection = 2;
					}
				} else {
					// Installed on one side only: with alwaysSyncAPK the installed side sends.
					// Otherwise the dialog decides, and a result of 2 sets "Application not
					// installed".
					if(Global.alwaysSyncAPK) {
						if(remoteInstalled)
							currentApp.apkSyncDirection = 1;
						else
							currentApp.apkSyncDirection = 0;
					} else {
						service.showAPKDialog(handler, currentApp);
						if(currentApp.apkSyncDirection == 2) {
							currentApp.syncError = "Application not installed";
						}
					}
				}

				/* Direction is inverted for the other device */
				if(currentApp.syncError != null) {
					// Directions 0/1 and 3/4 are swapped because the peer applies the value from
					// its own point of view; 2 and any other value go out unchanged.
					Log.i("Wrote APK sync decision (syncError)");
					socketWriter.println(currentApp.syncError);
				} else if(currentApp.apkSyncDirection == 0) {
					Log.i("Wrote APK sync decision (down)");
					socketWriter.println(1);
				} else if(currentApp.apkSyncDirection == 1) {
					Log.i("Wrote APK sync decision (up)");
					socketWriter.println(0);
				} else if(currentApp.apkSyncDirection == 3) {
					Log.i("Wrote APK sync decision (only down)");
					socketWriter.println(4);
				} else if(currentApp.apkSyncDirection == 4) {
					Log.i("Wrote APK sync decision (only up)");
					socketWriter.println(3);
				} else {
					Log.i("Wrote APK sync decision (other, " + currentApp.apkSyncDirection + ")");
					socketWriter.println(currentApp.apkSyncDirection);
				}
			} else {
				socketWriter.println(localInstalled);
				socketWriter.println(currentApp.versionCode);
				socketWriter.println(currentApp.versionName);

				Log.i("Waiting for APK response");
				service.updateItemText(handler, currentApp, "Waiting for APK response");
				String read = socketReader.readLine();
				try {
					// A line that is not a number is the main device's syncError text. It is
					// adopted here and ends the sync for this app.
					currentApp.apkSyncDirection = Integer.valueOf(read);
					Log.i("Got response: " + currentApp.apkSyncDirection);
				} catch(Exception e) {
					currentApp.syncError = read;
					return false;
				}
			}

			// Receiving side: the APK is written to "<package>.apk" in the external cache.
			// copyLarge reads exactly the announced number of bytes, so the socket stays usable
			// for the following protocol lines. START and END bracket the transfer, and DONE is
			// sent after installing.
			if(currentApp.apkSyncDirection == 1 || currentApp.apkSyncDirection == 4) {
				tempFile = new File(service.getExternalCacheDir().getPath() + "/" + currentApp.packageName + ".apk");
				fOut = new FileOutputStream(tempFile);

				currentApp.fileSize = Long.valueOf(socketReader.readLine());
				out = new ProgressOutputStream(fOut, currentApp.fileSize);
				
				service.updateItemText(handler, currentApp, "Downloading APK");
				socketWriter.println("START");
				IOUtils.copyLarge(socketIn, out, 0L, currentApp.fileSize);
				socketWriter.println("END");

				service.updateItemText(handler, currentApp, "Installing APK");
				SUProcess.installApplication(tempFile.getPath());
				tempFile.delete();

				socketWriter.println("DONE");
			} else if(currentApp.apkSyncDirection == 0 || currentApp.apkSyncDirection == 3) {
				// Sending side: the installed APK is read from the app's sourceDir. The size goes
				// first, then the peer's START is awaited, and su task 2 runs with the path and
				// uid before the file is read. The two later readLine calls wait for the peer's
				// END and its DONE after installing.
				path = service.getPackageManager().getPackageInfo(currentApp.packageName, 0).applicationInfo.sourceDir;
				tempFile = new File(path);

				currentApp.fileSize = tempFile.length();
				
				service.updateItemText(handler, currentApp, "Uploading APK");
				socketWriter.println(currentApp.fileSize);
				socketReader.readLine();

				pm = service.getPackageManager();
				UID = pm.getApplicationInfo(currentApp.packageName, 0).uid;

				params = new Bundle();
				params.putString("path", path);
				params.putInt("uid", UID);
				
				SUProcess.runSuTask(2, params);

				in = new FileInputStream(path);
				pIn = new ProgressInputStream(in, currentApp.fileSize);

				IOUtils.copy(pIn, socketOut);
				socketOut.flush();
				IOUtils.closeQuietly(in);

				SUProcess.finishAPKUpSync(new File(path));

				socketReader.readLine();
				service.updateItemText(handler, currentApp, "Awaiting remote device");
				socketReader.readLine();
			}
		} catch(FileNotFoundException e) {
			// A FileNotFoundException, such as on opening the APK, is reported as a protected APK.
			Log.printStackTrace(e);
			currentApp.syncError = "Can't sync protected APK";
			return false;
		} catch(Exception e) {
			Log.printStackTrace(e);
			currentApp.syncError = "Failed to sync APK";
			return false;
		}

		return true;
	}

	/**
	 * Moves one file over the socket after sync() has exchanged its header. Both ends call this
	 * with opposite syncUp values, so each step here pairs with one on the other end. For a
	 * removal, the deleting end writes END and the other end reads it. For a copy, the sender
	 * writes timestamp, length and permissions, waits for START, streams the file and waits for
	 * END; the receiver reads those lines, writes START, reads exactly the announced size and
	 * writes END. Su tasks 2 and 3 wrap both sides.
	 */
	private void syncSocketFile(AppDataFile localFile, boolean syncUp, boolean removeFile) {
		InputStream in, pIn;
		OutputStream out;
		long size;
		int UID;
		PackageManager pm;
		Bundle params;
		String permissions;

		if(removeFile) {
			try {
				// syncUp on a removal means the deletion happens on the other end, so this end
				// only waits for its END line. Any error during a removal is ignored entirely.
				if(syncUp) {
					/* Remote removed the file */
					socketReader.readLine();
				} else {
					removeLocalFile(localFile.file);
					/* Safe to say that remote does nothing */
					socketWriter.println("END");
				}
			} catch(Exception e) {}
		} else if(syncUp) {
			try {
				socketWriter.println(localFile.dateModified);
				socketWriter.println(localFile.length);
				socketWriter.println(localFile.permissions);

				Log.i("Wrote perm: " + localFile.permissions);

				pm = service.getPackageManager();
				UID = pm.getApplicationInfo(currentApp.packageName, 0).uid;

				params = new Bundle();
				params.putString("path", localFile.file.getPath());
				params.putInt("uid", UID);

				SUProcess.runSuTask(2, params);

				socketReader.readLine();

				in = new FileInputStream(localFile.file);
				pIn = new ProgressInputStream(in, localFile.length);
				// The receiver reads exactly the length sent above, so the bytes streamed here
				// must match it for the following lines to stay aligned.
				IOUtils.copy(pIn, socketOut);

				socketReader.readLine();

				params = new Bundle();
				params.putString("path", localFile.file.getPath());
				params.putInt("uid", UID);
				params.putLong("dateModified", localFile.dateModified);
				params.putString("permissions", localFile.permissions);

				SUProcess.runSuTask(3, params);

				filesSyncedUp++;
			} catch(Exception e) {
				// A failure is only logged. The counter is not incremented, and the next file's
				// header follows.
				Log.printStackTrace(e);
			}
		} else {
			try {
				long dateModified = Long.valueOf(socketReader.readLine());
				size = Long.valueOf(socketReader.readLine());
				permissions = socketReader.readLine();

				pm = service.getPackageManager();
				UID = pm.getApplicationInfo(currentApp.packageName, 0).uid;

				params = new Bundle();
				params.putString("path", localFile.file.getPath());
				params.putInt("uid", UID);

				SUProcess.runSuTask(2, params);

				socketWriter.println("START");
				out = new ProgressOutputStream(new FileOutputStream(localFile.file), size);

				// Reading exactly size bytes, rather than to end of stream, leaves the socket at
				// the next protocol line.
				IOUtils.copyLarge(socketIn, out, 0L, size);
				socketWriter.println("END");

				params = new Bundle();
				params.putString("path", localFile.file.getPath());
				params.putInt("uid", UID);
				params.putLong("dateModified", dateModified);
				params.putString("permissions", permissions);

				SUProcess.runSuTask(3, params);

				filesSyncedDown++;
			} catch(Exception e) {
				Log.printStackTrace(e);
			}
		}
		
		// The progress text counts finished transfers against numSyncFiles: 3 up and 2 down out of
		// 8 shows "5/8".
		service.updateItemText(handler, currentApp, (filesSyncedDown + filesSyncedUp) + "/" + numSyncFiles);
	}
	
	/**
	 * Hands one cloud transfer to a free slot of the shared syncThreads pool and returns at once.
	 * Slots are searched under the array's lock, and a slot is free when empty or its thread has
	 * ended. When none is free, the caller sleeps 20 ms and searches again. The worker chooses
	 * removal or transfer by device type and by whether a local file is given, then frees its
	 * ownThreads entry.
	 */
	private void syncCloudFile(final AppDataFile localFile, final RemoteFile remoteFile, final boolean syncUp, final boolean removeFile) {
		service.updateItemText(handler, currentApp, (filesSyncedDown + filesSyncedUp) + "/" + numSyncFiles);

		for(;;) {
			/* Look for a free transfer slot */
			synchronized(syncThreads) {
				for(int i = 0; i < Global.simultaniousTransfers; i++) {
					if(syncThreads[i] == null || !syncThreads[i].isAlive()) {
						// Keeps the slot index so the worker can remove its own entry from
						// ownThreads when it ends.
						class OneShotTask implements Runnable {
							int i;

							OneShotTask(int i) {
								this.i = i;
							}

							public void run() {
								if(device.type == DeviceData.TYPE_DROPBOX) {
									if(removeFile) {
										if(localFile == null)
											removeDropboxFile(remoteFile);
										else
											removeLocalFile(localFile.file);
									} else {
										syncDropboxFile(localFile, remoteFile, syncUp);
									}
								} else if(device.type == DeviceData.TYPE_BOX) {
									if(removeFile) {
										if(localFile == null)
											removeBoxFile(remoteFile);
										else
											removeLocalFile(localFile.file);
									} else {
										syncBoxFile(localFile, remoteFile, syncUp);
									}
								} else if(device.type == DeviceData.TYPE_FTP) {
									if(removeFile) {
										if(localFile == null)
											removeFTPFile(remoteFile);
										else
											removeLocalFile(localFile.file);
									} else {
										syncFTPFile(localFile, remoteFile, syncUp);
									}
								} else if(device.type == DeviceData.TYPE_DRIVE) {
									if(removeFile) {
										if(localFile == null)
											removeDriveFile(remoteFile);
										else
											removeLocalFile(localFile.file);
									} else {
										syncDriveFile(localFile, remoteFile, syncUp);
									}
								}
								ownThreads.remove(this.i);
							}
						}

						syncThreads[i] = new Thread(new OneShotTask(i));
						syncThreads[i].start();
						ownThreads.put(i, String.valueOf(i));
						return;
					}
				}
			}

			/* All slots busy, wait and retry */
			try {
				Thread.sleep(20L);
			} catch(InterruptedException ie) {}
		}
	}

	/**
	 * Synchronized on this syncer because cloud workers call it concurrently. The loop breaks
	 * right after remove, since continuing a for-each over the list after such a removal would
	 * throw ConcurrentModificationException. Marks the list modified so finish() saves it.
	 */
	private synchronized void removeFromRemoteApp(RemoteFile removedFile) {
		/* Remove this file from the remoteApp */
		for(RemoteFile currentFile : remoteApp.remoteFiles) {
			if(currentFile.relativePath.equals(removedFile.relativePath)) {
				remoteApp.remoteFiles.remove(currentFile);
				remoteApp.isModified = true;
				break;
			}
		}
	}

	/**
	 * Deletes the file through su task 1, passing only the path. An IOException is ignored, so a
	 * failed deletion is not reported.
	 */
	private void removeLocalFile(File file) {
		try {
			Bundle params = new Bundle();
			params.putString("path", file.getPath());
			SUProcess.runSuTask(1, params);
			
			Log.i(currentApp.packageName + ": Delete local: " + file.getName());
		} catch(IOException e) {}
	}

	/**
	 * Transfers one file with Dropbox. Uploads deflate the file at Global.compressionLevel into
	 * "<package><name>" in the external cache, reusing that copy if present. The copy goes to
	 * "<dropboxAppLocation>/<package>/<name>", and the path and timestamp are recorded in the
	 * entry. Downloads inflate the stored stream into the local file. Su task 2 runs before and 3
	 * after, the latter with the sending side's timestamp and permissions. A 503 is retried by
	 * recursion after 300 ms, and a 404 on download drops the entry from the list.
	 */
	private void syncDropboxFile(AppDataFile localFile, RemoteFile remoteFile, boolean syncUp) {
		File cacheFile;
		InputStream in;
		OutputStream out;
		ProgressInputStream pIn;
		InflaterInputStream iIn;
		FileOutputStream fOut;
		DeflaterOutputStream dOut;
		Bundle params;
		int UID;
		Deflater deflater;
		String remotePath;
		PackageManager pm = service.getPackageManager();

		if(syncUp) {
			cacheFile = new File(service.getExternalCacheDir().getPath() + "/" + currentApp.packageName + localFile.file.getName());

			try {
				remotePath = Global.dropboxAppLocation + "/" + currentApp.packageName + "/" + localFile.file.getName();
				
				UID = pm.getApplicationInfo(currentApp.packageName, 0).uid;
				
				if(!cacheFile.exists()) {
					params = new Bundle();
					params.putString("path", localFile.file.getPath());
					params.putInt("uid", UID);

					SUProcess.runSuTask(2, params);

					in = new FileInputStream(localFile.file);
					fOut = new FileOutputStream(cacheFile);
					
					deflater = new Deflater(Global.compressionLevel);
					dOut = new DeflaterOutputStream(fOut, deflater);
					
					IOUtils.copy(in, dOut);
					
					IOUtils.closeQuietly(dOut);
					IOUtils.closeQuietly(fOut);
					IOUtils.closeQuietly(in);
				}

				// The upload sends the compressed cache file, so the length given is the
				// compressed size.
				pIn = new ProgressInputStream(new FileInputStream(cacheFile), cacheFile.length());

				Global.dropbox.putFileOverwrite(remotePath, pIn, cacheFile.length(), new ProgressListener() {
						@Override
						public void onProgress(long loaded, long size) {}
					});

				/* Update RemoteApp */
				remoteFile.remotePath = remotePath;
				remoteFile.dateModified = localFile.dateModified;
				remoteApp.isModified = true;
				
				params = new Bundle();
				params.putString("path", localFile.file.getPath());
				params.putInt("uid", UID);
				params.putLong("dateModified", localFile.dateModified);
				params.putString("permissions", localFile.permissions);
				
				SUProcess.runSuTask(3, params);

				Log.i(currentApp.packageName + ": Up: " + localFile.file.getName());
				filesSyncedUp++;
			} catch(DropboxServerException e) {
				if(e.error == 503) {
					// The recursive retry runs before the cache file is deleted below, so it
					// reuses the compressed copy instead of reading the app's file again.
					Log.i(currentApp.packageName + ": 503 for " + localFile.file.getName() + ", wait 300ms");
					try {
						Thread.sleep(300L);
					} catch(InterruptedException ie) {}
					/* Retry sync */
					syncDropboxFile(localFile, remoteFile, true);
				} else {
					Log.printStackTrace(e);
				}
			} catch(Exception e) {
				Log.printStackTrace(e);
			}
			
			cacheFile.delete();
		} else {
			try {
				UID = pm.getApplicationInfo(currentApp.packageName, 0).uid;

				params = new Bundle();
				params.putString("path", localFile.file.getPath());
				params.putInt("uid", UID);

				SUProcess.runSuTask(2, params);

				in = Global.dropbox.getFileStream(remoteFile.remotePath, null);
				// The progress wrapper is sized by remoteFile.size, the size recorded in the list.
				pIn = new ProgressInputStream(in, remoteFile.size);

				iIn = new InflaterInputStream(pIn);
				out = new FileOutputStream(localFile.file);
				
				IOUtils.copy(iIn, out);

				IOUtils.closeQuietly(in);
				IOUtils.closeQuietly(out);
				IOUtils.closeQuietly(iIn);
				IOUtils.closeQuietly(pIn);

				params = new Bundle();
				params.putString("path", localFile.file.getPath());
				params.putInt("uid", UID);
				params.putLong("dateModified", remoteFile.dateModified);
				params.putString("permissions", remoteFile.permissions);
				
				SUProcess.runSuTask(3, params);

				Log.i(currentApp.packageName + ": Down: " + localFile.file.getName());
				filesSyncedDown++;
			} catch(DropboxServerException e) {
				if(e.error == 503) {
					Log.i(currentApp.packageName + ": 503 for " + localFile.file.getName() + ", wait 300ms");
					try {
						Thread.sleep(300L);
					} catch(InterruptedException ie) {}
					/* Retry sync */
					syncDropboxFile(localFile, remoteFile, false);
				} else if(e.error == 404) {
					/* Listed in the remote database, but the file doesn't exist */
					removeFromRemoteApp(remoteFile);
				} else {
					Log.printStackTrace(e);
				}
			} catch(Exception e) {
				Log.printStackTrace(e);
			}
		}
	}
	
	/**
	 * Deletes the remote copy and then its list entry. Any error is ignored, and the entry stays
	 * if the delete threw.
	 */
	private void removeDropboxFile(RemoteFile file) {
		try {
			Global.dropbox.delete(file.remotePath);
			removeFromRemoteApp(file);

			Log.i(currentApp.packageName + ": Delete: " + new File(file.relativePath).getName());
		} catch(Exception e) {}
	}
	
	/**
	 * Uploads are delegated to BoxCloud.upload, which is given remoteApp and the entry to update.
	 * Downloads use the entry's remotePath as a numeric Box file id and inflate the bytes as they
	 * are written to the local file, between su tasks 2 and 3.
	 */
	private void syncBoxFile(AppDataFile localFile, RemoteFile remoteFile, boolean syncUp) {
		InflaterOutputStream iOut;
		OutputStream fOut;
		ProgressOutputStream pOut;
		Bundle params;
		int UID;
		PackageManager pm;
		
		if(syncUp) {
			try {
				BoxCloud.upload(handler, service, currentApp, localFile, remoteApp, remoteFile);
				filesSyncedUp++;
			} catch(PackageManager.NameNotFoundException e) {
				Log.printStackTrace(e);
			} catch(IOException e) {
				Log.printStackTrace(e);
			}
		} else {
			try {
				pm = service.getPackageManager();
				UID = pm.getApplicationInfo(currentApp.packageName, 0).uid;

				params = new Bundle();
				params.putString("path", localFile.file.getPath());
				params.putInt("uid", UID);

				SUProcess.runSuTask(2, params);

				fOut = new FileOutputStream(localFile.file);
				iOut = new InflaterOutputStream(fOut);
				pOut = new ProgressOutputStream(iOut, remoteFile.size);

				// Long.valueOf throws NumberFormatException if remotePath is not a number; that is
				// caught and logged below.
				Global.box.download(Global.BOX_TOKEN, Long.valueOf(remoteFile.remotePath), pOut, null, new FileDownloadListener() {
						@Override
						public void onProgress(long bytesDownloaded) {}
						@Override
						public void onIOException(IOException e) {
							 Log.printStackTrace(e);
						}
					}, handler);

				IOUtils.closeQuietly(fOut);
				IOUtils.closeQuietly(iOut);
				IOUtils.closeQuietly(pOut);

				params = new Bundle();
				params.putString("path", localFile.file.getPath());
				params.putInt("uid", UID);
				params.putLong("dateModified", remoteFile.dateModified);
				params.putString("permissions", remoteFile.permissions);
				
				SUProcess.runSuTask(3, params);

				Log.i(currentApp.packageName + ": Down: " + localFile.file.getName());
				filesSyncedDown++;
			} catch(Exception e) {
				Log.printStackTrace(e);
			}
		}
	}
	
	/**
	 * Box deletes by the numeric id held in remotePath; errors are ignored.
	 */
	private void removeBoxFile(RemoteFile file) {
		try {
			Global.box.delete(Global.BOX_TOKEN, "file", Long.valueOf(file.remotePath));
			removeFromRemoteApp(file);

			Log.i(currentApp.packageName + ": Delete: " + new File(file.relativePath).getName());
		} catch(Exception e) {}
	}
	
	/**
	 * Transfers one file by FTP. Uploads compress on the fly with a DeflaterInputStream at
	 * Global.compressionLevel into "<ftpAppLocation>/<package>/<name>" and record the path and
	 * timestamp in the entry. Downloads inflate into the local file while writing. Su task 2 runs
	 * before and 3 after each transfer.
	 */
	private void syncFTPFile(AppDataFile localFile, RemoteFile remoteFile, boolean syncUp) {
		String remotePath;
		PackageManager pm;
		Bundle params;
		int UID;
		InputStream in;
		DeflaterInputStream dIn;
		InflaterOutputStream iOut;
		ProgressInputStream pIn;
		ProgressOutputStream pOut;
		OutputStream out;
		Deflater deflater;

		if(syncUp) {
			try {
				pm = service.getPackageManager();
				UID = pm.getApplicationInfo(currentApp.packageName, 0).uid;

				params = new Bundle();
				params.putString("path", localFile.file.getPath());
				params.putInt("uid", UID);

				SUProcess.runSuTask(2, params);

				remotePath = Global.ftpAppLocation + "/" + currentApp.packageName + "/" + localFile.file.getName();
				
				in = new FileInputStream(localFile.file);
				deflater = new Deflater(Global.compressionLevel);
				dIn = new DeflaterInputStream(in, deflater);
				pIn = new ProgressInputStream(dIn, localFile.length);
				
				Global.ftpClient.upload(remotePath,
						pIn,
						0L,
						0L,
						new FTPDataTransferListener() {
							@Override
							public void started() {}
							@Override
							public void transferred(int size) {}
							@Override
							public void completed() {}
							@Override
							public void aborted() {}
							@Override
							public void failed() {}
						});

				IOUtils.closeQuietly(pIn);
				IOUtils.closeQuietly(dIn);
				IOUtils.closeQuietly(in);

				/* Update RemoteApp */
				remoteFile.remotePath = remotePath;
				remoteFile.dateModified = localFile.dateModified;
				remoteApp.isModified = true;
				
				params = new Bundle();
				params.putString("path", localFile.file.getPath());
				params.putInt("uid", UID);
				params.putLong("dateModified", localFile.dateModified);
				params.putString("permissions", localFile.permissions);
				
				SUProcess.runSuTask(3, params);

				Log.i(currentApp.packageName + ": Up: " + localFile.file.getName());
				filesSyncedUp++;
			} catch(Exception e) {
				Log.printStackTrace(e);
			}
		} else {
			try {
				pm = service.getPackageManager();
				UID = pm.getApplicationInfo(currentApp.packageName, 0).uid;

				params = new Bundle();
				params.putString("path", localFile.file.getPath());
				params.putInt("uid", UID);

				SUProcess.runSuTask(2, params);

				out = new FileOutputStream(localFile.file);
				iOut = new InflaterOutputStream(out);
				pOut = new ProgressOutputStream(iOut, remoteFile.size);

				Global.ftpClient.download(remoteFile.remotePath, pOut, 0L, new FTPDataTransferListener() {
						@Override
						public void started() {}
						@Override
						public void transferred(int size) {}
						@Override
						public void completed() {}
						@Override
						public void aborted() {}
						@Override
						public void failed() {}
					});
				
				IOUtils.closeQuietly(pOut);
				IOUtils.closeQuietly(iOut);
				IOUtils.closeQuietly(out);

				params = new Bundle();
				params.putString("path", localFile.file.getPath());
				params.putInt("uid", UID);
				params.putLong("dateModified", remoteFile.dateModified);
				params.putString("permissions", remoteFile.permissions);
				
				SUProcess.runSuTask(3, params);

				Log.i(currentApp.packageName + ": Down: " + localFile.file.getName());
				filesSyncedDown++;
			} catch(FTPException fe) {
				// 550 is the FTP reply for an unavailable file, so the list entry is dropped as
				// stale and no timestamp is applied.
				if(fe.getCode() == 550) {
					/* Listed in the remote database, but the file doesn't exist */
					removeFromRemoteApp(remoteFile);
				} else {
					Log.printStackTrace(fe);
				}
			} catch(Exception e) {
				Log.printStackTrace(e);
			}
		}
	}
	
	/**
	 * Deletes the FTP file and then its list entry; errors are ignored.
	 */
	private void removeFTPFile(RemoteFile file) {
		try {
			Global.ftpClient.deleteFile(file.remotePath);
			removeFromRemoteApp(file);

			Log.i(currentApp.packageName + ": Delete: " + new File(file.relativePath).getName());
		} catch(Exception e) {}
	}

	/**
	 * Transfers one file with Google Drive. Uploads compress into the same kind of cache file as
	 * the Dropbox path. They then update the Drive file whose id is in remotePath, or insert a new
	 * one in remoteApp.remoteLocation, and store the returned id back in remotePath. Downloads
	 * fetch the file's downloadUrl and inflate the content into the local file. On upload, 403 and
	 * 5xx wait 500 ms and retry, and 404 clears remotePath so the retry inserts a fresh file.
	 */
	private void syncDriveFile(AppDataFile localFile, RemoteFile remoteFile, boolean syncUp) {
		File cacheFile;
		FileInputStream fIn;
		InputStream in;
		Bundle params;
		Deflater deflater;
		int UID;
		PackageManager pm;
		FileOutputStream fOut;
		InputStreamContent content;
		DeflaterOutputStream dOut;
		InflaterOutputStream iOut;
		ProgressInputStream pIn;
		ProgressOutputStream pOut;
		OutputStream out;
		com.google.api.services.drive.model.File file;
		GenericUrl downloadUrl;
		HttpResponse resp;

		if(syncUp) {
			cacheFile = new File(service.getExternalCacheDir().getPath() + "/" + currentApp.packageName + localFile.file.getName());
			
			try {
				pm = service.getPackageManager();
				UID = pm.getApplicationInfo(currentApp.packageName, 0).uid;

				if(!cacheFile.exists()) {
					params = new Bundle();
					params.putString("path", localFile.file.getPath());
					params.putInt("uid", UID);

					SUProcess.runSuTask(2, params);
					
					in = new FileInputStream(localFile.file);
					fOut = new FileOutputStream(cacheFile);

					deflater = new Deflater(Global.compressionLevel);
					dOut = new DeflaterOutputStream(fOut, deflater);

					IOUtils.copy(in, dOut);

					IOUtils.closeQuietly(dOut);
					IOUtils.closeQuietly(fOut);
					IOUtils.closeQuietly(in);
				}

				com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
				body.setTitle(localFile.file.getName());
				body.setDescription("Application data of " + currentApp.packageName);
				body.setMimeType("datasync/appdata");

				body.setParents(Arrays.asList(new ParentReference().setId(remoteApp.remoteLocation)));

				fIn = new FileInputStream(cacheFile);
				pIn = new ProgressInputStream(fIn, cacheFile.length());

				content = new InputStreamContent("datasync/appdata", pIn);
				content.setLength(cacheFile.length());
				
				// For this backend remotePath holds the Drive file id, so a known id means the
				// file is updated in place.
				if(remoteFile.remotePath != null) {
					body.setId(remoteFile.remotePath);
					remoteFile.remotePath = Global.drive.files().update(remoteFile.remotePath, body, content).setConvert(false).execute().getId();
				} else {
					remoteFile.remotePath = Global.drive.files().insert(body, content).setConvert(false).execute().getId();
				}
				
				IOUtils.closeQuietly(pIn);
				IOUtils.closeQuietly(fIn);

				/* Update RemoteApp */
				remoteFile.dateModified = localFile.dateModified;
				remoteApp.isModified = true;
				
				params = new Bundle();
				params.putString("path", localFile.file.getPath());
				params.putInt("uid", UID);
				params.putLong("dateModified", localFile.dateModified);
				params.putString("permissions", localFile.permissions);
				
				SUProcess.runSuTask(3, params);

				Log.i(currentApp.packageName + ": Up: " + localFile.file.getName());
				filesSyncedUp++;
			} catch(GoogleJsonResponseException e) {
				int statusCode = e.getStatusCode();

				if(statusCode == 403) {
					Log.i(currentApp.packageName + ": 403 (rate limit) for " + localFile.file.getName() + ", wait 500ms");
					try {
						Thread.sleep(500L);
					} catch(InterruptedException ie) {}
					/* Retry sync */
					syncDriveFile(localFile, remoteFile, true);
				} else if(statusCode == 404) {
					/* Remote file not found, retry as a new upload */
					Log.printStackTrace(e);
					Log.i(currentApp.packageName + ": 404 for " + localFile.file.getName() + ", retry without remotePath");
					remoteFile.remotePath = null;
					/* Retry sync */
					syncDriveFile(localFile, remoteFile, true);
				} else if(statusCode >= 500 && statusCode < 600) {
					Log.i(currentApp.packageName + ": 50x (for " + localFile.file.getName() + ", wait 500ms");
					try {
						Thread.sleep(500L);
					} catch(InterruptedException ie) {}
					/* Retry sync */
					syncDriveFile(localFile, remoteFile, true);
				} else {
					Log.printStackTrace(e);
				}
			} catch(Exception e) {
				Log.printStackTrace(e);
			}
			
			cacheFile.delete();
		} else {
			try {
				pm = service.getPackageManager();
				UID = pm.getApplicationInfo(currentApp.packageName, 0).uid;

				params = new Bundle();
				params.putString("path", localFile.file.getPath());
				params.putInt("uid", UID);

				SUProcess.runSuTask(2, params);

				// setFields limits the reply to downloadUrl, the only field used.
				file = Global.drive.files().get(remoteFile.remotePath).setFields("downloadUrl").execute();
				downloadUrl = new GenericUrl(file.getDownloadUrl());
				resp = Global.drive.getRequestFactory().buildGetRequest(downloadUrl).execute();
				out = new FileOutputStream(localFile.file);
				iOut = new InflaterOutputStream(out);
				pOut = new ProgressOutputStream(iOut, remoteFile.size);

				IOUtils.copy(resp.getContent(), pOut);

				IOUtils.closeQuietly(pOut);
				IOUtils.closeQuietly(iOut);
				IOUtils.closeQuietly(out);

				params = new Bundle();
				params.putString("path", localFile.file.getPath());
				params.putInt("uid", UID);
				params.putLong("dateModified", remoteFile.dateModified);
				params.putString("permissions", remoteFile.permissions);
				
				SUProcess.runSuTask(3, params);

				Log.i(currentApp.packageName + ": Down: " + localFile.file.getName());
				filesSyncedDown++;
			} catch(Exception e) {
				Log.printStackTrace(e);
			}
		}
	}

	/**
	 * Deletes the Drive file by id and then its list entry; errors are ignored.
	 */
	private void removeDriveFile(RemoteFile file) {
		try {
			Global.drive.files().delete(file.remotePath).execute();
			removeFromRemoteApp(file);

			Log.i(currentApp.packageName + ": Delete: " + new File(file.relativePath).getName());
		} catch(Exception e) {}
	}

	/**
	 * Converts in both directions between absolute local paths and the device-independent form
	 * stored in lists and sent to peers. A path under Global.dataLocation becomes "internal…", one
	 * under Global.sdDataLocation becomes "external…", and the reverse; "custom" stands for the
	 * external storage root. For example, dataLocation + "/pkg/a.db" becomes "internal/pkg/a.db"
	 * and back. Absolute prefixes are tested first, and String.replace substitutes every
	 * occurrence, not only the leading one.
	 */
	private String convertRelativePath(String input) {
		String newPath;
		
		if(input.startsWith(Global.dataLocation)) {
			newPath = input.replace(Global.dataLocation, "internal");
		} else if(input.startsWith(Global.sdDataLocation)) {
			newPath = input.replace(Global.sdDataLocation, "external");
		} else if(input.startsWith("internal")) {
			newPath = input.replace("internal", Global.dataLocation);
		} else if(input.startsWith("external")) {
			newPath = input.replace("external", Global.sdDataLocation);
		} else if(input.startsWith("custom")) {
			newPath = input.replace("custom", Environment.getExternalStorageDirectory().getPath());
		} else {
			/* Custom path */
			newPath = input.replace(Environment.getExternalStorageDirectory().getPath(), "custom");
		}
		
		return newPath;
	}
	
	/* True if the file lies in the app's data folder, internal or on the sdcard */
	private boolean inAppData(File file) throws IOException {
		// Canonical paths resolve ".." and links, so "internal/pkg/../other/x" maps outside and is
		// rejected. The trailing "/" keeps a sibling such as "<dataLocation>/pkgX" from matching
		// package "pkg", and the data directory itself does not match.
		String path = file.getCanonicalPath();
		return path.startsWith(new File(Global.dataLocation, currentApp.packageName).getCanonicalPath() + "/")
				|| path.startsWith(new File(Global.sdDataLocation, currentApp.packageName).getCanonicalPath() + "/");
	}
	
	/**
	 * Stores lastSynced in the default preferences under the bare package name, the key
	 * getPreviousSync reads; a stored -1 means never synced.
	 */
	private void setPreviousSync() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
		prefs.edit().putLong(currentApp.packageName, currentApp.lastSynced).commit();
	}

	private long getPreviousSync() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
		return prefs.getLong(currentApp.packageName, -1L);
	}

	/**
	 * One planned action. With removeFile set, a null localFile means delete the remote copy
	 * (up-only mode) and a null remoteFile means delete the local copy (down-only mode). Otherwise
	 * syncUp chooses upload or download, and both files are set.
	 */
	class SyncFile {
		public AppDataFile localFile;
		public RemoteFile remoteFile;
		public boolean syncUp, removeFile;

		public SyncFile(AppDataFile localFile, RemoteFile remoteFile, boolean syncUp, boolean removeFile) {
			this.localFile = localFile;
			this.remoteFile = remoteFile;
			this.syncUp = syncUp;
			this.removeFile = removeFile;
		}
	}
}
