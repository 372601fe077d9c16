/*
 * Robolectric UI tests that drive MainActivity against a StandInServer started for each test: the
 * sign-in form refusing a bad password, registration, the home's area entries and balance, and
 * back navigation out of each area. Views are looked up through Start.find by a string key, and
 * Start.await waits for a condition, so each check tolerates the asynchronous server round trips.
 */
package com.pelrera.app;

import static org.junit.Assert.assertNotNull;

import android.widget.EditText;
import android.widget.TextView;

import com.pelrera.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit builds a new instance for every test method, so each test gets its own server.
     */
    private final StandInServer server = new StandInServer();
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // The server is started before the activity is launched against it.
        server.start();
        activity = Start.launch(server).get();
    }

    @After
    public void stop() {
        Start.stop(server);
    }

    @Test
    public void signInFormRefusesAWrongPasswordThenRegistersAndOffersEveryArea() throws Exception {
        ((EditText) Start.find(activity, "signin.username")).setText("nadie");
        ((EditText) Start.find(activity, "signin.password")).setText("otra-clave");
        Start.find(activity, "signin.login").performClick();
        TextView status = (TextView) Start.find(activity, "signin.status");
        // The refusal arrives asynchronously, so the status text is awaited rather than read once.
        Start.await(() -> status.getText().toString().equals("Usuario o contraseña incorrectos."));
        Start.register(activity, "jugador2");
        // The home must offer an entry for every one of these areas; assertNotNull's message names
        // the area that is missing.
        for (String area : new String[] {"domino", "domino.bots", "practice", "chess", "cards", "baccarat", "casino",
                "bolita", "roulette", "sports", "clubs", "union", "network", "counter"})
            assertNotNull(area, Start.find(activity, "home.entry." + area));
        // A freshly registered account shows a balance of 1,000 chips, which may be filled in
        // after the home appears.
        Start.await(() -> "Saldo · 1,000 fichas".equals(((TextView) Start.find(activity, "home.balance")).getText().toString()));
    }

    @Test
    public void entriesOpenTheirAreasAndBackReturnsHome() throws Exception {
        Start.register(activity, "jugador3");
        String[][] areas = {{"domino", "lobby.domino.scroll"}, {"domino.bots", "domino.preview"}, {"chess", "chess.preview"},
                {"cards", "cards.create"}, {"casino", "casino.table.classic"}, {"bolita", "lobby.bolita.scroll"}};
        for (String[] area : areas) {
            Start.find(activity, "home.entry." + area[0]).performClick();
            // An area counts as open only when its own marker view exists and home.scroll is gone,
            // so the home was replaced rather than covered.
            Start.await(() -> Start.find(activity, area[1]) != null && Start.find(activity, "home.scroll") == null);
            activity.onBackPressed();
            // The loop waits until the home entry is findable again before clicking the next
            // area's entry.
            Start.await(() -> Start.find(activity, "home.entry." + area[0]) != null);
        }
    }
}
