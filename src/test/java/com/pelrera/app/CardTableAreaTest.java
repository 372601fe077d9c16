/*
 * Robolectric tests that drive MainActivity's card tables against a local StandInServer. The user
 * ana plays through the screen, while a second account, registered over HTTP in start, sits and
 * acts by posting JSON to the server's game routes. Each test chains helpers: createTable fills
 * the lobby form, sit uses the table's accessibility action and amount dialog, and bobSits and
 * bobActs call the server. refresh and drawUntil then advance the paused main looper so the table
 * rereads and redraws. Checks read the table's content description, the texts and bitmap sizes it
 * draws, toasts, dialogs and views found by tag.
 */
package com.pelrera.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrera.server.StandInServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/** Card tables from the home: a second player ("bob") plays through the stand-in's HTTP routes. */
@RunWith(RobolectricTestRunner.class)
public class CardTableAreaTest {
    /**
     * JUnit builds a new test instance for each test method, so every test starts its own server
     * with empty state.
     */
    private final StandInServer server = new StandInServer();
    private MainActivity activity;
    /**
     * Session token of the second account, sent by http as a Bearer header; optString yields an
     * empty string if the response has no session.
     */
    private String bob;

    @Before
    public void start() throws Exception {
        server.start();
        activity = Start.launch(server).get();
        Start.register(activity, "ana");
        // A null session sends no Authorization header, because the account does not exist yet.
        bob = http(null, "/api/auth/register", new JSONObject().put("username", "bob").put("password", "secreto123")).optString("session");
    }

    @After
    public void stop() { Start.stop(server); }

    @Test
    public void createdTableTakesASeatAndPlaysAnAllInToAResultThenReplaysIt() throws Exception {
        // An empty PIN and maximum, with variant spinner position 0, make an open table with no
        // buy-in cap.
        String roomId = createTable("Mesa de Ana", "", "", 0);
        assertEquals("Mesa de Ana", ((TextView) Start.find(activity, "area.title")).getText().toString());
        // The spoken description begins with "Mesa " plus the table name, so "Mesa Mesa de Ana" is
        // expected here.
        assertTrue(table().getContentDescription().toString().startsWith("Mesa Mesa de Ana. Esperando jugadores."));
        bobSits(roomId, 500);
        // ana takes chair 0 with 100 chips while bob holds chair 1 with 500.
        sit(0, "100");
        Start.await(() -> Start.find(activity, "cards.action.all-in") != null);
        // On ana's first turn nothing is owed, so check is offered and call is absent.
        assertTrue(Start.find(activity, "cards.action.check") != null && Start.find(activity, "cards.action.call") == null);
        // Ana raises, Bob raises again, Ana calls: the round closes on a board card and Ana goes all in.
        Start.find(activity, "cards.action.raise").performClick();
        Start.await(() -> Start.find(activity, "cards.action.raise") == null);
        bobActs(roomId, "raise");
        // After bob's re-raise there is a bet to match, so call replaces check.
        refresh(() -> Start.find(activity, "cards.action.call") != null && Start.find(activity, "cards.action.check") == null);
        Start.find(activity, "cards.action.call").performClick();
        // The board array holding one card shows the first betting round has closed.
        refresh(() -> Start.find(activity, "cards.action.all-in") != null && table().room().optJSONArray("board").length() == 1);
        Start.find(activity, "cards.action.all-in").performClick();
        Start.await(() -> Start.find(activity, "cards.action.all-in") == null);
        bobActs(roomId, "call");
        // Waits until the description lists one seat with 200 chips and one with 0.
        refresh(() -> description().contains(", 200 fichas.") && description().contains(", 0 fichas."));
        // The hand is in the table's history and replays.
        Start.find(activity, "cards.options").performClick();
        // Options sheet entry 1 leads to a list of the table's hands; item 0 opens the first one.
        tap(ShadowDialog.getLatestDialog(), "sheet.action.1");
        Start.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        View title = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewWithTag("replay.title");
        assertEquals("Mano 1", ((TextView) title).getText().toString());
        // Its steps name each bet: Ana's raise and call, Bob's raise.
        String steps = text(ShadowAlertDialog.getLatestAlertDialog());
        // The first index of "Sube" being lower than its last index proves the word occurs at
        // least twice.
        assertTrue(steps, steps.indexOf("Sube") < steps.lastIndexOf("Sube") && steps.contains("Iguala"));
    }

