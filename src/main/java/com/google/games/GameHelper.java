/*
 * Runs Google sign-in for Play Games and holds the signed-in account. signInUserInitiated tries a
 * silent sign-in. When that fails, it starts the sign-in screen under the request code obtained in
 * the constructor, and that screen's answer returns through onActivityResult. Both paths end in
 * onSignInResult, which stores the account or null and then tells each listener, so isSignedIn
 * changes only when a task completes. Listener loops iterate over a copy of the list, so a
 * listener may add or remove listeners inside a callback.
 */
package com.google.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.hg.framework.FrameworkWrapper;
import com.hg.framework.GooglePlayServicesWrapper;
import com.hg.framework.IActivityResultListener;
import com.hg.framework.PluginRegistry;

import java.util.ArrayList;

/**
 * Google sign-in shared by the Google Play backends. Every attached listener hears the outcome
 * of each sign-in and sign-out.
 */
public class GameHelper implements IActivityResultListener {

	public interface GameHelperListener {
		void onSignInSuccessful(GoogleSignInAccount account);

		void onSignInFailed();

		void onSignOutSuccessful();

		void onClosedUI();

		void onPlayServicesWillStop();
	}

	/**
	 * Kept free of duplicates by addListener, so each listener hears each event once.
	 */
	private final ArrayList<GameHelperListener> mListeners = new ArrayList<GameHelperListener>();
	/**
	 * The code PluginRegistry handed out for this helper; the sign-in screen is started with it.
	 */
	private final int mSignInRequestCode;
	/**
	 * Null means signed out; it is set only when a sign-in or sign-out task completes.
	 */
	private GoogleSignInAccount mSignedInAccount;
	private boolean mDebugLogs = false;

	public GameHelper() {
		mSignInRequestCode = PluginRegistry.registerActivityResultListener(this);
	}

	public void addListener(GameHelperListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeListener(GameHelperListener listener) {
		mListeners.remove(listener);
	}

	public void enableDebugLogs(boolean enabled) {
		mDebugLogs = enabled;
	}

	public boolean isSignedIn() {
		return mSignedInAccount != null;
	}

	public GoogleSignInAccount getGoogleSignInAccount() {
		return mSignedInAccount;
	}

	/**
	 * Tries a silent sign-in first; when that fails, the sign-in screen is shown and its result
	 * decides.
	 */
	public void signInUserInitiated() {
		debugLog("signInUserInitiated()");
		final GoogleSignInClient client = getSignInClient();
		// The client is captured so the fallback sign-in intent comes from the same options as the
		// silent attempt.
		client.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
			@Override
			public void onComplete(Task<GoogleSignInAccount> task) {
				if (task.isSuccessful()) {
					onSignInResult(task);
				} else {
					FrameworkWrapper.getActivity().startActivityForResult(client.getSignInIntent(), mSignInRequestCode);
				}
			}
		});
	}

	public void signOut() {
		debugLog("signOut()");
		getSignInClient().signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				// The account is cleared and onSignOutSuccessful is sent whether or not the
				// sign-out task succeeded.
				mSignedInAccount = null;
				for (GameHelperListener listener : new ArrayList<GameHelperListener>(mListeners)) {
					listener.onSignOutSuccessful();
				}
			}
		});
	}

	/**
	 * Tells the attached listeners that a Play Games screen was closed.
	 */
	public void notifyClosedUI() {
		for (GameHelperListener listener : new ArrayList<GameHelperListener>(mListeners)) {
			listener.onClosedUI();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode and resultCode are not checked; the outcome is read from the returned intent
		// alone.
		GoogleSignIn.getSignedInAccountFromIntent(data).addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
			@Override
			public void onComplete(Task<GoogleSignInAccount> task) {
				onSignInResult(task);
			}
		});
	}

	private void onSignInResult(Task<GoogleSignInAccount> task) {
		// A failed task yields null, so every listener gets onSignInFailed, and any account held
		// before is dropped.
		mSignedInAccount = task.isSuccessful() ? task.getResult() : null;
		debugLog("sign-in " + (mSignedInAccount != null ? "succeeded" : "failed"));
		for (GameHelperListener listener : new ArrayList<GameHelperListener>(mListeners)) {
			if (mSignedInAccount != null) {
				listener.onSignInSuccessful(mSignedInAccount);
			} else {
				listener.onSignInFailed();
			}
		}
	}

	/**
	 * The snapshot scope is asked for only when a backend requested cloud storage.
	 */
	private GoogleSignInClient getSignInClient() {
		// A new client is built on every call, so a change to hasCloudClient takes effect at the
		// next sign-in or sign-out.
		GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
		if (GooglePlayServicesWrapper.hasCloudClient) {
			builder.requestScopes(Games.SCOPE_GAMES_SNAPSHOTS);
		}
		return GoogleSignIn.getClient(FrameworkWrapper.getActivity(), builder.build());
	}

	private void debugLog(String message) {
		if (mDebugLogs) {
			FrameworkWrapper.logDebug("GameHelper: " + message);
		}
	}
}
