/*
 * Synchronises one file or folder, on its own thread, between the device and Dropbox, Box, an FTP
 * server, or a peer device over a Wi-Fi or Bluetooth socket. run waits for the item's row in
 * Global.statusItems and then dispatches to a sync method for the backend. Directory methods
 * recurse, and every file passes through a per-backend file method that fills currentFile's three
 * timestamps and asks getSyncDirection for a code: 2 upload, 3 download, 4 skipped, 5 nothing to
 * do. Uploads and downloads then store a new last-sync time in the default SharedPreferences,
 * under the path plus a backend suffix, and getPreviousSync reads that key on the next run. Socket
 * syncs run the same logic on both peers in lockstep, trading text lines and raw bytes over the
 * streams that getStreams sets up.
 */
package com.lantavan.DataSync.syncers;

import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.box.androidlib.DAO.BoxFile;
import com.box.androidlib.DAO.BoxFolder;
import com.box.androidlib.ResponseListeners.FileDownloadListener;
import com.box.androidlib.ResponseListeners.FileUploadListener;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.RESTUtility;
import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.Log;
import com.lantavan.DataSync.Objects.DeviceData;
import com.lantavan.DataSync.Objects.FileData;
import com.lantavan.DataSync.Objects.StatusPageItem;
import com.lantavan.DataSync.activities.StatusActivity;

import it.sauronsoftware.ftp4j.FTPFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.comparator.NameFileComparator;

/**
 * Each instance handles exactly one FileData and, being a Thread, runs once. The constructor used
 * decides the transport, and every status change goes through the handler.
 */
class FileSyncer extends Thread {

	// The main device decides the sync direction in socket syncs
	private final boolean isMainDevice;
	/**
	 * The FileData being synced. Its localModified, remoteModified and lastSynced fields are
	 * overwritten for every file visited during a directory sync, so they only describe the file
	 * currently being decided.
	 */
	private final FileData currentFile;
	
	private final SyncService context;
	private final Handler handler;
	private final BluetoothSocket bluetoothSocket;
	private final Socket socket;
	
	/**
	 * Mode requested by the caller: 1 forces upload, 2 forces download, and any other value means
	 * two-way. getSyncDirection sets it to -1 while it waits on a conflict choice and restores it
	 * afterwards.
	 */
	private int syncDirection;
	/**
	 * Row of this item in Global.statusItems. It stays -1 until run finds the row, and every
	 * status update indexes the list with it.
	 */
	private int fileItemPosition = -1;
	/**
	 * Text shown on the status row when run finishes; only syncWithSocket replaces it, and only on
	 * an IOException.
	 */
	private String endStatus = "Synced";
	
	/**
	 * Target cloud account. Only the cloud constructor sets it, and run only reads it when neither
	 * socket is set.
	 */
	private DeviceData device;
	
	// Socket connection members
	private final String remoteDeviceID;
	/**
	 * in and out carry raw file bytes and serialized file lists; inputS and pOut wrap the same
	 * streams for the newline-terminated protocol messages.
	 */
	private InputStream in;
	private OutputStream out;
	private BufferedReader inputS;
	private BufferedWriter outputS;
	private PrintWriter pOut;

	// If only one device is passed in, it's a cloud service
	public FileSyncer(SyncService context, Handler handler, FileData fileData, int syncDirection, DeviceData device) {
		// No socket is set, which is what makes run take the cloud branch. isMainDevice is true
		// because the cloud side never has to agree a direction with a peer.
		this.context = context;
		this.handler = handler;
		this.device = device;
		this.currentFile = fileData;
		this.syncDirection = syncDirection;
		
		this.remoteDeviceID = null;
		this.socket = null;
		this.bluetoothSocket = null;
		this.isMainDevice = true;
	}
	
	// If a bluetooth socket is passed in, it's a bluetooth connection
	public FileSyncer(SyncService context, Handler handler, FileData fileData, int syncDirection, boolean isMainDevice, String remoteDeviceID, BluetoothSocket socket) {
		this.context = context;
		this.handler = handler;
		// device stays null here; run only reads device.type when both sockets are null.
		this.bluetoothSocket = socket;
		this.currentFile = fileData;
		this.syncDirection = syncDirection;
		
		this.remoteDeviceID = null;
		this.socket = null;
		this.isMainDevice = isMainDevice;
	}
	
	// If a plain socket is passed in, it's a wifi connection
	public FileSyncer(SyncService context, Handler handler, FileData fileData, int syncDirection, boolean isMainDevice, String remoteDeviceID, Socket socket) {
		this.context = context;
		this.handler = handler;
		this.socket = socket;
		this.currentFile = fileData;
		this.syncDirection = syncDirection;
		// remoteDeviceID is appended to the file path to key the last-sync time, so the same file
		// keeps a separate history for each peer.
		this.remoteDeviceID = remoteDeviceID;
		
		this.bluetoothSocket = null;
		this.isMainDevice = isMainDevice;
	}
	
	public void run() {
		// Get item position in status list
		while(fileItemPosition == -1) {
			for(int listPosition = 0; listPosition < Global.statusItems.size(); listPosition++) {
				StatusPageItem currentItem = Global.statusItems.get(listPosition);	
				if(currentItem.separator == null) {
					if(currentItem.file != null && currentItem.file.equals(currentFile)) {
						fileItemPosition = listPosition;
					}
				}	
			}
			// Sleep to give time to get the position
			try {
				Thread.sleep(300L);
			} catch (InterruptedException e) {}
		}
		
		// Both sockets being null means the cloud constructor was used. An unsupported cloud type
		// reports its own status and counts itself done before returning, so itemsDone is
		// incremented exactly once on every path.
		if(socket == null && bluetoothSocket == null) {
			if(device.type == DeviceData.TYPE_DROPBOX) {
				syncWithDropbox();
			}
			else if(device.type == DeviceData.TYPE_BOX) {
				syncWithBox();
			}
			else if(device.type == DeviceData.TYPE_FTP) {
				syncWithFTP();
			}
			else {
				updateStatusPage("Can't sync files with this cloud");
				++Global.itemsDone;
				context.updateItemsDone(handler);
				return;
			}
		}
		
		else {
			syncWithSocket();
		}
	
		// Counted as done even when endStatus reports an error, so overall progress still
		// advances.
		++Global.itemsDone;
		
		updateStatusPage(endStatus);
		context.updateItemsDone(handler);
	}
		
