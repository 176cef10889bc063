// Stand-in for Google Play Games services (in memory): popup settings; the stand-in shows no popups.
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class GamesClient {

	GamesClient(GoogleSignInAccount account) {
	}

	public void setViewForPopups(View view) {
	}

	public void setGravityForPopups(int gravity) {
	}
}
