/*
 * Drives the union screens of MainActivity under Robolectric against a StandInServer started fresh
 * for each test, with the app registered as central. Other users are ClubsAreaTest.Member clients
 * that post straight to the server's API, so each test builds clubs, requests and closures there
 * and then checks what the app shows. Screen work goes through the static helpers imported from
 * ClubsAreaTest, and start stores this test's activity in ClubsAreaTest.screen as well as locally.
 * open and clubsShow return to the home before entering an area, and the server is stopped after
 * every test.
 */
package com.pelrera.app;

import static com.pelrera.app.ClubsAreaTest.seen;
import static com.pelrera.app.ClubsAreaTest.tap;
import static com.pelrera.app.ClubsAreaTest.type;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.pelrera.server.StandInServer;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The union reached from the home: clubs, creation, play club, directory, members sheet, applications and the club bank. */
@RunWith(RobolectricTestRunner.class)
public class UnionAreaTest {
    private final StandInServer server = new StandInServer();
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        server.start();
        // ClubsAreaTest.screen is a static field, so it is reassigned for every test; left alone
        // it would still point at the previous test's activity.
        activity = ClubsAreaTest.screen = Start.launch(server).get();
        // The app's own user is central, the name the roster check further down looks for.
        Start.register(activity, "central");
    }

    @After
    public void stop() {
        Start.stop(server); // its requests and polls end with the activity, not in the next test
    }

    /**
     * Leaves any open area through area.back, then waits for home.entry.<entry> before clicking
     * it, so it can be called from the home or from inside another area.
     */
    private void open(String entry) throws Exception {
        if (Start.find(activity, "area.back") != null) Start.find(activity, "area.back").performClick();
        Start.await(() -> Start.find(activity, "home.entry." + entry) != null);
        Start.find(activity, "home.entry." + entry).performClick();
    }

    /** Reopens Clubes until text shows there: its list follows the union as the home last read it. */
    private void clubsShow(String text) throws Exception {
        // Each poll backs out, clicks the Clubes entry again and looks for the label, so the list
        // is rebuilt until the server's change has reached the home.
        Start.await(() -> {
            if (Start.find(activity, "area.back") != null) Start.find(activity, "area.back").performClick();
            Start.find(activity, "home.entry.clubs").performClick();
            return ClubsAreaTest.labelled(text) != null;
        });
    }

    @Test
    public void theStatisticsShowTheTableCountTheHomeLastRead() throws Exception {
        // rival1 opens a union domino table named Mesa Sol through the API, not through the app.
        new ClubsAreaTest.Member(server, "rival1").post("/api/domino/create", new JSONObject().put("name", "Mesa Sol").put("kind", "union"));
        new ClubsAreaTest.Member(server, "rival2"); // online after the table exists: a lobby read counting three players counts it
        // Entering Clubes and going back lands on the home, where the presence line is awaited:
        // central, rival1 and rival2 make the three players.
        open("clubs");
        Start.find(activity, "area.back").performClick();
        Start.await(() -> "3 jugadores en línea en la Unión".equals(String.valueOf(Start.find(activity, "home.presence").getContentDescription())));
        open("union");
        // The tables figure must read 1, the Mesa Sol table; the null check comes first so the
        // cast runs only once the summary exists.
        Start.await(() -> ClubNetworkAreaTest.tagged("union.stat.tables.value") != null
                && "1".equals(((android.widget.TextView) ClubNetworkAreaTest.tagged("union.stat.tables.value")).getText().toString()));
    }

    @Test
    public void createsAClubChoosesItToPlayAndEntersIt() throws Exception {
        // central has no club yet, so the union shows the request prompt and an empty affiliate
        // list.
        open("union");
        seen("Solicita entrar en un club para poder jugar.");
        seen("Todavía no hay clubes afiliados."); // the list has loaded: its end no longer clears the next message
        tap("Elegir club para jugar");
        // Choosing a play club is refused until an affiliation is approved.
        seen("Solicita primero una afiliación aprobada.");
        tap("Crear club");
        // A one-letter name is refused: the form answers by asking for the club name.
        Start.await(() -> type("Nombre del club", "A"));
        tap("Crear club");
        seen("Escribe el nombre del club.");
        Start.await(() -> type("Nombre del club", "Club Uno"));
        tap("Crear club");
        seen("Club Uno");
        // Reopening the union after creating Club Uno now asks central to pick a play club.
        open("union");
        seen("Debes elegir tu club de juego.");
        tap("Elegir club para jugar");
        seen("Club para nuevos asientos");
        tap("Club Uno");
        server.loseNextAnswer("/api/union/active-club"); // the choice is made but its answer is lost: the same request is checked again
        tap("Confirmar");
        seen("Se perdió la respuesta del servidor.");
        // Checking the pending request reads the choice the server did make, so Club Uno shows as
        // the play club without confirming again.
        tap("Comprobar solicitud pendiente");
        seen("Club de juego: Club Uno");
        tap("Ver mesas");
        // Ver mesas leaves the union; the wait is for the home's union entry before Club Uno is
        // looked for again.
        Start.await(() -> Start.find(activity, "home.entry.union") != null);
        seen("Club Uno");
    }

    @Test
    public void directoryAsksToJoinAndTheMembersSheetAcceptsARequest() throws Exception {
        ClubsAreaTest.Member norte = new ClubsAreaTest.Member(server, "norte");
        // The application's answer carries the new club, whose id is kept for the approval and
        // close calls below.
        String norteId = norte.post("/api/union/applications", new JSONObject().put("name", "Club Norte").put("description", "")).getJSONObject("club").getString("id");
        open("clubs");
        tap("Buscar clubes de la Unión");
        tap("Club Norte");
        // central asks to join through the directory; norte then approves that request as owner,
        // taking the first pending request listed for the club.
        tap("Pedir entrada a Club Norte");
        seen("Solicitud enviada a Club Norte.");
        tap("Cerrar");
        // Once admitted, the member leaves the club from its administration.
        norte.post("/api/union/membership-requests/decision", new JSONObject().put("decision", "approve").put("expectedVersion", 1).put("membershipRequestId",
                norte.get("/api/union/membership-requests?status=pending&clubId=" + norteId).getJSONArray("requests").getJSONObject(0).getString("id")));
        // Reopens Clubes until the approval reaches the app and the club's Abrir button appears.
        clubsShow("Abrir");
        tap("Abrir");
        tap("Salir del club");
        tap("Confirmar");
        // After leaving, the list falls back to the no-club message.
        clubsShow("Todavía no perteneces a ningún club.");
        norte.post("/api/union/clubs/close", new JSONObject().put("clubId", norteId).put("expectedVersion", // only Club Este stays in the union
                norte.get("/api/union/club-tools?section=access&clubId=" + norteId).getJSONObject("lifecycle").getLong("clubVersion")));
        // central creates Club Este through the union form; the roster later shows central as its
        // Dueño.
        open("union");
        tap("Crear club");
        Start.await(() -> type("Nombre del club", "Club Este"));
        tap("Crear club");
        seen("Club Este");
        server.appointUnionAdmin("central");
        // socio and amiga ask to join Club Este through the API, giving two pending requests.
        new ClubsAreaTest.Member(server, "socio").join("Club Este");
        new ClubsAreaTest.Member(server, "amiga").join("Club Este");
        open("union");
        tap("Miembros");
        seen("socio · ");
        tap("Aceptar miembro");
        // Accepting one leaves central and socio as the two members and amiga as the one pending
        // request.
        seen("2 miembros · 1 solicitudes pendientes");
        // As the union's administration: the pending requests are accepted together, and admission turns automatic.
        tap("Admisión al club");
        seen("1 solicitud pendiente");
        tap("Aceptar pendientes");
        tap("Confirmar");
        seen("0 solicitudes pendientes");
        ArrayList<View> owners = new ArrayList<>(); // the roster repainted, each member once
        for (View root : ClubsAreaTest.roots()) root.findViewsWithText(owners, "central · Dueño", View.FIND_VIEWS_WITH_TEXT);
        // Only shown views count, so a hidden leftover row does not; a roster painted twice would
        // give 2.
        assertEquals(1, owners.stream().filter(View::isShown).count());
        tap("Activar admisión automática");
        tap("Confirmar");
        seen("Admisión automática: activada");
    }

    @Test
    public void unionAdminOfAnotherClubOpensItsMembersAndAcceptsARequest() throws Exception {
        // norte owns Club Norte; central belongs to no club there and opens its members only as
        // union admin.
        ClubsAreaTest.Member norte = new ClubsAreaTest.Member(server, "norte");
        norte.post("/api/union/applications", new JSONObject().put("name", "Club Norte").put("description", ""));
        new ClubsAreaTest.Member(server, "socio").join("Club Norte");
        server.appointUnionAdmin("central");
        open("union");
        tap("Miembros");
        // The one member is norte, the owner; socio's request is the pending one, and accepting it
        // moves the count from 1 to 2.
        seen("1 miembro · 1 solicitudes pendientes");
        tap("Aceptar miembro");
        seen("2 miembros · 0 solicitudes pendientes");
    }

    @Test
    public void summaryCountsTheActiveClubsAndTheirMembers() throws Exception {
        // Two owners apply: Club Norte stays active, Club Sur is closed below.
        ClubsAreaTest.Member norte = new ClubsAreaTest.Member(server, "norte"), sur = new ClubsAreaTest.Member(server, "sur");
        norte.post("/api/union/applications", new JSONObject().put("name", "Club Norte").put("description", ""));
        String surId = sur.post("/api/union/applications", new JSONObject().put("name", "Club Sur").put("description", "")).getJSONObject("club").getString("id");
        new ClubsAreaTest.Member(server, "socio").join("Club Norte");
        norte.post("/api/union/membership-requests/decision", new JSONObject().put("decision", "approve").put("expectedVersion", 1).put("membershipRequestId",
                norte.get("/api/union/membership-requests?status=pending&clubId=" + norte.clubId("Club Norte")).getJSONArray("requests").getJSONObject(0).getString("id")));
        sur.post("/api/union/clubs/close", new JSONObject().put("clubId", surId).put("expectedVersion", 1)); // a closed club and its owner count no more
        open("union");
        // The summary must show one active club, Club Norte, and two members, norte and socio;
        // central, in no club, adds nothing.
        Start.await(() -> "1".equals(stat("clubs")) && "2".equals(stat("members")));
    }

    /** The union summary's figure for key ("clubs", "members"), or "" before it shows. */
    private static String stat(String key) {
        // Every root from ClubsAreaTest.roots is searched; returning "" while no root has the tag
        // lets the await keep polling instead of failing.
        for (android.view.View root : ClubsAreaTest.roots())
            if (root.findViewWithTag("union.stat." + key + ".value") != null)
                return ((android.widget.TextView) root.findViewWithTag("union.stat." + key + ".value")).getText().toString();
        return "";
    }

    @Test
    public void unionAdminApprovesAnApplicationFundsTheClubBankAndDistributes() throws Exception {
        // central is union admin before the application arrives, and the union screen then offers
        // Solicitudes.
        server.appointUnionAdmin("central");
        ClubsAreaTest.Member sur = new ClubsAreaTest.Member(server, "sur");
        sur.post("/api/union/applications", new JSONObject().put("name", "Club Sur").put("description", "Del sur"));
        open("union");
        tap("Solicitudes");
        // The row reads club · applicant · state: Pendiente now, Aprobada after approval.
        seen("Club Sur · sur · Pendiente");
        tap("Aprobar club");
        tap("Confirmar");
        seen("Club Sur · sur · Aprobada");
        tap("Clubes");
        tap("Gestionar fichas del club");
        seen("Saldo del club vacío");
        tap("Asignar fichas al club");
        Start.await(() -> type("Importe", "100"));
        tap("Confirmar");
        // The 100 fichas assigned fill the empty balance.
        seen("Club Sur · 100 fichas disponibles");
        tap("Repartir fichas del club");
        tap("Elegir jugador");
        seen("Jugador de este club");
        tap("sur");
        Start.await(() -> type("Importe", "40"));
        tap("Confirmar");
        // Giving 40 to sur, a player of the club, leaves 100 - 40 = 60.
        seen("Club Sur · 60 fichas disponibles");
        org.junit.Assert.assertEquals(5000 + 200, sur.get("/api/auth/session").getLong("walletBalance"));
    }
}
