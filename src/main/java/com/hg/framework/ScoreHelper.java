/*
 * Handles Google Play Games leaderboards for a SocialGamingBackendGooglePlay. It maps game-side
 * leaderboard ids to store ids read from properties, submits scores, loads up to 25 scores around
 * the player and opens the leaderboard screens. Every Play Games call needs the backend's
 * signed-in account; without one, sendScore, requestScores and showLeaderboard return without any
 * callback. Outcomes of submits and score loads are reported through SocialGamingManager under the
 * id the caller passed in, not the store id.
 */
package com.hg.framework;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Helper for simplification of score related interactions.
 * 
 */
class ScoreHelper {
	
	/** Used google play backend including score helper. */
	private SocialGamingBackendGooglePlay mBackend;
	/** Leaderboard mappings (gameId -> storeId). */
	private HashMap<String, String> leaderboardMappings = new HashMap<String, String>();
	private boolean mEnableDebugLogs;

	/**
	 * Constructor.
	 * 
	 * @param backend
	 *          The {@link SocialGamingBackendGooglePlay} the {@link ScoreHelper} works for.
	 */
	ScoreHelper(SocialGamingBackendGooglePlay backend, HashMap<String, String> properties, boolean enableDebugLogs) {
		mBackend = backend;
		mEnableDebugLogs = enableDebugLogs;
		
		StringBuilder debugLog = null;
		if (mEnableDebugLogs) {
			debugLog = new StringBuilder();
			debugLog.append("SocialGamingBackendGooglePlay(");
			debugLog.append(mBackend.getModuleIdentifier());
			debugLog.append("): Leaderboard Mappings:");
		}
		
		String gameId;
		// Properties are read with indices 0, 1, 2 and onward, and the scan stops at the first
		// index without a gameId: with entries 0 and 2 only, entry 2 is never read. A missing
		// storeId maps the game id to itself, and a repeated gameId keeps the later store id.
		for (int i = 0; (gameId = FrameworkWrapper.getStringProperty("googleplay.leaderboard." + i + ".gameId", properties, null)) != null; i++) {
			String storeId = FrameworkWrapper.getStringProperty("googleplay.leaderboard." + i + ".storeId", properties, gameId);
			leaderboardMappings.put(gameId, storeId);
			if (mEnableDebugLogs && debugLog != null) {
				debugLog.append("\n    ");
				debugLog.append(gameId);
				debugLog.append(" -> ");
				debugLog.append(storeId);
				
			}
		}
		
		if (mEnableDebugLogs && debugLog != null) {
			FrameworkWrapper.logDebug(debugLog.toString());
		}
	}
	
	void sendScore(String leaderboardId, long score) {
		String mappedId = getMappedLeaderboardId(leaderboardId);
		try {
			GoogleSignInAccount gsa = mBackend.getGoogleSignInAccount();
			if (gsa != null) {
			     // The score is handed to the client without waiting for the outcome, so the
			     // submitted callback fires right after the call. Only an exception thrown while
			     // making the call reports a failure.
			     Games.getLeaderboardsClient(FrameworkWrapper.getActivity(), gsa)
			             .submitScore(mappedId, score);
				SocialGamingManager.fireOnScoreSubmitted(mBackend.getModuleIdentifier(), leaderboardId, score);
			}
		} catch (Exception e) {
			SocialGamingManager.fireOnFailedToSubmitScore(mBackend.getModuleIdentifier(), leaderboardId, score);
		}
	}
	