    @Test
    public void afterFoldingTheCardsCanBeShownAndChipHistoryAndRebuyFollowTheTable() throws Exception {
        String roomId = createTable("Mesa", "", "", 0);
        bobSits(roomId, 500);
        sit(0, "100");
        Start.await(() -> Start.find(activity, "cards.action.fold") != null);
        // Acting out of turn is refused, and the error body's code field is read, which http
        // returns even for error statuses.
        assertEquals("NOT_YOUR_TURN", bobActs(roomId, "check").optString("code"));
        Start.find(activity, "cards.action.fold").performClick();
        Start.await(() -> Start.find(activity, "cards.action.show") != null);
        Start.find(activity, "cards.action.show").performClick();
        Start.await(() -> Start.find(activity, "cards.action.show") == null);
        // The own name plate opens the personal chip history.
        table().performAccessibilityAction(android.R.attr.permission, null);
        // The message starts with the hand number and the chips before and after; a fold with no
        // bet keeps 100 → 100.
        Start.await(() -> message().startsWith("Mano 1 · 100 fichas → 100 fichas"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        Start.find(activity, "cards.buy").performClick();
        AlertDialog buy = latest();
        // A first confirm with an empty amount keeps the dialog open and shows the hint asserted
        // next.
        buy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(text(buy).contains("Escribe cuántas fichas añades."));
        field(buy, "cards.buy.amount").setText("50");
        buy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.await(() -> !buy.isShowing());
        // 100 chips plus the 50 added gives the expected 150.
        refresh(() -> description().contains("ana, 150 fichas."));
    }

    @Test
    public void privateTableAsksForItsPinThePlayerStandsUpAndTheCreatorDeletesIt() throws Exception {
        // A non-empty PIN makes the table private, so sitting later asks for "4321".
        String roomId = createTable("Privada", "4321", "", 0);
        Start.find(activity, "area.back").performClick();
        openRow(roomId);
        Start.await(() -> Start.find(activity, "cards.table") != null);
        // Seat index 2 added to the same base that sit uses asks for that chair.
        table().performAccessibilityAction(16842752 + 2, null);
        AlertDialog seat = latest();
        field(seat, "cards.seat.amount").setText("100");
        seat.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until a newer dialog, the PIN prompt, has replaced the seat dialog as the latest.
        Start.await(() -> ShadowAlertDialog.getLatestAlertDialog() != seat);
        AlertDialog pin = latest();
        field(pin, "table.pin.entry").setText("4321");
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        refresh(() -> description().contains("ana, 100 fichas."));
        Start.find(activity, "cards.stand").performClick();
        // Standing up removes ana's entry from the description and the stand control from the
        // screen.
        refresh(() -> !description().contains("ana, ") && Start.find(activity, "cards.stand") == null);
        Start.find(activity, "cards.options").performClick();
        // Sheet entry 4 asks to delete the table, and the alert's positive button confirms it.
        tap(ShadowDialog.getLatestDialog(), "sheet.action.4");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.await(() -> Start.find(activity, "cards.create") != null && Start.find(activity, "cards.room." + roomId) == null
                && text(activity.getWindow().getDecorView()).contains("Todavía no hay mesas de cartas."));
    }

    @Test
    public void aSeatOnATableItsCreatorDeletedMeanwhileLeadsBackToTheLobby() throws Exception {
        String roomId = bobCreatesATable();
        openRow(roomId);
        Start.await(() -> Start.find(activity, "cards.table") != null);
        // bob deletes the table over HTTP with version 1 while ana's screen still shows it.
        http(bob, "/api/game/delete", new JSONObject().put("roomId", roomId).put("version", 1).put("requestId", UUID.randomUUID().toString()));
        // The seat request hits a table that is gone, so the app shows a toast and returns to the
        // empty lobby.
        sit(0, "100");
        Start.await(() -> "La mesa ya no existe.".equals(ShadowToast.getTextOfLatestToast()) && Start.find(activity, "cards.create") != null
                && text(activity.getWindow().getDecorView()).contains("Todavía no hay mesas de cartas."));
    }

    @Test
    public void aBuyInAboveTheTableMaximumIsRefusedAndNoLongerBlocksTheNextSeat() throws Exception {
        // A configured maximum of "200" makes the 300 buy-in asked next out of range.
        createTable("Con tope", "", "200", 0);
        sit(0, "300");
        refresh(() -> "La entrada debe estar entre el mínimo y el máximo de la mesa.".equals(ShadowToast.getTextOfLatestToast()));
        // The description still ends with the waiting text, so the refused buy-in did not seat
        // anyone.
        assertTrue(description().endsWith("Esperando jugadores. "));
        // The table's 2 s refresh runs on past the 8 s after which the refused seat is asked how it ended.
        refresh(() -> "La solicitud de asiento se cerró sin aplicarse. Ya puedes elegir de nuevo.".equals(ShadowToast.getTextOfLatestToast()));
        sit(0, "150");
        refresh(() -> description().contains("ana, 150 fichas."));
    }

    @Test
    public void aWaitingTableCountsDownToItsFirstHandOnceTwoPlayersSit() throws Exception {
        // The server holds the first deal for 3 000 ms after two players sit, leaving time to see
        // the countdown.
        server.delayCardStart(3_000);
        String roomId = createTable("Mesa", "", "", 0);
        bobSits(roomId, 500);
        sit(0, "100");
        // drawn() separates texts with '|', so "|Empieza en|" matches only a whole drawn string.
        Start.await(() -> drawn().contains("|Empieza en|") && Start.find(activity, "cards.action.fold") == null);
        // The 2 s refresh reads the table again until the hand is dealt.
        Start.await(() -> {
            // Each check advances the main looper's clock by 2 s so the table's refresh runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return Start.find(activity, "cards.action.fold") != null;
        });
        assertTrue(!drawn().contains("|Empieza en|"));
    }

    @Test
    public void onceTheRegularTurnTimeIsOverTheTurnRunsOnTheReserve() throws Exception {
        // A 1 000 ms regular turn time ends quickly, so the reserve clock takes over within a few
        // refreshes.
        server.cardTurnTime(1_000);
        String roomId = createTable("Mesa", "", "", 0);
        bobSits(roomId, 500);
        sit(0, "100");
        // Before the regular time runs out, the description already reports the reserve.
        Start.await(() -> Start.find(activity, "cards.action.fold") != null && !drawn().isEmpty() && description().contains("Reserva 30 s. "));
        refresh(() -> !drawn().isEmpty() && description().contains("Tiempo extra ") && description().contains("ana, turno 0 segundos, reserva "));
    }

    @Test
    public void tresTresDrawsThroughTheCardStripAndAFoldedPlayerPicksTheCardsToShow() throws Exception {
        // Spinner position 2 selects the variant played here, with its card strip for drawing.
        String roomId = anaChecksFirst("Tres", 2);
        bobActs(roomId, "check");
        refresh(() -> Start.find(activity, "cards.choice60.0") != null);
        JSONArray before = own();
        // Taps the choices for cards 0, 1 and 2 in the draw strip.
        for (int card = 0; card < 3; card++) Start.find(activity, "cards.choice60." + card).performClick();
        // Reaches the change button by position, as the second child of the strip's second child,
        // so it depends on the strip's layout.
        TextView change = (TextView) ((ViewGroup) ((ViewGroup) Start.find(activity, "cards.strip60")).getChildAt(1)).getChildAt(1);
        assertEquals("Cambiar 2", change.getText().toString());
        change.performClick();
        Start.await(() -> Start.find(activity, "cards.strip60") == null);
        // Card 0 has a new id after the draw, while card 2 keeps its old id.
        assertTrue(!own().optJSONObject(0).optString("id").equals(before.optJSONObject(0).optString("id"))
                && own().optJSONObject(2).optString("id").equals(before.optJSONObject(2).optString("id")));
        // After ana's draw it is still not bob's turn to check, so the server refuses him.
        assertEquals("NOT_YOUR_TURN", bobActs(roomId, "check").optString("code"));
        bobActs(roomId, "draw");
        refresh(() -> Start.find(activity, "cards.action.fold") != null);
        Start.find(activity, "cards.action.fold").performClick();
        Start.await(() -> Start.find(activity, "cards.action.show") != null);
        Start.find(activity, "cards.action.show").performClick();
        // In the pick list, item 1 chooses ana's second card, and the positive button sends the
        // choice.
        shadowOf(latest()).clickOnItem(1);
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.await(() -> Start.find(activity, "cards.action.show") == null);
        // Reads from bob's view, where players entry 0 is ana's seat, to see which of her cards
        // were revealed to others.
        JSONArray seen = http(bob, "/api/game/state", null).optJSONObject("room").optJSONArray("players").optJSONObject(0).optJSONArray("cards");
        // Only card 1 is visible, with the same id ana holds; positions 0 and 2 stay null.
        assertTrue(seen.isNull(0) && seen.optJSONObject(1).optString("id").equals(own().optJSONObject(1).optString("id")) && seen.isNull(2));
    }

    @Test
    public void aSeatAskedOnAStaleTableIsRejectedReportedAndTakenOnceTheTableIsReadAgain() throws Exception {
        String roomId = createTable("Mesa", "", "", 0);
        // The extra argument skips the wait, so ana's screen still shows the table as it was
        // before bob sat.
        bobSits(roomId, 500, true);
        sit(0, "100");
        // The seat request built on the old table version is refused with a toast, and the screen
        // then shows bob.
        Start.await(() -> "La mesa cambió. Revisa el estado actualizado antes de actuar.".equals(ShadowToast.getTextOfLatestToast())
                && description().contains("bob, "));
        // The refused seat request is reported in the seat diagnostics.
        Start.await(() -> server.seatDiagnostics.contains("seat http-4xx 409"));
        // The second request is built from the reread table and succeeds.
        sit(0, "100");
        refresh(() -> description().contains("ana, 100 fichas."));
    }

    @Test
    public void theOthersAtTheTableShowTheirPhotoAndChatAsABubbleAndTheOptionsGiveTheRulesAndTheOwnChat() throws Exception {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // Writes a 64×48 PNG with ImageIO so the drawn photo can be recognized by its size.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        // expectedVersion 0 goes with the account's first photo upload, sent as a base64 data URL.
        http(bob, "/api/profile/photo", new JSONObject().put("expectedVersion", 0).put("requestId", UUID.randomUUID().toString())
                .put("photoDataUrl", "data:image/png;base64," + java.util.Base64.getEncoder().encodeToString(png.toByteArray())));
        String roomId = createTable("Mesa", "", "", 0);
        bobSits(roomId, 500);
        http(bob, "/api/table-social/message", new JSONObject().put("roomId", roomId).put("text", "¡Suerte a todos!").put("requestId", UUID.randomUUID().toString()));
        // drawn() records each drawn bitmap as width x height, so "|64x48|" shows the uploaded
        // photo reached the seat.
        refresh(() -> drawn().contains("¡Suerte a todos!|") && drawn().contains("|64x48|"));
        Start.find(activity, "cards.options").performClick();
        tap(ShadowDialog.getLatestDialog(), "sheet.action.0");
        // Sheet entry 0 shows the rules of the table's variant as the dialog message.
        assertEquals("3 propias y 2 de mesa, una por ronda. 3 rondas de apuestas. Sin color ni escalera.", message());
        sit(0, "100");
        refresh(() -> description().contains("ana, "));
        Start.find(activity, "cards.options").performClick();
        // Sheet entry 2 opens ana's own chat dialog, which needs her to be seated first.
        tap(ShadowDialog.getLatestDialog(), "sheet.action.2");
        AlertDialog chat = latest();
        field(chat, "cards.chat.text").setText("Hola, mesa");
        chat.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        refresh(() -> drawn().contains("|Hola, mesa|"));
    }

    @Test
    public void theCardSqueezeFromTheOptionsHidesTheOwnCardsUntilTheyAreShown() throws Exception {
        String roomId = createTable("Mesa", "", "", 0);
        Start.find(activity, "cards.options").performClick();
        // Sheet entry 3 turns the squeeze on before any cards are dealt.
        tap(ShadowDialog.getLatestDialog(), "sheet.action.3");
        bobSits(roomId, 500);
        sit(0, "100");
        // The table speaks what it draws: the covered cards and how to reveal them.
        Start.await(() -> !drawn().isEmpty() && description().contains("Desliza hacia un lado para ligar por arriba o usa Mostrar mis cartas."));
        // The readPermission constant works as the reveal action id, and the call returns true
        // when the table handles it.
        assertTrue(table().performAccessibilityAction(android.R.attr.readPermission, null));
        Start.await(() -> !drawn().isEmpty() && !description().contains("Mostrar mis cartas"));
    }

    @Test
    public void aPotShortcutRaisesToTheTotalItComputes() throws Exception {
        String roomId = anaChecksFirst("Mesa", 0);
        bobActs(roomId, "raise");
        // 20 to call, and three quarters of the pot after calling (40) on top: 50.
        refresh(() -> Start.find(activity, "cards.raise.75") != null);
        // The 75% shortcut label shows the total of 50, formatted by ChipDisplay.
        assertEquals("75% · " + ChipDisplay.format(50), ((TextView) Start.find(activity, "cards.raise.75")).getText().toString());
        Start.find(activity, "cards.raise.75").performClick();
        Start.await(() -> Start.find(activity, "cards.raise.75") == null);
        // bob's view of currentBet confirms the raise reached the server as a total of 50.
        assertEquals(50, http(bob, "/api/game/state", null).optJSONObject("room").optLong("currentBet"));
    }

    @Test
    public void aCheckChosenBeforeTheTurnIsSentWhenItComesAndDroppedWhenABetComesFirst() throws Exception {
        String roomId = createTable("Mesa", "", "", 0);
        // Here bob takes chair 0, so ana at chair 1 waits for her turn and sees preselect options.
        http(bob, "/api/game/seat", new JSONObject().put("roomId", roomId).put("seat", 0).put("buyIn", 500).put("requestId", UUID.randomUUID().toString()));
        refresh(() -> description().contains("bob, "));
        sit(1, "100");
        refresh(() -> Start.find(activity, "cards.preselect.check") != null);
        Start.find(activity, "cards.preselect.check").performClick();
        // The chosen preselect shows a check mark and its turn text.
        assertEquals("✓ Pasar en mi turno", ((TextView) Start.find(activity, "cards.preselect.check")).getText().toString());
        bobActs(roomId, "check");
        // Ana's turn comes with nothing to call: her check closes the round and the next card shows.
        refresh(() -> Start.find(activity, "cards.preselect.check") != null && table().room().optJSONArray("board").length() == 1);
        // Chooses check again ahead of the new round; bob's raise arrives first, so the choice
        // must be dropped.
        Start.find(activity, "cards.preselect.check").performClick();
        bobActs(roomId, "raise");
        refresh(() -> Start.find(activity, "cards.action.call") != null);
        Start.settle();
        assertTrue(Start.find(activity, "cards.action.check") == null && Start.find(activity, "cards.action.call") != null);
        // A dropped preselect sends nothing, so the server's "bet to match" refusal never comes
        // back as a toast.
        assertTrue(!"Hay una apuesta que igualar.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void chipsReachingThePotPlayTheirCue() throws Exception {
        String roomId = createTable("Mesa", "", "", 0);
        // Reads the private cardSound field, then its samples SoundPool, through reflection.
        SoundPool samples = (SoundPool) member(member(activity, "cardSound"), "samples");
        // Marks the sample as loaded in the shadow so that later plays of it are recorded.
        shadowOf(samples).notifyResourceLoaded(R.raw.card_pot_arrival, true);
        bobSits(roomId, 500);
        sit(0, "100");
        Start.await(() -> Start.find(activity, "cards.action.raise") != null);
        Start.find(activity, "cards.action.raise").performClick();
        Start.await(() -> Start.find(activity, "cards.action.raise") == null && table().room().optLong("pot") > 0);
        // The cue is not played when the bet is made; it is played only when drawn frames bring
        // the chips into the pot.
        assertTrue(!shadowOf(samples).wasResourcePlayed(R.raw.card_pot_arrival));
        drawUntil(() -> shadowOf(samples).wasResourcePlayed(R.raw.card_pot_arrival));
    }

    @Test
    public void aRaiseOfTheOtherPlayerSoundsTheBetTone() throws Exception {
        String roomId = anaChecksFirst("Mesa", 0);
        bobActs(roomId, "raise");
        refresh(() -> Start.find(activity, "cards.action.call") != null);
        // Advances 400 ms so any delayed tone posted after the refresh can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(ShadowToneGenerator.getPlayedTones().stream().anyMatch(tone -> tone.type() == ToneGenerator.TONE_PROP_BEEP));
    }

    @Test
    public void theDealOfTheOwnCardsSetsTheCardsInMotion() throws Exception {
        String roomId = createTable("Mesa", "", "", 0);
        // Saves the table's own listener and wraps it, so the counter sees each motion and the
        // table's normal reaction still runs.
        Runnable joined = (Runnable) member(table(), "cardMotionListener");
        int[] motions = {0};
        table().setCardMotionListener(() -> { motions[0]++; joined.run(); });
        bobSits(roomId, 500);
        sit(0, "100");
        // An empty board means the counted motion came from dealing ana's cards, not from a board
        // card.
        drawUntil(() -> motions[0] > 0 && table().room().optJSONArray("board").length() == 0);
    }

    @Test
    public void aBoardCardPlaysTheCardMotionSample() throws Exception {
        String roomId = anaChecksFirst("Mesa", 0);
        SoundPool samples = (SoundPool) member(member(activity, "cardSound"), "samples");
        // Marks the card_motion sample as loaded; bob's check closes the round and deals a board
        // card.
        shadowOf(samples).notifyResourceLoaded(R.raw.card_motion, true);
        bobActs(roomId, "check");
        drawUntil(() -> shadowOf(samples).wasResourcePlayed(R.raw.card_motion));
    }

    @Test
    public void whileSeatedAtOneTableTheRowTappedInTheLobbyShowsTheTappedTable() throws Exception {
        String first = createTable("Primera", "", "", 0);
        Start.find(activity, "area.back").performClick();
        createTable("Segunda", "", "", 0);
        // ana sits at the second table, "Segunda", which is the one opened last.
        sit(0, "100");
        refresh(() -> description().contains("ana, 100 fichas."));
        Start.find(activity, "area.back").performClick();
        openRow(first);
        // The description must name "Primera", the row tapped, and not the table where ana sits.
        Start.await(() -> Start.find(activity, "cards.table") != null && description().startsWith("Mesa Primera."));
    }

    @Test
    public void aSeatIsTakenFromTheLobbyPreviewOfAChosenRow() throws Exception {
        String roomId = bobCreatesATable();
        Start.find(activity, "home.entry.cards").performClick();
        // The lobby row for the table has a preview control tagged with the room id.
        Start.await(() -> Start.find(activity, "cards.preview." + roomId) != null);
        Start.find(activity, "cards.preview." + roomId).performClick();
        Start.await(() -> Start.find(activity, "cards.preview") != null);
        TableView preview = (TableView) Start.find(activity, "cards.preview");
        // The preview is its own TableView; no full table screen is open yet.
        assertTrue(preview.getContentDescription().toString().startsWith("Mesa De Bob.") && Start.find(activity, "cards.table") == null);
        // Chair 2 through the same accessibility base that sit uses, here on the preview.
        preview.performAccessibilityAction(16842752 + 2, null);
        AlertDialog seat = latest();
        field(seat, "cards.seat.amount").setText("100");
        seat.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        refresh(() -> description().contains("ana, 100 fichas."));
    }

    // ---- helpers ----

    private static Object member(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class's own fields and throws
        // NoSuchFieldException when the name is not there.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** A new table where Bob sits, then Ana at chair 0 with 100, who checks her first turn; returns its id. */
    private String anaChecksFirst(String name, int variant) throws Exception {
        String roomId = createTable(name, "", "", variant);
        bobSits(roomId, 500);
        sit(0, "100");
        // ana's first turn owes nothing, so check appears; the next wait makes sure the check was
        // sent before the helper returns.
        Start.await(() -> Start.find(activity, "cards.action.check") != null);
        Start.find(activity, "cards.action.check").performClick();
        Start.await(() -> Start.find(activity, "cards.action.check") == null);
        return roomId;
    }

    /** Opens the card lobby from the home and taps the table's row. */
    private void openRow(String roomId) throws Exception {
        Start.find(activity, "home.entry.cards").performClick();
        // Rows are tagged "cards.room." plus the room id.
        Start.await(() -> Start.find(activity, "cards.room." + roomId) != null);
        Start.find(activity, "cards.room." + roomId).performClick();
    }

    /** Bob creates the table "De Bob" (trio-par, 100 fichas) through the stand-in; returns its id. */
    private String bobCreatesATable() throws Exception {
        // Created only on the server; the screen finds the table only through the lobby.
        return http(bob, "/api/game/create", new JSONObject().put("name", "De Bob").put("variant", "trio-par").put("buyIn", 100)
                .put("requestId", UUID.randomUUID().toString())).optJSONObject("room").optString("id");
    }

    /** Opens the card lobby from the home and creates a table through its form; returns its id. */
    private String createTable(String name, String pin, String maximum, int variant) throws Exception {
        Start.find(activity, "home.entry.cards").performClick();
        Start.await(() -> Start.find(activity, "cards.create") != null);
        Start.find(activity, "cards.create").performClick();
        AlertDialog form = latest();
        field(form, "table.create.name.value").setText(name);
        field(form, "table.create.tablePin.value").setText(pin);
        field(form, "table.create.configuredMaxBuyIn.value").setText(maximum);
        ((Spinner) form.getWindow().getDecorView().findViewWithTag("table.create.variant.value")).setSelection(variant);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the created table is on screen with a description.
        Start.await(() -> Start.find(activity, "cards.table") != null && table().getContentDescription() != null);
        // Uses the first room listed in bob's state as the id of the table just created.
        return http(bob, "/api/game/state", null).optJSONArray("rooms").optJSONObject(0).optString("id");
    }

    /** Takes the seat through the table's accessibility action and the amount dialog. */
    private void sit(int seat, String amount) throws Exception {
        // The accessibility action id is a fixed base plus the chair index, so chair 0 uses the
        // base itself.
        table().performAccessibilityAction(16842752 + seat, null);
        AlertDialog dialog = latest();
        // latest() has already idled the looper, so the dialog's fields and buttons are bound.
        field(dialog, "cards.seat.amount").setText(amount);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Bob sits through HTTP; the table on screen follows, or stays as it was (stale) when asked. */
    private void bobSits(String roomId, long buyIn, boolean... stale) throws Exception {
        // bob always takes chair 1, and the request id is fresh each call so the request is
        // treated as new.
        http(bob, "/api/game/seat", new JSONObject().put("roomId", roomId).put("seat", 1).put("buyIn", buyIn).put("requestId", UUID.randomUUID().toString()));
        // Passing any value, true or false, skips the wait and leaves ana's screen unrefreshed.
        if (stale.length == 0) refresh(() -> description().contains("bob, "));
    }

    private JSONObject bobActs(String roomId, String type) throws Exception {
        // Reads the current hand number and version first, so the action matches the server's
        // present state.
        JSONObject room = http(bob, "/api/game/state", null).optJSONObject("room");
        // Every action type sends an amount of 20 and empty card lists; the response is returned
        // so callers can read a refusal's code.
        return http(bob, "/api/game/action", new JSONObject().put("roomId", roomId).put("type", type).put("handNumber", room.optLong("handNumber"))
                .put("version", room.optLong("version")).put("amount", 20).put("indices", new JSONArray()).put("cardIds", new JSONArray())
                .put("requestId", UUID.randomUUID().toString()));
    }

    /** Draws the table every 50 ms of the clock (its cues sound as it draws) until done holds. */
    private void drawUntil(java.util.function.BooleanSupplier done) throws Exception {
        Start.await(() -> {
            // Each round advances the clock by 50 ms and then draws, since the sound cues fire
            // while drawing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawn();
            return done.getAsBoolean();
        });
    }

    /** Lets the table's 2 s refresh run until the screen shows what is expected. */
    private void refresh(java.util.function.BooleanSupplier done) throws Exception {
        // Runs at most 10 rounds of 2 s each, 20 s of looper time, and stops early once done
        // holds; if it already holds, no round runs.
        for (int round = 0; round < 10 && !done.getAsBoolean(); round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // Start.await(() -> true) returns at once and lets the looper run the refresh it
            // triggered.
            Start.await(() -> true);
            // Real 100 ms lets the server's HTTP threads answer before the looper is idled again.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The last check goes to Start.await, so if no round ever met the condition it is checked
        // once more there.
        Start.await(done);
    }

    /** The newest dialog once its show listener has run (it binds the buttons that keep it open). */
    private static AlertDialog latest() {
        // Idling first lets the dialog's show listener run before the test touches its buttons.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Players entry 0 of the table's room is chair 0, where the callers seat ana.
     */
    private JSONArray own() { return table().room().optJSONArray("players").optJSONObject(0).optJSONArray("cards"); }
    /** What the table draws: its texts, and the size of each bitmap drawn from a part of it (the seat photos). */
    private String drawn() {
        // The leading '|' lets checks match "|text|" even for the first drawn string.
        StringBuilder drawn = new StringBuilder("|");
        // Measure and layout at a fixed 1080×1600 so the table draws at a known size, whether or
        // not it is attached.
        table().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        table().layout(0, 0, 1080, 1600);
        table().draw(new Canvas(Bitmap.createBitmap(1080, 1600, Bitmap.Config.ARGB_8888)) {
            // Only this drawText overload and this drawBitmap overload are recorded; other draw
            // calls go to the real bitmap.
            @Override public void drawText(String text, float x, float y, Paint paint) { drawn.append(text).append('|'); }
            @Override public void drawBitmap(Bitmap bitmap, Rect part, RectF target, Paint paint) {
                drawn.append(bitmap.getWidth()).append('x').append(bitmap.getHeight()).append('|');
            }
        });
        return drawn.toString();
    }
    private TableView table() { return (TableView) Start.find(activity, "cards.table"); }
    /**
     * String.valueOf turns a missing description into "null" instead of throwing.
     */
    private String description() { return String.valueOf(table().getContentDescription()); }
    private static String message() {
        AlertDialog dialog = latest();
        // No dialog yields an empty string, so checks like startsWith just stay false.
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }
    private static EditText field(Dialog dialog, String tag) { return dialog.getWindow().getDecorView().findViewWithTag(tag); }
    private static void tap(Dialog dialog, String tag) { dialog.getWindow().getDecorView().findViewWithTag(tag).performClick(); }
    private static String text(Dialog dialog) { return text(dialog.getWindow().getDecorView()); }

    private static String text(View view) {
        // Collects the text of each TextView depth first, one per line, including those nested in
        // groups.
        StringBuilder out = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        if (view instanceof android.view.ViewGroup)
            for (int index = 0; index < ((android.view.ViewGroup) view).getChildCount(); index++) out.append(text(((android.view.ViewGroup) view).getChildAt(index)));
        return out.toString();
    }

    private JSONObject http(String session, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.origin() + path).openConnection();
        if (session != null) connection.setRequestProperty("Authorization", "Bearer " + session);
        // A body switches to POST with output; with no body the connection stays at its default
        // GET.
        if (body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.toString().getBytes(UTF_8));
        }
        // Statuses of 400 and above are read from the error stream, since getInputStream throws
        // for them, so refusals come back as JSON.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), UTF_8));
        }
    }
}
