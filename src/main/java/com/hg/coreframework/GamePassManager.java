/*
 * Runs a license check through the licensing service helper and reports only a successful check to
 * native code. init must come first, since it stores the public key and creates the callback that
 * checkLicense hands to the helper; that callback forwards each outcome to a private static
 * handler.
 */
package com.hg.coreframework;

import android.app.PendingIntent;
import android.content.IntentSender;
import android.provider.Settings;
import android.util.Log;

import com.google.licensingservicehelper.LicensingServiceCallback;
import com.google.licensingservicehelper.LicensingServiceHelper;
import com.hg.framework.FrameworkWrapper;

public final class GamePassManager {

	public static final String LOG_TAG = "GamePassManager";
	
	private static String publicKey;
	private static byte[] salt;
	private static String deviceId;
		
	private static LicensingServiceHelper licenseChecker;
	private static LicensingServiceCallback callback;
	
	public static void init(String publicKey, byte[] salt) {
		Log.d(LOG_TAG, "GamePassManager::init\n" +
						"    Public Key: " + publicKey + "\n");
		
		GamePassManager.publicKey = publicKey;
		GamePassManager.salt = salt;
		
		GamePassManager.deviceId = Settings.Secure.getString(FrameworkWrapper.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		GamePassManager.callback = new Callback();
	}
	
	public static void checkLicense() {
		// A new helper is made per check and replaces any earlier one; allow tears it down again.
		licenseChecker = new LicensingServiceHelper(FrameworkWrapper.getActivity(), publicKey);
		licenseChecker.checkLicense(callback);
	}

	private static void allow(String payloadJSON) {
		Log.d(LOG_TAG, "GamePassManager::allow\n" +
						"    PayloadJSON: " + payloadJSON + "\n");
		licenseChecker.onDestroy();
		// Native code is told only on allow; the paywall and error outcomes never fire this.
		fireOnLicenseCheckFinished();
	}
	
	private static void dontAllow(PendingIntent paywallIntent) {
		Log.d(LOG_TAG, "GamePassManager::dontAllow");
		try {
			// The activity is finished only if the paywall launched; on failure the error is
			// logged and the activity stays open.
			licenseChecker.showPaywall(paywallIntent);
			FrameworkWrapper.getActivity().finish();
        } catch (IntentSender.SendIntentException ise) {
        	Log.e(LOG_TAG, "GamePassManager::dontAllow failed launching paywall", ise);
        }
	}	
	
	private static void applicationError(String errorMessage) {
    	Log.e(LOG_TAG, "GamePassManager::applicationError\n" +
    			 "     Error Message: " + errorMessage);
	}	
	
	/**
	 * Bridges the helper's callback interface to the static handlers, which share the static
	 * licenseChecker field.
	 */
	private final static class Callback implements LicensingServiceCallback {
		public void allow(String payloadJSON) {
			GamePassManager.allow(payloadJSON);
		}
		
		public void dontAllow(PendingIntent paywallIntent) {
			GamePassManager.dontAllow(paywallIntent);
		}
		
        public void applicationError(String errorMessage) {
        	GamePassManager.applicationError(errorMessage);
        }
	}
	
	private static native void fireOnLicenseCheckFinished();
}
