// Stand-in for Google Play Games services (in memory): old result type for score loads (only declared).
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.api.Status;

public final class Leaderboards {

	private Leaderboards() {
	}

	public interface LoadScoresResult {
		Status getStatus();

		LeaderboardScoreBuffer getScores();
	}
}
