/*
 * Checks that a refused licence check sends the player to the app's store page as a view intent,
 * finishes the activity and makes no native calls.
 */
package com.hg.coreframework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.hg.GameHarness;
import com.hg.nativestandin.NativeCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GamePassManagerTest {

	@Test
	public void refusedLicenceSendsPaywallAndFinishes() {
		GameHarness game = new GameHarness();
		GamePassManager.init("key", new byte[] {1, 2});
		// The test expects this check to be refused with the key and bytes given to init, so the
		// next started activity must be the paywall view intent.
		GamePassManager.checkLicense();
		Intent paywall = shadowOf(game.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, paywall.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.hg.cloudsandsheep2free", paywall.getDataString());
		assertTrue(game.app.isFinishing());
		assertTrue(NativeCalls.calls().isEmpty());
	}
}
