/*
 * Robolectric tests of the club network dialog that a union administrator opens from the home.
 * Setup starts a StandInServer and launches MainActivity, also storing it in ClubsAreaTest.screen.
 * It registers the owner account, has a second member apply for a club, appoints the owner union
 * administrator, and reopens the network until that club's card shows. The tests locate dialog
 * views by tag through tagged() and use the static helpers of ClubsAreaTest and DebtsAreaTest to
 * tap labels and await text. Other accounts' requests go through ClubsAreaTest.Member or
 * NoticesAreaTest.Player to change server state, and the UI is then checked against it.
 */
package com.pelrera.app;

import static com.pelrera.app.ClubsAreaTest.seen;
import static com.pelrera.app.ClubsAreaTest.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrera.server.StandInServer;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The club network reached from the home ("Red de clubes") by the union's administration. */
@RunWith(RobolectricTestRunner.class)
public class ClubNetworkAreaTest {
    final StandInServer server = new StandInServer();
    MainActivity activity;
    /**
     * Id of the member's club "Club Norte". Card, sorteos and invitation tags embed it.
     */
    String clubId;
    /**
     * The second account, which founded the club. Several tests act as this account through its
     * posts.
     */
    ClubsAreaTest.Member socio;

    @Before
    public void start() throws Exception {
        server.start();
        activity = ClubsAreaTest.screen = Start.launch(server).get();
        Start.register(activity, "duena");
        socio = new ClubsAreaTest.Member(server, "socio");
        // The club is applied for before the owner becomes union administrator, so the network
        // opened below already holds it.
        clubId = socio.post("/api/union/applications",
                new JSONObject().put("name", "Club Norte").put("description", "")).getJSONObject("club").getString("id");
        // Appointed only after registration and the club application, and before the network entry
        // is tapped.
        server.appointUnionAdmin("duena");
        do { // the home may open the network before its union read lands: the network then refuses the unknown root
            Start.find(activity, "home.entry.network").performClick();
            // Each round waits for one of two outcomes: the club's card, or the status text saying
            // the network could not be verified. The loop repeats only in the second case.
            Start.await(() -> tagged("club.network.card." + clubId) != null || "No se pudo verificar la red.".contentEquals(((TextView) tagged("club.network.status")).getText()));
        } while (tagged("club.network.card." + clubId) == null);
    }

    @After
    public void stop() {
        Start.stop(server); // its requests and polls end with the activity, not in the next test
    }

    /** A view of the network dialog by its tag. */
    static View tagged(String tag) {
        // Searches the same window list as the ClubsAreaTest helpers and returns the first
        // window's match.
        for (View root : ClubsAreaTest.roots()) if (root.findViewWithTag(tag) != null) return root.findViewWithTag(tag);
        return null;
    }

    /** One tap on a club card: after the double-tap wait it selects the club and lists its players. */
    void select(String id) {
        tagged("club.network.card." + id).performClick();
        // One second of looper time lets the double-tap window expire, so the click counts as a
        // single tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void treeListsClubsPlayersAndOpensAClubByDoubleTap() throws Exception {
        select(clubId);
        seen("1 jugador · 0 en línea");
        seen("socio");
        // Two clicks with no idling in between fall inside the double-tap window and open the club
        // itself.
        tagged("club.network.card." + clubId).performClick();
        tagged("club.network.card." + clubId).performClick();
        Start.await(() -> "Club Norte".contentEquals(((TextView) tagged("club.network.title")).getText()));
        // The "‹" label returns from the club to the network's top level, titled "Red de uniones".
        tap("‹");
        Start.await(() -> "Red de uniones".contentEquals(((TextView) tagged("club.network.title")).getText()));
    }

    @Test
    public void bankDepositRaisesTheClubBalanceAndAWithdrawalAboveItIsRefused() throws Exception {
        select(clubId);
        tap("Recargar fichas");
        Start.await(() -> tagged("club.network.bank.amount") != null);
        ((EditText) tagged("club.network.bank.amount")).setText("300");
        tagged("club.network.bank.submit").performClick();
        seen("Para transferir en este club · 300");
        tap("Retirar fichas");
        Start.await(() -> tagged("club.network.bank.amount") != null);
        ((EditText) tagged("club.network.bank.amount")).setText("500");
        tagged("club.network.bank.submit").performClick();
        seen("El club no tiene fichas suficientes");
    }

