/*
 * Exercises PermissionManager under Robolectric. Permissions that are already granted are answered
 * at once through the callback. The rest are handed to PermissionBrigdeActivity, which asks the
 * system and reports back by permission name. Results collect in a sorted map keyed by callback id
 * plus the permission's short name, so assertions compare one stable string. Each test builds a
 * fresh GameHarness and grants the camera permission first.
 */
package com.hg.coreframework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.hg.GameHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
	private static final String CAM = "android.permission.CAMERA", MIC = "android.permission.RECORD_AUDIO",
			LOC = "android.permission.ACCESS_FINE_LOCATION";
	private GameHarness game;
	private final TreeMap<String, Boolean> results = new TreeMap<String, Boolean>();
	private final IPermissionCallback callback = new IPermissionCallback() {
		public void handle(int callbackId, String[] permissions, boolean[] result) {
			for (int i = 0; i < permissions.length; i++) {
				// substring(19) drops the 19-character "android.permission." prefix, so CAMERA
				// answered under id 1 is stored as "1CAMERA"; the TreeMap keeps keys sorted, which
				// makes toString comparable.
				results.put(callbackId + permissions[i].substring(19), result[i]);
			}
		}
	};

	@Before
	public void setUp() {
		game = new GameHarness();
		shadowOf(game.app.getApplication()).grantPermissions(CAM);
	}

	private PermissionBrigdeActivity bridge() {
		Intent intent = shadowOf(game.app).getNextStartedActivity();
		assertEquals(PermissionBrigdeActivity.class.getName(), intent.getComponent().getClassName());
		// The bridge is built from the intent the manager started; once set up it starts the
		// system permission request, which the next line checks.
		PermissionBrigdeActivity bridge = Robolectric.buildActivity(PermissionBrigdeActivity.class, intent).setup().get();
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(game.app).getNextStartedActivity().getAction());
		return bridge;
	}

	@Test
	public void grantedPermissionsAnswerAtOnce() {
		assertFalse(PermissionManager.checkPermission(MIC));
		assertTrue(PermissionManager.checkPermission(CAM));
		PermissionManager.requestPermissions(1, callback, new String[] {CAM});
		assertEquals("{1CAMERA=true}", results.toString());
		assertNull(shadowOf(game.app).getNextStartedActivity());
	}

	@Test
	public void bridgeAsksForTheRestAndAnswersByName() {
		PermissionManager.requestPermissions(2, callback, new String[] {CAM, MIC, LOC});
		PermissionBrigdeActivity bridge = bridge();
		ShadowActivity.PermissionsRequest asked = shadowOf(bridge).getLastRequestedPermission();
		// The camera was granted in setUp, so only the microphone and location go to the system,
		// in request order.
		assertArrayEquals(new String[] {MIC, LOC}, asked.requestedPermissions);
		// The answer comes in a different order than asked; results still match by name, and
		// CAMERA is reported true from the earlier grant.
		bridge.onRequestPermissionsResult(asked.requestCode, new String[] {LOC, MIC},
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
		assertEquals("{2ACCESS_FINE_LOCATION=true, 2CAMERA=true, 2RECORD_AUDIO=false}", results.toString());
		assertTrue(bridge.isFinishing());
	}

	@Test
	public void pendingCallbackIdIsRefusedAndEmptyAnswerDenies() {
		PermissionManager.requestPermissions(7, callback, new String[] {MIC});
		PermissionBrigdeActivity bridge = bridge();
		// Reusing id 7 while its first request is pending starts no new activity.
		PermissionManager.requestPermissions(7, callback, new String[] {LOC});
		assertNull(shadowOf(game.app).getNextStartedActivity());
		// An empty answer leaves the pending permission under id 7 denied.
		bridge.onRequestPermissionsResult(1, new String[0], new int[0]);
		assertEquals("{7RECORD_AUDIO=false}", results.toString());
	}

	@Test
	public void explanationDialogOkMakesTheRequest() {
		PermissionManager.requestPermissionsWithExplanation(game.app, 4, callback, new String[] {MIC},
				R.string.T_ANDROIDM_PERMISSION_OBB_READ);
		// The explanation dialog is shown through the main looper, so it only appears after
		// idling, and no request starts until OK is pressed.
		GameHarness.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.app.getString(R.string.T_ANDROIDM_PERMISSION_EXPLANATION_TITLE), shadowOf(dialog).getTitle());
		assertEquals(game.app.getString(R.string.T_ANDROIDM_PERMISSION_OBB_READ), shadowOf(dialog).getMessage());
		assertFalse(shadowOf(dialog).isCancelable());
		assertNull(shadowOf(game.app).getNextStartedActivity());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		GameHarness.idle();
		assertArrayEquals(new String[] {MIC}, shadowOf(bridge()).getLastRequestedPermission().requestedPermissions);
	}
}
