/*
 * Keeps social gaming backends, built by reflection, in a static map keyed by module identifier,
 * and routes the game's calls to them. The game sets the callback handle with configure, adds
 * backends with create, then calls init and the action methods. Each action looks the backend up
 * on the calling thread and posts the real call to the UI thread; an unknown identifier is ignored
 * without any report. Backends answer through the fireOn methods, which flatten their data into
 * strings and send it to NativeMessageHandler with sCallbackObject and a CallbackMethods ordinal
 * as the method id.
 */
package com.hg.framework;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static registry of social gaming backends keyed by module identifier. Calls that act on a
 * backend are posted to the UI thread; results reach the game through NativeMessageHandler.
 */
public class SocialGamingManager
{
	/**
	 * A second create with the same identifier replaces the earlier backend here without disposing
	 * it. The map is read and written on the calling thread, and only the backend calls themselves
	 * go to the UI thread.
	 */
	private static HashMap<String, SocialGamingBackend> sBackends = new HashMap<String, SocialGamingBackend>();
	
	/**
	 * This handle is passed back with every native callback. It is 0 until configure is called.
	 */
	private static int sCallbackObject = 0;
	
	/**
	 * The kind of object an image is requested for.
	 */
	public enum ImageRequestType
	{
		/**
		 * Ordinals cross to native code: requestImage turns 0 into PLAYER and 1 into ACHIEVEMENT,
		 * and fireOnImageLoaded sends the ordinal back, so the order here must match the game's.
		 */
		IMAGE_REQUEST_TYPE_PLAYER,
		IMAGE_REQUEST_TYPE_ACHIEVEMENT;
	}
	
	
	/**
	 * The fire methods read this value when they run, so any callback sent before this call
	 * carries the earlier handle.
	 */
	public static void configure(int callbackObject)
	{
		sCallbackObject = callbackObject;
	}
	
	/**
	 * Returns false only when createBackend fails, and in that case the map is left unchanged.
	 */
	public static boolean create(String moduleIdentifier, String backendClassname, HashMap<String, String> properties)
	{
		SocialGamingBackend backend = createBackend(moduleIdentifier, backendClassname, properties);
		if (backend != null)
		{
			sBackends.put(moduleIdentifier, backend);
			return true;
		}
		return false;
	}
	
