/*
 * Hosts the Unity player as the app's main activity and keeps one static reference to itself,
 * which static helpers such as getVersion and hasVibration read. onCreate verifies the file
 * provider authority string, records screen density, adds an overlay layout above the player,
 * forces immersive fullscreen and then notifies PluginRegistry. Each later lifecycle callback
 * calls the superclass first and then the matching PluginRegistry method. The latest launch intent
 * is kept for callers, permission results go to FrameworkWrapper, and destroying the activity ends
 * the whole process.
 */
package com.hg.android.cocos2dx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.PluginRegistry;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Locale;

public class Application extends UnityPlayerActivity {

	/**
	 * Overlay container added in onCreate and exposed through getLayout; it is null until onCreate
	 * runs.
	 */
	private RelativeLayout layout;
	/**
	 * Starts as the launch intent and is replaced on every onNewIntent, so it always holds the
	 * most recent one.
	 */
	private Intent mApplicationIntent;
	
	/**
	 * Set in onCreate and never cleared; getVersion and hasVibration call methods on it, so they
	 * need onCreate to have run first.
	 */
	private static Application instance;
	
	/**
	 * Stays 1.0 until onCreate reads the real display density.
	 */
	private float screenDensity = 1.0f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);
	    
	    // Set right after the superclass call, so anything triggered later in onCreate, plugins
	    // included, already finds this activity through getInstance.
	    Application.instance = this;
	    
	    mApplicationIntent = getIntent();
	    
	    // Try to load AsyncTask
	    try{
	    	// Loads the AsyncTask class up front; any failure is ignored and startup continues.
	    	Class.forName("android.os.AsyncTask");
	    } 
	    catch(Throwable ignore) 
	    {
	    }
	    
	    // -------------------------------------
	    // check for correct authority
	    int authId = getResources().getIdentifier("contentprovider_authority", "string", FrameworkWrapper.getPackageName());
	    // The check only runs when a contentprovider_authority string resource exists; without it
	    // authId is 0 and startup goes on. For package com.example.game the string must be exactly
	    // com.example.game.fileprovider, otherwise the error is logged and startup aborts.
	    if(authId != 0 && !getResources().getString(authId).equals(FrameworkWrapper.getPackageName() + ".fileprovider")) {
	     
	    	Log.e("cocos2d-x","Error verifying content provider authority:");
	    	Log.e("cocos2d-x","Expected: " + FrameworkWrapper.getPackageName() + ".fileprovider");
	    	
	    	if(authId != 0) { Log.e("cocos2d-x","Found: " + getResources().getString(authId)); }
	    	
	    	Log.e("cocos2d-x","");
	    	Log.e("cocos2d-x","###################################################################");
	    	Log.e("cocos2d-x","###################################################################");
	    	Log.e("cocos2d-x","### Error verifying content provider authority:                 ###");
	    	Log.e("cocos2d-x","###                                                             ###");
	    	Log.e("cocos2d-x","### To resolve this error, create a res/values/provider.xml     ###");
	    	Log.e("cocos2d-x","### with a string named contentprovider_authority.              ###");
	    	Log.e("cocos2d-x","### The value of that string must be <packagename>.fileprovider ###");
	    	Log.e("cocos2d-x","###                                                             ###");
	    	Log.e("cocos2d-x","### See the CoreFramework plugin for an example of this file.   ###");
	    	Log.e("cocos2d-x","###################################################################");
	    	Log.e("cocos2d-x","###################################################################");
	    	
	    	// Throwing here stops onCreate before the layout, fullscreen setup or plugin startup
	    	// take place.
	    	throw new RuntimeException("Error verifying content provider authority, see logcat for more information");
	    } 
	    
	    // get screen density
	    DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    // density is the dp-to-pixel scale, for example 2.0 on a 320 dpi screen.
	    screenDensity = metrics.density;

	    // this is needed for the volume buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // create layout
        layout = new RelativeLayout(this);
		// Full width, only as tall as its content and pinned to the top, laid over the player view
		// the superclass already added.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.TOP;
		layout.setVisibility(View.VISIBLE);
		layout.bringToFront();
		addContentView(layout, params);
		
		hideSystemUI();
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
	        // Only registered from Honeycomb on; whenever the fullscreen flag is cleared, for
	        // instance after the user swipes the status bar down, the bars are hidden again.
	        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				public void onSystemUiVisibilityChange(int visibility) {
                	// Notification bar was made visible
                	// Re-hide it again
	                if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
	                	hideSystemUI();
	                }
	            }
	        });
	    }
		
		// Runs last, once the instance, the layout and the fullscreen state are in place.
		PluginRegistry.onCreate();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Regaining focus, for example after a dialog closes, re-applies the immersive flags.
		if(hasFocus == true) {
			hideSystemUI();
		}
	}
	
	/**
	 * Hides the action bar from Honeycomb on and, from KitKat on, sets sticky immersive mode so
	 * bars swiped into view disappear again; below Honeycomb it does nothing.
	 */
	private void hideSystemUI() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if(getActionBar() != null) {
				getActionBar().hide();
			}
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_FULLSCREEN |
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					);
		}
	}
	
	public RelativeLayout getLayout() {
		return layout;
	}
	
	public Intent getApplicationIntent() {
		return mApplicationIntent;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Only stores the new intent; callers see it on their next getApplicationIntent call.
		mApplicationIntent = intent;
	}
	
	public static Application getInstance() {
		return instance;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		PluginRegistry.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		PluginRegistry.onStop();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		PluginRegistry.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		PluginRegistry.onResume();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		PluginRegistry.onRestart();
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Plugins are told about destruction before the process is killed, because nothing runs
        // after killProcess.
        PluginRegistry.onDestroy();
        
        // terminate the whole process
        android.os.Process.killProcess(android.os.Process.myPid());
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PluginRegistry.onActivityResult(requestCode, resultCode, data);
	}
	
	public float getScreenDensity() {
		return screenDensity;
	}
	
	/**
	 * Returns the installed versionName; 1.0.0 is returned only when the package lookup throws
	 * NameNotFoundException.
	 */
	public static String getVersion()
	{		
		String result = "1.0.0";
		
		try {
			Activity activity = Application.getInstance();		
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			return packageInfo.versionName;
		
		} catch (PackageManager.NameNotFoundException e) {
		
		}
		
		return result;
	}

	/**
	 * Builds language_COUNTRY from the default locale, first mapping legacy codes Java may report
	 * to their current ones; a Hebrew locale in Israel reported as iw gives he_IL.
	 */
	public static String getLanguage()
	{
		String language;
		
		Locale locale = Locale.getDefault();
		language = locale.getLanguage();
		
		// Deprecated language codes
		if("in".equals(language)) {
			language = "id";
		} else if("ji".equals(language)) {
			language = "yi";
		} else if("iw".equals(language)) {
			language = "he";
		}
		
		language += "_" + locale.getCountry();
		
		return language;
	}
	
	public static int getOSVersion()
	{
		return Build.VERSION.SDK_INT;
	}
	
	public static boolean hasVibration()
	{
		// Below Honeycomb there is no hasVibrator query, so a vibrator is assumed present.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			final Vibrator vibrator = (Vibrator)Application.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
			
			return vibrator.hasVibrator();
		}
		
		return true;
	}
	
	/**
	 * Pauses the inherited Unity player and, if asked, also sets it to GONE so it takes no layout
	 * space.
	 */
	public void pausePlayer(boolean removeFromScreen)
	{
		mUnityPlayer.pause();
		
		if(removeFromScreen) {
			mUnityPlayer.setVisibility(View.GONE);
		}
	}
	
	public void resumePlayer()
	{
		// Makes the player visible again first if pausePlayer removed it, then resumes it.
		if(mUnityPlayer.getVisibility() == View.GONE) {
			mUnityPlayer.setVisibility(View.VISIBLE);
		}
		
		mUnityPlayer.resume();
	}
	
	public static void onForwardKeyEvent(int key)
	{
		// Only the key value 27 is handled; any other value is ignored.
		if(key == 27) {
			// forwarded as a back key event
			PluginRegistry.onKeyEvent(KeyEvent.KEYCODE_BACK);
		}
	}
	
    @ Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// Permission results go to FrameworkWrapper instead of the superclass.
    	FrameworkWrapper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
