// Stand-in for Google Play Games services (in memory): achievements of the local player.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.PlayServicesStandIn;
import com.google.android.gms.StandInStore;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;

public class AchievementsClient {

	private final GoogleSignInAccount account;

	AchievementsClient(GoogleSignInAccount account) {
		this.account = account;
	}

	public void unlock(String id) {
		if (StandInStore.checkSignedIn(account) == null) {
			StandInStore.unlockAchievement(id);
		}
	}

	public void setSteps(String id, int numSteps) {
		if (StandInStore.checkSignedIn(account) == null) {
			StandInStore.setAchievementSteps(id, numSteps);
		}
	}

	/**
	 * forceReload is ignored here, since data always comes from the in-memory store. In Play Games
	 * services it clears cached data and fetches the latest.
	 */
	public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
		Exception e = StandInStore.checkSignedIn(account);
		if (e != null) {
			return StandInStore.failLater(e);
		}
		AchievementBuffer buffer = new AchievementBuffer(StandInStore.loadAchievements());
		return StandInStore.succeedLater(new AnnotatedData<AchievementBuffer>(buffer));
	}

	public Task<Intent> getAchievementsIntent() {
		Exception e = StandInStore.checkSignedIn(account);
		if (e != null) {
			return StandInStore.failLater(e);
		}
		return StandInStore.succeedLater(new Intent(PlayServicesStandIn.ACTION_SHOW_ACHIEVEMENTS));
	}
}
