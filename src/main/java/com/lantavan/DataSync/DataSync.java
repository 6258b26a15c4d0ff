/*
 * Keeps the application object in a static field so any code can fetch a Context from it.
 */
package com.lantavan.DataSync;

import android.app.Application;
import android.content.Context;

public class DataSync extends Application {

	private static DataSync instance;
	
	public DataSync() {
		// The field is set when the system constructs the application, so getContext returns null
		// for any code that runs before that.
		instance = this;
	}

	public static Context getContext(){
		return instance; 
	}

}
