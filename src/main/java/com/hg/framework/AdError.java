package com.hg.framework;

/**
 * Reasons for a failed ad request. The ordinal is sent to the game.
 */
public enum AdError {
	AD_ERROR_NOT_INITIALIZED;
}
