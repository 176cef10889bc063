// Stand-in for Google sign-in (in memory): entry points; sign-in always yields the device's local player.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.PlayServicesStandIn;
import com.google.android.gms.StandInStore;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import java.util.LinkedHashSet;
import java.util.Set;

public final class GoogleSignIn {

	private GoogleSignIn() {
	}

	/**
	 * The activity argument is ignored in this stub, while the real GoogleSignIn builds the client
	 * on that activity.
	 */
	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient(options);
	}

	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		if (data == null) {
			return StandInStore.failLater(StandInStore.error(StandInStore.STATUS_SIGN_IN_CANCELLED, "SIGN_IN_CANCELLED"));
		}
		if (StandInStore.isSignInFailing()) {
			return StandInStore.failLater(StandInStore.error(StandInStore.STATUS_SIGN_IN_FAILED, "SIGN_IN_FAILED"));
		}
		Set<Scope> scopes = StandInStore.getRequestedScopes();
		String[] extra = data.getStringArrayExtra(PlayServicesStandIn.EXTRA_SCOPES);
		if (extra != null) {
			scopes = new LinkedHashSet<Scope>();
			for (String s : extra) {
				scopes.add(new Scope(s));
			}
		}
		if (scopes == null) {
			scopes = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN.getScopes();
		}
		return StandInStore.succeedLater(StandInStore.signIn(scopes));
	}
}
