// Stand-in for Play services' CurrentLocationRequest: priority and duration of a one-shot request
// (granularity and maximum age are accepted and not applied).
package com.google.android.gms.location;

public final class CurrentLocationRequest {
	int priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY;
	long durationMillis = Long.MAX_VALUE;

	public static final class Builder {
		private final CurrentLocationRequest request = new CurrentLocationRequest();

		public Builder setGranularity(int granularity) { return this; }
		public Builder setPriority(int priority) { request.priority = priority; return this; }
		public Builder setDurationMillis(long durationMillis) { request.durationMillis = durationMillis; return this; }
		public Builder setMaxUpdateAgeMillis(long maxUpdateAgeMillis) { return this; }
		public CurrentLocationRequest build() { return request; }
	}
}
