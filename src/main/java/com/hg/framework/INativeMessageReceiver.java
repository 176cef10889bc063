package com.hg.framework;

import java.util.ArrayList;

/**
 * Implemented by the game and handed in with NativeMessageHandler.registerMessageReceiver.
 */
public interface INativeMessageReceiver {
	void onNativeMessageReceived(int nativeObject, int methodId, String moduleIdentifier,
			ArrayList<String> stringParams, ArrayList<byte[]> byteParams);
}
