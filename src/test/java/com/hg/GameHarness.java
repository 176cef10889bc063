package com.hg;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.hg.android.cocos2dx.Application;
import com.hg.framework.INativeMessageReceiver;
import com.hg.framework.NativeMessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Plays the game's part in tests: starts the Application, registers as the game's message
 * receiver and records every callback.
 */
public class GameHarness implements INativeMessageReceiver {

	/** One callback from the Java side to the game. */
	public static class Message {
		public final int nativeObject;
		public final int methodId;
		public final String module;
		public final List<String> strings;
		public final List<byte[]> bytes;

		Message(int nativeObject, int methodId, String module, List<String> strings, List<byte[]> bytes) {
			this.nativeObject = nativeObject;
			this.methodId = methodId;
			this.module = module;
			this.strings = strings;
			this.bytes = bytes;
		}

		@Override
		public String toString() {
			return nativeObject + "/" + methodId + "/" + module + " " + strings;
		}
	}

	public final ActivityController<Application> controller;
	public final Application app;
	private final List<Message> messages = new ArrayList<Message>();

	public GameHarness() {
		NativeMessageHandler.registerMessageReceiver(this);
		controller = Robolectric.buildActivity(Application.class).setup();
		app = controller.get();
	}

	@Override
	public synchronized void onNativeMessageReceived(int nativeObject, int methodId, String moduleIdentifier,
			ArrayList<String> stringParams, ArrayList<byte[]> byteParams) {
		messages.add(new Message(nativeObject, methodId, moduleIdentifier, stringParams, byteParams));
	}

	public synchronized List<Message> messages() {
		return new ArrayList<Message>(messages);
	}

	/** The callbacks with the given method id, in order. */
	public synchronized List<Message> messages(int methodId) {
		List<Message> result = new ArrayList<Message>();
		for (Message message : messages) {
			if (message.methodId == methodId) {
				result.add(message);
			}
		}
		return result;
	}

	public synchronized void clear() {
		messages.clear();
	}

	/** Runs everything posted to the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for work on background threads. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(10);
		}
	}
}
