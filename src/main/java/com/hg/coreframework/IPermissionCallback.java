package com.hg.coreframework;

/**
 * Receives the outcome of PermissionManager.requestPermissions. The results match the
 * permissions by index.
 */
public interface IPermissionCallback {
	void handle(int callbackId, String[] permissions, boolean[] result);
}
