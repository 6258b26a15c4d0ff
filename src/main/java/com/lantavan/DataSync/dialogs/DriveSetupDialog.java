/*
 * Shows a dialog that lists the device's Google accounts as buttons and links the tapped one to
 * Google Drive. Tapping an account stores its name in selectedAccount and calls connectToAccount.
 * That method fetches an OAuth token on a worker thread, builds the shared client in Global.drive
 * and reports the outcome through Connector.driveAuth. On success it saves the account to default
 * preferences, updates the static preference's summary and closes both dialogs, all through a
 * Handler on the creating thread. logout is static so it can run without a dialog instance, and it
 * clears the same preference keys and flag that linking sets.
 */
package com.lantavan.DataSync.dialogs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.devspark.appmsg.AppMsg;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.Log;
import com.lantavan.DataSync.beta.R;
import com.lantavan.DataSync.syncers.Connector;
import com.lantavan.DataSync.syncers.ListSyncer;
import com.lantavan.DataSync.utils.ConvertUtils;

import java.util.Arrays;
import java.util.List;

public class DriveSetupDialog {
	private Activity context;
	private SharedPreferences prefs;
	
	private String selectedAccount;
	
	/**
	 * Static so logout, which has no instance, can reset the summary of the last preference passed
	 * to show. It stays null until show runs, which logout checks.
	 */
	private static Preference preference;
	private LinearLayout lnMain;
	private AlertDialog alert;
	private ProgressDialog dialog;
	
	/**
	 * Installed over the Save button after the dialog is shown, so Save only dismisses the dialog.
	 * Linking happens when an account button is tapped.
	 */
	private View.OnClickListener onPositiveClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			alert.dismiss();
		}
	};
	
	public void show(final Activity context, Preference thisPref) {
		final View view = LayoutInflater.from(context).inflate(R.layout.dialog_drivesetup, null);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.context = context;
		DriveSetupDialog.preference = thisPref;
		
		lnMain = (LinearLayout) view.findViewById(R.id.linear_main);
				
		// Must run after lnMain is found, since the account rows are inserted into it.
		getAccountNames();
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view);
		builder.setTitle("Configure Drive");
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
		// Unlink is offered only when the global flag says Drive is already linked.
		if(Global.googleLinked) {
			builder.setNeutralButton("Unlink", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					logout(context, prefs);
				}
			});
		}
		alert = builder.create();
		alert.show();
		
		// AlertDialog creates its buttons during show, so the listener can only be swapped in
		// after alert.show().
		final Button theButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
		theButton.setOnClickListener(onPositiveClick);
	}
	
	private void getAccountNames() {
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		String[] names = new String[accounts.length];
	    LayoutInflater inflater = context.getLayoutInflater();
	    
	    for(int i = 0; i < names.length; i++) {
	    	names[i] = accounts[i].name;
	    	
	    	View newView = inflater.inflate(R.layout.activity_tutorial_accounts_row, null);
	    	
	    	Button accountButton = (Button) newView.findViewById(R.id.btAccount);
	    	// Ids 0 to n-1 follow the account order. The click handler reads the name from the
	    	// tag, not the id.
	    	accountButton.setId(i);
	    	accountButton.setTag(names[i]);
	    	accountButton.setText(names[i]);
	    	accountButton.setBackgroundColor(0x00FFFFFF);
	    	accountButton.setOnClickListener(new View.OnClickListener() {            	
				@Override
				public void onClick(View v) {
					selectedAccount = (String) v.getTag();
					connectToAccount();
				}
			});
	    	
	    	// Inserting at index i + 3 places the rows after the layout's first three children, in
	    	// account order: two accounts land at indices 3 and 4. The layout must already hold at
	    	// least three children or addView rejects the index.
	    	lnMain.addView(newView, i + 3);
	    }
	}
	
	private void connectToAccount() {
		// Created on the calling UI thread, so posted runnables touch the dialogs there rather
		// than on the worker.
		final Handler handler = new Handler();
		// Cleared first so the polling loop below waits for this attempt's result and not an
		// earlier one.
		Connector.driveAuth = null;
		
		if(dialog == null) {
			dialog = new ProgressDialog(context);
		}
		dialog.setMessage("Connecting...");
		dialog.show();
		
		// getToken blocks on the network, so the whole attempt runs on a new thread.
		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					List<String> scopes = Arrays.asList("https://www.googleapis.com/auth/drive.appdata", "https://www.googleapis.com/auth/drive.file");
					GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, scopes);
					credential.setSelectedAccountName(selectedAccount);
					credential.getToken();
					// The root URL can be overridden with the datasync.drive.rootUrl system
					// property. Otherwise the library default is used.
					Global.drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setRootUrl(System.getProperty("datasync.drive.rootUrl", Drive.DEFAULT_ROOT_URL)).build();
					Connector.driveAuth = "linked";
				} catch (final UserRecoverableAuthException e) {
					Log.printStackTrace(e);
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							int REQUEST_AUTHORIZATION = 999;
							Log.i("Start UserAuth Activity");
							context.startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
						}
					});
				} catch (Exception e) {
					Log.printStackTrace(e);
					Connector.driveAuth = "failed";
				}
					
				// wait until the authorization result is known
				while(Connector.driveAuth == null) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
				}
									
				// Any value other than "linked" leaves preferences and the account dialog untouched
				// and closes the progress dialog.
				if(Connector.driveAuth.equals("linked")) {
					
					// Records the new account name and drops both stored app location keys. commit
					// writes synchronously, which runs here on the worker thread.
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor edit = prefs.edit();
					edit.remove("driveAppLocation");
					edit.remove("driveAppLocationId");
					edit.putString("driveAccount", selectedAccount);
					edit.commit();
					Global.googleLinked = true;
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							DriveSetupDialog.preference.setSummary(context.getString(R.string.summary_cloudlinked));
							dialog.dismiss();
							alert.dismiss();
						}
					});
					
					// googleLinked was just set to true, so here the synchronizeLists setting
					// alone decides whether a low-priority list sync starts.
					if(Global.googleLinked && Global.synchronizeLists) {
						ListSyncer listSyncer = new ListSyncer(context.getApplicationContext(), handler);
						listSyncer.setPriority(Thread.MIN_PRIORITY);
						listSyncer.start();
					}
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
						}
					});
				}
			}
		};
		
		(new Thread(run)).start();
	}
	
	/**
	 * Resets the summary at once on the calling thread. A worker thread then clears the link flag
	 * and the three Drive preference keys and posts a confirmation message.
	 */
	public static void logout(final Activity context, final SharedPreferences prefs) {
		
		if(preference != null) {
			preference.setSummary(context.getString(R.string.summary_cloudnotlinked));
		}

		Handler tempHandler = null;
		// new Handler() throws on a thread without a Looper. handler then stays null and the
		// confirmation is skipped, but preferences are still cleared.
		try {
			tempHandler = new Handler();
		} catch (Exception e) {
			// ignore
		}
		final Handler handler = tempHandler;
		
		Runnable run = new Runnable() {				
			@Override
			public void run() {
				Global.googleLinked = false;
				
				SharedPreferences.Editor edit = prefs.edit();
				edit.remove("driveAccount");
				edit.remove("driveAppLocation");
				edit.remove("driveAppLocationId");
				edit.commit();
			
				if(context != null && handler != null) {
					handler.post(new Runnable() {
						@Override
					    public void run() {
							ConvertUtils.showMessage(context, context.getString(R.string.notif_google_unlinked), AppMsg.STYLE_CONFIRM);
						}
					});
				}
			}
		};

		(new Thread(run)).start();
	}
	
}
