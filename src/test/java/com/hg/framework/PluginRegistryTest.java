/*
 * Checks PluginRegistry's rules for activity-result, lifecycle and key listeners, and
 * NativeMessageHandler's delivery to a message receiver. Every callback appends a string to calls,
 * and each test compares the whole list, so both the order of calls and any missing or extra calls
 * are caught.
 */
package com.hg.framework;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginRegistryTest {

	private final List<String> calls = new ArrayList<String>();

	@Test
	public void registryRules() {
		IActivityResultListener results = new IActivityResultListener() {
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				calls.add("result " + requestCode + " " + resultCode);
			}
		};
		// Request codes start at 1000 and count up, and a null listener gets 0 without using up a
		// code.
		assertEquals(1000, PluginRegistry.registerActivityResultListener(results));
		assertEquals(1001, PluginRegistry.registerActivityResultListener(results));
		assertEquals(0, PluginRegistry.registerActivityResultListener(null));
		PluginRegistry.unregisterActivityResultListener(1000);
		// Freed codes are not reused: after 1000 is unregistered, the next code is 1002.
		assertEquals(1002, PluginRegistry.registerActivityResultListener(results));
		// The result for the freed code 1000 reaches no listener; only 1001 is recorded.
		PluginRegistry.onActivityResult(1000, 1, null);
		PluginRegistry.onActivityResult(1001, 2, null);

		IActivityLifecycleListener lifecycle = new IActivityLifecycleListener() {
			public void onCreate() { }
			public void onStart() { calls.add("start"); }
			public void onRestart() { }
			public void onResume() { }
			public void onPause() { }
			public void onStop() { }
			public void onDestroy() { }
		};
		// Registering the same lifecycle listener twice still yields a single start call.
		PluginRegistry.registerActivityLifecycleListener(lifecycle);
		PluginRegistry.registerActivityLifecycleListener(lifecycle);
		PluginRegistry.onStart();

		IKeyListener handles = key(true);
		// The duplicate key listener is called once, and the later listener is still asked after
		// one returns true; onKeyEvent then reports true.
		PluginRegistry.registerKeyListener(handles);
		PluginRegistry.registerKeyListener(handles);
		PluginRegistry.registerKeyListener(key(false));
		assertTrue(PluginRegistry.onKeyEvent(4));
		assertEquals("[result 1001 2, start, key true, key false]", calls.toString());
	}

	@Test
	public void nativeMessagesDropObjectZeroAndKeepValues() {
		NativeMessageHandler.registerMessageReceiver(new INativeMessageReceiver() {
			public void onNativeMessageReceived(int nativeObject, int methodId, String moduleIdentifier,
					ArrayList<String> stringParams, ArrayList<byte[]> byteParams) {
				calls.add(nativeObject + " " + methodId + " " + moduleIdentifier + " " + stringParams
						+ " " + (byteParams == null ? null : byteParams.size() + Arrays.toString(byteParams.get(0))));
			}
		});
		// Object 0 is dropped before the receiver. A null string stays in place, and a byte array
		// arrives as a one-element list. A call without parameters passes null for both lists.
		NativeMessageHandler.fireNativeCallback(0, 1, "m", new String[] { "a" });
		NativeMessageHandler.fireNativeCallback(7, 2, "m", new String[] { "a", null, "b" }, new byte[] { 1, 2 });
		NativeMessageHandler.fireNativeCallback(7, 3, "m");
		assertEquals("[7 2 m [a, null, b] 1[1, 2], 7 3 m null null]", calls.toString());
	}

	private IKeyListener key(final boolean handled) {
		return new IKeyListener() {
			public boolean onKeyPressed(int keyCode) {
				calls.add("key " + handled);
				return handled;
			}
		};
	}
}
