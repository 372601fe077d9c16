package com.pelrera.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.pelrera.server.StandInServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The counter, debts and the admin recharge, reached from the home's "Contador" as the union's titular owning a club. */
@RunWith(RobolectricTestRunner.class)
public class DebtsAreaTest {
    final StandInServer server = new StandInServer();
    MainActivity activity;
    ClubsAreaTest.Member socio;
    NoticesAreaTest.Player titular;
    String clubId;

    @Before
    public void start() throws Exception {
        server.start();
        activity = ClubsAreaTest.screen = Start.launch(server).get();
        Start.register(activity, "titular");
        ClubsAreaTest clubs = new ClubsAreaTest();
        clubs.activity = activity;
        ClubsAreaTest.createClub(clubs, "Club Deuda");
        socio = new ClubsAreaTest.Member(server, "socio");
        clubId = socio.join("Club Deuda");
        ClubsAreaTest.admit("socio");
        server.appointUnionAdmin("titular");
        titular = new NoticesAreaTest.Player(server, "titular", false);
        ClubsAreaTest.tap("‹");
        Start.find(activity, "area.back").performClick();
        Start.await(() -> Start.find(activity, "home.entry.counter") != null);
        Start.find(activity, "home.entry.counter").performClick();
    }

    @After
    public void stop() { server.close(); }

    @Test
    public void counterSendsThenCollectsApplyingTheDebtWithReceiptAndHistory() throws Exception {
        titular.post("/api/union/network/debts", "clubId", clubId, "debtorUserId", socio.id, "amount", 150, "denominationVersion", 2);
        ClubsAreaTest.tap("socio");
        ClubsAreaTest.tap("Enviar");
        type("club.counter.operation.amount", "50");
        ClubsAreaTest.tap("Confirmar ingreso");
        ClubsAreaTest.seen("Enviaste 50");
        ClubsAreaTest.tap("Retirar fichas");
        type("club.counter.operation.amount", "100");
        check("club.counter.operation.applyDebt");
        idle(() -> ClubsAreaTest.type("Confirmar retiro", "") && ClubsAreaTest.type("Vista previa del movimiento", ""));
        ClubsAreaTest.tap("Confirmar retiro");
        ClubsAreaTest.seen("Movimiento confirmado");
        ClubsAreaTest.seen("Aplicado a deuda · 30");
        ClubsAreaTest.seen("Neto confirmado · 70");
        ClubsAreaTest.tap("Entendido");
        ClubsAreaTest.tap("Historial");
        ClubsAreaTest.seen("Retiro de fichas");
        ClubsAreaTest.seen("Envío de fichas");
        assertEquals(0, socio.get("/api/union/network/debts/own?clubId=" + clubId).getLong("outstanding"));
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
        idle(() -> ClubsAreaTest.type("Sin asignación ni retiro de fichas.", ""));
        ClubsAreaTest.tap("Registrar deuda");
        ClubsAreaTest.seen("socio · Club Deuda · 40 fichas");
        assertEquals(200, socio.get("/api/union/network/debts/own?clubId=" + clubId).getLong("outstanding"));
    }

    @Test
    public void titularRechargesAPlayerRecordingTheRechargeAsDebt() throws Exception {
        ClubsAreaTest.tap("Recargar fichas");
        ClubsAreaTest.seen("Recargar fichas · elige el jugador");
        ClubsAreaTest.tap("socio");
        type("union.recharge.amount", "20");
        check("union.recharge.recordDebt");
        idle(() -> ClubsAreaTest.type("El jugador recibe el importe completo", ""));
        ClubsAreaTest.tap("Recargar");
        ClubsAreaTest.seen("Toca otra vez para confirmar.");
        ClubsAreaTest.tap("Recargar");
        ClubsAreaTest.seen("Fichas en este club · 1,020");
        assertEquals(100, socio.get("/api/union/network/debts/own?clubId=" + clubId).getLong("outstanding"));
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
                if (field instanceof EditText && field.isEnabled()) { ((EditText) field).setText(value); return true; }
            }
            return false;
        });
        idle(() -> true);
    }

    /** Start.await that also moves the looper's clock, for the screens' typing pauses. */
    static void idle(BooleanSupplier done) throws Exception {
        Start.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return done.getAsBoolean();
        });
    }
}
