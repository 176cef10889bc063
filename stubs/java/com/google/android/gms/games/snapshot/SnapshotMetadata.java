// Stand-in for Google Play Games services (in memory): immutable description of a saved game.
package com.google.android.gms.games.snapshot;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A plain final class with six fields, whereas Play Games declares SnapshotMetadata as an
 * interface; its parcel form carries only these six values.
 */
public final class SnapshotMetadata implements Parcelable {

	private final String snapshotId;
	private final String uniqueName;
	private final String description;
	private final long playedTime;
	private final long lastModifiedTimestamp;
	private final Uri coverImageUri;

	public SnapshotMetadata(String snapshotId, String uniqueName, String description, long playedTime,
			long lastModifiedTimestamp, Uri coverImageUri) {
		this.snapshotId = snapshotId;
		this.uniqueName = uniqueName;
		this.description = description;
		this.playedTime = playedTime;
		this.lastModifiedTimestamp = lastModifiedTimestamp;
		this.coverImageUri = coverImageUri;
	}

	public String getSnapshotId() {
		return snapshotId;
	}

	public String getUniqueName() {
		return uniqueName;
	}

	public String getDescription() {
		return description;
	}

	public long getPlayedTime() {
		return playedTime;
	}

	public long getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	public Uri getCoverImageUri() {
		return coverImageUri;
	}

	public SnapshotMetadata freeze() {
		return new SnapshotMetadata(snapshotId, uniqueName, description, playedTime, lastModifiedTimestamp, coverImageUri);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(snapshotId);
		out.writeString(uniqueName);
		out.writeString(description);
		out.writeLong(playedTime);
		out.writeLong(lastModifiedTimestamp);
		out.writeString(coverImageUri != null ? coverImageUri.toString() : null);
	}

	public static final Parcelable.Creator<SnapshotMetadata> CREATOR = new Parcelable.Creator<SnapshotMetadata>() {
		@Override
		public SnapshotMetadata createFromParcel(Parcel in) {
			String id = in.readString();
			String name = in.readString();
			String description = in.readString();
			long played = in.readLong();
			long modified = in.readLong();
			String cover = in.readString();
			return new SnapshotMetadata(id, name, description, played, modified, cover != null ? Uri.parse(cover) : null);
		}

		@Override
		public SnapshotMetadata[] newArray(int size) {
			return new SnapshotMetadata[size];
		}
	};

	@Override
	public String toString() {
		return "SnapshotMetadata{" + snapshotId + ", " + uniqueName + ", " + description + "}";
	}
}
