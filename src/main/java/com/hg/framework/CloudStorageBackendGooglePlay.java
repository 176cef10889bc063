/*
 * Bridges cloud-save snapshots from Google Play Games to the CloudStorageManager event system,
 * turning each asynchronous Task result into a matching fire* callback tagged with this module's
 * identifier. A caller signs in through the shared GameHelper, then opens a snapshot, which either
 * yields its data or records a conflict to be settled with resolveSnapshotConflict, and finally
 * commits changes with saveSnapshot. Opened snapshots, pending conflicts and loaded metadata are
 * cached in maps keyed by the caller's snapshot identifier, and these are cleared on sign-out.
 * Whenever a SnapshotAPI call returns no task, the code treats that as not being signed in and
 * starts a login instead.
 */
package com.hg.framework;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.games.GameHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Receives sign-in results through the GameHelper listener methods and the snapshot picker's
 * result through onActivityResult, and forwards both to CloudStorageManager.
 */
public class CloudStorageBackendGooglePlay implements CloudStorageBackend, GameHelper.GameHelperListener, IActivityResultListener {
	
	// Plugin specific settings
	private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "googleplay.debug.logs";
	
	// Game helper
	private GameHelper mGameHelper = null;
	
	// Snapshot data
	private int mShowSnapshotsRequestCode;
	/**
	 * The caches below are keyed by the caller's snapshot identifier and emptied on sign-out.
	 */
	private HashMap<String, String> mConflictIdentifier = new HashMap<String, String>();
	/**
	 * Resolution contents of a pending conflict; resolveSnapshotConflict writes the caller's bytes
	 * into them before sending the resolution.
	 */
	private HashMap<String, SnapshotContents> mConflictContents = new HashMap<String, SnapshotContents>();
	/**
	 * Snapshot id of the snapshot returned by conflict.getSnapshot(), passed with the contents
	 * when a conflict is resolved.
	 */
	private HashMap<String, String> mConflictSnapshotIds = new HashMap<String, String>();
	/**
	 * Snapshots that were opened and are not yet committed; both saveSnapshot overloads do nothing
	 * for an identifier missing here, and a successful commit removes the entry.
	 */
	private HashMap<String, Snapshot> mOpenSnapshots = new HashMap<String, Snapshot>();
	/**
	 * Frozen metadata from loadSnapshots, keeping the newest per unique name; deleteSnapshot and
	 * requestCoverImage read it.
	 */
	private HashMap<String, SnapshotMetadata> mSnapshotMetaData = new HashMap<String, SnapshotMetadata>();
	
	// Module identifier
	private String mModuleIdentifier;
	
	// Class settings
	private boolean mEnableDebugLogs;

	/**
	 * Only stores settings; nothing touches the GameHelper until init runs.
	 */
	public CloudStorageBackendGooglePlay(String moduleIdentifier, HashMap<String, String> settings) {
		
		// Remember properties
		mModuleIdentifier = moduleIdentifier;
		
		// Load settings and apply defaults
		mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, settings, false);
		
