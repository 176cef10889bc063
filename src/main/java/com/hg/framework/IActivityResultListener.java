/*
 * Receives an activity result together with the request code it was started with.
 */
package com.hg.framework;

import android.content.Intent;

public interface IActivityResultListener {
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
