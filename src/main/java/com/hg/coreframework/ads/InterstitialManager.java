/*
 * Keeps at most one interstitial backend, built by reflection from a class name. It forwards
 * request, show and readiness queries to that backend, doing nothing or answering false while none
 * exists. The fire methods take backend events and pass them to the native side, turning each
 * error into its ordinal.
 */
package com.hg.coreframework.ads;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * Holds the interstitial backend the game creates by class name and forwards its calls. Events
 * reach the game through the native methods below.
 */
public final class InterstitialManager {

	public static final String LOG_TAG = "InterstitialManager";

	/**
	 * Sent as ordinals, so the order is shared with the native side: INTERSTITIAL_ERROR_NO_FILL
	 * goes out as 3, and inserting a constant shifts every later value.
	 */
	public enum InterstitialError {
		INTERSTITIAL_ERROR_UNKNOWN,
		INTERSTITIAL_ERROR_INVALID_REQUEST,
		INTERSTITIAL_ERROR_NETWORK,
		INTERSTITIAL_ERROR_NO_FILL,
		INTERSTITIAL_ERROR_INITIALIZE_FAILED,
		INTERSTITIAL_ERROR_ALREADY_SHOWING,
		INTERSTITIAL_ERROR_AD_BLOCKER_DETECTED
	}

	/**
	 * Replaced by each create call; a failed create clears it, dropping any earlier backend.
	 */
	private static AbstractInterstitials backend;

	/**
	 * Returns false, and keeps no backend, when the class can't be created.
	 */
	public static boolean create(String className, HashMap<String, String> properties) {
		try {
			// Only a public constructor taking exactly a HashMap is found. A class without one, or
			// one that isn't an AbstractInterstitials, ends in the catch.
			Constructor<?> constructor = Class.forName(className).getConstructor(HashMap.class);
			backend = (AbstractInterstitials) constructor.newInstance(properties);
			return true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed to create interstitials backend " + className, e);
			backend = null;
			return false;
		}
	}

	public static void requestInterstitial() {
		if (backend != null) {
			backend.requestInterstitial();
		}
	}

	public static void showInterstitial() {
		if (backend != null) {
			backend.showInterstitial();
		}
	}

	public static boolean isInterstitialReady() {
		return backend != null && backend.isInterstitialReady();
	}

	public static void fireOnInitComplete() {
		onInitComplete();
	}

	public static void fireOnInitFailure(InterstitialError error, String message) {
		onInitFailure(error.ordinal(), message);
	}

	public static void fireOnLoadSuccess(String placementId) {
		onLoadSuccess(placementId);
	}

	public static void fireOnLoadFailure(String placementId, InterstitialError error, String message) {
		onLoadFailure(placementId, error.ordinal(), message);
	}

	public static void fireOnShowStart(String placementId) {
		onShowStart(placementId);
	}

	public static void fireOnShowComplete(String placementId, int reward) {
		onShowComplete(placementId, reward);
	}

	private static native void onInitComplete();

	private static native void onInitFailure(int error, String message);

	private static native void onLoadSuccess(String placementId);

	private static native void onLoadFailure(String placementId, int error, String message);

	private static native void onShowStart(String placementId);

	private static native void onShowComplete(String placementId, int reward);
}
