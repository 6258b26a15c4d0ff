/*
 * Shows a dialog for setting the Dropbox upload folder and for unlinking Dropbox. Save is rerouted
 * to onPositiveClick, which normalizes the typed path and stores it in default preferences. Unlink
 * runs logout, which clears the Dropbox session, flag and keys on a worker thread and posts a
 * confirmation back through a Handler.
 */
package com.lantavan.DataSync.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.devspark.appmsg.AppMsg;
import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.beta.R;
import com.lantavan.DataSync.syncers.Connector;
import com.lantavan.DataSync.utils.ConvertUtils;

public class DropboxSetupDialog {

	
	private Activity context;
	private SharedPreferences prefs;
	
	private AlertDialog alert;
	private Preference preference;
	private EditText edit_appLocation;
	
	/**
	 * Normalizes the path to have a leading slash and no trailing slash: "Apps/DataSync/" becomes
	 * "/Apps/DataSync". Only one trailing slash is removed, so a lone "/" becomes "" and then "/"
	 * again. Empty input removes the key instead.
	 */
	private View.OnClickListener onPositiveClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String appLocation = edit_appLocation.getText().toString();
			
			SharedPreferences.Editor edit = prefs.edit();
			if(appLocation.length() > 0) {
				if(appLocation.endsWith("/")) {
					appLocation = appLocation.substring(0, appLocation.length() - 1);
				}
				if(!appLocation.startsWith("/")) {
					appLocation = "/" + appLocation;
				}
				edit.putString("dropboxAppLocation", appLocation);
			} else {
				edit.remove("dropboxAppLocation");
			}
			edit.commit();
			
			alert.dismiss();
		}
	};
	
	public void show(final Activity context, Preference thisPref) {
		final View view = LayoutInflater.from(context).inflate(R.layout.dialog_boxsetup, null);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.context = context;
		this.preference = thisPref;
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view);
		builder.setTitle("Configure Dropbox");
		builder.setCancelable(true);
		builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// handled in custom listener
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.setNeutralButton("Unlink", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				logout();
			}
		});
		
		edit_appLocation = (EditText) view.findViewById(R.id.edit_appUploadPath);
		
		edit_appLocation.setHint("/Apps/DataSync");
		// Shows the saved folder, or the hint when none is stored.
		edit_appLocation.setText(prefs.getString("dropboxAppLocation", ""));
		
		alert = builder.create();
		alert.show();
		
		// Swapped in after show, once the button exists, so Save runs onPositiveClick instead of
		// the builder's empty handler and dismisses itself.
		final Button theButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
		theButton.setOnClickListener(onPositiveClick);
	}
	
	private void logout() {
		// The summary changes at once on the UI thread, before the unlink work on the worker
		// thread finishes.
		preference.setSummary(R.string.summary_cloudnotlinked);
		
		final Handler handler = new Handler();
		
		Runnable run = new Runnable() {
			
			@Override
			public void run() {
				// Connecting, unlinking the session and clearing preferences all run off the UI
				// thread.
				Connector.connectDropbox(context);
				
				Global.dropbox.getSession().unlink();	
				Global.dropboxLinked = false;

				SharedPreferences.Editor edit = prefs.edit();
				// Removes the stored key and folder, so a reopened dialog shows the hint.
				edit.remove("dropboxKey");
				edit.remove("dropboxAppLocation");
				edit.commit();
				
				handler.post(new Runnable() {
					@Override
				    public void run() {
						ConvertUtils.showMessage(context, context.getString(R.string.notif_dropbox_unlinked), AppMsg.STYLE_CONFIRM);
					}
				});
			}
		};
		
		(new Thread(run)).start();
	}
	
}
