// Stand-in for Play services' Granularity: fixes as fine as the granted permission allows.
package com.google.android.gms.location;

public final class Granularity {
	public static final int GRANULARITY_PERMISSION_LEVEL = 0;
}