    @Test
    public void commissionSplitIsSavedAtTheNextVersion() throws Exception {
        // Opens the commission split of level 1 and waits for its first rate field before editing
        // it.
        tagged("club.network.commission.level.1").performClick();
        Start.await(() -> tagged("club.network.commission.rate.0") != null);
        ((EditText) tagged("club.network.commission.rate.0")).setText("25");
        tagged("club.network.commission.save").performClick();
        seen("repartido");
        // After a successful save the save control is gone from every window.
        assertEquals(null, tagged("club.network.commission.save"));
    }

    @Test
    public void rouletteLimitsAreSavedAndTheBankrollIsFundedFromTheWallet() throws Exception {
        tap("Ruleta");
        // The roulette starts paused with no limits. Toggling it active and saving the two limits
        // makes it report active.
        seen("Pausada · Límites sin configurar");
        tagged("club.network.roulette.active").performClick();
        ((EditText) tagged("club.network.roulette.maxBet")).setText("50");
        ((EditText) tagged("club.network.roulette.dailyLoss")).setText("1000");
        tap("Guardar");
        seen("Activa · Máximo");
        // Funding needs both "Continuar" and "Confirmar". The 200 then shows as the available
        // bankroll.
        tap("Añadir fondo");
        Start.await(() -> tagged("club.network.roulette.funding.amount") != null);
        ((EditText) tagged("club.network.roulette.funding.amount")).setText("200");
        tap("Continuar");
        tap("Confirmar");
        seen("Fondo disponible · 200");
    }

    @Test
    public void earningsHistoryDrillsIntoADayAndThePlayerTraceReplaysTheGame() throws Exception {
        // Records an earning of 40 for the member in this club on the server side, which feeds the
        // earnings history and today's totals.
        server.networkEarning(clubId, "socio", 40);
        tagged("club.network.earnings.history").performClick();
        // The history's row for the current day starts with "Hoy · ". Opening it lists the club on
        // a line of its own.
        tap("Hoy · ");
        seen("Club Norte\n");
        tagged("club.network.earnings.close").performClick();
        select(clubId);
        tap("socio");
        // The member's trace lists their games. Stepping forward in the first domino game shows
        // the first placed tile.
        tap("Dominó · Partida 1");
        tap("Siguiente");
        seen("Asiento 1 colocó 6|6 · 1/2");
    }

    @Test
    public void theDaysEarningsShowOnTheUnionAndClubCardsAndInTheTotals() throws Exception {
        server.networkEarning(clubId, "socio", 40);
        // A refresh makes the dialog read the new earning, which it would not otherwise show.
        tagged("club.network.refresh").performClick();
        // The union's id comes from a separate API session of the owner and is needed to build the
        // union card's tag.
        String unionId = new NoticesAreaTest.Player(server, "duena", false).get("/api/union").getJSONObject("union").getString("id");
        // The expected texts are built with ChipDisplay, the same chip formatting the dialog uses,
        // rather than a fixed string.
        Start.await(() -> tagged("club.network.earnings.today." + unionId) != null
                && ("Hoy +" + ChipDisplay.amount(40)).contentEquals(((TextView) tagged("club.network.earnings.today." + unionId)).getText()));
        assertEquals("Ganancia hoy\n" + ChipDisplay.format(40), ((TextView) tagged("club.network.total.earnings")).getText().toString());
        assertEquals("Hoy +" + ChipDisplay.amount(40), ((TextView) tagged("club.network.earnings.today." + clubId)).getText().toString());
    }

