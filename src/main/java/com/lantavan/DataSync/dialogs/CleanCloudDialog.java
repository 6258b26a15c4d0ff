package com.lantavan.DataSync.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.box.androidlib.DAO.BoxFile;
import com.box.androidlib.DAO.BoxFolder;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.Log;
import com.lantavan.DataSync.beta.R;
import com.lantavan.DataSync.syncers.Connector;

import it.sauronsoftware.ftp4j.FTPFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CleanCloudDialog {

	private static AlertDialog alert;
	private static Handler handler;
	private static int cleanTasks;
	
	/**
	 * These are static, so each call to show replaces them. Only the most recently shown dialog
	 * receives status updates and dismissal.
	 */
	private static CheckBox cbDropbox, cbBox, cbFTP, cbDrive, cbObsoleteOnly;
	private static ViewFlipper flipper;
	private static ScrollView svStatus;
	private static TextView tvStatus;
	private static ArrayList<String> directories = new ArrayList<String>();
	private Activity context; 
	
	public void show(Activity context) {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_cleancloud, null);
		
		this.context = context;
		handler = new Handler();

		// Find views in the view
		LinearLayout lnMain = (LinearLayout) view.findViewById(R.id.linear_main);
		cbDropbox = (CheckBox) lnMain.findViewById(R.id.cbDropbox);
		cbBox = (CheckBox) lnMain.findViewById(R.id.cbBox);
		cbFTP = (CheckBox) lnMain.findViewById(R.id.cbFTP);
		cbDrive = (CheckBox) lnMain.findViewById(R.id.cbDrive);
		cbObsoleteOnly = (CheckBox) lnMain.findViewById(R.id.cbObsoleteOnly);
		
		flipper = (ViewFlipper) view.findViewById(R.id.viewFlipper);
		svStatus = (ScrollView) view.findViewById(R.id.svStatus);
		tvStatus = (TextView) view.findViewById(R.id.tvStatus);
		
		// Disable clouds that are not linked
		if(!Global.dropboxLinked) cbDropbox.setEnabled(false);
		if(!Global.boxLinked) cbBox.setEnabled(false);
		if(!Global.ftpLinked) cbFTP.setEnabled(false);
		if(!Global.googleLinked) cbDrive.setEnabled(false);
		
		// Build and show the AlertDialog
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view);
		builder.setTitle("Clean Clouds");
		builder.setCancelable(true);
		
		// Setup the dialog button texts and button functions
		builder.setPositiveButton("Clean", new DialogInterface.OnClickListener() {
			// An empty listener is enough here; the real click handling is set on the button after
			// show so the dialog stays open.
			public void onClick(DialogInterface dialog, int id) {} /*Defined after show instead*/});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {}});

		alert = builder.create();
		alert.show();
		
		// Get the buttons once the dialog has been shown and define the actual button
		// functions such that the dialog is not closed when clicking the buttons
		Button theButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
		theButton.setOnClickListener(onPositiveClick);
	}
			
	// Defines the actual button function for the positive button (Clean). We define it like this
	// so we can stop the dialog from being dismissed when the positive button is pressed
	private View.OnClickListener onPositiveClick = new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {	    	
			flipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.flipper_next_out));
			flipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.flipper_next_in));
			flipper.setDisplayedChild(1);

			// Don't allow to stop it from cleaning cloud(s) by mashing buttons or back button
			alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			alert.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
			alert.setCancelable(false);
			
	    	cleanClouds(context);
	    }
	};


	private static synchronized void cleanClouds(Context context) {
		// If any checkbox reference is null, Dropbox, Box and FTP default to being cleaned, and
		// Drive does not.
		boolean cleanDropbox = true, cleanBox = true, cleanFTP = true, cleanDrive = false;

		if(cbDropbox != null && cbBox != null && cbFTP != null && cbDrive != null) {
			cleanDropbox = cbDropbox.isChecked();
			cleanBox = cbBox.isChecked();
			cleanFTP = cbFTP.isChecked();
			cleanDrive = cbDrive.isChecked();
		}
		
		// Dismiss without cleaning if nothing is checked
		if(!cleanDropbox && !cleanBox && !cleanFTP && !cleanDrive) {
			alert.dismiss();
		} else {
			// Every started clean increments cleanTasks; finishClean counts it down again
			cleanTasks = 0;
			
			// Start cleaning the checked cloud(s)
			if(cleanDropbox) cleanDropbox(context);
			if(cleanBox) cleanBox(context);
			if(cleanFTP) cleanFTP(context);
			if(cleanDrive) cleanDrive(context);
		}
	}

	@SuppressWarnings("deprecation")
	private static void cleanDropbox(final Context context) {
		cleanTasks++;

		Runnable run = new Runnable() {
			public void run() {
				updateStatusText("Started cleaning Dropbox");
				Connector.connectDropbox(context);

				try {
					if(cbObsoleteOnly.isChecked()) {
						// Delete the older ".tar.gz" files in the app folder
						DropboxAPI.Entry dbEntry = Global.dropbox.metadata(Global.dropboxAppLocation, 0, null, true, null);
				
						List<DropboxAPI.Entry> contents = dbEntry.contents;
						
						for (DropboxAPI.Entry entry : contents) {
							if (entry.fileName().endsWith("tar.gz")) {
								Global.dropbox.delete(entry.path);
								Log.i("Deleted: " + entry.fileName());
							}
						}
					} else {
						updateStatusText("Sending delete request");
						Global.dropbox.delete(Global.dropboxAppLocation);
						updateStatusText("Directory deleted, Dropbox clean");
					}
				} catch (DropboxException e) {
					Log.printStackTrace(e);
				}

				// This sits after the catch, so a run that fails with a DropboxException still
				// counts down and the dialog can close.
				finishClean();
			}
		};
		new Thread(run).start();
	}


	private static void cleanBox(final Context context) {
		cleanTasks++;
		
		Runnable run = new Runnable() {
			@SuppressWarnings("deprecation")
			public void run() {
				Connector.connectBox(context);
				updateStatusText("Started cleaning Box");
				
				try {
					// Obsolete-only mode keeps the app folder and its id, and removes only files
					// directly inside it whose names end in tar.gz.
					if(cbObsoleteOnly.isChecked()) {
						// Delete the older ".tar.gz" files in the app folder
						String[] params = {"simple"};
						BoxFolder targetFolder = Global.box.getAccountTree(Global.BOX_TOKEN, Global.boxAppLocationId, params).getFolder();
						
						if(targetFolder == null) {
							updateStatusText("DataSync folder in Box doesn't exist");
						} else {							
							List<? extends BoxFile> contents = targetFolder.getFilesInFolder();
							
							for (BoxFile file : contents) {
								if (file.getFileName().endsWith("tar.gz")) {
									Global.box.delete(Global.BOX_TOKEN, "file", file.getId());
									Log.i("Deleted: " + file.getFileName());
								}
							}
						}
					} else {						
						updateStatusText("Sending delete request");
						Global.box.delete(Global.BOX_TOKEN, "folder", Global.boxAppLocationId);
						updateStatusText("Directory deleted, Box clean");
						
						// Remove Box preference that stored the DataSync app folder ID
						SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
						shared.edit().remove("boxAppLocationId").commit();
					}
				} catch (IOException e) {
					Log.printStackTrace(e);
				}
				
				finishClean();
			}
		};
		new Thread(run).start();
	}


	private static void cleanFTP(final Context context) {
		cleanTasks++;
			
		Runnable run = new Runnable() {
			public void run() {
				updateStatusText("Started cleaning FTP");

				try {
		 			Connector.connectFTP(context);
		 			
		 			if(cbObsoleteOnly.isChecked()) {
		 				// Delete the older ".tar.gz" files in the app folder
		 				Global.ftpClient.changeDirectory(Global.ftpAppLocation);
						FTPFile[] fileList = Global.ftpClient.list();
				
						for (FTPFile currentFile : fileList) {
							// Obsolete-only mode on FTP skips directories and deletes only files
							// in the app folder itself whose names end in tar.gz.
							if(currentFile.getType() != FTPFile.TYPE_DIRECTORY) {
								if(currentFile.getName().endsWith("tar.gz")) {
									Global.ftpClient.deleteFile(Global.ftpAppLocation + "/" + currentFile.getName());
									Log.i("Deleted: " + currentFile.getName());
								}
							}
						}
		 			} else {		 				
			 			// directories is static and shared by every run, so it has to be emptied
			 			// before each full FTP clean.
			 			directories.clear();
			 			cleanDir(Global.ftpAppLocation + "/");
	
				        // Delete all the (now empty) directories, deepest first, from outside them
				        Global.ftpClient.changeDirectory("/");
				        for(int i = directories.size() - 1; i >= 0; i--) {
				        	String dir = directories.get(i);
							Global.ftpClient.deleteDirectory(dir);
							updateStatusText("Delete: " + dir);
				        }
				        Global.ftpClient.deleteDirectory(Global.ftpAppLocation);
		 			}
				} catch (Exception e) {
					Log.printStackTrace(e);
					updateStatusText("Error cleaning FTP: " + e.getCause());
				} 

				finishClean();
			}
		};
		new Thread(run).start();
	}


	/**
	 * Delete every file inside the path and any subdirectories, and remember the
	 * subdirectories found.
	 */
	private static void cleanDir(String path) {
		// A failure here only stops this one folder. The caller still continues with its remaining
		// entries, and the folder stays in the list for deletion.
		try {
			Global.ftpClient.changeDirectory(path);
			FTPFile[] fileList = Global.ftpClient.list();
	
			for (FTPFile currentFile : fileList) {
				if(currentFile.getType() == FTPFile.TYPE_DIRECTORY) {
					// Paths are built by appending names, so path must always end in "/". The
					// folder is recorded before recursing so that parents precede children in the
					// list.
					directories.add(path + currentFile.getName() + "/");
					cleanDir(path + currentFile.getName() + "/");
				} else {
					updateStatusText("Delete: " + path + currentFile.getName());
					Global.ftpClient.deleteFile(path + currentFile.getName());
				}
			}
		} catch(Exception e) {
			Log.printStackTrace(e);
		}
	}


	private static void cleanDrive(final Context context) {
		cleanTasks++;
				
		Runnable run = new Runnable() {
			public void run() {
				updateStatusText("Started cleaning Drive");

				Connector.connectDrive(context);

				try {
					BatchRequest batch = Global.drive.batch();
					updateStatusText("Scanning Drive");
					
					// List all files, page by page, and queue a delete request for each of them
					FileList list = Global.drive.files().list().setQ("").execute();
					List<File> fileList = list.getItems();
					while (list.getNextPageToken() != null) {
						list = Global.drive.files().list().setQ("").setPageToken(list.getNextPageToken()).execute();
						fileList.addAll(list.getItems());
					}
					
					for (File file : fileList) {
						// A batch holds at most 100 calls (a page's worth), so a full one is sent first
						if (batch.size() == 100) batch.execute();
						// Each delete is queued into the batch, not sent on its own. A failure for
						// one file is only logged and does not stop the others.
						Global.drive.files().delete(file.getId()).queue(batch, new JsonBatchCallback<Void>() {
							@Override
							public void onSuccess(Void content, HttpHeaders responseHeaders) throws IOException {
							}
							@Override
							public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
								Log.i("" + e);
							}
						});
					}

					updateStatusText("Executing batch request, might take a while");
					batch.execute();
					updateStatusText("Executed request, Drive clean");
				} catch(Exception e) {
					Log.printStackTrace(e);
				}

				finishClean();
			}
		};
		new Thread(run).start();
	}
	
	private static void updateStatusText(final String status) {
		// tvStatus is null until show has run once, and then status messages are dropped.
		if(tvStatus != null) {
			// handler was created on the UI thread in show, so workers can touch the views through
			// it. The scroll is posted after the append so that it uses the new bottom of
			// tvStatus.
			handler.post(new Runnable() {
				public void run() {
					tvStatus.append(status + "\n");													
					svStatus.post(new Runnable() {
						public void run() { 
							svStatus.smoothScrollTo(0, tvStatus.getBottom());
						}													
					});
				}
			});													
		}
	}
	
	private static synchronized void finishClean() {
		// Each clean method increments cleanTasks on the UI thread before starting its worker, and
		// every worker calls this once when done. Both hold the class lock, so no worker counts
		// down before cleanClouds has started them all. The dismiss is posted through handler
		// because this runs on a worker thread.
		cleanTasks--;
		
		if(cleanTasks <= 0) {
			// All clean tasks for all clouds have now finished
			handler.post(new Runnable() {
				public void run() {
					if(alert != null) alert.dismiss();
				}
			});
		}
	}
}
