// Stand-in for Play services' LocationRequest: the interval of an update request (granularity and
// maximum age are accepted and not applied).
package com.google.android.gms.location;

public final class LocationRequest {
	long intervalMillis;

	public static final class Builder {
		private final LocationRequest request = new LocationRequest();

		/**
		 * Priority is dropped here; Play services keeps it.
		 */
		public Builder(int priority, long intervalMillis) { request.intervalMillis = intervalMillis; }
		public Builder setGranularity(int granularity) { return this; }
		public Builder setMaxUpdateAgeMillis(long maxUpdateAgeMillis) { return this; }
		public LocationRequest build() { return request; }
	}
}
