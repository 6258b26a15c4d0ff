/*
 * Describes an entry in a file list: a File with a directory flag and an extra File, or a special
 * placeholder chosen by a type code, or a separator. Only file, boxIDFile and isDirectory are
 * serialized. compareTo gives the list order: separators, then the up entry, then directories,
 * then files by name.
 */
package com.lantavan.DataSync.Objects;

import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.Serializable;

public class FileData implements Serializable, Comparable<FileData> {

	private static final long serialVersionUID = 1L;

	/**
	 * specialType keeps -1 for ordinary entries built from a File, and only the short constructor
	 * sets one of these codes.
	 */
	public static final short SPECIAL_NOCLOUD = 0;
	public static final short SPECIAL_DROPBOX_ROOT = 1;
    public static final short SPECIAL_BOX_ROOT = 2;
    public static final short SPECIAL_FTP_ROOT = 3;

    public File file;
    public File boxIDFile;
	public transient Drawable icon;
	/**
	 * These transient fields come back as 0 rather than -1 after deserialization, because field
	 * initializers are not run.
	 */
	public transient long localModified = -1;
	public transient long remoteModified = -1;
	public transient long lastSynced = -1;
	public transient short specialType = -1;
	public boolean isDirectory;

	public transient boolean selected = false;
	public transient String separator;
    public transient boolean isUp = false;
	
	public FileData(File file, boolean isDirectory, File boxFile) {
		this.file = file;
		this.isDirectory = isDirectory;
        this.boxIDFile = boxFile;
	}

    public FileData(String separator) {
        this.separator = separator;
    }
	
	public FileData(short type)  {
		this.specialType = type;
	}

    /**
     * A receiver with a separator always returns -1, and a receiver marked isUp returns -1 unless
     * the other entry has a separator. After those checks, a directory beats a file before names
     * are compared: directory "b" against file "a" gives -1. Two plain files compare by name
     * without regard to case, and entries without a File compare as 0.
     */
    @Override
    public int compareTo(FileData fileData) {

        int results;
        if(separator == null) {
            if(fileData.separator != null) {
                results = 1;
            } else if(!this.isUp) {
                if(fileData.isUp) {
                    results = 1;
                } else if(this.isDirectory && !fileData.isDirectory) {
                    results = -1;
                } else if(!this.isDirectory && fileData.isDirectory) {
                    results = 1;
                } else if (file != null && fileData.file != null) {
                    results = file.getName().compareToIgnoreCase(fileData.file.getName());
                } else {
                    results = 0;
                }
            } else {
                results = -1;
            }
        } else {
            results = -1;
        }

        return results;
    }
}