    @Test
    public void botsStartAtTheirRevisionAndElAbiertoRunsForTheChosenMinutes() throws Exception {
        tagged("club.network.bots.open").performClick();
        seen("En espera");
        // Starting the bots moves them from waiting to playing, with all 15 running.
        tagged("club.network.bots.start").performClick();
        seen("Jugando");
        seen("15 de 15");
        tagged("club.network.elabierto.mode.chess").performClick();
        // ElAbierto is enabled for chess with a 30-minute duration. The countdown then starts at
        // 30 min 00 s.
        tagged("club.network.elabierto.enabled").performClick();
        ((EditText) tagged("club.network.elabierto.duration")).setText("30");
        tagged("club.network.elabierto.save").performClick();
        seen("ElAbierto está activado.");
        seen("30 min 00 s restantes · Vence el");
    }

    @Test
    public void aCurrencyRateIsSavedPerUsdAtTheNextVersion() throws Exception {
        tagged("club.network.currencyRates.open").performClick();
        // Rates are shown per US dollar. Input uses a decimal comma, so "0,92" is saved and shown
        // as 0,92 euro.
        seen("1 USD = 920 Fichas");
        ((EditText) tagged("club.network.currencyRates.input.EUR")).setText("0,92");
        tagged("club.network.currencyRates.save.EUR").performClick();
        seen("Tipo de cambio de EUR guardado.");
        seen("1 USD = 0,92 Euro (EUR)");
        ((EditText) tagged("club.network.currencyRates.commission.input")).setText("7,5");
        tagged("club.network.currencyRates.commission.save").performClick();
        seen("Porcentaje guardado · 7,5 %");
    }

    @Test
    public void aChangeByAnotherAdministratorMakesTheShownRevisionStale() throws Exception {
        // A second administrator, appointed after the dialog has loaded, so the dialog still holds
        // revision 0 of each setting.
        ClubsAreaTest.Member other = new ClubsAreaTest.Member(server, "otra");
        server.appointUnionAdmin("otra");
        tagged("club.network.bots.open").performClick();
        seen("ElAbierto está desactivado.");
        tagged("club.network.currencyRates.open").performClick();
        seen("1 USD = 920 Fichas");
        // The other administrator changes bots, ElAbierto and EUR rates at their current
        // revisions, which makes the dialog's copies stale.
        other.post("/api/union/network/bots", new JSONObject().put("action", "start").put("revision", 0));
        other.post("/api/union/network/bots/elabierto", new JSONObject().put("enabled", false).put("modes", new org.json.JSONArray())
                .put("durationMinutes", 90).put("expectedRevision", 0));
        other.post("/api/union/network/currency-rates", new JSONObject().put("fxVersion", 2).put("code", "EUR").put("rate", "0.9").put("expectedVersion", 0));
        // Each stale save is refused with its own message. Afterwards the dialog shows the other
        // administrator's values: 15 of 15 bots and EUR at 0,9.
        tagged("club.network.bots.start").performClick();
        seen("Actualizamos el estado antes de volver a intentarlo.");
        seen("15 de 15");
        ((EditText) tagged("club.network.elabierto.duration")).setText("30");
        tagged("club.network.elabierto.save").performClick();
        seen("Otra sesión cambió los ajustes");
        ((EditText) tagged("club.network.currencyRates.input.RUB")).setText("90");
        tagged("club.network.currencyRates.save.RUB").performClick();
        seen("Los tipos de cambio cambiaron");
        seen("1 USD = 0,9 Euro (EUR)");
    }

    /**
     * Set by ownClub(). Tests that call it use this session for their own API calls.
     */
    NoticesAreaTest.Player duena;

    /** The user's own club Club Sur, founded and approved by her as union administrator. */
    String ownClub() throws Exception {
        // The owner applies for "Club Sur" and, as union administrator, approves the application
        // at version 1. The id of the approved club is returned.
        duena = new NoticesAreaTest.Player(server, "duena", false);
        return duena.post("/api/union/applications/decision", "decision", "approve", "expectedVersion", 1, "applicationId",
                duena.post("/api/union/applications", "name", "Club Sur").getJSONObject("application").getString("id")).getJSONObject("club").getString("id");
    }

