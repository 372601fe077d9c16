/*
 * Drives MainActivity under Robolectric through the club tools while a local server, started per
 * test, answers its requests; each test first registers the owner "duena". The static helpers find
 * views by their visible text across the shown dialogs and the activity window, act on them, and
 * poll until the action succeeds, so every step waits for the screen to catch up. Member plays
 * other accounts straight over HTTP, joining clubs and answering requests. The helpers read the
 * static screen, so any class reusing them must assign it before calling them.
 */
package com.pelrera.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrera.server.StandInServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Club tools reached from the home: members and admissions, member detail, the counter, tournaments, dissolution. */
@RunWith(RobolectricTestRunner.class)
public class ClubsAreaTest {
    /**
     * Static so the static helpers can reach the window; roots() always adds its decor view last.
     */
    static MainActivity screen;
    final StandInServer server = new StandInServer();
    MainActivity activity;

    @Before
    public void start() throws Exception {
        server.start();
        // Both are set: activity for this instance's calls, screen for the static helpers.
        activity = screen = Start.launch(server).get();
        Start.register(activity, "duena");
    }

    @After
    public void stop() {
        Start.stop(server); // its requests and polls end with the activity, not in the next test
    }

    @Test
    public void ownerAdmitsAMemberChangesTheRoleBlocksChatAndExpels() throws Exception {
        createClub(this, "Club Norte");
        Member socio = new Member(server, "socio");
        socio.join("Club Norte");
        // The owner accepts socio's join request through Miembros.
        admit("socio");
        tap("Lista de miembros");
        tap("socio");
        tap("Función de miembro");
        tap("Agente");
        tap("Cambiar");
        seen("socio · Agente");
        tap("socio");
        tap("Bloquear chat");
        tap("Confirmar");
        tap("socio");
        seen("Quitar bloqueo de chat");
        // Tag prefix of the stake fields, such as club.stake.<variant id>.max and .min.
        String stake = "club.stake." + GameVariant.TRES_DOS.id + ".";
        // The current max field is kept so a later wait can tell when the member detail has been
        // rebuilt.
        Start.await(() -> ClubNetworkAreaTest.tagged(stake + "max") != null && ClubNetworkAreaTest.tagged(stake + "max").isShown());
        View shown = ClubNetworkAreaTest.tagged(stake + "max");
        tap("Enviar suscripción"); // the member detail shows again once the subscription is sent
        tap("Enviar");
        // A different view under the same tag means the detail was drawn again after the
        // subscription was sent.
        Start.await(() -> ClubNetworkAreaTest.tagged(stake + "max") != shown && ClubNetworkAreaTest.tagged(stake + "max").isShown());
        // Stake limits: a maximum under the minimum cannot be saved; a valid pair comes back from the server.
        EditText maximum = (EditText) ClubNetworkAreaTest.tagged(stake + "max");
        ((EditText) ClubNetworkAreaTest.tagged(stake + "min")).setText("10");
        maximum.setText("5");
        // With minimum 10 and maximum 5 the save button stays disabled.
        org.junit.Assert.assertFalse(labelled("Guardar límites").isEnabled());
        maximum.setText("200");
        tap("Guardar límites");
        // Again a rebuilt field, this time holding 200, shows the saved pair as read back from the
        // server.
        Start.await(() -> ClubNetworkAreaTest.tagged(stake + "max") != maximum && ClubNetworkAreaTest.tagged(stake + "max").isShown()
                && "200".contentEquals(((EditText) ClubNetworkAreaTest.tagged(stake + "max")).getText()));
        tap("Restringir acceso al juego");
        tap("Confirmar");
        seen("Restablecer acceso al juego");
        tap("Expulsar del club");
        tap("Expulsar");
        // Only the owner is left after the expulsion, so the total is 1.
        seen("Total de miembros   1");
        // The expelled member's own union view no longer lists any club.
        assertEquals(0, socio.get("/api/union").getJSONObject("activeClub").getJSONArray("clubs").length());
        tap("Abrir");
        tap("Historial de suscripciones");
        seen("Concedida a socio");
    }

