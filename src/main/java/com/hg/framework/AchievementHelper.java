/*
 * Keeps a local list of configured achievements in sync with Google Play Games achievements and
 * reports each outcome to SocialGamingManager. The constructor builds the list from numbered
 * properties. The first progress or listing call starts one asynchronous load. Calls made before
 * that load finishes are queued, then replayed once it succeeds or failed together if it does not.
 * After loading, progress is converted to remote steps and sent through the achievements client
 * only when it moves the remote state forward, and clearAchievementCache returns everything to the
 * unloaded state.
 */
package com.hg.framework;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.hg.framework.SocialGamingAchievement.AchievementType;

import java.util.ArrayList;
import java.util.HashMap;

class AchievementHelper {
	private boolean mEnableDebugLogs = false;
	private SocialGamingBackendGooglePlay mBackend;
	
	/**
	 * Set only after a successful load; until then progress and listing calls are queued rather
	 * than sent.
	 */
	private boolean mAchievementCacheLoaded = false;
	/**
	 * Set when a load starts and cleared on load failure or by clearAchievementCache, so at most
	 * one load is started per unloaded period.
	 */
	private boolean mAchievementCacheRequested = false;
	/**
	 * Holds every configured achievement in property order; mAchievementMappings refers to the
	 * same objects, so an update made through either lookup is visible through both.
	 */
	private ArrayList<SocialGamingAchievement> mAchievementCache = null;
	/**
	 * Progress calls made before the load finished, kept in arrival order for replay once it
	 * succeeds.
	 */
	private ArrayList<CachedAchievementCall> mPendingSetAchievementProgressCalls = new ArrayList<CachedAchievementCall>();
	/**
	 * Records that requestAchievements ran before loading; only one answer is sent however many
	 * such calls were made.
	 */
	private boolean mHasPendingRequestAchievementCall = false;
	
	/**
	 * Keyed by local gameId; a repeated gameId replaces the earlier map entry while both objects
	 * stay in the cache list.
	 */
	private HashMap<String, SocialGamingAchievement> mAchievementMappings = new HashMap<String, SocialGamingAchievement>();
	
	
	/*
	 * Achievement helper class. Manages achievement propagation to/from Google Play.
	 */
	AchievementHelper(SocialGamingBackendGooglePlay backend, HashMap<String, String> data, boolean debugLogs)
	{
		mBackend = backend;
		mEnableDebugLogs = debugLogs;
		
		StringBuilder sb = null;
		if (mEnableDebugLogs) {
			sb = new StringBuilder();
			sb.append("SocialGamingBackendGooglePlay(");
			sb.append(mBackend.getModuleIdentifier());
			sb.append("): Achievement Data:");
		}
		
		mAchievementCache = new ArrayList<SocialGamingAchievement>();
		// Reads entries googleplay.achievement.0, .1, … and stops at the first index with no
		// gameId, so numbering must run without gaps from 0; entries 0, 1 and 3 would load only
		// two achievements.
		for(int i = 0; ; ++i) {
			String gameId = FrameworkWrapper.getStringProperty("googleplay.achievement." + i + ".gameId", data, null);
			if(gameId == null)
				break;
			// The remote store id falls back to the gameId when none is given.
			String storeId = FrameworkWrapper.getStringProperty("googleplay.achievement." + i + ".storeId", data, gameId);
			String typeStr = FrameworkWrapper.getStringProperty("googleplay.achievement." + i + ".type", data, null);
			
			// Any type string other than default or incremental leaves the configured type null.
			SocialGamingAchievement.AchievementType type = null;
			if("default".equals(typeStr)) {
				type = SocialGamingAchievement.AchievementType.DEFAULT;
			}
			else if("incremental".equals(typeStr)) {
				type = SocialGamingAchievement.AchievementType.INCREMENTAL;
			}
			
			// A missing steps entry means a single step, the total a plain unlock uses.
			int steps = FrameworkWrapper.getIntegerProperty("googleplay.achievement." + i + ".steps", data, 1);
			
			SocialGamingAchievement achievement = new SocialGamingAchievement(gameId, storeId, type, steps);
			mAchievementCache.add(achievement);
			mAchievementMappings.put(gameId, achievement);
			
			if(mEnableDebugLogs && sb != null) {
				sb.append("\n    Local Identifier:");
				sb.append(gameId);
				
				sb.append("\n    Remote Identifier:");
				sb.append(storeId);
				
				sb.append("\n    Type:");
				sb.append(type);
				
				sb.append("\n    Steps:");
				sb.append(steps);
			}
		}
		
		if (mEnableDebugLogs && sb != null) {
			FrameworkWrapper.logDebug(sb.toString());
		}
	}
	
