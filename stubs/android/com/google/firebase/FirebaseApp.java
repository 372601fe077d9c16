// Stand-in for Firebase's FirebaseApp: the default app, present once initialised with options.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
	private static FirebaseApp instance;

	private FirebaseApp() {}

	public static synchronized FirebaseApp getInstance() {
		if (instance == null) throw new IllegalStateException("Default FirebaseApp is not initialized");
		return instance;
	}

	/**
	 * Ignores context and options, which Firebase keeps for getOptions.
	 */
	public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
		if (instance != null) throw new IllegalStateException("Default FirebaseApp already exists");
		return instance = new FirebaseApp();
	}
}
