/*
 * Runs permission requests and reports each one to a callback as parallel arrays of permission
 * names and granted flags. Requests wait in a map keyed by a growing request id until
 * onRequestPermissionsResult removes them. Permissions already granted are settled at once, and
 * the rest are handed to PermissionBrigdeActivity together with that id. Each callbackId may have
 * only one pending request.
 */
package com.hg.coreframework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.hg.framework.FrameworkWrapper;

import java.util.ArrayList;
import java.util.HashMap;

public final class PermissionManager {
	public final static String LOG_TAG = "PermissionManager";
	
	/**
	 * Holds each request from creation until its result arrives; requestPermissions adds entries
	 * and onRequestPermissionsResult removes them.
	 */
	private static final HashMap<Integer, RequestPermissionData> pendingRequests = new HashMap<>();
	private static int nextRequestId = 0;
	
	private PermissionManager() {}
	
	public static boolean checkPermission(String permission) {
		// With no activity, every permission reads as not granted.
		if(FrameworkWrapper.getActivity() == null) {
			return false;
		}
		
		int result = FrameworkWrapper.getActivity().checkSelfPermission(permission);
		boolean granted = result == PackageManager.PERMISSION_GRANTED;
		
		Log.d(LOG_TAG, "Checking permission '" + permission + "'\n" +
				       "    Result: " + result + "\n" +
				       "    Granted: " + granted + "\n");
		
		return granted;
	}
	
	
	public static void requestPermissionsWithExplanation(final Activity activity, final int callbackId, final IPermissionCallback callback, final String[] permissions, final int explanationStringId) {
		// The dialog is built on the UI thread; it cannot be dismissed and has only an OK button,
		// so the request starts only after the user taps it.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
				dialogBuilder.setCancelable(false);
				dialogBuilder.setTitle(activity.getString(R.string.T_ANDROIDM_PERMISSION_EXPLANATION_TITLE));
				dialogBuilder.setMessage(activity.getString(explanationStringId));
				dialogBuilder.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						requestPermissions(callbackId, callback, permissions);
					}
				});
				
				AlertDialog dialog = dialogBuilder.create();
				dialog.show();
			}
		});
	}
	
	public static void requestPermissions(int callbackId, IPermissionCallback callback, String[] permissions) {
		// A second request whose callbackId is still pending is dropped without calling its
		// callback.
		for(RequestPermissionData pending : pendingRequests.values()) {
			if(pending.callbackId == callbackId) {
				Log.e(LOG_TAG, "Request with callbackId " + callbackId + " already in progress!");
				return;
			}
		}
		
		RequestPermissionData data = new RequestPermissionData(callbackId, callback);
		for(String permission : permissions) {
			if(checkPermission(permission)) {
				data.resolvedPermissions.put(permission, true);
			} else {
				data.unresolvedPermissions.add(permission);
			}
		}
		
		// The id is reserved and the entry stored before any result can arrive, including the
		// immediate call below.
		int requestId = nextRequestId++;
		pendingRequests.put(requestId, data);
		
		if(data.unresolvedPermissions.size() == 0) {
			// With nothing left to ask, empty arrays complete the request at once; the unresolved
			// list is empty, so the callback receives only true values.
			onRequestPermissionsResult(requestId, new String[0], new int[0]);
		} else {
			String[] requestPermissions = new String[data.unresolvedPermissions.size()]; 
			requestPermissions = data.unresolvedPermissions.toArray(requestPermissions);
			
			Intent permissionBridge = new Intent(FrameworkWrapper.getActivity(), PermissionBrigdeActivity.class);
			permissionBridge.putExtra("request.id", requestId);
			permissionBridge.putExtra("request.code", 1);
			permissionBridge.putExtra("request.permissions", requestPermissions);
			
			FrameworkWrapper.getActivity().startActivity(permissionBridge);
		}
	}
	
	public static void onRequestPermissionsResult(int requestId, String[] permissions, int[] results) {
		if(!pendingRequests.containsKey(requestId)) {
			Log.e(LOG_TAG, "No request found with id " + requestId);
			return;
		}
		
		RequestPermissionData data = pendingRequests.remove(requestId);
		
		if(permissions.length == 0) {
			// No dialog was shown, all unresolved permissions are denied
			for(String permission : data.unresolvedPermissions) {
				data.resolvedPermissions.put(permission, false);
			}
		} else {
			// onRequestPermissionsResult was called after the user dismissed the dialog
			
			for(int i = 0; i < permissions.length; i++) {
				String permission = permissions[i];
				int result = results[i];
				
				// Results for permissions that were not in the unresolved list are ignored.
				if(data.unresolvedPermissions.contains(permission)) {
					data.resolvedPermissions.put(permission, result == PackageManager.PERMISSION_GRANTED);
				} else {
					Log.w(LOG_TAG, "Trying to resolve permission " + permission + " but it was not requested!");
				}
			}
		}
		
		// Extract the result data
		permissions = new String[data.resolvedPermissions.size()];
		// HashMap key order is not fixed, so callers must match each flag to the name at the same
		// index. CAMERA already granted and RECORD_AUDIO denied give names CAMERA and RECORD_AUDIO
		// with true and false, in either order.
		permissions = data.resolvedPermissions.keySet().toArray(permissions);
		
		boolean[] permissionResults = new boolean[permissions.length];
		
		for(int i = 0; i < permissions.length; i++) {
			String permission = permissions[i];
			permissionResults[i] = data.resolvedPermissions.get(permission);
		}
		
		data.callback.handle(data.callbackId, permissions, permissionResults);
	}
	
	private static final class RequestPermissionData {
		public final int callbackId;
		public final IPermissionCallback callback;
		/**
		 * Permissions already granted go straight into resolvedPermissions; the others wait in
		 * unresolvedPermissions, which later limits which results are accepted.
		 */
		public final HashMap<String, Boolean> resolvedPermissions = new HashMap<>();
		public final ArrayList<String> unresolvedPermissions = new ArrayList<>();
		
		public RequestPermissionData(int callbackId, IPermissionCallback callback) {
			this.callbackId = callbackId;
			this.callback = callback;
		}
	}
}
