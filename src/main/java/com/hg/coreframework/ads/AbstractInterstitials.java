package com.hg.coreframework.ads;

import java.util.HashMap;

/**
 * Base of the interstitial backends that InterstitialManager creates by class name through their
 * (HashMap) constructor.
 */
public abstract class AbstractInterstitials {

	protected boolean mIsInitialized = false;
	protected boolean mIsInterstitialLoaded = false;

	public AbstractInterstitials(HashMap<String, String> properties) {
	}

	public abstract void init();

	public abstract void requestInterstitial();

	public abstract void showInterstitial();

	public boolean isInterstitialReady() {
		return mIsInitialized && mIsInterstitialLoaded;
	}
}
