/*
 * Builds the preferences screen from an XML resource and connects each entry to a listener. A
 * listener either writes its value into the default SharedPreferences by hand or opens a setup
 * dialog or sign-in flow for a cloud service. onCreate fills summaries from Global fields in three
 * init passes, and the listeners update those summaries as values change. Dropbox sign-in comes
 * back through onResume into handleDropboxLink, and Box sign-in comes back through
 * onActivityResult into handleBoxLink; each saves its token and sets the matching Global linked
 * flag. The static dropboxPref and boxPref let those handlers relabel their entries once linking
 * succeeds.
 */
package com.lantavan.DataSync.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.box.androidlib.BoxSynchronous;
import com.box.androidlib.activities.BoxAuthentication;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.lantavan.DataSync.Global;
import com.lantavan.DataSync.Log;
import com.lantavan.DataSync.beta.R;
import com.lantavan.DataSync.dialogs.BoxSetupDialog;
import com.lantavan.DataSync.dialogs.CleanCloudDialog;
import com.lantavan.DataSync.dialogs.DriveSetupDialog;
import com.lantavan.DataSync.dialogs.DropboxSetupDialog;
import com.lantavan.DataSync.dialogs.FTPSetupDialog;
import com.lantavan.DataSync.dialogs.SizeLimitSetupDialog;
import com.lantavan.DataSync.fragments.QueueDetailsFragment;
import com.lantavan.DataSync.fragments.SavedListsFragment;
import com.lantavan.DataSync.syncers.Connector;

