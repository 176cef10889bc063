// Stand-in for Google Play services tasks (in memory): failure callback.
package com.google.android.gms.tasks;

public interface OnFailureListener {
	void onFailure(Exception e);
}
