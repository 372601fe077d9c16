// Stand-in for Play services' GoogleApiAvailability: available when the device has a location provider
// other than the passive one.
package com.google.android.gms.common;

import android.content.Context;
import android.location.LocationManager;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() { return INSTANCE; }

	public int isGooglePlayServicesAvailable(Context context) {
		LocationManager manager = context.getSystemService(LocationManager.class);
		return manager != null && manager.getAllProviders().stream()
				.anyMatch(provider -> !LocationManager.PASSIVE_PROVIDER.equals(provider))
				? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
	}
}
