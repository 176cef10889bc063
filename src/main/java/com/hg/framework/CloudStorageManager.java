/*
 * Routes the game's cloud save calls to backends chosen by module identifier, and routes backend
 * results back. create builds a backend by reflection and stores it under its identifier. Every
 * later call looks the backend up on the caller's thread and, when found, posts the backend method
 * to the activity's UI thread; an unknown identifier makes the call a no-op. The fire methods send
 * the callback handle from configure, a CallbackMethods ordinal, the module identifier, string
 * values and sometimes one byte array to NativeMessageHandler. configure should come before any
 * backend fires, or callbacks carry handle 0.
 */
package com.hg.framework;

import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * Static registry of cloud storage backends keyed by module identifier. Calls that act on a
 * backend are posted to the UI thread; results reach the game through NativeMessageHandler.
 */
public class CloudStorageManager
{
	/**
	 * Read and changed on the caller's thread; posted tasks never touch it and use only the
	 * backend captured before posting.
	 */
	private static HashMap<String, CloudStorageBackend> sBackends = new HashMap<String, CloudStorageBackend>();
	
	/**
	 * This handle is passed back with every native callback. It is 0 until configure is called.
	 */
	private static int sCallbackObject = 0;
	
	
	public static void configure(int callbackObject)
	{
		// Later calls overwrite the handle, and callbacks fired after that carry the new value.
		sCallbackObject = callbackObject;
	}
	
	/**
	 * Returns false and leaves the map unchanged when the backend can't be built. A second create
	 * with the same identifier replaces the stored backend, and the replaced one is not disposed
	 * here.
	 */
	public static boolean create(String moduleIdentifier, String backendClassname, HashMap<String, String> settings)
	{
		CloudStorageBackend backend = createBackend(moduleIdentifier, backendClassname, settings);
		if (backend != null)
		{
			sBackends.put(moduleIdentifier, backend);
			return true;
		}
		return false;
	}
	
	/**
	 * Answers on the caller's thread; false for an unknown module.
	 */
	public static boolean isCloudStorageAvailable(String moduleIdentifier)
	{
		CloudStorageBackend backend = sBackends.get(moduleIdentifier);
		// Called directly on the caller's thread, unlike the backend calls below, which are posted
		// to the UI thread.
		return backend != null && backend.isCloudStorageAvailable();
	}
	
