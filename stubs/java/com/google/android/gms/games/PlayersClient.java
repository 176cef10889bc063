// Stand-in for Google Play Games services (in memory): the signed-in local player.
package com.google.android.gms.games;

import com.google.android.gms.StandInStore;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public class PlayersClient {

	private final GoogleSignInAccount account;

	PlayersClient(GoogleSignInAccount account) {
		this.account = account;
	}

	public Task<Player> getCurrentPlayer() {
		Exception e = StandInStore.checkSignedIn(account);
		if (e != null) {
			return StandInStore.failLater(e);
		}
		return StandInStore.succeedLater(StandInStore.getLocalPlayer());
	}
}
