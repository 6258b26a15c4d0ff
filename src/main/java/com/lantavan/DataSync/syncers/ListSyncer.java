/*
 * Synchronises the app's saved lists with Google Drive, running as a thread whose task code picks
 * a full two-way sync, one upload or one remote removal. Each list is stored in Drive as a file
 * titled "list" plus the queue id, holding the Queue serialised and deflate-compressed. The
 * mapping from queue id to Drive file id lives in the default shared preferences under
 * "driveListID"+id, so later uploads update the same file instead of inserting a new one. A
 * deleted list is not removed from Drive but rewritten with the description "trashed" and a
 * one-byte body, so every other device sees the marker and deletes its local copy on its next full
 * sync. Uploads, downloads and remote removals each run on their own low-priority thread, and
 * changes to Global.queues or the UI are posted to the handler's thread.
 */
package com.lantavan.DataSync.syncers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.Log;
import com.lantavan.DataSync.Objects.Queue;
import com.lantavan.DataSync.fragments.QueueOverviewFragment;
import com.lantavan.DataSync.fragments.SavedListsFragment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class ListSyncer extends Thread {
	
	private final Handler handler;
	private final Context context;
	/**
	 * Task code read by run(): 0 syncs all lists, 1 uploads syncingQueue and 3 trashes it
	 * remotely; any other value does nothing but still stamps lastListSync.
	 */
	private final int task;
	private final SharedPreferences prefs;
	/**
	 * Read once at construction; the default of -1 means that on the first sync every remote file
	 * counts as newer, because any modified time is greater than -1.
	 */
	private final long lastListSync;
	/**
	 * Stays null for the full-sync constructor; only tasks 1 and 3 read it.
	 */
	private Queue syncingQueue;
	
	
	public ListSyncer(final Context context, final Handler handler){
		this.handler = handler;
		this.context = context;
		task = 0;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		lastListSync = prefs.getLong("lastListSync", -1);
	}
	
	public ListSyncer(final Context context, final Handler handler, final Queue queue, final int task){
		this.handler = handler;
		this.context = context;
		this.task = task;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		lastListSync = prefs.getLong("lastListSync", -1);
		syncingQueue = queue;
	}
	
	
	
	public void run(){
		Log.i("Starting list sync");
		// connectDrive returns null on success and an error text otherwise, so a non-null result
		// skips the task.
		if(Connector.connectDrive(context) != null){
			Log.i("Couldn't connect to Drive");
		}
		else{
			switch(task){
				case 0: //sync all lists
					syncAllLists();
					break;
					
				case 1: //upload a single list
					uploadList(syncingQueue);
					break;
					
				case 3: //remove a single list
					removeRemoteList(syncingQueue);
					break;
			}
			
			//prevent resync yet
			prefs.edit().putLong("lastListSync", System.currentTimeMillis() + 5000).commit();
		}
		
	}
	
	
	private void syncAllLists(){
		try{
			// Lists every Drive file of the app's custom list MIME type; the returned list is then
			// consumed as lists are matched, so what is left are lists unknown locally.
			FileList fList = Global.drive.files().list().setQ("mimeType='datasync/list'").execute();
			List<File> allLists = fList.getItems();
			
			// Iterates over a copy because removeLocalList posts removals from Global.queues while
			// this loop runs.
			for(Queue currentQueue : new ArrayList<Queue>(Global.queues)){
				String compareName = "list"+currentQueue.id;
				int handledFile = -1;
				
				//check the drive files for the current list
				for(int i=0; i<allLists.size(); i++){
					File currentFile = allLists.get(i);
					// A matching file edited after the last sync and not trashed wins over the
					// local copy and is downloaded.
					if(currentFile.getTitle().equals(compareName) && currentFile.getModifiedDate().getValue() > lastListSync && !("trashed".equals(currentFile.getDescription()))){
						downloadList(currentFile);
						handledFile = i;
						break;
					}
					
					if(!currentFile.getTitle().equals(compareName)) continue;
					
					// A matching file that is older or trashed is treated as handled, so no upload
					// happens; a trashed one also deletes the local list.
					if("trashed".equals(currentFile.getDescription())) removeLocalList(currentQueue);
					handledFile = i;
					break;
				}
				
				//if this list wasn't handled, upload it
				if(handledFile == -1) uploadList(currentQueue);
				//otherwise remove the handled file from the remaining drive files
				else allLists.remove(handledFile);
				
				
			}
			
			
			//download the remaining lists that aren't trashed
			for(File currentFile : allLists){
				// Example: Drive holds list4, list7 and list9 while only queue 7 exists locally;
				// list7 is matched and removed, so list4 and list9 are downloaded unless marked
				// trashed.
				if(!("trashed".equals(currentFile.getDescription()))) downloadList(currentFile);
			}
		}
		catch(Exception e){
			Log.printStackTrace(e);
			Log.i("Failed to sync lists");
			return;
		}
	}
	
	
	private void removeRemoteList(final Queue queue){
		Runnable run = new Runnable(){
			public void run(){
				// Without a stored Drive id nothing is known to trash, so only a log line is
				// written.
				String fileID = prefs.getString("driveListID"+queue.id, null);
				if(fileID != null){
					try{
						File original = Global.drive.files().get(fileID).execute();
						
						//mark the remote file as trashed
						original.setDescription("trashed");
						original.setId(fileID);
						
						// The content is replaced with a single byte so the trashed marker file
						// stays in Drive but no longer carries the list data.
						byte[] listBytes = new byte[]{0};
						int size = listBytes.length;
						InputStream in = new ByteArrayInputStream(listBytes);
						InputStreamContent mediaContent = new InputStreamContent("datasync/list", in);
						mediaContent.setLength(size);
		
						Global.drive.files().update(fileID, original, mediaContent).setConvert(false).execute();
						
						// The mapping is dropped so a list with the same id would later be
						// inserted as a new file.
						prefs.edit().remove("driveListID"+queue.id).commit();
						Log.i(queue.name+" removed");
					}
					catch(Exception e){
						Log.printStackTrace(e);
					}
				}
				else{
					Log.i("FileId null");
				}
			}
		};
		Thread thread = new Thread(run);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
	
	private void removeLocalList(final Queue queue){
		context.deleteFile("queue_"+queue.id); //delete the file
		// Posted to the handler, which is also where updateUI posts its refresh, so the adapters
		// are notified only after the queue is gone.
		handler.post(new Runnable(){public void run(){Global.queues.remove(queue);}}); //removes the queue from the global list, on the UI thread that the screens read it on
		prefs.edit().remove("driveListID"+queue.id).commit(); //remove the driveID
		updateUI(handler);
	}
	
	/**
	 * Serialises the queue, compresses it and either updates the Drive file recorded for its id or
	 * inserts a new one, then stores the returned id and folder.
	 */
	private void uploadList(final Queue queue){
		Runnable run = new Runnable(){
			public void run(){
				long startTime = System.currentTimeMillis();
				File body = new File();
				body.setTitle("list"+queue.id);
				body.setMimeType("datasync/list");
				
				String fileID = prefs.getString("driveListID"+queue.id, null);
				if(fileID != null) body.setId(fileID);
			
				// Uses the appdata folder until an upload has reported the actual parent id, which
				// is then cached in Global.driveAppLocationId.
				if(Global.driveAppLocationId == null) body.setParents(Arrays.asList(new ParentReference().setId("appdata")));
				else body.setParents(Arrays.asList(new ParentReference().setId(Global.driveAppLocationId)));
				
				try{
					ByteArrayOutputStream bOut = new ByteArrayOutputStream();
					Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
					DeflaterOutputStream dOut = new DeflaterOutputStream(bOut, deflater);
					ObjectOutputStream oOut = new ObjectOutputStream(dOut);
					
					oOut.writeObject(queue);
					oOut.flush();
					// Closing finishes the deflater; without it toByteArray would return
					// incomplete compressed data.
					oOut.close();
					
					byte[] listBytes = bOut.toByteArray();
					int size = listBytes.length;
					InputStream in = new ByteArrayInputStream(listBytes); //contains the compressed list
					InputStreamContent mediaContent = new InputStreamContent("datasync/list", in);
					mediaContent.setLength(size);
					
					
					File uploadedFile;
					if(fileID != null){
						uploadedFile = Global.drive.files().update(fileID, body, mediaContent).setConvert(false).execute();
					}
					else{
						uploadedFile = Global.drive.files().insert(body, mediaContent).setConvert(false).execute();
					}
					
					
					Global.driveAppLocationId = uploadedFile.getParents().get(0).getId();
					// Storing the returned id makes the next upload of this queue an update rather
					// than a second insert.
					prefs.edit().putString("driveListID"+queue.id, uploadedFile.getId()).commit();
					Log.i(queue.name+" saved driveID: "+queue.id);
					Log.i(queue.name+" uploaded in "+(System.currentTimeMillis() - startTime));
				}
				catch(GoogleJsonResponseException e){ //the stored id no longer exists remotely, upload as a new file
					if(e.getStatusCode() == 404){ 
						prefs.edit().remove("driveListID"+queue.id).commit();
						// With the stale id removed, the retry takes the insert path on a new
						// thread.
						uploadList(queue);
					}
					else Log.printStackTrace(e);
					
				}
				catch(Exception e){
					Log.printStackTrace(e);
				}
			}
		};
		Thread thread = new Thread(run);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
	
	
	private void downloadList(final File file){
		Runnable run = new Runnable(){
			public void run(){
				try{
					// Returns null when the download or deserialisation fails.
					final Queue newQueue = downloadQueue(file);
					if(newQueue == null){
						Log.i("Couldn't download new queue");
					}
					else{
						//save it to disk and add it to the global list
						handler.post(new Runnable(){public void run(){newQueue.save(context, false, false);}});
						
						//add driveID to prefs
						prefs.edit().putString("driveListID"+newQueue.id, file.getId()).commit();
					}
				}
				catch(Exception e){
					Log.printStackTrace(e);
				}
			}
		};
		Thread thread = new Thread(run);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
	
	
	/**
	 * Fetches the file's content, inflates it and deserialises one Queue; returns null on any read
	 * failure.
	 */
	private Queue downloadQueue(File driveFile){
		try{
			GenericUrl downloadUrl = new GenericUrl(driveFile.getDownloadUrl());
			HttpResponse resp = Global.drive.getRequestFactory().buildGetRequest(downloadUrl).execute();
			InputStream in = resp.getContent();
			ObjectInputStream oIn = new ObjectInputStream(new InflaterInputStream(in));
			
            Queue queue = (Queue) oIn.readObject();
            
			in.close();
			
			return queue;
		}
		catch(IOException e){
			Log.printStackTrace(e);
		} catch (ClassNotFoundException e) {
			Log.printStackTrace(e);
			
			// A list whose class can no longer be resolved is marked trashed remotely in the same
			// way as removeRemoteList, so no device keeps trying to read it; errors here are
			// ignored.
			try{
				//remove this list, because it can't be read anymore
				driveFile.setDescription("trashed");
				byte[] listBytes = new byte[]{0};
				int size = listBytes.length;
				InputStream in = new ByteArrayInputStream(listBytes);
				InputStreamContent mediaContent = new InputStreamContent("datasync/list", in);
				mediaContent.setLength(size);
				
							
				Global.drive.files().update(driveFile.getId(), driveFile, mediaContent).setConvert(false).execute();
			}
			catch(Exception e2){
				
			}
		}
		return null;
	}
	
	
	/**
	 * Both adapters are static and may be null when their screens are not shown, hence the checks.
	 */
	private void updateUI(final Handler handler){
		handler.post(new Runnable(){
			public void run(){
				if(QueueOverviewFragment.adapter != null) QueueOverviewFragment.adapter.notifyDataSetChanged();
				if(SavedListsFragment.viewPagerAdapter != null) SavedListsFragment.viewPagerAdapter.notifyDataSetChanged();
			}
		});
	}
	
}
