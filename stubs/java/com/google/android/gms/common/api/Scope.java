// Stand-in for Google Play services (in memory): an OAuth scope, compared by its uri string.
package com.google.android.gms.common.api;

public final class Scope {

	private final String scopeUri;

	public Scope(String scopeUri) {
		if (scopeUri == null || scopeUri.trim().length() == 0) {
			throw new IllegalArgumentException("scopeUri must not be empty");
		}
		this.scopeUri = scopeUri;
	}

	public String getScopeUri() {
		return scopeUri;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Scope && ((Scope) o).scopeUri.equals(scopeUri);
	}

	@Override
	public int hashCode() {
		return scopeUri.hashCode();
	}

	@Override
	public String toString() {
		return scopeUri;
	}
}
