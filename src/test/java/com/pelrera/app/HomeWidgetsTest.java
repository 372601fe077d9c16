/*
 * Sets up ana's clubs over HTTP with post, signs her in through the form, then works the home's
 * club widgets. Swiping the club pager must switch her active club, and each tool in the agent
 * tray must open a dialog that carries its title. Popups and dialogs live outside the activity's
 * view tree, so they are reached through Robolectric's shadows. Tool titles are matched against
 * whole TextView texts by text.
 */
package com.pelrera.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrera.server.StandInServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home's club widgets: the pager over the player's clubs and the club's tool tray. */
@RunWith(RobolectricTestRunner.class)
public class HomeWidgetsTest {
    private final StandInServer server = new StandInServer();
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        server.start();
        activity = Start.launch(server).get();
    }

    @After
    public void stop() {
        Start.stop(server);
    }

    @Test
    public void swipingTheClubPagerToAnotherClubPlaysInIt() throws Exception {
        // Register's reply carries the session that authorizes the two club creations.
        String session = post(null, "/api/auth/register", new JSONObject().put("username", "ana").put("password", "secreto123")).getString("session");
        for (String name : new String[] {"Club Uno", "Club Dos"}) post(session, "/api/union/applications", new JSONObject().put("name", name));
        ((EditText) Start.find(activity, "signin.username")).setText("ana");
        ((EditText) Start.find(activity, "signin.password")).setText("secreto123");
        Start.find(activity, "signin.login").performClick();
        // home.clubs is expected to hold exactly one child, the pager.
        Start.await(() -> Start.find(activity, "home.clubs") != null && ((ViewGroup) Start.find(activity, "home.clubs")).getChildCount() == 1);
        View pager = ((ViewGroup) Start.find(activity, "home.clubs")).getChildAt(0);
        String before = name();
        // Scrolling forward fails when the pager already sits on its last page, and then scrolling
        // backward must succeed. Either way the pager lands on the other of the two clubs.
        if (!pager.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null))
            assertTrue(pager.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, null));
        // Success needs the switch toast and a header naming one of the two clubs, but not the one
        // shown before.
        Start.await(() -> "Ahora juegas en este club.".equals(ShadowToast.getTextOfLatestToast()) && Start.find(activity, "home.club.name") != null
                && name().matches("Club (Uno|Dos)") && !name().equals(before));
    }

    @Test
    public void eachToolOfTheClubTrayOpensItsScreen() throws Exception {
        String session = post(null, "/api/auth/register", new JSONObject().put("username", "ana").put("password", "secreto123")).getString("session");
        String clubId = post(session, "/api/union/applications", new JSONObject().put("name", "Club Uno")).getJSONObject("club").getString("id");
        // Club Uno is made active over HTTP, with expectedVersion 0, before ana signs in.
        post(session, "/api/union/active-club", new JSONObject().put("clubId", clubId).put("expectedVersion", 0));
        ((EditText) Start.find(activity, "signin.username")).setText("ana");
        ((EditText) Start.find(activity, "signin.password")).setText("secreto123");
        Start.find(activity, "signin.login").performClick();
        // Each pair holds a tray tag suffix and the title its dialog must show.
        String[][] tools = {{"inbox", "Bandeja de entrada"}, {"members", "Miembros del club"}, {"accounting", "Contador"},
                {"data", "Datos del club"}, {"administration", "Administración del club"}};
        for (String[] tool : tools) {
            Start.await(() -> Start.find(activity, "club.agent.open") != null);
            Start.find(activity, "club.agent.open").performClick();
            // The tray opens as a popup window, and the tool is found by tag in its content view.
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewWithTag("club.agent." + tool[0]).performClick();
            // Bars around each text make the check match whole texts: "|Contador|" matches a view
            // that reads exactly Contador, but not one that reads "Contador general".
            Start.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("|" + tool[1] + "|"));
            // Once dismissed, this dialog fails isShowing, so the next round waits for the new
            // tool's dialog instead of passing on a stale one.
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    private static String text(View view) {
        // Pre-order: a TextView's own text in bars comes first, then the texts of its children in
        // order.
        StringBuilder out = new StringBuilder(view instanceof TextView ? "|" + ((TextView) view).getText() + "|" : "");
        for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++) out.append(text(((ViewGroup) view).getChildAt(index)));
        return out.toString();
    }

    private String name() {
        View name = Start.find(activity, "home.club.name");
        // Returns "" while the header is absent, so the waits can call it before the header is
        // built.
        return name == null ? "" : ((TextView) name).getText().toString().trim();
    }

    private JSONObject post(String session, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.origin() + path).openConnection();
        if (session != null) connection.setRequestProperty("Authorization", "Bearer " + session);
        // Every call is a POST, so body must not be null; it gets a fresh random requestId stamped
        // in place.
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.put("requestId", UUID.randomUUID().toString()).toString().getBytes(StandardCharsets.UTF_8));
        // getInputStream throws on an error status, so a refused call fails the test here.
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
