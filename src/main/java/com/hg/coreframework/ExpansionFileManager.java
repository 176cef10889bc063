/*
 * Tracks which expansion files, main and patch .obb, the game needs and under which names, and
 * checks that they exist and can be read in the app's obb directory before telling native code to
 * continue. init must run first: it fixes the version numbers and derives the file names that
 * every other method reads from static fields. checkExpansionFiles then fires the native finished
 * callback at once, hands off to a separate download activity when a file is missing, or goes on
 * to the read permission check, which fires the callback or opens an error activity. A version of
 * -1 marks a file as unused throughout.
 */
package com.hg.coreframework;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.hg.framework.FrameworkWrapper;

import java.io.File;
import java.io.IOException;

public final class ExpansionFileManager {

	public static final String LOG_TAG = "ExpansionFileManager";
	
	// some internal data for version handling
	private static boolean usePlayServices;
	/**
	 * Set only by the four-argument init and returned by getPublicKey.
	 */
	private static String publicKey;

	// The actual versions of the obb files used, taken from the
	// version code of the installed package if possible
	private static int mainObbVersion = -1;
	/**
	 * -1 means no patch file; isPatchObbFileUsed and checkExpansionFiles rely on that.
	 */
	private static int patchObbVersion = -1;
	
	// The original versions as provided by the build config
	private static int originMainObbVersion = -1;
	/**
	 * The configured versions are kept so files saved under those numbers can still be found,
	 * renamed or deleted.
	 */
	private static int originPatchObbVersion = -1;
	
	// all paths are relative to the obb directory
	private static String mainObbFileName;
	/**
	 * These names stay null for a file that is not used; only init assigns them.
	 */
	private static String patchObbFileName;
	private static String originMainObbFileName;
	private static String originPatchObbFileName;
	
	public static void init(boolean usePlayServices, String publicKey, int obbVersionMain, int obbVersionPatch) {
		ExpansionFileManager.usePlayServices = usePlayServices;
		ExpansionFileManager.publicKey = publicKey;
		
		init(obbVersionMain, obbVersionPatch);
	}
	
	public static void init(int originMainObbVersion, int originPatchObbVersion) {
		
		ExpansionFileManager.originMainObbVersion = originMainObbVersion;
		ExpansionFileManager.originPatchObbVersion = originPatchObbVersion;

		int actualObbVersionMain = originMainObbVersion;
		int actualObbVersionPatch = originPatchObbVersion;
		// The installed version code replaces the configured numbers only when a main file is
		// configured, and the patch then takes the same number. Configured main 30 and patch 30
		// with installed code 34 give main.34 and patch.34, while configured main -1 leaves the
		// patch at its configured value.
		if(actualObbVersionMain != -1) {
			int versionCode;
			try {
			   versionCode = FrameworkWrapper.getActivity().getPackageManager().getPackageInfo(FrameworkWrapper.getActivity().getPackageName(), 0).versionCode;
			} 
			catch (PackageManager.NameNotFoundException e) {
				Log.e(LOG_TAG, "Package not found. could not get version code."); 
				// -1 keeps the configured versions, because the check below then skips the
				// replacement.
				versionCode = -1; 
			}
			
			// if everything worked fine, use the version code for main and patch
			if(versionCode != -1) {
				actualObbVersionMain = versionCode;
				if(originPatchObbVersion != -1) {
					actualObbVersionPatch = actualObbVersionMain;
				}
			}
		}
		
		mainObbVersion = actualObbVersionMain;
		patchObbVersion = actualObbVersionPatch;
		
		if(isMainObbFileUsed()) {
			mainObbFileName = getExpansionFileName(FrameworkWrapper.getActivity(), true, mainObbVersion);
			// The origin name uses the configured version, giving main.30.<package>.obb alongside
			// main.34.<package>.obb.
			originMainObbFileName = getExpansionFileName(FrameworkWrapper.getActivity(), true, ExpansionFileManager.originMainObbVersion);
		}
		if(isPatchObbFileUsed()) {
			patchObbFileName =  getExpansionFileName(FrameworkWrapper.getActivity(), false, patchObbVersion);
			originPatchObbFileName =  getExpansionFileName(FrameworkWrapper.getActivity(), false, ExpansionFileManager.originPatchObbVersion);
		}
		
		StringBuilder logString = new StringBuilder();
		logString.append("ExpansionFileManager initialized\n");
		logString.append("    Main OBB Version:  ").append(actualObbVersionMain).append("\n");
		logString.append("    Origin Main OBB Version:  ").append(ExpansionFileManager.originMainObbVersion).append("\n");
		logString.append("    Patch OBB Version: ").append(actualObbVersionPatch).append("\n");
		logString.append("    Origin Patch OBB Version: ").append(ExpansionFileManager.originPatchObbVersion).append("\n");
		
		if(isMainObbFileUsed()) {
			logString.append("    Main OBB Path:  ").append(mainObbFileName).append("\n");
			logString.append("    Origin Main OBB Path:  ").append(originMainObbFileName).append("\n");
		}
		if(isPatchObbFileUsed()) {
			logString.append("    Patch OBB Path: ").append(patchObbFileName).append("\n");
			logString.append("    Origin Patch OBB Path: ").append(originPatchObbFileName).append("\n");
		}
		Log.d(LOG_TAG, logString.toString());
	}
	
