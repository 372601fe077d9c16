/*
 * Robolectric tests that drive MainActivity's chess screens against a StandInServer running in the
 * same process. Before each test the server starts with table seating enabled, the activity
 * launches and the local user registers. A Rival is also created: a second registered account that
 * calls the HTTP API directly to create, join, move, chat or resign. Each test then taps views by
 * tag or by exact visible text and polls with until(). until() idles the main looper until the
 * screen shows the expected text or 30 seconds of real time pass. The view lookups go through
 * roots(), which searches showing dialogs from newest to oldest and then the activity window, so a
 * view inside a dialog is found before one behind it.
 */
package com.pelrera.app;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrera.server.StandInServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Chess from the home: lobby and preview, create, seat, play, spectate, chat, chips and history. */
@RunWith(RobolectricTestRunner.class)
public class ChessAreaTest {
    /**
     * A fresh server for each test instance. start() starts it and stop() stops it, and http()
     * builds every URL from its origin().
     */
    private final StandInServer server = new StandInServer();
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // The server must be running before Start.launch, which is handed the server, and before
        // the rival registers through http().
        server.start();
        server.enableTableSeating();
        activity = Start.launch(server).get();
        Start.register(activity, "ana");
        // The rival field is declared among the helpers. It is assigned here, after the local user
        // registers, so every test starts with one second player that has its own session.
        rival = new Rival("beto");
    }

    @After
    public void stop() { Start.stop(server); }

    @Test
    public void createdPrivateTableIsPlayedMoveByMoveWithTheClockUntilResigning() throws Exception {
        // Voice is switched on for this table only. The RECORD_AUDIO grant goes through the shadow
        // application before the table opens, so the microphone control can become enabled without
        // a permission dialog.
        server.enableTableVoice();
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        create("Mesa de Ana", "1234");
        // Creating the table takes the entry out of the balance and into the pot: the pot shows 20
        // and the balance 980. Once the rival joins, the pot shows 40.
        until(() -> shows("Esperando rival") && shows("Bote · 20 fichas") && shows("Saldo · 980 fichas"));
        String room = room();
        // The table was created with PIN 1234, so the rival must unlock it before the join request
        // that seats them as black.
        rival.post("/api/table-pin/unlock", new JSONObject().put("game", "chess").put("roomId", room).put("pin", "1234"));
        rival.post("/api/chess/join", new JSONObject().put("roomId", room).put("color", "b"));
        until(() -> shows("Tu turno") && shows("Bote · 40 fichas") && shows("beto"));
        assertTrue(view("chess.voice.mic").isShown() && view("chess.voice.speaker").isShown());
        until(() -> view("chess.voice.mic").isEnabled());
        tap("chess.voice.mic");
        // The microphone state is read from the content description, not the text, because the
        // control carries no visible label.
        until(() -> String.valueOf(view("chess.voice.mic").getContentDescription()).startsWith("Micrófono activo"));
        tap("chess.square.e2");
        tap("chess.square.e4");
        // "Últimas" keeps the latest moves numbered by move pair. Black's reply later appears
        // after white's as "1… e7–e5".
        until(() -> shows("Turno de negras") && text("chess.recent").equals("Últimas · 1. e2–e4"));
        rival.post("/api/chess/move", new JSONObject().put("roomId", room).put("from", "e7").put("to", "e5"));
        until(() -> shows("Tu turno") && text("chess.recent").equals("Últimas · 1. e2–e4   1… e7–e5"));
        // Each clock must read either the untouched 5:00 or any 4:mm value, so both clocks started
        // at five minutes and neither has yet lost a whole minute.
        assertTrue(text("chess.clock.w").matches("4:[0-5][0-9]|5:00") && text("chess.clock.b").matches("4:[0-5][0-9]|5:00"));
        tap("chess.square.d1");
        tap("chess.square.h5");
        until(() -> shows("Turno de negras"));
        rival.post("/api/chess/move", new JSONObject().put("roomId", room).put("from", "b8").put("to", "c6"));
        // The test waits for the resign control as well as the turn, because tapText fails if the
        // label is not yet on screen.
        until(() -> shows("Rendirme") && shows("Tu turno"));
        tapText("Rendirme");
        tapText("Confirmar");
        // White resigned, so black wins and the pot goes to the rival. The local balance stays at
        // 980 and the pot label disappears.
        until(() -> shows("Victoria de negras") && shows("Saldo · 980 fichas") && !shows("Bote · 40 fichas"));
    }

    @Test
    public void lobbyListsTablesAndItsPreviewLeadsToTheDelayedSpectatorView() throws Exception {
        // The rival creates and occupies the table; the id comes from the create response's table
        // object.
        String room = rival.post("/api/chess/create", new JSONObject().put("name", "Mesa de Beto").put("stake", 50))
                .getJSONObject("table").getString("id");
        new Rival("carla").post("/api/chess/join", new JSONObject().put("roomId", room));
        rival.post("/api/chess/move", new JSONObject().put("roomId", room).put("from", "e2").put("to", "e4"));
        tap("home.entry.chess");
        // tapText compares a view's whole text, so the lobby row is matched by name and entry
        // joined with a newline, exactly as one TextView shows it.
        tapText("Mesa de Beto\nEntrada · 10 fichas");
        // The preview announces the spectator delay through its content description, which is
        // polled until it matches.
        until(() -> "Tablero de ajedrez. 60 s de retraso".contentEquals(view("chess.preview").getContentDescription()));
        tap("chess.watch");
        // After the watch tap, the delayed board must show the rival's e2–e4 as a white pawn on
        // e4, read from that square's content description.
        until(() -> text("chess.spectator.delay").equals("60 s de retraso")
                && String.valueOf(view("chess.square.e4").getContentDescription()).equals("e4 · peón blanco"));
        // A spectator gets no resign control, and the table chat is GONE rather than merely
        // hidden.
        assertTrue(!shows("Rendirme") && view("chess.chat").getVisibility() == View.GONE);
    }

    @Test
    public void fullTableIsQueuedFromTheSpectatorViewAndTheFreedSeatIsReachedFromTheHome() throws Exception {
        seatFreedWhileQueued();
        // The first back leaves the table screen and the activity back returns to the home. The
        // home lobby then reports the seat obtained from the queue.
        tap("chess.back");
        activity.onBackPressed();
        until(() -> text("home.lobby").contains("Tienes un asiento en Ajedrez."));
        tap("home.lobby");
        // Reopening from the home shows the table with both players and the balance after the
        // entry, 990.
        until(() -> shows("Mesa de Beto") && shows("ana") && shows("beto") && shows("Saldo · 990 fichas"));
    }

    @Test
    public void lobbySeatAsksThePinRefusesAWrongOneAndSeatsWithTheRightOne() throws Exception {
        // A PIN on creation makes the table private: the lobby row adds "· Privada" before the
        // newline.
        String room = rival.post("/api/chess/create", new JSONObject().put("name", "Privada de Beto").put("stake", 50)
                .put("tablePin", "4321")).getJSONObject("table").getString("id");
        tap("home.entry.chess");
        until(() -> shows("Privada de Beto · Privada\nEntrada · 10 fichas"));
        // Seat buttons are tagged by colour and room id, so this asks for the black seat of this
        // particular table.
        tap("chess.seat.b." + room);
        await("table.pin.entry");
        ((EditText) view("table.pin.entry")).setText("1111");
        tapText("Continuar");
        // A wrong PIN keeps the dialog open and puts the refusal on the entry field as its error,
        // rather than in a toast.
        until(() -> "El PIN no es correcto.".equals(String.valueOf(((EditText) view("table.pin.entry")).getError())));
        ((EditText) view("table.pin.entry")).setText("4321");
        tapText("Continuar");
        tapText("Confirmar");
        // Seated as black, the local user sees white to move. The entry of 10 comes off 1000,
        // giving 990.
        until(() -> shows("Privada de Beto") && shows("Turno de blancas") && shows("Saldo · 990 fichas") && shows("Bote · 20 fichas"));
    }

    @Test
    public void acceptedDrawSplitsThePotAndHistoryListsTheMatchWithItsMoves() throws Exception {
        // An empty PIN creates a public table, so the rival can join without an unlock request.
        create("Mesa de Ana", "");
        String room = room();
        rival.post("/api/chess/join", new JSONObject().put("roomId", room));
        tap("chess.square.e2");
        tap("chess.square.e4");
        until(() -> shows("Turno de negras"));
        rival.post("/api/chess/draw-offer", new JSONObject().put("roomId", room));
        tapText("Aceptar tablas");
        // Accepting the rival's draw offer ends the match as drawn, and the pot is shared out so
        // the balance reads 999.
        until(() -> shows("Partida terminada · Tablas") && shows("Saldo · 999 fichas"));
        tapText("Historial");
        tapText("Partida 1 · Partida terminada · Tablas");
        ListView matches = (ListView) view("chess.history.matches");
        // The history lists matches in a ListView, so the first row's click is delivered through
        // performItemClick rather than a view tap.
        matches.performItemClick(matches.getChildAt(0), 0, 0);
        until(() -> shows("1. e2 – e4"));
    }

    @Test
    public void tableChatMessageCanBeReportedAndItsAuthorBlocked() throws Exception {
        create("Mesa de Ana", "");
        String room = room();
        rival.post("/api/chess/join", new JSONObject().put("roomId", room));
        rival.post("/api/chess/chat", new JSONObject().put("roomId", room).put("text", "¡Suerte!"));
        ((EditText) view("chess.chat.draft")).setText("Igualmente");
        tap("chess.chat.send");
        until(() -> shows("¡Suerte!") && shows("Igualmente"));
        // Long-pressing the message bubble, not its inner text view, opens the message menu.
        bubble("¡Suerte!").performLongClick();
        until(() -> shows("Denunciar mensaje"));
        // Index 0 of the message menu reports the message. Index 0 of the next list chooses the
        // first report reason.
        shadowOf((AlertDialog) latest()).clickOnItem(0);
        until(() -> shows("Motivo de la denuncia"));
        shadowOf((AlertDialog) latest()).clickOnItem(0);
        tapText("Enviar");
        until(() -> "Denuncia recibida por moderación.".equals(ShadowToast.getTextOfLatestToast()));
        bubble("¡Suerte!").performLongClick();
        until(() -> shows("Bloquear jugador"));
        // Index 2 of the same menu blocks the author. Its confirmation dialog is accepted through
        // its positive button.
        shadowOf((AlertDialog) latest()).clickOnItem(2);
        until(() -> shows("Se ocultarán sus mensajes para ti y no podrán escucharse entre sí."));
        ((AlertDialog) latest()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Blocking hides the blocked author's messages but keeps the local user's own message.
        until(() -> !shows("¡Suerte!") && shows("Igualmente") && "Jugador bloqueado.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void agentShortOfPlayChipsFundsTheSeatThenSearchWaitsUntilARivalOfTheSameStakeSearches() throws Exception {
        // Logs in again over HTTP to get a session for the local user, whose id is needed to grant
        // the agent role.
        JSONObject ana = http(null, "/api/auth/login", new JSONObject().put("username", "ana").put("password", "secreto123"));
        String session = ana.getString("session"), club = rival.post("/api/union/applications", new JSONObject().put("name", "Club Beto"))
                .getJSONObject("club").getString("id");
        String request = http(session, "/api/union/membership-requests", new JSONObject().put("clubId", club).put("requestId", UUID.randomUUID()))
                .getJSONObject("receipt").getString("targetId");
        rival.post("/api/union/membership-requests/decision", new JSONObject().put("membershipRequestId", request).put("decision", "approve").put("expectedVersion", 1));
        rival.post("/api/union/club-tools/role", new JSONObject().put("clubId", club).put("targetUserId", ana.getJSONObject("user").getString("id"))
                .put("role", "agent").put("expectedVersion", 0));
        // Moving 4850 to the transfer balance leaves the play balance at 10, below the 20 the
        // table's entry needs.
        http(session, "/api/game/agent-wallets", new JSONObject().put("direction", "to-transfer").put("amount", 4850).put("clubId", club)
                .put("requestId", UUID.randomUUID()));
        create("Mesa de Ana", "");
        String room = room();
        // The table opens with only 10 chips of play balance.
        until(() -> shows("Saldo · 10 fichas") && shows("Buscar rival"));
        tapText("Buscar rival");
        // The first search finds the shortfall and offers to move the missing 10 chips from the
        // transfer balance: 10 + 10 = 20.
        until(() -> shows("Pasa 10 fichas de tu saldo para transferir al saldo de juego."));
        tapText("Confirmar");
        until(() -> shows("Saldo · 20 fichas"));
        tapText("Buscar rival");
        // With the balance covered, a second search asks for confirmation before matchmaking on
        // the same entry and clock.
        until(() -> shows("Te emparejaremos con un rival que elija la misma entrada y el mismo reloj."));
        tapText("Confirmar");
        until(() -> shows("Cancelar búsqueda") && shows("Ajedrez de ana"));
        // The rival's search for the same room completes the match. The search banner disappears
        // and the pot doubles to 40.
        rival.post("/api/chess/search", new JSONObject().put("roomId", room));
        until(() -> shows("Tu turno") && shows("beto") && shows("Bote · 40 fichas") && !shows("Cancelar búsqueda"));
    }

    @Test
    public void createFormChecksNameAndPinAndTheServerRefusesAStakeAboveTheBalance() throws Exception {
        tap("home.entry.chess");
        tap("chess.create");
        tapText("Crear");
        // Submitting an empty form puts the name error on the field. A two-digit PIN then raises
        // the PIN error.
        until(() -> "Escribe un nombre.".equals(error("table.create.name.value")));
        ((EditText) view("table.create.name.value")).setText("Mesa cara");
        ((EditText) view("table.create.tablePin.value")).setText("12");
        tapText("Crear");
        until(() -> "Introduce un PIN de cuatro dígitos.".equals(error("table.create.tablePin.value")));
        ((EditText) view("table.create.tablePin.value")).setText("");
        ((EditText) view("table.create.stake.value")).setText("5000");
        tapText("Crear");
        tapText("Aceptar reglas");
        until(() -> shows("No tienes fichas suficientes para la entrada."));
    }

    @Test
    public void standWhileWaitingIsConfirmedAndClosesTheTable() throws Exception {
        create("Mesa de Ana", "");
        until(() -> shows("Esperando rival"));
        tap("chess.stand-after-hand");
        // Standing before a rival arrives closes the table: the board squares go and the lobby's
        // create button returns.
        until(() -> view("chess.square.e2") == null && view("chess.create") != null);
    }

    @Test
    public void aSeatGivenByTheQueueTurnsTheDelayedViewIntoThePlayersTable() throws Exception {
        seatFreedWhileQueued();
        // When the queue grants the seat, the spectator screen turns into the player's table. The
        // entry is charged (990 left) and the resign control appears.
        until(() -> shows("Saldo · 990 fichas") && shows("Rendirme"));
        assertTrue(!view("chess.spectator.delay").isShown() && !shows("Cola"));
    }

    @Test
    public void backDuringAMatchSchedulesTheStandThatTakesEffectWhenTheMatchEnds() throws Exception {
        create("Mesa de Ana", "");
        String room = room();
        rival.post("/api/chess/join", new JSONObject().put("roomId", room));
        until(() -> shows("Tu turno"));
        // Back during a live match leaves the board but schedules the stand. The seat stays, so
        // the home still reports it.
        tap("chess.back");
        until(() -> view("chess.square.e2") == null);
        activity.onBackPressed();
        until(() -> text("home.lobby").contains("Tienes un asiento en Ajedrez."));
        // The scheduled stand takes effect only when the match ends, which here happens through
        // the rival's resignation.
        rival.post("/api/chess/resign", new JSONObject().put("roomId", room));
        until(() -> !text("home.lobby").contains("Tienes un asiento en Ajedrez."));
    }

    @Test
    public void queueSeatsInArrivalOrderAndTheLiveTopicTellsThePositionAndTheSeat() throws Exception {
        Rival carla = new Rival("carla");
        // The other waiting player queues before the local user, so the local user stands second.
        String room = queueAtAFullTable(carla, new Rival("dora"));
        until(() -> shows("Cola 2"));
        // When the seated opponent leaves, the first in line takes the seat and the local user
        // moves to position 1.
        leave(carla, room);
        until(() -> shows("Cola 1"));
        leave(rival, room);
        // When the table's creator leaves too, the local user is seated. A toast says so and the
        // queue label goes.
        until(() -> "Se liberó un asiento. Ya estás en la mesa.".equals(ShadowToast.getTextOfLatestToast()) && !shows("Cola 1"));
    }

    @Test
    public void lobbyCreatesTheTemporaryTable() throws Exception {
        tap("home.entry.chess");
        tap("chess.create.temporary");
        until(() -> shows("La mesa se comparte con los jugadores de la Unión. Caduca tras 30 minutos sin actividad."));
        ((EditText) view("table.create.name.value")).setText("Partida rápida");
        tapText("Crear");
        tapText("Aceptar reglas");
        until(() -> shows("Partida rápida") && view("chess.square.e2") != null);
        // The rival's table list confirms the server stored the table as temporary. It reads the
        // first entry, the only table created in this test.
        assertTrue(http(rival.session, "/api/chess/tables", null).getJSONArray("tables").getJSONObject(0).getBoolean("temporary"));
    }

    @Test
    public void delayedViewEndsWithItsMatchWhileTheNextOneStarts() throws Exception {
        String room = rival.post("/api/chess/create", new JSONObject().put("name", "Mesa de Beto").put("stake", 50))
                .getJSONObject("table").getString("id");
        Rival carla = new Rival("carla");
        carla.post("/api/chess/join", new JSONObject().put("roomId", room));
        rival.post("/api/chess/move", new JSONObject().put("roomId", room).put("from", "e2").put("to", "e4"));
        tap("home.entry.chess");
        tapText("Mesa de Beto\nEntrada · 10 fichas");
        tap("chess.watch");
        until(() -> text("chess.spectator.delay").equals("60 s de retraso"));
        // The old match ends and a new player takes the seat. The delayed view finishes its replay
        // while still showing the earlier position.
        leave(carla, room);
        new Rival("dora").post("/api/chess/join", new JSONObject().put("roomId", room));
        until(() -> text("chess.spectator.delay").equals("Reproducción terminada · 60 s de retraso")
                && String.valueOf(view("chess.square.e4").getContentDescription()).equals("e4 · peón blanco"));
        // Ending the replay must not be reported as a failed check of the delayed view.
        assertTrue(!shows("No se pudo comprobar la vista retrasada."));
    }

    // ---- helpers ----

    private Rival rival;

    /** A second player, talking to the stand-in over HTTP as the app would. */
    private final class Rival {
        /**
         * Bearer token from registration, sent with every request of this player.
         */
        final String session;
        Rival(String name) throws Exception {
            // Registration returns a session at once, so each Rival is ready for posts as soon as
            // it is built.
            session = http(null, "/api/auth/register", new JSONObject().put("username", name).put("password", "secreto123")).getString("session");
        }
        /**
         * Posts on behalf of this player, filling in the concurrency fields the chess endpoints
         * read. It first fetches the table named by the body's roomId and copies its current
         * version and matchId into the body.
         */
        JSONObject post(String path, JSONObject body) throws Exception {
            // A fresh requestId for every call, so two identical actions are not treated as one
            // repeated request.
            body.put("requestId", UUID.randomUUID().toString());
            // optString gives "" when the body has no roomId. The lookup then finds no table and
            // the body keeps only its requestId.
            JSONObject table = http(session, "/api/chess/table?roomId=" + body.optString("roomId"), null).optJSONObject("table");
            if (table != null) body.put("version", table.optLong("version")).put("matchId", table.opt("matchId"));
            return http(session, path, body);
        }
    }

    /**
     * Opens the create form from the home, fills name and PIN, accepts the rules, and returns once
     * the new table shows its name and board.
     */
    private void create(String name, String pin) throws Exception {
        tap("home.entry.chess");
        tap("chess.create");
        await("table.create.name.value");
        ((EditText) view("table.create.name.value")).setText(name);
        ((EditText) view("table.create.tablePin.value")).setText(pin);
        tapText("Crear");
        // The rules dialog opens only after the form is accepted, so the test waits for it before
        // tapping.
        until(() -> shows("Aceptar reglas"));
        tapText("Aceptar reglas");
        until(() -> shows(name) && view("chess.square.e2") != null);
    }

    /**
     * Uses the first table in the rival's list, so it suits only tests that have created exactly
     * one table.
     */
    private String room() throws Exception {
        return http(rival.session, "/api/chess/tables", null).getJSONArray("tables").getJSONObject(0).getString("id");
    }

    /**
     * A body switches the connection to POST through setDoOutput; without a body the request is a
     * GET.
     */
    private JSONObject http(String session, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.origin() + path).openConnection();
        if (session != null) connection.setRequestProperty("Authorization", "Bearer " + session);
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Statuses of 400 and above are read from the error stream, so refusals are parsed as JSON
        // like successful replies.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * String.valueOf turns a missing error into "null", so comparisons against a message fail
     * instead of throwing.
     */
    private String error(String tag) { return String.valueOf(((EditText) view(tag)).getError()); }

    /** The chat bubble holding the text: the long-press target. */
    private View bubble(String text) {
        ArrayList<View> found = new ArrayList<>();
        view("chess.chat.messages").findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // The matched view's grandparent is the bubble that takes the long press. This depends on
        // the chat row layout nesting the text two levels down.
        return (View) found.get(0).getParent().getParent();
    }

    private Dialog latest() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks from the newest shown dialog backwards and skips dismissed ones; returns null when
        // none is showing.
        for (int index = dialogs.size() - 1; index >= 0; index--) if (dialogs.get(index).isShowing()) return dialogs.get(index);
        return null;
    }

    /**
     * A missing view reads as "", which lets until() conditions poll views that have not appeared
     * yet.
     */
    private String text(String tag) { return view(tag) == null ? "" : ((TextView) view(tag)).getText().toString(); }

    private void tapText(String label) throws Exception {
        until(() -> shows(label));
        for (View root : roots()) {
            ArrayList<View> found = new ArrayList<>();
            root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
            // findViewsWithText matches substrings regardless of case, so only a shown view whose
            // whole text equals the label is clicked. Every match is cast to TextView.
            for (View view : found) if (view.isShown() && ((TextView) view).getText().toString().equals(label)) { view.performClick(); return; }
        }
        throw new AssertionError("No se ve «" + label + "».");
    }

    /**
     * Beto's table, full with opponent, and those waiting already in its queue; from the home Ana watches it and
     * joins the queue. Returns the table's id.
     */
    private String queueAtAFullTable(Rival opponent, Rival... waiting) throws Exception {
        // The rival creates the table and the opponent takes the second seat, so the table is full
        // before anyone queues.
        String room = rival.post("/api/chess/create", new JSONObject().put("name", "Mesa de Beto").put("stake", 50))
                .getJSONObject("table").getString("id");
        opponent.post("/api/chess/join", new JSONObject().put("roomId", room));
        // The waiting players join the seating queue in order, ahead of the local user.
        for (Rival queued : waiting) queued.post("/api/table-seating", new JSONObject().put("game", "chess").put("roomId", room));
        tap("home.entry.chess");
        tapText("Mesa de Beto\nEntrada · 10 fichas");
        tap("chess.watch");
        // From the spectator view, the queue button and its confirmation put the local user at the
        // back of the queue.
        tapText("Cola");
        tapText("Confirmar");
        return room;
    }

    /** Ana waits in the queue of Beto's full table ("Cola 1") until carla leaves it, freeing the seat. */
    private void seatFreedWhileQueued() throws Exception {
        // A single opponent and no one waiting ahead, so the local user is first in line.
        Rival carla = new Rival("carla");
        String room = queueAtAFullTable(carla);
        until(() -> shows("Cola 1"));
        leave(carla, room);
    }

    /** The player resigns the match and leaves the table, freeing the seat. */
    private static void leave(Rival player, String room) throws Exception {
        // Resigns first, so the player's match is over before leaving the seat.
        player.post("/api/chess/resign", new JSONObject().put("roomId", room));
        player.post("/api/chess/leave", new JSONObject().put("roomId", room));
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Showing dialogs are added newest first and the activity window last, so view() and
        // tapText prefer the topmost window.
        for (int index = dialogs.size() - 1; index >= 0; index--)
            if (dialogs.get(index).isShowing()) roots.add(dialogs.get(index).getWindow().getDecorView());
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    /**
     * Returns the first view with the tag in roots() order, or null when no window has it.
     */
    private View view(String tag) {
        for (View root : roots()) {
            View found = root.findViewWithTag(tag);
            if (found != null) return found;
        }
        return null;
    }

    private void await(String tag) throws Exception { until(() -> view(tag) != null); }

    /** Runs the main looper, its clock moving on (animations, the panel's pulse), until done holds. */
    private void until(BooleanSupplier done) throws Exception {
        // The deadline is 30 seconds of real time. Each round sleeps 20 ms, and each round
        // advances the looper's clock by 50 ms.
        for (long end = System.currentTimeMillis() + 30_000; ; Thread.sleep(20)) {
            // Idling for a duration also advances the scheduler's clock, so delayed posts and
            // animations progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Start.settle();
            View motion = view("chess.chip-motion");
            // The chip-motion view is drawn onto a 1×1 bitmap each round, so animation work done
            // in its draw pass keeps running even without a real screen.
            if (motion != null) motion.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) {
                // Before failing, prints the visible text of every window to show the screen's
                // last state.
                dump();
                throw new AssertionError("La pantalla no llegó al estado esperado.");
            }
        }
    }

    private void tap(String tag) throws Exception {
        await(tag);
        // The tag is looked up again after waiting. Between the two calls the tree may change, so
        // a view that disappears makes this call fail.
        view(tag).performClick();
    }

    private boolean shows(String text) {
        // Matches a substring of the concatenated text, so a label can be found inside a longer
        // text, or across the lines of adjacent views.
        for (View root : roots()) if (texts(root).contains(text)) return true;
        return false;
    }

    private static String texts(View view) {
        // A view that is INVISIBLE or GONE hides its whole subtree, so hidden text never counts as
        // shown.
        if (view.getVisibility() != View.VISIBLE) return "";
        // Each TextView's text is followed by a newline. A multi-line expectation can therefore
        // match one view's own line breaks or consecutive views.
        StringBuilder out = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) out.append(texts(((ViewGroup) view).getChildAt(index)));
        return out.toString();
    }

    private void dump() {
        for (View root : roots()) System.out.println("---\n" + texts(root));
    }
}
