// Stand-in for Firebase's FirebaseOptions: the configuration read from the app's string resources.
package com.google.firebase;

import android.content.Context;
import android.text.TextUtils;

public final class FirebaseOptions {
	/**
	 * Firebase's class also reads the database URL and storage bucket and has getters; this stub
	 * has neither.
	 */
	private final String applicationId, gcmSenderId, projectId, apiKey;

	private FirebaseOptions(String applicationId, String gcmSenderId, String projectId, String apiKey) {
		this.applicationId = applicationId; this.gcmSenderId = gcmSenderId; this.projectId = projectId; this.apiKey = apiKey;
	}

	/** Null when the app has no google_app_id string. */
	public static FirebaseOptions fromResource(Context context) {
		String applicationId = string(context, "google_app_id");
		return TextUtils.isEmpty(applicationId) ? null : new FirebaseOptions(applicationId,
				string(context, "gcm_defaultSenderId"), string(context, "project_id"), string(context, "google_api_key"));
	}

	private static String string(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return id == 0 ? null : context.getString(id);
	}
}
