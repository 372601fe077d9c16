package com.pelrera.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrera.server.StandInServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Card tables from the home: a second player ("bob") plays through the stand-in's HTTP routes. */
@RunWith(RobolectricTestRunner.class)
public class CardTableAreaTest {
    private final StandInServer server = new StandInServer();
    private MainActivity activity;
    private String bob;

    @Before
    public void start() throws Exception {
        server.start();
        activity = Start.launch(server).get();
        Start.register(activity, "ana");
        bob = http(null, "/api/auth/register", new JSONObject().put("username", "bob").put("password", "secreto123")).optString("session");
    }

    @After
    public void stop() { server.close(); }

    @Test
    public void createdTableTakesASeatAndPlaysAnAllInToAResultThenReplaysIt() throws Exception {
        String roomId = createTable("Mesa de Ana", "", "");
        assertEquals("Mesa de Ana", ((TextView) Start.find(activity, "area.title")).getText().toString());
        assertTrue(table().getContentDescription().toString().startsWith("Mesa Mesa de Ana. Esperando jugadores."));
        bobSits(roomId, 500);
        sit(0, "100");
        Start.await(() -> Start.find(activity, "cards.action.all-in") != null);
        assertTrue(Start.find(activity, "cards.action.check") != null && Start.find(activity, "cards.action.call") == null);
        Start.find(activity, "cards.action.all-in").performClick();
        Start.await(() -> Start.find(activity, "cards.action.all-in") == null);
        bobActs(roomId, "call");
        refresh(() -> description().contains(", 200 fichas.") && description().contains(", 0 fichas."));
        // The hand is in the table's history and replays.
        Start.find(activity, "cards.options").performClick();
        tap(ShadowDialog.getLatestDialog(), "sheet.action.1");
        Start.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        View title = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewWithTag("replay.title");
        assertEquals("Mano 1", ((TextView) title).getText().toString());
    }

