/*
 * Holds one entry of a Queue. Each constructor sets only one of application, file or separator and
 * leaves the other two null.
 */
package com.lantavan.DataSync.Objects;

import java.io.Serializable;

public class QueueItem implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public ApplicationData application;
	public FileData file;
	
	/**
	 * Transient, so selection is lost when the queue is saved and loaded.
	 */
	public transient boolean selected;
	
	public transient String separator;
	
	public QueueItem(ApplicationData appData) {
		this.application = appData;
	}
	
	public QueueItem(FileData fileData) {
		this.file = fileData;
	}

    public QueueItem(String separator) {
        this.separator = separator;
    }

}
