/*
 * Drives SocialGamingManager with the GooglePlay backend against the in-memory state of
 * PlayServicesStandIn, which setUp resets. Each test seeds achievements, scores or friends, calls
 * the manager and lets posted work run with GameHarness.idle. It then compares this module's
 * callbacks, read through trace(), and the store's state. Sign-in and game screens are started for
 * result on the app and answered through Robolectric's activity shadow. The setUp properties map
 * game ids to store ids: first to ach-first, collect to ach-collect with 10 local steps, and high
 * to lb-high.
 */
package com.hg.framework;

import static com.google.android.gms.PlayServicesStandIn.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.gms.PlayServicesStandIn;
import com.google.android.gms.StandInStore;
import com.google.android.gms.games.achievement.Achievement;
import com.hg.GameHarness;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SocialGamingManagerTest {

	private static final String LOGIN = "LOGIN [local-player]";
	private static final String CREATE_LOCAL = "CREATE_PLAYER [local-player, Local Player, ]";
	/**
	 * Counter that gives each test its own module name (googleplay1, googleplay2, ...), since
	 * trace() filters messages by that name.
	 */
	private static int sModules;

	private GameHarness game;
	private String module;

	@Before
	public void setUp() {
		PlayServicesStandIn.reset();
		game = new GameHarness();
		module = "googleplay" + (++sModules);
		HashMap<String, String> properties = new HashMap<String, String>();
		properties.put("googleplay.achievement.0.gameId", "first");
		properties.put("googleplay.achievement.0.storeId", "ach-first");
		properties.put("googleplay.achievement.0.type", "default");
		properties.put("googleplay.achievement.1.gameId", "collect");
		properties.put("googleplay.achievement.1.storeId", "ach-collect");
		properties.put("googleplay.achievement.1.type", "incremental");
		// Ten local steps against 50 seeded remote steps scale progress by 5, e.g. 3 becomes the
		// 15 checked in the incremental test.
		properties.put("googleplay.achievement.1.steps", "10");
		properties.put("googleplay.leaderboard.0.gameId", "high");
		properties.put("googleplay.leaderboard.0.storeId", "lb-high");
		// Native object 7, found on the first callback message after login.
		SocialGamingManager.configure(7);
		assertTrue(SocialGamingManager.create(module, "com.hg.framework.SocialGamingBackendGooglePlay", properties));
	}

	@Test
	public void loginCreatesTheLocalPlayerThenLogsIn() {
		login();
		assertEquals(7, game.messages().get(0).nativeObject);
		// The local player is reported before the login itself.
		assertEquals(Arrays.asList(CREATE_LOCAL, LOGIN), trace());
	}

	/**
	 * A failed silent sign-in starts the sign-in screen, and the callback depends on sign-in when
	 * its result arrives: still failing gives LOGIN_FAILED, working gives the local player and
	 * LOGIN.
	 */
	@Test
	public void failedSilentSignInShowsTheSignInScreenWhoseResultDecides() {
		setSignInFails(true);
		login();
		signInResult();
		assertEquals(Arrays.asList("LOGIN_FAILED null"), trace());
		SocialGamingManager.login(module);
		GameHarness.idle();
		setSignInFails(false);
		signInResult();
		assertEquals(Arrays.asList(CREATE_LOCAL, LOGIN), trace());
		setSignInFails(true);
		SocialGamingManager.login(module);
		GameHarness.idle();
		setSignInFails(false);
		// On the third try the result is delivered, but the store is signed out before idle, so
		// the player load that follows fails and LOGIN_FAILED comes back.
		IntentForResult started = shadowOf(game.app).getNextStartedActivityForResult();
		shadowOf(game.app).receiveResult(started.intent, Activity.RESULT_OK, started.intent);
		StandInStore.signOut(); // signed in, but the player then fails to load
		GameHarness.idle();
		assertEquals(Arrays.asList("LOGIN_FAILED null"), trace());
	}

	@Test
	public void beforeInitLoginFailsAtOnceAndLogoutIsStillReported() {
		// Without init, login fails at once, while logout is still reported.
		SocialGamingManager.login(module);
		SocialGamingManager.logout(module);
		GameHarness.idle();
		assertEquals(Arrays.asList("LOGIN_FAILED null", "LOGOUT null"), trace());
	}

	@Test
	public void logoutSignsOutAndThenEveryReportFails() {
		login();
		trace();
		SocialGamingManager.logout(module);
		GameHarness.idle();
		assertFalse(isSignedIn());
		assertEquals("LOGOUT null", trace().get(0));
		// After logout, each of the five requests reports its failure callback and no score is
		// stored.
		SocialGamingManager.unlockAchievement(module, "first", false);
		SocialGamingManager.setAchievementProgress(module, "collect", 3, false);
		SocialGamingManager.requestAchievements(module);
		SocialGamingManager.sendScore(module, "high", 5);
		SocialGamingManager.requestScores(module, "high", 0, 0, true);
		GameHarness.idle();
		assertEquals(Arrays.asList("FAILED_TO_SUBMIT_ACHIEVEMENT [first]", "FAILED_TO_SUBMIT_ACHIEVEMENT [collect]",
				"FAILED_TO_RECEIVE_ACHIEVEMENTS null", "FAILED_TO_SUBMIT_SCORE [high, 5]", "FAILED_TO_RECEIVE_SCORES [high]"), trace());
		assertNull(getScore("lb-high", LOCAL_PLAYER_ID));
	}

	@Test
	public void unlockingAStandardAchievementSendsItUnderItsStoreId() {
		addAchievement("ach-first", "First", Achievement.TYPE_STANDARD, 0);
		login();
		trace();
		SocialGamingManager.unlockAchievement(module, "first", false);
		GameHarness.idle();
		// The first unlock reports both submission and unlock, and marks ach-first unlocked in the
		// store.
		assertEquals(Arrays.asList("ACHIEVEMENT_SUBMITTED [first]", "ACHIEVEMENT_UNLOCKED [first]"), trace());
		assertTrue(isAchievementUnlocked("ach-first"));
		// Unlocking again reports only the submission.
		SocialGamingManager.unlockAchievement(module, "first", false);
		GameHarness.idle();
		assertEquals(Arrays.asList("ACHIEVEMENT_SUBMITTED [first]"), trace());
	}

	@Test
	public void incrementalProgressIsQueuedUntilLoadedAndScaledToRemoteSteps() {
		addAchievement("ach-first", "First", Achievement.TYPE_STANDARD, 0);
		addAchievement("ach-collect", "Collect", Achievement.TYPE_INCREMENTAL, 50);
		login();
		trace();
		// Progress set before requestAchievements still ends at 15 of 50 remote steps (3 of 10
		// scaled by 5), with its submission reported before the list arrives.
		SocialGamingManager.setAchievementProgress(module, "collect", 3, false);
		SocialGamingManager.requestAchievements(module);
		GameHarness.idle();
		assertEquals(15, getAchievementSteps("ach-collect"));
		assertEquals(Arrays.asList("ACHIEVEMENT_SUBMITTED [collect]",
				"ACHIEVEMENTS_RECEIVED [first, 0, 0, 1, collect, 0, 3, 10]"), trace());
		// Both later values are submitted, and 10 of 10 also unlocks ach-collect.
		SocialGamingManager.setAchievementProgress(module, "collect", 2, false);
		SocialGamingManager.setAchievementProgress(module, "collect", 10, false);
		GameHarness.idle();
		assertEquals(Arrays.asList("ACHIEVEMENT_SUBMITTED [collect]", "ACHIEVEMENT_SUBMITTED [collect]",
				"ACHIEVEMENT_UNLOCKED [collect]"), trace());
		assertTrue(isAchievementUnlocked("ach-collect"));
	}

	@Test
	public void sendScoreSubmitsUnderTheMappedId() {
		login();
		trace();
		SocialGamingManager.sendScore(module, "high", 42);
		GameHarness.idle();
		assertEquals(Arrays.asList("SCORE_SUBMITTED [high, 42]"), trace());
		assertEquals(Long.valueOf(42), getScore("lb-high", LOCAL_PLAYER_ID));
	}

	@Test
	public void requestScoresCreatesPlayersAndMapsContextAndTimescope() {
		// Seeded scores: p1 at 100 ten days ago, p2 at 50 three days ago, p3 at 80 today, with p2
		// as a friend.
		addScore("lb-high", "p1", "Ann", 100, 10);
		addScore("lb-high", "p2", "Bob", 50, 3);
		addScore("lb-high", "p3", "Cy", 80, 0);
		addFriend("p2");
		login();
		trace();
		// With context 0 and timescope 0, seeded players are listed by score and announced with
		// CREATE_PLAYER in that order; the local player, with no score yet, comes last with 0.
		assertEquals(Arrays.asList("CREATE_PLAYER [p1, Ann, ]", "CREATE_PLAYER [p3, Cy, ]", "CREATE_PLAYER [p2, Bob, ]",
				"SCORES_RECEIVED [high, p1, Ann, 100, p3, Cy, 80, p2, Bob, 50, local-player, Local Player, 0]"), scores(0, 0, true));
		SocialGamingManager.sendScore(module, "high", 60);
		// Timescope 1 drops p1, whose score is ten days old; with includePlayer false, only p3 and
		// p2 remain.
		assertEquals("SCORES_RECEIVED [high, p3, Cy, 80, p2, Bob, 50]", last(scores(0, 1, false)));
		// Context 1 with timescope 2 lists only the local player, now at the 60 sent above, and
		// announces it again.
		assertEquals(Arrays.asList(CREATE_LOCAL, "SCORES_RECEIVED [high, local-player, Local Player, 60]"), scores(1, 2, true));
		// Context 2 gives the local player and the friend p2, ordered by score.
		assertEquals("SCORES_RECEIVED [high, local-player, Local Player, 60, p2, Bob, 50]", last(scores(2, 0, true)));
		// the service refuses the load (signed out elsewhere)
		StandInStore.signOut();
		assertEquals(Arrays.asList("FAILED_TO_RECEIVE_SCORES [high]"), scores(0, 0, true));
	}

	@Test
	public void screensStartWithTheWrapperRequestCodesAndTheirResultClosesTheUI() {
		login();
		trace();
		GooglePlayServicesWrapper wrapper = GooglePlayServicesWrapper.getInstance();
		SocialGamingManager.showAchievements(module);
		GameHarness.idle();
		// Each screen is started for result with the wrapper's request code, and a canceled result
		// reports SOCIAL_GAMING_UI_CLOSED.
		screen(ACTION_SHOW_ACHIEVEMENTS, wrapper.getResultCodeAchievements());
		assertEquals(Arrays.asList("SOCIAL_GAMING_UI_CLOSED null"), trace());
		SocialGamingManager.showLeaderboard(module, "high", 0, 0);
		GameHarness.idle();
		// A named leaderboard is opened with its store id in the leaderboard extra.
		assertEquals("lb-high", screen(ACTION_SHOW_LEADERBOARD, wrapper.getResultCodeLeaderboards()).getStringExtra(EXTRA_LEADERBOARD_ID));
		// An empty name opens the all-leaderboards screen instead.
		SocialGamingManager.showLeaderboard(module, "", 0, 0);
		GameHarness.idle();
		screen(ACTION_SHOW_ALL_LEADERBOARDS, wrapper.getResultCodeLeaderboards());
		assertEquals(Arrays.asList("SOCIAL_GAMING_UI_CLOSED null", "SOCIAL_GAMING_UI_CLOSED null"), trace());
	}

	@Test
	public void requestImageLoadsContentAndHttpImagesAsPng() throws Exception {
		final byte[] png = png(3, 2);
		// as on a device, undecodable data gives no bitmap (portable, unlike native graphics)
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Uri content = Uri.parse("content://images.test/avatar");
		// The content URI serves a 4x5 PNG, unlike the 3x2 one from the HTTP server, so each
		// source can be told apart.
		shadowOf(game.app.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(png(4, 5)));
		// Only init runs, no login, and image requests are still answered.
		SocialGamingManager.init(module);
		SocialGamingManager.requestImage(module, "p1", 0, content.toString());
		GameHarness.idle();
		assertImage("p1", "0", 4, 5);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// Paths ending in .png get the image; any other path gets text that does not
				// decode.
				byte[] body = exchange.getRequestURI().getPath().endsWith(".png") ? png : "no image".getBytes();
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			SocialGamingManager.requestImage(module, "a1", 1, base + "a.png");
			SocialGamingManager.requestImage(module, "a2", 1, base + "a.txt");
			// Instead of idling, the test polls until three messages exist: p1 from the content
			// URI plus a1 and a2.
			GameHarness.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return game.messages().size() == 3;
				}
			});
		} finally {
			server.stop(0);
		}
		assertImage("a1", "1", 3, 2);
		// Undecodable data is reported with width and height -1 and no bytes.
		assertImage("a2", "1", -1, -1);
	}

	private void login() {
		SocialGamingManager.init(module);
		SocialGamingManager.login(module);
		GameHarness.idle();
	}

	/**
	 * Checks that the next started activity is the sign-in action, then answers it with RESULT_OK.
	 */
	private void signInResult() {
		IntentForResult started = shadowOf(game.app).getNextStartedActivityForResult();
		assertEquals(ACTION_SIGN_IN, started.intent.getAction());
		shadowOf(game.app).receiveResult(started.intent, Activity.RESULT_OK, started.intent);
		GameHarness.idle();
	}

	/**
	 * Checks the next started screen's action and request code, answers it with RESULT_CANCELED
	 * and no data, and returns its intent so callers can read extras such as the leaderboard id.
	 */
	private Intent screen(String action, int requestCode) {
		IntentForResult started = shadowOf(game.app).getNextStartedActivityForResult();
		assertEquals(action, started.intent.getAction());
		assertEquals(requestCode, started.requestCode);
		shadowOf(game.app).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		GameHarness.idle();
		return started.intent;
	}

	/**
	 * Runs one score request and returns the callbacks it produced; trace() clears the messages
	 * each time.
	 */
	private List<String> scores(int context, int timescope, boolean includePlayer) {
		SocialGamingManager.requestScores(module, "high", context, timescope, includePlayer);
		GameHarness.idle();
		return trace();
	}

	private static String last(List<String> list) {
		return list.get(list.size() - 1);
	}

	/**
	 * Finds the first message whose first string is the identifier and expects the strings
	 * [identifier, type, width, height]. A decoded image's first byte array must start with the
	 * PNG signature; with width -1, no bytes are expected.
	 */
	private void assertImage(String identifier, String type, int width, int height) {
		for (GameHarness.Message m : game.messages()) {
			if (m.strings.get(0).equals(identifier)) {
				assertEquals(Arrays.asList(identifier, type, "" + width, "" + height), m.strings);
				// ISO-8859-1 maps each byte to the char of the same value, so byte 0x89 becomes
				// char 0x89.
				assertEquals(width < 0 ? null : "\u0089PNG", m.bytes == null ? null : new String(m.bytes.get(0), 0, 4, StandardCharsets.ISO_8859_1));
				return;
			}
		}
		fail(identifier);
	}

	private static byte[] png(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Compresses an ARGB_8888 bitmap of the given size to PNG bytes; PNG is lossless, so the
		// quality value 100 has no effect.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** The callbacks to this test's module since the last call, as "METHOD [values]". */
	private List<String> trace() {
		List<String> result = new ArrayList<String>();
		for (GameHarness.Message m : game.messages()) {
			if (module.equals(m.module)) {
				// methodId indexes CallbackMethods, and substring(12) cuts the first 12 characters
				// of the constant's name, leaving the form used in the asserts, such as
				// LOGIN_FAILED.
				result.add(SocialGamingManager.CallbackMethods.values()[m.methodId].name().substring(12) + " " + m.strings);
			}
		}
		// Clearing drops every message, this module's and any other's, so the next trace() sees
		// only later callbacks.
		game.clear();
		return result;
	}
}
