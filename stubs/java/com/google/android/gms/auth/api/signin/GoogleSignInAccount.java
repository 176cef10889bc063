// Stand-in for Google sign-in (in memory): the signed-in account of the device's local player.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInAccount {

	private final String id;
	private final String displayName;
	private final Set<Scope> grantedScopes;

	public GoogleSignInAccount(String id, String displayName, Set<Scope> grantedScopes) {
		this.id = id;
		this.displayName = displayName;
		this.grantedScopes = Collections.unmodifiableSet(new LinkedHashSet<Scope>(grantedScopes));
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Set<Scope> getGrantedScopes() {
		return grantedScopes;
	}
}
