/*
 * Drives MainActivity's counter, debt and recharge screens as "titular". In setup, titular creates
 * Club Deuda, admits socio and is made the union's admin before the profile menu's Contador is
 * opened. Setup assigns ClubsAreaTest.screen so that class's text-finding helpers search this
 * activity, while its Member and NoticesAreaTest.Player post debts and read balances straight from
 * the server. The local helpers find views by tag or spoken description and poll through idle,
 * which also moves the main looper's clock so debounced screens react. The assertions treat a
 * shown chip as five stored units: a debt of 150 shows as 30.
 */
package com.pelrera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrera.server.StandInServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The counter, debts and the admin recharge, reached from the profile menu's "Contador" as the union's titular owning a club. */
@RunWith(RobolectricTestRunner.class)
public class DebtsAreaTest {
    final StandInServer server = new StandInServer();
    MainActivity activity;
    ClubsAreaTest.Member socio;
    /**
     * Acts as titular over HTTP, beside the same account on screen.
     */
    NoticesAreaTest.Player titular;
    /**
     * Set when socio joins, then used in every debt post and read.
     */
    String clubId;

    @Before
    public void start() throws Exception {
        server.start();
        activity = ClubsAreaTest.screen = Start.launch(server).get();
        Start.register(activity, "titular");
        // An instance used only to hand this activity to createClub.
        ClubsAreaTest clubs = new ClubsAreaTest();
        clubs.activity = activity;
        ClubsAreaTest.createClub(clubs, "Club Deuda");
        socio = new ClubsAreaTest.Member(server, "socio");
        clubId = socio.join("Club Deuda");
        ClubsAreaTest.admit("socio");
        // The later tests act as the union's admin: recharges, the reserve and the network rates.
        server.appointUnionAdmin("titular");
        titular = new NoticesAreaTest.Player(server, "titular", false);
        // Backs out of the member list and the area to reach the home.
        ClubsAreaTest.tap("‹");
        Start.find(activity, "area.back").performClick();
        // The profile menu offers "Contador" once the user is in a club.
        Start.await(() -> Start.find(activity, "home.profile") != null);
        Start.find(activity, "home.profile").performClick();
        // The option sits in a dialog, so it is found through NoticesAreaTest.inDialog.
        Start.await(() -> NoticesAreaTest.inDialog("home63.profile.option.counter") != null && NoticesAreaTest.inDialog("home63.profile.option.counter").isShown());
        NoticesAreaTest.inDialog("home63.profile.option.counter").performClick();
    }

    @After
    public void stop() { Start.stop(server); }

    @Test
    public void counterSendsInDollarsThenCollectsApplyingTheDebtWithReceiptAndHistory() throws Exception {
        // A debt of 150 stored units, that is 30 chips, for socio.
        titular.post("/api/union/network/debts", "clubId", clubId, "debtorUserId", socio.id, "amount", 150, "denominationVersion", 2);
        ClubsAreaTest.tap("socio");
        ClubsAreaTest.tap("Enviar");
        amountReady();
        ClubsAreaTest.tap("Fichas ▾");
        ClubsAreaTest.tap("USD");
        // One dollar is sent, and the confirmation shows it as ChipDisplay.amount(4600).
        type("club.counter.operation.amount", "1");
        ClubsAreaTest.tap("Confirmar ingreso");
        ClubsAreaTest.seen("Enviaste " + ChipDisplay.amount(4600));
        // Withdrawing 100 chips against the 30-chip debt sends 30 to the debt and pays 70 out, as
        // seen below.
        withdrawApplyingDebt();
        ClubsAreaTest.seen("Movimiento confirmado");
        ClubsAreaTest.seen("Aplicado a deuda · 30");
        ClubsAreaTest.seen("Neto confirmado · 70");
        ClubsAreaTest.tap("Entendido");
        ClubsAreaTest.tap("Historial");
        ClubsAreaTest.seen("Retiro de fichas");
        ClubsAreaTest.seen("Envío de fichas");
        // The whole debt is now settled.
        assertEquals(0, socio.get("/api/union/network/debts/own?clubId=" + clubId).getLong("outstanding"));
    }

