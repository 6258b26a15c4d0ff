/*
 * Describes one remotely stored file: its path relative to the app, its remote path, its
 * modification time, its size and a permission string. processed is transient and returns as false
 * when the file is read back.
 */
package com.lantavan.DataSync.Objects;

import java.io.Serializable;

public class RemoteFile implements Serializable {
	private static final long serialVersionUID = 1L;

	public String relativePath;
	public String remotePath;
	public long dateModified;
	public long size;
	public String permissions;

	public transient boolean processed = false;

	public RemoteFile(String relativePath, String remotePath, long dateModified, long size, String permissions) {
		this.relativePath = relativePath;
		this.remotePath = remotePath;
		this.dateModified = dateModified;
		this.size = size;
		this.permissions = permissions;
	}

}
