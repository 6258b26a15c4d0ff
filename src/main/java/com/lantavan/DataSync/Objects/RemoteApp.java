/*
 * Records the files an app has at a remote location, keyed by package name. isModified is
 * transient, so it comes back false after deserialization.
 */
package com.lantavan.DataSync.Objects;

import java.io.Serializable;
import java.util.ArrayList;

public class RemoteApp implements Serializable {
	private static final long serialVersionUID = 1L;

	public final String packageName;

	public ArrayList<RemoteFile> remoteFiles = new ArrayList<RemoteFile>();

	public transient boolean isModified = false;

	public String remoteLocation;

	public RemoteApp(String packageName, String remoteLocation) {
		this.packageName = packageName;
		this.remoteLocation = remoteLocation;
	}

}