    @Test
    public void counterSendsToTwoMembersThenCollectsFromBothApplyingEachOnesDebt() throws Exception {
        ClubsAreaTest.Member amiga = new ClubsAreaTest.Member(server, "amiga");
        amiga.join("Club Deuda");
        // The first pending request is amiga's, approved over HTTP with expectedVersion 1.
        titular.post("/api/union/membership-requests/decision", "decision", "approve", "expectedVersion", 1, "membershipRequestId",
                titular.get("/api/union/membership-requests?status=pending&clubId=" + clubId).getJSONArray("requests").getJSONObject(0).getString("id"));
        titular.post("/api/union/network/debts", "clubId", clubId, "debtorUserId", socio.id, "amount", 150, "denominationVersion", 2);
        // socio owes 150 stored (30 chips) and amiga 50 (10 chips).
        titular.post("/api/union/network/debts", "clubId", clubId, "debtorUserId", amiga.id, "amount", 50, "denominationVersion", 2);
        ClubsAreaTest.tap("socio");
        // Both members are selected, so one send and one withdrawal cover both.
        ClubsAreaTest.tap("amiga");
        ClubsAreaTest.tap("Enviar");
        amountReady();
        type("club.counter.operation.amount", "10");
        ClubsAreaTest.tap("Confirmar ingreso");
        ClubsAreaTest.seen("Enviaste 10");
        withdrawApplyingDebt();
        // Each row names its member, then the part of the 100 that went to that member's debt.
        ClubsAreaTest.seen("socio\nAplicado a deuda · 30");
        ClubsAreaTest.seen("amiga\nAplicado a deuda · 10");
        // amiga started at 5000, got 10 chips (50) and lost the 100 withdrawn (500), the debt part
        // included.
        assertEquals(5000 + 50 - 500, amiga.get("/api/auth/session").getLong("walletBalance"));
    }

    @Test
    public void titularRecordsAPlayersDebtOwedOnThePlayersBadge() throws Exception {
        ClubsAreaTest.tap("Deudas");
        ClubsAreaTest.tap("Elegir club afiliado");
        ClubsAreaTest.tap("Club Deuda");
        ClubsAreaTest.tap("Elegir jugador");
        ClubsAreaTest.tap("socio");
        ClubsAreaTest.tap("Registrar deuda de jugador");
        type("club.counter.debt.amount", "40");
        // ClubsAreaTest.type with an empty value only checks that this text is shown, here the
        // note that no chips move.
        idle(() -> ClubsAreaTest.type("Sin asignación ni retiro de fichas.", ""));
        // The equivalent line must not repeat the unit word.
        assertFalse(String.valueOf(((TextView) ClubsAreaTest.labelled("Equivalente · ")).getText()).contains("fichas fichas"));
        ClubsAreaTest.tap("Registrar deuda");
        ClubsAreaTest.seen("socio · Club Deuda · 40 fichas");
        // 40 chips recorded as debt read as 200 stored.
        assertEquals(200, socio.get("/api/union/network/debts/own?clubId=" + clubId).getLong("outstanding"));
    }

    @Test
    public void titularSettlesPartOfADebtWithThePlayersChipsPassesTheAbonosAndRoutesTheDaysEarningsToTheDebt() throws Exception {
        titular.post("/api/union/network/debts", "clubId", clubId, "debtorUserId", socio.id, "amount", 150, "denominationVersion", 2);
        long before = titular.get("/api/game/state").getLong("walletBalance");
        ClubsAreaTest.tap("Deudas");
        described("Pagar deuda con fichas de socio");
        // The 30 available matches the 150 stored debt.
        ClubsAreaTest.seen("Disponible para liquidar · 30 fichas");
        type("club.debts.settle.amount", "20");
        ClubsAreaTest.tap("Liquidar deuda");
        // Settling 20 chips leaves 10 owed.
        ClubsAreaTest.seen("socio · Club Deuda · 10 fichas");
        described("Pasar abonos de socio");
        ClubsAreaTest.tap("Pasar abonos");
        // Once passed, nothing is left to pass: the row (and its message with the panel) goes.
        Start.await(() -> ClubsAreaTest.roots().stream().noneMatch(root -> described(root, "Pasar abonos de socio") != null));
        // The box shows the day's earnings going to the debt only once the server confirms it.
        described("Usar ganancia del día para deuda de socio");
        // Each poll re-reads the box, since it shows ticked only after the server's answer.
        idle(() -> ClubsAreaTest.roots().stream().map(root -> described(root, "Usar ganancia del día")).anyMatch(box -> box instanceof CheckBox && ((CheckBox) box).isChecked()));
        // 150 − 20 × 5 = 50 stored remain.
        assertEquals(50, socio.get("/api/union/network/debts/own?clubId=" + clubId).getLong("outstanding"));
        // The titular's wallet gains the 20 settled chips, 100 stored.
        assertEquals(before + 100, titular.get("/api/game/state").getLong("walletBalance"));
    }

