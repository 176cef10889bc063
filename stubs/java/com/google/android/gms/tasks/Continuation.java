// Stand-in for Google Play services tasks (in memory): work run after a task completes.
package com.google.android.gms.tasks;

public interface Continuation<TResult, TContinuationResult> {
	TContinuationResult then(Task<TResult> task) throws Exception;
}
