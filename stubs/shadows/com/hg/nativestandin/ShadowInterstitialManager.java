// Stand-in for the game's native side of InterstitialManager (see NativeCalls).
package com.hg.nativestandin;

import com.hg.coreframework.ads.InterstitialManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each method only records its name and arguments through NativeCalls; no call reaches the game's
 * native code.
 */
@Implements(value = InterstitialManager.class, isInAndroidSdk = false)
public class ShadowInterstitialManager {

	@Implementation
	protected static void onInitComplete() {
		NativeCalls.record("InterstitialManager.onInitComplete");
	}

	@Implementation
	protected static void onInitFailure(int error, String message) {
		NativeCalls.record("InterstitialManager.onInitFailure", error, message);
	}

	@Implementation
	protected static void onLoadSuccess(String placementId) {
		NativeCalls.record("InterstitialManager.onLoadSuccess", placementId);
	}

	@Implementation
	protected static void onLoadFailure(String placementId, int error, String message) {
		NativeCalls.record("InterstitialManager.onLoadFailure", placementId, error, message);
	}

	@Implementation
	protected static void onShowStart(String placementId) {
		NativeCalls.record("InterstitialManager.onShowStart", placementId);
	}

	@Implementation
	protected static void onShowComplete(String placementId, int reward) {
		NativeCalls.record("InterstitialManager.onShowComplete", placementId, reward);
	}
}
