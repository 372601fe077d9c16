/*
 * Streams fused location fixes to live and a cached fix of up to 90 s to lastKnown, and runs at
 * most one cancellable high-accuracy current-location request whose result also goes to live. Each
 * start attempt blocks further attempts for 30 seconds until stop resets that. Listeners run on
 * the main looper and compare the stored callback, token or observation counter with the one they
 * captured, dropping results of a stopped or replaced request.
 */
package com.pelrera.app;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Granularity;
import com.google.android.gms.location.LastLocationRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;

import java.util.function.Consumer;

/**
 * Fused location updates through Google Play services, plus at most one
 * cancellable current-location request at a time.
 */
final class GoogleTableLocation {
	private static final long INTERVAL_MS = 750L;
	private static final long RETRY_MS = 30_000L;
	private static final long STARTUP_GRACE_MS = 1800L;
	private final Context context;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final Consumer<Location> live;
	private final Consumer<Location> lastKnown;
	private FusedLocationProviderClient client;
	private LocationCallback callback;
	private CancellationTokenSource current;
	/**
	 * Bumped by every start and stop; a last-location reply is delivered only if it still holds
	 * the value captured at start.
	 */
	private long observation;
	private long nextTry;
	private long startedAt;

	GoogleTableLocation(Context context, Consumer<Location> live,
						Consumer<Location> lastKnown) {
		this.context = context.getApplicationContext();
		this.live = live;
		this.lastKnown = lastKnown;
	}
	boolean receiving() { return callback != null; }
	/**
	 * Time left of the 1.8 s grace after registration: started 500 ms ago gives 1300, and past the
	 * grace or not receiving gives 0.
	 */
	long startupWaitMs() {
		return receiving() ? Math.max(0, startedAt + STARTUP_GRACE_MS
				- SystemClock.elapsedRealtime()) : 0;
	}

	void startIfAvailable() {
		long now = SystemClock.elapsedRealtime();
		if (receiving() || now < nextTry) return;
		nextTry = now + RETRY_MS;
		try {
			if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
					!= ConnectionResult.SUCCESS) return;
			FusedLocationProviderClient owned = LocationServices.getFusedLocationProviderClient(context);
			LocationCallback owner = new LocationCallback() {
				@Override public void onLocationResult(LocationResult result) {
					// Ignores deliveries to a callback that disconnect or a later start has
					// replaced.
					if (GoogleTableLocation.this.callback != this || result == null) return;
					for (Location location : result.getLocations()) live.accept(location);
				}
			};
			long id = ++observation;
			// Claimed before the asynchronous registration, so receiving() turns true at once and
			// the listener can tell whether this registration is still current.
			client = owned; callback = owner; startedAt = now;
			owned.requestLocationUpdates(
					new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, INTERVAL_MS)
							.setGranularity(Granularity.GRANULARITY_PERMISSION_LEVEL)
							.setMaxUpdateAgeMillis(0).build(), main::post, owner)
					.addOnCompleteListener(main::post, task -> {
						// A replaced registration that still succeeded is removed here as well; a
						// failed current one is torn down and retried only after 30 seconds.
						if (callback != owner) {
							if (task.isSuccessful()) remove(owned, owner);
						} else if (!task.isSuccessful()) { disconnect(); nextTry = SystemClock.elapsedRealtime() + RETRY_MS; }
					});
			owned.getLastLocation(new LastLocationRequest.Builder()
					.setGranularity(Granularity.GRANULARITY_PERMISSION_LEVEL).setMaxUpdateAgeMillis(90_000).build())
					.addOnSuccessListener(main::post, value -> {
						if (observation == id && value != null) lastKnown.accept(value);
					});
		} catch (RuntimeException e) { disconnect(); nextTry = SystemClock.elapsedRealtime() + RETRY_MS; }
	}

	void stop() {
		// Bumping observation discards a pending last-location reply, and nextTry is reset so the
		// next startIfAvailable runs immediately.
		observation++; cancelCurrent(); disconnect(); nextTry = 0;
	}

	boolean requestCurrent(long timeout, boolean fresh) {
		// A pending request is reported as true without starting another; a non-positive timeout
		// with none pending returns false.
		if (current != null || timeout <= 0) return current != null;
		CancellationTokenSource token = new CancellationTokenSource();
		try {
			if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
					!= ConnectionResult.SUCCESS) return false;
			FusedLocationProviderClient owner = client == null
					? LocationServices.getFusedLocationProviderClient(context) : client;
			// With fresh set, a cached fix up to 10 seconds old is allowed, otherwise max age 0
			// asks for a new fix; the request gives up after timeout ms.
			CurrentLocationRequest request = new CurrentLocationRequest.Builder()
					.setGranularity(Granularity.GRANULARITY_PERMISSION_LEVEL)
					.setPriority(Priority.PRIORITY_HIGH_ACCURACY)
					.setDurationMillis(timeout)
					.setMaxUpdateAgeMillis(fresh ? 10_000 : 0).build();
			current = token;
			owner.getCurrentLocation(request, token.getToken())
					.addOnCompleteListener(main::post, task -> {
						if (current == token) {
							current = null;
							if (task.isSuccessful() && task.getResult() != null)
								live.accept(task.getResult());
						}
					});
			return true;
		} catch (RuntimeException ignored) {
			if (current == token) cancelCurrent();
			return false;
		}
	}

	void cancelCurrent() {
		// The slot is cleared before cancelling, so the completion listener sees a different token
		// and drops whatever the cancelled task reports.
		CancellationTokenSource token = current; current = null;
		if (token != null) token.cancel();
	}

	private void disconnect() {
		LocationCallback owner = callback;
		FusedLocationProviderClient owned = client;
		callback = null; client = null;
		if (owner != null && owned != null) remove(owned, owner);
	}
	private void remove(FusedLocationProviderClient owned, LocationCallback owner) {
		try { owned.removeLocationUpdates(owner); } catch (RuntimeException ignored) {}
	}
}
