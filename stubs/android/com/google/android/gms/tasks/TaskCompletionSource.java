// Stand-in for Play services' TaskCompletionSource: settles the Task it hands out.
package com.google.android.gms.tasks;

public class TaskCompletionSource<T> {
	private final Task<T> task = new Task<>();

	public Task<T> getTask() { return task; }
	/**
	 * Settling twice overwrites here; Play services throws.
	 */
	public void setResult(T result) { task.settle(result, null); }
	public void setException(Exception failure) { task.settle(null, failure); }
}
