// Stand-in for Play services' LocationCallback: receives the fixes of the updates it is registered for,
// through the platform listener the client registers for it.
package com.google.android.gms.location;

import android.location.LocationListener;

import java.util.List;

public abstract class LocationCallback {
	final LocationListener listener = location -> onLocationResult(new LocationResult(List.of(location)));

	public void onLocationResult(LocationResult result) {}
}
