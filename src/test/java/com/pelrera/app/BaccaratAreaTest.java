/*
 * Runs the baccarat area of MainActivity under Robolectric against a local server and checks each
 * UI flow by reading the table back through the server's own API. Each test starts with a fresh
 * server and a registered user who has opened the baccarat lobby. A second session, created over
 * HTTP, plays the other seat. UI actions go through the tap and tagged helpers and the dialog
 * helpers, which wait until a view is shown and enabled; the second player's moves go straight to
 * /api/baccarat/action through play and call. room() reads the table named by roomId, so roomId
 * must be set before it is used.
 */
package com.pelrera.app;

import static com.pelrera.app.CasinoAreaTest.shown;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrera.server.StandInServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BaccaratAreaTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own server and
     * no table state carries over.
     */
    private final StandInServer server = new StandInServer();
    private MainActivity activity;
    /**
     * create, table or the test itself sets roomId, and room, play and the lobby lookups read it;
     * other holds the second user's session token.
     */
    private String roomId, other;

    @Before
    public void start() throws Exception {
        server.start();
        // Seating is enabled before the activity launches, so the app's first reads from the
        // server already see it.
        server.enableTableSeating();
        activity = Start.launch(server).get();
        Start.register(activity, "banca1");
        Start.find(activity, "home.entry.baccarat").performClick();
        // Waiting for the empty-lobby text makes sure the lobby has loaded before any test acts on
        // it.
        Start.await(() -> shown(activity, "No hay mesas de Bacará") != null);
        // The second user registers over HTTP, not through the UI, so the activity stays signed in
        // as the first user.
        other = session("punto1");
    }

    @After
    public void stop() {
        Start.stop(server);
    }

    @Test
    public void bankOffersTheOtherCoversAndTheCardsDecideTheResult() throws Exception {
        createAndSit("");
        // expectedVersion comes from a fresh room() read, so the join matches the table's current
        // version.
        call(other, "POST", "/api/baccarat/join", new JSONObject().put("requestId", UUID.randomUUID()).put("roomId", roomId)
                .put("expectedVersion", room().getLong("version")).put("seat", "auto"));
        server.dealBaccarat(2, 4, 3, 5); // Banca 5, Punto 9: a bank win would wait for the bank's decision on its prize
        tap("Proponer apuesta");
        server.loseNextAnswer("/api/baccarat/action"); // the offer is made but its answer is lost: the same request is sent again
        tap("Proponer apuesta");
        // Retrying must deliver the offer, and the wait needs both the coverage phase and the
        // retry button gone, so the retry prompt has closed.
        tap("Reintentar el mismo envío");
        Start.await(() -> "coverage".equals(room().optString("phase")) && shown(activity, "Reintentar el mismo envío") == null);
        // The second player covers exactly the offered units, read from the round the server
        // holds.
        play("cover", room().getJSONObject("round").getLong("offeredUnits"));
        tap("Brindar carta");
        Start.await(() -> "point-choice".equals(room().optString("phase")));
        // Sent without units, since play adds units only when it is given some.
        play("point-stand", null);
        tap("No pedir y resolver");
        tap("Ver resultado");
        JSONObject result = room().getJSONObject("round").getJSONObject("result");
        // shown with two texts accepts either a win or a tie headline, because the test checks the
        // totals, not the winner.
        TextView detail = shown(activity, "Gana ", "Empate");
        assertNotNull(detail);
        String totals = "Banca " + result.getInt("bankTotal") + " · Punto " + result.getInt("pointTotal");
        // The detail's second line must show the server's totals: for instance, bankTotal 5 and
        // pointTotal 9 give "Banca 5 · Punto 9".
        assertEquals(totals, detail.getText().toString().split("\n")[1]);
        tagged("baccarat.result.latest").performClick(); // the last result, as the server keeps it
        // The latest-result view must show a finished or tie header, then a blank line, then the
        // same totals string.
        Start.await(() -> shown(activity, "Partida terminada\n\n" + totals, "Empate\n\n" + totals) != null);
    }

    @Test
    public void bankKeepsItsPrizeOffersItNextHandAndCollectsTheNextOne() throws Exception {
        createAndSit("");
        call(other, "POST", "/api/baccarat/join", new JSONObject().put("requestId", UUID.randomUUID()).put("roomId", roomId)
                .put("expectedVersion", room().getLong("version")).put("seat", "auto"));
        server.dealBaccarat(4, 2, 5, 3, 4, 2, 5, 3); // two hands: Banca 9, Punto 5
        tap("Proponer apuesta");
        tap("Proponer apuesta");
        Start.await(() -> "coverage".equals(room().optString("phase")));
        play("cover", 1L);
        tap("Virarse y resolver");
        tap("Dejarlo todo");
        Start.await(() -> "bank-offer".equals(room().optString("phase")) && "carried".equals(room().optJSONObject("bankPrize").optString("state")));
        // kept is the gross prize that the next offer has to include.
        long kept = room().getJSONObject("bankPrize").getLong("grossUnits");
        tap("Proponer apuesta");
        tap("Proponer apuesta"); // the kept prize goes into the offer
        // carriedOfferUnits equal to kept shows that the whole kept prize went into the new offer.
        Start.await(() -> "coverage".equals(room().optString("phase")) && room().optJSONObject("round").optLong("carriedOfferUnits") == kept);
        play("cover", 1L);
        tap("Virarse y resolver");
        Start.await(() -> room().optJSONObject("bankPrize") != null);
        // before and won are read before collecting, so the final wait can check that seat 0
        // gained exactly the gross prize: a balance of 1000 and a prize of 200 must reach 1200.
        long before = room().getJSONArray("players").getJSONObject(0).getLong("balance"), won = room().getJSONObject("bankPrize").getLong("grossUnits");
        tap("Recoger y proponer apuesta");
        // Both conditions are checked on one read, because collecting clears bankPrize and credits
        // the balance together.
        Start.await(() -> room().isNull("bankPrize") && room().optJSONArray("players").optJSONObject(0).optLong("balance") == before + won);
    }

    @Test
    public void leavingTheTableStandsUpAndFreesTheSeat() throws Exception {
        createAndSit("");
        // Tapping ‹ alone must free seat 0 on the server; the test sends no stand request of its
        // own.
        shown(activity, "‹").performClick();
        Start.await(() -> room() != null && room().optJSONArray("players").isNull(0));
        View row = Start.find(activity, "lobby.baccarat.room." + roomId);
        // The lobby row's content description must then count zero taken seats out of six.
        Start.await(() -> row.getContentDescription().toString().contains("0 de 6 asientos"));
    }

    @Test
    public void privateTableRefusesAWrongPinAndOpensWithTheRightOne() throws Exception {
        // A four-digit PIN makes opening the table ask for it; pin() fills the prompt.
        create("1234");
        Start.find(activity, "lobby.baccarat.open." + roomId).performClick();
        pin("9999");
        Start.await(() -> shown(activity, "El PIN no es correcto.") != null);
        Start.find(activity, "lobby.baccarat.open." + roomId).performClick();
        pin("1234");
        Start.await(() -> shown(activity, "Sentar") != null);
    }

    @Test
    public void aJoinRefusedForTheRulesAsksToAcceptThemAndThenTakesTheSeat() throws Exception {
        // The server refuses joins until the rules are accepted, so a Sentar tap leads to the
        // rules prompt.
        server.requireBaccaratRules();
        create("");
        Start.find(activity, "lobby.baccarat.open." + roomId).performClick();
        Start.await(() -> {
            TextView sit = shown(activity, "Sentar");
            // Sentar is tapped only while no rules prompt shows, so polling stops sending joins
            // once the refusal has arrived.
            if (shown(activity, "Aceptar reglas") == null && sit != null && sit.isEnabled()) sit.performClick();
            return shown(activity, "Aceptar reglas") != null;
        });
        shown(activity, "Aceptar reglas").performClick();
        Start.await(() -> shown(activity, "Sentar") == null && room().optJSONArray("players").length() > 0);
    }

    @Test
    public void fullTableQueuesAndTakesTheSeatAStandFrees() throws Exception {
        // The second user creates a two-seat table, and the loop below fills both seats with
        // non-UI users, so the activity's user has no free seat.
        roomId = call(other, "POST", "/api/baccarat/create", new JSONObject().put("requestId", UUID.randomUUID()).put("name", "Mesa llena")
                .put("capacity", 2)).getJSONObject("receipt").getString("roomId");
        String third = session("punto2");
        // Each join reads a fresh version, because the previous join changed it.
        for (String player : new String[] {other, third})
            call(player, "POST", "/api/baccarat/join", new JSONObject().put("requestId", UUID.randomUUID()).put("roomId", roomId)
                    .put("expectedVersion", room().getLong("version")).put("seat", "auto"));
        Start.await(() -> Start.find(activity, "lobby.baccarat.open." + roomId) != null);
        Start.find(activity, "lobby.baccarat.open." + roomId).performClick();
        tap("Cola");
        tap("Confirmar");
        Start.await(() -> shown(activity, "Cola 1") != null);
        // Seat 1's occupancyId goes with third's stand request, which frees that seat for the
        // queued user.
        JSONObject seat = room().getJSONArray("players").getJSONObject(1);
        call(third, "POST", "/api/baccarat/stand", new JSONObject().put("requestId", UUID.randomUUID()).put("roomId", roomId)
                .put("expectedVersion", room().getLong("version")).put("seatOccupancyId", seat.getString("occupancyId")));
        // The queue label must be gone and seat 1 must now carry the activity user's name.
        Start.await(() -> shown(activity, "Cola") == null && "banca1".equals(room().optJSONArray("players").optJSONObject(1).optString("name")));
    }

    @Test
    public void seatedPlayerTurningTheMicrophoneOnIsAdmittedToTheTableVoice() throws Exception {
        server.enableTableVoice();
        // RECORD_AUDIO is granted on the shadow application, so the microphone can turn on without
        // a permission prompt.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        createAndSit("");
        Start.await(() -> microphone() != null && microphone().isEnabled());
        microphone().performClick();
        // The active state is read from the content description, not from the button's text.
        Start.await(() -> String.valueOf(microphone().getContentDescription()).startsWith("Micrófono activo. Pausa disponible"));
    }

    @Test
    public void unionAdminMovesATableUpInManagementMode() throws Exception {
        String first = table("Mesa uno"), second = table("Mesa dos");
        server.appointUnionAdmin("banca1");
        // onBackPressed leaves the baccarat lobby for the home screen, which has the network
        // entry.
        activity.onBackPressed();
        Start.find(activity, "home.entry.network").performClick();
        Start.await(() -> tagged("club.network.tables.open") != null && tagged("club.network.tables.open").isShown());
        tagged("club.network.tables.open").performClick();
        // The wait needs first to be the first room tag in the view tree and second's order handle
        // to be shown before the move is tried.
        Start.await(() -> shown(activity, "Mesas de la Unión · Bacará") != null && first.equals(roomTag(activity.getWindow().getDecorView()))
                && tagged("lobby.order.handle." + second).isShown());
        tagged("lobby.order.handle." + second).performAccessibilityAction(16023809, null); // "Subir mesa"
        // roomTag returns the first room tag in a depth-first walk, so seeing second there means
        // it now leads the list.
        Start.await(() -> second.equals(roomTag(activity.getWindow().getDecorView())));
    }

    @Test
    public void theLobbySearchAndInPlayFilterNarrowTheTables() throws Exception {
        String first = table("Mesa uno"), second = table("Mesa dos");
        Start.await(() -> Start.find(activity, "lobby.baccarat.room." + first) != null && Start.find(activity, "lobby.baccarat.room." + second) != null);
        ((EditText) Start.find(activity, "baccarat.search")).setText("dos");
        Start.await(() -> Start.find(activity, "lobby.baccarat.room." + first) == null && Start.find(activity, "lobby.baccarat.room." + second) != null);
        // With the search still applied, the in-play filter must leave no table, because neither
        // table has a round in play, so the empty-filter message shows.
        Start.find(activity, "baccarat.filter.playing").performClick();
        Start.await(() -> shown(activity, "No hay mesas con estos filtros. Revisa En juego, Ocultar completas y la búsqueda.") != null);
    }

    /** A permanent table made by the second player; its id. */
    private String table(String name) throws Exception {
        return call(other, "POST", "/api/baccarat/create", new JSONObject().put("requestId", UUID.randomUUID()).put("name", name))
                .getJSONObject("receipt").getString("roomId");
    }

    private String session(String username) throws Exception {
        // Registers over HTTP with a fixed password and returns the session token that call sends
        // as a Bearer header.
        return call(null, "POST", "/api/auth/register", new JSONObject().put("username", username).put("password", "secreto123")).getString("session");
    }

    /** Fills the PIN prompt once it shows. */
    private void pin(String value) throws Exception {
        // The positive button is pressed on the newest dialog, which dialogField has just
        // confirmed holds the PIN field.
        Start.await(() -> dialogField("PIN de cuatro cifras") != null);
        dialogField("PIN de cuatro cifras").setText(value);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Creates a table from the lobby's form (an optional PIN) and keeps its id. */
    private void create(String pin) throws Exception {
        Start.find(activity, "baccarat.create").performClick();
        Start.await(() -> dialogField("PIN opcional de cuatro cifras") != null);
        dialogField("PIN opcional de cuatro cifras").setText(pin);
        // Idling the main looper runs pending main-thread work from setText before the dialog's
        // positive button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The lambda assigns roomId on each poll and stops once any lobby room tag is found in the
        // window.
        Start.await(() -> (roomId = roomTag(activity.getWindow().getDecorView())) != null);
    }

    /** Opens the table and taps its seat button until the seat is taken: a tap before the table's stream is up does nothing. */
    private void createAndSit(String pin) throws Exception {
        create(pin);
        Start.find(activity, "lobby.baccarat.open." + roomId).performClick();
        Start.await(() -> {
            TextView sit = shown(activity, "Sentar");
            // A tap made before the button is enabled is skipped, and the loop keeps polling.
            if (sit != null && sit.isEnabled()) sit.performClick();
            // Done only when Sentar has gone and the server lists at least one player.
            return sit == null && room().optJSONArray("players").length() > 0;
        });
    }

    /** The table's microphone button. */
    private View microphone() {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // Collects every view whose content description contains micrófono across all showing
        // dialogs; other views may mention it, so only a TableAudioButton is returned.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) dialog.getWindow().getDecorView().findViewsWithText(found, "micrófono", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : found) if (view instanceof TableAudioButton) return view;
        return null;
    }

    /** The field with this hint in the newest showing dialog. */
    private static EditText dialogField(String hint) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Null when there is no dialog or the newest one has closed, so Start.await keeps polling
        // until the prompt appears.
        return dialog == null || !dialog.isShowing() ? null : field(dialog.getWindow().getDecorView(), hint);
    }

    /** A view by its tag, on a showing dialog (newest first) or the activity. */
    private View tagged(String tag) {
        java.util.List<android.app.Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Dialogs are searched newest first, so a view in the top dialog wins over one behind it;
        // the activity is searched last.
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing() && dialogs.get(i).getWindow().getDecorView().findViewWithTag(tag) != null)
                return dialogs.get(i).getWindow().getDecorView().findViewWithTag(tag);
        return Start.find(activity, tag);
    }

    /** Taps the table's button once it is there and enabled. */
    private void tap(String label) throws Exception {
        // Polls until the label is both shown and enabled, because a disabled button would ignore
        // the click.
        Start.await(() -> shown(activity, label) != null && shown(activity, label).isEnabled());
        shown(activity, label).performClick();
    }

    /** The second player's move at its own seat, as its app would send it. */
    private void play(String type, Long units) throws Exception {
        // The seat comes from yourSeat in the second player's own view of the room.
        JSONObject room = room(), seat = room.getJSONArray("players").getJSONObject(room.getInt("yourSeat"));
        // expectedVersion, roundId and occupancyId all come from the same read, so they describe
        // one consistent table state.
        JSONObject body = new JSONObject().put("requestId", UUID.randomUUID()).put("denominationVersion", 2).put("roomId", roomId)
                .put("expectedVersion", room.getLong("version")).put("roundId", room.getJSONObject("round").getString("id"))
                .put("seatOccupancyId", seat.getString("occupancyId")).put("type", type);
        if (units != null) body.put("units", units);
        // Any error field in the response fails the test at once.
        assertNull(call(other, "POST", "/api/baccarat/action", body).opt("error"));
    }

    /** The table as the second player reads it. */
    private JSONObject room() {
        // Checked exceptions are wrapped as unchecked, so callers, including the wait lambdas,
        // need not declare them.
        try {
            // clubId is sent empty; optJSONObject gives null when the response has no room.
            return call(other, "GET", "/api/baccarat/state?clubId=&roomId=" + roomId, null).optJSONObject("room");
        } catch (Exception failed) {
            throw new IllegalStateException(failed);
        }
    }

    private JSONObject call(String session, String method, String path, JSONObject body) throws Exception {
        // Opens a new connection for each call; the Authorization header and the body are set only
        // when given.
        HttpURLConnection http = (HttpURLConnection) new URL(server.origin() + path).openConnection();
        http.setRequestMethod(method);
        if (session != null) http.setRequestProperty("Authorization", "Bearer " + session);
        if (body != null) {
            http.setDoOutput(true);
            http.getOutputStream().write(body.toString().getBytes(UTF_8));
        }
        // A status of 400 or above reads the error stream, so server refusals come back as JSON
        // and are not thrown.
        try (InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()) {
            // The whole body must be a JSON object; an empty or non-JSON body throws
            // JSONException.
            return new JSONObject(new String(in.readAllBytes(), UTF_8));
        }
    }

    private static String roomTag(View view) {
        // Checks the view itself first and returns the room id after the lobby.baccarat.room.
        // prefix, then walks the children depth-first.
        if (view.getTag() instanceof String && ((String) view.getTag()).startsWith("lobby.baccarat.room."))
            return ((String) view.getTag()).substring("lobby.baccarat.room.".length());
        // The loop condition skips children when the view is not a ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String found = roomTag(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }


    /** The text field showing this hint. */
    private static EditText field(View view, String hint) {
        // String.valueOf turns a missing hint into "null", so a field without a hint never matches
        // the hints these tests use.
        if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i), hint);
            if (found != null) return found;
        }
        return null;
    }
}
