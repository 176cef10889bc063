package com.hg.framework;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

/**
 * Starts the share chooser for a result and reports the outcome to the game, "1" or "0" as
 * displaySystemDialog does. The temporary image copy is deleted when the chooser returns.
 */
public class ShareActivityCallback implements IActivityResultListener {

	private final int mCallbackObject;
	private final int mCallbackIdentifier;
	private final File mImageFile;
	private int mRequestCode;

	public ShareActivityCallback(int callbackObject, int callbackIdentifier, File imageFile) {
		mCallbackObject = callbackObject;
		mCallbackIdentifier = callbackIdentifier;
		mImageFile = imageFile;
	}

	public void startActivity(Intent intent) {
		mRequestCode = PluginRegistry.registerActivityResultListener(this);
		FrameworkWrapper.getActivity().startActivityForResult(intent, mRequestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		PluginRegistry.unregisterActivityResultListener(mRequestCode);
		if (mImageFile != null) {
			mImageFile.delete();
		}
		NativeMessageHandler.fireNativeCallback(mCallbackObject, mCallbackIdentifier, "",
				new String[] { (resultCode == Activity.RESULT_OK) ? "1" : "0" });
	}
}
