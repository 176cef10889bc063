// Stand-in for Google Play Games services (in memory): the bytes of an opened saved game; closed once committed.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public final class SnapshotContents {

	private byte[] data;
	private boolean closed;

	public SnapshotContents(byte[] data) {
		this.data = data != null ? data.clone() : new byte[0];
	}

	public synchronized byte[] readFully() throws IOException {
		if (closed) {
			throw new IOException("Snapshot contents are closed");
		}
		return data.clone();
	}

	public synchronized boolean writeBytes(byte[] content) {
		if (closed || content == null) {
			return false;
		}
		data = content.clone();
		return true;
	}

	public synchronized boolean isClosed() {
		return closed;
	}

	// Used by the stand-in when the contents are committed; returns the final bytes.
	public synchronized byte[] close() {
		closed = true;
		return data.clone();
	}
}