    @Test
    public void counterSendsChipsAndAMemberAnswersARequest() throws Exception {
        createClub(this, "Club Centro");
        Member socio = new Member(server, "socio");
        String clubId = socio.join("Club Centro");
        admit("socio");
        // Leaves the member list, then the area, to reach the home and its counter entry.
        tap("‹");
        Start.find(activity, "area.back").performClick();
        Start.await(() -> Start.find(activity, "home.entry.counter") != null);
        Start.find(activity, "home.entry.counter").performClick();
        tap("socio");
        tap("Enviar");
        // Keypad digits: 5 then 0 enter 50.
        tap("5");
        tap("0");
        tap("Enviar");
        seen("Enviaste 50");
        tap("socio");
        tap("Solicitar");
        tap("2");
        tap("0");
        tap("Solicitar");
        tap("Solicitud de ficha");
        seen("Esperando respuesta del miembro");
        // The member reads the club's exchanges and takes the one at index 1 as the owner's
        // request to approve.
        org.json.JSONObject request = socio.get("/api/union/club-tools?section=exchanges&clubId=" + clubId).getJSONArray("exchanges").getJSONObject(1);
        // The member approves over HTTP, outside the owner's screen.
        socio.post("/api/union/club-tools/exchange", new JSONObject().put("clubId", clubId).put("action", "approve").put("exchangeId", request.getString("id")));
        tap("Intercambio");
        // The approved request of 20 comes back, so the net sent reads 30 (50 − 20).
        seen("Enviaste 30");
        // A voucher for the member is paid from the owner's balance.
        tap("Enviar Ticket");
        tap("Voucher");
        tap("Continuar");
        // Continuing with nothing chosen is refused with this toast, which the test waits for
        // before filling the form.
        Start.await(() -> "Elige miembro, entrada y caducidad.".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        tap("Elige miembro");
        tap("socio");
        Start.await(() -> type("Valor del voucher", "40"));
        pickTomorrow("Selecciona fecha y hora de caducidad");
        tap("Continuar");
        tap("Enviar");
        // The balance reflects both the net 30 sent and the 40 of the voucher.
        seen("Saldo del agente    ◉ 930");
        // The member sees the voucher as issued.
        assertEquals("issued", socio.get("/api/union/club-tools?section=programs&clubId=" + clubId).getJSONArray("passes").getJSONObject(0).getString("status"));
    }

    @Test
    public void administrationOpensTournamentsAndTheOwnerDissolvesTheClub() throws Exception {
        createClub(this, "Club Sol");
        tap("Abrir");
        seen("Administración del club");
        seen("Mesas   0     ·     Manos   0");
        // A freshly registered member only looks up the club id; the server then records an
        // earning of 40 for the owner in that club, which gives the table and hand counted below.
        server.networkEarning(new Member(server, "socio").clubId("Club Sol"), "duena", 40);
        tap("Datos de la partida");
        tap("Exportar datos");
        // The export goes out through a chooser, so the sharing intent is read from its
        // EXTRA_INTENT and that intent's EXTRA_TEXT holds the JSON.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(1, new JSONObject(shared.getStringExtra(Intent.EXTRA_TEXT)).getJSONArray("tables").getJSONObject(0).getInt("hands"));
        tap("Abrir");
        tap("Carrera");
        seen("Mesas 1   ·   Manos 1");
        tap("‹");
        tap("Historial de manos");
        tap("Dominó · 1 manos");
        // The hand is counted but none is archived, so opening the table only raises this toast.
        Start.await(() -> "No hay manos archivadas de esta mesa.".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        tap("Abrir");
        tap("Solicitudes de fichas a la Unión");
        Start.await(() -> type("Fichas", "25"));
        // Made a union admin before asking, so the same account can approve its own request
        // further down.
        server.appointUnionAdmin("duena");
        tap("Pedir fichas");
        Start.await(() -> "Solicitud enviada a la Unión.".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        tap("Abrir");
        tap("Solicitudes de fichas a la Unión");
        // As the union's administration (once the home's 2 s live poll reads the union again) the owner approves the request.
        Start.await(() -> {
            // Each poll moves the main looper 2 s ahead so the live poll fires without real
            // waiting.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            return act("Solicitud de fichas", null) && labelled("Aprobar") != null;
        });
        tap("Aprobar");
        seen("Asignación de fichas");
        seen("Aprobada");
        tap("Cerrar");
        tap("Abrir");
        tap("Torneos");
        seen("No hay torneos abiertos.");
        tap("Crear torneo");
        Start.await(() -> type("Nombre", "Copa del Sol") && type("Entrada", "10"));
        pickTomorrow("Selecciona fecha y hora");
        tap("Crear");
        tap("Copa del Sol");
        tap("Pagar con saldo personal");
        seen("Inscrito");
        tap("‹");
        tap("Abrir");
        tap("Disolver club");
        // Dissolving asks for the club ID to be typed in.
        Start.await(() -> type("ID del club", "100001"));
        tap("Disolver");
        // The club leaves Clubes once the union is read again.
        Start.await(() -> {
            // Each poll reopens Clubes from the home so a fresh union read is shown.
            Start.find(activity, "area.back").performClick();
            Start.find(activity, "home.entry.clubs").performClick();
            return act("Todavía no perteneces a ningún club.", "");
        });
    }

    @Test
    public void ownerSavesTheClubLogoFromTheUnionAndItsAvatarReportsIt() throws Exception {
        createClub(this, "Club Luna");
        Start.find(activity, "area.back").performClick();
        Start.find(activity, "home.entry.union").performClick();
        tap("Logo");
        tap("Elegir imagen");
        // The picker's answer: a content URI whose provider is registered under the fotos
        // authority and whose stream is a 64×64 PNG built with ImageIO.
        Uri picture = Uri.parse("content://fotos/logo.png");
        Robolectric.setupContentProvider(Pictures.class, "fotos");
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(activity.getContentResolver()).registerInputStream(picture, new java.io.ByteArrayInputStream(png.toByteArray()));
        // Delivers the picture as the result of the picker launch the screen started.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, MainActivity.RESULT_OK, new Intent().setData(picture));
        seen("Imagen preparada. Guarda para aplicarla.");
        tap("Guardar logo");
        tap("Aceptar reglas");
        seen("Logo guardado.");
        tap("Cerrar");
        // The avatar's tag joins club.logo., the club id and, after a colon, the logo URL at
        // version 1.
        String clubId = new Member(server, "vecino").clubId("Club Luna"), logo = "club.logo." + clubId + ":/api/union/club-logo?clubId=" + clubId + "&version=1";
        Start.await(() -> ClubNetworkAreaTest.tagged(logo) != null);
        // A long press on the avatar opens the report, which is sent with the fraude reason.
        ClubNetworkAreaTest.tagged(logo).performLongClick();
        tap("fraude");
        tap("Enviar");
        Start.await(() -> "Denuncia recibida por moderación.".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theClubsListShowsTheSavedLogo() throws Exception {
        createClub(this, "Club Luna");
        String clubId = new Member(server, "vecino").clubId("Club Luna");
        // The logo is saved directly over HTTP with expectedVersion 0, so the saved logo is
        // version 1, as the tag below expects.
        new NoticesAreaTest.Player(server, "duena", false).post("/api/union/club-profile", "clubId", clubId, "expectedVersion", 0,
                "logoDataUrl", "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
        Start.find(activity, "area.back").performClick();
        Start.find(activity, "home.entry.clubs").performClick();
        Start.await(() -> Start.find(activity, "club.logo." + clubId + ":/api/union/club-logo?clubId=" + clubId + "&version=1") != null);
    }

    /** The picture the logo picker returns: a PNG. */
    public static final class Pictures extends android.content.ContentProvider {
        /**
         * Only getType answers anything; the picture's bytes come from the stream registered on
         * the content resolver.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public android.database.Cursor query(Uri uri, String[] columns, String selection, String[] arguments, String order) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues values, String selection, String[] arguments) { return 0; }
    }

    // ---- helpers shared with UnionAreaTest ----

    /** Unión → "Crear club": the new club is then listed in Clubes. */
    static void createClub(ClubsAreaTest test, String name) throws Exception {
        // The first "Crear club" opens the form, the second submits it.
        Start.find(test.activity, "home.entry.union").performClick();
        tap("Crear club");
        Start.await(() -> type("Nombre del club", name));
        tap("Crear club");
        seen(name);
    }

    /** (In Clubes) Miembros → Lista de solicitantes → Aceptar the request of username. */
    static void admit(String username) throws Exception {
        tap("Miembros");
        tap("Lista de solicitantes");
        // Waits for the request row before accepting it, and afterwards for the empty list.
        seen(username + " · Solicita entrar");
        tap("Aceptar");
        seen("No hay solicitudes pendientes.");
    }

    /** The windows on screen, topmost first: shown dialogs, then the activity. */
    static List<View> roots() {
        // Dialogs are walked from the last shown backwards, so the topmost is searched first.
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int index = dialogs.size() - 1; index >= 0; index--)
            if (dialogs.get(index).isShowing()) roots.add(dialogs.get(index).getWindow().getDecorView());
        roots.add(screen.getWindow().getDecorView());
        return roots;
    }

    /** Waits until a view showing label can be tapped, and taps it (list items and links too). */
    static void tap(String label) throws Exception { await(label, () -> act(label, null)); }

    /** Waits until text shows in a visible view. */
    static void seen(String text) throws Exception { await(text, () -> act(text, "")); }

    /**
     * Polls done through Start.await; on its AssertionError the failure is rethrown with every
     * visible text on screen and the latest toast, to show what was there instead.
     */
    private static void await(String what, java.util.function.BooleanSupplier done) throws Exception {
        try {
            Start.await(done);
        } catch (AssertionError failed) {
            StringBuilder shown = new StringBuilder("Sin «" + what + "» (" + failed.getMessage() + "). En pantalla:");
            for (View root : roots()) texts(root, shown);
            throw new AssertionError(shown + " · aviso: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Skips a hidden view and its whole subtree, as its children are not drawn either.
     */
    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Appends each non-empty text, separated by " | ", in tree order.
        if (view instanceof TextView && ((TextView) view).length() > 0) out.append(" | ").append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) texts(((ViewGroup) view).getChildAt(index), out);
    }

    /** Taps label, then picks tomorrow at the shown time in the date and time pickers it opens. */
    static void pickTomorrow(String label) throws Exception {
        tap(label);
        // The tap has just opened a DatePickerDialog, the latest dialog.
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        java.util.Calendar tomorrow = java.util.Calendar.getInstance();
        // add rolls the month and year over, so the last day of a month still gives a valid
        // tomorrow.
        tomorrow.add(java.util.Calendar.DAY_OF_MONTH, 1);
        date.updateDate(tomorrow.get(java.util.Calendar.YEAR), tomorrow.get(java.util.Calendar.MONTH), tomorrow.get(java.util.Calendar.DAY_OF_MONTH));
        date.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The date's OK opens a time picker, and its OK keeps the time already shown.
        Start.await(() -> ShadowDialog.getLatestDialog() instanceof android.app.TimePickerDialog);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** A shown view whose text contains label. */
    static View labelled(String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches case-insensitively on any part of the text and skips views
        // that are not visible; the first match comes from the topmost window.
        for (View root : roots()) root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Types value into the field whose hint is hint. */
    static boolean type(String hint, String value) { return act(hint, value); }

    /**
     * value selects the mode: null taps label, empty checks that some text contains label,
     * anything else types value into a field whose hint starts with label.
     */
    private static boolean act(String label, String value) {
        // A view showing exactly label wins over one whose text only starts with it.
        for (boolean exact : new boolean[] {true, false})
            for (View root : roots()) if (act(root, label, value, exact)) return true;
        return false;
    }

    private static boolean act(View view, String label, String value, boolean exact) {
        // A hidden view and everything under it are skipped.
        if (view.getVisibility() != View.VISIBLE) return false;
        // List rows are matched by their adapter item's text, not by their views, so every adapter
        // item counts, drawn or not.
        if (view instanceof AbsListView && value == null) {
            AbsListView list = (AbsListView) view;
            for (int index = 0; list.getAdapter() != null && index < list.getAdapter().getCount(); index++)
                if (String.valueOf(list.getAdapter().getItem(index)).startsWith(label))
                    return list.performItemClick(null, index, index) || true;
        }
        // Typing needs a non-empty value and a hint starting with label; an EditText never matches
        // as text to tap or to see.
        if (view instanceof EditText && value != null && !value.isEmpty() && String.valueOf(((EditText) view).getHint()).startsWith(label)) {
            ((EditText) view).setText(value);
            return true;
        }
        if (view instanceof TextView && !(view instanceof EditText)) {
            CharSequence text = ((TextView) view).getText();
            // In see mode the text need only contain label; in type mode a TextView never matches.
            if (value != null) return value.isEmpty() && text.toString().contains(label);
            // A link inside the text is clicked through its span when the linked words start with
            // label.
            if (text instanceof Spanned)
                for (ClickableSpan link : ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class)) {
                    Spanned spanned = (Spanned) text;
                    if (spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)).toString().startsWith(label)) {
                        link.onClick(view);
                        return true;
                    }
                }
            // Leading characters other than letters, digits, @, ‹ and + are dropped, so "· socio"
            // matches "socio".
            String shown = text.toString().replaceFirst("^[^\\p{L}\\p{N}@‹+]+", "");
            // A disabled view never takes the tap, so the poll keeps waiting until it is enabled.
            if ((exact ? shown.equals(label) : shown.startsWith(label)) && view.isEnabled()) {
                // The tap goes to the nearest clickable view from the label upward, since a label
                // inside a row may not be clickable itself; the result is whether a click listener
                // ran.
                for (View target = view; target != null; target = target.getParent() instanceof View ? (View) target.getParent() : null)
                    if (target.isClickable()) return target.performClick();
            }
        }
        // Otherwise the children are searched in order, and the first match ends the walk.
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                if (act(((ViewGroup) view).getChildAt(index), label, value, exact)) return true;
        return false;
    }

    /** Another account, acting straight against the stand-in server. */
    static final class Member {
        /**
         * origin is the server's base URL, session the bearer token from registration, and id the
         * account's user id.
         */
        final String origin, session, id;

        Member(StandInServer server, String username) throws Exception {
            origin = server.origin();
            // Registers the account with a fixed password; the answer carries the session and the
            // user.
            JSONObject signed = call("POST", "/api/auth/register", new JSONObject().put("username", username).put("password", "secreto123"), null);
            session = signed.getString("session");
            id = signed.getJSONObject("user").getString("id");
        }

        JSONObject get(String path) throws Exception { return call("GET", path, null, session); }

        JSONObject post(String path, JSONObject body) throws Exception {
            // Every post gets a new random requestId, which is added to the caller's own body
            // object.
            return call("POST", path, body.put("requestId", UUID.randomUUID().toString()), session);
        }

        /** Asks to enter the club named name. */
        String join(String name) throws Exception {
            // Joining is a membership request with an empty message; the owner still has to accept
            // it.
            String clubId = clubId(name);
            post("/api/union/membership-requests", new JSONObject().put("clubId", clubId).put("message", ""));
            return clubId;
        }

        String clubId(String name) throws Exception {
            // Reads the admin directory of clubs and returns the id of the first one with exactly
            // this name.
            org.json.JSONArray clubs = get("/api/admin/union-directory?section=clubs").getJSONArray("clubs");
            for (int index = 0; index < clubs.length(); index++)
                if (name.equals(clubs.getJSONObject(index).getString("name"))) return clubs.getJSONObject(index).getString("id");
            throw new AssertionError("No club " + name);
        }

        private JSONObject call(String method, String path, JSONObject body, String token) throws Exception {
            HttpURLConnection connection = (HttpURLConnection) new URL(origin + path).openConnection();
            connection.setRequestMethod(method);
            // Registration calls run without a token.
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Codes of 400 and above read the error stream and fail the test with the code and
            // body.
            boolean ok = connection.getResponseCode() < 400;
            String answer = new String((ok ? connection.getInputStream() : connection.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
            if (!ok) throw new AssertionError(connection.getResponseCode() + " " + answer);
            // Every answer must be a JSON object.
            return new JSONObject(answer);
        }
    }
}
