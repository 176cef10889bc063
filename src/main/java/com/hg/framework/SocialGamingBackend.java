package com.hg.framework;

/**
 * This interface defines how social gaming backends operate.
 */
public interface SocialGamingBackend 
{
	/* basics */
	/**
	 * Initializes the backend.
	 */
	void init();
	
	/**
	 * Disposes the backend.
	 */
	void dispose();
	
	/**
	 * Kicks off the login sequence for the backend.
	 */
	void login();
	
	/**
	 * Logs the player out of the service.
	 */
	void logout();
	
	
	/* product images */
	/**
	 * Requests an image.
	 * 
	 * @param identifier the identifier of the object the image belongs to.
	 * @param type the image request type.
	 * @param url the full URL to the image.
	 */
	void requestImage(String identifier, SocialGamingManager.ImageRequestType type, String url);
	
	
	/* achievements */
	/**
	 * Unlocks an achievement.
	 * <p />
	 * The achievement will be shown as unlocked for the currently logged in player.
	 * 
	 * @param identifier the unique local achievement identifier.
	 * @param forced true if the unlock state should be forced for the remote reference, otherwise false.
	 */
	void unlockAchievement(String identifier, boolean forced);
	
	/**
	 * Sets the progress for an achievement.
	 * 
	 * @param identifier the unique local achievement identifier.
	 * @param progress the progress to grant for a incremental achievement.
	 * @param add true if the progress should be added, otherwise false.
	 */
	void setAchievementProgress(String identifier, int progress, boolean add);
	
	/**
	 * Fetches all achievements.
	 */
	void requestAchievements();
	
	/**
	 * Shows the achievements UI.
	 * <p />
	 * <i>Note:</i> This may trigger an overlay that interrupts the game or opens an additional activity.
	 */
	void showAchievements();
	
	
	/* leaderboard */
	/**
	 * Sends a score to the specified leaderboard.
	 * 
	 * @param leaderboard the unique leaderboard identifier.
	 * @param score the score value.
	 */
	void sendScore(String leaderboard, long score);
	
	/**
	 * Fetches scores from the specified leaderboard.
	 * 
	 * @param leaderboard the unique leaderboard identifier.
	 * @param context the leaderboard context.
	 * @param timeScope the leaderboard timescope.
	 */
	void requestScores(String leaderboard, SocialGamingScore.Context context, SocialGamingScore.Timescope timeScope, boolean includePlayer);
	
	/**
	 * Shows the leaderboard UI.
	 * <p />
	 * <i>Note:</i> This may trigger an overlay that interrupts the game or opens an additional activity.
	 * 
	 * @param leaderboard the unique leaderboard identifier.
	 * @param context the leaderboard context.
	 * @param timeScope the leaderboard timescope.
	 */
	void showLeaderboard(String leaderboard, SocialGamingScore.Context context, SocialGamingScore.Timescope timeScope);
}
