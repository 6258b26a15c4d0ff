/*
 * Edits the Box upload folder in a one-field dialog. show inflates the layout, prefills the field
 * from preferences and shows the dialog, then replaces the Save button's handler. Save normalizes
 * and stores the path, drops the cached folder id when the path changed, and dismisses the dialog
 * itself. Unlink updates the preference summary at once and clears the token, path and id on a new
 * thread, then posts a confirmation message. show must run first, since it sets every field the
 * listeners use.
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
import com.lantavan.DataSync.utils.ConvertUtils;

/**
 * Edits the Box upload folder stored under "boxAppLocation" and offers unlinking.
 */
public class BoxSetupDialog {
	
	private Activity context;
	private SharedPreferences prefs;
	
	private AlertDialog alert;
	private Preference preference;
	private EditText edit_appLocation;
	
	/**
	 * Installed on the button after show, so a click does not close the dialog automatically; it
	 * ends with its own dismiss.
	 */
	private View.OnClickListener onPositiveClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String appLocation = edit_appLocation.getText().toString();
			
			SharedPreferences.Editor edit = prefs.edit();
			// Same normalization as Dropbox: one leading slash, at most one trailing slash removed.
			if(appLocation.length() > 0) {
				if(appLocation.endsWith("/")) {
					appLocation = appLocation.substring(0, appLocation.length() - 1);
				}
				if(!appLocation.startsWith("/")) {
					appLocation = "/" + appLocation;
				}
				edit.putString("boxAppLocation", appLocation);
			} else {
				edit.remove("boxAppLocation");
			}
			// A new folder needs its id looked up again
			if(!appLocation.equals(prefs.getString("boxAppLocation", ""))) {
				edit.remove("boxAppLocationId");
				Global.boxAppLocationId = -1;
				Global.boxAppLocation = appLocation.length() > 0 ? appLocation : "/DataSync";
			}
			// commit writes synchronously, before the dialog closes.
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
		builder.setTitle("Configure Box");
		builder.setCancelable(true);
		// An empty listener still makes the builder create the Save button; the real handler
		// replaces it after show.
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
		
		edit_appLocation.setHint("/DataSync");
		// An empty value leaves the field blank so the "/DataSync" hint shows.
		edit_appLocation.setText(prefs.getString("boxAppLocation", ""));
		
		alert = builder.create();
		alert.show();
		
		// The button exists only after alert.show(); the custom listener dismisses by itself.
		final Button theButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
		theButton.setOnClickListener(onPositiveClick);
	}
	
	private void logout() {
		preference.setSummary(R.string.summary_cloudnotlinked);
		
		// The Handler binds to the calling thread's Looper. That is the dialog's thread, so the
		// message posted back from the worker runs there.
		final Handler handler = new Handler();
		
		Runnable run = new Runnable() {
			@Override
			public void run() {
				// These globals and the preferences are cleared on the worker thread. The summary
				// was already changed above, before this runs.
				Global.boxLinked = false;
				Global.BOX_TOKEN = "";
				Global.boxAppLocationId = -1;
				
				SharedPreferences.Editor edit = prefs.edit();
				edit.remove("boxToken");
				edit.remove("boxAppLocation");
				edit.remove("boxAppLocationId");
				edit.commit();
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						ConvertUtils.showMessage(context, "Box unlinked", AppMsg.STYLE_CONFIRM);
					}
				});
			}
		};
		
		(new Thread(run)).start();
	}
	
}
