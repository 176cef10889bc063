/*
 * Connects the framework's social gaming backend interface to Google Play Games through a
 * GameHelper obtained from GooglePlayServicesWrapper. The constructor reads settings and sets
 * static client flags on the wrapper, and init() then builds the achievement and score helpers and
 * attaches to the wrapper, so init() must run before any other call. Each achievement or
 * leaderboard action first checks isAuthorized(), then either delegates to a helper or fires the
 * matching failure event on SocialGamingManager. Sign-in results arrive through the
 * GameHelperListener methods, which load the current player before reporting a login. Image
 * requests go through ImageManager or a background download, and both paths end in
 * LoadAvatarListener, which encodes the result as PNG bytes.
 */
package com.hg.framework;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.games.GameHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements the GooglePlay APIs for both <a href="https://developers.google.com/games/services/android/">Play Games</a> and <a href="https://developers.google.com/drive/android/appdata">Google Cloud</a>, for saving games to Cloud storage.
 */
public class SocialGamingBackendGooglePlay implements SocialGamingBackend, GameHelper.GameHelperListener, IActivityResultListener
{	
	/* backend properties */
	private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS				= "googleplay.debug.logs";
	private static final String BACKEND_KEY_MAX_AUTO_SIGN_IN_ATTEMPTS		= "googleplay.max.auto.sign.in.attempts";
	/**
	 * Read only by getPopupGravity, which falls back to "center" horizontally and "top" vertically
	 * when these keys are absent.
	 */
	private static final String BACKEND_KEY_POPUP_GRAVITY_HORIZONTAL		= "googleplay.popup.gravity.horizontal";
	private static final String BACKEND_KEY_POPUP_GRAVITY_VERTICAL			= "googleplay.popup.gravity.vertical";
	
	static final String BACKEND_KEY_MAP_LEADERBOARD							= "googleplay.map.leaderboard.";
	static final String BACKEND_KEY_MAP_ACHIEVEMENT							= "googleplay.map.achievement.";
	
	
	/* internal properties */
	// module
	private final String mModuleIdentifier;
	/**
	 * Android Gravity flags computed once in the constructor and applied to the games client's
	 * popups on every successful sign-in.
	 */
	private final int mPopupGravity;
	private final boolean mEnableDebugLogs;
	/**
	 * Kept so that init() can hand the same settings to both helpers after construction.
	 */
	private final HashMap<String, String> mBackendData;
	
	// helpers
	private AchievementHelper achievementHelper;
	private ScoreHelper scoreHelper;
	/**
	 * Null before init() and after dispose(); isAuthorized() and login() test for null, so calls
	 * made outside that window report failure rather than reaching the helper.
	 */
	private GameHelper mGameHelper;
	
	/** Contains references to the AvatarListener instances, as they need to be stored until the resource image has been delivered. */
	private ArrayList<LoadAvatarListener> avatarListeners;

	/**
	 * Set only when the current player loads after sign-in; neither logout() nor dispose() clears
	 * it here.
	 */
	private Player playerInformation;

    /**
     * Creates the instance of Google Play Services.
     * 
     * @param moduleIdentifier the identifier of the initializing module as specified in <c>SocialGamingManager.Identifier</c>.
     * @param backendData all settings specified for this backend in <c>SocialGamingManager.BackendData</c>.
     */
    public SocialGamingBackendGooglePlay(String moduleIdentifier, HashMap<String, String> backendData)
    {
    	mModuleIdentifier = moduleIdentifier;
    	// Read before the gravity and stored settings because init() and every debug branch depend
    	// on this flag.
    	mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);
    	mPopupGravity = getPopupGravity(backendData);
    	mBackendData = backendData;


