// Stand-in for Google Play Games services (in memory): list of loaded leaderboard rows; empty after release().
package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;
import java.util.List;

public final class LeaderboardScoreBuffer {

	private final List<LeaderboardScore> items;

	public LeaderboardScoreBuffer(List<LeaderboardScore> items) {
		this.items = new ArrayList<LeaderboardScore>(items);
	}

	public int getCount() {
		return items.size();
	}

	public LeaderboardScore get(int position) {
		return items.get(position);
	}

	public void release() {
		items.clear();
	}
}
