// Stand-in for Google Play services tasks (in memory): a result that completes once; listeners run on the main looper.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the Play services Task, this is a concrete class with no isComplete() and no
 * cancellation.
 */
public class Task<TResult> {

	private final Object lock = new Object();
	private boolean complete;
	private TResult result;
	private Exception exception;
	private List<Runnable> waiting = new ArrayList<Runnable>();

	Task() {
	}

	public boolean isSuccessful() {
		synchronized (lock) {
			return complete && exception == null;
		}
	}

	public TResult getResult() {
		synchronized (lock) {
			if (!complete) {
				throw new IllegalStateException("Task is not yet complete");
			}
			if (exception != null) {
				throw new RuntimeExecutionException(exception);
			}
			return result;
		}
	}

	public Exception getException() {
		synchronized (lock) {
			return exception;
		}
	}

	public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
		whenComplete(new Runnable() {
			@Override
			public void run() {
				if (isSuccessful()) {
					listener.onSuccess(result);
				}
			}
		});
		return this;
	}

	/**
	 * The activity is ignored, so the listener stays registered after the activity stops, unlike
	 * the activity-scoped overload in Play services.
	 */
	public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
		return addOnSuccessListener(listener);
	}

	public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
		whenComplete(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(Task.this);
			}
		});
		return this;
	}

	/**
	 * As above, the activity is ignored and the listener is not removed when the activity stops.
	 */
	public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
		return addOnCompleteListener(listener);
	}

	public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
		whenComplete(new Runnable() {
			@Override
			public void run() {
				Exception e = getException();
				if (e != null) {
					listener.onFailure(e);
				}
			}
		});
		return this;
	}

	public <TContinuationResult> Task<TContinuationResult> continueWith(final Continuation<TResult, TContinuationResult> continuation) {
		final TaskCompletionSource<TContinuationResult> source = new TaskCompletionSource<TContinuationResult>();
		whenComplete(new Runnable() {
			@Override
			public void run() {
				try {
					source.setResult(continuation.then(Task.this));
				} catch (RuntimeExecutionException e) {
					// getResult() on a failed task inside then(): the new task fails with the original cause
					Throwable cause = e.getCause();
					source.setException(cause instanceof Exception ? (Exception) cause : e);
				} catch (Exception e) {
					source.setException(e);
				}
			}
		});
		return source.getTask();
	}

	boolean complete(TResult value, Exception error) {
		List<Runnable> toRun;
		synchronized (lock) {
			if (complete) {
				return false;
			}
			complete = true;
			result = value;
			exception = error;
			toRun = waiting;
			waiting = null;
		}
		for (Runnable r : toRun) {
			post(r);
		}
		return true;
	}

	private void whenComplete(Runnable r) {
		synchronized (lock) {
			if (!complete) {
				waiting.add(r);
				return;
			}
		}
		post(r);
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
