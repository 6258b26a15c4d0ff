/*
 * Describes an installed application for sync lists, sorted by label without regard to case. Only
 * packageName and packageLabel are serialized; icon resources, version data and per-sync state are
 * transient. On deserialization, readObject looks the package up again to restore its icon, and
 * getIcon falls back to the launcher icon when that fails.
 */
package com.lantavan.DataSync.Objects;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;

import com.lantavan.DataSync.DataSync;
import com.lantavan.DataSync.beta.R;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ApplicationData implements Serializable, Comparable<ApplicationData> {
	private static final long serialVersionUID = 1L;
	
	public String packageName;
	public String packageLabel;

	public transient Resources appResources;
	public transient int iconResourceId;

	public transient String separator;

	public transient boolean selected = false;
	public transient long lastModified = 0;
	public transient long localModified = -1;
	public transient long remoteModified = -1;
	public transient long lastSynced = -1;

	public transient long fileSize = -1;
	public transient int syncDirection = -1;
	public transient int apkSyncDirection = -1;
	public transient short suggestedSyncDirection;
	public transient int position = -1;

	public transient String syncError;
	public transient boolean appKilled;

	public transient String versionName;
	public transient int versionCode;
	public transient String remoteVersionName;
	public transient int remoteVersionCode;

	public transient String realTimeRestartAction = "";

	public transient long bytesTransferred = 0;

	public ApplicationData() {
	}
	
	/**
	 * Clears per-sync results so the object can be reused in a new pass; selected, lastModified
	 * and bytesTransferred are left as they are.
	 */
	public void resetSessionData(boolean keepLocalModified) {
		syncDirection = -1;
		apkSyncDirection = -1;
		suggestedSyncDirection = -1;
		fileSize = -1;
		if(!keepLocalModified) {
			localModified = -1;
		}
		lastSynced = -1;
		position = -1;
		
		versionCode = -1;
		versionName = null;
		remoteVersionCode = -1;
		remoteVersionName = null;
		
		realTimeRestartAction = "";
		
		syncError = null;
		appKilled = false;
	}

	public ApplicationData(String separator) {
		this.separator = separator;
	}

	public long getLastModified() {
		return lastModified;
	}

	private static transient DateFormat timeDf = new SimpleDateFormat(
			"HH:mm", Locale.getDefault());

	/**
	 * Only -1 prints "Never modified before". The default of 0 is formatted like any other
	 * timestamp, as a relative span plus an HH:mm time.
	 */
	public String getLastModifiedStringRelative() {
		String relative = null;
		if (lastModified != -1) {
			Date date = new Date(lastModified);
			relative = DateUtils.getRelativeTimeSpanString(lastModified)
					+ ",  " + timeDf.format(date);
		} else {
			relative = "Never modified before";
		}

		return relative;
	}

	/**
	 * Returns the launcher icon when no resources were loaded, or when the stored id is missing
	 * from those resources.
	 */
	public Drawable getIcon() {

		if (appResources == null) {
			return DataSync.getContext().getResources()
					.getDrawable(R.drawable.ic_launcher);
		}
		try {
			return appResources.getDrawable(iconResourceId);

		} catch (Resources.NotFoundException e) {
		}

		return DataSync.getContext().getResources()
				.getDrawable(R.drawable.ic_launcher);
	}

	private void writeObject(ObjectOutputStream aOutputStream)
			throws IOException {
		aOutputStream.defaultWriteObject();
	}

	/**
	 * Field initializers do not run on deserialization, so transient fields come back as Java
	 * defaults: for example, localModified is 0 rather than -1 and realTimeRestartAction is null.
	 */
	private void readObject(ObjectInputStream aInputStream)
			throws IOException, ClassNotFoundException {
		aInputStream.defaultReadObject();

		// restore the icon resources when rebuilding this object
		try {
			PackageManager pm = DataSync.getContext().getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);

			iconResourceId = ai.icon;
			appResources = pm.getResourcesForApplication(ai);
		} catch (Exception e) {
		}

	}

	/**
	 * Both labels must be non-null, since compareToIgnoreCase is called on one with the other as
	 * argument.
	 */
	@Override
	public int compareTo(ApplicationData appData) {
		return packageLabel.compareToIgnoreCase(appData.packageLabel);
	}

}