	/*
	 * Reset cached achievement state and pending calls.
	 */
	void clearAchievementCache() {
		mBackend.assertUIThread();
		
		// Resetting both flags makes the next progress or listing call start a fresh load.
		mAchievementCacheLoaded = false;
		mAchievementCacheRequested = false;
		
		int n = mAchievementCache.size();
		for(int i = 0; i < n; ++i) {
			SocialGamingAchievement a = mAchievementCache.get(i);
			a.clear();
		}
		
		mHasPendingRequestAchievementCall = false;
		// Queued calls are dropped here without firing any failure event.
		mPendingSetAchievementProgressCalls.clear();
	}
	
	/*
	 * Unlock an achievement.
	 */
	void unlockAchievement(String achievementId) {
		// The id must be a configured gameId, as the lookup result is read without a null check.
		SocialGamingAchievement achievement = getAchievementFromLocalId(achievementId);
		// The local total, known before the cache loads; setAchievementProgress maps it to remote steps.
		setAchievementProgress(achievementId, achievement.totalProgress);
	}
	
	/*
	 * Set the progress of an achievement
	 */
	void setAchievementProgress(String achievementId, int currentProgress) {
		// Before the first successful load the call is queued and a load is started if none is
		// running; no event fires until the load completes.
		if(!mAchievementCacheLoaded) {
			mPendingSetAchievementProgressCalls.add(new CachedAchievementCall(achievementId, currentProgress));
			if (!mAchievementCacheRequested) {
				requestAchievementCache();
			}
			return;
		}
		
		// An id with no mapping gives null here, and the dereference inside the try below then
		// ends in the failure event for that id.
		SocialGamingAchievement achievement = getAchievementFromLocalId(achievementId);
		
		try {
			// An already unlocked achievement sends nothing remote and only reports the
			// submission.
			if (!achievement.isUnlocked) {
				GoogleSignInAccount signInAccount = null;
				switch (achievement.remoteAchievementType) {
	
					case DEFAULT:
						// Submission is reported whether or not the progress reaches the total.
						SocialGamingManager.fireOnAchievementSubmitted(mBackend.getModuleIdentifier(), achievementId);
						if (currentProgress >= achievement.totalProgress) {
							if (mEnableDebugLogs) {
								FrameworkWrapper.logDebug(
										"SocialGamingBackendGooglePlay("+ mBackend.getModuleIdentifier()+ "): Games.Achievements.unlock()" +
										"\n    AchievementID: " + achievementId +
										"\n    Google AchievementID: " + achievement.remoteIdentifier +
										"\n    Thread: " + FrameworkWrapper.getThreadInfo());
							}
							// The local unlocked state and the unlock event do not depend on a
							// signed-in account; without one only the remote unlock is skipped.
							achievement.isUnlocked = true;
							signInAccount = mBackend.getGoogleSignInAccount();
							if (signInAccount != null) {
								Games.getAchievementsClient(FrameworkWrapper.getActivity(), signInAccount).unlock(achievement.remoteIdentifier);
							}
							SocialGamingManager.fireOnAchievementUnlocked(mBackend.getModuleIdentifier(), achievementId);
						}
						break;
					// Worked example for the mapping below: local total 10, remote total 5 and
					// progress 7 give (7/10)*5 = 3.5, truncated to 3 remote steps.
					case INCREMENTAL:
						int numSteps;
						// Map the local step range onto the remote step range if they differ
						if(achievement.remoteTotalProgress != achievement.totalProgress)
							numSteps = (int)(((float)currentProgress/(float)achievement.totalProgress)*achievement.remoteTotalProgress);
						else
							numSteps = currentProgress;
						
						// A call whose steps do not exceed remoteProgress is still reported as
						// submitted but changes no local state.
						SocialGamingManager.fireOnAchievementSubmitted(mBackend.getModuleIdentifier(), achievementId);
						// Only send the interpolated steps if they exceed the known remote progress.
						if (numSteps > achievement.remoteProgress) {

							if (mEnableDebugLogs) {
								FrameworkWrapper.logDebug(
										"SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): Games.Achievements.increment()" +
										"\n    AchievementID: " + achievementId +
										"\n    Google AchievementID: " + achievement.remoteIdentifier +
										"\n    NumSteps: " + currentProgress +
										"\n    NumInterpolatedSteps: " + numSteps +
										"\n    remoteProgress: "+ achievement.remoteProgress +
										"\n    Thread: " + FrameworkWrapper.getThreadInfo());
							}

							signInAccount = mBackend.getGoogleSignInAccount();
							if (signInAccount != null) {
								Games.getAchievementsClient(FrameworkWrapper.getActivity(), signInAccount).setSteps(achievement.remoteIdentifier, numSteps);
							}
							// Local and remote progress are both recorded even when no account was
							// available to send the steps.
							achievement.currentProgress = currentProgress;
							achievement.remoteProgress = numSteps;
							// Unlocking is judged on the local progress against the local total,
							// not on the mapped remote steps.
							if (currentProgress >= achievement.totalProgress) {
								achievement.isUnlocked = true;
								SocialGamingManager.fireOnAchievementUnlocked(mBackend.getModuleIdentifier(), achievementId);
							}
						}
						break;
					default:
						break;
				}
			} else {
				SocialGamingManager.fireOnAchievementSubmitted(mBackend.getModuleIdentifier(), achievementId);
			}
		} catch (Exception e) {
			SocialGamingManager.fireOnFailedToSubmitAchievement(mBackend.getModuleIdentifier(), achievementId);
		}
	}
	
	
	/*
	 * Show the standard achievements UI.
	 */
	void showAchievements() {
		// Without a signed-in account nothing happens and no event fires. Otherwise the intent is
		// fetched asynchronously and launched with the request code from
		// GooglePlayServicesWrapper, so the result comes back to the activity under that code; a
		// failed fetch is not reported.
		GoogleSignInAccount signInAccount = mBackend.getGoogleSignInAccount();
		if (signInAccount != null) {
			Games.getAchievementsClient(FrameworkWrapper.getActivity(), signInAccount).getAchievementsIntent().addOnSuccessListener(
					new OnSuccessListener<Intent>() {
						@Override
						public void onSuccess(Intent intent) {
							int requestCode = GooglePlayServicesWrapper.getInstance().getResultCodeAchievements();
							FrameworkWrapper.getActivity().startActivityForResult(intent, requestCode);
						}
					});
		}
	}
	