		// API access
		if (FrameworkWrapper.getBooleanProperty("googleplay.request.game.api", settings, false)) {
			// These wrapper flags are only ever switched on here, never off, so one backend
			// requesting an API leaves it requested for every other client.
			GooglePlayServicesWrapper.hasGamesClient = true;
		}
		if (FrameworkWrapper.getBooleanProperty("googleplay.request.cloud.api", settings, false)) {
			GooglePlayServicesWrapper.hasCloudClient = true;
		}
	}
	
	/**
	 * Attaches first so mGameHelper is ready before any activity result can arrive; the request
	 * code returned by the registry is used both to launch the snapshot picker and to unregister
	 * in dispose.
	 */
	@Override
	public void init() {
		
		// Attach to client
		mGameHelper = GooglePlayServicesWrapper.getInstance().attachClient(this);
		
		// Register with plugin registry
		mShowSnapshotsRequestCode = PluginRegistry.registerActivityResultListener(this);
	}

	/**
	 * Reverses init. Once it has run, isAuthorized reports false and login fires a failure without
	 * trying to sign in.
	 */
	@Override
	public void dispose() {
		
		// Unregister with plugin registry
		PluginRegistry.unregisterActivityResultListener(mShowSnapshotsRequestCode);
		
		// Detach from client
		GooglePlayServicesWrapper.getInstance().detachClient(this);

		mGameHelper = null;
	}

	/**
	 * The outcome of signInUserInitiated arrives later through onSignInSuccessful or
	 * onSignInFailed, not as a return value.
	 */
	@Override
	public void login() {
		
		// Check if we already have game helper
		if (mGameHelper != null) {
			mGameHelper.signInUserInitiated();
		} else {
			CloudStorageManager.fireOnLoginFailure(mModuleIdentifier);
		}
	}
	
	/**
	 * Does nothing, so the caches survive until onSignOutSuccessful clears them.
	 */
	@Override
	public void logout() {
		// Not supported by this backend
	}
	
	/**
	 * Dropping every cache means no snapshot or conflict opened in the ended session can be saved
	 * or resolved after it.
	 */
	@Override
	public void onSignOutSuccessful() {
		
		mConflictIdentifier.clear();
		mConflictContents.clear();
		mConflictSnapshotIds.clear();
		mOpenSnapshots.clear();
		mSnapshotMetaData.clear();
	}

	/**
	 * Availability is the same as being signed in with an attached helper.
	 */
	@Override
	public boolean isCloudStorageAvailable() {
		return isAuthorized();
	}
	
	/**
	 * The picker's choice comes back in onActivityResult under mShowSnapshotsRequestCode. If the
	 * intent can't be obtained, the UI-closed event fires right away, so callers get the same
	 * close event either way.
	 */
	@Override
	public void showSnapshots(String title, boolean allowNew, boolean allowDelete) {
		
		Task<Intent> intentTask = SnapshotAPI.getSelectSnapshotIntent(mGameHelper, title, allowNew, allowDelete);
		if (intentTask == null) {
			login();
			return;
		}
		intentTask.addOnCompleteListener(FrameworkWrapper.getActivity(), new OnCompleteListener<Intent>() {
			@Override
			public void onComplete(Task<Intent> task) {
				if (task.isSuccessful()) {
					FrameworkWrapper.getActivity().startActivityForResult(task.getResult(), mShowSnapshotsRequestCode);
				} else {
					CloudStorageManager.fireOnSnapshotUIClosed(mModuleIdentifier);
				}
			}
		});
	}
	
	/**
	 * Every loaded name goes into the success list, but a native snapshot is only created or
	 * refreshed when the loaded entry is at least as new as the cached one.
	 */
	@Override
	public void loadSnapshots(boolean forceReload) {
		
		if (mEnableDebugLogs) {
			FrameworkWrapper.logDebug(
					"CloudStorageBackendGooglePlay(" + mModuleIdentifier + "): loadSnapshots()\n" +
					"    Force reload: " + (forceReload ? "true" : "false") + "\n" +
					"    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		
		Task<AnnotatedData<SnapshotMetadataBuffer>> loadTask = SnapshotAPI.load(mGameHelper, forceReload);
		if (loadTask == null) {
			login();
			return;
		}
		loadTask.addOnCompleteListener(FrameworkWrapper.getActivity(), new OnCompleteListener<AnnotatedData<SnapshotMetadataBuffer>>() {
			@Override
			public void onComplete(Task<AnnotatedData<SnapshotMetadataBuffer>> task) {
				if (task.isSuccessful()) {
					// Buffer entries are only valid until release at the end of the loop, so
					// metadata is frozen into a standalone copy before it is cached.
					SnapshotMetadataBuffer snapshotBuffer = task.getResult().get();
					List<String> snapshotNames = new ArrayList<String>();
					for (int i = 0, count = snapshotBuffer.getCount(); i < count; i++) {
						SnapshotMetadata metaData = snapshotBuffer.get(i);
						snapshotNames.add(metaData.getUniqueName());
						if (mEnableDebugLogs) {
							FrameworkWrapper.logDebug(
									"CloudStorageBackendGooglePlay(" + mModuleIdentifier + "): onSnapshotsLoaded()\n    ID: " + metaData.getSnapshotId() +
									"\n    Name: " + metaData.getUniqueName() +
									"\n    Description: " + metaData.getDescription() +
									"\n    Playtime: " + metaData.getPlayedTime() +
									"\n    Last Modified: " + metaData.getLastModifiedTimestamp() +
									"\n    Cover Image URL: " + metaData.getCoverImageUri());
						}
						SnapshotMetadata storedMetaData = mSnapshotMetaData.get(metaData.getUniqueName());
						// Example: cached timestamp 2000 and loaded 1500 means no update and no
						// native snapshot event, although the name is still reported; with equal
						// timestamps the entry is refreshed.
						if (storedMetaData == null || storedMetaData.getLastModifiedTimestamp() <= metaData.getLastModifiedTimestamp()) {
							mSnapshotMetaData.put(metaData.getUniqueName(), metaData.freeze());
							CloudStorageManager.fireCreateNativeSnapshot(
									mModuleIdentifier,
									metaData.getUniqueName(),
									metaData.getDescription(),
									metaData.getPlayedTime() / 1000,
									metaData.getLastModifiedTimestamp(),
									null);
						}
					}
					// Released only after the last frozen copy has been taken; the name array
					// built next does not depend on the buffer.
					snapshotBuffer.release();
					String[] snapshotNameArray = snapshotNames.toArray(new String[snapshotNames.size()]);
					CloudStorageManager.fireOnLoadSnapshotsSuccess(mModuleIdentifier, snapshotNameArray);
				} else {
					CloudStorageManager.fireOnLoadSnapshotsFailure(mModuleIdentifier);
				}
			}
		});
	}
	
	/**
	 * Opening yields one of three outcomes: data, which caches the snapshot as open and fires
	 * success; a conflict, which is either settled at once or stored for the caller; or failure.
	 */
	@Override
	public void openSnapshot(final String snapshotIdentifier, final boolean createIfNotExists) {
		
		if (mEnableDebugLogs) {
			FrameworkWrapper.logDebug(
					"CloudStorageBackendGooglePlay(" + mModuleIdentifier + "): loadSnapshot()\n" +
					"    FileName: " + snapshotIdentifier + "\n" +
					"    CreateIfNotExists: " + (createIfNotExists ? "true" : "false") + "\n" +
					"    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		
		// Even with the most-recently-modified policy a conflict can still come back, which the
		// continuation below handles.
		Task<SnapshotsClient.DataOrConflict<Snapshot>> openTask = SnapshotAPI.open(
				mGameHelper,
				snapshotIdentifier,
				createIfNotExists,
				SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED);
		if (openTask == null) {
			login();
			return;
		}
		// Handles failures of the open task itself, while the continuation below deals with
		// conflicts and read errors.
		openTask.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception exception) {
				if (mEnableDebugLogs) {
					FrameworkWrapper.logDebug(
							"CloudStorageBackendGooglePlay(" + mModuleIdentifier + "): openSnapshot()\n" +
							"    on Failure: " + exception.getMessage());
				}
				CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
			}
		});
		// Used only for debug logging; it acts on no results.
		openTask.addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
			@Override
			public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
				if (mEnableDebugLogs) {
					FrameworkWrapper.logDebug(
							"CloudStorageBackendGooglePlay(" + mModuleIdentifier + "): openSnapshot()\n" +
							"    onComplete: ");
				}
			}
		});
		// Runs after the open task finishes, and any result events are fired from inside it.
		openTask.continueWith(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, byte[]>() {
			@Override
			public byte[] then(Task<SnapshotsClient.DataOrConflict<Snapshot>> readTask) throws Exception {
				
				// Conflicts are resolved right away when creating, otherwise handed to the listeners
				if (readTask.getResult().isConflict()) {
					SnapshotsClient.SnapshotConflict conflict = readTask.getResult().getConflict();
					// When creating, a conflict is resolved right away with empty data. Otherwise
					// the conflict id, snapshot id and resolution contents are stored under the
					// caller's identifier so resolveSnapshotConflict can find them later.
					if (createIfNotExists) {
						// The create path reports its own success or failure from its listeners,
						// so nothing else is fired here.
						resolveSnapshotCreateConflict(conflict);
					} else {
						mConflictIdentifier.put(snapshotIdentifier, conflict.getConflictId());
						mConflictContents.put(snapshotIdentifier, conflict.getResolutionSnapshotContents());
						mConflictSnapshotIds.put(snapshotIdentifier, conflict.getSnapshot().getMetadata().getSnapshotId());
						receivedSnapshotConflictData(conflict, snapshotIdentifier);
					}
					return null;
				}
				
				// Reached only when the result is not a conflict.
				if (readTask.isSuccessful()) {
					try {
						Snapshot snapshot = readTask.getResult().getData();
						SnapshotMetadata metaData = snapshot.getMetadata();
						byte[] data = snapshot.getSnapshotContents().readFully();
						if (mEnableDebugLogs) {
							FrameworkWrapper.logDebug(
									"    ID: " + metaData.getSnapshotId() + "\n" +
									"    Name: " + metaData.getUniqueName() + "\n" +
									"    Description: " + metaData.getDescription() + "\n" +
									"    Playtime: " + metaData.getPlayedTime() + "\n" +
									"    Last Modified: " + metaData.getLastModifiedTimestamp() + "\n" +
									"    Cover Image URL: " + metaData.getCoverImageUri() + "\n" +
									"    Data Size: " + (data != null ? data.length : "<null>"));
						}
						// Held open so a later saveSnapshot with the same identifier can commit
						// and close it.
						mOpenSnapshots.put(snapshotIdentifier, snapshot);
						CloudStorageManager.fireCreateNativeSnapshot(
								mModuleIdentifier,
								snapshot.getMetadata().getUniqueName(),
								snapshot.getMetadata().getDescription(),
								snapshot.getMetadata().getPlayedTime() / 1000,
								snapshot.getMetadata().getLastModifiedTimestamp(),
								data);
						// The flag is true only when creation was allowed and the contents are
						// empty. For example, createIfNotExists with 0 bytes gives true, while an
						// existing snapshot of 10 bytes gives false.
						CloudStorageManager.fireOnOpenSnapshotSuccess(mModuleIdentifier, snapshotIdentifier, createIfNotExists && (data == null || data.length == 0));
						return data;
					} catch (IOException e) {
						if (mEnableDebugLogs) {
							FrameworkWrapper.logDebug(
									"CloudStorageBackendGooglePlay(" + mModuleIdentifier + "): openSnapshot()\n" +
									"    Error while reading Snapshot: " + e.getMessage());
						}
						CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
						return null;
					}
				} else {
					// Failure is reported when the task did not succeed but no exception reached
					// this branch.
					CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
				}
				return null;
			}
		});
	}
	
	/**
	 * The cover image is read from the app's files directory under "_snapshot_" plus the
	 * identifier plus ".png", with slashes and backslashes turned into underscores; for example,
	 * identifier "a/b" reads "_snapshot_a_b.png".
	 */
	@Override
	@Deprecated
	public void saveSnapshot(String snapshotIdentifier, String description, long playedTimeSeconds, byte[] data) {

		if (mEnableDebugLogs) {
			FrameworkWrapper.logDebug(
					"CloudStorageBackendGooglePlay(" + mModuleIdentifier + "): saveSnapshot()\n" +
					"    SnapshotIdentifier: " + snapshotIdentifier + "\n" +
					"    Description: " + description + "\n" +
					"    Duration: " + playedTimeSeconds + "\n" +
					"    DataSize: " + (data != null ? data.length : "<null>") + "\n" +
					"    Thread: " + FrameworkWrapper.getThreadInfo()
				);
		}
		
		// Returns without firing any event when not signed in, and likewise when the identifier
		// has no open snapshot.
		if (!isCloudStorageAvailable()) {
			return;
		}
		
		final Snapshot snapshot = mOpenSnapshots.get(snapshotIdentifier);
		if (snapshot != null) {
			SnapshotMetadataChange.Builder metaDataChangeBuilder = new SnapshotMetadataChange.Builder();
			metaDataChangeBuilder.setDescription(description);
			// Seconds are turned into milliseconds, so 90 becomes 90000.
			metaDataChangeBuilder.setPlayedTimeMillis(playedTimeSeconds * 1000);
			try {
				final String DEFAULT_IMAGE_FILENAME = "_snapshot_" + snapshotIdentifier + ".png";
				File filesDir = FrameworkWrapper.getActivity().getFilesDir();
				if (filesDir != null) {
					Bitmap image = BitmapFactory.decodeFile(filesDir.getAbsolutePath() + "/" + DEFAULT_IMAGE_FILENAME.replace("/", "_").replace("\\", "_"));
					if (image != null) {
						metaDataChangeBuilder.setCoverImage(image);
					}
				}
			} catch (Throwable e) {
				FrameworkWrapper.logDebug("    Failed to update cover image: " + e.getMessage());
			}
			SnapshotMetadataChange metaDataChange = metaDataChangeBuilder.build();
			// Commit also closes the snapshot, which is why the entry is removed on success and
			// has to be opened again before the next save.
			Task<SnapshotMetadata> commitTask = SnapshotAPI.commitAndClose(mGameHelper, snapshot, metaDataChange, data);
			if (commitTask == null) {
				login();
				return;
			}
			commitTask.addOnCompleteListener(FrameworkWrapper.getActivity(), new OnCompleteListener<SnapshotMetadata>() {
				@Override
				public void onComplete(Task<SnapshotMetadata> task) {
					if (task.isSuccessful()) {
						SnapshotMetadata metaData = task.getResult();
						if (mEnableDebugLogs) {
							FrameworkWrapper.logDebug(
									"    ID: " + metaData.getSnapshotId() + "\n" +
									"    Name: " + metaData.getUniqueName() + "\n" +
									"    Description: " + metaData.getDescription() + "\n" +
									"    Playtime: " + metaData.getPlayedTime() + "\n" +
									"    Last Modified: " + metaData.getLastModifiedTimestamp() + "\n" +
									"    Cover Image URL: " + metaData.getCoverImageUri() + "\n");
						}
						// The entry is kept after a failed commit, so the same snapshot object is
						// used again on retry.
						mOpenSnapshots.remove(snapshotIdentifier);
						CloudStorageManager.fireOnSaveSnapshotSuccess(mModuleIdentifier, snapshotIdentifier);
					} else {
						CloudStorageManager.fireOnSaveSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
					}
				}
			});
		}

	}
	
	/**
	 * Same flow as the overload above, except that the cover comes from bytes the caller passes
	 * in.
	 */
	public void saveSnapshot(String snapshotIdentifier, String description, long playedTimeSeconds, byte[] cover, byte[] data) {
		
		if (mEnableDebugLogs) {
			FrameworkWrapper.logDebug(
					"CloudStorageBackendGooglePlay(" + mModuleIdentifier + "): saveSnapshot()\n" +
							"    SnapshotIdentifier: " + snapshotIdentifier + "\n" +
							"    Description: " + description + "\n" +
							"    Duration: " + playedTimeSeconds + "\n" +
							"    DataSize: " + (data != null ? data.length : "<null>") + "\n" +
							"    Thread: " + FrameworkWrapper.getThreadInfo()
			);
		}
		
		if (!isCloudStorageAvailable()) {
			return;
		}
		
		final Snapshot snapshot = mOpenSnapshots.get(snapshotIdentifier);
		if (snapshot != null) {
			SnapshotMetadataChange.Builder metaDataChangeBuilder = new SnapshotMetadataChange.Builder();
			metaDataChangeBuilder.setDescription(description);
			metaDataChangeBuilder.setPlayedTimeMillis(playedTimeSeconds * 1000);
			try {
				// A null cover throws inside the try and is caught, and bytes that can't be
				// decoded give null; both cases save without a cover.
				Bitmap image = BitmapFactory.decodeByteArray(cover, 0 , cover.length);
				if (image != null) {
					metaDataChangeBuilder.setCoverImage(image);
				}
			} catch (Throwable e) {
				FrameworkWrapper.logDebug("    Failed to update cover image: " + e.getMessage());
			}
			SnapshotMetadataChange metaDataChange = metaDataChangeBuilder.build();
			Task<SnapshotMetadata> commitTask = SnapshotAPI.commitAndClose(mGameHelper, snapshot, metaDataChange, data);
			if (commitTask == null) {
				login();
				return;
			}
			commitTask.addOnCompleteListener(FrameworkWrapper.getActivity(), new OnCompleteListener<SnapshotMetadata>() {
				@Override
				public void onComplete(Task<SnapshotMetadata> task) {
					if (task.isSuccessful()) {
						SnapshotMetadata metaData = task.getResult();
						if (mEnableDebugLogs) {
							FrameworkWrapper.logDebug(
									"    ID: " + metaData.getSnapshotId() + "\n" +
											"    Name: " + metaData.getUniqueName() + "\n" +
											"    Description: " + metaData.getDescription() + "\n" +
											"    Playtime: " + metaData.getPlayedTime() + "\n" +
											"    Last Modified: " + metaData.getLastModifiedTimestamp() + "\n" +
											"    Cover Image URL: " + metaData.getCoverImageUri() + "\n");
						}
						mOpenSnapshots.remove(snapshotIdentifier);
						CloudStorageManager.fireOnSaveSnapshotSuccess(mModuleIdentifier, snapshotIdentifier);
					} else {
						CloudStorageManager.fireOnSaveSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
					}
				}
			});
		}
		
	}
	
	/**
	 * The cached metadata and open snapshot are removed before the delete request is sent, so they
	 * are gone even if the delete later fails.
	 */
	@Override
	public void deleteSnapshot(final String snapshotIdentifier) {
		
		if (mEnableDebugLogs) {
			FrameworkWrapper.logDebug(
					"CloudStorageBackendGooglePlay(" + mModuleIdentifier + "): deleteSnapshot()\n" +
					"    SnapshotIdentifier: " + snapshotIdentifier + "\n" +
					"    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		
		SnapshotMetadata metaData = mSnapshotMetaData.remove(snapshotIdentifier);
		mOpenSnapshots.remove(snapshotIdentifier);
		// The delete works from the metadata cached by loadSnapshots; if it was never loaded for
		// this identifier, a null is passed.
		Task<String> deleteTask = SnapshotAPI.delete(mGameHelper, metaData);
		if (deleteTask == null) {
			login();
			return;
		}
		deleteTask.addOnCompleteListener(new OnCompleteListener<String>() {
			@Override
			public void onComplete(Task<String> task) {
				if (mEnableDebugLogs) {
					FrameworkWrapper.logDebug(
							"CloudStorageBackendGooglePlay(" + mModuleIdentifier + "): deleteSnapshot()\n" +
							"    isSuccessful: " + task.isSuccessful() + "\n" +
						    "    Thread: " + FrameworkWrapper.getThreadInfo());
				}
				if (task.isSuccessful()) {
					CloudStorageManager.fireOnDeleteSnapshotSuccess(mModuleIdentifier, snapshotIdentifier);
				} else {
					CloudStorageManager.fireOnDeleteSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
				}
			}
		});
	}
	
	/**
	 * Works only on a conflict recorded earlier by openSnapshot or a previous resolution. If none
	 * is stored, or the user is not signed in, it returns without firing any event.
	 */
	@Override
	public void resolveSnapshotConflict(final String snapshotIdentifier, String conflictIdentifier, String description, long playedTimeSeconds, byte[] data) {

		if (mEnableDebugLogs) {
			FrameworkWrapper.logDebug(
					"CloudStorageBackendGooglePlay(" + mModuleIdentifier + "): resolveSnapshotConflict()\n" +
					"    Snapshot Identifier: " + snapshotIdentifier + "\n" +
					"    Conflict Identifier: " + conflictIdentifier + "\n" +
					"    Description: " + description + "\n" +
					"    Duration: " + playedTimeSeconds + "\n" +
					"    Data Size: " + (data != null ? data.length : "<null>") + "\n" +
					"    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		
		// Get conflict resolution data
		final SnapshotContents snapshotContents = mConflictContents.get(snapshotIdentifier);
		String googleConflictIdentifier = mConflictIdentifier.get(snapshotIdentifier);
		
		if (!isCloudStorageAvailable() || snapshotContents == null || googleConflictIdentifier == null) {
			return;
		}
		
		// The caller's bytes replace the resolution contents that are sent back with the metadata
		// change.
		snapshotContents.writeBytes(data);
		
		SnapshotMetadataChange.Builder metaDataChangeBuilder = new SnapshotMetadataChange.Builder();
		metaDataChangeBuilder.setDescription(description);
		metaDataChangeBuilder.setPlayedTimeMillis(playedTimeSeconds * 1000);

		try {
			// The cover is looked up with the same file-naming rule as the deprecated
			// saveSnapshot.
			final String DEFAULT_IMAGE_FILENAME = "_snapshot_" + snapshotIdentifier + ".png";
			File filesDir = FrameworkWrapper.getActivity().getFilesDir();
			if (filesDir != null) {
				Bitmap image = BitmapFactory.decodeFile(filesDir.getAbsolutePath() + "/" + DEFAULT_IMAGE_FILENAME.replace("/", "_").replace("\\", "_"));
				if (image != null) {
					metaDataChangeBuilder.setCoverImage(image);
				}
			}
		} catch (Throwable e) {
			FrameworkWrapper.logDebug("    Failed to update cover image: " + e.getMessage());
		}
		SnapshotMetadataChange metaDataChange = metaDataChangeBuilder.build();
		
		// Sends the stored server snapshot id together with the updated contents and metadata.
		Task<SnapshotsClient.DataOrConflict<Snapshot>> conflictResolveTask = SnapshotAPI.resolveConflict(mGameHelper, conflictIdentifier, mConflictSnapshotIds.get(snapshotIdentifier), metaDataChange, snapshotContents);
		if (conflictResolveTask == null) {
			login();
			return;
		}
		// Failures are reported as open failures, because a conflict can only come from an open.
		conflictResolveTask.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception exception) {
				CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
			}
		});
		conflictResolveTask.addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
			@Override
			public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
				// Failures are reported by the failure listener
				if (!task.isSuccessful()) {
					return;
				}
				SnapshotsClient.DataOrConflict<Snapshot> result = task.getResult();
				// A new conflict occurred, report it to the listeners again
				if (result.isConflict()) {
					// The new conflict replaces the old entries so it can be resolved in turn.
					mConflictContents.put(snapshotIdentifier, result.getConflict().getResolutionSnapshotContents());
					mConflictIdentifier.put(snapshotIdentifier, result.getConflict().getConflictId());
					mConflictSnapshotIds.put(snapshotIdentifier, result.getConflict().getSnapshot().getMetadata().getSnapshotId());
					receivedSnapshotConflictData(result.getConflict(), snapshotIdentifier);
				} else {
					// Once settled, the conflict entries are dropped and the result is cached as
					// open, so saveSnapshot can commit it; the flag false marks it as not newly
					// created.
					mConflictContents.remove(snapshotIdentifier);
					mConflictIdentifier.remove(snapshotIdentifier);
					mConflictSnapshotIds.remove(snapshotIdentifier);
					mOpenSnapshots.put(snapshotIdentifier, result.getData());
					CloudStorageManager.fireOnOpenSnapshotSuccess(mModuleIdentifier, snapshotIdentifier, false);
				}
			}
		});
		
	}

	/**
	 * Only metadata cached by loadSnapshots is used. With no entry or no cover URI, a null cover
	 * is reported at once instead of loading anything.
	 */
	@Override
	public void requestCoverImage(String snapshotIdentifier) {
		
		SnapshotMetadata snapshot = mSnapshotMetaData.get(snapshotIdentifier);
		if (snapshot == null || snapshot.getCoverImageUri() == null) {
			CloudStorageManager.fireCreateNativeCoverImage(mModuleIdentifier, snapshotIdentifier, null);
			return;
		}
		ImageManager imgManager = ImageManager.create(FrameworkWrapper.getActivity());
		// The image loads asynchronously, and the result arrives in a DownloadImageTask bound to
		// this identifier.
		imgManager.loadImage(new DownloadImageTask(snapshotIdentifier), snapshot.getCoverImageUri());
	}
	
	/**
	 * Carries the snapshot identifier into the asynchronous image callback, because the callback
	 * itself receives only the URI.
	 */
	private class DownloadImageTask implements ImageManager.OnImageLoadedListener {
		
		private String mSnapshotIdentifier;

		DownloadImageTask(String snapshotIdentifier) {
			mSnapshotIdentifier = snapshotIdentifier;
		}

		@Override
		public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
			try {
				// A null drawable or one that is not a BitmapDrawable fails here or on the next
				// line; the catch then reports a null cover, so a result is always fired.
				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				Bitmap bitmap = bitmapDrawable.getBitmap();
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// Re-encoded as PNG, a lossless format that ignores the quality value of 100.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				CloudStorageManager.fireCreateNativeCoverImage(mModuleIdentifier, mSnapshotIdentifier, stream.toByteArray());
			} catch (Exception e) {
				FrameworkWrapper.logError("Failed to load snapshot cover image: " + e.getMessage());
				CloudStorageManager.fireCreateNativeCoverImage(mModuleIdentifier, mSnapshotIdentifier, null);
			}
		}

	}
	
	/**
	 * Requires an attached helper as well as a signed-in user.
	 */
	private boolean isAuthorized() {
		return (mGameHelper != null) && mGameHelper.isSignedIn();
	}

	@Override
	public void onSignInSuccessful(GoogleSignInAccount currentAccount) {
		// Sign-in events from the shared helper are forwarded unchanged to this module's
		// listeners.
		CloudStorageManager.fireOnLoginSuccess(mModuleIdentifier);
	}
	
	@Override
	public void onSignInFailed() {
		CloudStorageManager.fireOnLoginFailure(mModuleIdentifier);
	}

	/**
	 * UI-closed fires first, whatever the result. Only an OK result with metadata is forwarded as
	 * a selection, with played time in seconds; requestCode is not examined.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		// Cloud storage UI closed
		CloudStorageManager.fireOnSnapshotUIClosed(mModuleIdentifier);
		
		// Evaluate result data
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (intent == null) {
			return;
		}
		if (intent.hasExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA)) {
			// The extra can be present yet still decode to null, which is checked next.
			SnapshotMetadata metaData = intent.getParcelableExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA);
			if (metaData == null) {
				return;
			}
			CloudStorageManager.fireCreateNativeSnapshot(mModuleIdentifier, metaData.getUniqueName(), metaData.getDescription(), metaData.getPlayedTime() / 1000, metaData.getLastModifiedTimestamp(), null);
			CloudStorageManager.fireOnSnapshotSelected(mModuleIdentifier, metaData.getUniqueName(), false);
		} else if (intent.hasExtra(SnapshotsClient.EXTRA_SNAPSHOT_NEW)) {
			// Requests for a new snapshot are not handled
		}
	}
	
	/**
	 * Reports conflict.getConflictingSnapshot() as the local side and conflict.getSnapshot() as
	 * the remote side, both before the conflict event, so listeners already hold both versions
	 * when asked to resolve.
	 */
	private void receivedSnapshotConflictData(SnapshotsClient.SnapshotConflict conflict, String snapshotIdentifier) {
		
		// Local conflict data
		{
			String conflictIdentifier = conflict.getConflictId();
			Snapshot snapshot = conflict.getConflictingSnapshot();
			SnapshotMetadata metaData = snapshot.getMetadata();
			String description = metaData.getDescription();
			long playedTime = metaData.getPlayedTime();
			long lastModifiedDate = metaData.getLastModifiedTimestamp();
			byte[] data;
			try {
				// If the contents can't be read, null data is reported for this side instead of
				// dropping the whole conflict.
				data = snapshot.getSnapshotContents().readFully();
			} catch (IOException e) {
				FrameworkWrapper.logError("    Failed to load local snapshot data");
				data = null;
			} catch (NullPointerException e) {
				FrameworkWrapper.logError("    Failed to load local snapshot data:" + e.getMessage());
				data = null;
			}
			CloudStorageManager.fireCreateNativeConflictDataLocal(mModuleIdentifier, conflictIdentifier, snapshotIdentifier, description, playedTime / 1000, lastModifiedDate, data);
		}
		
		// Remote conflict data
		{
			String conflictIdentifier = conflict.getConflictId();
			Snapshot snapshot = conflict.getSnapshot();
			SnapshotMetadata metaData = snapshot.getMetadata();
			String description = metaData.getDescription();
			long playedTime = metaData.getPlayedTime();
			long lastModifiedDate = metaData.getLastModifiedTimestamp();
			byte[] data;
			try {
				// The remote side uses the same null-on-error rule.
				data = snapshot.getSnapshotContents().readFully();
			} catch (IOException e) {
				FrameworkWrapper.logError("    Failed to load local snapshot data");
				data = null;
			} catch (NullPointerException e) {
				FrameworkWrapper.logError("exeption: " + e.getMessage());
				data = null;
			}
			CloudStorageManager.fireCreateNativeConflictDataRemote(mModuleIdentifier, conflictIdentifier, snapshotIdentifier, description, playedTime / 1000, lastModifiedDate, data);
		}
		
		// Notify listeners about detected conflict
		CloudStorageManager.fireOnOpenSnapshotConflict(mModuleIdentifier, snapshotIdentifier, conflict.getConflictId());
	}
	
	/**
	 * The identifier is taken from the conflict's unique name instead of being passed in, and it
	 * keys both the cached open snapshot and the events fired.
	 */
	private void resolveSnapshotCreateConflict(final SnapshotsClient.SnapshotConflict snapshotConflict) {
		
		// Enforce creating a snapshot by resolving with empty data
		final String snapshotIdentifier = snapshotConflict.getSnapshot().getMetadata().getUniqueName();
		String googleConflictIdentifier = snapshotConflict.getConflictId();
		final SnapshotContents snapshotContents = snapshotConflict.getResolutionSnapshotContents();
		// Empty contents, an empty description and zero played time make the result look like a
		// newly created snapshot.
		snapshotContents.writeBytes(new byte[0]);
		SnapshotMetadataChange.Builder metaDataChangeBuilder = new SnapshotMetadataChange.Builder();
		metaDataChangeBuilder.setDescription("");
		metaDataChangeBuilder.setPlayedTimeMillis(0);
		SnapshotMetadataChange metadataChange = metaDataChangeBuilder.build();
		// Resolves against the server snapshot's id, with the emptied resolution contents.
		Task<SnapshotsClient.DataOrConflict<Snapshot>> conflictResolveTask = SnapshotAPI.resolveConflict(mGameHelper, googleConflictIdentifier, snapshotConflict.getSnapshot().getMetadata().getSnapshotId(), metadataChange, snapshotContents);
		if (conflictResolveTask == null) {
			login();
			return;
		}
		conflictResolveTask.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception exception) {
				CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
			}
		});
		conflictResolveTask.addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
			@Override
			public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
				
				if (mEnableDebugLogs) {
					FrameworkWrapper.logDebug(
							"CloudStorageBackendGooglePlay(" + mModuleIdentifier + "): resolveSnapshotCreateConflict()\n" +
							"    Thread: " + FrameworkWrapper.getThreadInfo());
				}
				
				try {
					// A further conflict repeats the resolution with the same empty data, with
					// no limit on the repeats.
					if (task.isSuccessful() && task.getResult().isConflict()) {
						// Recursively resolve subsequent conflicts
						resolveSnapshotCreateConflict(task.getResult().getConflict());
						return;
					} else if (task.isSuccessful()) {
						Snapshot snapshot = task.getResult().getData();
						// Cached as open before the read, so the snapshot can be saved even if the
						// read throws.
						mOpenSnapshots.put(snapshotIdentifier, snapshot);
						byte[] data = snapshot.getSnapshotContents().readFully();
						CloudStorageManager.fireCreateNativeSnapshot(
								mModuleIdentifier,
								snapshot.getMetadata().getUniqueName(),
								snapshot.getMetadata().getDescription(),
								snapshot.getMetadata().getPlayedTime() / 1000,
								snapshot.getMetadata().getLastModifiedTimestamp(),
								data);
						// The flag is always true on this path, because the result is treated as
						// newly created.
						CloudStorageManager.fireOnOpenSnapshotSuccess(mModuleIdentifier, snapshotIdentifier, true);
					} else {
						CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
					}
				} catch (IOException e) {
					// A read error after success is reported as an open failure, even though the
					// snapshot stays cached as open.
					CloudStorageManager.fireOnOpenSnapshotFailure(mModuleIdentifier, snapshotIdentifier);
				}
			}
		});
	}

	/**
	 * Requires no action from this backend.
	 */
	@Override
	public void onClosedUI() {

	}

	/**
	 * Does not clear the caches; only onSignOutSuccessful and deleteSnapshot remove entries.
	 */
	@Override
	public void onPlayServicesWillStop() {

	}
}
