// Stand-in for Google Play Games services (in memory): popup settings (recorded in the stand-in).
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.StandInStore;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class GamesClient {

	GamesClient(GoogleSignInAccount account) {
	}

	public void setViewForPopups(View view) {
		StandInStore.setPopupView(view);
	}

	public void setGravityForPopups(int gravity) {
		StandInStore.setPopupGravity(gravity);
	}
}