	public static void init(String moduleIdentifier)
	{
		// Looked up now rather than inside the task, so the task uses this backend even if the map
		// changes before it runs.
		final CloudStorageBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null)
		{
			// init runs later on the UI thread, so this method returns before the backend is
			// initialised.
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.init();
				}
			});
		}
	}
	
	public static void dispose(String moduleIdentifier)
	{
		// Removed at once, so calls made after dispose find no backend and do nothing, even before
		// the posted dispose has run.
		final CloudStorageBackend backend = sBackends.remove(moduleIdentifier);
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
		// The outcome is not returned here; it comes back later as a CALLBACK_ON_LOGIN_SUCCESS or
		// CALLBACK_ON_LOGIN_FAILURE message.
		final CloudStorageBackend backend = sBackends.get(moduleIdentifier);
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
		final CloudStorageBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.logout();
				}
			});
		}
	}
	
	/**
	 * The parameters are final because the posted Runnable reads them after this method has
	 * returned.
	 */
	public static void showSnapshots(String moduleIdentifier, final String title, final boolean allowNew, final boolean allowDelete)
	{
		final CloudStorageBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.showSnapshots(title, allowNew, allowDelete);
				}
			});
		}
	}
	
	public static void loadSnapshots(String moduleIdentifier, final boolean forceReload)
	{
		final CloudStorageBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.loadSnapshots(forceReload);
				}
			});
		}
	}
	
	public static void openSnapshot(String moduleIdentifier, final String snapshotIdentifier, final boolean createIfNotExists)
	{
		final CloudStorageBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.openSnapshot(snapshotIdentifier, createIfNotExists);
				}
			});
		}
	}
	
	/**
	 * Goes to the backend's saveSnapshot without a cover argument, which per the interface reads
	 * the cover from a file instead.
	 */
	@Deprecated
	public static void saveSnapshot(String moduleIdentifier, final String snapshotIdentifier, final String description, final long playedTimeSeconds, final byte[] data)
	{
		final CloudStorageBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.saveSnapshot(snapshotIdentifier, description, playedTimeSeconds, data);
				}
			});
		}
	}
	
	/**
	 * The byte arrays are handed to the posted task without a copy here, so changing them before
	 * the task runs changes what is saved.
	 */
	public static void saveSnapshot(String moduleIdentifier, final String snapshotIdentifier, final String description, final long playedTimeSeconds, final byte[] cover, final byte[] data)
	{
		final CloudStorageBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.saveSnapshot(snapshotIdentifier, description, playedTimeSeconds, cover, data);
				}
			});
		}
	}
	
	public static void deleteSnapshot(String moduleIdentifier, final String snapshotIdentifier)
	{
		final CloudStorageBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.deleteSnapshot(snapshotIdentifier);
				}
			});
		}
	}
	
	public static void resolveSnapshotConflict(String moduleIdentifier, final String snapshotIdentifier, final String conflictIdentifier, final String description, final long playedTimeSeconds, final byte[] data)
	{
		final CloudStorageBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.resolveSnapshotConflict(snapshotIdentifier, conflictIdentifier, description, playedTimeSeconds, data);
				}
			});
		}
	}
	
	public static void requestCoverImage(String moduleIdentifier, final String snapshotIdentifier)
	{
		final CloudStorageBackend backend = sBackends.get(moduleIdentifier);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.requestCoverImage(snapshotIdentifier);
				}
			});
		}
	}
	
	/*
	 * Helper methods
	 */
	private static CloudStorageBackend createBackend(String moduleIdentifier, String className, HashMap<String, String> settings)
	{
		try {
			// The backend class needs a public (String, HashMap) constructor. Reflection errors
			// are printed and yield null, so create returns false.
			Constructor<?> con = Class.forName(className).getConstructor(new Class[]{String.class, HashMap.class});
			return (CloudStorageBackend) con.newInstance(new Object[]{moduleIdentifier, settings});
		} catch (Exception e) {
			// The trace goes to standard error; the caller only sees the null result, and create
			// returns false.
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
		 * Ordinals are the method ids the game receives. This constant is 0 and
		 * CALLBACK_ON_DELETE_SNAPSHOT_FAILURE is 16, so reordering or inserting constants changes
		 * the ids of all later ones.
		 */
		CALLBACK_ON_LOGIN_SUCCESS,
		CALLBACK_ON_LOGIN_FAILURE,
		CALLBACK_ON_SNAPSHOT_UI_CLOSED,
		CALLBACK_ON_SNAPSHOT_SELECTED,
		CALLBACK_CREATE_NATIVE_SNAPSHOT,
		CALLBACK_CREATE_NATIVE_COVER_IMAGE,
		CALLBACK_CREATE_NATIVE_CONFLICT_DATA_LOCAL,
		CALLBACK_CREATE_NATIVE_CONFLICT_DATA_REMOTE,
		CALLBACK_ON_LOAD_SNAPSHOTS_SUCCESS,
		CALLBACK_ON_LOAD_SNAPSHOTS_FAILURE,
		CALLBACK_ON_OPEN_SNAPSHOT_SUCCESS,
		CALLBACK_ON_OPEN_SNAPSHOT_FAILURE,
		CALLBACK_ON_OPEN_SNAPSHOT_CONFLICT,
		CALLBACK_ON_SAVE_SNAPSHOT_SUCCESS,
		CALLBACK_ON_SAVE_SNAPSHOT_FAILURE,
		CALLBACK_ON_DELETE_SNAPSHOT_SUCCESS,
		CALLBACK_ON_DELETE_SNAPSHOT_FAILURE;
	}
	
	/*
	 * Methods for Call from Java -> C++
	 */
	private static void fire(CallbackMethods method, String moduleIdentifier, String... values) {
		// With no extra values, the varargs array is empty, not null; for example,
		// fireOnLoginSuccess sends method id 0 with an empty string array.
		NativeMessageHandler.fireNativeCallback(sCallbackObject, method.ordinal(), moduleIdentifier, values);
	}
	
	public static void fireOnLoginSuccess(String moduleIdentifier) {
		fire(CallbackMethods.CALLBACK_ON_LOGIN_SUCCESS, moduleIdentifier);
	}
	
	public static void fireOnLoginFailure(String moduleIdentifier) {
		fire(CallbackMethods.CALLBACK_ON_LOGIN_FAILURE, moduleIdentifier);
	}
	
	public static void fireOnSnapshotUIClosed(String moduleIdentifier) {
		fire(CallbackMethods.CALLBACK_ON_SNAPSHOT_UI_CLOSED, moduleIdentifier);
	}
	
	public static void fireOnSnapshotSelected(String moduleIdentifier, String snapshotIdentifier, boolean isNew) {
		// Booleans travel as strings: a new snapshot arrives as its identifier followed by "1", an
		// existing one followed by "0".
		fire(CallbackMethods.CALLBACK_ON_SNAPSHOT_SELECTED, moduleIdentifier, snapshotIdentifier, isNew ? "1" : "0");
	}
	
	/**
	 * Sends name, description, played seconds and last modification time, with the data as bytes
	 * (null when not read).
	 */
	public static void fireCreateNativeSnapshot(String moduleIdentifier, String snapshotIdentifier, String description, long playedTimeSeconds, long lastModified, byte[] data) {
		// Uses the overload that carries a byte array, and numbers are sent as decimal strings;
		// for example, 3600 played seconds arrives as "3600".
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_CREATE_NATIVE_SNAPSHOT.ordinal(), moduleIdentifier,
				new String[]{snapshotIdentifier, description, String.valueOf(playedTimeSeconds), String.valueOf(lastModified)}, data);
	}
	
	public static void fireCreateNativeCoverImage(String moduleIdentifier, String snapshotIdentifier, byte[] image) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_CREATE_NATIVE_COVER_IMAGE.ordinal(), moduleIdentifier,
				new String[]{snapshotIdentifier}, image);
	}
	
	public static void fireCreateNativeConflictDataLocal(String moduleIdentifier, String conflictIdentifier, String snapshotIdentifier, String description, long playedTimeSeconds, long lastModified, byte[] data) {
		// Both conflict messages send five strings, conflict identifier first and snapshot
		// identifier second, with the data as the byte array. Local and remote differ only in
		// method id, 6 and 7.
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_CREATE_NATIVE_CONFLICT_DATA_LOCAL.ordinal(), moduleIdentifier,
				new String[]{conflictIdentifier, snapshotIdentifier, description, String.valueOf(playedTimeSeconds), String.valueOf(lastModified)}, data);
	}
	
	public static void fireCreateNativeConflictDataRemote(String moduleIdentifier, String conflictIdentifier, String snapshotIdentifier, String description, long playedTimeSeconds, long lastModified, byte[] data) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_CREATE_NATIVE_CONFLICT_DATA_REMOTE.ordinal(), moduleIdentifier,
				new String[]{conflictIdentifier, snapshotIdentifier, description, String.valueOf(playedTimeSeconds), String.valueOf(lastModified)}, data);
	}
	
	public static void fireOnLoadSnapshotsSuccess(String moduleIdentifier, String[] snapshotIdentifiers) {
		// The array becomes the string values directly, one per snapshot; an empty array reports
		// success with no snapshots.
		fire(CallbackMethods.CALLBACK_ON_LOAD_SNAPSHOTS_SUCCESS, moduleIdentifier, snapshotIdentifiers);
	}
	
	public static void fireOnLoadSnapshotsFailure(String moduleIdentifier) {
		fire(CallbackMethods.CALLBACK_ON_LOAD_SNAPSHOTS_FAILURE, moduleIdentifier);
	}
	
	public static void fireOnOpenSnapshotSuccess(String moduleIdentifier, String snapshotIdentifier, boolean created) {
		// created is sent as "1" or "0" after the snapshot identifier, as with
		// fireOnSnapshotSelected.
		fire(CallbackMethods.CALLBACK_ON_OPEN_SNAPSHOT_SUCCESS, moduleIdentifier, snapshotIdentifier, created ? "1" : "0");
	}
	
	public static void fireOnOpenSnapshotFailure(String moduleIdentifier, String snapshotIdentifier) {
		fire(CallbackMethods.CALLBACK_ON_OPEN_SNAPSHOT_FAILURE, moduleIdentifier, snapshotIdentifier);
	}
	
	public static void fireOnOpenSnapshotConflict(String moduleIdentifier, String snapshotIdentifier, String conflictIdentifier) {
		// Sends the snapshot identifier first and the conflict identifier second, the reverse of
		// the order in the conflict data messages.
		fire(CallbackMethods.CALLBACK_ON_OPEN_SNAPSHOT_CONFLICT, moduleIdentifier, snapshotIdentifier, conflictIdentifier);
	}
	
	public static void fireOnSaveSnapshotSuccess(String moduleIdentifier, String snapshotIdentifier) {
		fire(CallbackMethods.CALLBACK_ON_SAVE_SNAPSHOT_SUCCESS, moduleIdentifier, snapshotIdentifier);
	}
	
	public static void fireOnSaveSnapshotFailure(String moduleIdentifier, String snapshotIdentifier) {
		fire(CallbackMethods.CALLBACK_ON_SAVE_SNAPSHOT_FAILURE, moduleIdentifier, snapshotIdentifier);
	}
	
	public static void fireOnDeleteSnapshotSuccess(String moduleIdentifier, String snapshotIdentifier) {
		fire(CallbackMethods.CALLBACK_ON_DELETE_SNAPSHOT_SUCCESS, moduleIdentifier, snapshotIdentifier);
	}
	
	public static void fireOnDeleteSnapshotFailure(String moduleIdentifier, String snapshotIdentifier) {
		fire(CallbackMethods.CALLBACK_ON_DELETE_SNAPSHOT_FAILURE, moduleIdentifier, snapshotIdentifier);
	}
}
