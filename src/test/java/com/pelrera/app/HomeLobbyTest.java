/*
 * Drives MainActivity against a server started for each test. Taps go to the app's views, found by
 * tag through Start. A second player works over raw HTTP through http, and awaitTime advances the
 * main-looper clock so the home's periodic work runs. The tests cover lobby counts fed by live
 * events, offline fallbacks, joining and affiliating clubs, the debt badge and the counter's
 * wallet moves. Pure checks on LiveRevision, TurnGate, WalletPendingIntent and
 * PrincipalEarningsWalletPolicy need no screen.
 */
package com.pelrera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrera.server.StandInServer;

import java.io.OutputStream;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The home's lobby: counts and live events, balances and the offline cache, clubs, affiliation, debt badge. */
@RunWith(RobolectricTestRunner.class)
public class HomeLobbyTest {
    /**
     * One server per test instance: start boots it before the activity is launched against it, and
     * stop hands it to Start.stop afterwards.
     */
    private final StandInServer server = new StandInServer();
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        server.start();
        activity = Start.launch(server).get();
    }

    @After
    public void stop() {
        Start.stop(server);
    }

    /** A second player, driven over plain HTTP: returns the answer; the session is kept in session[0]. */
    private JSONObject http(String[] session, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.origin() + path).openConnection();
        // The bearer header goes out only once session[0] holds a token, so register is sent
        // without one.
        if (session[0] != null) connection.setRequestProperty("Authorization", "Bearer " + session[0]);
        // With a body, setDoOutput turns HttpURLConnection's default GET into a POST; a null body
        // leaves the call a GET, as used for the membership-request reads.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                // put changes the caller's body in place, stamping a fresh random requestId on
                // every call so that no two requests share one.
                out.write(body.put("requestId", UUID.randomUUID().toString()).toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // HttpURLConnection's getInputStream throws for an error status, so any refused call fails
        // the test right here.
        JSONObject answer = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // Any answer that carries a session replaces the stored token; this is how register fills
        // session[0] for the calls that follow.
        if (answer.has("session")) session[0] = answer.getString("session");
        return answer;
    }

    private String[] player(String name) throws Exception {
        // A one-element array so that http can write the token back into it.
        String[] session = {null};
        // Every player uses the password secreto123, which the sign-in form fields below also
        // type.
        http(session, "/api/auth/register", new JSONObject().put("username", name).put("password", "secreto123"));
        return session;
    }

    /** Like Start.await, but the clock moves on, so the home's 2 s tick (live events) and 30 s refresh run. */
    private static void awaitTime(BooleanSupplier done) throws Exception {
        // At most 300 steps of 500 ms move the looper clock forward by up to 150 s, well past
        // several 30 s refreshes. The 20 ms sleep gives work off the main thread real time to
        // finish.
        for (int step = 0; step < 300 && !done.getAsBoolean(); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Start.settle();
            Thread.sleep(20);
        }
        assertTrue("La pantalla no llegó al estado esperado.", done.getAsBoolean());
    }

    /** Opens Clubes again (from the home) until the union read shows the wanted control. */
    private void clubsShowing(String tag) throws Exception {
        awaitTime(() -> {
            // Each round either finds the control or switches between home and Clubes. From home
            // it opens Clubes, and anywhere else it goes back, so Clubes is reopened and read
            // afresh until the control appears.
            if (Start.find(activity, tag) != null) return true;
            if (Start.find(activity, "home.entry.clubs") != null) Start.find(activity, "home.entry.clubs").performClick();
            else activity.onBackPressed();
            return false;
        });
    }

    private String text(String tag) { return String.valueOf(((TextView) Start.find(activity, tag)).getText()); }

    private void tap(String tag) throws Exception {
        // Waits until the tagged view exists, then clicks it.
        Start.await(() -> Start.find(activity, tag) != null);
        Start.find(activity, tag).performClick();
    }

    @Test
    public void lobbyShowsUnionPresenceAndCountsThatLiveEventsKeepCurrentAndIsRebuiltOnlyForAnotherAppearance() throws Exception {
        Start.register(activity, "ana");
        // A newly registered player sees both table counts at zero.
        assertTrue(text("home.lobby").startsWith("Mesas en juego · Dominó 0 · Ajedrez 0"));
        Start.await(() -> Start.find(activity, "home.presence") != null && Start.find(activity, "home.presence").getVisibility() == View.VISIBLE);
        // The presence line counts ana alone.
        assertEquals("1 jugador en línea en la Unión", Start.find(activity, "home.presence").getContentDescription().toString());
        // Another player opens a domino table: the home learns it from the live events alone.
        String[] beto = player("beto");
        // beto creates and joins the table over HTTP, with no action on ana's screen. The count
        // can only reach 1 through the live events that awaitTime lets run.
        String room = http(beto, "/api/domino/create", new JSONObject().put("name", "Mesa de Beto").put("stake", 10).put("kind", "union"))
                .getJSONObject("table").getString("id");
        http(beto, "/api/domino/join", new JSONObject().put("roomId", room));
        awaitTime(() -> text("home.lobby").startsWith("Mesas en juego · Dominó 1"));
        // Back home with the same appearance the home built is kept; with another appearance it is built again.
        View profile = Start.find(activity, "home.profile");
        tap("home.entry.clubs");
        activity.onBackPressed();
        Start.await(() -> Start.find(activity, "home.profile") == profile);
        // commit writes synchronously, so darkHome is set before the next trip to Clubes and back.
        activity.getSharedPreferences("appearance", 0).edit().putBoolean("darkHome", true).commit();
        tap("home.entry.clubs");
        activity.onBackPressed();
        Start.await(() -> Start.find(activity, "home.profile") != null && Start.find(activity, "home.profile") != profile);
    }

    @Test
    public void offlineTheBalanceShowsTheFailureAndTheLobbiesTheirCachedTables() throws Exception {
        String[] beto = player("beto");
        http(beto, "/api/domino/create", new JSONObject().put("name", "Mesa de Beto").put("stake", 10).put("kind", "union"));
        http(beto, "/api/game/create", new JSONObject().put("name", "Cartas de Beto").put("variant", "tres-dos").put("buyIn", 100));
        Start.register(activity, "ana");
        // Visiting each lobby once while online gives the app tables to fall back on later.
        for (String entry : new String[] {"home.entry.domino", "home.entry.cards"}) {
            tap(entry);
            Start.await(() -> screenShows("de Beto"));
            activity.onBackPressed();
            Start.await(() -> Start.find(activity, entry) != null);
        }
        // Closing the server makes every later call fail.
        server.close();
        // The balance leaving its "Saldo" form shows that the failure has reached the home;
        // awaitTime lets the refresh that notices it run.
        awaitTime(() -> !text("home.balance").startsWith("Saldo"));
        tap("home.entry.domino");
        // With the server gone, the domino lobby must still list beto's table.
        Start.await(() -> screenShows("Mesa de Beto"));
        activity.onBackPressed();
        tap("home.entry.cards");
        Start.await(() -> screenShows("Cartas de Beto"));
    }

    private boolean screenShows(String wanted) { return shows(activity.getWindow().getDecorView(), wanted); }

    /**
     * Depth-first walk of the view tree, true as soon as any TextView's text contains wanted.
     */
    private static boolean shows(View view, String wanted) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(wanted)) return true;
        if (view instanceof android.view.ViewGroup)
            for (int index = 0; index < ((android.view.ViewGroup) view).getChildCount(); index++)
                if (shows(((android.view.ViewGroup) view).getChildAt(index), wanted)) return true;
        return false;
    }

    @Test
    public void joinFromTheDirectoryPlayInTheClubThenAffiliateOwnClubToIt() throws Exception {
        String[] beto = player("beto");
        // The club object in the reply supplies the id used in later calls and the publicId
        // checked in the affiliation dialog.
        JSONObject club = http(beto, "/api/union/applications", new JSONObject().put("name", "Club Beto")).getJSONObject("club");
        String clubId = club.getString("id");
        Start.register(activity, "ana");
        // The union directory: pick the club, ask to join.
        tap("home.entry.clubs");
        tap("clubs.directory");
        // The directory opens as an AlertDialog, so its views are looked up in the dialog's window
        // rather than the activity's.
        View directory = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        TextView list = directory.findViewWithTag("union.directory.list");
        Start.await(() -> list.getText().toString().contains("Club Beto"));
        ((Spanned) list.getText()).getSpans(0, list.length(), ClickableSpan.class)[0].onClick(list);
        directory.findViewWithTag("union.directory.join").performClick();
        Start.await(() -> shows(directory, "Solicitud enviada a Club Beto."));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // beto reads the club's requests and approves the first one, ana's.
        JSONArray pending = http(beto, "/api/union/membership-requests?clubId=" + clubId, null).getJSONArray("requests");
        http(beto, "/api/union/membership-requests/decision", new JSONObject().put("membershipRequestId",
                pending.getJSONObject(0).getString("id")).put("expectedVersion", 1).put("decision", "approve"));
        // Switch the active club: the home header shows it and its players online.
        activity.onBackPressed();
        // Clubes is reopened until the approved membership offers a choose control for that club.
        clubsShowing("clubs.choose." + clubId);
        tap("clubs.choose." + clubId);
        Start.await(() -> "Ahora juegas en este club.".equals(ShadowToast.getTextOfLatestToast()));
        activity.onBackPressed();
        // Once the club is active, the header names it and presence counts two players, ana and
        // beto.
        Start.await(() -> Start.find(activity, "home.club.name") != null && text("home.club.name").contains("Club Beto")
                && "2 jugadores en línea en este club".equals(String.valueOf(Start.find(activity, "home.presence").getContentDescription())));
        // Ana owes nothing here, so the debt badge must stay hidden.
        assertFalse(Start.find(activity, "lobby.debt").getVisibility() == View.VISIBLE);
        // Affiliate one's own club to that first club: a wrong code is refused, the first club's code goes through.
        String[] ana = {new SecureStore(RuntimeEnvironment.getApplication()).get("session")};
        String own = http(ana, "/api/union/applications", new JSONObject().put("name", "Club Ana")).getJSONObject("club").getString("id");
        activity.onBackPressed();
        clubsShowing("clubs.affiliate." + own);
        tap("clubs.affiliate." + own);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText code = dialog.getWindow().getDecorView().findViewWithTag("clubs.affiliate.code");
        // The dialog opens with the first club's publicId already filled in.
        assertEquals(club.getString("publicId"), code.getText().toString());
        // A code that is not the first club's is refused, and the dialog shows the refusal in its
        // status view.
        code.setText("999999");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Ese código no es el de tu primer club.",
                ((TextView) dialog.getWindow().getDecorView().findViewWithTag("clubs.affiliate.status")).getText().toString());
        code.setText(club.getString("publicId"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.await(() -> "Tu club quedó afiliado a Club Beto.".equals(ShadowToast.getTextOfLatestToast()));
        // Once affiliated, Clubes no longer offers the affiliate control for ana's own club.
        Start.await(() -> Start.find(activity, "clubs.directory") != null && Start.find(activity, "clubs.affiliate." + own) == null);
    }

    @Test
    public void liveEventsAdvanceOnlyForwardAndTheTurnPromptFiresOnce() throws Exception {
        LiveRevision live = new LiveRevision();
        // Revisions take the form epoch:number under one random epoch.
        String epoch = UUID.randomUUID().toString();
        JSONObject status = new JSONObject().put("version", 1);
        // Expected results in order: a first event without reset is refused; the same revision
        // with reset is accepted; repeating it is refused; revision 2 tagged only union is refused
        // even with a lobbyStatus; revision 2 tagged lobby-status is accepted.
        assertFalse(live.accept(epoch + ":1", event(epoch + ":1", false, "union")));
        assertTrue(live.accept(epoch + ":1", event(epoch + ":1", true, "union")));
        assertFalse(live.accept(epoch + ":1", event(epoch + ":1", false, "union")));
        assertFalse(live.accept(epoch + ":2", event(epoch + ":2", false, "union").put("lobbyStatus", status)));
        assertTrue(live.accept(epoch + ":2", event(epoch + ":2", false, "lobby-status").put("lobbyStatus", status)));
        LobbyGameStatus.TurnGate gate = new LobbyGameStatus.TurnGate();
        LobbyGameStatus.Seat seat = new LobbyGameStatus.Seat("chess", "chess", UUID.randomUUID().toString(), "o1", "t1", 9);
        // For one seat, claim is false with the last flag off, true the first time it is on, and
        // false when repeated, so the turn prompt fires once.
        assertFalse(gate.claim(seat, false, false));
        assertTrue(gate.claim(seat, false, true));
        assertFalse(gate.claim(seat, false, true));
    }

    private static JSONObject event(String revision, boolean reset, String topic) throws Exception {
        // A live event with one revision, a reset flag and a single topic.
        return new JSONObject().put("revision", revision).put("reset", reset).put("topics", new JSONArray().put(topic));
    }

    @Test
    public void theTurnPromptShowsWhenTheDominoTableWaitsOnThePlayer() throws Exception {
        String[] ana = player("ana"), beto = player("beto");
        String room = http(beto, "/api/domino/create", new JSONObject().put("name", "Mesa de Beto").put("stake", 10).put("kind", "union"))
                .getJSONObject("table").getString("id");
        // Ana takes seat 0 and beto seat 1, then beto starts the hand before ana signs in through
        // the form.
        http(ana, "/api/domino/join", new JSONObject().put("roomId", room).put("seat", 0));
        http(beto, "/api/domino/join", new JSONObject().put("roomId", room).put("seat", 1));
        http(beto, "/api/domino/new", new JSONObject().put("roomId", room));
        ((EditText) Start.find(activity, "signin.username")).setText("ana");
        ((EditText) Start.find(activity, "signin.password")).setText("secreto123");
        tap("signin.login");
        // The turn prompt is expected as a toast once the home sees the table waiting on ana.
        Start.await(() -> "Es tu turno en Dominó.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(text("home.lobby").endsWith("Tienes un asiento en Dominó. Toca para volver."));
    }

    /** beto founds Club Beto and admits ana; returns the club's id and ana's. */
    private String[] anaJoinsClubOf(String[] beto) throws Exception {
        String clubId = http(beto, "/api/union/applications", new JSONObject().put("name", "Club Beto")).getJSONObject("club").getString("id");
        // Index 0 is the club's id and index 1 is ana's user id.
        return new String[] {clubId, joins(beto, clubId, "ana")};
    }

    /** A new player named name joins the club, admitted by its owner; returns the player's id. */
    private String joins(String[] owner, String clubId, String name) throws Exception {
        String[] joining = player(name);
        http(joining, "/api/union/membership-requests", new JSONObject().put("clubId", clubId).put("message", ""));
        // The owner approves the first pending request, taken to be this player's.
        JSONArray pending = http(owner, "/api/union/membership-requests?status=pending&clubId=" + clubId, null).getJSONArray("requests");
        http(owner, "/api/union/membership-requests/decision", new JSONObject().put("membershipRequestId",
                pending.getJSONObject(0).getString("id")).put("expectedVersion", 1).put("decision", "approve"));
        // The new member's id is read from the session endpoint's user object.
        return http(joining, "/api/auth/session", null).getJSONObject("user").getString("id");
    }

    private void signIn(String username) throws Exception {
        ((EditText) Start.find(activity, "signin.username")).setText(username);
        ((EditText) Start.find(activity, "signin.password")).setText("secreto123");
        tap("signin.login");
        Start.await(() -> Start.find(activity, "home.presence") != null); // painted once the union is read
    }

    @Test
    public void theHomeShowsTheDebtOwedInTheClubItPlaysIn() throws Exception {
        String[] beto = player("beto"), ids = anaJoinsClubOf(beto);
        // beto is appointed union admin before he records a debt of 40 owed by ana in Club Beto.
        server.appointUnionAdmin("beto");
        http(beto, "/api/union/network/debts", new JSONObject().put("clubId", ids[0]).put("debtorUserId", ids[1]).put("amount", 40).put("denominationVersion", 2));
        signIn("ana");
        // Ana must choose Club Beto, because the badge shows the debt for the club she plays in.
        clubsShowing("clubs.choose." + ids[0]);
        tap("clubs.choose." + ids[0]);
        Start.await(() -> "Ahora juegas en este club.".equals(ShadowToast.getTextOfLatestToast()));
        activity.onBackPressed();
        Start.await(() -> Start.find(activity, "lobby.debt") != null && Start.find(activity, "lobby.debt").getVisibility() == View.VISIBLE);
        // The badge text is "Deuda · " followed by ChipDisplay.amount of the debt.
        assertEquals("Deuda · " + ChipDisplay.amount(40), text("lobby.debt"));
    }

    @Test
    public void aClubGestorMovesPlayChipsToTransferInTheCounter() throws Exception {
        openTheCounterAs("gestor");
        // As gestor, ana moves 300 from play chips to transfer chips. The play chips, which read
        // format(5000) on opening, are then expected to read format(3500), and the transfer chips
        // format(1500).
        ClubsAreaTest.tap("Pasar a transferencias");
        DebtsAreaTest.type("club.wallet.move.amount", "300");
        ClubsAreaTest.tap("Confirmar");
        ClubsAreaTest.seen("Movimiento confirmado.");
        ClubsAreaTest.seen("Fichas de juego · " + ChipDisplay.format(3500));
        ClubsAreaTest.seen("Fichas para transferir · " + ChipDisplay.format(1500));
    }

    @Test
    public void aClubAgentSendsChipsToAPlayerFromTheCounter() throws Exception {
        openTheCounterAs("agent");
        // Buttons are tapped by their visible text: carl's row, Enviar, keypad digits 1 then 0,
        // and Enviar again, which is expected to confirm a send of 10.
        ClubsAreaTest.tap("carl");
        ClubsAreaTest.tap("Enviar");
        ClubsAreaTest.tap("1");
        ClubsAreaTest.tap("0");
        ClubsAreaTest.tap("Enviar");
        ClubsAreaTest.seen("Enviaste 10");
    }

    /** Ana, given role in Beto's club where Carl plays, signs in and opens the counter: it shows her wallet (Intercambio). */
    private void openTheCounterAs(String role) throws Exception {
        String[] beto = player("beto"), ids = anaJoinsClubOf(beto);
        // carl joins so that the counter has a player to send chips to.
        joins(beto, ids[0], "carl");
        // beto, the owner, gives ana the requested role in his club.
        http(beto, "/api/union/club-tools/role", new JSONObject().put("clubId", ids[0]).put("targetUserId", ids[1]).put("role", role).put("expectedVersion", 0));
        signIn("ana");
        // ClubsAreaTest.screen is set to this activity before any ClubsAreaTest helper is called.
        ClubsAreaTest.screen = activity;
        tap("home.entry.counter");
        // The counter is expected to open on ana's wallet, with play chips at format(5000).
        ClubsAreaTest.seen("Fichas de juego · " + ChipDisplay.format(5000));
    }

    @Test
    public void walletRecoveryKeepsToItsUserAndShapeAndEarningsAcksCheckTheSupplySign() throws Exception {
        String user = UUID.randomUUID().toString(), club = UUID.randomUUID().toString(), request = UUID.randomUUID().toString();
        JSONObject move = new JSONObject().put("requestId", request).put("direction", "to-transfer").put("amount", 5).put("clubId", club);
        // intent holds move by reference, so the later puts on move change the payload that intent
        // carries.
        JSONObject intent = new JSONObject().put("userId", user).put("route", "/api/game/agent-wallets").put("payload", move);
        // For its own user the agent-wallets intent reads back as non-principal; for any other
        // user it reads as null.
        assertFalse(WalletPendingIntent.read(user, intent).principal);
        assertNull(WalletPendingIntent.read(UUID.randomUUID().toString(), intent));
        // On the principal-earnings route, the payload without a purpose and denominationVersion
        // reads as null; once move carries both, it reads as principal.
        intent.put("route", PrincipalEarningsWalletPolicy.ROUTE);
        assertNull(WalletPendingIntent.read(user, intent));
        move.put("purpose", "principal-earnings").put("denominationVersion", 2);
        assertTrue(WalletPendingIntent.read(user, intent).principal);
        JSONObject wallets = new JSONObject().put("purpose", "principal-earnings").put("userId", user).put("clubId", club).put("unlimitedTransfer", true)
                .put("playAvailable", 10).put("transferAvailable", 0).put("playSeated", 0).put("canMoveToPlay", true).put("canMoveToTransfer", true)
                .put("topUpMaximum", 100).put("withdrawMaximum", 10);
        // A to-transfer move of 5 with supplyDelta -5 is acknowledged. answer holds receipt by
        // reference, so setting supplyDelta to +5 flips the same answer to refused.
        JSONObject receipt = new JSONObject().put("purpose", "principal-earnings").put("requestId", request).put("clubId", club)
                .put("direction", "to-transfer").put("amount", 5).put("at", 1).put("supplyDelta", -5);
        JSONObject answer = new JSONObject().put("denominationVersion", 2).put("duplicate", false).put("wallets", wallets).put("receipt", receipt);
        assertTrue(PrincipalEarningsWalletPolicy.acknowledged(user, move, answer));
        receipt.put("supplyDelta", 5);
        assertFalse(PrincipalEarningsWalletPolicy.acknowledged(user, move, answer));
    }
}
