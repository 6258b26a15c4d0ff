package com.lantavan.DataSync.getters;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.Toast;

import com.box.androidlib.DAO.BoxFile;
import com.box.androidlib.DAO.BoxFolder;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.Log;
import com.lantavan.DataSync.Objects.FileData;
import com.lantavan.DataSync.Objects.QueueItem;
import com.lantavan.DataSync.beta.R;
import com.lantavan.DataSync.fragments.FileListFragment;
import com.lantavan.DataSync.syncers.Connector;

import it.sauronsoftware.ftp4j.FTPFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the listing on a worker thread and hands the result to the UI thread through HANDLER; all
 * UI work happens inside posted runnables.
 */
public class GetFiles extends Thread {
	private final Context CONTEXT;
	private final FileData DATA;
	/**
	 * Built while the object is constructed, so it binds to the constructing thread's looper;
	 * construct GetFiles on the UI thread so posts land there.
	 */
	private final Handler HANDLER = new Handler();
	private boolean isOverview = false;
	/**
	 * Static, so it covers every instance. A GetFiles started while another is listing does
	 * nothing. It is cleared only by the runnable that publishDatas posts.
	 */
	private static final AtomicBoolean running = new AtomicBoolean(false);
	/**
	 * Static and created with the CONTEXT that shows it, then reused with a new message until the
	 * listing is published; the next listing makes a new one for its own CONTEXT.
	 */
	private static ProgressDialog progressDialog;

	/**
	 * This class gets the requested files and publishes it to the listview adapter.
	 * @param context
	 * @param data	The FileData object containing info about the request. If null all root directoys are fetched.
	 */
	public GetFiles(Context context, FileData data){
		CONTEXT = context;
		DATA = data;
	}

	@Override
	public void run() {
		// The flag is set before any branch runs and stays set until the published result has
		// reached the UI.
		if (running.compareAndSet(false, true)) {
			// specialType is checked before DATA.file, so a device entry opens that device
			// whatever its file is.
			if (DATA == null) {
				// Nothing passed, show the root dir
				publishDatas(getOverview());
			} else if (DATA.specialType == FileData.SPECIAL_BOX_ROOT) {
				// Opening a Box device
				showProgressDialog("Gathering contents");
				// Box directories are tracked as a path of folder ids; "/0" is the root id, shown
				// under the display path "/Box".
				getBoxFiles(new File("/0"), "/Box");
			} else if (DATA.specialType == FileData.SPECIAL_DROPBOX_ROOT) {
				// Opening a Dropbox device
				showProgressDialog("Gathering contents");
				publishDatas(getDropboxFiles(new File("/Dropbox")));
			} else if (DATA.specialType == FileData.SPECIAL_FTP_ROOT) {
				// Opening a FTP device
				publishDatas(getFTPFiles(new File("/FTP")));
			} else if (DATA.file == null || DATA.file.getPath().equals("/")) {
				// Switching to View mode (Overview)
				publishDatas(getOverview());
			} else {
				// Showing a normal directory
				String path = DATA.file.getPath();
				if (path.startsWith("/Dropbox")) {
					// Dropbox
					showProgressDialog("Gathering contents");
					publishDatas(getDropboxFiles(DATA.file));
				} else if (path.startsWith("/FTP")) {
					// FTP
					publishDatas(getFTPFiles(DATA.file));
				} else if (path.startsWith("/Box")) {
					// Box
					showProgressDialog("Gathering contents");
					getBoxFiles(DATA.boxIDFile, path);
				} else {
					// Local file system
					publishDatas(getLocalFiles(DATA.file, true));
				}
			}
		}
	}