    @Test
    public void titularRechargesAPlayerRecordingTheRechargeAsDebt() throws Exception {
        ClubsAreaTest.tap("Recargar fichas");
        ClubsAreaTest.seen("Recargar fichas · elige el jugador");
        ClubsAreaTest.tap("socio");
        type("union.recharge.amount", "20");
        // Ticked directly through check, so the recharge is also recorded as debt.
        check("union.recharge.recordDebt");
        idle(() -> ClubsAreaTest.type("El jugador recibe el importe completo", ""));
        ClubsAreaTest.tap("Recargar");
        // The first tap only arms the action; a second tap confirms it.
        ClubsAreaTest.seen("Toca otra vez para confirmar.");
        ClubsAreaTest.tap("Recargar");
        // Shows the member's chips in the club after the 20 arrive.
        ClubsAreaTest.seen("Fichas en este club · 1,020");
        // The 20 recharged chips stand as 100 stored of debt.
        assertEquals(100, socio.get("/api/union/network/debts/own?clubId=" + clubId).getLong("outstanding"));
    }

    @Test
    public void titularTopsUpTheEarningsAccountFromTheUnionsReserve() throws Exception {
        long before = titular.get("/api/game/state").getLong("walletBalance");
        // The earnings line shows the titular's stored wallet value through ChipDisplay.format.
        ClubsAreaTest.seen("Cuenta de ganancias · Para jugar · " + ChipDisplay.format(before));
        ClubsAreaTest.seen("Reserva de la Unión · Ilimitadas");
        ClubsAreaTest.tap("Recargar");
        type("club.wallet.move.amount", "200");
        ClubsAreaTest.tap("Confirmar");
        ClubsAreaTest.seen("Movimiento confirmado.");
        // 200 chips typed add 1000 stored.
        ClubsAreaTest.seen("Cuenta de ganancias · Para jugar · " + ChipDisplay.format(before + 1000));
    }

