package com.hg.coreframework;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shown instead of the game when its expansion files can't be read because the read permission
 * was denied.
 */
public final class ExpansionFileNoReadPermissionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView message = new TextView(this);
		message.setGravity(Gravity.CENTER);
		message.setText(R.string.T_ANDROIDM_PERMISSION_OBB_READ);
		setContentView(message);
	}
}