	public static String getPublicKey() {
		return publicKey;
	}
	
	private static String getExpansionFileName(Context context, boolean main, int obbVersion) {
		// Builds names like main.34.com.example.game.obb.
		return (main ? "main" : "patch") + "." + obbVersion + "." +  context.getPackageName() + ".obb";
	}

	public static String generateSaveFileName(Context context, String filename) {
		// Joins the app's obb directory path and the given name with the platform separator.
		return context.getObbDir().toString() + File.separator + filename;
	}
	
	public static boolean isMainObbFileUsed() {
		return mainObbVersion != -1;
	}
	
	public static boolean isPatchObbFileUsed() {
		return patchObbVersion != -1;
	}
	
	private static String getObbFileName(boolean main, boolean original) {
		// Picks one of the four stored names; original selects the configured-version name instead
		// of the current one.
		return (main ? (original ? originMainObbFileName : mainObbFileName) : (original ? originPatchObbFileName : patchObbFileName));
	}
	
	private static String getObbFilePath(boolean main, boolean original) {
		return generateSaveFileName(FrameworkWrapper.getActivity(), getObbFileName(main, original));
	}
	
	private static boolean doesObbFileExist(boolean main, boolean original) {
		File obbFile = new File(getObbFilePath(main, original));
		return obbFile.exists();
	}
	