	/**
	 * Returns 2 to upload, 3 to download, 4 to skip or 5 for nothing to do, judged from
	 * currentFile's timestamps, where -1 means missing: no local file, no remote file, or never
	 * synced. Forced modes are checked first. A file that existed at the last sync but is now
	 * missing on one side is copied back from the other side. A change on both sides since the
	 * last sync is a conflict, settled by Global.conflictHandling. Everything else goes to
	 * getTwowaySyncDirection.
	 */
	private int getSyncDirection() {
		int syncDirection = 2;
		
		// For easy debugging
		Log.i(currentFile.file.getName() + ": Listing timestamps");
		Log.i("Remote Modified : " + currentFile.remoteModified);
		Log.i("Local Modified  : " + currentFile.localModified);
		Log.i("Previous Sync   : " + currentFile.lastSynced);
		
		// The two scales differ: requested mode 1 (force upload) gives result 2, and requested
		// mode 2 (force download) gives result 3.
		if(this.syncDirection == 1) {
			Log.i(currentFile.file.getName() + ": Force upload");
			syncDirection = 2;
		}
		else if(this.syncDirection == 2) {
			Log.i(currentFile.file.getName() + ": Force download");
			syncDirection = 3;
		}
		
		else if(currentFile.lastSynced != -1L && currentFile.localModified == -1L) {
			Log.i(currentFile.file.getName() + ": Download, deleted locally");
			syncDirection = 3;
		}
		
		else if(currentFile.lastSynced != -1L && currentFile.remoteModified == -1L) {
			Log.i(currentFile.file.getName() + ": Upload, deleted remotely");
			syncDirection = 2;
		}
		
		else if(currentFile.remoteModified > currentFile.lastSynced && currentFile.localModified > currentFile.lastSynced) {
			
			// Mode 0 asks the user. The row gets status code 15, and this thread polls every 300
			// ms until this.syncDirection is no longer -1. The loop itself only changes it when a
			// cancel is requested, which turns the file into a skip (4). The caller's mode is
			// saved and restored so that later files in the same directory sync keep it.
			if(Global.conflictHandling == 0) {
				Log.i(currentFile.file.getName() + ": Conflict, asking for direction");
				context.updateItemStatus(handler, fileItemPosition, (short) 15);
				int tmpSyncDirection = this.syncDirection;
				this.syncDirection = -1;
				
				// Wait until a direction has been chosen
                while(this.syncDirection == -1) {
					// A cancel skips the file
					if(SyncStarter.requestedCancel) {
						this.syncDirection = 4;
					}
            		try {
						sleep(300L);
					} catch (InterruptedException ex) {}
                }
                
                syncDirection = this.syncDirection;
                this.syncDirection = tmpSyncDirection;
			}
			
			else if(Global.conflictHandling == 2) {
				Log.i(currentFile.file.getName() + ": Conflict, overwrite oldest");
				syncDirection = getTwowaySyncDirection(currentFile.localModified, currentFile.remoteModified, currentFile.lastSynced);
			}
			
			else {
				Log.i(currentFile.file.getName() + ": Conflict, skipping");
				syncDirection = 4;
			}
		}
		
		else {
			Log.i(currentFile.file.getName() + ": Two-way sync, direction: " + this.syncDirection);
			syncDirection = getTwowaySyncDirection(currentFile.localModified, currentFile.remoteModified, currentFile.lastSynced);
		}
		
		return syncDirection;
	}
	
	/**
	 * Checks run in order and the first match wins. The result starts at 5, so both files missing,
	 * or no case matching, means nothing to do. For a file never synced, the newer side wins and
	 * equal times upload. Otherwise the side that moved past lastSynced wins. Example: local 999,
	 * remote 2000, lastSynced 1000 downloads (3). An untouched pair such as local 999, remote 800,
	 * lastSynced 1000 matches no case and yields 5.
	 */
	private int getTwowaySyncDirection(long localModified, long remoteModified, long lastSynced) {
		int syncDirection = 5;
		
		if(remoteModified == -1L && localModified == -1L) {
			Log.i(currentFile.file.getName() + ": remoteModified == -1 && localModified == -1");
		}
		
		else if(remoteModified == -1L) {
			Log.i(currentFile.file.getName() + ": remoteModified == -1");
			syncDirection = 2;
		}
		
		else if(localModified == -1L) {
			Log.i(currentFile.file.getName() + ": localModified == -1");
			syncDirection = 3;
		}
		
		else if(lastSynced == -1L) {
			if(remoteModified > localModified) {
				Log.i(currentFile.file.getName() + ": lastSynced == -1 && remoteModified > localModified");
				syncDirection = 3;
			}
			else {
				Log.i(currentFile.file.getName() + ": lastSynced == -1 && localModified > remoteModified");
				syncDirection = 2; 
			}
		}
		
		else if(localModified == lastSynced && remoteModified > localModified) {
			Log.i(currentFile.file.getName() + ": localModified == lastSynced && remoteModified > localModified");
			syncDirection = 3;
		}
		
		else if(remoteModified == lastSynced && localModified > remoteModified) {
			Log.i(currentFile.file.getName() + ": remoteModified == lastSynced && localModified > remoteModified");
			syncDirection = 2;
		}
		
		else if(remoteModified > lastSynced && localModified > lastSynced) {
			if(remoteModified > localModified) {
				syncDirection = 3;
			}
			else {
				syncDirection = 2;
			}
		}
		
		else if(localModified > lastSynced && localModified > remoteModified) {
			Log.i(currentFile.file.getName() + ": localModified > lastSynced && localModified > remoteModified");
			syncDirection = 2;
		}
		
		else if(remoteModified > lastSynced && remoteModified > localModified) {
			Log.i(currentFile.file.getName() + ": remoteModified > lastSynced && remoteModified > localModified");
			syncDirection = 3;
		}
		
		return syncDirection;
	}

	/**
	 * Paths under the virtual /Dropbox root name remote-only items and are mapped into
	 * Global.fileDownloadDirectory, so localFile always names a place on the device.
	 * getDropboxPair then loads the remote metadata before the sync starts.
	 */
	private void syncWithDropbox() {
		File localFile = currentFile.file;
		// Check if remote and make remote file from server directory
		if(localFile.getPath().startsWith("/Dropbox")) {
			localFile = new File(Global.fileDownloadDirectory + currentFile.file.getPath().replaceFirst("/Dropbox", ""));
		}
        DropboxPair pair = new DropboxPair(localFile);
        
        pair = getDropboxPair(pair);
			
		if(currentFile.isDirectory) {
			syncDropboxDirectory(pair);
		}
		else {
			syncDropboxFile(pair);
		}
	}
	
	/**
	 * Box items start from parent id 0L. createBoxDirs walks down from there, calling createFolder
	 * for each folder on the path and leaving the deepest folder id in pair.boxParentID. It also
	 * sets boxFolder for a directory, or the matching boxFile for a file.
	 */
	private void syncWithBox() {
		File localFile = currentFile.file;
		// Check if remote and make remote file from server directory
		if(localFile.getPath().startsWith("/Box")) {
			localFile = new File(Global.fileDownloadDirectory + currentFile.file.getPath().replaceFirst("/Box", ""));
		}
		BoxPair pair = new BoxPair(localFile, 0L);
		
		// Create directories if the top level directory doesn't exist.
		createBoxDirs(pair, currentFile.isDirectory);
		
		if(currentFile.isDirectory) {
			syncBoxDirectory(pair);
		}
		else {
			syncBoxFile(pair);
		}
	}
	
	/**
	 * Same virtual-root mapping as Dropbox, for /FTP. getFTPPair derives the remote path, and
	 * createFTPDirs creates every parent directory on the server, plus the directory itself when
	 * the item is a folder.
	 */
	private void syncWithFTP() {
		File localFile = currentFile.file;
		// Check if remote and make remote file from server directory
		if(localFile.getPath().startsWith("/FTP")) {
			localFile = new File(Global.fileDownloadDirectory + currentFile.file.getPath().replaceFirst("/FTP", ""));
		}
        FTPPair pair = new FTPPair(localFile);
        
        pair = getFTPPair(pair);
		
		// Create directories if the top level directory doesn't exist.
		createFTPDirs(pair, currentFile.isDirectory);
			
		if(currentFile.isDirectory) {
			syncFTPDirectory(pair);
		}
		else {
			syncFTPFile(pair);
		}
	}
	
	/**
	 * The streams are opened once for this FileSyncer. Any IOException from the protocol,
	 * including a rejected remote path or class, ends the whole socket sync and sets endStatus to
	 * the error text.
	 */
	private void syncWithSocket() {
		try {
			getStreams();
			
			if(currentFile.isDirectory) { 
				syncSocketDirectory(currentFile.file);
			}
			else {
				syncSocketFile(currentFile.file);
			}
		} 
		catch (IOException e) {
			e.printStackTrace();
			endStatus = "Error during sync";
		}
	}
	
