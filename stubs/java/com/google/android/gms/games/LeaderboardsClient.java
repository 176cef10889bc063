// Stand-in for Google Play Games services (in memory): leaderboards with the local player's best scores.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.PlayServicesStandIn;
import com.google.android.gms.StandInStore;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.Task;

public class LeaderboardsClient {

	private final GoogleSignInAccount account;

	LeaderboardsClient(GoogleSignInAccount account) {
		this.account = account;
	}

	public void submitScore(String leaderboardId, long score) {
		if (StandInStore.checkSignedIn(account) == null) {
			StandInStore.submitLocalScore(leaderboardId, score);
		}
	}

	public Task<AnnotatedData<LeaderboardScores>> loadPlayerCenteredScores(String leaderboardId, int span,
			int leaderboardCollection, int maxResults) {
		Exception e = StandInStore.checkSignedIn(account);
		if (e != null) {
			return StandInStore.failLater(e);
		}
		if (leaderboardId == null) {
			return StandInStore.failLater(new IllegalArgumentException("leaderboardId is null"));
		}
		LeaderboardScoreBuffer buffer = new LeaderboardScoreBuffer(
				StandInStore.loadPlayerCenteredScores(leaderboardId, span, leaderboardCollection, maxResults));
		return StandInStore.succeedLater(new AnnotatedData<LeaderboardScores>(new LeaderboardScores(buffer)));
	}

	public Task<Intent> getLeaderboardIntent(String leaderboardId) {
		Exception e = StandInStore.checkSignedIn(account);
		if (e != null) {
			return StandInStore.failLater(e);
		}
		return StandInStore.succeedLater(new Intent(PlayServicesStandIn.ACTION_SHOW_LEADERBOARD)
				.putExtra(PlayServicesStandIn.EXTRA_LEADERBOARD_ID, leaderboardId));
	}

	public Task<Intent> getAllLeaderboardsIntent() {
		Exception e = StandInStore.checkSignedIn(account);
		if (e != null) {
			return StandInStore.failLater(e);
		}
		return StandInStore.succeedLater(new Intent(PlayServicesStandIn.ACTION_SHOW_ALL_LEADERBOARDS));
	}

	/**
	 * Unlike the Play Games class, this holder has no getLeaderboard(); it carries only the score
	 * buffer.
	 */
	public static class LeaderboardScores {

		private final LeaderboardScoreBuffer scores;

		public LeaderboardScores(LeaderboardScoreBuffer scores) {
			this.scores = scores;
		}

		public LeaderboardScoreBuffer getScores() {
			return scores;
		}

		public void release() {
			scores.release();
		}
	}
}
