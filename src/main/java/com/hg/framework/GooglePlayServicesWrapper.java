package com.hg.framework;

import android.content.Intent;

import com.google.games.GameHelper;

/**
 * Shares one GameHelper between the Google Play backends and hands out the request codes of the
 * Play Games screens, whose results reach the attached listeners as onClosedUI.
 */
public class GooglePlayServicesWrapper implements IActivityResultListener {

	/**
	 * Set by the backends when they are created. Cloud storage adds the snapshot scope to the
	 * sign-in.
	 */
	public static boolean hasGamesClient = false;
	public static boolean hasCloudClient = false;

	private static GooglePlayServicesWrapper sInstance;

	private GameHelper mGameHelper;
	private final int mResultCodeAchievements;
	private final int mResultCodeLeaderboards;

	private GooglePlayServicesWrapper() {
		mResultCodeAchievements = PluginRegistry.registerActivityResultListener(this);
		mResultCodeLeaderboards = PluginRegistry.registerActivityResultListener(this);
	}

	public static GooglePlayServicesWrapper getInstance() {
		if (sInstance == null) {
			sInstance = new GooglePlayServicesWrapper();
		}
		return sInstance;
	}

	public GameHelper attachClient(GameHelper.GameHelperListener listener) {
		if (mGameHelper == null) {
			mGameHelper = new GameHelper();
		}
		mGameHelper.addListener(listener);
		return mGameHelper;
	}

	public void detachClient(GameHelper.GameHelperListener listener) {
		if (mGameHelper != null) {
			mGameHelper.removeListener(listener);
		}
	}

	public int getResultCodeAchievements() {
		return mResultCodeAchievements;
	}

	public int getResultCodeLeaderboards() {
		return mResultCodeLeaderboards;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mGameHelper != null) {
			mGameHelper.notifyClosedUI();
		}
	}
}
