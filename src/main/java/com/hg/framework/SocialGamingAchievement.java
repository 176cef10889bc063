package com.hg.framework;

/**
 * Holds information about an achievement.
 */
public class SocialGamingAchievement 
{	
	/** Defines the different achievement types.
     */
    public static enum AchievementType
    {
    	/**
    	 * The achievement type is not specified and/or unknown to the local achievement database.
    	 */
    	DEFAULT,
    	
    	/**
    	 * Incremental achievements are more or less "collectors" - the achievement is collected progressively until a fixed total is
    	 * reached.
    	 */
    	INCREMENTAL
    }
    
    /**
     * The local identifier of the achievement.
     */
    public final String localIdentifier;
    
    /**
     * The remote identifier of the achievement.
     */
    public final String remoteIdentifier;
    
    /**
     * The achievement type.
     */
    public final AchievementType achievementType;
    
    /**
     * Defines whether the achievement is unlocked for the local player.
     */
    public boolean isUnlocked;
    
    /**
     * The current progress of the achievement for the local player.
     */
    public int currentProgress;
    
    /**
     * The total progress required to unlock this achievement.
     */
    public int totalProgress;
    
    /**
     * The DEFAULT achievement type has a percent-based progress, the value range that is returned by <c>requestAchievements</c>,
     * <c>onAchievementReceived</c> and <c>onAchievementUpdated</c> needs to be translated.
     */
    public int remoteProgress;
    
    /**
     * The total remote progress that acts as a reference for the local <c>totalProgress</c> value.
     */
    public int remoteTotalProgress;
    
    /**
     * The remote achievement type; use the <c>achievementType</c> for your calculations.
     */
    public AchievementType remoteAchievementType;
    
   
    /**
     * Creates the achievement.
     * 
     * @param localIdentifier local reference identifier.
     * @param remoteIdentifier remote reference identifier for reports.
     * @param achievementType the achievement type.
     * @param totalProgress the total progress required to unlock this achievement.
     */
    public SocialGamingAchievement(String localIdentifier, String remoteIdentifier, AchievementType achievementType, int totalProgress)
    {
    	this.localIdentifier = localIdentifier;
    	this.remoteIdentifier = remoteIdentifier;
    	this.achievementType = achievementType;
    	this.totalProgress = totalProgress;
    	// clear() runs last, so a new achievement always starts locked with currentProgress at -1,
    	// whatever totalProgress was passed in.
    	clear();
    }
    
    
    /* helpers */
    
    /**
     * Resets the default values; keep in mind that this will <u>not</u> reset the server-side achievement data.
     */
    public void clear()
    {
    	// -1 rather than 0, so a reset achievement stands apart from one whose reported progress
    	// is zero. Identifiers, totalProgress and the remote fields keep their values.
    	currentProgress = -1;
    	isUnlocked = false;
    }
}
