package com.hg.framework;

/**
 * This interface defines how cloud storage backends operate. Backends have a public
 * (String moduleIdentifier, HashMap<String, String> settings) constructor and report through
 * CloudStorageManager's fire methods.
 */
public interface CloudStorageBackend
{
	void init();
	
	void dispose();
	
	void login();
	
	void logout();
	
	boolean isCloudStorageAvailable();
	
	/**
	 * Shows the system's snapshot selection UI.
	 */
	void showSnapshots(String title, boolean allowNew, boolean allowDelete);
	
	void loadSnapshots(boolean forceReload);
	
	void openSnapshot(String snapshotIdentifier, boolean createIfNotExists);
	
	/**
	 * Saves an opened snapshot; the cover image is read from "_snapshot_<id>.png" in the files
	 * folder.
	 */
	@Deprecated
	void saveSnapshot(String snapshotIdentifier, String description, long playedTimeSeconds, byte[] data);
	
	/**
	 * Saves an opened snapshot with the given encoded cover image.
	 */
	void saveSnapshot(String snapshotIdentifier, String description, long playedTimeSeconds, byte[] cover, byte[] data);
	
	void deleteSnapshot(String snapshotIdentifier);
	
	void resolveSnapshotConflict(String snapshotIdentifier, String conflictIdentifier, String description, long playedTimeSeconds, byte[] data);
	
	void requestCoverImage(String snapshotIdentifier);
}
