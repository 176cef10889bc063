/*
 * Tests CloudStorageManager with CloudStorageBackendGooglePlay against the snapshot store in
 * PlayServicesStandIn: login, opening, saving, loading, deleting, conflict resolution, the
 * snapshot picker and cover images. Each test resets that store, makes a new GameHarness and
 * registers a module under a fresh name, so messages from earlier modules can be filtered out by
 * name. Manager calls post work that runs on GameHarness.idle. Results come back as harness
 * messages whose method id is a CallbackMethods ordinal and whose strings and bytes carry the
 * arguments; msgs and last pick them out for the current module.
 */
package com.hg.framework;

import static com.hg.framework.CloudStorageManager.CallbackMethods.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.android.gms.PlayServicesStandIn;
import com.google.android.gms.games.SnapshotsClient;
import com.hg.GameHarness;
import com.hg.framework.CloudStorageManager.CallbackMethods;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudStorageManagerTest {

	/**
	 * Shared across tests so each setUp registers a module under a name no earlier test used.
	 */
	private static int sModules;
	private GameHarness game;
	private String mod;

	@Before
	public void setUp() {
		PlayServicesStandIn.reset();
		game = new GameHarness();
		mod = "cloud" + (++sModules);
		HashMap<String, String> settings = new HashMap<String, String>();
		// setUp logs in straight after init, so each test starts signed in with one login success.
		settings.put("googleplay.request.cloud.api", "true");
		// Every message must carry this native object 7; msgs asserts it.
		CloudStorageManager.configure(7);
		assertTrue(CloudStorageManager.create(mod, CloudStorageBackendGooglePlay.class.getName(), settings));
		CloudStorageManager.init(mod);
		CloudStorageManager.login(mod);
		GameHarness.idle();
	}

	@Test
	public void loginThenSignedOutSnapshotCallsAskForLogin() {
		assertEquals(1, msgs(CALLBACK_ON_LOGIN_SUCCESS).size());
		assertTrue(CloudStorageManager.isCloudStorageAvailable(mod));
		// With sign-in failing, login starts an interactive sign-in activity; cancelling it
		// reports a login failure and marks storage unavailable.
		PlayServicesStandIn.setSignInFails(true);
		CloudStorageManager.login(mod);
		GameHarness.idle();
		IntentForResult signIn = shadowOf(game.app).getNextStartedActivityForResult();
		shadowOf(game.app).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
		GameHarness.idle();
		assertEquals(1, msgs(CALLBACK_ON_LOGIN_FAILURE).size());
		assertFalse(CloudStorageManager.isCloudStorageAvailable(mod));
		// While signed out, each of these four calls starts a sign-in activity instead of its
		// work, so four are counted and no snapshot reaches native code.
		CloudStorageManager.showSnapshots(mod, "Saves", true, true);
		CloudStorageManager.loadSnapshots(mod, true);
		CloudStorageManager.openSnapshot(mod, "slot", true);
		CloudStorageManager.deleteSnapshot(mod, "slot");
		GameHarness.idle();
		int asked = 0;
		for (IntentForResult i; (i = shadowOf(game.app).getNextStartedActivityForResult()) != null; asked++) {
			assertEquals(PlayServicesStandIn.ACTION_SIGN_IN, i.intent.getAction());
		}
		assertEquals(4, asked);
		assertTrue(msgs(CALLBACK_CREATE_NATIVE_SNAPSHOT).isEmpty());
	}

	@Test
	public void openCreateSaveAndReopen() throws Exception {
		open("slot", true);
		// A newly created snapshot is reported with an empty description and no data, and its open
		// success carries "1"; reopening an existing one carries "0".
		assertEquals(Arrays.asList("slot", ""), last(CALLBACK_CREATE_NATIVE_SNAPSHOT).strings.subList(0, 2));
		assertEquals(0, last(CALLBACK_CREATE_NATIVE_SNAPSHOT).bytes.get(0).length);
		assertEquals(Arrays.asList("slot", "1"), last(CALLBACK_ON_OPEN_SNAPSHOT_SUCCESS).strings);
		// The played time 90 is stored as 90000 and read back as "90" on reopen; the PNG bytes
		// become a cover 4 pixels wide.
		CloudStorageManager.saveSnapshot(mod, "slot", "Level 3", 90, png(), new byte[]{1, 2, 3});
		GameHarness.idle();
		assertEquals(Arrays.asList("slot"), last(CALLBACK_ON_SAVE_SNAPSHOT_SUCCESS).strings);
		assertArrayEquals(new byte[]{1, 2, 3}, PlayServicesStandIn.getSnapshotData("slot"));
		assertEquals(90000, PlayServicesStandIn.getSnapshotMetadata("slot").getPlayedTime());
		assertEquals(4, PlayServicesStandIn.getSnapshotCover("slot").getWidth());
		open("slot", false);
		GameHarness.Message snapshot = last(CALLBACK_CREATE_NATIVE_SNAPSHOT);
		assertEquals(Arrays.asList("slot", "Level 3", "90"), snapshot.strings.subList(0, 3));
		assertArrayEquals(new byte[]{1, 2, 3}, snapshot.bytes.get(0));
		assertEquals(Arrays.asList("slot", "0"), last(CALLBACK_ON_OPEN_SNAPSHOT_SUCCESS).strings);

		// older form: the cover comes from the files folder
		open("a/b", true);
		// For snapshot "a/b" the cover is read from "_snapshot_a_b.png" in the files folder,
		// written before the save without a cover argument.
		FileOutputStream out = new FileOutputStream(new File(game.app.getFilesDir(), "_snapshot_a_b.png"));
		out.write(png());
		out.close();
		CloudStorageManager.saveSnapshot(mod, "a/b", "Old", 5, new byte[]{4});
		GameHarness.idle();
		assertEquals(Arrays.asList("a/b"), last(CALLBACK_ON_SAVE_SNAPSHOT_SUCCESS).strings);
		assertEquals("Old", PlayServicesStandIn.getSnapshotMetadata("a/b").getDescription());
		assertEquals(4, PlayServicesStandIn.getSnapshotCover("a/b").getWidth());

		// Opening an unknown name without create fails and stores nothing.
		open("unknown", false);
		assertEquals(Arrays.asList("unknown"), last(CALLBACK_ON_OPEN_SNAPSHOT_FAILURE).strings);
		assertNull(PlayServicesStandIn.getSnapshotData("unknown"));
		game.clear();
		// a save is closed once committed: saving again without opening does nothing
		CloudStorageManager.saveSnapshot(mod, "a/b", "Again", 6, null, new byte[]{9});
		GameHarness.idle();
		assertTrue(game.messages().isEmpty());
		assertArrayEquals(new byte[]{4}, PlayServicesStandIn.getSnapshotData("a/b"));
	}

	@Test
	public void loadSnapshotsReportsNewerEntriesOnly() {
		// Played time 60000 is reported as "60", followed by the last-modified timestamp; a load
		// sends metadata only, so bytes is null.
		PlayServicesStandIn.addSnapshot("a", "A", 60000, new byte[]{1});
		PlayServicesStandIn.addSnapshot("b", "B", 0, null);
		load();
		assertEquals(Arrays.asList("a", "b"), last(CALLBACK_ON_LOAD_SNAPSHOTS_SUCCESS).strings);
		List<GameHarness.Message> snapshots = msgs(CALLBACK_CREATE_NATIVE_SNAPSHOT);
		assertEquals(2, snapshots.size());
		long modified = PlayServicesStandIn.getSnapshotMetadata("a").getLastModifiedTimestamp();
		assertEquals(Arrays.asList("a", "A", "60", "" + modified), snapshots.get(0).strings);
		assertNull(snapshots.get(0).bytes);
		game.clear();
		// Moving a's timestamp back by one means a is not newer than what was reported, so only
		// the re-added b ("B2") is sent again, while the success list still names both.
		PlayServicesStandIn.setSnapshotModified("a", modified - 1);
		PlayServicesStandIn.addSnapshot("b", "B2", 0, null);
		load();
		assertEquals(Arrays.asList("a", "b"), last(CALLBACK_ON_LOAD_SNAPSHOTS_SUCCESS).strings);
		snapshots = msgs(CALLBACK_CREATE_NATIVE_SNAPSHOT);
		assertEquals(1, snapshots.size());
		assertEquals(Arrays.asList("b", "B2"), snapshots.get(0).strings.subList(0, 2));
	}

	@Test
	public void deleteSnapshotRemovesTheName() {
		PlayServicesStandIn.addSnapshot("d", "D", 0, new byte[]{1});
		load();
		CloudStorageManager.deleteSnapshot(mod, "d");
		GameHarness.idle();
		assertEquals(Arrays.asList("d"), last(CALLBACK_ON_DELETE_SNAPSHOT_SUCCESS).strings);
		assertNull(PlayServicesStandIn.getSnapshotData("d"));
		load();
		// After the delete a load lists nothing, and deleting the same name again fails.
		assertTrue(last(CALLBACK_ON_LOAD_SNAPSHOTS_SUCCESS).strings.isEmpty());
		CloudStorageManager.deleteSnapshot(mod, "d");
		GameHarness.idle();
		assertEquals(Arrays.asList("d"), last(CALLBACK_ON_DELETE_SNAPSHOT_FAILURE).strings);
	}

	@Test
	public void conflictIsReportedAndResolved() {
		PlayServicesStandIn.addSnapshot("c", "Mine", 60000, new byte[]{1});
		// Changing the snapshot elsewhere after adding it makes the next open conflict.
		PlayServicesStandIn.changeSnapshotElsewhere("c", "Other", 120000, new byte[]{2});
		open("c", false);
		List<GameHarness.Message> all = game.messages();
		GameHarness.Message local = last(CALLBACK_CREATE_NATIVE_CONFLICT_DATA_LOCAL);
		GameHarness.Message remote = last(CALLBACK_CREATE_NATIVE_CONFLICT_DATA_REMOTE);
		GameHarness.Message conflict = last(CALLBACK_ON_OPEN_SNAPSHOT_CONFLICT);
		// Order matters: local data, then remote data, then the conflict notice, all sharing the
		// conflict id.
		assertTrue(all.indexOf(local) < all.indexOf(remote) && all.indexOf(remote) < all.indexOf(conflict));
		String id = conflict.strings.get(1);
		assertEquals(Arrays.asList("c", id), conflict.strings);
		assertEquals(Arrays.asList(id, "c", "Mine", "60"), local.strings.subList(0, 4));
		assertArrayEquals(new byte[]{1}, local.bytes.get(0));
		assertEquals(Arrays.asList(id, "c", "Other", "120"), remote.strings.subList(0, 4));
		assertArrayEquals(new byte[]{2}, remote.bytes.get(0));
		assertTrue(msgs(CALLBACK_ON_OPEN_SNAPSHOT_SUCCESS).isEmpty());
		// Resolving with that id writes the merged data and description and reports an open
		// success with "0".
		CloudStorageManager.resolveSnapshotConflict(mod, "c", id, "Merged", 200, new byte[]{3});
		GameHarness.idle();
		assertEquals(Arrays.asList("c", "0"), last(CALLBACK_ON_OPEN_SNAPSHOT_SUCCESS).strings);
		assertArrayEquals(new byte[]{3}, PlayServicesStandIn.getSnapshotData("c"));
		assertEquals("Merged", PlayServicesStandIn.getSnapshotMetadata("c").getDescription());

		// while creating: resolved with empty data, and the resolved snapshot is reported and kept
		// open under the game's name
		PlayServicesStandIn.addSnapshot("n", "Old", 8000, new byte[]{5, 5, 5});
		PlayServicesStandIn.changeSnapshotElsewhere("n", "Other", new byte[]{5});
		open("n", true);
		// The count is still 1 from the "c" conflict, so opening with create resolves its own
		// conflict without a conflict message.
		assertEquals(1, msgs(CALLBACK_ON_OPEN_SNAPSHOT_CONFLICT).size());
		assertEquals(Arrays.asList("n", "", "0"), last(CALLBACK_CREATE_NATIVE_SNAPSHOT).strings.subList(0, 3));
		assertEquals(0, last(CALLBACK_CREATE_NATIVE_SNAPSHOT).bytes.get(0).length);
		assertEquals(Arrays.asList("n", "1"), last(CALLBACK_ON_OPEN_SNAPSHOT_SUCCESS).strings);
		assertEquals(0, PlayServicesStandIn.getSnapshotData("n").length);
		assertFalse(PlayServicesStandIn.hasSnapshotConflict("n"));
		// The resolved snapshot stays open, so a save without reopening succeeds.
		CloudStorageManager.saveSnapshot(mod, "n", "New", 1, null, new byte[]{6});
		GameHarness.idle();
		assertEquals(Arrays.asList("n"), last(CALLBACK_ON_SAVE_SNAPSHOT_SUCCESS).strings);
		assertArrayEquals(new byte[]{6}, PlayServicesStandIn.getSnapshotData("n"));
	}

	@Test
	public void conflictChangedAgainBeforeResolvingCanStillBeResolved() {
		PlayServicesStandIn.addSnapshot("c", "Mine", 0, new byte[]{1});
		PlayServicesStandIn.changeSnapshotElsewhere("c", "First", new byte[]{2});
		open("c", false);
		String first = last(CALLBACK_ON_OPEN_SNAPSHOT_CONFLICT).strings.get(1);
		// A second remote change before resolving makes the first resolution raise a fresh
		// conflict with a new id and the latest remote data; only resolving with that new id
		// succeeds.
		PlayServicesStandIn.changeSnapshotElsewhere("c", "Second", new byte[]{3});
		CloudStorageManager.resolveSnapshotConflict(mod, "c", first, "Merged", 1, new byte[]{4});
		GameHarness.idle();
		String second = last(CALLBACK_ON_OPEN_SNAPSHOT_CONFLICT).strings.get(1);
		assertNotEquals(first, second);
		assertEquals("Second", last(CALLBACK_CREATE_NATIVE_CONFLICT_DATA_REMOTE).strings.get(2));
		CloudStorageManager.resolveSnapshotConflict(mod, "c", second, "Merged", 1, new byte[]{4});
		GameHarness.idle();
		assertEquals(Arrays.asList("c", "0"), last(CALLBACK_ON_OPEN_SNAPSHOT_SUCCESS).strings);
		assertArrayEquals(new byte[]{4}, PlayServicesStandIn.getSnapshotData("c"));
	}

	@Test
	public void showSnapshotsAndSelection() {
		PlayServicesStandIn.addSnapshot("s", "Saved", 30000, new byte[]{1});
		CloudStorageManager.showSnapshots(mod, "Saves", true, false);
		GameHarness.idle();
		// The picker is started for a result; its request code is fed to the app's
		// onActivityResult to play cancel and then selection.
		IntentForResult shown = shadowOf(game.app).getNextStartedActivityForResult();
		assertEquals(PlayServicesStandIn.ACTION_SELECT_SNAPSHOT, shown.intent.getAction());
		assertEquals("Saves", shown.intent.getStringExtra(PlayServicesStandIn.EXTRA_TITLE));
		// Cancelling only reports the UI closed, with no snapshot.
		game.app.onActivityResult(shown.requestCode, Activity.RESULT_CANCELED, null);
		assertEquals(1, msgs(CALLBACK_ON_SNAPSHOT_UI_CLOSED).size());
		assertTrue(msgs(CALLBACK_CREATE_NATIVE_SNAPSHOT).isEmpty());
		// A selection carries the chosen metadata under EXTRA_SNAPSHOT_METADATA; the snapshot is
		// reported, then selected with "0".
		Intent chosen = new Intent().putExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA, PlayServicesStandIn.getSnapshotMetadata("s"));
		game.app.onActivityResult(shown.requestCode, Activity.RESULT_OK, chosen);
		assertEquals(2, msgs(CALLBACK_ON_SNAPSHOT_UI_CLOSED).size());
		assertEquals(Arrays.asList("s", "Saved", "30"), last(CALLBACK_CREATE_NATIVE_SNAPSHOT).strings.subList(0, 3));
		assertEquals(Arrays.asList("s", "0"), last(CALLBACK_ON_SNAPSHOT_SELECTED).strings);
	}

	@Test
	public void requestCoverImageSendsPngOrNothing() {
		// p has a 4x4 cover and q none; each request sends one message, PNG bytes for p (checked
		// by their four signature bytes) and only the name for q.
		PlayServicesStandIn.addSnapshot("p", "P", 0, null, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		PlayServicesStandIn.addSnapshot("q", "Q", 0, null);
		load();
		CloudStorageManager.requestCoverImage(mod, "p");
		CloudStorageManager.requestCoverImage(mod, "q");
		GameHarness.idle();
		List<GameHarness.Message> covers = msgs(CALLBACK_CREATE_NATIVE_COVER_IMAGE);
		assertEquals(2, covers.size());
		for (GameHarness.Message cover : covers) {
			if (cover.strings.get(0).equals("p")) {
				assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(cover.bytes.get(0), 4));
			} else {
				assertEquals(Arrays.asList("q"), cover.strings);
				assertNull(cover.bytes);
			}
		}
	}

	@Test
	public void unknownBackendOrDisposedModuleIsIgnored() {
		// With an unknown backend, create fails and calls on that name do nothing.
		assertFalse(CloudStorageManager.create("x" + mod, "com.hg.framework.NoSuchBackend", new HashMap<String, String>()));
		assertFalse(CloudStorageManager.isCloudStorageAvailable("x" + mod));
		CloudStorageManager.openSnapshot("x" + mod, "slot", true);
		CloudStorageManager.dispose(mod);
		GameHarness.idle();
		assertFalse(CloudStorageManager.isCloudStorageAvailable(mod));
		game.clear();
		String disposed = mod;
		// A new name makes msgs select only the replacement module's messages.
		mod = "y" + mod;
		CloudStorageManager.create(mod, CloudStorageBackendGooglePlay.class.getName(), new HashMap<String, String>());
		CloudStorageManager.init(mod);
		CloudStorageManager.login(mod);
		GameHarness.idle();
		assertEquals(1, msgs(CALLBACK_ON_LOGIN_SUCCESS).size());
		// the disposed backend no longer hears the shared sign-in
		for (GameHarness.Message m : game.messages()) {
			assertNotEquals(disposed, m.module);
		}
	}

	/**
	 * Clears earlier messages so msgs and last see only this load's results.
	 */
	private void load() {
		game.clear();
		CloudStorageManager.loadSnapshots(mod, false);
		GameHarness.idle();
	}

	/**
	 * Encodes a 4x4 bitmap as PNG, so stored covers have width 4.
	 */
	private byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private void open(String name, boolean create) {
		CloudStorageManager.openSnapshot(mod, name, create);
		GameHarness.idle();
	}

	/**
	 * Latest message for the method on this module; fails with the method's name if none came.
	 */
	private GameHarness.Message last(CallbackMethods method) {
		List<GameHarness.Message> list = msgs(method);
		assertFalse(method + " missing", list.isEmpty());
		return list.get(list.size() - 1);
	}

	/**
	 * Selects by CallbackMethods ordinal and keeps the current module's messages, asserting native
	 * object 7 on every message of that id.
	 */
	private List<GameHarness.Message> msgs(CallbackMethods method) {
		List<GameHarness.Message> list = new ArrayList<GameHarness.Message>();
		for (GameHarness.Message m : game.messages(method.ordinal())) {
			assertEquals(7, m.nativeObject);
			if (mod.equals(m.module)) {
				list.add(m);
			}
		}
		return list;
	}
}
