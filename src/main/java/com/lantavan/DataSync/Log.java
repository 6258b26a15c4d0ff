/*
 * Sends each message to the Android log under the tag "DataSync" and appends it to an in-memory
 * string, so the whole session's output can be read back from logs.
 */
package com.lantavan.DataSync;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class Log {


	/**
	 * Each call builds a new String by concatenation, so this grows for as long as the process
	 * lives.
	 */
	public static String logs = "";

	public static void i(String message) {
		logs = logs.concat(message + "\n");
		android.util.Log.i("DataSync", message);
	}

	public static void e(String message) {
		logs = logs.concat(message + "\n");
		android.util.Log.e("DataSync", message);
	}

	public static void printStackTrace(Exception e) {
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		String message = result.toString();

		android.util.Log.e("DataSync", message);
		// A stack trace is stored between blank lines so that it stands apart from the one-line
		// messages around it.
		logs = logs.concat("\n" + message + "\n");
	}

}
