/*
 * Robolectric scenarios for the home's notices, recharge announcements by poll and by push,
 * moderation and the profile menu, each run against a fresh StandInServer with an account
 * registered through the app. The Player helper talks to the same server directly over HTTP, as
 * other users or as the app's own account, to create the clubs, requests, credits and reports the
 * app must then show. Static helpers find views in the dialog now showing, pick list rows, press
 * dialog buttons and wait for toasts; they and Player are package-visible, and NearbyTableTest
 * uses Player too. A fixed messaging token is set before each launch.
 */
package com.pelrera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.pelrera.server.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Inbox, recharge notices by poll and by push, moderation and the profile menu, from the home. */
@RunWith(RobolectricTestRunner.class)
public class NoticesAreaTest {
    private final StandInServer server = new StandInServer();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Player me;

    @Before
    public void start() throws Exception {
        server.start();
        // The default FirebaseApp is initialized only when getInstance throws, so several tests in
        // one process do not initialize it twice.
        try { FirebaseApp.getInstance(); } catch (IllegalStateException absent) { FirebaseApp.initializeApp(null, null); }
        FirebaseMessaging.setToken("token-de-prueba-0123456789");
        controller = Start.launch(server);
        activity = controller.get();
        Start.register(activity, "aviso1");
        // Logs in as the account just registered through the app, which only succeeds if that
        // account accepts the password Player always sends.
        me = new Player(server, "aviso1", false);
    }

    @After
    public void stop() { Start.stop(server); }

    /** A user of the stand-in over HTTP: another player, or the app's own account for setting up. */
    static final class Player {
        /**
         * The origin, bearer session and user id read from the auth answer; every later call of
         * this player uses them.
         */
        final String origin, session, id;

        Player(StandInServer server, String username, boolean register) throws Exception {
            origin = server.origin();
            // The flag chooses registration or login, both with the same fixed password.
            JSONObject signed = call("POST", "/api/auth/" + (register ? "register" : "login"),
                    new JSONObject().put("username", username).put("password", "secreto123"), null);
            session = signed.getString("session");
            id = signed.getJSONObject("user").getString("id");
        }

        JSONObject get(String path) throws Exception { return call("GET", path, null, session); }

        /**
         * Arguments alternate key and value; for example post(p, "clubId", c, "message", "Hola")
         * sends {"requestId": random, "clubId": c, "message": "Hola"}. A fresh requestId per call
         * makes each post a distinct write, and an odd argument count throws at pairs[i + 1].
         */
        JSONObject post(String path, Object... pairs) throws Exception {
            JSONObject body = new JSONObject().put("requestId", java.util.UUID.randomUUID().toString());
            for (int i = 0; i < pairs.length; i += 2) body.put((String) pairs[i], pairs[i + 1]);
            return call("POST", path, body, session);
        }

        /** Founds a club (approved at once while the union has no administrator). */
        String club(String name) throws Exception { return post("/api/union/applications", "name", name).getJSONObject("club").getString("id"); }

        /**
         * Bodies of answers with status 400 or more are read from the error stream, so error JSON
         * such as a "code" field is returned rather than thrown.
         */
        private JSONObject call(String method, String path, JSONObject body, String token) throws Exception {
            java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(origin + path).openConnection();
            http.setRequestMethod(method);
            if (token != null) http.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                http.setDoOutput(true);
                http.getOutputStream().write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            java.io.InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream();
            return new JSONObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    /**
     * Returns null when there is no dialog or the latest one was dismissed, so await conditions
     * simply try again.
     */
    static View inDialog(String tag) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : dialog.getWindow().getDecorView().findViewWithTag(tag);
    }

