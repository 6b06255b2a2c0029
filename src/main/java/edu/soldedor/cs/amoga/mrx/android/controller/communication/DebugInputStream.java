/*
 * Wraps an input stream so that every byte or chunk read through it is also logged verbosely under
 * the given tag, while the data and counts reach the caller unchanged.
 */
package edu.soldedor.cs.amoga.mrx.android.controller.communication;

import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes a stream through and logs what is read from it.
 */
public class DebugInputStream extends FilterInputStream {

	private final String tag;

	public DebugInputStream(InputStream in, String tag) {
		super(in);
		this.tag = tag;
	}

	@Override
	public int read() throws IOException {
		// The single byte is cast straight to a char, so a byte above 127 is logged as one Latin-1
		// character; -1 (end of stream) is not logged.
		int c = super.read();
		if (c != -1)
			SyGoLog.v(tag, "read: " + (char) c);
		return c;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int count = super.read(b, off, len);
		if (count > 0)
			SyGoLog.v(tag, "read: " + new String(b, off, count, "UTF-8"));
		return count;
	}
}
