// Stand-in for the Unity Ads SDK (ad service, not rebuilt). It answers through the listeners, on
// the main looper, as the SDK would: a game id made of digits initialises; a placement loads once
// initialised; a loaded placement shows (start, then complete) and must be loaded again.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;

public final class UnityAds {

	public enum UnityAdsInitializationError { INTERNAL_ERROR, INVALID_ARGUMENT, AD_BLOCKER_DETECTED }

	public enum UnityAdsLoadError { INITIALIZE_FAILED, INTERNAL_ERROR, INVALID_ARGUMENT, NO_FILL, TIMEOUT }

	public enum UnityAdsShowError { NOT_INITIALIZED, NOT_READY, VIDEO_PLAYER_ERROR, INVALID_ARGUMENT, NO_CONNECTION, ALREADY_SHOWING, INTERNAL_ERROR, TIMEOUT }

	public enum UnityAdsShowCompletionState { SKIPPED, COMPLETED }

	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
	private static final HashSet<String> sLoadedPlacements = new HashSet<String>();
	private static boolean sInitialized;
	private static String sShowingPlacement;

	private UnityAds() {}

	/**
	 * Context and testMode are ignored, whereas the real SDK serves test ads in test mode.
	 */
	public static void initialize(Context context, final String gameId, boolean testMode, final IUnityAdsInitializationListener listener) {
		sMainHandler.post(new Runnable() {
			public void run() {
				if (gameId == null || !gameId.matches("[0-9]+")) {
					listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "Invalid game id: " + gameId);
					return;
				}
				sInitialized = true;
				listener.onInitializationComplete();
			}
		});
	}

	public static void load(final String placementId, final IUnityAdsLoadListener listener) {
		sMainHandler.post(new Runnable() {
			public void run() {
				if (!sInitialized) {
					listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "SDK not initialized");
				} else if (placementId == null || placementId.isEmpty()) {
					listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INVALID_ARGUMENT, "Invalid placement id");
				} else {
					// Loading succeeds at once without fetching an ad, so the real SDK's NO_FILL
					// and TIMEOUT errors never occur.
					sLoadedPlacements.add(placementId);
					listener.onUnityAdsAdLoaded(placementId);
				}
			}
		});
	}

	public static void show(Activity activity, final String placementId, final IUnityAdsShowListener listener) {
		sMainHandler.post(new Runnable() {
			public void run() {
				if (!sInitialized) {
					listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_INITIALIZED, "SDK not initialized");
				} else if (sShowingPlacement != null) {
					listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.ALREADY_SHOWING, "An ad is already showing");
				} else if (!sLoadedPlacements.remove(placementId)) {
					listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "Placement not loaded");
				} else {
					sShowingPlacement = placementId;
					listener.onUnityAdsShowStart(placementId);
					sMainHandler.post(new Runnable() {
						public void run() {
							sShowingPlacement = null;
							// Nothing is displayed; completion is always COMPLETED, never SKIPPED,
							// and no click is reported.
							listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
						}
					});
				}
			}
		});
	}
}