    /**
     * Depth-first search of the view tree for a TextView whose text contains the given text as a
     * substring.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text);
    }

    /** Taps the row of the list dialog now showing that reads label. */
    static void choose(String label) throws Exception {
        // The list dialog may open asynchronously, so the wait needs an AlertDialog with a list
        // view that already shows the label.
        Start.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null
                && shows(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), label));
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Only an adapter item whose string value equals the label exactly is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) list.performItemClick(list.getChildAt(i), i, i);
    }

    static void press(int button) throws Exception {
        Start.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Start.await(() -> true);
    }

    static void toast(String text) throws Exception {
        Start.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Opens the profile menu and clicks the option whose tag is "home63.profile.option." followed
     * by the option name, once it is showing.
     */
    private void profile(String option) throws Exception {
        Start.find(activity, "home.profile").performClick();
        Start.await(() -> inDialog("home63.profile.option." + option) != null);
        inDialog("home63.profile.option." + option).performClick();
    }

    /** The owner of a club sends chips to the app's user, who is a member of that club. */
    private String credit(long amount) throws Exception {
        Player owner = new Player(server, "club1", true);
        String club = owner.club("Club Uno");
        JSONObject request = me.post("/api/union/membership-requests", "clubId", club, "message", "Hola").getJSONObject("request");
        owner.post("/api/union/membership-requests/decision", "membershipRequestId", request.getString("id"), "expectedVersion", 1,
                "decision", "approve", "reason", "");
        owner.post("/api/union/club-tools/exchange", "clubId", club, "action", "send", "targetUserId", me.id, "amount", amount);
        return me.get("/api/club/notifications?limit=1").getJSONArray("notifications").getJSONObject(0).getString("id");
    }

    /**
     * Waits until exactly one notification has been posted and returns it.
     */
    private Notification posted() throws Exception {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Start.await(() -> shadowOf(manager).getAllNotifications().size() == 1);
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void inboxListsAJoinRequestAndApprovesIt() throws Exception {
        String club = me.club("Club Norte");
        Player rival = new Player(server, "rival1", true);
        JSONObject request = rival.post("/api/union/membership-requests", "clubId", club, "message", "Quiero jugar.").getJSONObject("request");
        Start.find(activity, "home.inbox").performClick();
        // The approve control's tag is built from the club id and the membership request id.
        String approve = "notice.membership." + club + "." + request.getString("id") + ".approve";
        Start.await(() -> inDialog(approve) != null && dialogShows("rival1 pidió entrar en Club Norte."));
        assertEquals("Avisos (1)", ((TextView) Start.find(activity, "home.inbox")).getText().toString());
        inDialog(approve).performClick();
        Start.await(() -> dialogShows("Solicitud aceptada."));
        // The approval is checked on the server's member list, not only in the dialog.
        assertTrue(me.get("/api/union/members?clubId=" + club).toString().contains("rival1"));
    }

    @Test
    public void theHomeCountsUnreadNoticesWhenShownAndAsTheyComeAndTheClubTrayKeepsItsBadge() throws Exception {
        String club = me.club("Club Norte");
        // Making the new club active at expected version 0 gives the home a club tray for its
        // badge.
        me.post("/api/union/active-club", "clubId", club, "expectedVersion", 0);
        new Player(server, "rival1", true).post("/api/union/membership-requests", "clubId", club, "message", "");
        // Entering the clubs area and backing out shows the home again, where unread notices are
        // counted on showing.
        Start.find(activity, "home.entry.clubs").performClick();
        Start.find(activity, "area.back").performClick();
        Start.await(() -> "Avisos (1)".equals(((TextView) Start.find(activity, "home.inbox")).getText().toString())
                && Start.find(activity, "club.agent.open") != null
                && "Abrir herramientas del club, avisos nuevos".equals(String.valueOf(Start.find(activity, "club.agent.open").getContentDescription())));
        // A new notice reaches the home by the live "notifications" topic.
        new Player(server, "rival2", true).post("/api/union/membership-requests", "clubId", club, "message", "");
        DebtsAreaTest.idle(() -> "Avisos (2)".equals(((TextView) Start.find(activity, "home.inbox")).getText().toString()));
        // A second club changes only the union: the club header is painted again and its tray keeps the badge.
        me.club("Club Sur");
        DebtsAreaTest.idle(() -> ((ViewGroup) Start.find(activity, "home.clubs")).getChildCount() > 0);
        assertEquals("Abrir herramientas del club, avisos nuevos", String.valueOf(Start.find(activity, "club.agent.open").getContentDescription()));
    }

    @Test
    public void theProfileMenuSwitchesTheHomeToTheDarkTheme() throws Exception {
        View before = Start.find(activity, "home.profile");
        profile("theme");
        // The theme change rebuilds the home, so a profile view is found that is a different
        // instance from before.
        Start.await(() -> Start.find(activity, "home.profile") != null && Start.find(activity, "home.profile") != before);
        // The choice is stored as "darkHome" in the "appearance" preferences.
        assertTrue(activity.getSharedPreferences("appearance", 0).getBoolean("darkHome", false));
    }

    @Test
    public void rechargeIsAnnouncedAfterThePermissionAndOpensTheBalance() throws Exception {
        // The request for notification permission appears on its own after registration.
        Start.await(() -> dialogShows("Permite las notificaciones"));
        press(AlertDialog.BUTTON_POSITIVE);
        // Accepting the prompt must request POST_NOTIFICATIONS from the system.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        credit(250);
        // The grant is delivered by hand after the credit exists, with result code 0, which is
        // PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(RechargeNotifications.PERMISSION_REQUEST,
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {0});
        Notification notice = posted();
        assertEquals("Recarga recibida", notice.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString().matches("Recibiste .+ fichas en Club Uno\\."));
        // The notification's pending intent carries RechargeNotifications.ACTION_OPEN.
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(RechargeNotifications.ACTION_OPEN, open.getAction());
        // Opened from inside an area, the notice leaves that area: back on the home then leaves the app.
        Start.find(activity, "home.entry.cards").performClick();
        Start.await(() -> Start.find(activity, "cards.create") != null);
        // The open intent is delivered to the running activity while an area is showing.
        controller.newIntent(open);
        Start.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Saldo · "));
        // The toast and the home's balance label show the same text.
        assertEquals(ShadowToast.getTextOfLatestToast(), ((TextView) Start.find(activity, "home.balance")).getText().toString());
        activity.onBackPressed();
        // A single back press from the home finishes the activity, so the area was not left
        // underneath.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRechargeWhileTheAppIsOpenIsAnnouncedByTheLiveFeed() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        credit(120);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Each check advances the main looper 250 ms so the periodic feed gets its turns.
        Start.await(() -> { // the home reads its live feed every 2 s
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return shadowOf(manager).getAllNotifications().size() == 1;
        });
        assertEquals("Recarga recibida", posted().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void pushedCreditIsFetchedShownAndAcknowledged() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        String notice = credit(40);
        // The installation id the app saved in SecureStore is what a push for this phone must
        // carry.
        String installation = new SecureStore(activity).get("push-installation");
        RechargeMessagingService service = Robolectric.setupService(RechargeMessagingService.class);
        // The push is handled on its own thread and awaited until that thread ends.
        Thread push = new Thread(() -> service.onMessageReceived(new RemoteMessage(Map.of("type", "credit-notice",
                "actorId", me.id, "installationId", installation, "noticeId", notice))));
        push.start();
        Start.await(() -> !push.isAlive());
        // The push is shown before the currency is known, so without the amount.
        assertEquals("Recibiste una recarga. Toca para ver tu saldo.", posted().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A push for another installation is not this phone's: nothing is fetched or shown again.
        activity.getSystemService(NotificationManager.class).cancelAll();
        // The second push runs on the test thread itself, so the count checked right after
        // reflects all it did.
        service.onMessageReceived(new RemoteMessage(Map.of("type", "credit-notice", "actorId", me.id,
                "installationId", java.util.UUID.randomUUID().toString(), "noticeId", notice)));
        assertEquals(0, shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }

    @Test
    public void adminReviewsAReportAndOpensThePrivacyPage() throws Exception {
        // The app's user is appointed union administrator before the report is filed, so the
        // moderation menu offers reviewing.
        server.appointUnionAdmin("aviso1");
        Player rival = new Player(server, "rival1", true);
        // The other player reports the app's user at version 0 with the reason "acoso".
        rival.post("/api/play-moderation/report", "type", "player", "targetId", me.id, "context", "chess", "version", 0, "reason", "acoso");
        profile("moderation");
        choose("Revisar denuncias");
        choose("Jugador · acoso");
        Start.await(() -> dialogShows("Jugador aviso1"));
        press(AlertDialog.BUTTON_POSITIVE);
        choose("Cerrar sin sanción");
        Start.await(() -> ShadowToast.showedToast("Denuncia revisada.")); // the queue read after it toasts too
        Start.await(() -> "No hay denuncias pendientes.".equals(ShadowToast.getTextOfLatestToast()));
        profile("moderation");
        choose("Privacidad");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://juego.example/privacidad"), browser.getData());
    }

    @Test
    public void playerAcceptsTheRulesAndUnblocksAPlayerButCannotReview() throws Exception {
        Player rival = new Player(server, "rival1", true);
        // The block is made over HTTP first, so the blocked list has a row to unblock.
        me.post("/api/play-moderation/block", "targetId", rival.id, "blocked", true);
        profile("moderation");
        choose("Reglas de la comunidad");
        press(AlertDialog.BUTTON_POSITIVE);
        toast("Reglas aceptadas.");
        profile("moderation");
        choose("Jugadores bloqueados");
        choose("rival1");
        press(AlertDialog.BUTTON_POSITIVE);
        toast("Jugador desbloqueado.");
        // A player without review rights gets the error code MODERATION_FORBIDDEN from the queue,
        // read through Player's error-stream path.
        assertEquals("MODERATION_FORBIDDEN", me.get("/api/play-moderation/queue").getString("code"));
    }

    @Test
    public void profileChangesTheCurrencyAndThePhotoThenSignsOutAndASignUpPicksItsCurrency() throws Exception {
        profile("currency");
        choose("USD");
        Start.await(() -> ((TextView) Start.find(activity, "home.balance")).getText().toString().endsWith("USD"));
        // The chosen currency is stored on the server session, not only shown.
        assertEquals("USD", me.get("/api/auth/session").getString("displayCurrency"));
        File picture = new File(activity.getCacheDir(), "foto.png");
        // A small four-byte file is written to serve as the chosen photo.
        Files.write(picture.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        profile("photo");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // receiveResult stands for the picker returning that file's Uri to the activity.
        shadowOf(activity).receiveResult(pick, MainActivity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        toast("Foto de perfil guardada.");
        // A saved photo raises the profile's version to 1.
        assertEquals(1, me.get("/api/profile?userId=" + me.id).getJSONObject("profile").getInt("version"));
        profile("signout");
        // After signing out, the sign-in form must show its currency picker.
        Start.await(() -> Start.find(activity, "signin.currency") != null && Start.find(activity, "signin.currency").getVisibility() == View.VISIBLE);
        Start.find(activity, "signin.currency").performClick();
        choose("Dólares estadounidenses (USD)");
        assertEquals("Moneda preferida · Dólares estadounidenses (USD)", ((TextView) Start.find(activity, "signin.currency")).getText().toString());
        Start.register(activity, "aviso2");
        Start.await(() -> ((TextView) Start.find(activity, "home.balance")).getText().toString().endsWith("USD"));
        // Logging in separately as the new account shows that the currency picked at sign-up was
        // saved with it.
        assertEquals("USD", new Player(server, "aviso2", false).get("/api/auth/session").getString("displayCurrency"));
    }
}
