package com.pelrera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrera.server.StandInServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DominoAreaTest {
    private final StandInServer server = new StandInServer();
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        server.start();
        activity = Start.launch(server).get();
        Start.register(activity, "domino1");
    }

    @After
    public void stop() { server.close(); }

    private View shown(String tag) { return Start.find(activity, tag); }

    private String text(String tag) { return String.valueOf(((TextView) shown(tag)).getText()); }

    @Test
    public void choosesASeatAtARivalsTableFromTheLobbyAndAnswersTheRivalsOpening() throws Exception {
        Rival rival = new Rival(server, "rival1");
        String room = rival.post("create", new JSONObject().put("stake", 10).put("capacity", 2)).getJSONObject("table").getString("id");
        rival.post("join", new JSONObject().put("roomId", room));
        shown("home.entry.domino").performClick();
        Start.await(() -> shown("lobby.domino.join." + room) != null && shown("lobby.domino.join." + room).isEnabled());
        assertEquals("Mesa de rival1", text("lobby.domino.name." + room));
        shown("lobby.domino.join." + room).performClick();
        AlertDialog seats = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Asiento 2", seats.getListView().getAdapter().getItem(0).toString());
        seats.getListView().performItemClick(null, 0, 0);
        Start.await(() -> shown("domino.new") != null && shown("domino.new").isShown());
        assertEquals("Empezar", text("domino.new"));
        // The button acts once the seat's own flow has settled; a repeated tap sends nothing more.
        until(() -> { shown("domino.new").performClick();
            return ((ViewGroup) shown("domino.rack")).getChildCount() == 10 && text("domino.status").equals("Sale rival1"); });
        assertTrue(String.valueOf(shown("domino.board").getContentDescription()).contains("Turno de rival1"));
        // The rival opens with a tile sharing a pip with the user's rack, then the user answers on the board.
        ViewGroup rack = (ViewGroup) shown("domino.rack");
        StringBuilder mine = new StringBuilder();
        for (int i = 0; i < rack.getChildCount(); i++) mine.append(String.valueOf(rack.getChildAt(i).getTag()).replace("domino.hand.", " "));
        JSONArray hand = rival.call("GET", "/api/domino/table?roomId=" + room, null, rival.session).getJSONObject("table").getJSONArray("hand");
        JSONObject opening = null;
        for (int i = 0; opening == null; i++)
            if (mine.indexOf("" + hand.getJSONObject(i).getInt("first")) >= 0 || mine.indexOf("" + hand.getJSONObject(i).getInt("second")) >= 0) opening = hand.getJSONObject(i);
        rival.post("play", new JSONObject(opening.toString()).put("roomId", room).put("end", 0));
        View[] playable = {null};
        until(() -> { for (int i = 0; i < rack.getChildCount(); i++) if (rack.getChildAt(i).isClickable()) playable[0] = rack.getChildAt(i);
            return playable[0] != null && String.valueOf(shown("domino.board").getContentDescription()).contains("Cadena de 1 fichas. Extremos"); });
        playable[0].performClick();
        shown("domino.board").performAccessibilityAction(16971089, null); // a tile fitting both ends goes to end 0
        until(() -> String.valueOf(shown("domino.board").getContentDescription()).contains("Cadena de 2 fichas"));
    }

    @Test
    public void playsATileInTheLocalGameAgainstBotsFromTheHome() throws Exception {
        shown("home.entry.domino.bots").performClick();
        ViewGroup rack = (ViewGroup) shown("domino.rack");
        View[] playable = {null};
        until(() -> { for (int i = 0; i < rack.getChildCount(); i++) if (rack.getChildAt(i).isClickable()) playable[0] = rack.getChildAt(i);
            return playable[0] != null; });
        Object tile = playable[0].getTag();
        playable[0].performClick();
        shown("domino.board").performAccessibilityAction(16971089, null); // a tile fitting both ends goes to end 0
        until(() -> rack.findViewWithTag(tile) == null);
    }

    private void until(BooleanSupplier done) throws Exception {
        boolean reached = play(done, 8000); // the message is read after the wait, not before it
        assertTrue(text("domino.status") + " · " + shown("domino.board").getContentDescription(), reached);
    }

    /** Runs the main looper with its clock moving and draws the screen (the deal runs in onDraw) until done or the time is spent. */
    private boolean play(BooleanSupplier done, long millis) throws Exception {
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            View screen = activity.getWindow().getDecorView();
            screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 480, 800);
            screen.draw(canvas);
            if (done.getAsBoolean()) return true;
        }
        return false;
    }

    /** A second player, driven straight against the stand-in server. */
    static final class Rival {
        final String origin, session;

        Rival(StandInServer server, String name) throws Exception {
            origin = server.origin();
            session = call("POST", "/api/auth/register", new JSONObject().put("username", name).put("password", "secreto123"), null)
                    .getString("session");
        }

        JSONObject post(String action, JSONObject body) throws Exception {
            return call("POST", "/api/domino/" + action, body.put("requestId", UUID.randomUUID().toString()), session);
        }

        private JSONObject call(String method, String path, JSONObject body, String token) throws Exception {
            HttpURLConnection http = (HttpURLConnection) new URL(origin + path).openConnection();
            http.setRequestMethod(method);
            if (token != null) http.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                http.setDoOutput(true);
                http.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }
}