	public static boolean doOriginObbFilesExist() {
		// Checks main first, then patch, and returns true at the first origin file found.
		for(int i = 0; i < 2; i++) {
			boolean main = i == 0 ? true : false;
			
			if(doesObbFileExist(main, true)) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean hasWriteAccess() {
		// Probes writability by creating and deleting a file named dummy in the obb directory.
		// createNewFile returns false when that file already exists, so a leftover dummy makes
		// this report false, though it is still deleted.
		File dummyFile = new File(generateSaveFileName(FrameworkWrapper.getActivity(), "dummy"));
		
		boolean success = false;
		try {
			success =  dummyFile.createNewFile();
		}
		catch(IOException e) {
			success = false;
			e.printStackTrace();
		}
		
		if(dummyFile.exists()) {
			dummyFile.delete();
		}
		
		return success;
	}
	
	public static boolean renameOriginObbFiles() {
		boolean success = false;
		
		// For each file whose current name is missing but whose origin name exists, the origin
		// file is renamed. The result is that of the last rename tried, and stays false when no
		// rename was needed.
		for(int i = 0; i < 2; i++) {
			boolean main = i == 0 ? true : false;
			
			File newObbFile = new File(getObbFilePath(main, false));
			if(!newObbFile.exists()) {
				File originalObbFile = new File(getObbFilePath(main, true)); 
				if(originalObbFile.exists()) {
					success = originalObbFile.renameTo(newObbFile);
				}
			}
		}
		
		return success;
	}
	
	public static void deleteExistingFiles() {
		// Removes both the current and the origin name of each used file, where present.
		if(isMainObbFileUsed()) {
			if(doesObbFileExist(true, false)) {
				new File(generateSaveFileName(FrameworkWrapper.getActivity(), mainObbFileName)).delete();
			}
			if(doesObbFileExist(true, true)) {
				new File(generateSaveFileName(FrameworkWrapper.getActivity(), originMainObbFileName)).delete();
			}
		}
		
		if(isPatchObbFileUsed()) {
			if(doesObbFileExist(false, false)) {
				new File(generateSaveFileName(FrameworkWrapper.getActivity(), patchObbFileName)).delete();
			}
			if(doesObbFileExist(false, true)) {
				new File(generateSaveFileName(FrameworkWrapper.getActivity(), originPatchObbFileName)).delete();
			}
		}
	}
	
	public static boolean areAllFilesValid() {
		// An unused file counts as valid; a used one only has to exist, its contents are not
		// checked.
		boolean mainValid = !isMainObbFileUsed() || doesObbFileExist(true, false);
		boolean patchValid = !isPatchObbFileUsed() || doesObbFileExist(false, false);
		return mainValid && patchValid;
	}
	
	public static void checkExpansionFiles() {
		Log.i(LOG_TAG, "Checking for expansion files");
		
		if(mainObbVersion == -1 && patchObbVersion == -1) {
			// no files are used, do not even need to check if there are any
			fireOnCheckExpansionFilesFinished();
		} else {
			if(!ExpansionFileManager.areAllFilesValid()) {
				try {
					// The download activity is loaded by name through reflection; if it cannot be
					// loaded or started, only an error is logged and the finished callback is not
					// fired here.
					final Class<?> expansionBridgeActivity = Class.forName("com.hg.play_expansion.ExpansionFileBridgeActivity");
					final Intent intent = new Intent(FrameworkWrapper.getActivity(), expansionBridgeActivity);
					// Tells the download activity whether it may fetch files through Play
					// services, as set in init.
					intent.putExtra("com.hg.play_expansion.allow_download", ExpansionFileManager.usePlayServices);
					FrameworkWrapper.getActivity().startActivity(intent);
				}
				catch(Exception e) {
					Log.e(LOG_TAG, "Trying to use play services for obb download with module play_expansion missing!");
				}
			} else {
				ExpansionFileManager.checkReadPermissions();	
			}
		}
	}
	
	public static void checkReadPermissions() {
		// The finished callback fires when the permission is already granted or not needed;
		// otherwise an explanation dialog comes before the system request.
		if(PermissionManager.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
			fireOnCheckExpansionFilesFinished();
		} else {
			if(!isReadPermissionRequired()) {
				fireOnCheckExpansionFilesFinished();
			} else {
				// -1 is this request's callbackId; PermissionManager drops a second pending
				// request with the same id.
				PermissionManager.requestPermissionsWithExplanation(FrameworkWrapper.getActivity(), -1, new IPermissionCallback() {
					public void handle(int callbackId, String[] permissions, boolean[] result) {
						// Only one permission is requested, so index 0 holds its result.
						if(result[0]) {
							fireOnCheckExpansionFilesFinished();
						} else {
							// On denial the native callback is not fired; a separate activity
							// takes over.
							final Intent intent = new Intent(FrameworkWrapper.getActivity(), ExpansionFileNoReadPermissionActivity.class);
							FrameworkWrapper.getActivity().startActivity(intent);
						}
					}
				}, 
				new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
				R.string.T_ANDROIDM_PERMISSION_OBB_READ);
			}
		}
	}
	
	private static boolean isReadPermissionRequired() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From API level 33 on, the read permission is never requested.
			// Before that, it is only needed if the file is not readable.
			return false;
		}
		
		if(!isMainObbFileUsed() && !isPatchObbFileUsed()) {
			return false;
		}
    			
		// Tests the main file when it is used, otherwise the patch file, under its current name.
		String file = getObbFilePath(isMainObbFileUsed(), false);
		File fileHandle = new File(file);
		return !fileHandle.canRead();
	}
	
	/**
	 * Implemented in native code; it is how this class reports that the check has finished.
	 */
	private static native void fireOnCheckExpansionFilesFinished();
}