	public static void init(String moduleIdentifier)
	{
		// The backend is looked up now and captured as final, so the posted runnable acts on this
		// instance even if the map changes before it runs.
		final SocialGamingBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.init();
				}
			});
		}
	}
	
	public static void dispose(String moduleIdentifier)
	{
		// Removing the backend first means calls for this identifier are ignored at once, even
		// before dispose runs on the UI thread.
		final SocialGamingBackend backend = sBackends.remove(moduleIdentifier);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.dispose();
				}
			});
		}
	}
	
	public static void login(String moduleIdentifier)
	{
		final SocialGamingBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.login();
				}
			});
		}
	}
	
	public static void logout(String moduleIdentifier)
	{
		final SocialGamingBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.logout();
				}
			});
		}
	}
	
	public static void requestImage(String moduleIdentifier, final String identifier, final int type, final String url)
	{
		final SocialGamingBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// values()[type] throws ArrayIndexOutOfBoundsException for anything outside
					// 0..1, and the throw happens on the UI thread rather than in the caller.
					backend.requestImage(identifier, ImageRequestType.values()[type], url);
				}
			});
		}
	}
	
	public static void unlockAchievement(String moduleIdentifier, final String identifier, final boolean forced)
	{
		final SocialGamingBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.unlockAchievement(identifier, forced);
				}
			});
		}
	}
	
	public static void setAchievementProgress(String moduleIdentifier, final String identifier, final int progress, final boolean add)
	{
		final SocialGamingBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.setAchievementProgress(identifier, progress, add);
				}
			});
		}
	}
	
	public static void requestAchievements(String moduleIdentifier)
	{
		final SocialGamingBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.requestAchievements();
				}
			});
		}
	}
	
	public static void showAchievements(String moduleIdentifier)
	{
		final SocialGamingBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.showAchievements();
				}
			});
		}
	}
	
	public static void sendScore(String moduleIdentifier, final String leaderboard, final long score)
	{
		final SocialGamingBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.sendScore(leaderboard, score);
				}
			});
		}
	}
	
	/**
	 * context and timescope are the ordinals of SocialGamingScore.Context and
	 * SocialGamingScore.Timescope.
	 */
	public static void requestScores(String moduleIdentifier, final String leaderboard, final int context, final int timescope, final boolean includePlayer)
	{
		final SocialGamingBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// Ordinals map in declaration order: for example context 1 and timescope 2
					// become Friends and Day. A value past the last constant throws on the UI
					// thread.
					backend.requestScores(leaderboard, SocialGamingScore.Context.values()[context], SocialGamingScore.Timescope.values()[timescope], includePlayer);
				}
			});
		}
	}
	
	public static void showLeaderboard(String moduleIdentifier, final String leaderboard, final int context, final int timescope)
	{
		final SocialGamingBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// The int to enum conversion is the same as in requestScores.
					backend.showLeaderboard(leaderboard, SocialGamingScore.Context.values()[context], SocialGamingScore.Timescope.values()[timescope]);
				}
			});
		}
	}
	
	
	/*
	 * Helper methods
	 */
	private static SocialGamingBackend createBackend(String moduleIdentifier, String className, HashMap<String, String> properties)
	{
		try {
			// The backend class needs a public (String, HashMap) constructor. Reflection errors
			// are printed and yield null, so create returns false.
			Constructor<?> con = Class.forName(className).getConstructor(new Class[]{String.class, HashMap.class});
			// A class that is not a SocialGamingBackend fails this cast with a ClassCastException,
			// which the catch also turns into null.
			return (SocialGamingBackend) con.newInstance(new Object[]{moduleIdentifier, properties});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/*
	 * Message types for calls from Java to C++.
	 */
	public enum CallbackMethods
	{
		/**
		 * The ordinal is the method id the game receives, so CALLBACK_ON_LOGIN is 0 and
		 * CALLBACK_ON_SOCIAL_GAMING_UI_CLOSED is 14. Inserting or reordering constants shifts
		 * every later id.
		 */
		CALLBACK_ON_LOGIN,
		CALLBACK_ON_LOGIN_FAILED,
		CALLBACK_ON_LOGOUT,
		CALLBACK_ON_CREATE_PLAYER,
		CALLBACK_ON_IMAGE_LOADED,
		CALLBACK_ON_ACHIEVEMENT_SUBMITTED,
		CALLBACK_ON_ACHIEVEMENT_UNLOCKED,
		CALLBACK_ON_FAILED_TO_SUBMIT_ACHIEVEMENT,
		CALLBACK_ON_ACHIEVEMENTS_RECEIVED,
		CALLBACK_ON_FAILED_TO_RECEIVE_ACHIEVEMENTS,
		CALLBACK_ON_SCORE_SUBMITTED,
		CALLBACK_ON_FAILED_TO_SUBMIT_SCORE,
		CALLBACK_ON_SCORES_RECEIVED,
		CALLBACK_ON_FAILED_TO_RECEIVE_SCORES,
		CALLBACK_ON_SOCIAL_GAMING_UI_CLOSED;
	}
	
	/*
	 * Methods for Call from Java -> C++
	 */
	public static void fireOnLogin(String moduleIdentifier, String playerId) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_LOGIN.ordinal(), moduleIdentifier, new String[]{playerId});
	}
	
	public static void fireOnLoginFailed(String moduleIdentifier) {
		// Failure carries no strings, only the module identifier.
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_LOGIN_FAILED.ordinal(), moduleIdentifier);
	}
	
	public static void fireOnLogout(String moduleIdentifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_LOGOUT.ordinal(), moduleIdentifier);
	}
	
	public static void fireOnCreatePlayer(String moduleIdentifier, String playerId, String playerName, String avatarUrl) {
		// The game reads the three strings by position: id, name, then avatar URL.
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_CREATE_PLAYER.ordinal(), moduleIdentifier, new String[]{playerId, playerName, avatarUrl});
	}
	
	/**
	 * A failed load sends width and height -1 and no image data.
	 */
	public static void fireOnImageLoaded(String moduleIdentifier, String identifier, ImageRequestType type, int width, int height, byte[] imageData) {
		// Numbers travel as decimal strings and the image as the separate byte parameter. For
		// example, a 64 by 64 player picture sends {identifier, "0", "64", "64"} plus its bytes.
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_IMAGE_LOADED.ordinal(), moduleIdentifier,
				new String[]{identifier, String.valueOf(type.ordinal()), String.valueOf(width), String.valueOf(height)}, imageData);
	}
	
	public static void fireOnAchievementSubmitted(String moduleIdentifier, String identifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_ACHIEVEMENT_SUBMITTED.ordinal(), moduleIdentifier, new String[]{identifier});
	}
	
	public static void fireOnAchievementUnlocked(String moduleIdentifier, String identifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_ACHIEVEMENT_UNLOCKED.ordinal(), moduleIdentifier, new String[]{identifier});
	}
	
	public static void fireOnFailedToSubmitAchievement(String moduleIdentifier, String identifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_FAILED_TO_SUBMIT_ACHIEVEMENT.ordinal(), moduleIdentifier, new String[]{identifier});
	}
	
	/**
	 * Each achievement is sent as four values: local identifier, unlocked ("1"/"0"), current
	 * progress and total progress.
	 */
	public static void fireOnAchievementsReceived(String moduleIdentifier, ArrayList<SocialGamingAchievement> achievements) {
		ArrayList<String> params = new ArrayList<String>();
		// The list is flattened four strings at a time, so two achievements give eight strings. An
		// empty list still fires the callback, with an empty array.
		for (SocialGamingAchievement achievement : achievements) {
			params.add(achievement.localIdentifier);
			params.add(achievement.isUnlocked ? "1" : "0");
			params.add(String.valueOf(achievement.currentProgress));
			params.add(String.valueOf(achievement.totalProgress));
		}
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_ACHIEVEMENTS_RECEIVED.ordinal(), moduleIdentifier, params.toArray(new String[params.size()]));
	}
	
	public static void fireOnFailedToReceiveAchievements(String moduleIdentifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_FAILED_TO_RECEIVE_ACHIEVEMENTS.ordinal(), moduleIdentifier);
	}
	
	public static void fireOnScoreSubmitted(String moduleIdentifier, String leaderboard, long score) {
		// The long score is sent in decimal, so its full range survives the trip as a string.
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_SCORE_SUBMITTED.ordinal(), moduleIdentifier, new String[]{leaderboard, String.valueOf(score)});
	}
	
	public static void fireOnFailedToSubmitScore(String moduleIdentifier, String leaderboard, long score) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_FAILED_TO_SUBMIT_SCORE.ordinal(), moduleIdentifier, new String[]{leaderboard, String.valueOf(score)});
	}
	
	/**
	 * The leaderboard comes first, then three values per score: player id, player name and score.
	 */
	public static void fireOnScoresReceived(String moduleIdentifier, String leaderboard, ArrayList<SocialGamingScore> scores) {
		// Score i starts at index 1 + 3i, so two scores give seven strings. An empty list sends
		// just the leaderboard.
		ArrayList<String> params = new ArrayList<String>();
		params.add(leaderboard);
		for (SocialGamingScore score : scores) {
			params.add(score.playerId);
			params.add(score.playerName);
			params.add(String.valueOf(score.score));
		}
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_SCORES_RECEIVED.ordinal(), moduleIdentifier, params.toArray(new String[params.size()]));
	}
	
	public static void fireOnFailedToReceiveScores(String moduleIdentifier, String leaderboard) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_FAILED_TO_RECEIVE_SCORES.ordinal(), moduleIdentifier, new String[]{leaderboard});
	}
	
	public static void fireOnSocialGamingUIClosed(String moduleIdentifier) {
		// Sent with no strings once the backend reports its UI was closed.
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_SOCIAL_GAMING_UI_CLOSED.ordinal(), moduleIdentifier);
	}
}
