/*
 * Reads text lines from a sync stream one byte at a time straight from the InputStream, bypassing
 * the BufferedReader it extends. This way no bytes after the newline are consumed.
 */
package com.lantavan.DataSync.syncers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads the lines of a sync connection a byte at a time, so a line read takes no more than its line
 * from the stream: the file data and object streams that follow a line on the same stream stay whole.
 */
class SocketLineReader extends BufferedReader {
	private final InputStream in;

	SocketLineReader(InputStream in) {
		// The superclass gets a one-char buffer, but the overridden readLine never uses it and
		// reads from in directly.
		super(new InputStreamReader(in), 1);
		this.in = in;
	}

	@Override
	public String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int read;
		// Example: bytes "ok\r\n" give "ok"; every '\r' is dropped, not only one before the
		// newline.
		while((read = in.read()) != '\n') {
			// At end of stream a partial line is returned; null is returned only when no byte was
			// read at all.
			if(read == -1) {
				if(line.size() == 0)
					return null;
				break;
			}
			if(read != '\r')
				line.write(read);
		}
		// Decoded with the platform default charset.
		return line.toString();
	}
}
