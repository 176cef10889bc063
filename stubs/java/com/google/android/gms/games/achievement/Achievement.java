// Stand-in for Google Play Games services (in memory): state of one achievement at load time.
package com.google.android.gms.games.achievement;

/**
 * A concrete class built from plain values, whereas in Play Games Achievement is an interface.
 */
public final class Achievement {

	public static final int STATE_UNLOCKED = 0;
	public static final int STATE_REVEALED = 1;
	public static final int STATE_HIDDEN = 2;
	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCREMENTAL = 1;

	private final String achievementId;
	private final String name;
	private final int type;
	private final int state;
	private final int totalSteps;
	private final int currentSteps;

	public Achievement(String achievementId, String name, int type, int state, int totalSteps, int currentSteps) {
		this.achievementId = achievementId;
		this.name = name;
		this.type = type;
		this.state = state;
		this.totalSteps = totalSteps;
		this.currentSteps = currentSteps;
	}

	public String getAchievementId() {
		return achievementId;
	}

	public String getName() {
		return name;
	}

	public int getState() {
		return state;
	}

	public int getType() {
		return type;
	}

	public int getTotalSteps() {
		return totalSteps;
	}

	public int getCurrentSteps() {
		return currentSteps;
	}
}
