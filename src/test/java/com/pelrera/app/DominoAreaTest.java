/*
 * Robolectric UI tests that drive MainActivity's domino screens, while a second player (Rival)
 * acts on the same tables through the local server's JSON API. Each test gets a running server and
 * a launched activity with user domino1 registered before it, and the server is stopped after it.
 * Views are found by tag through shown(), which searches the dialog window held in screen when one
 * is set, otherwise the activity's window. Game-screen waits go through until() and play(), which
 * advance the main looper, draw the screen and poll a condition for up to 8 s. Lobby and dialog
 * waits use Start.await. The helpers sitAgainst() and opening() seat the user against a rival and
 * pick the rival's first tile relative to the user's rack.
 */
package com.pelrera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrera.server.StandInServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DominoAreaTest {
    /**
     * JUnit builds a new instance for every test method, so each test gets its own server and
     * starts with no tables or accounts from earlier tests.
     */
    private final StandInServer server = new StandInServer();
    /**
     * Reassigned by the tests that finish and relaunch the activity, so shown() and play() always
     * read the current window.
     */
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // The server must be running before launch, because Start.launch takes it.
        server.start();
        // The seat is remembered only within one boot of the device.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.BOOT_COUNT, 1);
        // Launched only after the boot count is written, so the app reads that value from its
        // first start. The relaunches in later tests see the same count, and the seat is kept.
        activity = Start.launch(server).get();
        // The user's name is domino1, which the result record ("Ganó domino1") and the union-admin
        // tests depend on.
        Start.register(activity, "domino1");
    }

    /**
     * Runs after failing tests too, so a failed test does not leave the server running.
     */
    @After
    public void stop() { Start.stop(server); }

    /** The window the user looks at: the home's, or a dialog's that covers it. */
    private View screen;

    /**
     * Returns null when no view in the chosen window has the tag, and tests use that to wait for a
     * view to appear or go away. Set screen back to null to search the activity again.
     */
    private View shown(String tag) { return (screen == null ? activity.getWindow().getDecorView() : screen).findViewWithTag(tag); }

    /**
     * Casts to TextView, so the tag must belong to a text view that exists. String.valueOf turns a
     * null text into "null" rather than failing.
     */
    private String text(String tag) { return String.valueOf(((TextView) shown(tag)).getText()); }

    @Test
    public void choosesASeatAtARivalsTableFromTheLobbyAndAnswersTheRivalsOpening() throws Exception {
        Rival rival = new Rival(server, "rival1");
        // Stake 10 at a two-seat table, and sitAgainst waits until the user's rack holds 10 tiles
        // after the hand starts.
        String room = sitAgainst(rival, new JSONObject().put("stake", 10).put("capacity", 2), 10);
        // The board's content description carries the turn, so the rival moves first.
        assertTrue(String.valueOf(shown("domino.board").getContentDescription()).contains("Turno de rival1"));
        // The rival opens with a tile sharing a pip with the user's rack, then the user answers on the board.
        rival.post("play", opening(rival, room, true).put("roomId", room).put("end", 0));
        ViewGroup rack = (ViewGroup) shown("domino.rack");
        // One-element array, so the lambda below can write the tile it finds.
        View[] playable = {null};
        // Each poll scans the whole rack and keeps the last clickable tile. A tile becomes
        // clickable only once the user can answer the rival's opening.
        until(() -> { for (int i = 0; i < rack.getChildCount(); i++) if (rack.getChildAt(i).isClickable()) playable[0] = rack.getChildAt(i);
            // Both the playable tile and the one-tile chain must be seen in the same poll before
            // the user acts.
            return playable[0] != null && String.valueOf(shown("domino.board").getContentDescription()).contains("Cadena de 1 fichas. Extremos"); });
        // Selects the tile. The board action below then lays it on an end.
        playable[0].performClick();
        shown("domino.board").performAccessibilityAction(16971089, null); // a tile fitting both ends goes to end 0
        // Two tiles on the chain means the user's answer was accepted.
        until(() -> String.valueOf(shown("domino.board").getContentDescription()).contains("Cadena de 2 fichas"));
    }

    @Test
    public void playsATileInTheLocalGameAgainstBotsFromTheHome() throws Exception {
        // The bots entry starts a local hand without any rival on the server.
        shown("home.entry.domino.bots").performClick();
        ViewGroup rack = (ViewGroup) shown("domino.rack");
        // The same clickable-tile search as in the online test. At the local table the first
        // clickable tile may appear before any chain exists.
        View[] playable = {null};
        until(() -> { for (int i = 0; i < rack.getChildCount(); i++) if (rack.getChildAt(i).isClickable()) playable[0] = rack.getChildAt(i);
            return playable[0] != null; });
        // The tag is read before the click so the wait below can check that this very tile has
        // left the rack.
        Object tile = playable[0].getTag();
        playable[0].performClick();
        shown("domino.board").performAccessibilityAction(16971089, null); // a tile fitting both ends goes to end 0
        until(() -> rack.findViewWithTag(tile) == null);
    }

    @Test
    public void passesSeesTheResultAndItsRecordPlaysTheNextHandAndGoesBackAtTheOnlineTable() throws Exception {
        Rival rival = new Rival(server, "rival1");
        // The first deal of a two-seat double-nine table is fixed: the rival holds a 2-2 the user cannot answer.
        String room = sitAgainst(rival, new JSONObject().put("capacity", 2), 10);
        // answerable false: the rival opens with a tile that shares no pip with the user's rack,
        // so the user's only move is to pass.
        rival.post("play", opening(rival, room, false).put("roomId", room).put("end", 0));
        // The pass button shows only once the user has no answer. The board action would not apply
        // here.
        until(() -> shown("domino.pass").isShown());
        shown("domino.pass").performClick();
        // After the pass the turn is back with the rival.
        until(() -> String.valueOf(shown("domino.board").getContentDescription()).contains("Turno de rival1"));
        // The rival leaves in the middle of the hand: it goes to the one left.
        rival.post("leave", new JSONObject().put("roomId", room));
        // The rival leaving decides the hand, and the result panel appears.
        until(() -> shown("domino.result").isShown());
        // texts() joins every text under the panel, so the check holds wherever the line sits
        // inside it.
        assertTrue(texts(shown("domino.result")).contains("Ganaste la mano"));
        // Opens the record of the latest hand as a dialog.
        shown("domino.result.latest").performClick();
        // Kept in a local so the lambda below reads this dialog even if another one opens.
        AlertDialog last = (AlertDialog) ShadowDialog.getLatestDialog();
        // The wait allows the record text to load after the dialog shows.
        until(() -> texts(last.getWindow().getDecorView()).contains("Partida terminada\n\nUn jugador dejó la mesa\n\nGanó domino1"));
        last.dismiss();
        // The rival sits again, so a new hand can be dealt at the same table.
        rival.post("join", new JSONObject().put("roomId", room));
        // Whenever the new-hand button is visible, the lambda checks its label and taps it. The
        // loop ends only once the result panel is gone and a fresh 10-tile hand has started.
        until(() -> { if (shown("domino.new").isShown()) { assertEquals("Nueva mano", text("domino.new")); shown("domino.new").performClick(); }
            // In the next hand the rival leads again ("Sale rival1").
            return !shown("domino.result").isShown() && ((ViewGroup) shown("domino.rack")).getChildCount() == 10 && text("domino.status").equals("Sale rival1"); });
        // Back in the middle of a hand closes the table but keeps the seat.
        shown("domino.back").performClick();
        // Start.await rather than until(), because the lobby has no domino.status view for
        // until()'s failure message.
        Start.await(() -> shown("lobby.domino.join." + room) != null);
        // Both seats are still held after leaving the screen in mid-hand: the rival's and the
        // user's.
        assertEquals(2, rival.table(room).getJSONArray("players").length());
    }

    @Test
    public void quickMatchAsksForAStakeThenWaitsAtANewTableWithIt() throws Exception {
        // The quick-match flow starts from the domino lobby.
        shown("home.entry.domino").performClick();
        // Holds what ChipInput reads from the field, so the assertion compares against the parsed
        // stake, not the typed string.
        long[] chips = {0};
        // First an empty stake, which is refused with a toast, then 25, which opens a table.
        for (String stake : new String[] {"", "25"}) {
            // Waits for the button to be enabled again before each tap, including after the
            // refusal.
            Start.await(() -> shown("domino.quick") != null && shown("domino.quick").isEnabled());
            shown("domino.quick").performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText field = dialog.getWindow().getDecorView().findViewWithTag("domino.quick.stake");
            field.setText(stake);
            // Reads the field with 0 as the fallback. For the empty stake this value is
            // overwritten on the next pass.
            chips[0] = ChipInput.read(field, 0);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Only the empty stake is refused here. The 25 stake goes on to the table wait below.
            if (stake.isEmpty()) Start.await(() -> "Elige la apuesta antes de buscar rival.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        }
        // The user now waits alone at the new table.
        until(() -> text("domino.status").equals("Mesa de domino1"));
        // This rival only reads the table list. It never sits.
        Rival rival = new Rival(server, "rival1");
        // Index 0 is the only table on this test's server, the one the quick match made.
        JSONObject table = rival.call("GET", "/api/domino/tables", null, rival.session).getJSONArray("tables").getJSONObject(0);
        // Stake and player count are compared as one string: with a read of 25, for example, the
        // expected value is "25 1".
        assertEquals(chips[0] + " 1", table.get("stake") + " " + table.getJSONArray("players").length());
    }

    @Test
    public void createsAPracticeTableWithBotsSitsAndPlaysATile() throws Exception {
        // The practice entry opens a dialog, not a screen in the activity.
        shown("home.entry.practice").performClick();
        // From here shown() searches the practice dialog.
        screen = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Start.await(() -> shown("practice.create").isShown());
        shown("practice.create").performClick();
        // The latest dialog after the create tap is the table form.
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fields are found by content description, not by tag: the table name, and 3 bots to fill
        // the seats left over.
        for (String[] entry : new String[][] {{"Nombre de la mesa", "Mesa corta"}, {"Bots al crear (0–3)", "3"}}) {
            ArrayList<View> found = new ArrayList<>();
            form.getWindow().getDecorView().findViewsWithText(found, entry[0], View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            ((EditText) found.get(0)).setText(entry[1]);
        }
        shadowOf(Looper.getMainLooper()).idle(); // the form's own check is set once it shows
        // Submits the form. The table view then opens as a new dialog.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits on the latest dialog directly, because screen still points at the old practice
        // dialog.
        Start.await(() -> ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("practice.table.join") != null);
        // Moves shown() onto the table dialog.
        screen = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        until(() -> shown("practice.table.join").isShown());
        // Opens the seat choice, and the next line takes its first entry.
        shown("practice.table.join").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The bots hold the three top seats; the user sits at the first and opens the hand.
        until(() -> { if (shown("domino.new").isShown()) shown("domino.new").performClick();
            // The wait taps the new-hand button whenever it shows, and ends once the user leads.
            return text("domino.status").equals("Tú sales"); });
        ViewGroup rack = (ViewGroup) shown("domino.rack");
        // The user leads, so the wait below treats the rack's first tile as playable.
        View tile = rack.getChildAt(0);
        tile.performClick();
        // The rack drops by one, and the chain must reach four tiles: the user's plus three more.
        until(() -> rack.getChildCount() == 9 && String.valueOf(shown("domino.board").getContentDescription()).contains("Cadena de 4 fichas"));
    }

    @Test
    public void returnsToTheSeatAfterTheAppRestarts() throws Exception {
        Rival rival = new Rival(server, "rival1");
        // The user is seated and a 10-tile hand is running before the restart.
        sitAgainst(rival, new JSONObject().put("capacity", 2), 10);
        // Finishing and relaunching against the same server and boot count must bring the user
        // back to the seat.
        activity.finish();
        activity = Start.launch(server).get();
        // The restored rack and status match those before the restart: 10 tiles, rival to lead.
        until(() -> shown("domino.rack") != null && ((ViewGroup) shown("domino.rack")).getChildCount() == 10 && text("domino.status").equals("Sale rival1"));
        // Since it is not the user's turn, the reconnect toast carries no countdown.
        assertEquals("Reconectando a Dominó · Puedes volver hasta que termine tu turno.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addsChipsToStartAHandThenStandsUpAtAStackTable() throws Exception {
        Rival rival = new Rival(server, "rival1");
        // Stack-mode table with buy-in bounds 20 to 200. tiles is 0, so sitAgainst returns before
        // any hand starts.
        String room = sitAgainst(rival, new JSONObject().put("capacity", 2).put("stackMode", true).put("minBuyIn", 20).put("maxBuyIn", 200), 0);
        // Without chips at a stack table, the start button asks for a buy-in.
        until(() -> text("domino.new").equals("Añadir fichas"));
        shown("domino.new").performClick();
        AlertDialog buyIn = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog's own check is set once it shows
        EditText amount = buyIn.getWindow().getDecorView().findViewWithTag("buyin.amount");
        // 50 lies inside the 20–200 bounds set for this table.
        ChipInput.set(amount, 50);
        buyIn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The buy-in is enough to deal: 10 tiles, rival to lead.
        until(() -> ((ViewGroup) shown("domino.rack")).getChildCount() == 10 && text("domino.status").equals("Sale rival1"));
        // Index 1 is the user's entry in players, since the rival sat first and the user took seat
        // 2.
        JSONArray players = rival.table(room).getJSONArray("players");
        // The whole buy-in of 50 is the user's stack.
        assertEquals(50, players.getJSONObject(1).getLong("stack"));
        // Once the hand is over (the rival left), the user stands up and is back at the lobby with the seat freed.
        rival.post("leave", new JSONObject().put("roomId", room));
        // The stand-up button must be both visible and enabled before it is tapped.
        until(() -> shown("domino.stand-after-hand").isShown() && shown("domino.stand-after-hand").isEnabled());
        shown("domino.stand-after-hand").performClick();
        AlertDialog stand = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirm dialog states where the remaining chips go.
        assertTrue(texts(stand.getWindow().getDecorView()).contains("Las fichas que queden en la mesa volverán a tu saldo de juego."));
        stand.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming returns the user to the lobby table list.
        Start.await(() -> shown("lobby.domino.tables") != null);
        // No players remain: the rival left, and the user stood up.
        assertEquals(0, rival.table(room).getJSONArray("players").length());
    }

    @Test
    public void aUnionAdministratorRenamesThenDeletesAnEmptyTableFromTheLobby() throws Exception {
        // Must run before the relaunch below, which is when the home reads the role.
        server.appointUnionAdmin("domino1");
        // A Rival named domino1 signs in as the user, because registering a taken name falls back
        // to a login. The union table is created empty.
        String room = new Rival(server, "domino1").post("create", new JSONObject().put("capacity", 2).put("kind", "union")).getJSONObject("table").getString("id");
        activity.finish();
        activity = Start.launch(server).get(); // the home reads the union, and the role with it, at the start
        // The network entry shows once the home has read the union.
        Start.await(() -> shown("home.entry.network") != null);
        shown("home.entry.network").performClick();
        // Each poll takes the latest dialog, so the wait follows whichever dialog the network
        // entry ends up showing.
        Start.await(() -> (screen = ShadowDialog.getLatestDialog().getWindow().getDecorView()).findViewWithTag("club.network.tables.open") != null
                && shown("club.network.tables.open").isShown());
        shown("club.network.tables.open").performClick();
        // The tables screen opens in the activity, so shown() goes back to the activity's window.
        screen = null;
        // The manage control is how the lobby's edit and delete controls are reached.
        Start.await(() -> shown("domino.manage") != null);
        shown("domino.manage").performClick();
        // The edit control must be enabled before the table is selected and edited.
        Start.await(() -> shown("lobby.domino.table." + room) != null && shown("lobby.domino.edit." + room).isEnabled());
        // The row is selected first, then its edit control is tapped.
        shown("lobby.domino.table." + room).performClick();
        shown("lobby.domino.edit." + room).performClick();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) form.getWindow().getDecorView().findViewWithTag("table.create.name.value")).setText("Mesa de la Unión");
        // Saving the form renames the table. The lobby row shows the new name.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Delete is still enabled, because the table has no players.
        Start.await(() -> text("lobby.domino.name." + room).equals("Mesa de la Unión") && shown("lobby.domino.delete." + room).isEnabled());
        assertTrue(shown("lobby.domino.delete." + room).isShown());
        shown("lobby.domino.delete." + room).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog's own check is set once it shows
        // Confirming removes the table, and its row leaves the lobby.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.await(() -> shown("lobby.domino.table." + room) == null);
    }

    @Test
    public void aUnionAdministratorMovesAUnionTableAboveAnotherInTheLobby() throws Exception {
        server.appointUnionAdmin("domino1");
        Rival admin = new Rival(server, "domino1");
        // Two empty union tables are created in order: first, then second.
        String first = admin.post("create", new JSONObject().put("capacity", 2).put("kind", "union")).getJSONObject("table").getString("id");
        String second = admin.post("create", new JSONObject().put("capacity", 2).put("kind", "union")).getJSONObject("table").getString("id");
        activity.finish();
        activity = Start.launch(server).get(); // the home reads the union, and the role with it, at the start
        // The network entry is awaited as the sign that the home has read the role. The lobby is
        // then entered through the domino entry.
        Start.await(() -> shown("home.entry.network") != null);
        shown("home.entry.domino").performClick();
        Start.await(() -> shown("lobby.order.handle." + second) != null && shown("lobby.order.handle." + second).isShown());
        shown("lobby.order.handle." + second).performAccessibilityAction(16023809, null); // "Subir mesa"
        ViewGroup rows = (ViewGroup) shown("lobby.domino.tables");
        // Rows are compared through their parents' positions in the table list. The wait ends once
        // second sits above first.
        Start.await(() -> rows.indexOfChild((View) shown("lobby.domino.table." + second).getParent())
                < rows.indexOfChild((View) shown("lobby.domino.table." + first).getParent()));
    }

    @Test
    public void afterARestartOnTheOwnTurnTheToastTellsTheSecondsLeft() throws Exception {
        Rival rival = new Rival(server, "rival1");
        // A 60-second turn, so after the restart the user still has time left on the clock.
        String room = sitAgainst(rival, new JSONObject().put("capacity", 2).put("turnSeconds", 60), 10);
        // answerable true: the opening can be answered, so it is the user's turn when the app
        // closes.
        rival.post("play", opening(rival, room, true).put("roomId", room).put("end", 0));
        until(() -> String.valueOf(shown("domino.board").getContentDescription()).contains("Cadena de 1 fichas"));
        activity.finish();
        activity = Start.launch(server).get();
        until(() -> shown("domino.rack") != null && ((ViewGroup) shown("domino.rack")).getChildCount() == 10);
        // The exact seconds depend on how far the looper clock ran, so any count from 1 to 60 in
        // any toast shown so far is accepted.
        assertTrue(java.util.stream.IntStream.rangeClosed(1, 60).anyMatch(seconds -> ShadowToast.showedToast(
                "Reconectando a Dominó · Te quedan " + seconds + " s para volver. Si se acaba el tiempo, pierdes la mano.")));
    }

    @Test
    public void aSeatTakenWhileChoosingItIsRefusedAndNoLongerBlocksTheNextSeat() throws Exception {
        // Two rivals, each creating and sitting at one table, so two tables with one free seat
        // each appear in the lobby.
        Rival rival = new Rival(server, "rival1"), other = new Rival(server, "rival3");
        String room = rival.post("create", new JSONObject().put("capacity", 2)).getJSONObject("table").getString("id");
        rival.post("join", new JSONObject().put("roomId", room));
        String next = other.post("create", new JSONObject().put("capacity", 2)).getJSONObject("table").getString("id");
        other.post("join", new JSONObject().put("roomId", next));
        shown("home.entry.domino").performClick();
        Start.await(() -> shown("lobby.domino.join." + room) != null && shown("lobby.domino.join." + room).isEnabled());
        // Opens the seat choice for room, but the pick below comes only after room fills.
        shown("lobby.domino.join." + room).performClick();
        // A third player takes room's last seat between the user's tap and the pick, so the pick
        // is refused.
        new Rival(server, "rival2").post("join", new JSONObject().put("roomId", room));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The refusal is reported by toast, and the user stays in the lobby.
        Start.await(() -> "El asiento elegido ya no está disponible.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The user stays at the lobby list after the refusal.
        Start.await(() -> shown("lobby.domino.tables") != null);
        // 8 s after the refused join its admission is asked how it ended: cancelled, so another seat may be chosen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdmissionPendingRecovery.CHECK_AFTER_MS + 2_000));
        // Once the looper has moved past CHECK_AFTER_MS, the pending admission is reported closed.
        Start.await(() -> "La solicitud de asiento se cerró sin aplicarse. Ya puedes elegir de nuevo.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The other table's join control is enabled again, so the refused pick no longer blocks a
        // new one.
        Start.await(() -> shown("lobby.domino.join." + next) != null && shown("lobby.domino.join." + next).isEnabled());
        shown("lobby.domino.join." + next).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Sitting at the second table reaches the game screen with its start button.
        Start.await(() -> shown("domino.new") != null && shown("domino.new").isShown());
    }

    @Test
    public void aTurnLetRunOutMarksTheSeatAwayAndTheTableResumesIt() throws Exception {
        Rival rival = new Rival(server, "rival1");
        // A 2-second turn, so the user's turn runs out quickly under the looper clock.
        String room = sitAgainst(rival, new JSONObject().put("capacity", 2).put("turnSeconds", 2), 10);
        // The opening can be answered, so the turn that runs out is the user's.
        rival.post("play", opening(rival, room, true).put("roomId", room).put("end", 0));
        // The user lets the turn run out: it passes to the rival and the seat goes away; the open table takes it back.
        until(() -> "resume".equals(rival.table(room).optJSONObject("lastMove").optString("action")));
        // The user's seat (index 1) is no longer marked away after the table's resume.
        assertEquals(false, rival.table(room).getJSONArray("players").getJSONObject(1).optBoolean("away"));
    }

    @Test
    public void theLobbyTabsShowEachGamesTables() throws Exception {
        Rival rival = new Rival(server, "rival1");
        // A double-six table, listed only under tab 6.
        String room = rival.post("create", new JSONObject().put("capacity", 2).put("variant", "double-six")).getJSONObject("table").getString("id");
        rival.post("join", new JSONObject().put("roomId", room));
        shown("home.entry.domino").performClick();
        // The lobby starts on some tab, so tab 6 is chosen explicitly.
        shown("domino.tab.6").performClick();
        Start.await(() -> shown("lobby.domino.table." + room) != null);
        shown("domino.tab.9").performClick();
        // Checked right after the tab click, without waiting.
        assertEquals(null, shown("lobby.domino.table." + room));
    }

    @Test
    public void theLobbySearchAndInPlayFilterNarrowTheTables() throws Exception {
        Rival rival = new Rival(server, "rival1");
        // Two empty union tables. Neither has a hand in play.
        String sol = rival.post("create", new JSONObject().put("name", "Mesa Sol").put("kind", "union")).getJSONObject("table").getString("id");
        String luna = rival.post("create", new JSONObject().put("name", "Mesa Luna").put("kind", "union")).getJSONObject("table").getString("id");
        shown("home.entry.domino").performClick();
        Start.await(() -> shown("lobby.domino.table." + sol) != null && shown("lobby.domino.table." + luna) != null);
        ((EditText) shown("domino.search")).setText("sol");
        // The lowercase "sol" still keeps "Mesa Sol", and "Mesa Luna" is dropped.
        Start.await(() -> shown("lobby.domino.table." + luna) == null && shown("lobby.domino.table." + sol) != null);
        shown("domino.filter.playing").performClick(); // no hand is being played at Mesa Sol
        // The in-play filter removes Mesa Sol as well.
        Start.await(() -> shown("lobby.domino.table." + sol) == null);
    }

    @Test
    public void playsOnTheOwnArmAfterTheRivalOpensTheCentreAtALonganaTable() throws Exception {
        Rival rival = new Rival(server, "rival1");
        // The first deal is fixed: the rival opens with the 2-2 and the user's only 2 is the 1-2.
        String room = sitAgainst(rival, new JSONObject().put("capacity", 2).put("variant", "longana"), 6);
        // armSeat null puts the rival's 2-2 in the centre rather than on an arm.
        rival.post("play", new JSONObject().put("roomId", room).put("first", 2).put("second", 2).put("armSeat", JSONObject.NULL));
        ViewGroup rack = (ViewGroup) shown("domino.rack");
        // Waits until the 1-2 is both in the rack and clickable.
        until(() -> rack.findViewWithTag("domino.hand.1-2") != null && rack.findViewWithTag("domino.hand.1-2").isClickable());
        // Playing it needs no board action, as the wait below shows.
        rack.findViewWithTag("domino.hand.1-2").performClick();
        // The 6-tile rack drops to 5.
        until(() -> rack.getChildCount() == 5);
        // Arm 1 belongs to the user's seat, the second one.
        JSONObject arm = rival.table(room).getJSONArray("arms").getJSONObject(1);
        // One tile on the arm with 1 as its open end: the 1-2 was laid with its 2 toward the
        // centre's 2.
        assertEquals("1 1", arm.getJSONArray("tiles").length() + " " + arm.getInt("end"));
    }

    /** The rival's first tile that the user's rack can (or cannot) answer. */
    private JSONObject opening(Rival rival, String room, boolean answerable) throws Exception {
        // The caller must be on the game screen with the rack showing.
        ViewGroup rack = (ViewGroup) shown("domino.rack");
        // Gathers every pip in the rack into one string, such as " 1-2 3-5" for the tags
        // domino.hand.1-2 and domino.hand.3-5.
        StringBuilder mine = new StringBuilder();
        for (int i = 0; i < rack.getChildCount(); i++) mine.append(String.valueOf(rack.getChildAt(i).getTag()).replace("domino.hand.", " "));
        // The rival's own hand, read through its session.
        JSONArray hand = rival.table(room).getJSONArray("hand");
        // No bound: if no tile matches, getJSONObject runs past the end and throws a
        // JSONException.
        for (int i = 0; ; i++) {
            JSONObject tile = hand.getJSONObject(i);
            // A substring search for each pip. With " 1-2 3-5", a 4-6 matches neither pip, so it
            // is picked only when answerable is false.
            if ((mine.indexOf("" + tile.getInt("first")) >= 0 || mine.indexOf("" + tile.getInt("second")) >= 0) == answerable)
                return new JSONObject().put("first", tile.getInt("first")).put("second", tile.getInt("second"));
        }
    }

    /** The rival makes a table and sits; the user chooses the free seat from the lobby and starts the hand (unless tiles is 0). */
    private String sitAgainst(Rival rival, JSONObject terms, int tiles) throws Exception {
        // terms become the create body, so their capacity, stake and variant set the table.
        String room = rival.post("create", terms).getJSONObject("table").getString("id");
        // The rival sits first and takes seat 1, which leaves seat 2 as the only choice checked
        // below.
        rival.post("join", new JSONObject().put("roomId", room));
        shown("home.entry.domino").performClick();
        // DominoLobby.mode picks the lobby tab the table is listed under, such as 6 for
        // double-six.
        shown("domino.tab." + DominoLobby.mode(terms)).performClick();
        // The join control must be enabled before it can open the seat list.
        Start.await(() -> shown("lobby.domino.join." + room) != null && shown("lobby.domino.join." + room).isEnabled());
        // The lobby names the table after its creator.
        assertEquals("Mesa de rival1", text("lobby.domino.name." + room));
        shown("lobby.domino.join." + room).performClick();
        AlertDialog seats = (AlertDialog) ShadowDialog.getLatestDialog();
        // The seat list offers only the free seat, as its first item.
        assertEquals("Asiento 2", seats.getListView().getAdapter().getItem(0).toString());
        seats.getListView().performItemClick(null, 0, 0);
        // The game screen has shown its start button.
        Start.await(() -> shown("domino.new") != null && shown("domino.new").isShown());
        // Stack-mode callers pass 0 and handle the buy-in themselves.
        if (tiles == 0) return room;
        assertEquals("Empezar", text("domino.new"));
        // The button acts once the seat's own flow has settled; a repeated tap sends nothing more.
        until(() -> { shown("domino.new").performClick();
            // Ends once the rack holds the expected number of tiles and the rival is to lead.
            // Calling performClick on every poll relies on repeated taps sending nothing.
            return ((ViewGroup) shown("domino.rack")).getChildCount() == tiles && text("domino.status").equals("Sale rival1"); });
        return room;
    }

    /**
     * Walks the view tree depth-first and collects each TextView's text with a newline after it.
     * EditTexts count as well, since they are TextViews.
     */
    private static String texts(View view) {
        StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        // The instanceof test in the loop condition stops the walk at leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    /**
     * Waits on the game screen only. Its failure message reads domino.status and domino.board,
     * which text() and shown() need to exist.
     */
    private void until(BooleanSupplier done) throws Exception {
        boolean reached = play(done, 8000); // the message is read after the wait, not before it
        // On failure the message shows the status and board description as they stand at timeout.
        assertTrue(text("domino.status") + " · " + shown("domino.board").getContentDescription(), reached);
    }

    /** Runs the main looper with its clock moving and draws the screen (the deal runs in onDraw) until done or the time is spent. */
    private boolean play(BooleanSupplier done, long millis) throws Exception {
        // One 480×800 bitmap is reused for every frame.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Start.settle();
            // The local shadows the field and takes the same choice of window that shown() makes.
            View screen = this.screen == null ? activity.getWindow().getDecorView() : this.screen;
            // Exact 480×800 specs, so every pass lays the views out at the same size.
            screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 480, 800);
            screen.draw(canvas);
            // Checked only after the draw, so state created in onDraw is visible to the condition.
            if (done.getAsBoolean()) return true;
        }
        return false;
    }

    /** A second player, driven straight against the stand-in server. */
    static final class Rival {
        /**
         * origin is the server's base URL. session is the bearer token sent with every table call.
         */
        final String origin, session;

        /**
         * Each Rival is a separate account, signed in at construction.
         */
        Rival(StandInServer server, String name) throws Exception {
            origin = server.origin();
            JSONObject account = new JSONObject().put("username", name).put("password", "secreto123");
            JSONObject answer = call("POST", "/api/auth/register", account, null);
            session = (answer.has("session") ? answer : call("POST", "/api/auth/login", account, null)).getString("session"); // a taken name signs in

        }

        /**
         * Wraps failures in an unchecked exception, so the call can be used inside BooleanSupplier
         * lambdas, which cannot throw checked exceptions.
         */
        JSONObject table(String room) {
            try { return call("GET", "/api/domino/table?roomId=" + room, null, session).getJSONObject("table"); }
            catch (Exception failed) { throw new IllegalStateException(failed); }
        }

        /**
         * Every action gets a fresh random requestId, so two equal posts are never treated as one
         * request.
         */
        JSONObject post(String action, JSONObject body) throws Exception {
            // body is modified in place, so a JSONObject passed here carries its requestId
            // afterwards.
            return call("POST", "/api/domino/" + action, body.put("requestId", UUID.randomUUID().toString()), session);
        }

        /**
         * Plain HttpURLConnection with a JSON body in and a JSON object out. token null sends no
         * Authorization header.
         */
        private JSONObject call(String method, String path, JSONObject body, String token) throws Exception {
            HttpURLConnection http = (HttpURLConnection) new URL(origin + path).openConnection();
            http.setRequestMethod(method);
            if (token != null) http.setRequestProperty("Authorization", "Bearer " + token);
            // Output is enabled only when there is a body, so GET calls send none.
            if (body != null) {
                http.setDoOutput(true);
                http.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // For status 400 and above, the body is read from the error stream instead of
            // getInputStream, which would throw. Refusals therefore come back as JSON.
            try (InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }
}
