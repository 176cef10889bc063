package com.hg.coreframework;

import android.app.Activity;
import android.os.Bundle;

/**
 * Invisible activity that asks the system for the permissions PermissionManager hands it and
 * returns the answer under the request id.
 */
public final class PermissionBrigdeActivity extends Activity {

	private int requestId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestId = getIntent().getIntExtra("request.id", -1);
		requestPermissions(getIntent().getStringArrayExtra("request.permissions"),
				getIntent().getIntExtra("request.code", 1));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionManager.onRequestPermissionsResult(requestId, permissions, grantResults);
		finish();
	}
}
