package com.hg.framework;

public interface HttpRequestCallback {
	/**
	 * statusCode is 0 and result null when no response was obtained.
	 */
	void onRequestFinished(int statusCode, byte[] result);
}
