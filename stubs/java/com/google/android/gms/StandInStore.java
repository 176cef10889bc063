// Stand-in for Google Play services (in memory): the state the services hold while the process runs (internal).
package com.google.android.gms;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.SnapshotsClient.DataOrConflict;
import com.google.android.gms.games.SnapshotsClient.SnapshotConflict;
import com.google.android.gms.games.StandInPlayer;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StandInStore {

	public static final int STATUS_SIGN_IN_REQUIRED = 4;
	public static final int STATUS_SIGN_IN_FAILED = 12500;
	public static final int STATUS_SIGN_IN_CANCELLED = 12501;
	public static final int STATUS_SNAPSHOT_NOT_FOUND = 26570;
	public static final int STATUS_SNAPSHOT_CONFLICT_MISSING = 26576;

	private static final String COVER_SCHEME = "standin-gms";
	private static final String COVER_AUTHORITY = "snapshot-cover";

	private static final class AchievementState {
		String id;
		String name;
		int type;
		int state;
		int totalSteps;
		int currentSteps;
	}

	private static final class ScoreRow {
		String playerId;
		String playerName;
		long score;
		long order;
		int daysAgo;
	}

	private static final class Save {
		String id;
		String name;
		String description = "";
		long playedTime;
		long modified;
		byte[] data = new byte[0];
		Bitmap cover;
	}

	private static final class Conflict {
		String id;
		String name;
		String description;
		long playedTime;
		long modified;
		byte[] data;
		Conflict supersededBy;
	}

	// sign-in and player
	private static boolean signInFails;
	private static GoogleSignInAccount account;
	private static Set<Scope> requestedScopes;

	// achievements and leaderboards
	private static final Map<String, AchievementState> achievements = new LinkedHashMap<String, AchievementState>();
	private static final Map<String, Map<String, ScoreRow>> leaderboards = new HashMap<String, Map<String, ScoreRow>>();
	private static final Set<String> friends = new HashSet<String>();
	private static long scoreOrder;

	// saved games
	private static final Map<String, Save> saves = new LinkedHashMap<String, Save>();
	private static final Map<String, Conflict> pendingConflicts = new HashMap<String, Conflict>();
	private static final Map<String, Conflict> conflictsById = new HashMap<String, Conflict>();
	private static int nextSnapshotId;
	private static int nextConflictId;
	private static long lastTimestamp;

	private StandInStore() {
	}

	public static synchronized void reset() {
		signInFails = false;
		account = null;
		requestedScopes = null;
		achievements.clear();
		leaderboards.clear();
		friends.clear();
		scoreOrder = 0;
		saves.clear();
		pendingConflicts.clear();
		conflictsById.clear();
		nextSnapshotId = 0;
		nextConflictId = 0;
	}

	// ---- tasks

	public static <T> Task<T> succeedLater(final T result) {
		final TaskCompletionSource<T> source = new TaskCompletionSource<T>();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				source.setResult(result);
			}
		});
		return source.getTask();
	}

	public static <T> Task<T> failLater(final Exception e) {
		final TaskCompletionSource<T> source = new TaskCompletionSource<T>();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				source.setException(e);
			}
		});
		return source.getTask();
	}

	public static ApiException error(int statusCode, String message) {
		return new ApiException(new Status(statusCode, message));
	}

	// ---- sign-in

	public static synchronized void setSignInFails(boolean fails) {
		signInFails = fails;
	}

	public static synchronized boolean isSignInFailing() {
		return signInFails;
	}

	public static synchronized void setRequestedScopes(Set<Scope> scopes) {
		requestedScopes = scopes;
	}

	public static synchronized Set<Scope> getRequestedScopes() {
		return requestedScopes;
	}

	public static synchronized GoogleSignInAccount signIn(Set<Scope> scopes) {
		account = new GoogleSignInAccount(PlayServicesStandIn.LOCAL_PLAYER_ID, PlayServicesStandIn.LOCAL_PLAYER_NAME, scopes);
		return account;
	}

	public static synchronized GoogleSignInAccount getAccount() {
		return account;
	}

	public static synchronized void signOut() {
		account = null;
	}

	// Null when the client's account may use the games service, else the error its tasks fail with.
	public static synchronized Exception checkSignedIn(GoogleSignInAccount clientAccount) {
		if (clientAccount == null || account == null) {
			return error(STATUS_SIGN_IN_REQUIRED, "SIGN_IN_REQUIRED: no signed-in account");
		}
		return null;
	}

	public static synchronized Exception checkSnapshotAccess(GoogleSignInAccount clientAccount) {
		Exception e = checkSignedIn(clientAccount);
		if (e == null && !clientAccount.getGrantedScopes().contains(Games.SCOPE_GAMES_SNAPSHOTS)) {
			e = error(STATUS_SIGN_IN_REQUIRED, "SIGN_IN_REQUIRED: saved games scope not granted");
		}
		return e;
	}

	public static synchronized Player getLocalPlayer() {
		return new StandInPlayer(PlayServicesStandIn.LOCAL_PLAYER_ID, PlayServicesStandIn.LOCAL_PLAYER_NAME, null);
	}

	// ---- achievements

	// A new achievement is revealed, with no steps made.
	public static synchronized void addAchievement(String id, String name, int type, int totalSteps) {
		AchievementState a = new AchievementState();
		a.id = id;
		a.name = name;
		a.type = type;
		a.totalSteps = type == Achievement.TYPE_INCREMENTAL ? totalSteps : 0;
		a.state = Achievement.STATE_REVEALED;
		achievements.put(id, a);
	}

	public static synchronized void unlockAchievement(String id) {
		AchievementState a = id != null ? achievements.get(id) : null;
		if (a == null) {
			return;
		}
		a.state = Achievement.STATE_UNLOCKED;
		if (a.type == Achievement.TYPE_INCREMENTAL) {
			a.currentSteps = a.totalSteps;
		}
	}

	public static synchronized void setAchievementSteps(String id, int numSteps) {
		AchievementState a = id != null ? achievements.get(id) : null;
		if (a == null || a.type != Achievement.TYPE_INCREMENTAL || numSteps <= a.currentSteps) {
			return;
		}
		a.currentSteps = Math.min(numSteps, a.totalSteps);
		if (a.currentSteps >= a.totalSteps) {
			a.state = Achievement.STATE_UNLOCKED;
		} else if (a.state == Achievement.STATE_HIDDEN) {
			a.state = Achievement.STATE_REVEALED;
		}
	}

	public static synchronized List<Achievement> loadAchievements() {
		List<Achievement> list = new ArrayList<Achievement>();
		for (AchievementState a : achievements.values()) {
			list.add(new Achievement(a.id, a.name, a.type, a.state, a.totalSteps, a.currentSteps));
		}
		return list;
	}

	public static synchronized Achievement getAchievement(String id) {
		AchievementState a = achievements.get(id);
		return a == null ? null : new Achievement(a.id, a.name, a.type, a.state, a.totalSteps, a.currentSteps);
	}

	// ---- leaderboards

	private static Map<String, ScoreRow> board(String leaderboardId) {
		Map<String, ScoreRow> b = leaderboards.get(leaderboardId);
		if (b == null) {
			b = new LinkedHashMap<String, ScoreRow>();
			leaderboards.put(leaderboardId, b);
		}
		return b;
	}

	public static synchronized void putScore(String leaderboardId, String playerId, String playerName, long score, int daysAgo) {
		ScoreRow row = new ScoreRow();
		row.daysAgo = daysAgo;
		row.playerId = playerId;
		row.playerName = playerName;
		row.score = score;
		row.order = ++scoreOrder;
		board(leaderboardId).put(playerId, row);
	}

	public static synchronized void submitLocalScore(String leaderboardId, long score) {
		if (leaderboardId == null) {
			return;
		}
		ScoreRow row = board(leaderboardId).get(PlayServicesStandIn.LOCAL_PLAYER_ID);
		// Only a higher score replaces the local player's row. A Play Games leaderboard set so
		// that smaller is better would keep the lower score instead, and this stub does not model
		// that.
		if (row == null || score > row.score) {
			putScore(leaderboardId, PlayServicesStandIn.LOCAL_PLAYER_ID, PlayServicesStandIn.LOCAL_PLAYER_NAME, score, 0);
		}
	}

	public static synchronized Long getScore(String leaderboardId, String playerId) {
		Map<String, ScoreRow> b = leaderboards.get(leaderboardId);
		ScoreRow row = b != null ? b.get(playerId) : null;
		return row != null ? Long.valueOf(row.score) : null;
	}

	public static synchronized void addFriend(String playerId) {
		friends.add(playerId);
	}

	// The daily board holds today's scores, the weekly one those of the last 7 days.
	public static synchronized List<LeaderboardScore> loadPlayerCenteredScores(String leaderboardId, int span, int collection, int maxResults) {
		int maxAge = span == LeaderboardVariant.TIME_SPAN_DAILY ? 1 : span == LeaderboardVariant.TIME_SPAN_WEEKLY ? 7 : Integer.MAX_VALUE;
		List<ScoreRow> rows = new ArrayList<ScoreRow>();
		Map<String, ScoreRow> b = leaderboards.get(leaderboardId);
		if (b != null) {
			for (ScoreRow row : b.values()) {
				boolean local = PlayServicesStandIn.LOCAL_PLAYER_ID.equals(row.playerId);
				if ((collection != LeaderboardVariant.COLLECTION_FRIENDS || local || friends.contains(row.playerId)) && row.daysAgo < maxAge) {
					rows.add(row);
				}
			}
		}
		// Larger scores always rank first here, and equal scores keep the order they were put in.
		// Play Games leaderboards can also be set so that smaller scores rank first; this stub has
		// no such setting.
		Collections.sort(rows, new Comparator<ScoreRow>() {
			@Override
			public int compare(ScoreRow a, ScoreRow b) {
				if (a.score != b.score) {
					return a.score > b.score ? -1 : 1;
				}
				return a.order < b.order ? -1 : (a.order == b.order ? 0 : 1);
			}
		});
		int count = Math.min(rows.size(), Math.max(0, maxResults));
		int start = 0;
		for (int i = 0; i < rows.size(); i++) {
			if (PlayServicesStandIn.LOCAL_PLAYER_ID.equals(rows.get(i).playerId)) {
				start = Math.max(0, Math.min(i - count / 2, rows.size() - count));
				break;
			}
		}
		List<LeaderboardScore> result = new ArrayList<LeaderboardScore>();
		for (ScoreRow row : rows.subList(start, start + count)) {
			Player holder = PlayServicesStandIn.LOCAL_PLAYER_ID.equals(row.playerId)
					? getLocalPlayer() : new StandInPlayer(row.playerId, row.playerName, null);
			result.add(new LeaderboardScore(holder, row.score));
		}
		return result;
	}

	// ---- saved games

	private static long nextTimestamp() {
		lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
		return lastTimestamp;
	}

	private static Save newSave(String name) {
		Save save = new Save();
		save.id = "snapshot-" + (++nextSnapshotId);
		save.name = name;
		save.modified = nextTimestamp();
		saves.put(name, save);
		return save;
	}

	private static Uri coverUri(Save save) {
		return save.cover == null ? null
				: new Uri.Builder().scheme(COVER_SCHEME).authority(COVER_AUTHORITY).appendPath(save.id).build();
	}

	private static SnapshotMetadata metadata(Save save) {
		return new SnapshotMetadata(save.id, save.name, save.description, save.playedTime, save.modified, coverUri(save));
	}

	private static Snapshot openCopy(Save save) {
		return new Snapshot(metadata(save), new SnapshotContents(save.data));
	}

	private static Bitmap copyOf(Bitmap bitmap) {
		try {
			Bitmap copy = bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, false);
			return copy != null ? copy : bitmap;
		} catch (RuntimeException e) {
			return bitmap;
		}
	}

	private static void apply(Save save, SnapshotMetadataChange change) {
		if (change == null) {
			return;
		}
		if (change.getDescription() != null) {
			save.description = change.getDescription();
		}
		if (change.getPlayedTimeMillis() != null) {
			save.playedTime = change.getPlayedTimeMillis().longValue();
		}
		if (change.getCoverImage() != null) {
			save.cover = copyOf(change.getCoverImage());
		}
	}

	private static void forgetConflicts(String name) {
		pendingConflicts.remove(name);
		for (Iterator<Conflict> it = conflictsById.values().iterator(); it.hasNext(); ) {
			if (it.next().name.equals(name)) {
				it.remove();
			}
		}
	}

	private static DataOrConflict<Snapshot> conflictResult(Save save, Conflict c) {
		Snapshot other = new Snapshot(
				new SnapshotMetadata(save.id, save.name, c.description, c.playedTime, c.modified, coverUri(save)),
				new SnapshotContents(c.data));
		SnapshotConflict conflict = new SnapshotConflict(c.id, other, openCopy(save), new SnapshotContents(new byte[0]));
		return new DataOrConflict<Snapshot>(null, conflict);
	}

	public static synchronized Task<DataOrConflict<Snapshot>> openSnapshot(String name, boolean create) {
		if (name == null || name.length() == 0) {
			return failLater(new IllegalArgumentException("fileName must not be empty"));
		}
		Save save = saves.get(name);
		if (save == null) {
			if (!create) {
				return failLater(error(STATUS_SNAPSHOT_NOT_FOUND, "SNAPSHOT_NOT_FOUND: " + name));
			}
			save = newSave(name);
		}
		Conflict conflict = pendingConflicts.get(name);
		if (conflict != null) {
			return succeedLater(conflictResult(save, conflict));
		}
		return succeedLater(new DataOrConflict<Snapshot>(openCopy(save), null));
	}

	public static synchronized Task<SnapshotMetadata> commitSnapshot(Snapshot snapshot, SnapshotMetadataChange change) {
		if (snapshot == null) {
			return failLater(new IllegalArgumentException("snapshot is null"));
		}
		SnapshotContents contents = snapshot.getSnapshotContents();
		if (contents.isClosed()) {
			return failLater(new IllegalStateException("Snapshot has already been committed or closed"));
		}
		Save save = saves.get(snapshot.getMetadata().getUniqueName());
		if (save == null || !save.id.equals(snapshot.getMetadata().getSnapshotId())) {
			return failLater(error(STATUS_SNAPSHOT_NOT_FOUND, "SNAPSHOT_NOT_FOUND: " + snapshot.getMetadata().getUniqueName()));
		}
		save.data = contents.close();
		apply(save, change);
		save.modified = nextTimestamp();
		return succeedLater(metadata(save));
	}

	public static synchronized Task<DataOrConflict<Snapshot>> resolveSnapshotConflict(String conflictId,
			String snapshotId, SnapshotMetadataChange change, SnapshotContents contents) {
		Conflict c = conflictId != null ? conflictsById.get(conflictId) : null;
		Save save = c != null ? saves.get(c.name) : null;
		if (save == null) {
			return failLater(error(STATUS_SNAPSHOT_CONFLICT_MISSING, "SNAPSHOT_CONFLICT_MISSING: " + conflictId));
		}
		if (!save.id.equals(snapshotId)) {
			return failLater(error(STATUS_SNAPSHOT_NOT_FOUND, "SNAPSHOT_NOT_FOUND: " + snapshotId));
		}
		if (c.supersededBy != null) {
			// changed elsewhere again since this conflict was reported: report the newest conflict
			Conflict latest = c;
			while (latest.supersededBy != null) {
				latest = latest.supersededBy;
			}
			return succeedLater(conflictResult(save, latest));
		}
		if (contents == null || contents.isClosed()) {
			return failLater(new IllegalArgumentException("resolution contents are null or already closed"));
		}
		save.data = contents.close();
		apply(save, change);
		save.modified = nextTimestamp();
		forgetConflicts(save.name);
		return succeedLater(new DataOrConflict<Snapshot>(openCopy(save), null));
	}

	public static synchronized Task<String> deleteSnapshot(SnapshotMetadata metadata) {
		if (metadata == null) {
			return failLater(new IllegalArgumentException("metadata is null"));
		}
		Save save = saves.get(metadata.getUniqueName());
		if (save == null || !save.id.equals(metadata.getSnapshotId())) {
			return failLater(error(STATUS_SNAPSHOT_NOT_FOUND, "SNAPSHOT_NOT_FOUND: " + metadata.getUniqueName()));
		}
		saves.remove(save.name);
		forgetConflicts(save.name);
		return succeedLater(save.id);
	}

	public static synchronized List<SnapshotMetadata> loadSnapshots() {
		List<SnapshotMetadata> list = new ArrayList<SnapshotMetadata>();
		for (Save save : saves.values()) {
			list.add(metadata(save));
		}
		return list;
	}

	public static synchronized SnapshotMetadata putSnapshot(String name, String description, long playedTimeMillis,
			byte[] data, Bitmap cover) {
		Save save = saves.get(name);
		if (save == null) {
			save = newSave(name);
		}
		save.description = description != null ? description : "";
		save.playedTime = playedTimeMillis;
		save.data = data != null ? data.clone() : new byte[0];
		save.cover = cover != null ? copyOf(cover) : null;
		save.modified = nextTimestamp();
		return metadata(save);
	}

	public static synchronized void changeSnapshotElsewhere(String name, String description, Long playedTimeMillis, byte[] data) {
		Save save = saves.get(name);
		if (save == null) {
			save = newSave(name);
		}
		Conflict c = new Conflict();
		c.id = "conflict-" + (++nextConflictId);
		c.name = name;
		c.description = description != null ? description : save.description;
		c.playedTime = playedTimeMillis != null ? playedTimeMillis.longValue() : save.playedTime;
		c.modified = nextTimestamp();
		c.data = data != null ? data.clone() : new byte[0];
		Conflict old = pendingConflicts.put(name, c);
		if (old != null) {
			old.supersededBy = c;
		}
		conflictsById.put(c.id, c);
	}

	public static synchronized void setSnapshotModified(String name, long timestamp) {
		Save save = saves.get(name);
		if (save != null) {
			save.modified = timestamp;
		}
	}

	public static synchronized boolean hasSnapshotConflict(String name) {
		return pendingConflicts.containsKey(name);
	}

	public static synchronized byte[] getSnapshotData(String name) {
		Save save = saves.get(name);
		return save != null ? save.data.clone() : null;
	}

	public static synchronized SnapshotMetadata getSnapshotMetadata(String name) {
		Save save = saves.get(name);
		return save != null ? metadata(save) : null;
	}

	public static synchronized Bitmap getSnapshotCover(String name) {
		Save save = saves.get(name);
		return save != null ? save.cover : null;
	}

	public static boolean isCoverUri(Uri uri) {
		return COVER_SCHEME.equals(uri.getScheme()) && COVER_AUTHORITY.equals(uri.getAuthority());
	}

	public static synchronized Bitmap getCoverForUri(Uri uri) {
		if (!isCoverUri(uri)) {
			return null;
		}
		String id = uri.getLastPathSegment();
		for (Save save : saves.values()) {
			if (save.id.equals(id)) {
				return save.cover;
			}
		}
		return null;
	}
}
