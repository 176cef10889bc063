// Stand-in for a banner ad network (ad service, not rebuilt): an AdBackend that places a plain
// placeholder banner with a remove-ad button at the top of the Application's layout and answers
// through AdManager's fire methods.
package com.hg.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hg.framework.AdBackend;
import com.hg.framework.AdError;
import com.hg.framework.AdManager;
import com.hg.framework.FrameworkWrapper;

import java.util.HashMap;

/**
 * Shows a fixed banner instead of loading an ad, and ignores the properties argument. init must
 * run first; requestAd then adds the banner to the layout once and reports success at once. After
 * dispose, requestAd reports AD_ERROR_NOT_INITIALIZED until init runs again.
 */
public class PlaceholderBannerBackend implements AdBackend {

	private static final int WIDTH_DP = 320;
	private static final int HEIGHT_DP = 50;

	private final String mModuleIdentifier;
	private LinearLayout mBanner;
	private Button mRemoveAdButton;

	public PlaceholderBannerBackend(String moduleIdentifier, HashMap<String, String> properties) {
		mModuleIdentifier = moduleIdentifier;
	}

	public void init() {
		Activity activity = FrameworkWrapper.getActivity();
		mBanner = new LinearLayout(activity);
		mBanner.setGravity(Gravity.CENTER);
		mBanner.setBackgroundColor(Color.rgb(0xf2, 0xc1, 0x4e));
		TextView label = new TextView(activity);
		label.setText("Ad");
		label.setTextColor(Color.BLACK);
		mBanner.addView(label);
		mRemoveAdButton = new Button(activity);
		mRemoveAdButton.setText("Remove ads");
		mRemoveAdButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AdManager.fireOnPressRemoveAdButton(mModuleIdentifier);
			}
		});
		mBanner.addView(mRemoveAdButton);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getAdWidth(), getAdHeight());
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mBanner.setLayoutParams(params);
	}

	public void dispose() {
		if (mBanner != null && mBanner.getParent() != null) {
			FrameworkWrapper.removeView(mBanner);
		}
		mBanner = null;
	}

	public void requestAd() {
		if (mBanner == null) {
			AdManager.fireOnRequestAdFailure(mModuleIdentifier, AdError.AD_ERROR_NOT_INITIALIZED);
			return;
		}
		if (mBanner.getParent() == null) {
			FrameworkWrapper.addView(mBanner);
		}
		AdManager.fireOnRequestAdSuccess(mModuleIdentifier);
	}

	public void setAdVisibility(boolean isVisible) {
		if (mBanner != null) {
			mBanner.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
	}

	public int getAdWidth() {
		return Math.round(WIDTH_DP * FrameworkWrapper.getActivity().getResources().getDisplayMetrics().density);
	}

	public int getAdHeight() {
		return Math.round(HEIGHT_DP * FrameworkWrapper.getActivity().getResources().getDisplayMetrics().density);
	}

	public void startRemoveAdButtonAnimation() {
		if (mRemoveAdButton != null) {
			Animation pulse = new AlphaAnimation(1.0f, 0.3f);
			pulse.setDuration(500);
			pulse.setRepeatMode(Animation.REVERSE);
			pulse.setRepeatCount(Animation.INFINITE);
			mRemoveAdButton.startAnimation(pulse);
		}
	}

	public void stopRemoveAdButtonAnimation(boolean enableButton) {
		if (mRemoveAdButton != null) {
			mRemoveAdButton.clearAnimation();
			mRemoveAdButton.setEnabled(enableButton);
		}
	}
}
