/*
 * Holds a local file with its modification time, length and permission string; the constructor
 * replaces the "777" default with the value passed in.
 */
package com.lantavan.DataSync.Objects;

import java.io.File;

public class AppDataFile {
	public File file;
	public long dateModified;
	public long length;
	public String permissions = "777";
	
	public AppDataFile(File file, long dateModified, long length, String permissions) {
		this.file = file;
		this.dateModified = dateModified;
		this.length = length;
		this.permissions = permissions;
	}
}
