// Stand-in for Google Play Games services (in memory): list of loaded saved-game metadata; empty after release().
package com.google.android.gms.games.snapshot;

import java.util.ArrayList;
import java.util.List;

public final class SnapshotMetadataBuffer {

	private final List<SnapshotMetadata> items;

	public SnapshotMetadataBuffer(List<SnapshotMetadata> items) {
		this.items = new ArrayList<SnapshotMetadata>(items);
	}

	public int getCount() {
		return items.size();
	}

	public SnapshotMetadata get(int position) {
		return items.get(position);
	}

	public void release() {
		items.clear();
	}
}
