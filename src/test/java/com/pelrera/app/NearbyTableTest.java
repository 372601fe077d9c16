package com.pelrera.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import com.pelrera.server.StandInServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Nearby players at a card table: two seated players whose fixes lie a few metres apart are shown linked. */
@RunWith(RobolectricTestRunner.class)
public class NearbyTableTest {
    private final StandInServer server = new StandInServer();
    private MainActivity activity;

    @After
    public void stop() { Start.stop(server); }

    @Test
    public void twoSeatedPlayersLocatedCloseTogetherAreShownNearbyAtTheCardTable() throws Exception {
        server.start();
        // The location requirement is set before the activity is launched.
        server.requireTableLocation();
        activity = Start.launch(server).get();
        // Location permissions, location and the GPS provider are all enabled before the user
        // registers and sits, so fixes can be read.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = activity.getSystemService(LocationManager.class);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Start.register(activity, "ana");
        NoticesAreaTest.Player bob = new NoticesAreaTest.Player(server, "bob", true);
        Start.find(activity, "home.entry.cards").performClick();
        Start.await(() -> Start.find(activity, "cards.create") != null);
        Start.find(activity, "cards.create").performClick();
        AlertDialog form = latest();
        ((EditText) form.getWindow().getDecorView().findViewWithTag("table.create.name.value")).setText("Cerca");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.await(() -> table() != null && table().getContentDescription() != null);
        // The second player reads the id of the first room in its game state, which is the table
        // just created.
        String roomId = bob.get("/api/game/state").getJSONArray("rooms").getJSONObject(0).getString("id");
        bob.post("/api/game/seat", "roomId", roomId, "seat", 1, "buyIn", 500);
        bob.post("/api/table-location", "latitude", 23.1136, "longitude", -82.3666, "accuracy", 5, "recordedAt", System.currentTimeMillis());
        // The seat dialog is opened through an accessibility action on the table view.
        table().performAccessibilityAction(16842752, null);
        AlertDialog seat = latest();
        ((EditText) seat.getWindow().getDecorView().findViewWithTag("cards.seat.amount")).setText("100");
        seat.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Ana's phone reads a fix about 4 m north of Bob's; the 2 s pulse sends it and reads the seat's advisory.
        for (int round = 0; round < 30 && !description().contains("Jugadores cerca."); round++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(23.11364);
            fix.setLongitude(-82.3666);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            // The fix carries both a wall-clock time and an elapsed-realtime stamp taken now.
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Start.await(() -> true);
            Thread.sleep(50);
        }
        // Either order of the two names is accepted, and the second player's entry must also carry
        // the "close to another player" note.
        Start.await(() -> description().startsWith("Mesa Cerca. Jugadores cerca.")
                && description().matches(".*(ana y bob|bob y ana): cerca · 4 metros.*") && description().matches(".*bob, [^.]*, Cerca de otro jugador\\..*"));
        // The drawn table links the two seats with their distance.
        StringBuilder drawn = new StringBuilder("|");
        // The view is measured and laid out at a fixed 1080×1600 before drawing, so the drawing
        // does not depend on the activity's window.
        table().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        table().layout(0, 0, 1080, 1600);
        // The anonymous Canvas records every drawText string between '|' marks, so "|4 m|" matches
        // only a whole label.
        table().draw(new Canvas(Bitmap.createBitmap(1080, 1600, Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) { drawn.append(text).append('|'); }
        });
        assertTrue(drawn.toString(), drawn.toString().contains("|4 m|"));
    }

    /**
     * The main looper is idled first so a dialog opened by the previous click is shown before the
     * latest one is read.
     */
    private static AlertDialog latest() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String description() { return String.valueOf(table().getContentDescription()); }
    /**
     * The table view is looked up anew on every call rather than cached.
     */
    private TableView table() { return (TableView) Start.find(activity, "cards.table"); }
}
