// Stand-in for Google Play services (in memory): what a test may seed, break or read back. Call reset() in @Before.
package com.google.android.gms;

import android.graphics.Bitmap;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.snapshot.SnapshotMetadata;

import java.util.LinkedHashSet;
import java.util.Set;

public final class PlayServicesStandIn {

	public static final String LOCAL_PLAYER_ID = "local-player";
	public static final String LOCAL_PLAYER_NAME = "Local Player";

	public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";
	public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
	public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
	public static final String ACTION_SHOW_ALL_LEADERBOARDS = "com.google.android.gms.games.SHOW_ALL_LEADERBOARDS";
	public static final String ACTION_SELECT_SNAPSHOT = "com.google.android.gms.games.SHOW_SELECT_SNAPSHOT";
	public static final String EXTRA_SCOPES = "com.google.android.gms.auth.SCOPES";
	public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";
	public static final String EXTRA_TITLE = "com.google.android.gms.games.TITLE";
	public static final String EXTRA_ALLOW_CREATE = "com.google.android.gms.games.ALLOW_CREATE_SNAPSHOT";
	public static final String EXTRA_ALLOW_DELETE = "com.google.android.gms.games.ALLOW_DELETE_SNAPSHOT";
	public static final String EXTRA_MAX_SNAPSHOTS = "com.google.android.gms.games.MAX_SNAPSHOTS";

	private PlayServicesStandIn() {
	}

	public static void reset() {
		StandInStore.reset();
	}

	// ---- sign-in and player

	public static void setSignInFails(boolean fails) {
		StandInStore.setSignInFails(fails);
	}

	// Signs the local player in directly, granted the games and saved-games scopes.
	public static GoogleSignInAccount signIn() {
		Set<Scope> scopes = new LinkedHashSet<Scope>();
		scopes.add(GoogleSignInOptions.SCOPE_GAMES_LITE);
		scopes.add(Games.SCOPE_GAMES_SNAPSHOTS);
		return StandInStore.signIn(scopes);
	}

	public static boolean isSignedIn() {
		return StandInStore.getAccount() != null;
	}

	// ---- achievements

	public static void addAchievement(String id, String name, int type, int totalSteps) {
		StandInStore.addAchievement(id, name, type, totalSteps);
	}

	public static boolean isAchievementUnlocked(String id) {
		Achievement a = StandInStore.getAchievement(id);
		return a != null && a.getState() == Achievement.STATE_UNLOCKED;
	}

	// -1 when there is no such achievement.
	public static int getAchievementSteps(String id) {
		Achievement a = StandInStore.getAchievement(id);
		return a != null ? a.getCurrentSteps() : -1;
	}

	// ---- leaderboards

	// A score submitted the given number of days ago: only boards of a long enough time span show it.
	public static void addScore(String leaderboardId, String playerId, String playerName, long score, int daysAgo) {
		StandInStore.putScore(leaderboardId, playerId, playerName, score, daysAgo);
	}

	public static void addFriend(String playerId) {
		StandInStore.addFriend(playerId);
	}

	// The player's score on the board, or null when they have none.
	public static Long getScore(String leaderboardId, String playerId) {
		return StandInStore.getScore(leaderboardId, playerId);
	}

	// ---- saved games

	public static SnapshotMetadata addSnapshot(String name, String description, long playedTimeMillis, byte[] data) {
		return StandInStore.putSnapshot(name, description, playedTimeMillis, data, null);
	}

	public static SnapshotMetadata addSnapshot(String name, String description, long playedTimeMillis, byte[] data, Bitmap cover) {
		return StandInStore.putSnapshot(name, description, playedTimeMillis, data, cover);
	}

	public static void changeSnapshotElsewhere(String name, String description, byte[] data) {
		StandInStore.changeSnapshotElsewhere(name, description, null, data);
	}

	public static void changeSnapshotElsewhere(String name, String description, long playedTimeMillis, byte[] data) {
		StandInStore.changeSnapshotElsewhere(name, description, Long.valueOf(playedTimeMillis), data);
	}

	// Sets the last modification time of a save, e.g. one older than what was loaded before.
	public static void setSnapshotModified(String name, long timestamp) {
		StandInStore.setSnapshotModified(name, timestamp);
	}

	public static boolean hasSnapshotConflict(String name) {
		return StandInStore.hasSnapshotConflict(name);
	}

	// Copy of the stored data, or null when there is no such save.
	public static byte[] getSnapshotData(String name) {
		return StandInStore.getSnapshotData(name);
	}

	public static SnapshotMetadata getSnapshotMetadata(String name) {
		return StandInStore.getSnapshotMetadata(name);
	}

	public static Bitmap getSnapshotCover(String name) {
		return StandInStore.getSnapshotCover(name);
	}
}
