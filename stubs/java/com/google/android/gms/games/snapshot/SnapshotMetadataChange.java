// Stand-in for Google Play Games services (in memory): metadata updates applied on commit (null = unchanged).
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

public final class SnapshotMetadataChange {

	private final String description;
	private final Long playedTimeMillis;
	private final Bitmap coverImage;

	private SnapshotMetadataChange(String description, Long playedTimeMillis, Bitmap coverImage) {
		this.description = description;
		this.playedTimeMillis = playedTimeMillis;
		this.coverImage = coverImage;
	}

	public String getDescription() {
		return description;
	}

	public Long getPlayedTimeMillis() {
		return playedTimeMillis;
	}

	public Bitmap getCoverImage() {
		return coverImage;
	}

	/**
	 * Unlike the Play Games builder, this one has no setProgressValue or fromMetadata, so only
	 * description, played time and cover image can be set.
	 */
	public static final class Builder {

		private String description;
		private Long playedTimeMillis;
		private Bitmap coverImage;

		public Builder setDescription(String description) {
			this.description = description;
			return this;
		}

		public Builder setPlayedTimeMillis(long playedTimeMillis) {
			this.playedTimeMillis = playedTimeMillis;
			return this;
		}

		public Builder setCoverImage(Bitmap coverImage) {
			this.coverImage = coverImage;
			return this;
		}

		public SnapshotMetadataChange build() {
			return new SnapshotMetadataChange(description, playedTimeMillis, coverImage);
		}
	}
}
