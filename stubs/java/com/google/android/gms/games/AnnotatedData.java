// Stand-in for Google Play Games services (in memory): a loaded value plus whether it is stale.
package com.google.android.gms.games;

public class AnnotatedData<T> {

	private final T data;
	private final boolean stale;

	public AnnotatedData(T data, boolean stale) {
		this.data = data;
		this.stale = stale;
	}

	public T get() {
		return data;
	}

	public boolean isStale() {
		return stale;
	}
}
