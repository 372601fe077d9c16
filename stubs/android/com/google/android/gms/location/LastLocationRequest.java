// Stand-in for Play services' LastLocationRequest: how old a last known fix may be (granularity is
// accepted and not applied).
package com.google.android.gms.location;

public final class LastLocationRequest {
	long maxUpdateAgeMillis = Long.MAX_VALUE;

	public static final class Builder {
		private final LastLocationRequest request = new LastLocationRequest();

		public Builder setGranularity(int granularity) { return this; }
		public Builder setMaxUpdateAgeMillis(long maxUpdateAgeMillis) { request.maxUpdateAgeMillis = maxUpdateAgeMillis; return this; }
		public LastLocationRequest build() { return request; }
	}
}
