// Stand-in for Play services' FusedLocationProviderClient: hands each call on to
// android.location.LocationManager, using every provider but the passive one.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.CancellationSignal;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Executor;
import java.util.function.Supplier;

public class FusedLocationProviderClient {
	private final LocationManager manager;

	FusedLocationProviderClient(Context context) { manager = context.getSystemService(LocationManager.class); }

	public Task<Void> requestLocationUpdates(LocationRequest request, Executor executor, LocationCallback callback) {
		return settle(() -> {
			for (String provider : manager.getAllProviders())
				if (!LocationManager.PASSIVE_PROVIDER.equals(provider))
					manager.requestLocationUpdates(provider, request.intervalMillis, 0f, executor, callback.listener);
			return null;
		});
	}

	public Task<Void> removeLocationUpdates(LocationCallback callback) {
		return settle(() -> { manager.removeUpdates(callback.listener); return null; });
	}

	/** The newest last known fix of any provider, or null when none is younger than the request allows. */
	public Task<Location> getLastLocation(LastLocationRequest request) {
		return settle(() -> {
			Location newest = null;
			for (String provider : manager.getAllProviders()) {
				Location location = LocationManager.PASSIVE_PROVIDER.equals(provider) ? null : manager.getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getElapsedRealtimeNanos() > newest.getElapsedRealtimeNanos()))
					newest = location;
			}
			return newest == null || (SystemClock.elapsedRealtimeNanos() - newest.getElapsedRealtimeNanos())
					/ 1_000_000L > request.maxUpdateAgeMillis ? null : newest;
		});
	}

	/** High accuracy asks GPS, anything else the network provider; a timeout gives null. */
	public Task<Location> getCurrentLocation(CurrentLocationRequest request, CancellationSignal token) {
		TaskCompletionSource<Location> source = new TaskCompletionSource<>();
		// Asks one platform provider, picked by priority alone, where Play services fuses its
		// sources.
		manager.getCurrentLocation(request.priority == Priority.PRIORITY_HIGH_ACCURACY
						? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER,
				new android.location.LocationRequest.Builder(0).setDurationMillis(request.durationMillis).build(),
				token, Runnable::run, source::setResult);
		return source.getTask();
	}

	/**
	 * Runs the call at once on the caller's thread, so each task it returns is already complete,
	 * unlike Play services, whose tasks complete asynchronously.
	 */
	private static <T> Task<T> settle(Supplier<T> call) {
		TaskCompletionSource<T> source = new TaskCompletionSource<>();
		try { source.setResult(call.get()); } catch (RuntimeException failure) { source.setException(failure); }
		return source.getTask();
	}
}