    @Test
    public void aDepositToTheOwnClubIsAnInboxNoticeThatIsReadOnSightAndAWithdrawalWaitsForTheOwner() throws Exception {
        String surId = ownClub(), unionId = duena.get("/api/union").getJSONObject("union").getString("id");
        // The union moves 300 into the club. Then the server is told to hold that club's
        // withdrawals for approval, so the 100 withdrawal stays pending.
        duena.post("/api/union/network/transfers", "clubId", unionId, "targetClubId", surId, "action", "deposit", "amount", 300);
        server.networkWithdrawalsNeedApproval(surId);
        // The inbox tags each notice with "notice.network-bank." plus the transfer id; its accept
        // control and status use this prefix.
        String withdrawal = "notice.network-bank." + duena.post("/api/union/network/transfers", "clubId", unionId, "targetClubId", surId,
                "action", "withdraw", "amount", 100).getJSONObject("transfer").getString("id");
        tagged("club.network.notifications").performClick();
        seen("Ingreso · ");
        seen("Pendiente de aprobación");
        android.view.View inbox = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((org.robolectric.shadows.ShadowViewRootImpl) org.robolectric.shadow.api.Shadow.extract(inbox.getViewRootImpl())).callWindowFocusChanged(true);
        Start.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the inbox reads a notice shown for 250 ms
            // The newest request must gain a readAt time; an exception is rethrown as an
            // AssertionError so Start.await fails at once.
            try { return !duena.get("/api/union/requests?offset=0&limit=25").getJSONArray("requests").getJSONObject(0).isNull("readAt"); }
            catch (Exception failed) { throw new AssertionError(failed); }
        });
        tagged(withdrawal + ".accept").performClick();
        tap("Aceptar retiro");
        seen("Movimiento de fichas confirmado.");
        Start.await(() -> ((TextView) tagged(withdrawal + ".status")).getText().toString().startsWith("Completado"));
        // Approving the withdrawal leaves 300 − 100 = 200 as the transfer balance of the root's
        // second child.
        assertEquals(200, duena.get("/api/union/network").getJSONObject("root").getJSONArray("children").getJSONObject(1).getLong("transferBalance"));
    }

    @Test
    public void aWithdrawalFromTheOwnClubAppliedToItsDebtPaysTheDebt() throws Exception {
        String surId = ownClub(), unionId = duena.get("/api/union").getJSONObject("union").getString("id");
        // The club holds 1000 and carries a club debt recorded at denomination version 2. The
        // owner's id is given as the expected debtor.
        duena.post("/api/union/network/transfers", "clubId", unionId, "targetClubId", surId, "action", "deposit", "amount", 1000);
        duena.post("/api/union/network/debts", "clubId", surId, "kind", "club", "expectedDebtorId", duena.id, "amount", 120, "denominationVersion", 2);
        // After the refresh, the owner's club appears among the cards and can be selected.
        tagged("club.network.refresh").performClick();
        Start.await(() -> tagged("club.network.card." + surId) != null);
        select(surId);
        tap("Retirar fichas");
        DebtsAreaTest.type("club.network.bank.amount", "200");
        DebtsAreaTest.check("club.network.bank.applyDebt");
        // With "apply to debt" checked, the 200 withdrawal splits into 24 applied to the debt and
        // 176 paid out: 24 + 176 = 200.
        DebtsAreaTest.idle(() -> ClubsAreaTest.type("Aplicado a deuda · 24 fichas\nRetiro neto · 176", ""));
        tagged("club.network.bank.submit").performClick();
        seen("Neto confirmado · 176 fichas");
        // Once the withdrawal is confirmed, the server reports nothing outstanding on the club's
        // own debt.
        assertEquals(0, duena.get("/api/union/network/debts/own?clubId=" + surId).getLong("outstanding"));
    }

    @Test
    public void sorteosReportListsAClubPlayAndCancellingItRefundsThePlayer() throws Exception {
        // The member makes this club their active club at version 0. The resulting binding
        // supplies the membership id and selection version the play request needs.
        socio.post("/api/union/active-club", new JSONObject().put("clubId", clubId).put("expectedVersion", 0));
        JSONObject binding = socio.get("/api/union").getJSONObject("activeClub").getJSONObject("binding");
        // A play of 10 points on number 07 for the next midday draw. Its id names the cancel
        // control in the report.
        String playId = socio.post("/api/bolita/club/plays", new JSONObject().put("clubId", clubId).put("membershipId", binding.getString("membershipId"))
                .put("selectionVersion", binding.getLong("selectionVersion")).put("period", "midday").put("play", "fijo")
                .put("drawDate", socio.get("/api/bolita/results?label=midday").getJSONObject("nextDraw").getString("drawDate"))
                .put("numbers", new JSONArray().put("07")).put("stakePoints", 10).put("denominationVersion", 2)).getJSONObject("play").getString("id");
        long before = socio.get("/api/auth/session").getLong("walletBalance");
        tagged("club.network.sorteos.open").performClick();
        seen("1 jugadas en total");
        Start.await(() -> tagged("club.network.sorteos.cancel." + playId) != null);
        tagged("club.network.sorteos.cancel." + playId).performClick();
        tap("Anular y devolver fichas");
        seen("Jugada anulada. Se devolvieron las fichas.");
        seen("Anulada y devuelta");
        // Cancelling refunds the whole stake, so the wallet rises by exactly 10 and the cancel
        // control disappears.
        assertEquals(before + 10, socio.get("/api/auth/session").getLong("walletBalance"));
        assertEquals(null, tagged("club.network.sorteos.cancel." + playId));
        tagged("club.network.sorteos.settings.open").performClick();
        seen("Vigente · 0 %");
        ((EditText) tagged("club.network.sorteos.settings.input")).setText("15");
        tagged("club.network.sorteos.settings.save").performClick();
        seen("Comisión guardada.");
        seen("Vigente · 15 %");
    }

    @Test
    public void debtsLedgerListsADebtAndTheOwnerInvitesAClubIntoItsChain() throws Exception {
        String surId = ownClub();
        // The member asks to join Club Sur and the owner approves, so a debt can be recorded
        // against the member in that club.
        duena.post("/api/union/membership-requests/decision", "decision", "approve", "expectedVersion", 1, "membershipRequestId",
                socio.post("/api/union/membership-requests", new JSONObject().put("clubId", surId).put("message", "")).getJSONObject("request").getString("id"));
        duena.post("/api/union/network/debts", "clubId", surId, "debtorUserId", socio.id, "amount", 150, "denominationVersion", 2);
        tagged("club.network.debts.open").performClick();
        seen("socio · Club Sur");
        tap("Cerrar");
        // Each round leaves the current area when a back control exists, then opens the clubs
        // entry. It repeats until Club Sur's network entry appears.
        Start.await(() -> {
            if (Start.find(activity, "area.back") != null) Start.find(activity, "area.back").performClick();
            Start.find(activity, "home.entry.clubs").performClick();
            return tagged("clubs.network." + surId) != null;
        });
        tagged("clubs.network." + surId).performClick();
        tap("Afiliaciones");
        Start.await(() -> tagged("club.network.invite.id") != null && tagged("club.network.invite.id").isShown());
        ((EditText) tagged("club.network.invite.id")).setText("100002");
        tagged("club.network.invite").performClick();
        seen("No hay otro club con ese ID.");
        ((EditText) tagged("club.network.invite.id")).setText("100001");
        tagged("club.network.invite").performClick();
        seen("Espera la respuesta del dueño invitado");
        // The member accepts the first invitation listed in their club's network; after a refresh
        // the affiliation shows as approved and the club's card appears.
        socio.post("/api/union/network/invitations/decision", new JSONObject().put("decision", "accept").put("invitationId",
                socio.get("/api/union/network?clubId=" + clubId).getJSONArray("invitations").getJSONObject(0).getString("id")));
        tagged("club.network.refresh").performClick();
        seen("Afiliación aprobada");
        Start.await(() -> tagged("club.network.card." + clubId) != null);
    }
}