	void requestScores(final String leaderboardId, SocialGamingScore.Context context, SocialGamingScore.Timescope timescope, final boolean includePlayer) {
		String mappedId = getMappedLeaderboardId(leaderboardId);
		// Contexts without their own case use the public collection, and timescopes other than
		// Week and Day load all-time scores.
		int leaderboardCollection = LeaderboardVariant.COLLECTION_PUBLIC;
		switch (context) {
		case Friends:
			leaderboardCollection = LeaderboardVariant.COLLECTION_FRIENDS;
			break;
		case UserOnly:
			leaderboardCollection = LeaderboardVariant.COLLECTION_FRIENDS;
			break;
		default:
			leaderboardCollection = LeaderboardVariant.COLLECTION_PUBLIC;
			break;
		}
		int leaderboardTimeSpan = LeaderboardVariant.TIME_SPAN_ALL_TIME;
		switch (timescope) {
		case Week:
			leaderboardTimeSpan = LeaderboardVariant.TIME_SPAN_WEEKLY;
			break;
		case Day:
			leaderboardTimeSpan = LeaderboardVariant.TIME_SPAN_DAILY;
			break;
		}
		GoogleSignInAccount gsa = mBackend.getGoogleSignInAccount();
		if (gsa != null) {
			LeaderboardsClient leaderboardClient = Games.getLeaderboardsClient(FrameworkWrapper.getActivity(), gsa);

			// Requests 25 scores centred on the signed-in player; the listener runs when the task
			// completes, whether it succeeded or not.
			leaderboardClient.loadPlayerCenteredScores(mappedId, leaderboardTimeSpan,
					     leaderboardCollection, 25)
			        .addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
							@Override
							public void onComplete(
									Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task) {
					     if (!task.isSuccessful()) {
					    	SocialGamingManager.fireOnFailedToReceiveScores(mBackend.getModuleIdentifier(), leaderboardId);
					         return;
					     }
					     
					    LeaderboardsClient.LeaderboardScores response = task.getResult().get();
					     LeaderboardScoreBuffer scores = response.getScores();
					     if (mEnableDebugLogs) {
					        FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): onScoresLoaded()\n    Thread: " + FrameworkWrapper.getThreadInfo());
					      }
					     // getPlayerInformation must return a player here, because its id is
					     // compared with every row.
					     Player myInfo = mBackend.getPlayerInformation();
			    		 int playerCount = scores.getCount();
						 ArrayList<SocialGamingScore> resultScores = new ArrayList<SocialGamingScore>(playerCount);
						 boolean containsPlayer = false;
						 for (int i = 0; i < playerCount; i++) {
							 LeaderboardScore score = scores.get(i);
					    	
						 	 // With includePlayer false the player's own row is dropped; with it
						 	 // true the row is kept and marked as seen.
						 	 boolean isPlayer = myInfo.getPlayerId().equals(score.getScoreHolder().getPlayerId());
					     	 if (includePlayer || !isPlayer) {
					     		 if (isPlayer) containsPlayer = true;
								 Uri uri = score.getScoreHolderIconImageUri();
								 String imagePath = (uri != null) ? uri.toString() : "";
					     		 // Each listed player is announced through fireOnCreatePlayer
					     		 // before the score list is delivered, with an empty image path
					     		 // when there is no icon URI.
					     		 SocialGamingManager.fireOnCreatePlayer(mBackend.getModuleIdentifier(), 
								    score.getScoreHolder().getPlayerId(), 
								    score.getScoreHolder().getDisplayName(), 
								    imagePath);
					     		resultScores.add(new SocialGamingScore(
					     				score.getScoreHolder().getPlayerId(),
					     				score.getScoreHolder().getDisplayName(),
					     				score.getRawScore()
					     			));
					     	}
						 }
						 // When the player is wanted but not among the loaded rows, a score of 0
						 // is appended: 25 rows without the player give 26 entries.
						 if (!containsPlayer && includePlayer) {
						 resultScores.add(new SocialGamingScore(
						 		myInfo.getPlayerId(),
								myInfo.getDisplayName(),
								0
							));
						 }
					     // The scores buffer is released before delivery; the result list holds
					     // only ids, names and raw scores taken from it.
					     response.release();
					     SocialGamingManager.fireOnScoresReceived(mBackend.getModuleIdentifier(), leaderboardId, resultScores);
							};
			     });
		}
	}
	
	/**
	 * Callback for the older Leaderboards result API that builds the same score list as
	 * requestScores. It compares rows against the player id and name captured at construction
	 * instead of asking the backend.
	 */
	private class OnScoreboardLoadedListener implements ResultCallback<Leaderboards.LoadScoresResult> {
		
		private String moduleIdentifier;
		private String leaderboardIdentifier;
		private String playerIdentifier;
		private String playerName;
		private boolean includePlayer;
		
		OnScoreboardLoadedListener(String moduleIdentifier,
				String leaderboardIdentifier,
				String playerIdentifier,
				String playerName,
				boolean includePlayer) {
			this.moduleIdentifier = moduleIdentifier;
			this.playerIdentifier = playerIdentifier;
			this.playerName = playerName;
			this.leaderboardIdentifier = leaderboardIdentifier;
			this.includePlayer = includePlayer;
		}

		@Override
		public void onResult(Leaderboards.LoadScoresResult loaded) {
		    if (mEnableDebugLogs) {
		    	FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): onScoresLoaded()\n    StatusCode: " + 
		    			loaded.getStatus().getStatusCode() + "\n    Thread: " + FrameworkWrapper.getThreadInfo());
		    }
		    int loadResult = loaded.getStatus().getStatusCode();
			LeaderboardScoreBuffer scores = loaded.getScores();
		    // On failure only the failure callback fires, and the buffer is released too when one
		    // was returned.
		    if (loadResult != GamesStatusCodes.STATUS_OK) {
		    	SocialGamingManager.fireOnFailedToReceiveScores(mBackend.getModuleIdentifier(), leaderboardIdentifier);
		    	if (scores != null) scores.release();
		    	return;
		    }
		    
		    int playerCount = scores.getCount();
			ArrayList<SocialGamingScore> resultScores = new ArrayList<SocialGamingScore>(playerCount);
			boolean containsPlayer = false;
			for (int i = 0; i < playerCount; i++) {
				LeaderboardScore score = scores.get(i);
		    	
				boolean isPlayer = playerIdentifier.equals(score.getScoreHolder().getPlayerId());
				if (!includePlayer && isPlayer) {
					continue;
				}
		     		 
				if (isPlayer) {
					containsPlayer = true;
				}
		 
		     	Uri uri = score.getScoreHolderIconImageUri();
				String imagePath = (uri != null) ? uri.toString() : "";
		     	SocialGamingManager.fireOnCreatePlayer(moduleIdentifier, 
						    score.getScoreHolder().getPlayerId(), 
						    score.getScoreHolder().getDisplayName(), 
						    imagePath);
		     	resultScores.add(new SocialGamingScore(
		     				score.getScoreHolder().getPlayerId(),
		     				score.getScoreHolder().getDisplayName(),
		     				score.getRawScore()
		     			));
			}
			
			// As in requestScores, an absent player is appended with score 0 under the captured
			// name.
			if (!containsPlayer && includePlayer) {
			    resultScores.add(new SocialGamingScore(
			 		playerIdentifier,
					playerName,
					0
				));
			}
			
			scores.release();
		    SocialGamingManager.fireOnScoresReceived(mBackend.getModuleIdentifier(), leaderboardIdentifier, resultScores);
		}
	}
	
	void showLeaderboard(String leaderboardId) {
		GoogleSignInAccount googleAccount = mBackend.getGoogleSignInAccount();
		if(googleAccount == null) return;
		
		LeaderboardsClient leaderboardsClient = Games.getLeaderboardsClient(FrameworkWrapper.getActivity(), googleAccount);

		// A null or empty id opens the overview of all leaderboards; any other id is mapped and
		// opens that single board.
		if(leaderboardId != null && !"".equals(leaderboardId))
		{
			String mappedId = getMappedLeaderboardId(leaderboardId);
			leaderboardsClient
		      .getLeaderboardIntent(mappedId)
		      .addOnSuccessListener(new OnSuccessListener<Intent>() {
		    	  
		        @Override
		        public void onSuccess(Intent intent) {
					// Starting the screen with the wrapper's leaderboard request code lets the
					// activity result be recognised when it returns.
					int requestCode = GooglePlayServicesWrapper.getInstance().getResultCodeLeaderboards();
					FrameworkWrapper.getActivity().startActivityForResult(intent, requestCode);
		        }
		   });
		}
		else
		{
			leaderboardsClient.getAllLeaderboardsIntent()
				.addOnSuccessListener(new OnSuccessListener<Intent>() {
					   @Override
					   public void onSuccess(Intent intent) {
							int requestCode = GooglePlayServicesWrapper.getInstance().getResultCodeLeaderboards();
							FrameworkWrapper.getActivity().startActivityForResult(intent, requestCode);
					   }
					});
		}
	}
	
	/**
	 * Ids without a mapping are used unchanged as store ids.
	 */
	private String getMappedLeaderboardId(String id) {
		String mappedId = leaderboardMappings.get(id);
		if (mappedId == null) mappedId = id;
		return mappedId;
	}

}
