// Stand-in for Google sign-in (in memory): silent / interactive sign-in and sign-out of the local player.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.PlayServicesStandIn;
import com.google.android.gms.StandInStore;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

	private final GoogleSignInOptions options;

	GoogleSignInClient(GoogleSignInOptions options) {
		this.options = options;
	}

	/**
	 * Play Services fails silent sign-in for a user who has never signed in. This stub signs in
	 * unless sign-in is set to fail.
	 */
	public Task<GoogleSignInAccount> silentSignIn() {
		if (StandInStore.isSignInFailing()) {
			return StandInStore.failLater(StandInStore.error(StandInStore.STATUS_SIGN_IN_REQUIRED, "SIGN_IN_REQUIRED"));
		}
		return StandInStore.succeedLater(StandInStore.signIn(options.getScopes()));
	}

	public Intent getSignInIntent() {
		StandInStore.setRequestedScopes(options.getScopes());
		String[] scopes = new String[options.getScopes().size()];
		int i = 0;
		for (Scope s : options.getScopes()) {
			scopes[i++] = s.getScopeUri();
		}
		return new Intent(PlayServicesStandIn.ACTION_SIGN_IN).putExtra(PlayServicesStandIn.EXTRA_SCOPES, scopes);
	}

	public Task<Void> signOut() {
		StandInStore.signOut();
		return StandInStore.succeedLater(null);
	}
}
