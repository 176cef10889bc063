// Stand-in for Google Play Games services (in memory): friends list access needs user consent (never raised here).
package com.google.android.gms.games;

public class FriendsResolutionRequiredException extends Exception {

	public FriendsResolutionRequiredException(String message) {
		super(message);
	}
}