	/*
	 * Request achievement data from the backend.
	 */
	void requestAchievements() {
		if(!mAchievementCacheLoaded) {
			mHasPendingRequestAchievementCall = true;
			if(!mAchievementCacheRequested)
				requestAchievementCache();
			return;
		}
		
		// The cache list itself is passed, holding the states from the last load and any later
		// progress calls.
		SocialGamingManager.fireOnAchievementsReceived(mBackend.getModuleIdentifier(), mAchievementCache);
	}
	
	/*
	 * Load the achievement cache from the backend.
	 */
	private void requestAchievementCache() {
		// The flag is set before the account check. With no signed-in account no further load
		// starts and queued calls stay pending until clearAchievementCache resets the flags. A
		// failed load fails the queued calls and lets the next call load again.
		mAchievementCacheRequested = true;

		GoogleSignInAccount signInAccount = mBackend.getGoogleSignInAccount();
		if (signInAccount != null) {

			// forceReload is false, so locally cached data may be used
			Games.getAchievementsClient(FrameworkWrapper.getActivity(), signInAccount).load(false).addOnCompleteListener(
					new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
						@Override
						public void onComplete(Task<AnnotatedData<AchievementBuffer>> task) {
							if (task.isSuccessful()) {
								StringBuilder sb = null;
								if (mEnableDebugLogs) {
									sb = new StringBuilder();
									sb.append("SocialGamingBackendGooglePlay(");
									sb.append(mBackend.getModuleIdentifier());
									sb.append("): onAchievementsLoaded()\n");
									sb.append("    Thread: ");
									sb.append(FrameworkWrapper.getThreadInfo());
								}

								// The buffer taken here is released at each exit of the success
								// path, the early return included.
								AchievementBuffer buffer = task.getResult().get();
								// Bail out if the cache has been disposed in the meantime
								if (mAchievementCache == null) {
									FrameworkWrapper.logInfo("Disposed");
									buffer.release();
									return;
								}

								int count = buffer.getCount();
								if (mEnableDebugLogs) {
									if (sb != null) {
										sb.append("\n    AchievementCount: ");
										sb.append(count);
									}
								}

								// Remote achievements with no matching store id are logged and
								// skipped; configured achievements missing from the result keep
								// their previous state.
								for (int i = 0; i < count; i++) {
									Achievement achievement = buffer.get(i);
									// Find the local achievement matching the remote id
									SocialGamingAchievement a = getAchievementFromRemoteId(achievement.getAchievementId());
									if(a == null)
									{
										FrameworkWrapper.logWarning("No achievement matches the remote id: " + achievement.getAchievementId());
										continue;
									}

									a.isUnlocked = achievement.getState() == Achievement.STATE_UNLOCKED;
									if (achievement.getType() == Achievement.TYPE_INCREMENTAL) {
										a.remoteAchievementType = AchievementType.INCREMENTAL;
										// When totals differ, local progress is scaled with
										// integer division, e.g. remote 3 of 5 with local total 10
										// gives 3*10/5 = 6.
										if(achievement.getTotalSteps() != a.totalProgress) {
											a.remoteTotalProgress = achievement.getTotalSteps();
											a.remoteProgress = achievement.getCurrentSteps();
											a.currentProgress = achievement.getCurrentSteps() * a.totalProgress / achievement.getTotalSteps();
										} else {
											a.remoteTotalProgress = a.totalProgress;
											a.remoteProgress = achievement.getCurrentSteps();
											a.currentProgress = achievement.getCurrentSteps();
										}
										// A mismatch with the configured type is only logged; the
										// remote type set above decides how later progress calls
										// are sent.
										if(a.achievementType != AchievementType.INCREMENTAL) {
											FrameworkWrapper.logWarning("Achievement " + a.localIdentifier + " has wrong type: " + a.achievementType + " Expected: " + AchievementType.INCREMENTAL);
										}

										if (mEnableDebugLogs) {
											if (sb != null) {
												sb.append("\n    Incremental Achievement: ");
												sb.append(achievement.getName());
												sb.append("\n      Achievement Identifier: ");
												sb.append(achievement.getAchievementId());
												sb.append("\n      Progress: ");
												sb.append(achievement.getCurrentSteps());
												sb.append("/");
												sb.append(achievement.getTotalSteps());
												sb.append("\n      Status: ");
												sb.append(achievement.getState());
											}
										}
									}
									else {
										a.remoteAchievementType = AchievementType.DEFAULT;
										if(a.achievementType != AchievementType.DEFAULT)
											FrameworkWrapper.logWarning("Achievement " + a.localIdentifier + " has wrong type: " + a.achievementType + " Expected: " + AchievementType.DEFAULT);
										
										// Plain achievements map to one step when unlocked and
										// zero otherwise.
										a.currentProgress = a.isUnlocked ? 1 : 0;
										a.remoteProgress = a.currentProgress;
										a.remoteTotalProgress = 1;
										
										if (mEnableDebugLogs) {
											if (sb != null) {
												sb.append("\n    Standard Achievement: ");
												sb.append(achievement.getName());
												sb.append("\n      Achievement Identifier: ");
												sb.append(achievement.getAchievementId());
												sb.append("\n      Status: ");
												sb.append(achievement.getState());
											}
										}
									}
								}
								
								// The flag is set before replaying so each replayed call takes the
								// loaded branch instead of queueing itself again.
								mAchievementCacheLoaded = true;
								// Execute all pending calls
								int n = mPendingSetAchievementProgressCalls.size();
								for(int i = 0; i < n; ++i) {
									CachedAchievementCall call = mPendingSetAchievementProgressCalls.get(i);
									call.execute();
								}
								mPendingSetAchievementProgressCalls.clear();
								
								// requestAchievements now finds the cache loaded and fires the
								// received event directly.
								if(mHasPendingRequestAchievementCall)
									requestAchievements();
								mHasPendingRequestAchievementCall = false;

								if (mEnableDebugLogs) {
									if (sb != null) {
										FrameworkWrapper.logDebug(sb.toString());
									}
								}

								buffer.release();
							} else {
								// Clearing the flag lets the next call start a new load; each
								// queued call gets its own failure event.
								mAchievementCacheRequested = false;
								for (CachedAchievementCall call : mPendingSetAchievementProgressCalls) {
									SocialGamingManager.fireOnFailedToSubmitAchievement(mBackend.getModuleIdentifier(), call.mAchievementId);
								}
								mPendingSetAchievementProgressCalls.clear();
								if (mHasPendingRequestAchievementCall)
									SocialGamingManager.fireOnFailedToReceiveAchievements(mBackend.getModuleIdentifier());
								mHasPendingRequestAchievementCall = false;
							}
						}
					});
		}
	}
	
	/*
	 * Quick helper functions to get the data objects matching an id.
	 */
	private SocialGamingAchievement getAchievementFromLocalId(String id)
	{
		// Returns null for an id not configured.
		return mAchievementMappings.get(id);
	}
	/**
	 * Linear search by store id that returns the first match, or null when none matches; ids are
	 * compared with equals, so case must match.
	 */
	private SocialGamingAchievement getAchievementFromRemoteId(String id)
	{
		int numAchievements = mAchievementCache.size();
		for(int i = 0; i < numAchievements; ++i)
		{
			SocialGamingAchievement a = mAchievementCache.get(i);
			if(a.remoteIdentifier.equals(id))
				return a;
		}
		return null;
	}
	
	/*
	 * A cached achievement-related call.
	 * This is used to cache achievement calls until the achievement cache is loaded.
	 */
	private class CachedAchievementCall {
		private final String mAchievementId;
		private final int mSteps;
		
		CachedAchievementCall(String id, int steps) {
			mAchievementId = id;
			mSteps = steps;
		}
		
		/**
		 * Re-enters setAchievementProgress on the enclosing helper; it runs only after
		 * mAchievementCacheLoaded is true, so it is not queued again.
		 */
		public void execute() {
			setAchievementProgress(mAchievementId, mSteps);
		}
	}
}