	// ---------------------------------------------- DIRECTORY SYNC METHODS --------------------------------------------------------------
	
	private void syncDropboxDirectory(DropboxPair pair) {
		// Works in two passes. First, every local child is synced against the remote entry of the
		// same name (or against none), subfolders are recursed into, and each name is recorded.
		// Then every remote entry whose name was not recorded is synced as remote-only. Names
		// match exactly and case-sensitively, through String.equals.
		updateStatusPage("Scanning " + pair.localFile.getName());
		
		File[] localFileList = pair.localFile.listFiles();
		List<DropboxAPI.Entry> remoteFileList = pair.dropboxEntry.contents;

		ArrayList<String> filesDone = new ArrayList<String>(localFileList.length);
		
		// Sync all files and folders on local device with remote device
		for(File currentFile : localFileList) {
			filesDone.add(currentFile.getName());
			
			if(!currentFile.isDirectory()) {
				boolean fileExists = false;
				for(DropboxAPI.Entry currentEntry : remoteFileList) {
					if(currentFile.getName().equals(currentEntry.fileName())) {
						syncDropboxFile(new DropboxPair(currentFile, currentEntry));
						fileExists = true;
						break;
					}
				}
				// If still false, the file doesn't exist at all on the remote device
				if(!fileExists) {
					syncDropboxFile(new DropboxPair(currentFile));
				}
			}
			
			else {
				DropboxPair newPair = new DropboxPair(currentFile);
				getDropboxPair(newPair);
				syncDropboxDirectory(newPair);
			}
		}
        
		// Sync all files and folders on remote device with local device
		for(DropboxAPI.Entry currentEntry : remoteFileList) {
			boolean alreadySynced = false;
			for(String fileName : filesDone) {
				if(fileName.equals(currentEntry.fileName())) {
					alreadySynced = true;
					break;
				}
			}
	
			if(!alreadySynced) {
				if(currentEntry.isDir) {
					// A remote-only folder is mirrored under Global.fileDownloadDirectory at its
					// remote path; getDropboxPair loads its metadata before the recursive call.
					File newFile = new File(Global.fileDownloadDirectory + currentEntry.path);
		            DropboxPair newPair = new DropboxPair(newFile);
		            getDropboxPair(newPair);
					syncDropboxDirectory(newPair);
				}
				else {
					// Only the entry is known here, so getDropboxPair derives the local path from
					// the entry's path under Global.fileDownloadDirectory.
					DropboxPair newPair = new DropboxPair(currentEntry);
					getDropboxPair(newPair);
					syncDropboxFile(newPair);
				}
			}
		}
	}
	
	private void syncFTPDirectory(FTPPair pair) {
		updateStatusPage("Scanning " + pair.localFile.getName());
		
		// Created first, so that a folder existing only remotely has a local directory to list and
		// to download into.
		pair.localFile.mkdirs();
		
		File[] localFileList = pair.localFile.listFiles();
		
		FTPFile[] remoteFileList;
		// A failed listing abandons this folder and everything below it without changing
		// endStatus.
		try {
			remoteFileList = Global.ftpClient.list(pair.remoteFile.getPath());
		} catch (Exception e) {
			Log.printStackTrace(e);
			return;
		}

		ArrayList<String> filesDone = new ArrayList<String>(localFileList.length);
		
		// Sync all files and folders on local device with remote device
		for(File currentFile : localFileList) {
			filesDone.add(currentFile.getName());
			
			if(!currentFile.isDirectory()) {
				boolean fileExists = false;
				for(FTPFile currentEntry : remoteFileList) {
					if(currentFile.getName().equals(currentEntry.getName())) {
						// remoteFile can stay null here because syncFTPFile only reads localFile
						// and ftpFile. Passing the listed FTPFile lets getFTPLastModified skip a
						// query to the server.
						syncFTPFile(new FTPPair(currentFile, null, currentEntry));
						fileExists = true;
						break;
					}
				}
				// If still false, the file doesn't exist at all on the remote device
				if(!fileExists) {
					syncFTPFile(new FTPPair(currentFile));
				}
			}
			
			else {
				FTPPair newPair = new FTPPair(currentFile);
				newPair = getFTPPair(newPair);
				syncFTPDirectory(newPair);
			}
		}
        
		// Sync all files and folders on remote device with local device
		for(FTPFile currentEntry : remoteFileList) {
			boolean alreadySynced = false;
			for(String fileName : filesDone) {
				if(fileName.equals(currentEntry.getName())) {
					alreadySynced = true;
					break;
				}
			}
	
			if(!alreadySynced) {
				if(currentEntry.getType() == FTPFile.TYPE_DIRECTORY) {
					// A remote-only folder gets a local path beneath the current one. getFTPPair
					// then fills in its remote path, and the recursive call creates it locally.
					String newLocalPath = pair.localFile.getPath() + "/" + currentEntry.getName();
					File newFile = new File(newLocalPath);
		            FTPPair newPair = new FTPPair(newFile);
		            newPair = getFTPPair(newPair);
					syncFTPDirectory(newPair);
				}
				else {
					// Built from the server path, so getFTPPair maps it under
					// Global.fileDownloadDirectory to set localFile.
					String ftpPath = pair.remoteFile.getPath() + "/" + currentEntry.getName();
					FTPPair newPair = new FTPPair(new File(ftpPath), currentEntry);
					newPair = getFTPPair(newPair);
					syncFTPFile(newPair);
				}
			}
		}
	}
	
	private void syncBoxDirectory(BoxPair pair) {
		updateStatusPage("Scanning " + pair.localFile.getName());
		
		pair.localFile.mkdirs();
		
		File[] localFileList = pair.localFile.listFiles();

		// Box listings keep files and subfolders apart, so the remote-only pass runs twice, once
		// over folders and once over files, both checked against the names of the local children.
		List<? extends BoxFile> remoteFileList = pair.boxFolder.getFilesInFolder();

		List<? extends BoxFolder> remoteDirectoryList = pair.boxFolder.getFoldersInFolder();
		
		// Parent id used for items that local children of this folder create on Box.
		long boxParentID = pair.boxFolder.getId();

		ArrayList<String> filesDone = new ArrayList<String>(localFileList.length);
		
		// Sync all files and folders on local device with remote device
		for(File currentFile : localFileList) {
			filesDone.add(currentFile.getName());
			
			if(!currentFile.isDirectory()) {
				boolean fileExists = false;
				for(BoxFile currentEntry : remoteFileList) {
					if(currentFile.getName().equals(currentEntry.getFileName())) {
						syncBoxFile(new BoxPair(currentFile, currentEntry));
						fileExists = true;
						break;
					}
				}
				// If still false, the file doesn't exist at all on the remote device
				if(!fileExists) {
					// With no remote match, getBoxPair looks the name up under this folder's id.
					// If the file is still absent, boxFile stays null, and getBoxLastModified
					// turns that into -1.
					BoxPair newPair = new BoxPair(currentFile, boxParentID);
					getBoxPair(newPair);
					syncBoxFile(newPair);
				}
			}
			
			else {
				// getBoxPair creates the remote folder if needed and resolves it by name under
				// boxParentID into boxFolder, which the recursive call lists.
				BoxPair newPair = new BoxPair(currentFile, boxParentID);
				getBoxPair(newPair);
				syncBoxDirectory(newPair);
			}
		}
        
		// Sync all files and folders on remote device with local device
		for(BoxFolder currentEntry : remoteDirectoryList) {
			boolean alreadySynced = false;
			for(String fileName : filesDone) {
				if(fileName.equals(currentEntry.getFolderName())) {
					alreadySynced = true;
					break;
				}
			}
	
			if(!alreadySynced) {
				String localPath = pair.localFile.getPath() + "/" + currentEntry.getFolderName();
				BoxPair newPair = new BoxPair(new File(localPath), currentEntry);
				syncBoxDirectory(newPair);
			}
		}
		
		// Sync all files and folders on remote device with local device
		for(BoxFile currentEntry : remoteFileList) {
			boolean alreadySynced = false;
			for(String fileName : filesDone) {
				if(fileName.equals(currentEntry.getFileName())) {
					alreadySynced = true;
					break;
				}
			}
	
			if(!alreadySynced) {
				String localPath = pair.localFile.getPath() + "/" + currentEntry.getFileName();
				BoxPair newPair = new BoxPair(new File(localPath), currentEntry);
				syncBoxFile(newPair);
			}
		}
	}
	
