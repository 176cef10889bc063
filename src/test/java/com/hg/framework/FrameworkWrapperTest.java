/*
 * Exercises FrameworkWrapper's static entry points inside the GameHarness activity: system
 * dialogs, toasts, HTTP GET, scheduled notifications, sharing, saving to the gallery, runtime
 * permissions, opening URLs, vibration, device information, typed property lookup and logging.
 * Answers for native code are read as harness messages grouped by method id, where the id is the
 * second argument of calls such as displaySystemDialog. Helpers idle the main looper before
 * reading dialogs. Started activities are answered through the shadow activity's receiveResult.
 */
package com.hg.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.hg.GameHarness;
import com.hg.android.cocos2dx.Application;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FrameworkWrapperTest {

	private static final String CAM = Manifest.permission.CAMERA;

	private GameHarness game;
	private Application app;
	private ShadowActivity shadowApp;

	@Before
	public void setUp() {
		game = new GameHarness();
		app = game.app;
		shadowApp = shadowOf(app);
	}

	/**
	 * Joins the string lists of all messages with this id, so two answers read as "[1][0]".
	 */
	private String got(int methodId) {
		String result = "";
		for (GameHarness.Message message : game.messages(methodId)) {
			result += message.strings;
		}
		return result;
	}

	/**
	 * Dialogs are posted to the main thread, so the looper is idled before taking the latest one.
	 */
	private AlertDialog dialog() {
		GameHarness.idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private void click(int button) {
		dialog().getButton(button).performClick();
		GameHarness.idle();
	}

	private String describe(AlertDialog dialog) {
		ShadowAlertDialog shadow = shadowOf(dialog);
		return shadow.getTitle() + "|" + shadow.getMessage() + "|" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()
				+ "|" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText();
	}

	@Test
	public void systemDialogReportsButtons() {
		FrameworkWrapper.displaySystemDialog(1, 1, "Title", "Sure?", "Yes", "No");
		assertEquals("Title|Sure?|Yes|No", describe(dialog()));
		click(AlertDialog.BUTTON_POSITIVE);
		FrameworkWrapper.displaySystemDialog(1, 1, "Title", "Sure?", "Yes", "No");
		click(AlertDialog.BUTTON_NEGATIVE);
		// Positive reports 1 and negative 0, each as its own message under id 1.
		assertEquals("[1][0]", got(1));
	}

	@Test
	public void systemDialogCancelDependsOnCancelButton() {
		FrameworkWrapper.displaySystemDialog(1, 2, "T", "M", "Ok", "No");
		// Cancel reports 0 when a cancel button exists and 1 when it is null; the third dialog,
		// whose first argument is 0, sends nothing even on OK, leaving two messages.
		dialog().cancel();
		FrameworkWrapper.displaySystemDialog(1, 3, "T", "M", "Ok", null);
		dialog().cancel();
		FrameworkWrapper.displaySystemDialog(0, 4, "T", "M", "Ok", null);
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("[0]", got(2));
		assertEquals("[1]", got(3));
		assertEquals(2, game.messages().size());
	}

	@Test
	public void toastKeepsLengthsAndSplitsMilliseconds() {
		// Pairs of requested length and expected Toast duration: 0 and 1 pass through as the
		// length constants, while millisecond values give 0 up to 2000 and 1 above.
		int[][] cases = { { 0, 0 }, { 1, 1 }, { 2000, 0 }, { 2001, 1 } };
		for (int[] c : cases) {
			FrameworkWrapper.displayToast("hi" + c[0], c[0]);
			GameHarness.idle();
			assertEquals("hi" + c[0], ShadowToast.getTextOfLatestToast());
			assertEquals(c[1], ShadowToast.getLatestToast().getDuration());
		}
	}

	private HttpServer serve() throws IOException {
		// Port 0 lets the system pick a free port; /ok answers 201 with the five-byte body
		// "hello", and other paths get the server's not-found answer.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ok", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(201, 5);
				exchange.getResponseBody().write("hello".getBytes());
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private void awaitMessages(final int count) throws Exception {
		// The request answers asynchronously, so the test polls until enough messages have
		// arrived.
		GameHarness.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return game.messages().size() >= count;
			}
		});
	}

	@Test
	public void httpGetGivesStatusAndBody() throws Exception {
		HttpServer server = serve();
		// The URL has no scheme and still reaches the server; the status is the only string and
		// the body the first byte array.
		FrameworkWrapper.httpGetRequest(1, 1, "127.0.0.1:" + server.getAddress().getPort() + "/ok");
		awaitMessages(1);
		server.stop(0);
		GameHarness.Message message = game.messages().get(0);
		assertEquals("[201]", message.strings.toString());
		assertEquals("hello", new String(message.bytes.get(0)));
	}

	@Test
	public void httpGetFailureGivesStatusZeroWithoutBody() throws Exception {
		HttpServer server = serve();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		// Both a not-found path and a request to the stopped server report status 0 with null
		// bytes.
		FrameworkWrapper.httpGetRequest(1, 1, url + "/missing");
		awaitMessages(1);
		server.stop(0);
		FrameworkWrapper.httpGetRequest(1, 2, url + "/ok");
		awaitMessages(2);
		assertEquals("[0][0]", got(1) + got(2));
		assertNull(game.messages().get(0).bytes);
		assertNull(game.messages().get(1).bytes);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Ids of scheduled notifications, kept in the activity's preferences as a ";"-terminated list.
	 */
	private String alarmPreference() {
		return app.getPreferences(Context.MODE_PRIVATE).getString("alarm", null);
	}

	@Test
	public void scheduledNotificationIsPostedAndOpensWithPayload() {
		FrameworkWrapper.scheduleNotification("Title", "Msg", null, null, false, 60, "payload");
		GameHarness.idle();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(NotificationReceiver.class.getName(), fired.getComponent().getClassName());
		// The alarm's notification id is recorded in the preference with a trailing ";".
		assertEquals(fired.getIntExtra(FrameworkWrapper.EXTRA_NOTIFICATION_ID, 0) + ";", alarmPreference());
		assertFalse(FrameworkWrapper.hasPendingNotification());
		// The notification read below is the one this alarm posts.
		alarms().fireAlarm(alarm);
		// a later notification keeps its own payload
		FrameworkWrapper.scheduleNotification("Title", "Later", null, null, false, 120, "later");
		GameHarness.idle();
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertEquals("Msg", notification.extras.getString(Notification.EXTRA_TEXT));
		// Delivering the notification's content intent as a new intent makes its payload pending
		// for native code.
		game.controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
		assertTrue(FrameworkWrapper.hasPendingNotification());
		assertEquals("payload", FrameworkWrapper.getNotificationData());
	}

	@Test
	public void removeAllNotificationsCancelsEveryAlarm() {
		FrameworkWrapper.scheduleNotification("T", "One", null, null, false, 60, null);
		FrameworkWrapper.scheduleNotification("T", "Two", null, null, true, 90, null);
		GameHarness.idle();
		assertEquals(2, alarms().getScheduledAlarms().size());
		// Cancels both alarms, including the one scheduled with the true flag, and empties the
		// preference list.
		FrameworkWrapper.removeAllNotifications();
		GameHarness.idle();
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertEquals("", alarmPreference());
	}

	private Intent sharedIntent() {
		// Peeks without consuming, so chooserReturns can still take the same started activity.
		ShadowActivity.IntentForResult started = shadowApp.peekNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
		return started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private void chooserReturns(int resultCode) {
		shadowApp.receiveResult(shadowApp.getNextStartedActivityForResult().intent, resultCode, null);
	}

	@Test
	public void shareTextStartsChooserAndReportsOutcome() {
		FrameworkWrapper.share(1, 1, "Subject", "Text", null);
		Intent shared = sharedIntent();
		assertEquals("text/plain", shared.getType());
		assertEquals("Text", shared.getStringExtra(Intent.EXTRA_TEXT));
		chooserReturns(Activity.RESULT_OK);
		assertEquals("[1]", got(1));
		// With no subject, text or image, share starts nothing.
		FrameworkWrapper.share(1, 2, null, null, null);
		assertNull(shadowApp.getNextStartedActivityForResult());
	}

	@Test
	public void shareImageSendsTemporaryCopyThroughFileProvider() throws Exception {
		File source = new File(app.getFilesDir(), "shot.png");
		FileOutputStream out = new FileOutputStream(source);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		// The image is copied into the cache's hgutil_shared folder and shared through the app's
		// FileProvider authority; a cancelled chooser reports 0 and deletes the copy.
		FrameworkWrapper.share(1, 1, null, null, source.getPath());
		Intent shared = sharedIntent();
		assertEquals("content://com.hg.cloudsandsheep2free.fileprovider/hgutil_shared/shot.png",
				shared.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		File copy = new File(app.getCacheDir(), "hgutil_shared/shot.png");
		assertEquals(3, copy.length());
		chooserReturns(Activity.RESULT_CANCELED);
		assertEquals("[0]", got(1));
		assertFalse(copy.exists());
	}

	/**
	 * Runs on API 35, where the MediaStore RELATIVE_PATH column exists.
	 */
	@Test
	@Config(sdk = 35)
	public void saveToGalleryStoresBytesInMediaStore() {
		Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		// Captures what is written to the first inserted image row.
		shadowOf(app.getContentResolver()).registerOutputStream(uri, stored);
		FrameworkWrapper.saveToGallery(1, 1, new byte[] { 4, 5 }, "/shots", "a.png", "Album");
		// Null and empty bytes add no message; the only answer is success 1 with the media path,
		// and the stream holds just {4, 5}.
		FrameworkWrapper.saveToGallery(1, 2, null, "shots", "b.png", "Album");
		FrameworkWrapper.saveToGallery(1, 2, new byte[0], "shots", "c.png", "Album");
		assertEquals("[1, /external/images/media/1]", got(1) + got(2));
		assertArrayEquals(new byte[] { 4, 5 }, stored.toByteArray());
		Cursor cursor = app.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.RELATIVE_PATH }, null, null, null);
		cursor.moveToFirst();
		assertEquals("Pictures/HandyGames/shots", cursor.getString(0));
	}

	private void answerPermission(int result) {
		// Builds the result the system permission activity returns, with names and grant codes as
		// extras.
		Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { CAM })
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result });
		shadowApp.receiveResult(shadowApp.getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
		GameHarness.idle();
	}

	@Test
	public void permissionGrantedAtOnceOrAfterAsking() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// Already granted: answered at once with the name and 1, without a permission request.
		FrameworkWrapper.requestPermission(1, 1, Manifest.permission.RECORD_AUDIO, "why");
		assertEquals("[android.permission.RECORD_AUDIO, 1]", got(1));
		assertNull(shadowApp.getLastRequestedPermission());
		FrameworkWrapper.requestPermission(1, 2, CAM, "why");
		answerPermission(PackageManager.PERMISSION_GRANTED);
		assertEquals("[android.permission.CAMERA, 1]", got(2));
	}

	@Test
	public void deniedPermissionShowsExplanationThatRetries() {
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAM, true);
		FrameworkWrapper.requestPermission(1, 1, CAM, "why");
		// A denial with the rationale flag set shows the explanation dialog; Retry asks again, and
		// the negative button accepts the second denial, reporting 0.
		answerPermission(PackageManager.PERMISSION_DENIED);
		assertEquals("Permission needed|why|Retry|I'm sure", describe(dialog()));
		click(AlertDialog.BUTTON_POSITIVE);
		answerPermission(PackageManager.PERMISSION_DENIED);
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("[android.permission.CAMERA, 0]", got(1));
	}

	@Test
	public void deniedPermissionWithoutExplanationIsFinal() {
		FrameworkWrapper.requestPermission(1, 1, CAM, "why");
		answerPermission(PackageManager.PERMISSION_DENIED);
		// The flag is set only after the first denial, and the second request has an empty
		// explanation, so neither shows a dialog.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAM, true);
		FrameworkWrapper.requestPermission(1, 2, CAM, "");
		answerPermission(PackageManager.PERMISSION_DENIED);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("[android.permission.CAMERA, 0]", got(1));
		assertEquals("[android.permission.CAMERA, 0]", got(2));
		FrameworkWrapper.requestPermission(1, 3, CAM, "why");
		// A cancelled request with no result data reports a null name with 0.
		shadowApp.receiveResult(shadowApp.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		GameHarness.idle();
		assertEquals("[null, 0]", got(3));
	}

	/**
	 * Makes the package manager resolve a view intent for this URL to the named activity.
	 */
	private void resolveViewTo(String url, String activityName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.example.browser";
		info.activityInfo.name = activityName;
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
	}

	@Test
	public void openUrlStartsResolvingApp() {
		resolveViewTo("https://example.com/", "com.example.browser.Browser");
		FrameworkWrapper.openURL("https://example.com/");
		GameHarness.idle();
		assertEquals("https://example.com/", shadowApp.getNextStartedActivity().getDataString());
		FrameworkWrapper.openRateMe(null);
		// With a null argument, openRateMe opens the market details page for the app's own
		// package.
		assertEquals("market://details?id=com.hg.cloudsandsheep2free", shadowApp.getNextStartedActivity().getDataString());
	}

	@Test
	public void openUrlWithoutRealAppShowsWebView() {
		// An URL that resolves only to the ...BrowserStub activity is handled like an unresolved
		// one: it loads in a WebView dialog and no activity starts.
		resolveViewTo("https://stub.example/", "com.example.browser.BrowserStub");
		for (String url : new String[] { "https://example.com/", "https://stub.example/" }) {
			FrameworkWrapper.openURL(url);
			WebView view = (WebView) shadowOf(dialog()).getView();
			assertEquals(url, shadowOf(view).getLastLoadedUrl());
		}
		assertNull(shadowApp.getNextStartedActivity());
	}

	@Test
	public void vibrationCheckedOnce() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.VIBRATE);
		// 0.25 becomes a 250 ms vibration.
		FrameworkWrapper.vibrate(0.25f);
		assertEquals(250, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// Support stays true after VIBRATE is denied, so it is not checked again.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.VIBRATE);
		assertTrue(FrameworkWrapper.isVibraSupported());
	}

	@Test
	public void deviceInformation() {
		FrameworkWrapper.setKeepScreenOn(true);
		GameHarness.idle();
		assertTrue(app.getLayout().getKeepScreenOn());
		// The ID is stored under UniqueIdent in the "options" preferences and returned unchanged
		// on later calls.
		String id = FrameworkWrapper.getUniqueInstallationID();
		assertEquals(id, app.getSharedPreferences("options", Context.MODE_PRIVATE).getString("UniqueIdent", null));
		assertEquals(id, FrameworkWrapper.getUniqueInstallationID());
		assertEquals("1.4.7", FrameworkWrapper.getVersionNumber());
		// Java's legacy "in" code for Indonesian is reported as "id".
		Locale.setDefault(new Locale("in", "ID"));
		assertEquals("id_ID", FrameworkWrapper.getCurrentLocale());
		Locale.setDefault(Locale.US);
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// 86400000 ms is one day after the epoch, formatted as a short US date in UTC.
		assertEquals("1/2/70", FrameworkWrapper.formatTimestampToLocalizedDate(Long.valueOf(86400000L)));
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.totalMem = 3000000000L;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		assertEquals(3000000000L, FrameworkWrapper.getMemorySize());
	}

	@Test
	public void propertiesFallBackToDefaults() {
		// Parsing as traced below: "12a" is no integer, long or float, so those lookups return the
		// default; "TRUE" reads as true; a present non-true string such as "12a" gives false, not
		// the default.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("n", "12");
		map.put("bad", "12a");
		map.put("f", "1.5");
		map.put("b", "TRUE");
		assertEquals("x", FrameworkWrapper.getStringProperty("none", map, "x"));
		assertEquals(12, FrameworkWrapper.getIntegerProperty("n", map, 7));
		assertEquals(7, FrameworkWrapper.getIntegerProperty("bad", map, 7));
		assertEquals(7, FrameworkWrapper.getIntegerProperty("none", map, 7));
		assertEquals(12L, FrameworkWrapper.getLongProperty("n", map, 7L));
		assertEquals(7L, FrameworkWrapper.getLongProperty("bad", map, 7L));
		assertEquals(1.5f, FrameworkWrapper.getFloatProperty("f", map, 2f), 0f);
		assertEquals(2f, FrameworkWrapper.getFloatProperty("bad", map, 2f), 0f);
		assertTrue(FrameworkWrapper.getBooleanProperty("b", map, false));
		assertTrue(FrameworkWrapper.getBooleanProperty("none", map, true));
		assertFalse(FrameworkWrapper.getBooleanProperty("bad", map, true));
	}

	@Test
	public void logLevelsReachAndroidLog() {
		ShadowLog.clear();
		FrameworkWrapper.logVerbose("v");
		FrameworkWrapper.logDebug("d");
		FrameworkWrapper.logInfo("i");
		FrameworkWrapper.logWarning("w");
		FrameworkWrapper.logError("e");
		String logged = "";
		// Items arrive in call order; type is the android.util.Log priority, 2 for verbose through
		// 6 for error.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(FrameworkWrapperPlatform.LOG_TAG)) {
			logged += item.type + item.msg;
		}
		assertEquals("2v3d4i5w6e", logged);
	}
}
