/*
 * Shows an FTP settings dialog filled from the default SharedPreferences and Global. On Save it
 * copies the fields into Global, normalises them, saves them and checks them by connecting on a
 * background thread. show() must run first, because it stores the context, the preference and the
 * views that the Save listener, testConnection() and logout() read from instance fields. A
 * successful check sets ftpEnabled and Global.ftpLinked, updates the preference summary and closes
 * the dialog. A failed check clears ftpEnabled and opens an error dialog, while the settings
 * dialog stays open.
 */
package com.lantavan.DataSync.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.devspark.appmsg.AppMsg;
import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.beta.R;
import com.lantavan.DataSync.syncers.Connector;
import com.lantavan.DataSync.utils.ConvertUtils;

public class FTPSetupDialog {

	/**
	 * A new one is created for each accepted Save and dismissed by the UI-thread callbacks of
	 * testConnection().
	 */
	private ProgressDialog						progressDialog;
	/**
	 * Kept so the success callback can close the settings dialog once the connection check passes.
	 */
	private AlertDialog alert;
	private SharedPreferences					prefs;

	private Activity							context;
	private Preference ftpPreference;
	
	private EditText							edit_server;
	private EditText							edit_port;
	private EditText							edit_user;
	private EditText							edit_password, edit_appLocation;
	private Spinner spinner_encryption;
	private CheckBox check_acceptCertificates;

