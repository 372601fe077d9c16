// Stand-in for Firebase's FirebaseMessagingService: a Service whose hooks receive new tokens and pushes.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Unlike Firebase's service, no incoming intent reaches these hooks here.
 */
public class FirebaseMessagingService extends Service {
	@Override public IBinder onBind(Intent intent) { return null; }

	public void onNewToken(String token) {}

	public void onMessageReceived(RemoteMessage message) {}
}
