/*
 * Checks GoogleTableLocation against Robolectric's shadowed LocationManager. Fixes simulated after
 * startIfAvailable reach the first constructor callback, and stop cuts that flow. requestCurrent
 * still answers after stop. Each simulated fix is followed by idling the main looper so that
 * queued deliveries run before the assertions read them.
 */
package com.pelrera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class GoogleTableLocationTest {
    private static Location fix(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        return location;
    }

    @Test
    public void deliversUpdatesUntilStoppedAndAnswersCurrentRequests() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowLocationManager manager = shadowOf(context.getSystemService(LocationManager.class));
        List<Location> live = new ArrayList<>();
        // The second callback does nothing; only what lands in live is checked.
        GoogleTableLocation google = new GoogleTableLocation(context, live::add, location -> { });
        google.startIfAvailable();
        manager.simulateLocation(fix(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(google.receiving());
        google.stop();
        manager.simulateLocation(fix(2));
        shadowOf(Looper.getMainLooper()).idle();
        // The latitude 2 fix came after stop, so live still holds only the first fix.
        assertEquals(1, live.size());
        // The current request is expected to succeed and to hand the latest fix, latitude 2, to
        // the same live callback as its second entry.
        assertTrue(google.requestCurrent(5000, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, live.get(1).getLatitude(), 0);
    }
}
