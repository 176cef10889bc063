// Stand-in for Google Play Games services (in memory): one row of a leaderboard.
package com.google.android.gms.games.leaderboard;

import android.net.Uri;

import com.google.android.gms.games.Player;

public final class LeaderboardScore {

	private final Player scoreHolder;
	private final long rawScore;

	public LeaderboardScore(Player scoreHolder, long rawScore) {
		this.scoreHolder = scoreHolder;
		this.rawScore = rawScore;
	}

	public Player getScoreHolder() {
		return scoreHolder;
	}

	public Uri getScoreHolderIconImageUri() {
		return scoreHolder.getIconImageUri();
	}

	public long getRawScore() {
		return rawScore;
	}
}
