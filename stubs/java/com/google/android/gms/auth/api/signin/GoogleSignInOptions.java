// Stand-in for Google sign-in (in memory): which scopes a sign-in asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInOptions {

	public static final Scope SCOPE_GAMES_LITE = new Scope("https://www.googleapis.com/auth/games_lite");

	public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN =
			new GoogleSignInOptions(Collections.singleton(SCOPE_GAMES_LITE));

	private final Set<Scope> scopes;

	private GoogleSignInOptions(Set<Scope> scopes) {
		this.scopes = Collections.unmodifiableSet(new LinkedHashSet<Scope>(scopes));
	}

	Set<Scope> getScopes() {
		return scopes;
	}

	public static final class Builder {

		private final Set<Scope> scopes = new LinkedHashSet<Scope>();

		public Builder(GoogleSignInOptions options) {
			scopes.addAll(options.scopes);
		}

		public Builder requestScopes(Scope scope, Scope... scopes) {
			this.scopes.add(scope);
			Collections.addAll(this.scopes, scopes);
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions(scopes);
		}
	}
}
