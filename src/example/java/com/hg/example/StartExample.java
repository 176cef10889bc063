/*
 * Drives the framework's start path on the JVM under Robolectric. A receiver that prints each
 * native callback is registered first, so callbacks fired during the later steps are seen. The
 * activity is then built through its full setup and device values are printed. The Google Play
 * social gaming module is then configured, created, initialised and logged in. The main looper is
 * drained before the expansion file check runs and the native calls are printed.
 */
package com.hg.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.hg.android.cocos2dx.Application;
import com.hg.coreframework.ExpansionFileManager;
import com.hg.framework.FrameworkWrapper;
import com.hg.framework.INativeMessageReceiver;
import com.hg.framework.NativeMessageHandler;
import com.hg.framework.SocialGamingManager;
import com.hg.nativestandin.NativeCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Starts the game's activity under Robolectric and does what the game's scripts do at start:
 * registers the message receiver, reads device information, logs in to Google Play and checks
 * the expansion files. Run it with the start command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void run() {
		NativeMessageHandler.registerMessageReceiver(new INativeMessageReceiver() {
			public void onNativeMessageReceived(int nativeObject, int methodId, String moduleIdentifier,
					ArrayList<String> stringParams, ArrayList<byte[]> byteParams) {
				// Only the length of the first byte array is printed; when a callback carries no
				// bytes, nothing is appended.
				System.out.println("callback: object " + nativeObject + ", method " + methodId + ", module '"
						+ moduleIdentifier + "', values " + stringParams + (byteParams != null ? ", bytes " + byteParams.get(0).length : ""));
			}
		});
		// setup() moves the activity through create, start and resume before any framework call
		// below runs.
		Application app = Robolectric.buildActivity(Application.class).setup().get();
		System.out.println("started: " + app.getComponentName().flattenToShortString() + " version " + Application.getVersion());

		System.out.println("device: " + FrameworkWrapper.getVendorName() + " " + FrameworkWrapper.getDeviceName()
				+ ", SDK " + FrameworkWrapper.getSDKVersion() + ", locale " + FrameworkWrapper.getCurrentLocale()
				+ ", memory " + FrameworkWrapper.getMemorySize() + " bytes");
		System.out.println("installation id: " + FrameworkWrapper.getUniqueInstallationID());

		HashMap<String, String> properties = new HashMap<String, String>();
		properties.put("googleplay.request.game.api", "true");
		SocialGamingManager.configure(1);
		System.out.println("social gaming created: " + SocialGamingManager.create("googleplay",
				"com.hg.framework.SocialGamingBackendGooglePlay", properties));
		SocialGamingManager.init("googleplay");
		SocialGamingManager.login("googleplay");
		// Work posted to the main looper by the calls above runs here, before the expansion files
		// are checked.
		idle();

		ExpansionFileManager.init(-1, -1);
		ExpansionFileManager.checkExpansionFiles();
		System.out.println("native calls: " + NativeCalls.calls());
	}

	/**
	 * Drains the main looper five times in a row, so due tasks, including ones queued while an
	 * earlier pass ran, get a chance to run before the method returns.
	 */
	private static void idle() {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
