// Stand-in for the game's native side of GamePassManager (see NativeCalls).
package com.hg.nativestandin;

import com.hg.coreframework.GamePassManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GamePassManager.class, isInAndroidSdk = false)
public class ShadowGamePassManager {

	@Implementation
	protected static void fireOnLicenseCheckFinished() {
		NativeCalls.record("GamePassManager.fireOnLicenseCheckFinished");
	}
}
