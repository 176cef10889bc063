/*
 * Tests ExpansionFileManager against files created in the app's OBB folder, named
 * kind.version.package.obb. setUp adds an external storage dir, starts the game and empties the
 * OBB folder. It also clears the NativeCalls record, so each test sees only its own calls to
 * native code. tearDown restores SDK_INT and the log stream, which single tests overwrite through
 * reflection and ShadowLog.
 */
package com.hg.coreframework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;

import com.hg.GameHarness;
import com.hg.nativestandin.NativeCalls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ExpansionFileManagerTest {
	/**
	 * The form in which NativeCalls records the files-finished callback with no arguments.
	 */
	private static final String FIRED = "ExpansionFileManager.fireOnCheckExpansionFilesFinished[]";
	private final int sdk = Build.VERSION.SDK_INT;
	private GameHarness game;

	@Before
	public void setUp() {
		ShadowEnvironment.addExternalDir("sdcard");
		game = new GameHarness();
		for (File file : game.app.getObbDir().listFiles()) {
			file.delete();
		}
		NativeCalls.clear();
	}

	@After
	public void tearDown() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		ShadowLog.stream = null;
	}

	/**
	 * For example obb("main", 34) names main.34.com.hg.cloudsandsheep2free.obb in the OBB folder.
	 */
	private File obb(String kind, int version) {
		return new File(game.app.getObbDir(), kind + "." + version + ".com.hg.cloudsandsheep2free.obb");
	}

	private File touch(File file) throws Exception {
		// createNewFile returns false for an existing file, so a file left over from earlier fails
		// the test here.
		assertTrue(file.createNewFile());
		return file;
	}

	@Test
	public void initTakesInstalledVersionCode() throws Exception {
		// Although 30 is passed for both files, only files at version 34 count as valid, and both
		// main and patch must exist.
		ExpansionFileManager.init(true, "key", 30, 30);
		touch(obb("main", 34));
		assertFalse(ExpansionFileManager.areAllFilesValid());
		touch(obb("patch", 34));
		assertTrue(ExpansionFileManager.areAllFilesValid());
		assertFalse(ExpansionFileManager.doOriginObbFilesExist());
		touch(obb("patch", 30));
		assertTrue(ExpansionFileManager.doOriginObbFilesExist());
		// -1 marks the patch file as not used.
		ExpansionFileManager.init(30, -1);
		assertTrue(ExpansionFileManager.isMainObbFileUsed());
		assertFalse(ExpansionFileManager.isPatchObbFileUsed());
	}

	@Test
	public void filesInTheObbFolder() throws Exception {
		ExpansionFileManager.init(30, 30);
		assertTrue(ExpansionFileManager.hasWriteAccess());
		touch(new File(game.app.getObbDir(), "dummy"));
		// A stray file makes this call return false, and the test expects the call right after it
		// to return true again.
		assertFalse(ExpansionFileManager.hasWriteAccess());
		assertTrue(ExpansionFileManager.hasWriteAccess());
		touch(obb("main", 30));
		touch(obb("patch", 30));
		touch(obb("patch", 34));
		// main.30 is moved to version 34, while patch.30 stays because patch.34 already exists.
		assertTrue(ExpansionFileManager.renameOriginObbFiles());
		assertTrue(obb("main", 34).exists() && !obb("main", 30).exists() && obb("patch", 30).exists());
		assertTrue(ExpansionFileManager.areAllFilesValid());
		// Deletion removes every file in the folder, the stray dummy included.
		ExpansionFileManager.deleteExistingFiles();
		assertEquals(0, game.app.getObbDir().list().length);
	}

	@Test
	public void checkTellsTheGameWhenFilesAreReady() throws Exception {
		// With no files needed, the check reports completion to the game at once.
		ExpansionFileManager.init(-1, -1);
		ExpansionFileManager.checkExpansionFiles();
		assertEquals(Arrays.asList(FIRED), NativeCalls.calls());
		NativeCalls.clear();
		// A needed main file that is missing gives no callback, only a log line; once main.34
		// exists the next check fires.
		ExpansionFileManager.init(30, -1);
		ExpansionFileManager.checkExpansionFiles();
		assertEquals(Collections.emptyList(), NativeCalls.calls());
		assertTrue(ShadowLog.getLogsForTag(ExpansionFileManager.LOG_TAG).toString().contains("play_expansion missing"));
		touch(obb("main", 34));
		ExpansionFileManager.checkExpansionFiles();
		assertEquals(Arrays.asList(FIRED), NativeCalls.calls());
	}

	@Test
	public void unreadableFileWithPermissionDeniedBelowApi33() throws Exception {
		// SDK_INT is forced to 32 so the check takes the path that asks for READ_EXTERNAL_STORAGE.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
		ExpansionFileManager.init(30, -1);
		final File main = touch(obb("main", 34));
		// Root can read any file: the file goes after it was found, when the permission is checked.
		ShadowLog.stream = new PrintStream(new ByteArrayOutputStream() {
			public void write(byte[] b, int off, int len) {
				super.write(b, off, len);
				if (toString().contains("Checking permission")) {
					main.delete();
				}
			}
		});
		ExpansionFileManager.checkExpansionFiles();
		GameHarness.idle();
		// Accepting the dialog leads to the permission bridge activity being started.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		GameHarness.idle();
		PermissionBrigdeActivity bridge = Robolectric.buildActivity(PermissionBrigdeActivity.class,
				shadowOf(game.app).getNextStartedActivity()).setup().get();
		// This started intent is taken off the queue so the next lookup sees the activity started
		// after the denial.
		shadowOf(game.app).getNextStartedActivity();
		bridge.onRequestPermissionsResult(1, new String[] {"android.permission.READ_EXTERNAL_STORAGE"},
				new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(ExpansionFileNoReadPermissionActivity.class.getName(),
				shadowOf(game.app).getNextStartedActivity().getComponent().getClassName());
		// A denied permission must never report completion to the game.
		assertEquals(Collections.emptyList(), NativeCalls.calls());
	}
}
