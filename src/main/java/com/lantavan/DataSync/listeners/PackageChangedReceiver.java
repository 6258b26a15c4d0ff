package com.lantavan.DataSync.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.Log;
import com.lantavan.DataSync.Objects.ApplicationData;
import com.lantavan.DataSync.dialogs.EditRealTimeSyncDialog;
import com.lantavan.DataSync.fragments.ApplicationListFragment;
import com.lantavan.DataSync.getters.GetApps;

import java.util.Iterator;

/**
 * Keeps Global.applications in step with installs and removals. Any action other than
 * PACKAGE_ADDED is handled as a removal.
 */
public class PackageChangedReceiver extends BroadcastReceiver
{	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Nothing to update if the application list hasn't been loaded
		if(Global.applications == null || Global.applications.size() == 0) { return; }
		
		if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
			Log.i("Package added, refresh applist");			
			
			// User installed new app, we need to refresh applist
			GetApps apps = new GetApps(context);
			apps.start();				
		} else {
			Log.i("Pacakge removed, update list");
			
			// User removed app, we need to remove app from lists
			String removedPackage = intent.getData().getSchemeSpecificPart();
			String packageName = "";
			
			// Search matching application
			Iterator<ApplicationData> iterator = Global.applications.iterator();
			while (iterator.hasNext()) {
			    ApplicationData application = iterator.next();
			    
			    packageName = application.packageName;
			    if(packageName != null && packageName.equals(removedPackage)) {
			    	iterator.remove();
			    	
			    	// Update adapters, if visible
			    	if(ApplicationListFragment.adapter != null)
			    		ApplicationListFragment.adapter.notifyDataSetChanged();
			    	else if(EditRealTimeSyncDialog.adapter != null)
			    	{
			    		EditRealTimeSyncDialog.adapter.notifyDataSetChanged();
			    	}
			    	break;
			    }
			}	
		}
	}
}
