/*
 * Static registry that maps module identifiers to ad backends built by reflection, forwards
 * commands to them, and passes their events on to native code. create builds a backend from a
 * class name and stores it. Later calls look it up by module id and do nothing when none is
 * registered. Commands are handed to the activity's UI thread, while the size getters read the
 * backend on the calling thread. configure should run first so that every fire method carries the
 * right callback object.
 */
package com.hg.framework;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class AdManager
{
	public static final String BACKEND_KEY_COCOS_SCALE_FACTOR = "admanager.internal.cocos2d.scalefactor";
	
	/**
	 * Shared by all static methods with no locking; lookups and changes happen on the caller's
	 * thread, and only the backend work is handed to the UI thread.
	 */
	private static HashMap<String, AdBackend> sBackends = new HashMap<String, AdBackend>();
	
	/**
	 * Opaque handle sent back with every native callback; it stays 0 until configure is called.
	 */
	private static int sCallbackObject = 0;
	
	
	
	public static void configure(int callbackObject)
	{
		sCallbackObject = callbackObject;
	}
	
	
	public static boolean create(String moduleIdentifier, String backendClassname, HashMap<String, String> data)
	{
		AdBackend backend = createBackend(moduleIdentifier, backendClassname, data);
		if(backend != null)
		{
			// A second create with the same id replaces the earlier backend without disposing it.
			sBackends.put(moduleIdentifier, backend);
			return true;
		}
		return false;
	}
	
	
	public static void init(String moduleIdentifier)
	{
		final AdBackend backend = sBackends.get(moduleIdentifier);
		if(backend != null)
		{
			// runOnUiThread posts the call, or runs it at once when already on the UI thread; the
			// backend was captured before posting.
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
	            public void run() {
	            	backend.init();
	            }
	        });
		}
	}
	
	
	public static void dispose(String moduleIdentifier)
	{
		// Removal takes effect at once, so later calls for this id are ignored even before the
		// posted dispose runs.
		final AdBackend backend = sBackends.remove(moduleIdentifier);
		if(backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
	            public void run() {
	            	backend.dispose();
	            }
	        });
		}
	}
	
	
	public static void requestAd(String moduleIdentifier)
	{
		final AdBackend backend = sBackends.get(moduleIdentifier);
		if(backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
	            public void run() {
	            	backend.requestAd();
	            }
	        });
		}
	}
	
	
	public static void setAdVisibility(String moduleIdentifier, final boolean isVisible)
	{
		final AdBackend backend = sBackends.get(moduleIdentifier);
		if(backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
	            public void run() {
	            	backend.setAdVisibility(isVisible);
	            }
	        });
		}
	}
	
	
	public static int getAdWidth(String moduleIdentifier)
	{
		final AdBackend backend = sBackends.get(moduleIdentifier);
		if(backend != null)
		{
			// Runs on the caller's thread; a result of 0 can mean no backend is registered or that
			// the backend itself reported 0.
			return backend.getAdWidth();
		}
		return 0;
	}
	
	
	public static int getAdHeight(String moduleIdentifier)
	{
		final AdBackend backend = sBackends.get(moduleIdentifier);
		if(backend != null)
		{
			return backend.getAdHeight();
		}
		return 0;
	}
	
	
	public static void startRemoveAdButtonAnimation(String moduleIdentifier)
	{
		final AdBackend backend = sBackends.get(moduleIdentifier);
		if(backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
	            public void run() {
	            	backend.startRemoveAdButtonAnimation();
	            }
	        });
		}
	}
	
	
	public static void stopRemoveAdButtonAnimation(String moduleIdentifier, final boolean enableButton)
	{
		final AdBackend backend = sBackends.get(moduleIdentifier);
		if(backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
	            public void run() {
	            	backend.stopRemoveAdButtonAnimation(enableButton);
	            }
	        });
		}
	}
	
	
	
	/*
	 * Helper methods
	 */
	private static AdBackend createBackend(String moduleIdentifier, String className, HashMap<String, String> data)
	{
		AdBackend backend = null;
		try {
			Class<?> cl;
			cl = Class.forName(className);
			// Backend classes must declare a public constructor taking (String, HashMap) in that
			// order; the module id and data are passed straight through.
			Constructor<?> con = cl.getConstructor(new Class[]{String.class, HashMap.class});
			backend = (AdBackend) con.newInstance(new Object[]{moduleIdentifier, data});
			return backend;
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	
	/*
	 * Message types for calls from Java to C++.
	 */
	private enum CallbackMethods
	{
		/**
		 * Ordinals are the message codes native code receives, so reordering or inserting
		 * constants changes their meaning on that side.
		 */
		CALLBACK_ON_REQUEST_AD_SUCCESS,
		CALLBACK_ON_REQUEST_AD_FAILURE,
		CALLBACK_ON_PRESENT_AD,
		CALLBACK_ON_DISMISS_AD,
		CALLBACK_ON_LEAVE_APPLICATION,
		CALLBACK_ON_PRESS_REMOVE_AD_BUTTON;
	}
	
	/*
	 * Methods for Call from Java -> C++
	 */
	public static void fireOnRequestAdSuccess(String moduleIdentifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_REQUEST_AD_SUCCESS.ordinal(), moduleIdentifier);
	}
	
	public static void fireOnRequestAdFailure(String moduleIdentifier, AdError error) {
		// The error travels as its enum ordinal in string form, so the first AdError constant is
		// sent as "0".
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_REQUEST_AD_FAILURE.ordinal(), moduleIdentifier, new String[]{String.valueOf(error.ordinal())});
	}
	
	public static void fireOnPresentAd(String moduleIdentifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_PRESENT_AD.ordinal(), moduleIdentifier);
	}
	
	public static void fireOnDismissAd(String moduleIdentifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_DISMISS_AD.ordinal(), moduleIdentifier);
	}
	
	public static void fireOnLeaveApplication(String moduleIdentifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_LEAVE_APPLICATION.ordinal(), moduleIdentifier);
	}
	
	public static void fireOnPressRemoveAdButton(String moduleIdentifier) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_ON_PRESS_REMOVE_AD_BUTTON.ordinal(), moduleIdentifier);
	}
	
}