public class SettingsActivity extends SherlockPreferenceActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Preferences");
		
		addPreferencesFromResource(R.xml.preferences);
		
		// Runs before the three init passes below, which read Global fields such as defaultPage,
		// conflictHandling and the linked flags to pick summaries and defaults.
		MainActivity.getPreferences(this);
		
		initGeneralPreferences();
		initCloudPreferences();
		initSyncPreferences();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    
	    // Dropbox sign-in takes place outside this activity and control comes back here on resume,
	    // so each resume checks for a pending session; with no session or no completed sign-in the
	    // call does nothing.
	    handleDropboxLink();
	    MainActivity.getPreferences(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 999 records the Drive outcome in Connector.driveAuth as "linked" or
		// "failed". Any other request goes to the Box handler, and only when the result code is 1.
		if (requestCode == 999) {
			if (resultCode == RESULT_OK) {
				Connector.driveAuth = "linked";
			} else {
				Connector.driveAuth = "failed";
			}
		} else if (resultCode == 1) {
			handleBoxLink(data);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		MainActivity.getPreferences(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // app icon in action bar clicked; goto parent activity.
	            Intent intent = new Intent(this, MainActivity.class);
	            // CLEAR_TOP reuses an existing MainActivity below this one and finishes the
	            // activities above it, instead of stacking a new copy.
	            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(intent);
	            result = true;
	            break;
	        default:
	            result = super.onOptionsItemSelected(item);
	    }
	    return result;
	}
	
	/**
	 * When not linked, this builds a fresh Dropbox session in Global.dropbox and starts its
	 * sign-in; handleDropboxLink picks up the result later in onResume. When already linked, it
	 * opens the Dropbox setup dialog instead.
	 */
	private Preference.OnPreferenceClickListener dropboxLinkClicked = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			if (!Global.dropboxLinked) {
			    AppKeyPair appKeys = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
			    AndroidAuthSession session = new AndroidAuthSession(appKeys, Session.AccessType.DROPBOX);
			    Global.dropbox = new DropboxAPI<AndroidAuthSession>(session);
			    
			    Global.dropbox.getSession().startAuthentication(SettingsActivity.this);
			} else {
				DropboxSetupDialog dialog = new DropboxSetupDialog();
				dialog.show(SettingsActivity.this, preference);
			}
		    
			return true;
		}
	};
	
	private Preference.OnPreferenceClickListener driveLinkClicked = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			DriveSetupDialog setup = new DriveSetupDialog();
			setup.show(SettingsActivity.this, preference);
			return true;
		}
	};
	
	private Preference.OnPreferenceClickListener boxLinkClicked = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// When not linked, this launches the Box sign-in activity; its result reaches
			// handleBoxLink through onActivityResult when the result code is 1. When linked, it
			// opens the Box setup dialog.
			if (!Global.boxLinked) {
			    Intent in = new Intent(SettingsActivity.this, BoxAuthentication.class);
			    in.putExtra("API_KEY", "YOUR_BOX_API_KEY");
			    startActivityForResult(in, 0);
			} else {
				BoxSetupDialog setup = new BoxSetupDialog();
				setup.show(SettingsActivity.this, preference);
			}
			return true;
		}
	};
	
	private Preference.OnPreferenceClickListener ftpLinkClicked = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// The layout is inflated with no parent and passed to the FTP dialog, which shows it
			// together with the clicked preference.
			View dialogView = LayoutInflater.from(SettingsActivity.this).inflate(R.layout.dialog_ftpsetup, null);
			
			FTPSetupDialog setup = new FTPSetupDialog();
			setup.show(SettingsActivity.this, preference, dialogView);
			return true;
		}
	};
	
	private Preference.OnPreferenceClickListener cleanCloudsClicked = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			new CleanCloudDialog().show(SettingsActivity.this);
			return true;
		}
	};
	
	private Preference.OnPreferenceClickListener sizeLimitSetupClicked = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			View dialogView = LayoutInflater.from(SettingsActivity.this).inflate(R.layout.dialog_sizelimitsetup, null);
			
			SizeLimitSetupDialog setup = new SizeLimitSetupDialog();
			setup.show(SettingsActivity.this, preference, dialogView);
			return true;
		}
	};
	
	/**
	 * Stores both the position of the chosen entry and its text, then returns false so the
	 * ListPreference does not save the value itself. For entries A, B and C, choosing B writes
	 * defaultPage 1 and defaultPagePref "B". The next two list listeners follow the same pattern
	 * under their own keys.
	 */
	private Preference.OnPreferenceChangeListener defaultPageChanged = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).edit();
			editor.putInt("defaultPage", ((ListPreference) preference).findIndexOfValue((String) newValue));
			editor.putString("defaultPagePref", (String) newValue);
			editor.commit();
			preference.setSummary((String) newValue);
			return false;
		}
	};
	
	private Preference.OnPreferenceChangeListener conflictHandlingChanged = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).edit();
			editor.putInt("conflictHandling", ((ListPreference) preference).findIndexOfValue((String) newValue));
			editor.putString("conflictHandlingPref", (String) newValue);
			editor.commit();
			preference.setSummary((String) newValue);
			return false;
		}
	};
	
	private Preference.OnPreferenceChangeListener realTimeNotificationsChanged = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).edit();
			editor.putInt("realTimeNotifications", ((ListPreference) preference).findIndexOfValue((String) newValue));
			editor.putString("realTimeNotificationsPref", (String) newValue);
			editor.commit();
			preference.setSummary((String) newValue);
			return false;
		}
	};
	
	/**
	 * Saves the nickname by hand and returns false so the EditTextPreference does not persist it a
	 * second time; the summary shows the new text.
	 */
	private Preference.OnPreferenceChangeListener deviceNicknameChanged = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).edit();
			editor.putString("deviceNickname", (String)newValue);
			editor.commit();
			preference.setSummary((String)newValue);
			return false;
		}
	};
	
	/**
	 * Static so that handleDropboxLink and handleBoxLink can relabel the entries. They stay null
	 * until initCloudPreferences runs, and the handlers check for that.
	 */
	private static Preference dropboxPref;
	private static Preference boxPref;
	
	private void handleDropboxLink() {
	    // finishAuthentication is reached only after authenticationSuccessful reports a completed
	    // sign-in. An IllegalStateException thrown by the steps below is logged and leaves
	    // dropboxLinked unchanged, although the summary has already been set to linked.
	    if (Global.dropbox != null && Global.dropbox.getSession().authenticationSuccessful()) {
	        try {
	        	if (dropboxPref != null)
	        		dropboxPref.setSummary(getString(R.string.summary_cloudlinked));
	        	
	            Global.dropbox.getSession().finishAuthentication();

	            // The token key and secret are committed under dropboxKey and dropboxSecret before
	            // Global.dropboxLinked is set.
	            AccessTokenPair tokens = Global.dropbox.getSession().getAccessTokenPair();
	            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	            SharedPreferences.Editor editor = prefs.edit();
	            editor.putString("dropboxKey", tokens.key);
	            editor.putString("dropboxSecret", tokens.secret);
	            editor.commit();
	            Global.dropboxLinked = true;
	        } catch (IllegalStateException e) {
	        	Log.printStackTrace(e);
	        }
	    }
	}
	
	/**
	 * Reads the AUTH_TOKEN extra from the Box sign-in result. The same token goes into
	 * Global.BOX_TOKEN and into the boxToken preference, and Global.box is obtained for the Box
	 * API key.
	 */
	private void handleBoxLink(Intent data) {
    	if (boxPref != null)
    		boxPref.setSummary(getString(R.string.summary_cloudlinked));
    	
		Global.BOX_TOKEN = data.getStringExtra("AUTH_TOKEN");
    	Global.boxLinked = true;
    	Global.box = BoxSynchronous.getInstance("YOUR_BOX_API_KEY");
    	
    	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
    	editor.putString("boxToken", data.getStringExtra("AUTH_TOKEN"));
    	editor.commit();
	}
	
	private Preference.OnPreferenceChangeListener onShowTimestampsChanged = new Preference.OnPreferenceChangeListener() {
		@Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Flips the Global flag rather than reading newValue; returning true below lets the
			// checkbox save its own state.
			Global.showTimestamps = !Global.showTimestamps;
			
			if (SavedListsFragment.fragmentMap != null) {
			    // Visits each index from 0 to size minus 1. Turning timestamps on repopulates a
			    // fragment's entries, while turning them off only redraws its adapter when one
			    // exists. An exception from one fragment is logged and the loop moves on to the
			    // next.
			    for (int i = 0; i < SavedListsFragment.fragmentMap.size(); i++) {
			    	try {
				    	QueueDetailsFragment fragment = SavedListsFragment.fragmentMap.get(i);
				    	
				    	if (Global.showTimestamps)
				    		fragment.populateEntries();
				    	else {
				    		if (fragment.adapter != null)
				    			fragment.adapter.notifyDataSetChanged();
				    	}
			    	} catch (Exception e) {
			    		Log.printStackTrace(e);
			    	}
			    }
			}
			
	        return true;
		}
	};
	
	private void initGeneralPreferences() {
    	String[] entries = getResources().getStringArray(R.array.navigation_pageTitles);
    	// Without Global.key the last page title is dropped from the choices, so with four titles
    	// premiumEntries holds the first three. With the key the full array replaces the shorter
    	// one.
    	String[] premiumEntries = new String[entries.length - 1];
    	
    	if (!Global.key) {
	    	for (int i = 0; i < entries.length - 1; i++) {
	    		premiumEntries[i] = entries[i];
	    	}
    	} else {
    		premiumEntries = entries;
    	}
    	
    	final ListPreference defaultPage = (ListPreference) findPreference("defaultPagePref");
    	defaultPage.setEntries(premiumEntries);
    	defaultPage.setEntryValues(premiumEntries);
    	// Summary and default come from the full array at Global.defaultPage, so that index has to
    	// fall inside entries even when the last choice is hidden.
    	defaultPage.setSummary(entries[Global.defaultPage]);
    	defaultPage.setDefaultValue(entries[Global.defaultPage]);
    	defaultPage.setOnPreferenceChangeListener(defaultPageChanged);
    	
    	// Conflict handling uses the same text-as-value scheme, with Global.conflictHandling as
    	// the index into the option array.
    	entries = getResources().getStringArray(R.array.conflictHandling_options);
    	final ListPreference conflictHandling = (ListPreference) findPreference("conflictHandlingPref");
    	conflictHandling.setEntries(entries);
    	conflictHandling.setEntryValues(entries);
    	conflictHandling.setSummary(entries[Global.conflictHandling]);
    	conflictHandling.setDefaultValue(entries[Global.conflictHandling]);
    	conflictHandling.setOnPreferenceChangeListener(conflictHandlingChanged);
    	
    	final EditTextPreference deviceNickname = (EditTextPreference) findPreference("deviceNickname");
    	// Falls back to the device model name when no nickname has been saved.
    	String text = PreferenceManager.getDefaultSharedPreferences(this).getString("deviceNickname", Build.MODEL);
    	deviceNickname.setSummary(text);
    	deviceNickname.setOnPreferenceChangeListener(deviceNicknameChanged);
    	
    	CheckBoxPreference showTimestamps = (CheckBoxPreference) findPreference("showTimestamps");
    	showTimestamps.setOnPreferenceChangeListener(onShowTimestampsChanged);
	}
	
	private void initCloudPreferences() {
		// Each service entry gets a linked or not-linked summary from its Global flag; only the
		// Dropbox and Box entries are also kept in static fields for the sign-in handlers.
		Preference dropbox = findPreference("dropboxLink");
		dropboxPref = dropbox;
		if (Global.dropboxLinked) {
			dropbox.setSummary(R.string.summary_cloudlinked);
		} else {
			dropbox.setSummary(R.string.summary_cloudnotlinked);
		}
		dropbox.setOnPreferenceClickListener(dropboxLinkClicked);
		
		Preference drive = findPreference("driveLink");
		if (Global.googleLinked) {
			drive.setSummary(R.string.summary_cloudlinked);
		} else {
			drive.setSummary(R.string.summary_cloudnotlinked);
		}
		drive.setOnPreferenceClickListener(driveLinkClicked);
		
		Preference box = findPreference("boxLink");
		boxPref = box;
		if (Global.boxLinked) {
			box.setSummary(R.string.summary_cloudlinked);
		} else {
			box.setSummary(R.string.summary_cloudnotlinked);
		}
		box.setOnPreferenceClickListener(boxLinkClicked);
		
		Preference ftp = findPreference("ftpLink");
		if (Global.ftpLinked) {
			ftp.setSummary(R.string.summary_cloudlinked);
		} else {
			ftp.setSummary(R.string.summary_cloudnotlinked);
		}
		ftp.setOnPreferenceClickListener(ftpLinkClicked);
    	
    	Preference clean = findPreference("cleanClouds");
    	clean.setOnPreferenceClickListener(cleanCloudsClicked);
	}
	
	private void initSyncPreferences() {
    	Preference sizeLimitSetup = findPreference("sizeLimitSetup");
    	// 2 means no size limit
    	if (Global.sizeLimitHandling == 2)
    		sizeLimitSetup.setSummary(R.string.summary_nosizelimit);
    	else {
			// Otherwise the summary joins the chosen option text with the limit. With handling 0
			// and a limit of 50, it shows the first option followed by " if filesize exceeds 50
			// MB".
			String[] entries = getResources().getStringArray(R.array.sizeLimit_options);
			sizeLimitSetup.setSummary(entries[Global.sizeLimitHandling] + " if filesize exceeds " +
					Global.sizeLimit + " MB");
    	}
    	sizeLimitSetup.setOnPreferenceClickListener(sizeLimitSetupClicked);
		
		CheckBoxPreference synchronizeLists = (CheckBoxPreference) findPreference("synchronizeLists");
		// Always accepts the change so the checkbox saves its value; nothing else reacts to it
		// here.
		synchronizeLists.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return true;
			}
		});
	}
	
}
