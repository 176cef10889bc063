// Stand-in for Google Play's licensing service helper (licence server, not rebuilt). It always
// refuses: checkLicense answers dontAllow with a paywall PendingIntent to the app's store page,
// which showPaywall sends.
package com.google.licensingservicehelper;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;

public class LicensingServiceHelper {

	private final Context mContext;

	public LicensingServiceHelper(Context context, String publicKey) {
		mContext = context;
	}

	public void checkLicense(LicensingServiceCallback callback) {
		Intent storePage = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://play.google.com/store/apps/details?id=" + mContext.getPackageName()));
		callback.dontAllow(PendingIntent.getActivity(mContext, 0, storePage, PendingIntent.FLAG_IMMUTABLE));
	}

	public void showPaywall(PendingIntent paywallIntent) throws IntentSender.SendIntentException {
		try {
			paywallIntent.send();
		} catch (PendingIntent.CanceledException e) {
			throw new IntentSender.SendIntentException(e);
		}
	}

	public void onDestroy() {
	}
}
