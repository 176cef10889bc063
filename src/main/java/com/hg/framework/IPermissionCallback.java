package com.hg.framework;

/**
 * Receives the outcome of FrameworkWrapper.requestPermission.
 */
public interface IPermissionCallback {
	void OnPermissionDenied(String permission);

	void OnPermissionGranted(String permission);

	/**
	 * The text shown after a denial, or null/empty to report the denial at once.
	 */
	String getExplanation();
}
