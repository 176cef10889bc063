/*
 * Saved game calls on the Play Games snapshots client, each building a fresh client through
 * getClient and handing back the library's Task untouched, so callers attach their own listeners
 * and pick the thread results arrive on. A save opens a snapshot by name, which yields either data
 * or a conflict. It then either writes and commits through commitAndClose or settles the conflict
 * with resolveConflict. The load and select intent calls work on snapshot metadata instead of open
 * snapshots.
 */
package com.hg.framework;

import android.content.Intent;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.games.GameHelper;

/**
 * Saved game calls on the Play Games snapshots client of the signed-in account. Each returns null
 * when there is no helper or nobody is signed in.
 */
public class SnapshotAPI {

	/**
	 * A new client is built on every call from the current activity and the helper's current
	 * account, so a change of account is picked up by the next call without any cached state.
	 */
	private static SnapshotsClient getClient(GameHelper gameHelper) {
		// The null test comes first so isSignedIn is never called on a missing helper.
		if (gameHelper == null || !gameHelper.isSignedIn()) {
			return null;
		}
		return Games.getSnapshotsClient(FrameworkWrapper.getActivity(), gameHelper.getGoogleSignInAccount());
	}

	public static Task<Intent> getSelectSnapshotIntent(GameHelper gameHelper, String title, boolean allowNew, boolean allowDelete) {
		SnapshotsClient client = getClient(gameHelper);
		// DISPLAY_LIMIT_NONE puts no cap on how many snapshots the selection screen lists.
		return (client == null) ? null : client.getSelectSnapshotIntent(title, allowNew, allowDelete, SnapshotsClient.DISPLAY_LIMIT_NONE);
	}

	public static Task<AnnotatedData<SnapshotMetadataBuffer>> load(GameHelper gameHelper, boolean forceReload) {
		SnapshotsClient client = getClient(gameHelper);
		return (client == null) ? null : client.load(forceReload);
	}

	/**
	 * The result holds either the snapshot or a conflict; conflictPolicy is one of the
	 * SnapshotsClient resolution policy constants and decides which cases come back as conflicts.
	 */
	public static Task<SnapshotsClient.DataOrConflict<Snapshot>> open(GameHelper gameHelper, String snapshotName, boolean createIfNotExists, int conflictPolicy) {
		SnapshotsClient client = getClient(gameHelper);
		return (client == null) ? null : client.open(snapshotName, createIfNotExists, conflictPolicy);
	}

	/**
	 * Writes the data into the snapshot, then commits it with the metadata change.
	 */
	public static Task<SnapshotMetadata> commitAndClose(GameHelper gameHelper, Snapshot snapshot, SnapshotMetadataChange metadataChange, byte[] data) {
		SnapshotsClient client = getClient(gameHelper);
		if (client == null) {
			return null;
		}
		// The bytes must be written before the commit, since the commit sends the snapshot's
		// contents as they stand; with no client nothing is written.
		snapshot.getSnapshotContents().writeBytes(data);
		return client.commitAndClose(snapshot, metadataChange);
	}

	public static Task<String> delete(GameHelper gameHelper, SnapshotMetadata metadata) {
		SnapshotsClient client = getClient(gameHelper);
		return (client == null) ? null : client.delete(metadata);
	}

	/**
	 * conflictId comes from a conflict returned by an earlier open, and the result can again be a
	 * conflict if the snapshot changed meanwhile.
	 */
	public static Task<SnapshotsClient.DataOrConflict<Snapshot>> resolveConflict(GameHelper gameHelper, String conflictId, String snapshotId, SnapshotMetadataChange metadataChange, SnapshotContents contents) {
		SnapshotsClient client = getClient(gameHelper);
		return (client == null) ? null : client.resolveConflict(conflictId, snapshotId, metadataChange, contents);
	}
}
