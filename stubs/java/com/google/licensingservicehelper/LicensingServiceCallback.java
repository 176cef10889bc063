// Stand-in for Google Play's licensing service helper (licence server, not rebuilt): the callback
// the helper answers through.
package com.google.licensingservicehelper;

import android.app.PendingIntent;

public interface LicensingServiceCallback {
	void allow(String payloadJSON);

	void dontAllow(PendingIntent paywallIntent);

	void applicationError(String errorMessage);
}
