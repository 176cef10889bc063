/*
 * Static dispatch point for activity events. Lifecycle callbacks and key presses go to every
 * registered listener in registration order, and an activity result goes to the listener
 * registered under its request code. Request codes come from registerActivityResultListener and
 * stay valid until unregistered.
 */
package com.hg.framework;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PluginRegistry {

	/**
	 * Request codes start at 1000: the first listener gets 1000 and the next 1001.
	 */
	private static AtomicInteger activityResultCode = new AtomicInteger(1000);
	private static HashMap<Integer, IActivityResultListener> activityResultListeners = new HashMap<Integer, IActivityResultListener>();
	private static ArrayList<IActivityLifecycleListener> activityLifecycleListeners = new ArrayList<IActivityLifecycleListener>();
	private static ArrayList<IKeyListener> keyListeners = new ArrayList<IKeyListener>();
	
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result whose request code has no listener is ignored; a listener stays registered
		// after it handles a result.
		IActivityResultListener listener = activityResultListeners.get(requestCode);
		if (listener != null) {
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public static void onCreate() {
		// The count is read once, so listeners added while this loop runs are not called in this
		// pass.
		int listenersCount = activityLifecycleListeners.size();
		for (int i = 0; i < listenersCount; i++) {
			activityLifecycleListeners.get(i).onCreate();
		}
	}
	
	public static void onStart() {
		int listenersCount = activityLifecycleListeners.size();
		for (int i = 0; i < listenersCount; i++) {
			activityLifecycleListeners.get(i).onStart();
		}
	}
	
	public static void onRestart() {
		int listenersCount = activityLifecycleListeners.size();
		for (int i = 0; i < listenersCount; i++) {
			activityLifecycleListeners.get(i).onRestart();
		}
	}
	
	public static void onResume() {
		int listenersCount = activityLifecycleListeners.size();
		for (int i = 0; i < listenersCount; i++) {
			activityLifecycleListeners.get(i).onResume();
		}
	}
	
	public static void onPause() {
		int listenersCount = activityLifecycleListeners.size();
		for (int i = 0; i < listenersCount; i++) {
			activityLifecycleListeners.get(i).onPause();
		}
	}
	
	public static void onStop() {
		int listenersCount = activityLifecycleListeners.size();
		for (int i = 0; i < listenersCount; i++) {
			activityLifecycleListeners.get(i).onStop();
		}
	}
	
	public static void onDestroy() {
		int listenersCount = activityLifecycleListeners.size();
		for (int i = 0; i < listenersCount; i++) {
			activityLifecycleListeners.get(i).onDestroy();
		}
	}

	public static boolean onKeyEvent(int keyCode) {
		boolean result = false;
		int listenersCount = keyListeners.size();
		// Every key listener sees the key even after one has handled it; the result is true if any
		// listener returned true.
		for (int i = 0; i < listenersCount; i++) {
			if (keyListeners.get(i).onKeyPressed(keyCode)) {
				result = true;
			}
		}
		return result;
	}
	
	public static int registerActivityResultListener(IActivityResultListener listener) {
		// A null listener gets 0 and nothing is registered.
		int result = 0;
		if (listener != null) {
			result = activityResultCode.getAndAdd(1);
			activityResultListeners.put(result, listener);
		}
		return result;
	}

	public static void unregisterActivityResultListener(int resultCode) {
		activityResultListeners.remove(resultCode);
	}

	public static void registerActivityLifecycleListener(IActivityLifecycleListener listener) {
		// Registering the same listener twice keeps a single entry, so it is called once per
		// event.
		if (!activityLifecycleListeners.contains(listener)) {
			activityLifecycleListeners.add(listener);
		}
	}
	
	public static void unregisterActivityLifecycleListener(IActivityLifecycleListener listener) {
		activityLifecycleListeners.remove(listener);
	}

	public static void registerKeyListener(IKeyListener listener) {
		if (!keyListeners.contains(listener)) {
			keyListeners.add(listener);
		}
	}
	
	public static void unregisterKeyListener(IKeyListener listener) {
		keyListeners.remove(listener);
	}

}