	/**
	 * Runs in lockstep with the same method on the peer. Each side writes its own child array as a
	 * serialized File[] and then reads the peer's, and the reading side rejects any class other
	 * than File and File[]. The two arrays are merged and sorted by name so that both peers walk
	 * the same sequence. A name already handled is skipped, so a child present on both sides is
	 * synced once. For each new name the peers exchange one type line each, then recurse or sync
	 * the file.
	 */
	private void syncSocketDirectory(File currentDirectory) throws IOException {
		updateStatusPage("Scanning " + currentDirectory.getName());

		ArrayList<String> fileNamesDone = new ArrayList<String>();
		
		File[] localFileList = currentDirectory.listFiles();
		// listFiles returns null when the path is not a readable directory; an empty array still
		// lets the peer's list be processed.
		if(localFileList == null) {
			localFileList = new File[0];
		}
		final File[] finalLocalFileList = localFileList;
		File[] tempRemoteFileList = null;
		try {
			// Each peer writes its list first and only then opens the input stream and reads the
			// peer's list.
			ObjectOutputStream oOut = new ObjectOutputStream(out);
			oOut.writeObject(finalLocalFileList);
			ObjectInputStream oIn = new ObjectInputStream(in) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if(!name.equals(File.class.getName()) && !name.equals(File[].class.getName())) {
						throw new InvalidClassException(name, "Unexpected class in file list");
					}
					return super.resolveClass(desc);
				}
			};
			tempRemoteFileList = (File[]) oIn.readObject();
		} 
		catch (IOException e) {
			e.printStackTrace();
			throw e;
		} 
		catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new IOException(e);
		}
		final File[] remoteFileList = tempRemoteFileList;
		
		// Example: local [a.txt, b] and remote [b, c.txt] merge into a.txt, b, b, c.txt after
		// sorting. The second b is skipped because fileNamesDone already holds that name.
		final File[] allFilesArray = new File[finalLocalFileList.length + remoteFileList.length];
		
		int insertPosition;
		for(insertPosition = 0; insertPosition < finalLocalFileList.length; insertPosition++) {
			allFilesArray[insertPosition] = finalLocalFileList[insertPosition];
		}

		for(int remoteFilePosition = 0; remoteFilePosition < remoteFileList.length; remoteFilePosition++) {
			allFilesArray[remoteFilePosition + insertPosition] = remoteFileList[remoteFilePosition];
		}
		
		Arrays.sort(allFilesArray, NameFileComparator.NAME_COMPARATOR);
		
		for(File currentFile : allFilesArray) {
			boolean alreadySynced = false;
			for(String fileName : fileNamesDone) {
				if(fileName.equals(currentFile.getName())) {
					alreadySynced = true;
				}
			}
			
			if(!alreadySynced) {
	            String type = "";
	            boolean isDirectory = false;
	            
				// An entry that exists here must lie in the folder being synced
				if(currentFile.exists() && !currentFile.getCanonicalPath().startsWith(currentDirectory.getCanonicalPath() + File.separator)) {
					throw new IOException("Invalid remote path: " + currentFile.getPath());
				}
				// If only on the remote device, can't get the type from currentFile, so ask
				if(!currentFile.exists()) {
					if(hasParentReference(currentFile.getPath())) {
						throw new IOException("Invalid remote path: " + currentFile.getPath());
					}
					pOut.println("UNKNOWN");
					type = inputS.readLine();
					if(type.equals("DIRECTORY")) {
						isDirectory = true;
						currentFile = translateToLocalDirectory(currentFile);
					}
					else {
						isDirectory = false;
						currentFile = translateToLocalFile(currentFile);
					}
				}
				
				else if(currentFile.isDirectory()) {
					// Sending the type and reading the peer's line keeps both sides on the same
					// entry. The reply may be "UNKNOWN", "FILE" or "DIRECTORY", and its content is
					// not used.
					isDirectory = true;
					type = "DIRECTORY";
					pOut.println(type);
					inputS.readLine(); // wait for the remote reply before moving on
				}
				
				else {
					isDirectory = false;
					type = "FILE";
					pOut.println(type);
					inputS.readLine(); // wait for the remote reply before moving on
				}

				if(isDirectory) {
					syncSocketDirectory(currentFile);
				}
			
				else {
					syncSocketFile(currentFile);
				}
				
				// Recorded after the sync, so a same-named entry later in the sorted array is
				// skipped.
				fileNamesDone.add(currentFile.getName());
			}
		}
	}
	
	// ---------------------------------------------- FILE SYNC METHODS --------------------------------------------------------------

	private void syncDropboxFile(DropboxPair pair) {
		// The backend path is the local path with its first segment removed: indexOf('/', 5) finds
		// the first slash at index 5 or later. Example: "/sdcard/Docs/a.txt" has that slash at
		// index 7, giving "/Docs/a.txt". A path with no slash at or after index 5 makes substring
		// throw StringIndexOutOfBoundsException.
		String localFile = pair.localFile.getPath();
		String path = localFile.substring(localFile.indexOf('/', 5), localFile.length());
	
		// One millisecond is taken off the local time. After a download, the stored last-sync time
		// is the file's own lastModified, so an untouched file then reads one below lastSynced and
		// no longer counts as changed. Example: 5000 is stored, and the next run sees 4999.
		currentFile.localModified = pair.localFile.lastModified() - 1;
		currentFile.lastSynced = getPreviousSync(path + "Dropbox");
		currentFile.remoteModified = getDropboxLastModified(pair.dropboxEntry);
		
		int syncDirection = getSyncDirection();
		// Only 2 and 3 act. A skip (4) or nothing-to-do (5) leaves both copies and the stored sync
		// time as they are.
		switch(syncDirection) {
			
		case 2:
			uploadDropboxFile(pair.localFile, path);
			break;
			
		case 3:
			downloadDropboxFile(pair.localFile, path);
			break;
		}
	}
	
	private void syncFTPFile(FTPPair pair) {
		String localFile = pair.localFile.getPath();
		String path = localFile.substring(localFile.indexOf('/', 5), localFile.length());
	
		// Same path derivation and timestamp offset as syncDropboxFile. The preference key takes
		// the suffix FTP, so each backend keeps its own history.
		currentFile.localModified = pair.localFile.lastModified() - 1;
		currentFile.lastSynced = getPreviousSync(path + "FTP");
		currentFile.remoteModified = getFTPLastModified(pair.ftpFile, path);
		
		int syncDirection = getSyncDirection();
		switch(syncDirection) {
			
		case 2:
			uploadFTPFile(pair.localFile, path);
			break;
			
		case 3:
			downloadFTPFile(pair.localFile, path);
			break;
		}
	}
	
	private void syncBoxFile(BoxPair pair) {
		String localFile = pair.localFile.getPath();
		String path = localFile.substring(localFile.indexOf('/', 5), localFile.length());
	
		// Same scheme again, with the suffix Box; a download uses the id of the matched remote
		// file.
		currentFile.localModified = pair.localFile.lastModified() - 1;
		currentFile.lastSynced = getPreviousSync(path + "Box");
		currentFile.remoteModified = getBoxLastModified(pair.boxFile);
		
		int syncDirection = getSyncDirection();
		switch(syncDirection) {
			
		case 2:
			uploadBoxFile(pair.localFile, path, pair.boxParentID);
			break;
			
		case 3:
			downloadBoxFile(pair.localFile, path, pair.boxFile.getId());
			break;
		}
	}
	
	/**
	 * Both peers run this at once. Each sends its local time as a line, reads the peer's as
	 * remoteModified, and reads its own stored last-sync time, keyed by path plus remoteDeviceID.
	 * Only the main device calls getSyncDirection. It sends the peer the mirrored code, since its
	 * upload is the peer's download, and the other side follows that code. A non-numeric line
	 * makes the parse throw NumberFormatException.
	 */
	private void syncSocketFile(File currentFile) throws NumberFormatException, IOException {
		this.currentFile.localModified = currentFile.lastModified() - 1;
		pOut.println(String.valueOf(this.currentFile.localModified));
		String lastModifiedString = inputS.readLine();
		this.currentFile.remoteModified = Long.valueOf(lastModifiedString);
		this.currentFile.lastSynced = getPreviousSync(currentFile.getPath() + remoteDeviceID); 		
		
		Log.i("ISMAIN: " + isMainDevice);
		// Example: the main device computes 2, sends "3" and calls uploadSocketFile, while the
		// peer calls downloadSocketFile. Codes 4 and 5 are passed on unchanged, and neither side
		// transfers anything.
		if(isMainDevice) {
			int syncDirection = getSyncDirection();
			// The remote device gets the mirrored direction
			switch(syncDirection) {
			case 2:
				pOut.println(String.valueOf(3));
				uploadSocketFile(currentFile);
				break;
			case 3:
				pOut.println(String.valueOf(2));
				downloadSocketFile(currentFile);
				break;
			case 4:
				pOut.println(String.valueOf(4));
				break;
			case 5:
				pOut.println(String.valueOf(5));
				break;
			}
			Log.i("Wrote Direction");
		}
		else {
			Log.i(this.currentFile.file.getName() + ": Waiting for sync direction");
			// Values other than 2 to 5 match no case, and the file is left alone.
			int syncDirection = Short.valueOf(inputS.readLine());
			switch(syncDirection) {
			case 2:
				Log.i(this.currentFile.file.getName() + ": Upload based on remote");
				uploadSocketFile(currentFile);
				break;
			case 3:
				Log.i(this.currentFile.file.getName() + ": Download based on remote");
				downloadSocketFile(currentFile);
				break;
			case 4:
				Log.i(this.currentFile.file.getName() + ": Skipped based on remote");
				break;
			case 5:
				Log.i(this.currentFile.file.getName() + ": Skipped based on remote");
				break;
			}
		}
	}
	// ---------------------------------------------- UPLOAD METHODS --------------------------------------------------------------

	private void uploadDropboxFile(File localFile, String remoteFile) {	
		// A missing local file is skipped silently, so nothing is uploaded and no sync time is
		// stored.
		if(localFile.exists()) {
			updateStatusPage("Uploading " + localFile.getName());
			FileInputStream fIn;
			try {
				fIn = new FileInputStream(localFile);

				Log.i(localFile.getName() + ": Uploading");
				// Overwrites any remote copy at the stripped path; the progress callback does
				// nothing.
				Global.dropbox.putFileOverwrite(remoteFile, fIn, localFile.length(), new ProgressListener() {public void onProgress(long bytes, long total) {}});

				fIn.close();
			
				// Only reached when the upload did not throw, so a failed Dropbox upload records
				// no sync time.
				setDropboxSyncDate(localFile, remoteFile, 2);
			} 
			catch (Exception e) {
				Log.printStackTrace(e);
			}
		}
	}
	
	private void uploadFTPFile(File localFile, String remoteFile) {	
		if(localFile.exists()) {
			updateStatusPage("Uploading " + localFile.getName());
			FileInputStream fIn;
			try {
				fIn = new FileInputStream(localFile);

				Log.i(localFile.getName() + ": Uploading");
				try {
					// Errors from the upload call are only logged, so the code still reaches
					// setFTPSyncDate, which asks the server for the file's date.
					Global.ftpClient.upload(remoteFile, fIn, 0, 0, null);
				} catch (Exception e) {
					Log.printStackTrace(e);
				}

				fIn.close();
			
				setFTPSyncDate(localFile, remoteFile, 2);
			} 
			catch (FileNotFoundException e) {
				Log.printStackTrace(e);
			} catch (IOException e) {
				Log.printStackTrace(e);
			}
		}
	}
	
	private void uploadBoxFile(File localFile, String remoteFile, long boxParentID) {	
		if(localFile.exists()) {
			updateStatusPage("Uploading " + localFile.getName());
			try {
				Log.i(localFile.getName() + ": Uploading");
				// The upload response supplies the new file's Box id, which setBoxSyncDate needs
				// to read the updated time back.
				long boxID = Global.box.upload(Global.BOX_TOKEN, "upload", localFile, localFile.getName(), boxParentID, new FileUploadListener() {
					@Override
					public void onProgress(long bytesTransferredCumulative) {}
					
					@Override
					public void onIOException(IOException e) {
						Log.printStackTrace(e);
					}
				}, handler).getFile().getId();
			
				setBoxSyncDate(localFile, remoteFile, boxID, 2);
			} 
			catch (FileNotFoundException e) {
				Log.printStackTrace(e);
			} 
			catch (IOException e) {
				Log.printStackTrace(e);
			}
		}
	}
	
	/**
	 * Pairs with downloadSocketFile on the peer. It waits for the peer's READY line, sends a
	 * 4-byte big-endian length followed by the raw bytes, and waits for DONE. setSocketSyncDate
	 * then reads the time the peer reports. Example: a 70000-byte file (0x00011170) is announced
	 * as the bytes 00 01 11 70.
	 */
	private void uploadSocketFile(File currentFile) throws IOException {	
		if(currentFile.exists()) {
			// wait for "READY" before moving on
			inputS.readLine(); 
			
			FileInputStream fileInputStream = new FileInputStream(currentFile);

			updateStatusPage("Uploading " + currentFile.getName());
			
			// write filesize
			int fileSize = (int)currentFile.length();
			byte[] b = new byte[4];
			b[0] = (byte)(fileSize >>> 24);
			b[1] = (byte)((fileSize >> 16) & 0xFF);
			b[2] = (byte)((fileSize >> 8) & 0xFF);
			b[3] = (byte)(fileSize & 0xFF);

			out.write(b);
			
			int count;
			byte[] buffer = new byte[4096];
			Log.i(currentFile.getName() + ": Uploading");
			while((count = fileInputStream.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
			// Flushing before blocking on DONE hands every byte to the stream, so the peer can
			// reach the announced length.
			out.flush();
			
			fileInputStream.close();

            // wait for "DONE" before moving on
			inputS.readLine(); 
	                
			setSocketSyncDate(currentFile, 2);
		}
	}

	// ---------------------------------------------- DOWNLOAD METHODS --------------------------------------------------------------

	private void downloadDropboxFile(File localFile, String remoteFile) {
		// The file is created first, then the whole remote file is streamed over it; the
		// FileOutputStream replaces any existing content. The sync time is recorded only if
		// nothing threw.
		updateStatusPage("Downloading " + localFile.getName());
		
		try {
			if(!localFile.exists()) {
				localFile.createNewFile();
			}

			DropboxAPI.DropboxInputStream dIn = Global.dropbox.getFileStream(remoteFile, null);
			FileOutputStream fOut = new FileOutputStream(localFile);
			
			Log.i(localFile.getName() + ": Downloading");
			IOUtils.copy(dIn, fOut);
			
			dIn.close();
			fOut.close();

			setDropboxSyncDate(localFile, remoteFile, 3);
		} 
		catch (Exception e) {
			Log.printStackTrace(e);
		}
	}
	
	private void downloadFTPFile(File localFile, String remoteFile) {
		updateStatusPage("Downloading " + localFile.getName());
		
		try {
			if(!localFile.exists()) {
				localFile.createNewFile();
			}
			Log.i(localFile.getName() + ": Downloading");
			// ftp4j writes the remote file straight into localFile.
			Global.ftpClient.download(remoteFile, localFile);

			setFTPSyncDate(localFile, remoteFile, 3);
		} 
		catch (Exception e) {
			Log.printStackTrace(e);
		}
	}
	
	private void downloadBoxFile(File localFile, String remoteFile, long boxID) {
		updateStatusPage("Downloading " + localFile.getName());
		
		try {
			if(!localFile.exists()) {
				localFile.createNewFile();
			}
			Log.i(localFile.getName() + ": Downloading");
			// The progress and error callbacks do nothing; the output is closed once download
			// returns.
			FileOutputStream fOut = new FileOutputStream(localFile);
			Global.box.download(Global.BOX_TOKEN, boxID, fOut, null, new FileDownloadListener() {
				@Override
				public void onProgress(long bytesDownloaded) {}
				
				@Override
				public void onIOException(IOException e) {}
			}, handler);
			fOut.close();

			setBoxSyncDate(localFile, remoteFile, boxID, 3);
		} 
		catch (Exception e) {
			Log.printStackTrace(e);
		}
	}
	
	/**
	 * Counterpart of uploadSocketFile. It sends READY, reads the 4-byte big-endian size, then
	 * reads exactly that many bytes. Each read asks for at most the remaining count, so the peer's
	 * following protocol lines are never taken as file data. Example: header 00 01 11 70 gives
	 * 70000, read as 4096-byte requests with the last one capped at 368. A stream that closes
	 * early throws EOFException.
	 */
	private void downloadSocketFile(File destination) throws IOException {
		updateStatusPage("Downloading " + destination.getName());
		pOut.println("READY");

        // Parent folders are created first, since a remote-only file may sit in a folder that does
        // not exist here yet.
        if(!destination.exists()) {
            destination.getParentFile().mkdirs();
            destination.createNewFile();
        }

        byte[] b = new byte[4];
        IOUtils.readFully(in, b);
        
        // retrieve file size
        int fileSize = 0;
        // b[0] needs no mask because shifting by 24 discards its sign-extended upper bits; the
        // other bytes are masked to 0..255 before they are combined.
        fileSize |= (b[0] << 24);
        fileSize |= (b[1] & 0xff) << 16;
        fileSize |= (b[2] & 0xff) << 8;
        fileSize |= (b[3] & 0xff);       
        
        FileOutputStream fOut = new FileOutputStream(destination);
		int count;
		long totalCount = 0;
		byte[] buffer = new byte[4096];
		Log.i(destination.getName() + ": Downloading");
		while(totalCount < fileSize) {
			count = in.read(buffer, 0, (int)Math.min(buffer.length, fileSize - totalCount));
			if(count == -1) {
				throw new EOFException("Connection closed during download of " + destination.getName());
			}
			fOut.write(buffer, 0, count);
			totalCount += count;
		}
		fOut.flush();
		fOut.close();

		// DONE releases the uploader. setSocketSyncDate then sends this file's new lastModified,
		// so both peers store the same number as their last-sync time.
		pOut.println("DONE");
		setSocketSyncDate(destination, 3);
	}

	// ---------------------------------------------- LAST MODIFIED METHODS --------------------------------------------------------------

	private long getDropboxLastModified(DropboxAPI.Entry dropboxEntry) {
		// An absent or deleted entry counts as missing (-1); otherwise the modified text is parsed
		// with RESTUtility.parseDate into epoch milliseconds.
		long remoteModifiedTime;
		
		if(dropboxEntry == null || dropboxEntry.isDeleted) {
			remoteModifiedTime = -1L;
		}
		else {
			Date date = RESTUtility.parseDate(dropboxEntry.modified);
			remoteModifiedTime = date.getTime();
		}
	
		return remoteModifiedTime;
	}
	
	private long getFTPLastModified(FTPFile ftpFile, String path) {
		long remoteModifiedTime;
		
		// Without a listed entry the server is asked for the date. Any failure, such as a missing
		// file, leaves -1, so the file counts as absent remotely.
		if(ftpFile == null) {
			remoteModifiedTime = -1L;
			try {
				remoteModifiedTime = Global.ftpClient.modifiedDate(path).getTime();
			} catch (Exception e) {}
		}
		else{
			remoteModifiedTime = ftpFile.getModifiedDate().getTime();
		}
		
		return remoteModifiedTime;
	}
	
	private long getBoxLastModified(BoxFile boxFile) {
		if(boxFile == null) {
			return -1L;
		}
		// Box times are in seconds and the rest of the code uses milliseconds, so 1234 becomes
		// 1234000.
		return boxFile.getUpdated() * 1000L;
	}
	
	private long getPreviousSync(String currentFileName) {
		// Returns -1 when the key has never been written, which getSyncDirection treats as never
		// synced.
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(currentFileName, -1L);
	}

	// ---------------------------------------------- SET MOST RECENT SYNC METHODS --------------------------------------------------------------

	private void setDropboxSyncDate(File currentFile, String fileName, int direction) {
		Log.i(currentFile.getName() + ": Updating last sync date");
		DropboxAPI.Entry dropboxEntry;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// After an upload, the stored time is the remote modified time read back from the server,
		// which equals remoteModified on the next run. After a download, it is the local file's
		// time. If reading the metadata fails, nothing is stored.
		if(direction == 2) {
			try {
				dropboxEntry = Global.dropbox.metadata(fileName, 1, null, false, null);
				Date lastModifiedDate = RESTUtility.parseDate(dropboxEntry.modified);
				long lastModifiedLong = lastModifiedDate.getTime();
			    
			    SharedPreferences.Editor edit = prefs.edit();
			    edit.putLong(fileName + "Dropbox", lastModifiedLong);
			    edit.commit();
			} catch (Exception e) {}
		}
		else if(direction == 3) {
			long lastModifiedLong = currentFile.lastModified();
		    
		    SharedPreferences.Editor edit = prefs.edit();
		    edit.putLong(fileName + "Dropbox", lastModifiedLong);
		    edit.commit();
		}
	}
	
	private void setFTPSyncDate(File currentFile, String fileName, int direction) {
		Log.i(currentFile.getName() + ": Updating last sync date");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Same scheme as setDropboxSyncDate with the FTP suffix; after an upload the server's date
		// for that path is stored.
		if(direction == 2) {
			try {
				long remoteModifiedTime = Global.ftpClient.modifiedDate(fileName).getTime();
			    
			    SharedPreferences.Editor edit = prefs.edit();
			    edit.putLong(fileName + "FTP", remoteModifiedTime);
			    edit.commit();
			} catch (Exception e) {
				Log.printStackTrace(e);
			}
		}
		else if(direction == 3) {
			long lastModifiedLong = currentFile.lastModified();
		    
		    SharedPreferences.Editor edit = prefs.edit();
		    edit.putLong(fileName + "FTP", lastModifiedLong);
		    edit.commit();
		}
	}
	
	private void setBoxSyncDate(File currentFile, String fileName, long boxID, int direction) {
		Log.i(currentFile.getName() + ": Updating last sync date");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if(direction == 2) {
			try {
				long remoteModifiedTime = Global.box.getFileInfo(Global.BOX_TOKEN, boxID).getFile().getUpdated() * 1000L;
			    
			    SharedPreferences.Editor edit = prefs.edit();
			    edit.putLong(fileName + "Box", remoteModifiedTime);
			    edit.commit();
			} catch (Exception e) {
				Log.printStackTrace(e);
			}
		}
		else if(direction == 3) {
			long lastModifiedLong = currentFile.lastModified();
		    
		    SharedPreferences.Editor edit = prefs.edit();
		    edit.putLong(fileName + "Box", lastModifiedLong);
		    edit.commit();
		}
	}
	
	/**
	 * Both peers call this after a transfer, with opposite directions. The downloader (3) sends
	 * its file's lastModified as a line and stores it; the uploader (2) reads that line and stores
	 * the same value, so both keys hold one shared timestamp. If the read fails, the uploader
	 * stores nothing.
	 */
	private void setSocketSyncDate(File currentFile, int direction) {
		Log.i(currentFile.getName() + ": Updating last sync date");
		long lastModifiedLong = -1;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if(direction == 2) {
			try {
				lastModifiedLong = Long.valueOf(inputS.readLine());

			    SharedPreferences.Editor edit = prefs.edit();
			    edit.putLong(currentFile.getPath() + remoteDeviceID, lastModifiedLong);
			    edit.commit();
			} catch (Exception e) {
				Log.printStackTrace(e);
			}
		}
		
		else if(direction == 3) {
			lastModifiedLong = currentFile.lastModified();
			pOut.println(String.valueOf(lastModifiedLong));
            
		    SharedPreferences.Editor edit = prefs.edit();
		    edit.putLong(currentFile.getPath() + remoteDeviceID, lastModifiedLong);
		    edit.commit();
		}
	}

	// ---------------------------------------------- OTHER METHODS --------------------------------------------------------------

	private DropboxPair getDropboxPair(DropboxPair incompletePair) {
		// When the local file is known, the remote side is derived from it: a folder is created
		// remotely, with errors ignored, and the metadata is fetched; a failed fetch leaves
		// dropboxEntry null. Otherwise the local path is derived from the entry. The pair is
		// changed in place and also returned.
		if(incompletePair.localFile != null) {
			updateStatusPage("Scanning " + incompletePair.localFile.getName());
            String fileName = incompletePair.localFile.getPath();
            String path = fileName.substring(fileName.indexOf('/', 5), fileName.length());
			if(incompletePair.localFile.isDirectory()) {
				try {
					Global.dropbox.createFolder(path);
				} 
				catch (Exception e) {
					// Ignored, the folder may already exist
				}
			}
			try {
				incompletePair.dropboxEntry = Global.dropbox.metadata(path, 0, null, true, null);
			}
			catch(Exception e) {
                Log.i("EXCEPTION: " + e);
			}
		}
		else if(incompletePair.dropboxEntry != null) {
			String path = incompletePair.dropboxEntry.path;
			String fileName = Global.fileDownloadDirectory + path;
			incompletePair.localFile = new File(fileName);
			if(incompletePair.dropboxEntry.isDir) {
				incompletePair.localFile.mkdirs();
			}
		}
		return incompletePair;
	}
	
	private FTPPair getFTPPair(FTPPair incompletePair) {
		if(incompletePair.localFile != null) {
			updateStatusPage("Scanning " + incompletePair.localFile.getName());
            String fileName = incompletePair.localFile.getPath();
            String path = fileName.substring(fileName.indexOf('/', 5), fileName.length());
			if(incompletePair.localFile.isDirectory()) {
				try {
					Global.ftpClient.createDirectory(path);
				} 
				catch (Exception e) {
					// Ignored, the directory may already exist
				}
			}
			// Returns a new pair whose remoteFile is the stripped path and whose ftpFile is null,
			// so getFTPLastModified asks the server for the date.
			File ftpFile = new File(path);
			incompletePair = new FTPPair(incompletePair.localFile, ftpFile, null);
		}
		else if(incompletePair.remoteFile != null) {
			// Needs ftpFile to be set together with remoteFile, as the two-argument constructor
			// does.
			String path = incompletePair.remoteFile.getPath();
			String fileName = Global.fileDownloadDirectory + path;
			incompletePair.localFile = new File(fileName);
			if(incompletePair.ftpFile.getType() == FTPFile.TYPE_DIRECTORY) {
				incompletePair.localFile.mkdirs();
			}
		}
		return incompletePair;
	}
	
	private BoxPair getBoxPair(BoxPair incompletePair) {
		if(incompletePair.localFile != null) {
			updateStatusPage("Scanning " + incompletePair.localFile.getName());
            String fileName = incompletePair.localFile.getPath();
            // boxPath is the local path without its first segment, as in the file methods.
            incompletePair.boxPath = fileName.substring(fileName.indexOf('/', 5), fileName.length());
            String localName = new File(fileName).getName();
			if(incompletePair.localFile.isDirectory()) {
				// Errors from folder creation are ignored. The parent listing that follows finds
				// the folder by exact name, whether it was just created or already existed, and
				// puts it in boxFolder.
				try {
					incompletePair.boxFolder = Global.box.createFolder(Global.BOX_TOKEN, incompletePair.boxParentID, localName, false).getFolder();
				} 
				catch (IOException e) {
					// Ignored, the folder may already exist
				}
				try {
					BoxFolder newBoxFolder = Global.box.getAccountTree(Global.BOX_TOKEN, incompletePair.boxParentID, null).getFolder();
					List<? extends BoxFolder> foldersInFolder = newBoxFolder.getFoldersInFolder();
					for(BoxFolder folder : foldersInFolder) {
						if(folder.getFolderName().equals(localName)) {
							incompletePair.boxFolder = folder;
							break;
						}
					}
				} 
				catch (IOException e) {}
			}
			
			else {
				try {
					BoxFolder newBoxFolder = Global.box.getAccountTree(Global.BOX_TOKEN, incompletePair.boxParentID, null).getFolder();
					List<? extends BoxFile> filesInFolder = newBoxFolder.getFilesInFolder();
					for(BoxFile file : filesInFolder) {
						if(file.getFileName().equals(localName)) {
							// For a file, only an exact name match in the parent's listing sets
							// boxFile and updates boxParentID; with no match, boxFile stays null.
							incompletePair.boxParentID = file.getFolderId();
							incompletePair.boxFile = file;
							break;
						}
					}
				}
				catch (IOException e) {}
			}
		}
		return incompletePair;
	}
	
	private void createFTPDirs(FTPPair pair, boolean includeLastEntry) {
		// Example: the remote path "/a/b/c.txt" splits into "", "a", "b", "c.txt". Index 0 is the
		// empty part before the leading slash, so the loop starts at 1. For a file the limit is 3,
		// and "/a" then "/a/b" are created; for a folder the limit is 4, and "/a/b/c.txt" is
		// created too. Errors, such as a directory that already exists, are ignored.
		int actualLength = includeLastEntry ? pair.remoteFile.getPath().split("/").length : pair.remoteFile.getPath().split("/").length - 1;
		String[] dirNames = pair.remoteFile.getPath().split("/");
		String dirName = "";
		for(int counter = 1; counter < actualLength; counter++) {
			dirName = dirName.concat("/" + dirNames[counter]);
			try {
				Global.ftpClient.createDirectory(dirName);
			} 
			catch (Exception e) {
				// Ignored, the directory may already exist
			}
		}
	}
	
	/**
	 * Walks the split of boxPath, calling createFolder for each name under the previous folder and
	 * carrying the returned id forward in boxParentID, so that after the loop it names the deepest
	 * folder. A failed call is logged, and the next name goes under the last id that worked. A
	 * directory then gets its tree as boxFolder; a file gets the same-named entry of that folder
	 * as boxFile, or null.
	 */
	private BoxPair createBoxDirs(BoxPair pair, boolean includeLastEntry) {
		String fileName = pair.localFile.getPath();
		if(includeLastEntry) {
			pair.localFile.mkdirs();
		}
		
		pair.boxPath = fileName.substring(fileName.indexOf('/', 5), fileName.length());
		String[] dirNames = pair.boxPath.split("/");
 
		int actualLength = includeLastEntry ? dirNames.length : dirNames.length - 1;

		for(int counter = 1; counter < actualLength; counter++) {
			try {
				pair.boxParentID = Global.box.createFolder(Global.BOX_TOKEN, pair.boxParentID, dirNames[counter], false).getFolder().getId();
			} 
			catch (IOException e) {
				Log.printStackTrace(e);
			}
		}
		
		if(includeLastEntry) {
			try {
				pair.boxFolder = Global.box.getAccountTree(Global.BOX_TOKEN, pair.boxParentID, null).getFolder();
			} 
			catch (IOException e) {}
		}
		else {
			try {
				String localName = pair.localFile.getName();
				BoxFolder newBoxFolder = Global.box.getAccountTree(Global.BOX_TOKEN, pair.boxParentID, null).getFolder();
				List<? extends BoxFile> filesInFolder = newBoxFolder.getFilesInFolder();
				for(BoxFile file : filesInFolder) {
					if(file.getFileName().equals(localName)) {
						pair.boxFile = file;
						break;
					}
				}
			}
			catch (IOException e) {}
		}
		return pair;
	}
    				
	/**
	 * Splits on both forward and back slashes and reports whether any segment is exactly "..". For
	 * example, "/sdcard/../x" gives true and "/sdcard/a..b" gives false.
	 */
	private static boolean hasParentReference(String path) {
		for(String part : path.split("[/\\\\]")) {
			if(part.equals("..")) {
				return true;
			}
		}
		return false;
	}
				
	/**
	 * Maps a peer path into Global.fileDownloadDirectory by the same indexOf('/', 5) rule and
	 * creates the directory.
	 */
	private File translateToLocalDirectory(File currentFile) {
		String remoteFile = currentFile.getPath();
		String localName = Global.fileDownloadDirectory + remoteFile.substring(remoteFile.indexOf('/', 5), remoteFile.length());
		File localDirectory = new File(localName);
		localDirectory.mkdirs();
		
		return localDirectory;
	}
				
	/**
	 * Same mapping, but only the parent is created, so the file itself can be written by the
	 * download.
	 */
	private File translateToLocalFile(File currentFile) {
		String remoteFile = currentFile.getPath();
		String localName = Global.fileDownloadDirectory + remoteFile.substring(remoteFile.indexOf('/', 5), remoteFile.length());
		File localFile = new File(localName);
		localFile.getParentFile().mkdirs();
		
		return localFile;
	}
				
	private void getStreams() throws IOException {
		// Both transports get the same wrappers. The PrintWriter is built with auto-flush on, so
		// each println reaches the peer at once, which the lockstep exchange depends on.
		if(socket != null) {
			in = socket.getInputStream();
			out = socket.getOutputStream();
			inputS = new SocketLineReader(in);        
			outputS = new BufferedWriter(new OutputStreamWriter(out));
			pOut = new PrintWriter(outputS, true);
		}
		else {
			in = bluetoothSocket.getInputStream();
			out = bluetoothSocket.getOutputStream();
			inputS = new SocketLineReader(in);
			outputS = new BufferedWriter(new OutputStreamWriter(out));
			pOut = new PrintWriter(outputS, true);
		}	
	}

	private void updateStatusPage(String customStatus) {
		// Status code -1 marks a plain text status.
		setStatusPageItemText((short) -1, customStatus);
	}
				
	private void setStatusPageItemText(final short statusShort, final String status) {
		// The list and the adapter are only touched on the handler's thread. fileItemPosition is
		// read when the Runnable runs, after run has found the row.
		handler.post(new Runnable() {
			public void run() {
				Global.statusItems.get(fileItemPosition).statusShort = statusShort;
				Global.statusItems.get(fileItemPosition).status = status;
				if(StatusActivity.adapter != null) {
					StatusActivity.adapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Either side may start out missing; getDropboxPair fills in the other side from the one that
	 * is known.
	 */
	private class DropboxPair {
		File localFile;
		DropboxAPI.Entry dropboxEntry;
		
		DropboxPair(File localFile, DropboxAPI.Entry dropboxEntry) {
			this.localFile = localFile;
			this.dropboxEntry = dropboxEntry;
		}
		
		DropboxPair(File localFile) {
			this.localFile = localFile;
		}
		
		DropboxPair(DropboxAPI.Entry dropboxEntry) {
			this.dropboxEntry = dropboxEntry;
		}
	}
	
	/**
	 * localFile is the device path, remoteFile is the server path wrapped in a File, and ftpFile
	 * is the listed entry when one was seen.
	 */
	private class FTPPair {
		File localFile;
		File remoteFile;
		FTPFile ftpFile;
		
		FTPPair(File localFile, File remoteFile, FTPFile ftpFile) {
			this.localFile = localFile;
			this.remoteFile = remoteFile;
			this.ftpFile = ftpFile;
		}
		
		FTPPair(File localFile) {
			this.localFile = localFile;
		}
	
		FTPPair(File remoteFile, FTPFile ftpFile) {
			this.remoteFile = remoteFile;
			this.ftpFile = ftpFile;
		}
	}
	
	/**
	 * boxParentID is the folder an upload goes into; boxFile or boxFolder is set once the remote
	 * item has been found.
	 */
	private class BoxPair {
		File localFile;
		String boxPath;
		long boxParentID;
		BoxFile boxFile;
		BoxFolder boxFolder;
		
		BoxPair(File localFile, long boxParentID) {
			this.localFile = localFile;
			this.boxParentID = boxParentID;
		}
		
		BoxPair(File localFile, BoxFile boxFile) {
			this.localFile = localFile;
			this.boxFile = boxFile;
			// A known remote file's own folder becomes the upload parent, so an upload lands in
			// the same folder.
			this.boxParentID = boxFile.getFolderId();
		}
		
		BoxPair(File localFile, BoxFolder boxFolder) {
			this.localFile = localFile;
			this.boxFolder = boxFolder;
		}
	}
}
