/*
 * Settings are read once, in the constructor, from the richmoregames properties. init has to run
 * before displayMoreGames, since it fixes the cache directory the page is looked up in. A missing
 * url skips starting the updater but still sets that directory. displayMoreGames builds a new
 * fullscreen dialog each time, held in mDialog until dispose or the Play button dismisses it.
 */
package com.hg.framework;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.util.HashMap;

/**
 * More games page published as a zip: init starts MoreGamesCacheUpdater, which keeps an unpacked
 * copy in the app's cache, and displayMoreGames shows that copy in a web view.
 */
public class MoreGamesBackendRichMoreGames implements MoreGamesBackend {

	private static final String BACKEND_KEY_URL = "richmoregames.url";
	private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "richmoregames.debug.logs";
	private static final String CACHE_FOLDER = "richmoregames";
	private static final String PAGE_FILE = "index.html";

	private final String mModuleIdentifier;
	private final String mUrl;
	private final boolean mEnableDebugLogs;
	private File mCacheDirectory;
	private Dialog mDialog;

	public MoreGamesBackendRichMoreGames(String moduleIdentifier, HashMap<String, String> properties) {
		mModuleIdentifier = moduleIdentifier;
		mUrl = FrameworkWrapper.getStringProperty(BACKEND_KEY_URL, properties, null);
		mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, properties, false);
	}

	public void init() {
		// Set before the url check, so a page already in the cache can still be shown when no url
		// is configured.
		mCacheDirectory = new File(FrameworkWrapper.getActivity().getCacheDir(), CACHE_FOLDER);
		if (mUrl == null) {
			FrameworkWrapper.logWarning("MoreGamesBackendRichMoreGames: No url set, use " + BACKEND_KEY_URL);
			return;
		}
		new MoreGamesCacheUpdater(mModuleIdentifier, mEnableDebugLogs, mUrl, mCacheDirectory).start();
	}

	public void dispose() {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	public void displayMoreGames() {
		File page = new File(mCacheDirectory, PAGE_FILE);
		// Only index.html is checked; without it nothing is shown and the game gets no callback.
		if (!page.exists()) {
			FrameworkWrapper.logWarning("MoreGamesBackendRichMoreGames: No cached page to display.");
			return;
		}
		Activity activity = FrameworkWrapper.getActivity();
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		WebView webView = new WebView(activity);
		webView.getSettings().setAllowFileAccess(true);
		webView.loadUrl(Uri.fromFile(page).toString());
		// Height 0 with weight 1 lets the web view take all the space the button leaves.
		layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
		Button playButton = new Button(activity);
		playButton.setText("Play");
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The dialog is dismissed first, so the page is gone before MoreGamesManager
				// reports the click.
				dispose();
				MoreGamesManager.fireOnPlayButtonClicked(mModuleIdentifier);
			}
		});
		layout.addView(playButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mDialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
		mDialog.setContentView(layout);
		mDialog.show();
	}
}
