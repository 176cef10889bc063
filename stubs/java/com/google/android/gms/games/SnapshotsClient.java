// Stand-in for Google Play Games services (in memory): saved games of the local player.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.PlayServicesStandIn;
import com.google.android.gms.StandInStore;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

public class SnapshotsClient {

	public static final int RESOLUTION_POLICY_MANUAL = -1;
	public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;
	public static final int DISPLAY_LIMIT_NONE = -1;
	public static final String EXTRA_SNAPSHOT_METADATA = "com.google.android.gms.games.SNAPSHOT_METADATA";
	public static final String EXTRA_SNAPSHOT_NEW = "com.google.android.gms.games.SNAPSHOT_NEW";

	private final GoogleSignInAccount account;

	SnapshotsClient(GoogleSignInAccount account) {
		this.account = account;
	}

	public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
		Exception e = StandInStore.checkSnapshotAccess(account);
		if (e != null) {
			return StandInStore.failLater(e);
		}
		Intent intent = new Intent(PlayServicesStandIn.ACTION_SELECT_SNAPSHOT)
				.putExtra(PlayServicesStandIn.EXTRA_TITLE, title)
				.putExtra(PlayServicesStandIn.EXTRA_ALLOW_CREATE, allowAddButton)
				.putExtra(PlayServicesStandIn.EXTRA_ALLOW_DELETE, allowDelete)
				.putExtra(PlayServicesStandIn.EXTRA_MAX_SNAPSHOTS, maxSnapshots);
		return StandInStore.succeedLater(intent);
	}

	public Task<AnnotatedData<SnapshotMetadataBuffer>> load(boolean forceReload) {
		Exception e = StandInStore.checkSnapshotAccess(account);
		if (e != null) {
			return StandInStore.failLater(e);
		}
		// forceReload is ignored; the list is always read from the in-memory store, while the real
		// client uses the flag to skip its cache.
		SnapshotMetadataBuffer buffer = new SnapshotMetadataBuffer(StandInStore.loadSnapshots());
		return StandInStore.succeedLater(new AnnotatedData<SnapshotMetadataBuffer>(buffer));
	}

	public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound, int conflictPolicy) {
		Exception e = StandInStore.checkSnapshotAccess(account);
		if (e != null) {
			return StandInStore.failLater(e);
		}
		// conflictPolicy is not passed on and has no effect here; the Play Games client uses it to
		// settle conflicts automatically.
		return StandInStore.openSnapshot(fileName, createIfNotFound);
	}

	public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange metadataChange) {
		Exception e = StandInStore.checkSnapshotAccess(account);
		if (e != null) {
			return StandInStore.failLater(e);
		}
		return StandInStore.commitSnapshot(snapshot, metadataChange);
	}

	public Task<String> delete(SnapshotMetadata metadata) {
		Exception e = StandInStore.checkSnapshotAccess(account);
		if (e != null) {
			return StandInStore.failLater(e);
		}
		return StandInStore.deleteSnapshot(metadata);
	}

	public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, String snapshotId,
			SnapshotMetadataChange metadataChange, SnapshotContents snapshotContents) {
		Exception e = StandInStore.checkSnapshotAccess(account);
		if (e != null) {
			return StandInStore.failLater(e);
		}
		return StandInStore.resolveSnapshotConflict(conflictId, snapshotId, metadataChange, snapshotContents);
	}

	public static class DataOrConflict<T> {

		private final T data;
		private final SnapshotConflict conflict;

		public DataOrConflict(T data, SnapshotConflict conflict) {
			this.data = data;
			this.conflict = conflict;
		}

		public boolean isConflict() {
			return conflict != null;
		}

		public T getData() {
			return data;
		}

		public SnapshotConflict getConflict() {
			return conflict;
		}
	}

	public static class SnapshotConflict {

		private final String conflictId;
		private final Snapshot snapshot;
		private final Snapshot conflictingSnapshot;
		private final SnapshotContents resolutionContents;

		public SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot,
				SnapshotContents resolutionContents) {
			this.conflictId = conflictId;
			this.snapshot = snapshot;
			this.conflictingSnapshot = conflictingSnapshot;
			this.resolutionContents = resolutionContents;
		}

		public String getConflictId() {
			return conflictId;
		}

		public Snapshot getSnapshot() {
			return snapshot;
		}

		public Snapshot getConflictingSnapshot() {
			return conflictingSnapshot;
		}

		public SnapshotContents getResolutionSnapshotContents() {
			return resolutionContents;
		}
	}
}
