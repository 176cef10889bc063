package com.hg.framework;

/**
 * Holds one leaderboard entry.
 */
public class SocialGamingScore
{
	/**
	 * The players whose scores a leaderboard request covers.
	 */
	public static enum Context
	{
		Public,
		Friends,
		UserOnly
	}

	/**
	 * The time span a leaderboard request covers.
	 */
	public static enum Timescope
	{
		AllTime,
		Week,
		Day
	}

	public final String playerId;
	public final String playerName;
	public final long score;

	public SocialGamingScore(String playerId, String playerName, long score)
	{
		this.playerId = playerId;
		this.playerName = playerName;
		this.score = score;
	}
}