    @Test
    public void afterFoldingTheCardsCanBeShownAndChipHistoryAndRebuyFollowTheTable() throws Exception {
        String roomId = createTable("Mesa", "", "");
        bobSits(roomId, 500);
        sit(0, "100");
        Start.await(() -> Start.find(activity, "cards.action.fold") != null);
        assertEquals("NOT_YOUR_TURN", bobActs(roomId, "check").optString("code"));
        Start.find(activity, "cards.action.fold").performClick();
        Start.await(() -> Start.find(activity, "cards.action.show") != null);
        Start.find(activity, "cards.action.show").performClick();
        Start.await(() -> Start.find(activity, "cards.action.show") == null);
        // The own name plate opens the personal chip history.
        table().performAccessibilityAction(android.R.attr.permission, null);
        Start.await(() -> message().startsWith("Mano 1 · 100 fichas → 100 fichas"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        Start.find(activity, "cards.buy").performClick();
        AlertDialog buy = latest();
        buy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(text(buy).contains("Escribe cuántas fichas añades."));
        field(buy, "cards.buy.amount").setText("50");
        buy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.await(() -> !buy.isShowing());
        refresh(() -> description().contains("ana, 150 fichas."));
    }

    @Test
    public void privateTableAsksForItsPinAndTheCreatorDeletesIt() throws Exception {
        String roomId = createTable("Privada", "4321", "");
        Start.find(activity, "area.back").performClick();
        Start.find(activity, "home.entry.cards").performClick();
        Start.await(() -> Start.find(activity, "cards.room." + roomId) != null);
        Start.find(activity, "cards.room." + roomId).performClick();
        Start.await(() -> Start.find(activity, "cards.table") != null);
        table().performAccessibilityAction(16842752 + 2, null);
        AlertDialog seat = latest();
        field(seat, "cards.seat.amount").setText("100");
        seat.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.await(() -> ShadowAlertDialog.getLatestAlertDialog() != seat);
        AlertDialog pin = latest();
        field(pin, "table.pin.entry").setText("4321");
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        refresh(() -> description().contains("ana, 100 fichas."));
        Start.find(activity, "cards.options").performClick();
        tap(ShadowDialog.getLatestDialog(), "sheet.action.4");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.await(() -> Start.find(activity, "cards.create") != null && Start.find(activity, "cards.room." + roomId) == null
                && text(activity.getWindow().getDecorView()).contains("Todavía no hay mesas de cartas."));
    }

    @Test
    public void aBuyInAboveTheTableMaximumIsRefused() throws Exception {
        createTable("Con tope", "", "200");
        sit(0, "300");
        refresh(() -> "La entrada debe estar entre el mínimo y el máximo de la mesa.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(description().endsWith("Esperando jugadores. "));
    }

    // ---- helpers ----

    /** Opens the card lobby from the home and creates a table through its form; returns its id. */
    private String createTable(String name, String pin, String maximum) throws Exception {
        Start.find(activity, "home.entry.cards").performClick();
        Start.await(() -> Start.find(activity, "cards.create") != null);
        Start.find(activity, "cards.create").performClick();
        AlertDialog form = latest();
        field(form, "table.create.name.value").setText(name);
        field(form, "table.create.tablePin.value").setText(pin);
        field(form, "table.create.configuredMaxBuyIn.value").setText(maximum);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.await(() -> Start.find(activity, "cards.table") != null && table().getContentDescription() != null);
        return http(bob, "/api/game/state", null).optJSONArray("rooms").optJSONObject(0).optString("id");
    }

    /** Takes the seat through the table's accessibility action and the amount dialog. */
    private void sit(int seat, String amount) throws Exception {
        table().performAccessibilityAction(16842752 + seat, null);
        AlertDialog dialog = latest();
        field(dialog, "cards.seat.amount").setText(amount);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void bobSits(String roomId, long buyIn) throws Exception {
        http(bob, "/api/game/seat", new JSONObject().put("roomId", roomId).put("seat", 1).put("buyIn", buyIn).put("requestId", UUID.randomUUID().toString()));
    }

    private JSONObject bobActs(String roomId, String type) throws Exception {
        JSONObject room = http(bob, "/api/game/state", null).optJSONObject("room");
        return http(bob, "/api/game/action", new JSONObject().put("roomId", roomId).put("type", type).put("handNumber", room.optLong("handNumber"))
                .put("version", room.optLong("version")).put("requestId", UUID.randomUUID().toString()));
    }

    /** Lets the table's 2 s refresh run until the screen shows what is expected. */
    private void refresh(java.util.function.BooleanSupplier done) throws Exception {
        for (int round = 0; round < 10 && !done.getAsBoolean(); round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Start.await(() -> true);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Start.await(done);
    }

    /** The newest dialog once its show listener has run (it binds the buttons that keep it open). */
    private static AlertDialog latest() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private TableView table() { return (TableView) Start.find(activity, "cards.table"); }
    private String description() { return String.valueOf(table().getContentDescription()); }
    private static String message() {
        AlertDialog dialog = latest();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }
    private static EditText field(Dialog dialog, String tag) { return dialog.getWindow().getDecorView().findViewWithTag(tag); }
    private static void tap(Dialog dialog, String tag) { dialog.getWindow().getDecorView().findViewWithTag(tag).performClick(); }
    private static String text(Dialog dialog) { return text(dialog.getWindow().getDecorView()); }

    private static String text(View view) {
        StringBuilder out = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        if (view instanceof android.view.ViewGroup)
            for (int index = 0; index < ((android.view.ViewGroup) view).getChildCount(); index++) out.append(text(((android.view.ViewGroup) view).getChildAt(index)));
        return out.toString();
    }

    private JSONObject http(String session, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.origin() + path).openConnection();
        if (session != null) connection.setRequestProperty("Authorization", "Bearer " + session);
        if (body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.toString().getBytes(UTF_8));
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), UTF_8));
        }
    }
}
