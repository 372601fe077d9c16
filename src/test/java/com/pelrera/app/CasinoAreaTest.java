/*
 * Exercises the casino area of the app under Robolectric. Each test starts a server, launches
 * MainActivity, registers "casino1" and opens the casino from the home. Tests tap views found by
 * tag through Start.find, then look for their outcome with shown(). That helper searches the
 * showing dialogs newest first, then the activity, and matches visible text views by prefix. Only
 * these prefixes are asserted, so any of several possible game outcomes can pass.
 */
package com.pelrera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrera.server.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CasinoAreaTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server, started in
     * start() and stopped in stop().
     */
    private final StandInServer server = new StandInServer();
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        server.start();
        activity = Start.launch(server).get();
        Start.register(activity, "casino1");
        // Every test begins inside the casino area.
        Start.find(activity, "home.entry.casino").performClick();
    }

    @After
    public void stop() {
        Start.stop(server);
    }

    @Test
    public void baccaratBetOnBancaEndsInItsResultAndBalance() throws Exception {
        Start.find(activity, "casino.baccarat").performClick();
        Start.find(activity, "casino.table.classic").performClick();
        // casino.bet.1 picks a chip, after which the bet button names 10 on Banca.
        Start.find(activity, "casino.bet.1").performClick();
        shown(activity, "Apostar 10 a Banca").performClick();
        // Any of the three outcomes passes, and the one shown decides the expected balance.
        TextView result = shown(activity, "Gana Banca · +9,5 fichas", "Gana Punto · −10 fichas", "Empate · Recuperas 10 fichas.");
        assertNotNull("sin resultado", result);
        // The expected balance is in hundredths of a chip, starting from 100 000: Banca winning
        // pays +9,5 for 100 950, Punto winning costs 10 for 99 000, and a tie leaves 100 000.
        long cents = result.getText().toString().startsWith("Gana Banca") ? 100_950 : result.getText().toString().startsWith("Gana Punto") ? 99_000 : 100_000;
        // CasinoPracticeUi.chips turns those hundredths into the balance text, which must be
        // shown.
        assertNotNull(shown(activity, CasinoPracticeUi.chips(cents)));
    }

    @Test
    public void blackjackHandIsDealtPlayedAndSettled() throws Exception {
        Start.find(activity, "casino.blackjack").performClick();
        Start.find(activity, "casino.table.classic").performClick();
        shown(activity, "Repartir").performClick();
        // Keeps standing for as long as the stand button is offered, then expects an outcome text.
        for (TextView stand; (stand = shown(activity, "Plantarse")) != null; ) stand.performClick();
        assertNotNull(shown(activity, "Ganaste ", "Perdiste ", "Sin cambio de fichas"));
        assertNotNull("la siguiente mano", shown(activity, "Repartir"));
    }

    @Test
    public void createdTableNeedsWholeChipLimitsAndIsKeptForTheNextVisit() throws Exception {
        Start.find(activity, "casino.table.create").performClick();
        View form = latest();
        ((EditText) form.findViewWithTag("table.create.name.value")).setText("Mesa de Ana");
        ((EditText) form.findViewWithTag("table.create.casinoMin.value")).setText("");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // On invalid input the dialog stays open, so the same form is edited again below.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(shown(activity, "Introduce un mínimo y un máximo en fichas enteras."));
        ((EditText) form.findViewWithTag("table.create.casinoMin.value")).setText("600");
        ((EditText) form.findViewWithTag("table.create.casinoMax.value")).setText("500");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(shown(activity, "El mínimo debe estar entre 1 y 1.000 y el máximo entre el mínimo y 100.000."));
        ((EditText) form.findViewWithTag("table.create.casinoMax.value")).setText("900");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(!dialog.isShowing());
        // Leaving the casino and entering it again checks that the new table was kept.
        activity.onBackPressed();
        Start.await(() -> Start.find(activity, "home.entry.casino") != null);
        Start.find(activity, "home.entry.casino").performClick();
        // The row's second child shows the table's limits and its deck count.
        assertEquals("600–900 fichas · 6 barajas", ((TextView) ((ViewGroup) shown(activity, "Mesa de Ana").getParent()).getChildAt(1)).getText().toString());
    }

    @Test
    public void theSearchNarrowsTheTablesOfBothGames() throws Exception {
        ((EditText) Start.find(activity, "casino.search")).setText("mesa 2");
        assertNull(Start.find(activity, "casino.table.bot-1"));
        assertNotNull(Start.find(activity, "casino.table.bot-2"));
        Start.find(activity, "casino.baccarat").performClick();
        assertEquals("Entrar a Bacará · Mesa 2", Start.find(activity, "casino.table.bot-2").getContentDescription().toString());
        assertNull(Start.find(activity, "casino.table.classic"));
    }

    private static View latest() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The first shown text view, on the activity or a showing dialog (newest first), that starts with one of the texts. */
    static TextView shown(Activity activity, String... texts) {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Showing dialogs are searched from the newest one back, before the activity.
        for (int i = dialogs.size() - 1; i >= 0; i--) if (dialogs.get(i).isShowing()) roots.add(dialogs.get(i).getWindow().getDecorView());
        roots.add(activity.getWindow().getDecorView());
        for (View root : roots) {
            TextView found = search(root, texts);
            if (found != null) return found;
        }
        return null;
    }

    private static TextView search(View view, String... texts) {
        // Hidden subtrees are skipped, so only visible texts can match.
        if (!view.isShown()) return null;
        if (view instanceof TextView)
            for (String text : texts) if (((TextView) view).getText().toString().startsWith(text)) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = search(((ViewGroup) view).getChildAt(i), texts);
            if (found != null) return found;
        }
        return null;
    }
}
