// Stand-in for Google Play Games services (in memory): plain immutable Player.
package com.google.android.gms.games;

import android.net.Uri;

public final class StandInPlayer implements Player {

	private final String playerId;
	private final String displayName;
	private final Uri iconImageUri;

	public StandInPlayer(String playerId, String displayName, Uri iconImageUri) {
		this.playerId = playerId;
		this.displayName = displayName;
		this.iconImageUri = iconImageUri;
	}

	@Override
	public String getPlayerId() {
		return playerId;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public Uri getIconImageUri() {
		return iconImageUri;
	}

	@Override
	public String toString() {
		return "Player{" + playerId + ", " + displayName + "}";
	}
}
