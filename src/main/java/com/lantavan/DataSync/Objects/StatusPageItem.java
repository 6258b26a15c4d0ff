/*
 * Serializable row for a status list. It is either a separator row built from its label alone, or
 * an entry for one file or application together with its queue name. status starts as "Queued" for
 * every row.
 */
package com.lantavan.DataSync.Objects;

import java.io.Serializable;

public class StatusPageItem implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Sort mode values: by queue or by state.
	 */
	public static final int SORT_QUEUE = 0, SORT_STATE = 1;
	
    public ApplicationData application;
    public FileData file;
    public String queueName;
    public String status = "Queued";
    public short statusShort;
    public String separator;

    public StatusPageItem(String separator)
    {
        this.separator = separator;
    }

    public StatusPageItem(QueueItem originalItem, String queueName)
    {
        file = originalItem.file;
        application = originalItem.application;
        this.queueName = queueName;
    }
    
    public StatusPageItem(FileData file, String queueName)
    {
    	this.file = file;
    	this.queueName = queueName;
    }
    
    public StatusPageItem(ApplicationData application, String queueName)
    {
    	this.application = application;
    	this.queueName = queueName;
    }
}
