// Stand-in for Play services' Task: a result or failure that each listener gets on its executor once settled.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class Task<T> {
	private final List<Runnable> waiting = new ArrayList<>();
	private boolean settled;
	private T result;
	private Exception failure;

	Task() {}

	public synchronized boolean isSuccessful() { return settled && failure == null; }
	/**
	 * Returns the stored value even when unfinished or failed (null then), where Play services
	 * throws.
	 */
	public synchronized T getResult() { return result; }

	/** Without an executor the listener runs on the main thread. */
	public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
		return addOnCompleteListener(new Handler(Looper.getMainLooper())::post, listener);
	}
	public Task<T> addOnCompleteListener(Executor executor, OnCompleteListener<T> listener) {
		return when(executor, () -> listener.onComplete(this));
	}
	public Task<T> addOnSuccessListener(Executor executor, OnSuccessListener<? super T> listener) {
		return when(executor, () -> { if (isSuccessful()) listener.onSuccess(getResult()); });
	}

	synchronized void settle(T value, Exception error) {
		settled = true; result = value; failure = error;
		for (Runnable run : waiting) run.run();
		waiting.clear();
	}
	private synchronized Task<T> when(Executor executor, Runnable action) {
		if (settled) executor.execute(action); else waiting.add(() -> executor.execute(action));
		return this;
	}
}
