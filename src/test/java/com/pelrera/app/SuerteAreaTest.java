/*
 * Exercises the bolita sorteos, roulette and sports screens of MainActivity against a
 * StandInServer, with a fresh server and activity for each test through Start.launch and
 * Start.stop. Tests drive the UI by view tags. They also call the server directly over
 * HttpURLConnection with the session token, to set up or change state behind the app's back.
 * WebView clients and JavaScript bridges are exercised through Robolectric shadows. This class's
 * await also moves the paused main looper's clock, unlike Start.await, so delayed posts such as a
 * countdown become due.
 */
package com.pelrera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrera.server.StandInServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowWebView;

/** Bolita and sorteos, roulette and sports, reached from the home against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SuerteAreaTest {
    private final StandInServer server = new StandInServer();
    private MainActivity activity;
    /**
     * session is the bearer token that http attaches once it is set. clubId is the club created by
     * signInWithClub.
     */
    private String session, clubId;

    @Before
    public void start() throws Exception {
        server.start();
        // launch also destroys any activity left over from an earlier launch and stores this
        // server's origin for the app.
        activity = Start.launch(server).get();
    }

    @After
    public void stop() { Start.stop(server); }

    @Test
    public void sorteosShowTheDrawAndAConfirmedClubPlayIsListed() throws Exception {
        signInWithClub("bolita1");
        TextView balance = (TextView) view("home.balance");
        tap("home.entry.bolita");
        // fixed must be exactly two characters. The next line checks that it equals the century
        // text minus its first character.
        await(() -> text("lobby.bolita.countdown").startsWith("Cierra en ") && text("lobby.bolita.fixed").length() == 2);
        assertEquals(text("lobby.bolita.century").substring(1), text("lobby.bolita.fixed"));
        type("lobby.bolita.club.number.1", "23");
        type("lobby.bolita.club.stake", "10");
        type("lobby.bolita.club.comment", " Para   el sábado ");
        // Waiting for the enabled review button together with the capacity and payout texts means
        // the app has finished reacting to all the typed fields, not just the first one.
        await(() -> view("lobby.bolita.club.review").isEnabled() && text("lobby.bolita.club.capacity").equals("Cupo disponible · 20,000 fichas")
                && text("lobby.bolita.club.payout").equals("675 fichas"));
        // The draft stays typed when the player leaves the sorteos and comes back.
        tap("area.back");
        tap("home.entry.bolita");
        await(() -> text("lobby.bolita.club.number.1").equals("23") && text("lobby.bolita.club.stake").equals("10")
                && view("lobby.bolita.club.review").isEnabled());
        tap("lobby.bolita.club.review");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The positive button of the latest alert dialog confirms the play.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> text("lobby.bolita.club.message").startsWith("Jugada guardada · Fijo 23 · #"));
        tap("lobby.bolita.club.history");
        // texts ends every visible text with '|', so "Fijo · 23|" matches a whole view text. The
        // comment shows with its extra spaces collapsed and trimmed, even though it was typed with
        // them.
        await(() -> texts(view("lobby.bolita.club.historyRows")).contains("Fijo · 23|") && texts(view("lobby.bolita.club.historyRows")).contains("Pendiente|")
                && texts(view("lobby.bolita.club.historyRows")).contains("|Comentario · Para el sábado|"));
        // balance was captured before leaving the home. This checks that the same view is updated
        // to 990 after the play of 10.
        await(() -> balance.getText().toString().equals("Saldo · 990 fichas"));
    }

    @Test
    public void aQuoteRefusedForAChangedClubRecoversAndStakesAndCandadoKeepTheirLimits() throws Exception {
        signInWithClub("bolita2");
        tap("home.entry.bolita");
        await(() -> text("lobby.bolita.club.balance").equals("1,000 fichas"));
        // The club selection moves on the server: the quote is refused, the app re-reads the club and quotes again.
        http("POST", "/api/union/active-club", json("requestId", UUID.randomUUID().toString(), "clubId", clubId, "expectedVersion", 1));
        type("lobby.bolita.club.number.1", "07");
        // Reaching a capacity text shows that the app got past the refused quote.
        await(() -> text("lobby.bolita.club.capacity").startsWith("Cupo disponible"));
        // 1001 is one more than the club balance of 1,000 awaited above. The stake must therefore
        // be rejected and review must stay disabled.
        type("lobby.bolita.club.stake", "1001");
        await(() -> texts(view("lobby.bolita.club")).contains("|Fichas para jugar insuficientes en este club.|"));
        assertFalse(view("lobby.bolita.club.review").isEnabled());
        tap("lobby.bolita.club.candado");
        type("lobby.bolita.club.number.1", "12");
        type("lobby.bolita.club.number.2", "34");
        // With no candado limit saved for this club, the same three numbers get no capacity; the
        // next test saves a limit and expects the opposite.
        type("lobby.bolita.club.number.3", "56");
        await(() -> text("lobby.bolita.club.capacity").equals("Sin cupo para esta jugada."));
    }

    @Test
    public void theCandadoLimitSavedWithTheNetworkRatesGivesCandadoPlaysTheirCupo() throws Exception {
        signInWithClub("candado1");
        server.appointUnionAdmin("candado1");
        ClubsAreaTest.screen = activity;
        do { // the network refuses its root until the home has read the union again
            tap("home.entry.network");
            // Each round taps the entry and waits for either the shown rates button or the
            // verification error. The loop repeats only when the error came.
            await(() -> ClubNetworkAreaTest.tagged("club.network.currencyRates.open") != null && ClubNetworkAreaTest.tagged("club.network.currencyRates.open").isShown()
                    || "No se pudo verificar la red.".contentEquals(((TextView) ClubNetworkAreaTest.tagged("club.network.status")).getText()));
        } while (!ClubNetworkAreaTest.tagged("club.network.currencyRates.open").isShown());
        ClubNetworkAreaTest.tagged("club.network.currencyRates.open").performClick();
        await(() -> ClubNetworkAreaTest.tagged("club.network.currencyRates.candado.save") != null
                && ClubNetworkAreaTest.tagged("club.network.currencyRates.candado.save").isEnabled());
        ((EditText) ClubNetworkAreaTest.tagged("club.network.currencyRates.candado.input")).setText("10");
        ClubNetworkAreaTest.tagged("club.network.currencyRates.candado.save").performClick();
        // Saving asks for confirmation in an alert dialog, and its positive button sends the limit
        // of 10.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "Límite confirmado.".contentEquals(((TextView) ClubNetworkAreaTest.tagged("club.network.currencyRates.candado.status")).getText()));
        for (Dialog shown : ShadowDialog.getShownDialogs()) shown.dismiss();
        tap("home.entry.bolita");
        await(() -> view("lobby.bolita.club.candado") != null && text("lobby.bolita.club.balance").equals("1,000 fichas"));
        tap("lobby.bolita.club.candado");
        type("lobby.bolita.club.number.1", "12");
        type("lobby.bolita.club.number.2", "34");
        type("lobby.bolita.club.number.3", "56");
        // The numbers 12, 34 and 56 now get a capacity, which shows the saved limit reaches
        // candado quotes.
        await(() -> text("lobby.bolita.club.capacity").startsWith("Cupo disponible"));
    }

    @Test
    public void roulettePageOpensOnItsOriginGuardsItsRequestsAndGetsTheMicrophoneOnceGranted() throws Exception {
        // Start.register signs up through the form; this test needs no club.
        Start.register(activity, "ruleta1");
        tap("home.entry.roulette");
        // The roulette opens in a dialog, so its WebView is searched for in the dialog's window
        // and not in the activity's.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView page = webView(dialog.getWindow().getDecorView());
        await(() -> "https://club.example/#ruleta".equals(shadowOf(page).getLastLoadedUrl()));
        WebViewClient client = shadowOf(page).getWebViewClient();
        // A null answer lets the WebView load the resource itself, so same-origin subresources
        // pass. Another port or another host gets a 403 response.
        assertNull(client.shouldInterceptRequest(page, request("https://club.example/assets/ruleta.js", false, false)));
        assertEquals(403, client.shouldInterceptRequest(page, request("https://club.example:8443/", true, false)).getStatusCode());
        assertEquals(403, client.shouldInterceptRequest(page, request("https://otro.example/a.js", false, false)).getStatusCode());
        // A gesture navigation to another path and a return without a gesture are both overridden.
        // The dialog stays open after both.
        assertTrue(client.shouldOverrideUrlLoading(page, request("https://club.example/pagos", true, true)));
        assertTrue(client.shouldOverrideUrlLoading(page, request("https://club.example/native/roulette/return", true, false)));
        assertTrue(dialog.isShowing());
        // The game may use the microphone once Android grants it; another origin is denied.
        String[] answers = new String[2];
        shadowOf(page).getWebChromeClient().onPermissionRequest(microphone("https://otro.example/", answers, 0));
        shadowOf(page).getWebChromeClient().onPermissionRequest(microphone("https://club.example/", answers, 1));
        // The grant is set on the shadow application as well as passed in the result, so a
        // permission check made by the app agrees with it. Only afterwards does the game origin
        // show a grant.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(RoulettePanel.MICROPHONE_REQUEST, new String[] {android.Manifest.permission.RECORD_AUDIO},
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        assertEquals("deny grant", answers[0] + " " + answers[1]);
        // A page that fails shows the error; Reintentar loads the game again.
        client.onReceivedError(page, request("https://club.example/", true, false), null);
        assertEquals(View.GONE, page.getVisibility());
        java.util.ArrayList<View> retry = new java.util.ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(retry, "Reintentar", View.FIND_VIEWS_WITH_TEXT);
        retry.get(0).performClick();
        assertEquals(View.VISIBLE, page.getVisibility());
        // After the reload, a gesture navigation to an in-origin path loads normally. The return
        // path with a gesture is taken and ends in the dialog closing.
        assertFalse(client.shouldOverrideUrlLoading(page, request("https://club.example/club", true, true)));
        assertTrue(client.shouldOverrideUrlLoading(page, request("https://club.example/native/roulette/return", true, true)));
        await(() -> !dialog.isShowing());
    }

    @Test
    public void sportsPageComesFromTheAssetsAndItsBridgeLoadsTheDayAndEmblems() throws Exception {
        Start.register(activity, "deportes1");
        tap("home.entry.sports");
        // The sports page is a WebView in the activity itself, found by tag, unlike the roulette
        // dialog.
        WebView page = (WebView) view("sports.content");
        ShadowWebView shadow = shadowOf(page);
        assertEquals("https://trio-sports.invalid/deportes/index.html", shadow.getLastLoadedUrl());
        WebViewClient client = shadow.getWebViewClient();
        // Each body must contain a marker: index.html names deportes.mjs, deportes.mjs calls
        // TrioSports.ready(), and the other files only need a period.
        for (String name : new String[] {"index.html", "deportes.css", "deportes.mjs", "panel.mjs"})
            assertTrue(name, body(client.shouldInterceptRequest(page, request("https://trio-sports.invalid/deportes/" + name, true, false)))
                    .contains(name.equals("index.html") ? "deportes.mjs" : name.equals("deportes.mjs") ? "TrioSports.ready()" : "."));
        // Adding a query string to a known path gets 404 and not the file.
        assertEquals(404, client.shouldInterceptRequest(page, request("https://trio-sports.invalid/deportes/index.html?x=1", true, false)).getStatusCode());
        // call invokes the bridge's methods by name through reflection, the way the page's
        // JavaScript would.
        Object bridge = shadow.getJavascriptInterface("TrioSports");
        call(bridge, "ready");
        // ready answers by evaluating startDeportes with three false flags.
        assertEquals("window.startDeportes(false,false,false)", shadow.getLastEvaluatedJavascript());
        call(bridge, "loadDay", 1, "2025-03-09");
        await(() -> shadow.getLastEvaluatedJavascript().startsWith("window.completeDeportes(1,"));
        // substring(26) skips "window.completeDeportes(1," (7 + 16 + 1 + 1 + 1 = 26 characters).
        // JSONTokener reads only the first value, so the closing parenthesis is ignored.
        JSONObject day = new JSONObject(new org.json.JSONTokener(shadow.getLastEvaluatedJavascript().substring(26)).nextValue().toString());
        assertEquals(3, day.getJSONArray("matches").length());
        String emblem = day.getJSONArray("matches").getJSONObject(0).getJSONObject("home").getString("emblem");
        // A day that is not a date gets null as the answer to request 2.
        call(bridge, "loadDay", 2, "ayer");
        await(() -> shadow.getLastEvaluatedJavascript().equals("window.completeDeportes(2,null)"));
        // An emblem fetched once is kept in the cache and served from there.
        File cache = new File(activity.getCacheDir(), "sports-emblems");
        cache.mkdirs();
        // The session is read from SecureStore so that http fetches the emblem as the signed-in
        // player.
        session = new SecureStore(activity).get("session");
        Files.write(new File(cache, emblem.substring(20).replace('/', '.') + ".png").toPath(), bytes(http("GET", emblem, null)));
        WebResourceResponse image = client.shouldInterceptRequest(page, request("https://trio-sports.invalid" + emblem, false, false));
        assertEquals("image/png", image.getMimeType());
    }

    // ---- helpers ----

    /** Registers the player and a club of their own played in, then signs in through the form. */
    private void signInWithClub(String username) throws Exception {
        // Setup talks to the server directly as the new player. Register yields the session, which
        // then authorizes the club application and the active-club change with expectedVersion 0.
        // Only after that is the sign-in form used.
        session = json(http("POST", "/api/auth/register", json("username", username, "password", "secreto123", "currency", "MN")))
                .getString("session");
        clubId = json(http("POST", "/api/union/applications", json("requestId", UUID.randomUUID().toString(), "name", "Club " + username,
                "description", ""))).getJSONObject("club").getString("id");
        http("POST", "/api/union/active-club", json("requestId", UUID.randomUUID().toString(), "clubId", clubId, "expectedVersion", 0));
        ((EditText) view("signin.username")).setText(username);
        ((EditText) view("signin.password")).setText("secreto123");
        tap("signin.login");
        await(() -> view("home.entry.bolita") != null && !text("home.lobby").isEmpty());
    }

    private HttpURLConnection http(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.origin() + path).openConnection();
        connection.setRequestMethod(method);
        // The first register call goes without a header, because session starts null for each test
        // instance; every later call carries it.
        if (session != null) connection.setRequestProperty("Authorization", "Bearer " + session);
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Any answer other than 200 fails the test, with the path as the message.
        assertEquals(path, 200, connection.getResponseCode());
        return connection;
    }

    private static byte[] bytes(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) { return in.readAllBytes(); }
    }

    private static JSONObject json(HttpURLConnection connection) throws Exception {
        return new JSONObject(new String(bytes(connection), StandardCharsets.UTF_8));
    }

    private static JSONObject json(Object... pairs) throws Exception {
        JSONObject value = new JSONObject();
        // Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException,
        // and a non-String key throws ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) value.put((String) pairs[i], pairs[i + 1]);
        return value;
    }

    private static String body(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void call(Object bridge, String name, Object... arguments) throws Exception {
        // Every declared method with that name is invoked, so an overload with a different arity
        // would make invoke throw.
        for (Method method : bridge.getClass().getDeclaredMethods())
            if (method.getName().equals(name)) {
                // setAccessible allows a bridge method that is not public to be called.
                method.setAccessible(true);
                method.invoke(bridge, arguments);
            }
    }

    private static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        // Only the URL, the main-frame flag and the gesture vary. Every request is a GET with no
        // headers and is never a redirect.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static android.webkit.PermissionRequest microphone(String origin, String[] answers, int slot) {
        // The request always asks for audio capture. grant or deny writes its answer into
        // answers[slot] for the test to read.
        return new android.webkit.PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return new String[] {RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) { answers[slot] = "grant"; }
            @Override public void deny() { answers[slot] = "deny"; }
        };
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        // A depth-first search that returns the first WebView it finds, or null when the tree has
        // none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The visible texts under view, each followed by '|'. */
    private static String texts(View view) {
        // An invisible view hides its whole subtree. EditText counts too, since it is a TextView.
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "|" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    private View view(String tag) { return activity.getWindow().getDecorView().findViewWithTag(tag); }

    private String text(String tag) { return ((TextView) view(tag)).getText().toString(); }

    private void tap(String tag) { view(tag).performClick(); }

    private void type(String tag, String value) { ((EditText) view(tag)).setText(value); }

    /**
     * Runs the main looper, its clock keeping pace, until done holds (at most 30 s): between rounds it waits for the next
     * post of the server answers' threads, up to the 10 ms the clock moves on.
     */
    private static void await(BooleanSupplier done) throws Exception {
        // The cast only works when the main looper runs in paused looper mode.
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 30_000; ; looper.poll(10)) {
            // idleFor moves the looper clock 10 ms each round, so delayed posts become due.
            // Start.await never does this.
            looper.idleFor(Duration.ofMillis(10));
            // Start.settle then waits until no worker is busy and nothing is due at the current
            // clock.
            Start.settle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("La pantalla no llegó al estado esperado.");
        }
    }
}
