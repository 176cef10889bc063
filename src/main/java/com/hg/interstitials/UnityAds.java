/*
 * Wraps the Unity Ads SDK behind the framework's interstitial interface. The constructor reads the
 * game id, ad unit id and reward amount from the property map, rejects the configuration if either
 * id is missing, and then starts SDK initialization. The SDK reports back to this same object as
 * its initialization, load and show listener. Those callbacks set the inherited mIsInitialized and
 * mIsInterstitialLoaded flags and forward results to static InterstitialManager events, with SDK
 * error codes mapped onto the manager's error enum. Calls must follow the order initialize, then
 * requestInterstitial, then showInterstitial.
 */
package com.hg.interstitials;

import android.util.Log;

import com.hg.coreframework.ads.AbstractInterstitials;
import com.hg.coreframework.ads.InterstitialManager;
import com.hg.framework.FrameworkWrapper;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;

import java.util.HashMap;

public class UnityAds extends AbstractInterstitials
		implements IUnityAdsInitializationListener,IUnityAdsLoadListener, IUnityAdsShowListener
{
	public static final String LOG_TAG = "UnityAds";

	private static int COUNTER = 0;

	/**
	 * Set to false in the constructor and never changed in this class, so initialize always runs
	 * outside SDK test mode.
	 */
	private boolean testMode;
	private final String mUnityGameID;
	private final String mAdUnitId;
	/**
	 * Amount handed to the manager when an ad is watched to completion; it defaults to 0 when the
	 * property is absent.
	 */
	private final int mAdUnitReward;
	/**
	 * Final and set to true, so every debug logging block below runs.
	 */
	private final boolean mEnableDebugLogs;
	//==============================================================================================
	// Life cycle methods
	//==============================================================================================

	public UnityAds( HashMap<String, String> p_properties )
	{
		super(p_properties);
		Log.d(LOG_TAG, "UnityAdsInterstitials()");
		testMode = false;
		mEnableDebugLogs = true;

		// A null default lets the check below detect a missing key.
		mUnityGameID = FrameworkWrapper.getStringProperty("interstitialmanager.game.id", p_properties, null);
		mAdUnitId = FrameworkWrapper.getStringProperty("interstitialmanager.item.id", p_properties, null);
		mAdUnitReward = FrameworkWrapper.getIntegerProperty("interstitialmanager.item.rewarded", p_properties, 0);

		// When both ids are missing, both messages go into a single log entry. The constructor
		// then throws, so no instance exists and init never runs.
		if(mUnityGameID == null || mAdUnitId == null) {
			StringBuilder sb = new StringBuilder();
			sb.append("UnityAds("); sb.append("): ctor()\n");
			sb.append("    ERROR creating the plugin");
			if(mUnityGameID == null) {
				sb.append("\n    Missing Unity Ads Android Game ID, use ");
				sb.append("interstitialmanager.game.id");
				sb.append("to set a valid id");
			}
			if(mAdUnitId == null) {
				sb.append("\n    Missing Unity Ads Ad Unit ID, use ");
				sb.append("interstitialmanager.item.id");
				sb.append("to set a valid id");
			}

			Log.d(LOG_TAG, sb.toString());
			throw new IllegalArgumentException("Failed to create UnityAds backend.");
		}

		// Initialization starts as soon as the backend is built, so the main activity must already
		// be available from FrameworkWrapper at this point.
		init();
	}

	//==============================================================================================
	// AbstractInterstitials override methods
	//==============================================================================================

	@Override
	public void init() {
		// This call does not return the outcome. The outcome arrives later through
		// onInitializationComplete or onInitializationFailed, because this object is passed as the
		// listener.
		com.unity3d.ads.UnityAds.initialize(FrameworkWrapper.getActivity().getApplicationContext(), mUnityGameID, testMode, this);

		if(mEnableDebugLogs) {
			StringBuilder sb = new StringBuilder();
			sb.append("UnityAds"); sb.append("(): "); sb.append("init()"); sb.append("\n");
			sb.append("    "); sb.append("Android Game ID"); sb.append(": "); sb.append(mUnityGameID); sb.append("\n");
			sb.append("    "); sb.append("Ad Unit ID"); sb.append(": "); sb.append(mAdUnitId); sb.append("\n");
			sb.append("    "); sb.append("Ad Unit Reward"); sb.append(": "); sb.append(mAdUnitReward); sb.append("\n");

			Log.d(LOG_TAG, sb.toString());
		}
	}

	@Override
	public void requestInterstitial() {
		// mIsInitialized becomes true only in onInitializationComplete. A request made before that
		// callback is dropped with a log line and fires no manager event, so the caller must
		// request again.
		if(mIsInitialized) {
			com.unity3d.ads.UnityAds.load(mAdUnitId, this);
		}
		else {
			if(mEnableDebugLogs) {
				StringBuilder sb = new StringBuilder();
				sb.append("UnityAds"); sb.append(".");
				sb.append("requestInterstitial("); sb.append("):"); sb.append("\n");
				sb.append("    "); sb.append("the plugin is not initialized. Make sure the");
				sb.append(" "); sb.append("init()");
				sb.append(" "); sb.append("function is called properly.");

				Log.d(LOG_TAG, sb.toString());
			}
		}
	}

	@Override
	public void showInterstitial() {
		// The SDK reports the outcome of show through onUnityAdsShowStart, onUnityAdsShowComplete
		// or onUnityAdsShowFailure on this object.
		if(isInterstitialReady()) {
			com.unity3d.ads.UnityAds.show(FrameworkWrapper.getActivity(), mAdUnitId, this);
		}
		else {
			if(mEnableDebugLogs) {
				StringBuilder sb = new StringBuilder();
				sb.append("UnityAds"); sb.append(".");
				sb.append("showInterstitial("); sb.append("):"); sb.append("\n");
				sb.append("    "); sb.append("no interstitial is available to show. Have you requested an interstitial already?");

				Log.d(LOG_TAG, sb.toString());
			}
		}
	}

	//==============================================================================================
	// Unity Ad Listener Callbacks
	//==============================================================================================

	@Override
	public void onInitializationComplete(){
		// mark is initialized
		mIsInitialized = true;

		// notify manager
		InterstitialManager.fireOnInitComplete();
	}

	@Override
	public void onInitializationFailed(com.unity3d.ads.UnityAds.UnityAdsInitializationError error, String message){
		// convert error types
		InterstitialManager.InterstitialError iErr = InterstitialManager.InterstitialError.INTERSTITIAL_ERROR_UNKNOWN;
		// Only INVALID_ARGUMENT and AD_BLOCKER_DETECTED get specific manager codes. Every other
		// initialization error becomes INTERSTITIAL_ERROR_UNKNOWN.
		switch (error) {
			case INVALID_ARGUMENT:
				iErr = InterstitialManager.InterstitialError.INTERSTITIAL_ERROR_INVALID_REQUEST;
				break;
			case AD_BLOCKER_DETECTED:
				iErr = InterstitialManager.InterstitialError.INTERSTITIAL_ERROR_AD_BLOCKER_DETECTED;
				break;
			default:
				iErr = InterstitialManager.InterstitialError.INTERSTITIAL_ERROR_UNKNOWN;
				break;
		}
		InterstitialManager.fireOnInitFailure(iErr, message);
	}

	/**
	 * The placement id from the SDK is forwarded unchanged, so manager listeners see the same id
	 * that was passed to load.
	 */
	@Override
	public void onUnityAdsAdLoaded(String placementId){
		// mark loaded
		mIsInterstitialLoaded = true;
		// notify manager
		InterstitialManager.fireOnLoadSuccess(placementId);
	}

	@Override
	public void onUnityAdsFailedToLoad(String placementId, com.unity3d.ads.UnityAds.UnityAdsLoadError error, String message){

		// not loaded yet
		// convert ad error types to manager types and notify
		mIsInterstitialLoaded = false;
		// For example, NO_FILL becomes INTERSTITIAL_ERROR_NO_FILL, while any error not listed
		// falls through to INTERSTITIAL_ERROR_UNKNOWN.
		InterstitialManager.InterstitialError iErr = InterstitialManager.InterstitialError.INTERSTITIAL_ERROR_UNKNOWN;
		switch (error) {
			case NO_FILL:
				iErr = InterstitialManager.InterstitialError.INTERSTITIAL_ERROR_NO_FILL;
				break;
			case INVALID_ARGUMENT:
				iErr = InterstitialManager.InterstitialError.INTERSTITIAL_ERROR_INVALID_REQUEST;
				break;
			case INITIALIZE_FAILED:
				iErr = InterstitialManager.InterstitialError.INTERSTITIAL_ERROR_INITIALIZE_FAILED;
				break;
			default:
				iErr = InterstitialManager.InterstitialError.INTERSTITIAL_ERROR_UNKNOWN;
				break;
		}
		// notify manager
		InterstitialManager.fireOnLoadFailure(placementId, iErr, message);
	}

	@Override
	public void onUnityAdsShowFailure(String placementId,	com.unity3d.ads.UnityAds.UnityAdsShowError error, String message) {
		// couldn't show, reset is loaded
		// convert ad error types to manager types and notify
		mIsInterstitialLoaded = false;
		// NOT_READY and NOT_INITIALIZED both map to INTERSTITIAL_ERROR_INITIALIZE_FAILED, so
		// manager listeners cannot tell these two cases apart.
		InterstitialManager.InterstitialError iErr = InterstitialManager.InterstitialError.INTERSTITIAL_ERROR_UNKNOWN;
		switch (error) {
			case NO_CONNECTION:
				iErr = InterstitialManager.InterstitialError.INTERSTITIAL_ERROR_NETWORK;
				break;
			case INVALID_ARGUMENT:
				iErr = InterstitialManager.InterstitialError.INTERSTITIAL_ERROR_INVALID_REQUEST;
				break;
			case NOT_READY:
			case NOT_INITIALIZED:
				iErr =  InterstitialManager.InterstitialError.INTERSTITIAL_ERROR_INITIALIZE_FAILED;
				break;
			case ALREADY_SHOWING:
				iErr =  InterstitialManager.InterstitialError.INTERSTITIAL_ERROR_ALREADY_SHOWING;
				break;
			default:
				iErr = InterstitialManager.InterstitialError.INTERSTITIAL_ERROR_UNKNOWN;
				break;
		}

		// notify manager
		InterstitialManager.fireOnLoadFailure(placementId, iErr, message);
	}

	/**
	 * Once the flag is cleared, it becomes true again only after another requestInterstitial leads
	 * to onUnityAdsAdLoaded.
	 */
	@Override
	public void onUnityAdsShowStart(String placementId){
		// after showing one, return loaded state to false
		mIsInterstitialLoaded = false;
		InterstitialManager.fireOnShowStart(placementId);
	}

	/**
	 * Clicks are only logged; the manager receives no event for them.
	 */
	@Override
	public void onUnityAdsShowClick(String placementId){
		Log.d(LOG_TAG, "onUnityAdsShowClick()");
	}

	/**
	 * Completions for a placement other than mAdUnitId are ignored, and no manager event is fired
	 * for them.
	 */
	@Override
	public void onUnityAdsShowComplete(String placementId, com.unity3d.ads.UnityAds.UnityAdsShowCompletionState state){
		// check ad unit and reward
		if(placementId.equals(mAdUnitId)){
			// With a configured reward of 5, a COMPLETED state fires the event with 5, and any
			// other completion state fires it with 0.
			if( state.equals(com.unity3d.ads.UnityAds.UnityAdsShowCompletionState.COMPLETED) ) {
				// grant the configured reward
				InterstitialManager.fireOnShowComplete(placementId, mAdUnitReward);
			}
			else {
				InterstitialManager.fireOnShowComplete(placementId, 0);
			}
		}
	}
}