    @Test
    public void titularSetsTheDebtPercentagesInTheNetwork() throws Exception {
        // The counter dialog and anything else shown is closed to get back to the home.
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) dialog.dismiss();
        Start.await(() -> Start.find(activity, "home.entry.network") != null);
        Start.find(activity, "home.entry.network").performClick();
        idle(() -> ClubNetworkAreaTest.tagged("club.network.currencyRates.open") != null);
        ClubNetworkAreaTest.tagged("club.network.currencyRates.open").performClick();
        ClubsAreaTest.seen("Vigente · 0% / 0%");
        // The payment percentage is typed with a decimal comma.
        type("club.network.currencyRates.debts.payment", "12,5");
        type("club.network.currencyRates.debts.commission", "5");
        // Changed meanwhile elsewhere: the save is refused, the new values are read and the typed ones kept for another try.
        titular.post("/api/union/network/debts/settings", "debtPaymentBps", 1000, "commissionBps", 0, "expectedVersion", 0);
        ClubsAreaTest.tap("Guardar porcentajes");
        ClubsAreaTest.seen("Los porcentajes cambiaron. Vuelve a abrirlos.");
        ClubsAreaTest.seen("Vigente · 10% / 0%");
        // The second save sends the kept 12,5 and 5 with the version just read.
        ClubsAreaTest.tap("Guardar porcentajes");
        ClubsAreaTest.seen("Porcentajes confirmados.");
        ClubsAreaTest.seen("Vigente · 12,5% / 5%");
    }

    @Test
    public void aWithdrawalFromTheOwnClubInTheNetworkQuotesTheClubsDebt() throws Exception {
        // A club-kind debt of 60 stored, with titular as the expected debtor.
        titular.post("/api/union/network/debts", "clubId", clubId, "kind", "club", "expectedDebtorId", titular.id, "amount", 60, "denominationVersion", 2);
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) dialog.dismiss();
        Start.await(() -> Start.find(activity, "home.entry.network") != null);
        Start.find(activity, "home.entry.network").performClick();
        // Waits through idle because the club's card appears only after the network read.
        idle(() -> ClubNetworkAreaTest.tagged("club.network.card." + clubId) != null);
        ClubNetworkAreaTest.tagged("club.network.card." + clubId).performClick();
        idle(() -> ClubNetworkAreaTest.tagged("club.network.bank.withdraw") != null && ClubNetworkAreaTest.tagged("club.network.bank.withdraw").isShown());
        ClubNetworkAreaTest.tagged("club.network.bank.withdraw").performClick();
        type("club.network.bank.amount", "100");
        check("club.network.bank.applyDebt");
        // The preview quotes the club's debt, formatted with ChipDisplay.amount.
        idle(() -> ClubsAreaTest.type("Aplicado a deuda · " + ChipDisplay.amount(60), ""));
    }

    /** In the counter dialog: withdraws 100 applying the debt, once the preview is shown, and confirms it. */
    private static void withdrawApplyingDebt() throws Exception {
        ClubsAreaTest.tap("Retirar fichas");
        amountReady();
        type("club.counter.operation.amount", "100");
        check("club.counter.operation.applyDebt");
        // Confirming is tapped only after both the button and the preview text are shown.
        idle(() -> ClubsAreaTest.type("Confirmar retiro", "") && ClubsAreaTest.type("Vista previa del movimiento", ""));
        ClubsAreaTest.tap("Confirmar retiro");
    }

    /** Waits for the counter's amount field, which stays disabled until the currency read arrives; "Actualizar" reads again. */
    static void amountReady() throws Exception {
        // A one-element array lets the lambda push the next retry time; Actualizar is tapped once
        // every 5 s of wall clock while the field stays disabled.
        long[] again = {System.currentTimeMillis() + 5_000};
        idle(() -> {
            for (View root : ClubsAreaTest.roots())
                if (root.findViewWithTag("club.counter.operation.amount") != null && root.findViewWithTag("club.counter.operation.amount").isEnabled()) return true;
            // A null value makes ClubsAreaTest.type tap Actualizar instead of typing.
            if (System.currentTimeMillis() > again[0]) { again[0] += 5_000; ClubsAreaTest.type("Actualizar", null); }
            return false;
        });
    }

    /** Taps the enabled view (an icon button) whose spoken description starts with description. */
    static void described(String description) throws Exception {
        // Views are tried from the topmost window first, and the poll ends once a click runs a
        // listener.
        idle(() -> ClubsAreaTest.roots().stream().map(root -> described(root, description)).anyMatch(view -> view != null && view.performClick()));
    }

    /** The enabled view shown whose spoken description starts with description, or null. */
    private static View described(View view, String description) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // A view matches only when it is enabled and its description starts with the text;
        // otherwise its children are searched depth-first.
        if (view.isEnabled() && String.valueOf(view.getContentDescription()).startsWith(description)) return view;
        for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++) {
            View found = described(((ViewGroup) view).getChildAt(index), description);
            if (found != null) return found;
        }
        return null;
    }

    /** Ticks the box tagged tag (a box's click has no listener, so ClubsAreaTest.tap would toggle it again and again). */
    static void check(String tag) throws Exception {
        idle(() -> {
            for (View root : ClubsAreaTest.roots())
                if (root.findViewWithTag(tag) instanceof android.widget.CheckBox && root.findViewWithTag(tag).isEnabled()) {
                    ((android.widget.CheckBox) root.findViewWithTag(tag)).setChecked(true);
                    return true;
                }
            return false;
        });
    }

    /** Types into the field tagged tag (in a dialog or on screen), then lets the typing pause pass. */
    static void type(String tag, String value) throws Exception {
        idle(() -> {
            for (View root : ClubsAreaTest.roots()) {
                View field = root.findViewWithTag(tag);
                // The first enabled EditText under the tag, from the topmost window down, gets the
                // value.
                if (field instanceof EditText && field.isEnabled()) { ((EditText) field).setText(value); return true; }
            }
            return false;
        });
        // One more idle round lets the looper's clock pass the typing pause after the text is set.
        idle(() -> true);
    }

    /** Start.await that also moves the looper's clock, for the screens' typing pauses. */
    static void idle(BooleanSupplier done) throws Exception {
        Start.await(() -> {
            // Every poll moves the main looper 250 ms forward and settles before testing done.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Start.settle();
            return done.getAsBoolean();
        });
    }
}
