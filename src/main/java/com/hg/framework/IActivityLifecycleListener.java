/*
 * Callbacks named after the activity lifecycle steps, one method per step.
 */
package com.hg.framework;

public interface IActivityLifecycleListener {
	void onCreate();

	void onStart();

	void onRestart();

	void onResume();

	void onPause();

	void onStop();

	void onDestroy();
}
