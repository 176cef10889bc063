package com.hg.framework;

/**
 * A banner ad network driven by AdManager. Backends have a public (String moduleIdentifier,
 * HashMap<String, String> properties) constructor and report through AdManager's fire methods.
 */
public interface AdBackend {
	void init();

	void dispose();

	void requestAd();

	void setAdVisibility(boolean isVisible);

	int getAdWidth();

	int getAdHeight();

	void startRemoveAdButtonAnimation();

	void stopRemoveAdButtonAnimation(boolean enableButton);
}
