// Stand-in for Google Play services (in memory): callback for a pending result.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
	void onResult(R result);
}