	private void showProgressDialog(final String text) {
		HANDLER.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (progressDialog == null) {
						progressDialog = new ProgressDialog(CONTEXT);
						progressDialog.setIndeterminate(true);
					}
					progressDialog.setMessage(text);
					progressDialog.show();
				} catch (WindowManager.BadTokenException ignored) {
					// The activity is not in the foreground anymore.
				}
			}
		});
	}

	/**
	 * Publishes the given list of files to the adapter or array in Global.
	 * @param datas The files to be added to the list
	 */
	private void publishDatas(final ArrayList<FileData> datas){
		HANDLER.post(new Runnable() {
			@Override
			public void run() {
				// null means the listing failed or was refused; an empty list means there was
				// nothing to show.
				if (datas == null) { // The selected directory is protected
					Toast.makeText(CONTEXT, "The selected directory is protected", Toast.LENGTH_SHORT).show();
				} else if (datas.size() == 0) { // The selected directory is empty
					Toast.makeText(CONTEXT, "The selected directory is empty", Toast.LENGTH_SHORT).show();
				} else { // Normal level of folder
					// Sort the list
					if (!isOverview) {
						Collections.sort(datas);
					}

					// Show the list
					if (FileListFragment.adapter != null) {
						FileListFragment.adapter.clear();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							FileListFragment.adapter.addAll(datas);
						} else {
							for (FileData tempData : datas) {
								FileListFragment.adapter.add(tempData);
							}
						}
					} else {
						Global.files = datas;
					}
				}
				if (progressDialog != null) {
					progressDialog.cancel();
					progressDialog = null;
				}
				// Both flags are reset here, on the UI thread, after the list has been shown or
				// rejected.
				running.set(false);
				isOverview = false;
			}
		});
	}

	/**
	 * @return  A list of all locations (Local, remote etc.)
	 */
	private ArrayList<FileData> getOverview(){
		// Read later by the runnable in publishDatas to skip sorting.
		isOverview = true;
		// Add the local storage files
		ArrayList<FileData> datas = getLocalFiles(new File("/mnt"), false);
		if (datas == null) { // /mnt can't be listed: no local entries, the remote ones still follow
			datas = new ArrayList<FileData>();
		}
		
		// Add the title
		datas.add(0, new FileData("Local Files"));
		// "Remote Files" is added once, before the first linked service. With Box and FTP linked
		// the tail is: Remote Files, the Box root, the FTP root. With none linked a single
		// SPECIAL_NOCLOUD entry follows the heading.
		if (Global.dropboxLinked || Global.boxLinked || Global.ftpLinked) {
			if (Global.dropboxLinked) {
				datas.add(new FileData("Remote Files"));
				datas.add(new FileData(FileData.SPECIAL_DROPBOX_ROOT));
			} 
			if (Global.boxLinked) {
				if (!Global.dropboxLinked) {
					datas.add(new FileData("Remote Files"));
				}
				datas.add(new FileData(FileData.SPECIAL_BOX_ROOT));
			} 
			if (Global.ftpLinked) {
				if (!Global.dropboxLinked && !Global.boxLinked) {
					datas.add(new FileData("Remote Files"));
				}
				datas.add(new FileData(FileData.SPECIAL_FTP_ROOT));
			}
		} else {
			datas.add(new FileData("Remote Files"));
			datas.add(new FileData(FileData.SPECIAL_NOCLOUD));
		}
		return datas;
	}

	/**
	 * Get all the files from the local file system of the requested path.
	 * @param rootFile      The path to list the files of as a File object.
	 * @param showUpDir     If true a directory changer item will be added to the list.
	 * @return              The files of the given path or null on error.
	 */
	private ArrayList<FileData> getLocalFiles(File rootFile, boolean showUpDir) {
		// List the files on the requested directory
		File[] roots = rootFile.listFiles();
		
		// null = protected
		if (roots != null) {
			ArrayList<FileData> datas = new ArrayList<FileData>(roots.length);
			// Navigation rows are added only for a non-empty directory, so an empty one still
			// returns size 0 and gets the "empty" toast.
			if (showUpDir && roots.length > 0) {
				// If we're not showing the root dir add an up-one-level button
				FileData tempData = new FileData(rootFile.getParentFile(), true, null);
				tempData.icon = CONTEXT.getResources().getDrawable(R.drawable.file_dir);
				tempData.isUp = true;
				datas.add(new FileData(rootFile.getPath()));
				datas.add(tempData);
			}
			
			// Add all the found items to the list
			for (File f : roots) {
				FileData data = new FileData(f, f.isDirectory(), null);
				// An entry already in the temporary queue is replaced by the queued FileData
				// object, so it shows as selected and keeps its existing icon.
				for (QueueItem q : Global.tempQueue.items) {
					if (q.file == null) {
						continue;
					}
					File file = q.file.file;
					if (file.getPath().equals(f.getPath())) {
						data = q.file;
						data.selected = true;
						break;
					}
				}
				
				if (!data.selected) {
					if (f.isDirectory()) {
						data.icon = CONTEXT.getResources().getDrawable(R.drawable.file_dir);
					} else {
						data.icon = getFileIcon(f.getName());
					}
				}
				
				datas.add(data);
			}
			return datas;
		} else {
			return null;
		}
	}

	/**
	 * Get all the files from the FTP server of the requested path.
	 * @param path      The path to list the files of.
	 * @return          The files of the given path or null on error.
	 */
	private ArrayList<FileData> getFTPFiles(File path) {
		try{
			// Get the files from the FTP server
			if (Global.ftpClient == null || !Global.ftpClient.isConnected()) {
				showProgressDialog("Connecting");
				Connector.connectFTP(CONTEXT);
			}
			showProgressDialog("Gathering contents");
			// Only the first "/FTP" is removed: "/FTP/pub" becomes "/pub", and "/FTP" becomes "".
			String ftpPath = path.getPath().replaceFirst("/FTP", "");
			FTPFile[] files = Global.ftpClient.list(ftpPath);
			
			// null = protected
			if (files != null) {
				ArrayList<FileData> datas = new ArrayList<FileData>(files.length);
				if (files.length > 0) {
					// Add an up-one-level button
					final FileData data = new FileData(path.getParentFile(), true, null);
					data.icon = CONTEXT.getResources().getDrawable(R.drawable.file_dir);
					data.isUp = true;
					datas.add(new FileData(path.getPath()));
					datas.add(data);
				}
				
				// Add all the found items to the list
				for (FTPFile f : files) {
					FileData data = new FileData(new File(path.getPath() + "/" + f.getName()), f.getType() == FTPFile.TYPE_DIRECTORY, null);
					for (QueueItem q : Global.tempQueue.items) {
						if (q.file == null) {
							continue;
						}
						if (q.file.file.getPath().equals(path.getPath() + "/" + f.getName())) {
							data = q.file;
							data.selected = true;
							break;
						}
					}
					
					if (!data.selected) {
						if (f.getType() == FTPFile.TYPE_DIRECTORY) {
							data.icon = CONTEXT.getResources().getDrawable(R.drawable.file_dir);
						} else {
							data.icon = getFileIcon(f.getName());
						}
					}
					datas.add(data);
				}
				return datas;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Get all the files from the Dropbox server of the requested path.
	 * @param path      The path to list the files of.
	 * @return          The files of the given path or null on error.
	 */
	private ArrayList<FileData> getDropboxFiles(File path) {
		// Get the files from the Dropbox
		Connector.connectDropbox(CONTEXT);
		ArrayList<FileData> files = new ArrayList<FileData>();
		DropboxAPI.Entry root;
		try {
			// Add an up-one-level button
			final FileData data = new FileData(path.getParentFile(), true, null);
			data.icon = CONTEXT.getResources().getDrawable(R.drawable.file_dir);
			data.isUp = true;
			files.add(new FileData(path.getPath()));
			files.add(data);
			
			String dropboxPath = path.getPath().replaceFirst("/Dropbox", "");
			root = Global.dropbox.metadata(dropboxPath, 0, null, true, null);

			// Add all the found items to the list
			for (DropboxAPI.Entry e : root.contents) {
				// Dropbox paths start with "/", so "/Photos" becomes "/Dropbox/Photos", the same
				// form the queue stores.
				FileData d = new FileData(new File("/Dropbox" + e.path), e.isDir, null);
				for (QueueItem q : Global.tempQueue.items) {
					if (q.file == null) {
						continue;
					}
					if (q.file.file.getPath().equals(new File("/Dropbox" + e.path).getPath())) {
						d = q.file;
						d.selected = true;
						break;
					}
				}
				if (!d.selected) {
					if (e.isDir){
						d.icon = CONTEXT.getResources().getDrawable(R.drawable.file_dir);
					} else {
						d.icon = getFileIcon(e.fileName());
					}
				}
				files.add(d);
			}
		} catch (DropboxException e) {
			Log.printStackTrace(e);
			return null;
		}
		return files;
	}
	
	/**
	 * Publishes its own result instead of returning it. dirID's path is a chain of folder ids and
	 * dirName is the matching display path.
	 */
	private void getBoxFiles(final File dirID, final String dirName){
		Connector.connectBox(CONTEXT);
		final String[] params = {"simple"};
		final File dir = new File(dirName);

		try{
			// The last id in the path picks the folder: "/0/123" lists folder 123.
			BoxFolder folder = Global.box.getAccountTree(Global.BOX_TOKEN, Long.valueOf(dirID.getName()), params).getFolder();

			ArrayList<FileData> datas = new ArrayList<FileData>();

			// The up row points at the parent display path, and the parent id path selects that
			// folder when the row is opened.
			FileData data = new FileData(dir.getParentFile(), true, dirID.getParentFile());
			data.icon = CONTEXT.getResources().getDrawable(R.drawable.file_dir);
			data.isUp = true;
			datas.add(new FileData(dirName));
			datas.add(data);

			// Child id paths extend dirID, for example "/0/123" plus child 456 gives "/0/123/456".
			for (BoxFolder f : folder.getFoldersInFolder()) {
				File file = new File(dirName + "/" + f.getFolderName());
				File idFile = new File(dirID.getPath() + "/" + f.getId());
				data = new FileData(file, true, idFile);
				for (QueueItem q: Global.tempQueue.items) {
					if (q.file == null) {
						continue;
					}
					if (q.file.file.getPath().equals(file.getPath())) {
						data = q.file;
						data.selected = true;
						break;
					}
				}
				if (!data.selected) {
					data.icon = CONTEXT.getResources().getDrawable(R.drawable.file_dir);
				}
				datas.add(data);
			}
			for (BoxFile f: folder.getFilesInFolder()) {
				File file = new File(dirName + "/" + f.getFileName());
				File idFile = new File(dirID.getPath() + "/" + f.getId());
				data = new FileData(file, false, idFile);
				for (QueueItem q: Global.tempQueue.items) {
					if (q.file == null) {
						continue;
					}
					if (q.file.file.getPath().equals(file.getPath())) {
						data = q.file;
						data.selected = true;
						break;
					}
				}
				if (!data.selected) {
					data.icon = getFileIcon(f.getFileName());
				}
				datas.add(data);
			}

			publishDatas(datas);
		} catch (Exception e) {
			Log.printStackTrace(e);
			publishDatas(null);
		}
	}

	/**
	 * Get a file icon based on the file's extension.
	 * @param filePath      The file name to guess the extension of.
	 * @return              The correct icon.
	 */
	private Drawable getFileIcon(String filePath) {
		// Lower-cased so that extensions match regardless of case; only the name's ending is
		// checked.
		String path = filePath.toLowerCase();
		if (path.endsWith(".doc") || path.endsWith(".odt")) {
			return CONTEXT.getResources().getDrawable(R.drawable.file_word);
		} else if (path.endsWith(".xls") || path.endsWith(".xlr")) {
			return CONTEXT.getResources().getDrawable(R.drawable.file_excel);
		} else if (path.endsWith(".ppt") || path.endsWith(".pps")) {
			return CONTEXT.getResources().getDrawable(R.drawable.file_powerpoint);
		} else if (path.endsWith(".7z") || path.endsWith(".zip") || path.endsWith(".gz") || path.endsWith(".rar")) {
			return CONTEXT.getResources().getDrawable(R.drawable.file_archive);
		} else if (path.endsWith(".txt") || path.endsWith(".log") || path.endsWith(".rtf")) {
			return CONTEXT.getResources().getDrawable(R.drawable.file_text);
		} else if (path.endsWith(".apk")) {
			return CONTEXT.getResources().getDrawable(R.drawable.file_apk);
		} else if (path.endsWith(".pdf")) {
			return CONTEXT.getResources().getDrawable(R.drawable.file_pdf);
		} else{
			return CONTEXT.getResources().getDrawable(R.drawable.file_unknown);
		}
	}
}