    	// setup client connections
        if (FrameworkWrapper.getBooleanProperty("googleplay.request.game.api", backendData, false))
        {
        	// These static flags are only ever set to true here, so a missing or false property
        	// leaves whatever value another instance already set.
        	GooglePlayServicesWrapper.hasGamesClient = true;
        }
        if (FrameworkWrapper.getBooleanProperty("googleplay.request.cloud.api", backendData, false))
        {
        	GooglePlayServicesWrapper.hasCloudClient = true;
        }
    }
    
    
	//***************************
	// basics
	//***************************		
	public void init() 
	{
		// setup
    	avatarListeners = new ArrayList<LoadAvatarListener>();
    	
    	// setup helpers
    	achievementHelper = new AchievementHelper(this, mBackendData, mEnableDebugLogs);
    	// Both helpers receive this instance and the backend data, and they must exist before
    	// attachClient because the sign-in callback uses achievementHelper.
    	scoreHelper = new ScoreHelper(this, mBackendData, mEnableDebugLogs);
    	
    	// keep the game helper instance for check methods
    	mGameHelper = GooglePlayServicesWrapper.getInstance().attachClient(this);
    	// attachClient receives this object as the GameHelperListener, so sign-in and sign-out
    	// outcomes come back through the listener methods further down.
    	mGameHelper.enableDebugLogs(mEnableDebugLogs);

		// debug info
        if (mEnableDebugLogs)
        {
			FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): init()\n" +
					  "    PopupGravity: " + mPopupGravity + "\n" + 
		              "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
	}
	
	public void dispose() 
	{
		// debug info
        if (mEnableDebugLogs)
        {
			FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): dispose()\n" +
		              "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        
        // release client and helper
        GooglePlayServicesWrapper.getInstance().detachClient(this);
        // After this, isAuthorized() returns false, so later actions fire failure events and
        // login() reports a failed login.
        mGameHelper = null;
	}

	public void login()
	{
		// debug info
        if (mEnableDebugLogs)
        {
			FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): login()\n" +
					  "    Helper: " + mGameHelper + "\n" +
		              "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        
        // check connection and establish one if possible
        if (mGameHelper != null)
        {
            // The outcome is not returned here; it arrives later through onSignInSuccessful or
            // onSignInFailed.
            mGameHelper.signInUserInitiated();
        }
        else
        {
        	// Reached when login() is called before init() or after dispose().
        	SocialGamingManager.fireOnLoginFailed(mModuleIdentifier);
        }
	}
	
	public void logout()
	{
		// debug info
        if (mEnableDebugLogs)
        {
			FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): logout()\n" +
					  "    Authorized: " + isAuthorized() + "\n" + 
		              "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        
        // disconnect or updated UI to reflect the state
        if (isAuthorized())
        {
	        mGameHelper.signOut();
        }
        // Fired whether or not a player was signed in, so listeners always get a logout event for
        // this call.
        SocialGamingManager.fireOnLogout(mModuleIdentifier);
	}
	
	
	//***************************
	// avatar
	//***************************	
	public void requestImage(String identifier, SocialGamingManager.ImageRequestType type, String requestUrl)
	{
		// debug info
        if (mEnableDebugLogs)
        {
			FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): requestAvatar()\n" +
					  "    PlayerIdentifier: " + identifier + "\n" + 
		              "    ImageURL: " + requestUrl + "\n" + 
		              "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        
        // register avatar listener
        LoadAvatarListener avatar = new LoadAvatarListener(mModuleIdentifier, identifier, type);
    	// The listener is removed again in onImageLoaded on both the success and failure paths;
    	// requestUrl must be non-null for the check below.
    	avatarListeners.add(avatar);
    	
    	// start download
        if (requestUrl.startsWith("content://"))
        {
        	// local resource image
        	ImageManager imageManager = ImageManager.create(FrameworkWrapper.getActivity());
        	imageManager.loadImage(avatar, Uri.parse(requestUrl));
        }
        else
        {
        	// download custom avatars
	        new DownloadImageTask(avatar).execute(requestUrl);
        }
	}
	
    /**
     * Downloads one image URL off the main thread and hands the result to the listener as if
     * ImageManager had loaded it.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        private LoadAvatarListener mListener;
        private Bitmap mBitmap;
        private Uri mImageUrl;
    	
        DownloadImageTask(LoadAvatarListener listener) {
        	mListener = listener;
        }

        /**
         * Only the first URL is used; requestImage passes exactly one.
         */
        protected Bitmap doInBackground(String... urls) {
            String imageUrl = urls[0];
            mImageUrl = Uri.parse(imageUrl);
            try (InputStream in = new URL(imageUrl).openStream()) {
                // On any exception the error is logged and mBitmap stays null, which the listener
                // later turns into a failure callback.
                mBitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
            	FrameworkWrapper.logError("SocialGamingBackendGooglePlay: DownloadImageTask Error " + e.getMessage());
            }
            return mBitmap;
        }

        protected void onPostExecute(Bitmap bitmap) {
        	// Runs on the UI thread; a null mBitmap yields a drawable whose getBitmap() is null,
        	// so the listener skips encoding and fires the -1, -1, null failure result.
        	BitmapDrawable drawable = new BitmapDrawable(FrameworkWrapper.getActivity().getResources(), mBitmap);
        	// Passing true mirrors ImageManager's "requested drawable" flag, which the listener
        	// only logs.
        	mListener.onImageLoaded(mImageUrl, drawable, true);
        }
    }
	
	
	//***************************
	// achievements
	//***************************		
	public void unlockAchievement(String identifier, boolean forced)
	{
		// debug info
        if (mEnableDebugLogs)
        {
			FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): unlockAchievement()\n" +
					  "    AchievementId: " + identifier + "\n" + 
					  "    Authorized: " + isAuthorized() + "\n" + 
		              "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
    	
		// report achievement
    	if (isAuthorized())
    	{
	    	// The forced flag is not passed on; the helper only receives the identifier.
	    	achievementHelper.unlockAchievement(identifier);
    	}
    	else
    	{
        	SocialGamingManager.fireOnFailedToSubmitAchievement(mModuleIdentifier, identifier);
    	}
	}

	public void setAchievementProgress(String identifier, int progress, boolean granted)
	{
		// debug info
        if (mEnableDebugLogs)
        {
			FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): setAchievementProgress()\n" +
					  "    AchievementId: " + identifier + "\n" + 
					  "    Steps: " + progress + "\n" +
					  "    Authorized: " + isAuthorized() + "\n" + 
		              "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

    	// since this is only used by incremental achievements and the calculations happen in the framework, we will always report the absolute value here
    	if (isAuthorized())
    	{
    		// The granted flag is ignored and progress is passed as an absolute value, so callers
    		// must send totals, e.g. 7 of 10 steps is sent as 7 even if the previous call sent 5.
    		achievementHelper.setAchievementProgress(identifier, progress);
    	}
    	else
    	{
        	SocialGamingManager.fireOnFailedToSubmitAchievement(mModuleIdentifier, identifier);
    	}
	}

	public void showAchievements()
	{
		// debug info
        if (mEnableDebugLogs)
        {
			FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): showAchievements()\n" +
					  "    Authorized: " + isAuthorized() + "\n" + 
		              "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        
        // open achievement UI
    	if (isAuthorized())
    	{
	        // Unlike the other actions, an unauthorized call does nothing and fires no event.
	        achievementHelper.showAchievements();
    	}
	}

	public void requestAchievements()
	{
		// debug info
        if (mEnableDebugLogs)
        {
			FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): requestAchievements()\n" +
					  "    Authorized: " + isAuthorized() + "\n" + 
		              "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        
        // request achievements
    	if (isAuthorized())
    	{
	    	achievementHelper.requestAchievements();
    	}
    	else
    	{
        	SocialGamingManager.fireOnFailedToReceiveAchievements(mModuleIdentifier);
    	}
	}
	
	
	//***************************
	// leaderboard
	//***************************		
	public void sendScore(String leaderboard, long score)
	{
		// debug info
        if (mEnableDebugLogs)
        {
			FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): sendScore()\n" +
					  "    Leaderboard: " + leaderboard + "\n" + 
					  "    Score: " + score + "\n" + 
					  "    Authorized: " + isAuthorized() + "\n" + 
		              "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
    	
		// report score
    	if (isAuthorized())
    	{
	    	// The score helper does the network work; this method only gates on sign-in state.
	    	scoreHelper.sendScore(leaderboard, score);
    	}
    	else
    	{
        	SocialGamingManager.fireOnFailedToSubmitScore(mModuleIdentifier, leaderboard, score);
    	}
	}

	public void requestScores(String leaderboard, SocialGamingScore.Context context, SocialGamingScore.Timescope timescope, boolean includePlayer)
	{
		// debug info
        if (mEnableDebugLogs)
        {
			FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): requestScores()\n" +
					  "    Leaderboard: " + leaderboard + "\n" + 
					  "    Leaderboard Context: " + context + "\n" + 
					  "    Leaderboard Timescope: " + timescope + "\n" + 
					  "    Include Player: " + includePlayer + "\n" + 
					  "    Authorized: " + isAuthorized() + "\n" + 
		              "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        
        // request scores
    	if (isAuthorized())
    	{
	        scoreHelper.requestScores(leaderboard, context, timescope, includePlayer);
    	}
    	else
    	{
        	SocialGamingManager.fireOnFailedToReceiveScores(mModuleIdentifier, leaderboard);
    	}
	}

	public void showLeaderboard(String leaderboard, SocialGamingScore.Context context, SocialGamingScore.Timescope timescope)
	{
		// debug info
        if (mEnableDebugLogs)
        {
			FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): showLeaderboard()\n" +
					  "    Leaderboard: " + leaderboard + "\n" + 
					  "    Leaderboard Context: " + context + "\n" + 
					  "    Leaderboard Timescope: " + timescope + "\n" + 
					  "    Authorized: " + isAuthorized() + "\n" + 
		              "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        
        // open leaderboard UI
    	if (isAuthorized())
    	{
    		// Only the leaderboard identifier is passed on; the context and timescope arguments
    		// are not used by the helper call.
    		scoreHelper.showLeaderboard(leaderboard);
    	}
	}


	//***************************
	// helper methods
	//***************************	
	private boolean isAuthorized()
	{
		// Requires both an attached helper and an active sign-in, so it is false before init(),
		// after dispose() and after signOut.
		return (mGameHelper != null && mGameHelper.isSignedIn());
	}
	
	/**
	 * Returns the signed-in Google account, or null if no game helper is attached.
	 */
	public GoogleSignInAccount getGoogleSignInAccount() {
		if (mGameHelper != null) {
			// Returns whatever account the helper holds, which may be null while nobody is signed
			// in.
			return mGameHelper.getGoogleSignInAccount();
		}
		else {
			return null;
		}
	}
	
	/**
	 * Returns the player loaded after the last successful sign in.
	 */
	public Player getPlayerInformation() {
		return playerInformation;
	}

	/** Returns the identifier of the MODULE that initialized the google play client. */
	public String getModuleIdentifier() {
		return mModuleIdentifier;
	}

	/**
	 * Raises an exception if debug logs are enabled and the caller is not on the main UI thread.
	 */
	void assertUIThread()
	{
		// The thread check runs only when debug logs are enabled; otherwise the method never
		// throws.
		if (mEnableDebugLogs)
		{
			if (!FrameworkWrapper.isRunningOnMainThread()) {
				throw new IllegalStateException("This method must be called from the main UI thread.");
			}
		}
	}
	
	
	//***************************
	// api listener
	//***************************		
    public void onSignInSuccessful(GoogleSignInAccount account)
	{
    	// reset the cached achievements
    	achievementHelper.clearAchievementCache();

		// configure the popups of the games client
		GamesClient gamesClient = Games.getGamesClient(FrameworkWrapper.getActivity(), account);

		// Popups are anchored to the activity's root content view and placed with the gravity
		// computed at construction.
		View view = FrameworkWrapper.getActivity().findViewById(android.R.id.content);
		gamesClient.setViewForPopups(view);
		gamesClient.setGravityForPopups(mPopupGravity);

		// Initialize the PlayersClient
		PlayersClient playersClient = Games.getPlayersClient(FrameworkWrapper.getActivity(), account);

		// load player information and then finally trigger success callback
		playersClient.getCurrentPlayer().addOnSuccessListener(FrameworkWrapper.getActivity(), new OnSuccessListener<Player>() {
			// The success listener is bound to the activity, so the Tasks API drops it if the
			// activity stops before the player loads; the failure listener is not bound.
			@Override
			public void onSuccess(Player player) {
				// keep the remote player object
				playerInformation = player;

				// fire callbacks
				String playerId = playerInformation.getPlayerId();
				String name = playerInformation.getDisplayName();
				Uri avatarUri = playerInformation.getIconImageUri();
				// An empty string is sent when the player has no icon, so the manager never
				// receives a null avatar URL.
				String avatar = (avatarUri != null ? avatarUri.toString() : "");

				// debug info
				if (mEnableDebugLogs) {
					FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): onSignInSucceeded()\n" +
							"    PlayerID: " + playerId + "\n" +
							"    PlayerName: " + name + "\n" +
							"    Avatar URL: " + avatarUri + "\n" +
							"    Thread: " + FrameworkWrapper.getThreadInfo());
				}

				// The player is created before the login event so that login handlers can look it
				// up by playerId.
				SocialGamingManager.fireOnCreatePlayer(mModuleIdentifier, playerId, name, avatar);
				SocialGamingManager.fireOnLogin(mModuleIdentifier, playerId);
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				// A failed player load is reported as a failed login even though the GameHelper
				// itself signed in.
				SocialGamingManager.fireOnLoginFailed(mModuleIdentifier);
			}
		});
	}

	/**
	 * Fired when the helper's sign-in attempt fails, whether or not login() started it.
	 */
	@Override
	public void onSignInFailed() {
		// debug info
        if (mEnableDebugLogs)
        {
			FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): onSignInFailed()\n" +
		              "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
		
        // trigger failed callback
    	SocialGamingManager.fireOnLoginFailed(mModuleIdentifier);
	}

	@Override
	public void onSignOutSuccessful() {
		// debug info
        if (mEnableDebugLogs)
        {
			FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): onSignOut()\n" +
		              "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

    	// Fired after the helper completes a sign-out.
    	SocialGamingManager.fireOnLogout(mModuleIdentifier);
	}

	public void onClosedUI()
	{
		// debug info
        if (mEnableDebugLogs)
        {
			FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): onClosedUI()\n" +
		              "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
		
		SocialGamingManager.fireOnSocialGamingUIClosed(mModuleIdentifier);
	}
	
	/**
	 * Intentionally empty; nothing here needs releasing when Play Services stops.
	 */
	public void onPlayServicesWillStop() 
	{
	}

	/**
	 * Listener for the Drawable that is returned by loading the avatar local resource.
	 */
	private class LoadAvatarListener implements ImageManager.OnImageLoadedListener
	{
		/**
		 * Holds the same module identifier that the outer instance passed in when creating this
		 * listener.
		 */
		private String mModuleIdentifier;
		private String mObjectIdentifier;
		private SocialGamingManager.ImageRequestType mRequestType;

		LoadAvatarListener(String moduleIdentifier, String objectIdentifier, SocialGamingManager.ImageRequestType requestType)
		{
			mModuleIdentifier = moduleIdentifier;
			mObjectIdentifier = objectIdentifier;
			mRequestType = requestType;
		}
		
		@Override
		public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) 
		{
			// DEBUG
			if (mEnableDebugLogs)
			{
				FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): onImageLoaded()\n" +
						  "    URI: " + uri + "\n" + 
						  "    Drawable: " + drawable  + "\n" + 
						  "    Is requested drawable: " + isRequestedDrawable  + "\n" + 
			              "    Thread: " + FrameworkWrapper.getThreadInfo());
			}
			
			// convert drawable to image and save the picture
			if (drawable != null)
			{
				try
				{
					// get bitmap and compress it
					Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					// PNG is lossless, so the quality of 100 is ignored; a failed compress falls
					// through to the failure callback.
					if (bitmap != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream))
					{
						// fire callback and release the listener
						SocialGamingManager.fireOnImageLoaded(mModuleIdentifier, mObjectIdentifier, mRequestType, bitmap.getWidth(), bitmap.getHeight(), outputStream.toByteArray());
						// Removing the listener lets it be collected now that the result has been
						// delivered; the early return skips the failure path.
						avatarListeners.remove(this);
						return;
					}
				}
				catch (Exception e)
				{
					FrameworkWrapper.logError("Failed to process avatar image: " + e.getMessage());
					e.printStackTrace();
				}
			}
			
			// send failed callback
			SocialGamingManager.fireOnImageLoaded(mModuleIdentifier, mObjectIdentifier, mRequestType, -1, -1, null);
			avatarListeners.remove(this);
		}
	}
	
	private int getPopupGravity(HashMap<String, String> backendData) {
		String horizontal = FrameworkWrapper.getStringProperty(BACKEND_KEY_POPUP_GRAVITY_HORIZONTAL, backendData, "center");
		String vertical = FrameworkWrapper.getStringProperty(BACKEND_KEY_POPUP_GRAVITY_VERTICAL, backendData, "top");

		// Example: horizontal "left" with vertical "bottom" gives START | BOTTOM, while the
		// defaults "center" and "top" give CENTER_HORIZONTAL | TOP.
		int gravity = Gravity.CENTER_HORIZONTAL;
		// Any horizontal value other than "left" or "right", including "center", keeps
		// CENTER_HORIZONTAL.
		if ("left".equals(horizontal)) {
			gravity = Gravity.START;
		}
		else if ("right".equals(horizontal)) {
			gravity = Gravity.END;
		}

		if ("top".equals(vertical)) {
			gravity |= Gravity.TOP;
		}
		else if ("bottom".equals(vertical)) {
			gravity |= Gravity.BOTTOM;
		}
		else {
			// Any vertical value other than "top" or "bottom", such as "center", centers popups
			// vertically.
			gravity |= Gravity.CENTER_VERTICAL;
		}

		return gravity;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
