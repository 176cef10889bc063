// Stand-in for the game's native side of ExpansionFileManager (see NativeCalls).
package com.hg.nativestandin;

import com.hg.coreframework.ExpansionFileManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ExpansionFileManager.class, isInAndroidSdk = false)
public class ShadowExpansionFileManager {

	@Implementation
	protected static void fireOnCheckExpansionFilesFinished() {
		NativeCalls.record("ExpansionFileManager.fireOnCheckExpansionFilesFinished");
	}
}