	/**
	 * view must be the inflated FTP layout, because every widget below is found by id in it and
	 * cast without a check.
	 */
	public void show(Activity context, Preference ftpPreference, View view) {
		this.context = context;
		this.ftpPreference = ftpPreference;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view);
		builder.setTitle("Configure FTP");
		builder.setCancelable(true);
		// This empty handler only creates the button; show() replaces its click behaviour after
		// the dialog appears.
		builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				
			}
		});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {

					}
				});
		// Unlink keeps the default dismissal, so the dialog closes after logout() clears the
		// stored keys.
		builder.setNeutralButton("Unlink",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						logout();
					}
				});

		check_acceptCertificates = (CheckBox) view.findViewById(R.id.check_acceptCertificates);
		// The checkbox and spinner start from Global, while the text fields below read
		// SharedPreferences and show empty text when a key is missing.
		check_acceptCertificates.setChecked(Global.ftpAcceptCertificates);
		
		edit_server = (EditText) view.findViewById(R.id.edit_server);
		edit_server.setText(prefs.getString("ftpServer", ""));

		edit_port = (EditText) view.findViewById(R.id.edit_port);
		edit_port.setText(prefs.getString("ftpPort", ""));

		edit_user = (EditText) view.findViewById(R.id.edit_user);
		edit_user.setText(prefs.getString("ftpUser", ""));

		edit_password = (EditText) view.findViewById(R.id.edit_password);
		edit_password.setText(prefs.getString("ftpPassword", ""));

		edit_appLocation = (EditText) view.findViewById(R.id.edit_appUploadPath);
		// The hint shows the path that Save falls back to when this field is left empty.
		edit_appLocation.setHint("/DataSync");
		edit_appLocation.setText(prefs.getString("ftpAppLocation", ""));

		spinner_encryption = (Spinner) view.findViewById(R.id.spinner_encryption);
		spinner_encryption.setSelection(Global.ftpEncryption);
		spinner_encryption.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(
            AdapterView<?> parent, View view, int position, long id) {
				// Position 1 hints 990 and every other position hints 21, the same ports Save uses
				// when the port field is empty.
				if (position == 1) {
					edit_port.setHint("990");
				} else {
					edit_port.setHint("21");
				}
		    }
			
			@Override
            public void onNothingSelected(AdapterView<?> parent) {
				
            }
		});
		
		alert = builder.create();
		alert.show();

		// Override onclick handler after .show on buttons
		Button theButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
		// Replacing the listener on the shown button stops AlertDialog from dismissing on click,
		// so a missing field or a failed check leaves the dialog open.
		theButton.setOnClickListener(onPositiveClick);
	}
	
	private View.OnClickListener onPositiveClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Global is updated before validation, so a rejected Save still leaves the typed
			// values in Global.
			Global.ftpServer = edit_server.getText().toString();
			Global.ftpPort = edit_port.getText().toString();
			Global.ftpUsername = edit_user.getText().toString();
			Global.ftpPassword = edit_password.getText().toString();
			Global.ftpAppLocation = edit_appLocation.getText().toString();
			Global.ftpEncryption = spinner_encryption.getSelectedItemPosition();
			Global.ftpAcceptCertificates = check_acceptCertificates.isChecked();

			// Server, username and password must each be non-empty, while port and app location
			// may be empty; otherwise only a toast appears and nothing is saved.
			if (Global.ftpServer.length() > 0 && Global.ftpUsername.length() > 0 && Global.ftpPassword.length() > 0){
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage("Verifying Settings");	
				progressDialog.show();

				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("ftpServer", Global.ftpServer);
				edit.putString("ftpUser", Global.ftpUsername);
				edit.putString("ftpPassword", Global.ftpPassword);
				edit.putInt("ftpEncryption", Global.ftpEncryption);
				edit.putBoolean("ftpAcceptCertificates", Global.ftpAcceptCertificates);

				// The path ends up with one leading slash and one trailing slash fewer. For
				// example "DataSync/" becomes "DataSync" and then "/DataSync". "a//" ends as
				// "/a/", and "/" alone ends as "/".
				if (Global.ftpAppLocation.length() > 0) {
					// If it ends with a / remove it
					if (Global.ftpAppLocation.endsWith("/")) {
						Global.ftpAppLocation = Global.ftpAppLocation.substring(0, Global.ftpAppLocation.length() - 1);
					}
					// If it doesn't begin with / add one
					if (!Global.ftpAppLocation.startsWith("/")) {
						Global.ftpAppLocation = "/" + Global.ftpAppLocation;
					}

					edit.putString("ftpAppLocation", Global.ftpAppLocation);
				} else {
					edit.remove("ftpAppLocation");
					Global.ftpAppLocation = "/DataSync";
				}

				if (Global.ftpPort.length() > 0) {
					edit.putString("ftpPort", Global.ftpPort);
				} else {
					// With no port typed, position 1 saves "990" to the preferences, while other
					// positions drop the key and set "21" only in Global.
					if (Global.ftpEncryption == 1) {
						edit.putString("ftpPort", "990");
						Global.ftpPort = "990";
					} else {
						edit.remove("ftpPort");
						Global.ftpPort = "21";
					}
				}
				// This is committed before the test, so the entered settings stay saved even if
				// the connection fails.
				edit.commit();

				testConnection();
			}
			else {
				Toast.makeText(context, "Server, username and password are required", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Connects on a new thread and reports back through a Handler bound to the calling thread's
	 * looper. It must be called from the UI thread, as onPositiveClick is, so the posted runnables
	 * can touch views.
	 */
	private void testConnection() {
		final Handler handler = new Handler();
		Runnable run = new Runnable() {
			@Override
			public void run() {
	            //Hardcoded new session, server settings have been saved already
				try {
					// Success means connectFTP returned without throwing; the session is opened
					// only for the check and is disconnected right after.
					Connector.connectFTP(context);
					SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean("ftpEnabled", true);
					edit.commit();
					Global.ftpLinked = true;
					
					try {
						// Errors while disconnecting are ignored, so they cannot turn a passed
						// check into a failure.
						Global.ftpClient.disconnect(true);
					} catch (Exception e2) {}
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							ftpPreference.setSummary("Configured, tap to edit");							
							alert.dismiss();
						}
					});
				} catch (final Exception e1) {
					try {
						Global.ftpClient.disconnect(true);
					} catch (Exception e2) {}

					// A failure clears ftpEnabled but leaves the saved server settings in place,
					// and Global.ftpLinked is not changed here.
					SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean("ftpEnabled", false);
					edit.commit();
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							ftpPreference.setSummary("Tap to configure");	
							progressDialog.dismiss();
							
							// The error dialog opens over the settings dialog, which stays open so
							// the user can edit and Save again.
							showFTPFailedDialog(e1);
						}
					});
				}
			}
		};
		new Thread(run).start();
	}

	private void showFTPFailedDialog(Exception e) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle("Couldn't Connect");
		// The exception's message is the only detail the user sees about the failure.
		alert.setMessage(e.getMessage());
		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});
		alert.show();
	}

	/**
	 * Removes only the five connection keys; ftpEnabled, ftpEncryption, ftpAcceptCertificates and
	 * the Global fields keep their values.
	 */
	private void logout() {
		SharedPreferences.Editor edit = prefs.edit();
		edit.remove("ftpServer");
		edit.remove("ftpPort");
		edit.remove("ftpUser");
		edit.remove("ftpPassword");
		edit.remove("ftpAppLocation");
		edit.commit();
		
		ConvertUtils.showMessage(context, context.getString(R.string.notif_ftp_unlinked), 
				AppMsg.STYLE_CONFIRM);
	}
}
