// Stand-in for Firebase's FirebaseMessaging: nothing connects here, so the token is the one set
// through setToken, or none.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseMessaging {
	private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
	private volatile String token;

	public static FirebaseMessaging getInstance() { return INSTANCE; }

	public void setAutoInitEnabled(boolean enable) {}

	/**
	 * Completes at once, with null before setToken; Firebase's fetches a registration token.
	 */
	public Task<String> getToken() {
		TaskCompletionSource<String> source = new TaskCompletionSource<>();
		source.setResult(token);
		return source.getTask();
	}

	/** Stand-in only: the token later getToken calls complete with. */
	public static void setToken(String value) { INSTANCE.token = value; }
}
