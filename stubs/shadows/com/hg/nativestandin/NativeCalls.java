// Stand-in for the game's native library (the game's own C++ side, not part of this project):
// the shadows in this package take the place of the native methods of com.hg.coreframework and
// record each call, name and values, for the example and the tests to read.
package com.hg.nativestandin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NativeCalls {

	private static final List<String> sCalls = new ArrayList<String>();

	private NativeCalls() {}

	static synchronized void record(String method, Object... values) {
		sCalls.add(method + Arrays.toString(values));
	}

	/**
	 * Each call as "Class.method[value, ...]", in call order.
	 */
	public static synchronized List<String> calls() {
		return new ArrayList<String>(sCalls);
	}

	public static synchronized void clear() {
		sCalls.clear();
	}
}
