/*
 * Drives InterstitialManager and its UnityAds backend, reading the native callbacks they make from
 * NativeCalls as strings such as "InterstitialManager.onLoadSuccess[video]". Each test builds a
 * GameHarness and clears that record first. GameHarness.idle runs posted main-thread work so
 * callbacks become visible. The backend is set up from a property map holding a game id, an item
 * id and a rewarded value.
 */
package com.hg.coreframework.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hg.GameHarness;
import com.hg.interstitials.UnityAds;
import com.hg.nativestandin.NativeCalls;
import com.unity3d.ads.UnityAds.UnityAdsInitializationError;
import com.unity3d.ads.UnityAds.UnityAdsLoadError;
import com.unity3d.ads.UnityAds.UnityAdsShowCompletionState;
import com.unity3d.ads.UnityAds.UnityAdsShowError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialManagerTest {

	private static final String BACKEND = "com.hg.interstitials.UnityAds";

	@Before
	public void setUp() {
		new GameHarness();
		NativeCalls.clear();
	}

	@Test
	public void unityAdsRequestAndShow() {
		assertTrue(InterstitialManager.create(BACKEND, properties("1234", "video")));
		// The first request only leads to onInitComplete, with no load; the second request
		// produces the onLoadSuccess seen in the final list.
		InterstitialManager.requestInterstitial();
		GameHarness.idle();
		assertEquals("[InterstitialManager.onInitComplete[]]", NativeCalls.calls().toString());
		InterstitialManager.requestInterstitial();
		GameHarness.idle();
		assertTrue(InterstitialManager.isInterstitialReady());
		InterstitialManager.showInterstitial();
		GameHarness.idle();
		// Two shows give one start and completion pair; the completion carries the rewarded
		// property "5", and nothing is ready afterwards.
		InterstitialManager.showInterstitial();
		GameHarness.idle();
		assertEquals(Arrays.asList("InterstitialManager.onInitComplete[]", "InterstitialManager.onLoadSuccess[video]",
				"InterstitialManager.onShowStart[video]", "InterstitialManager.onShowComplete[video, 5]"), NativeCalls.calls());
		assertFalse(InterstitialManager.isInterstitialReady());
	}

	@Test
	public void missingIdFailsAndDropsBackend() {
		assertTrue(InterstitialManager.create(BACKEND, properties("1234", "video")));
		GameHarness.idle();
		InterstitialManager.requestInterstitial();
		GameHarness.idle();
		assertTrue(InterstitialManager.isInterstitialReady());
		// A missing game id makes create fail and also drops the backend that was ready; after
		// both failures, requests make no native calls.
		assertFalse(InterstitialManager.create(BACKEND, properties(null, "video")));
		assertFalse(InterstitialManager.isInterstitialReady());
		assertFalse(InterstitialManager.create(BACKEND, properties("1234", null)));
		NativeCalls.clear();
		InterstitialManager.requestInterstitial();
		GameHarness.idle();
		assertEquals(0, NativeCalls.calls().size());
	}

	@Test
	public void sdkErrorsMapToInterstitialErrors() {
		UnityAds ads = new UnityAds(properties("1234", "video"));
		GameHarness.idle();
		NativeCalls.clear();
		List<Integer> errors = new ArrayList<Integer>();
		for (UnityAdsInitializationError error : UnityAdsInitializationError.values()) {
			ads.onInitializationFailed(error, "m");
		}
		for (UnityAdsLoadError error : UnityAdsLoadError.values()) {
			ads.onUnityAdsFailedToLoad("video", error, "m");
		}
		for (UnityAdsShowError error : UnityAdsShowError.values()) {
			ads.onUnityAdsShowFailure("video", error, "m");
		}
		for (String call : NativeCalls.calls()) {
			// Splitting on brackets, commas and spaces leaves each argument as a piece; the
			// second-to-last piece is taken as the mapped error code.
			String[] values = call.split("[\\[\\], ]+");
			errors.add(Integer.valueOf(values[values.length - 2]));
		}
		// Sixteen codes, one per SDK error value: the init errors, then load, then show, each in
		// enum order.
		assertEquals(Arrays.asList(0, 1, 6, 4, 0, 1, 3, 0, 4, 4, 0, 1, 2, 5, 0, 0), errors);
		NativeCalls.clear();
		ads.onUnityAdsShowComplete("video", UnityAdsShowCompletionState.SKIPPED);
		// A completion for another placement is ignored, and a skipped show reports 0 instead of
		// the rewarded value.
		ads.onUnityAdsShowComplete("other", UnityAdsShowCompletionState.COMPLETED);
		assertEquals("[InterstitialManager.onShowComplete[video, 0]]", NativeCalls.calls().toString());
	}

	/**
	 * A null argument is put as a null value, which create rejects.
	 */
	private static HashMap<String, String> properties(String gameId, String itemId) {
		HashMap<String, String> properties = new HashMap<String, String>();
		properties.put("interstitialmanager.game.id", gameId);
		properties.put("interstitialmanager.item.id", itemId);
		properties.put("interstitialmanager.item.rewarded", "5");
		return properties;
	}
}
