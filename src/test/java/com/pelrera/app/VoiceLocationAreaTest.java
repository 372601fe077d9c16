/*
 * Plays a quick domino table from the home against a StandInServer, once with table voice enabled
 * and once with location required, and checks the permission prompts, the seat and what the app
 * shows. The voice pages are WebViews whose script does not run under Robolectric, so pages finds
 * them in the view tree and page invokes the TrioVoice bridge methods by reflection, while the
 * JavaScript the app evaluated is read back from the shadow. me is an API client under the app's
 * name mesa1, through which myTable and seated read the table the app joined. passUntil advances
 * the main looper's clock so that the app's timed work runs.
 */
package com.pelrera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.location.Location;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.EditText;

import com.pelrera.server.StandInServer;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowDialog;

/**
 * Table voice and table location at a domino table reached from the home. The voice page does not
 * run here, so the test answers for it through its bridge, as the page would.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceLocationAreaTest {
    private final StandInServer server = new StandInServer();
    private MainActivity activity;
    private NoticesAreaTest.Player me;

    @Before
    public void start() throws Exception {
        server.start();
        activity = Start.launch(server).get();
        Start.register(activity, "mesa1");
        // Opened with the name the activity registered, so table reads carry the app's own seat in
        // yourSeat.
        me = new NoticesAreaTest.Player(server, "mesa1", false);
    }

    @After
    public void stop() { Start.stop(server); }

    /**
     * Opens domino from the home, asks for a quick table and confirms the stake dialog with 10.
     */
    private void quickDomino() throws Exception {
        Start.find(activity, "home.entry.domino").performClick();
        Start.await(() -> Start.find(activity, "domino.quick") != null);
        Start.find(activity, "domino.quick").performClick();
        Start.await(() -> NoticesAreaTest.inDialog("domino.quick.stake") != null);
        ((EditText) NoticesAreaTest.inDialog("domino.quick.stake")).setText("10");
        NoticesAreaTest.press(AlertDialog.BUTTON_POSITIVE);
    }

    private JSONObject myTable() throws Exception {
        // Takes the first listed table: each test here makes only one, the app's quick table.
        String room = me.get("/api/domino/tables").getJSONArray("tables").getJSONObject(0).getString("id");
        return me.get("/api/domino/table?roomId=" + room).getJSONObject("table");
    }

    private boolean seated() {
        try {
            // A missing yourSeat counts as -1, not seated.
            return myTable().optInt("yourSeat", -1) >= 0;
        } catch (Exception unreadable) {
            // Any failure, such as an empty tables list before the table exists, reads as not
            // seated so the check can be polled.
            return false;
        }
    }

    /**
     * Depth-first walk collecting every WebView under view; the instanceof test in the loop
     * condition ends the loop at once for views that are not groups.
     */
    private static List<WebView> pages(View view, List<WebView> found) {
        if (view instanceof WebView) found.add((WebView) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) pages(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    /** Calls the app's TrioVoice bridge as the page's script would. */
    private static void page(WebView view, String name, Class<?>[] types, Object... values) throws Exception {
        // Robolectric's shadow keeps the objects added with addJavascriptInterface, looked up here
        // by the name the page uses.
        Object bridge = shadowOf(view).getJavascriptInterface("TrioVoice");
        Method method = bridge.getClass().getMethod(name, types);
        // setAccessible lets the call reach the bridge method even when the bridge's class is not
        // public.
        method.setAccessible(true);
        method.invoke(bridge, values);
        Start.await(() -> true);
    }

    /** Lets the app's timers run (at most 60 s of its clock) while the stand-in answers, until done holds. */
    private static void passUntil(java.util.function.BooleanSupplier done) throws Exception {
        // 120 rounds of 500 ms make the 60 s of looper time; the 20 ms real sleep leaves the
        // server's thread time to answer between rounds.
        for (int i = 0; i < 120 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Start.settle();
            Thread.sleep(20);
        }
        // A last Start.await on done follows the rounds, whether they ended early or ran out.
        Start.await(done);
    }

    @Test
    public void voiceAdmissionAsksForTheMicrophoneThenTheSeatTalksToThePage() throws Exception {
        server.enableTableVoice();
        // The phone has a built-in speaker for the voice route.
        shadowOf(activity.getSystemService(AudioManager.class)).setAvailableCommunicationDevices(
                List.of(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
        quickDomino();
        // The first WebView to appear is the microphone probe, before any seat is taken.
        Start.await(() -> !pages(activity.getWindow().getDecorView(), new ArrayList<>()).isEmpty());
        WebView probe = pages(activity.getWindow().getDecorView(), new ArrayList<>()).get(0);
        // The probe loads the app's voice page from the WebView asset domain.
        assertEquals("https://appassets.androidplatform.net/voice/index.html", shadowOf(probe).getLastLoadedUrl());
        page(probe, "pageReady", new Class<?>[0]);
        // pageReady makes the app call the probe script's microphone check.
        assertEquals("window.probeTableMicrophone()", shadowOf(probe).getLastEvaluatedJavascript());
        boolean[] granted = {false};
        // The page's audio capture request is passed as WebView would pass it; grant only flips
        // the flag, which shows when the app hands the microphone to the page.
        shadowOf(probe).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://appassets.androidplatform.net/"); }
            @Override public String[] getResources() { return new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) { granted[0] = true; }
            @Override public void deny() { }
        });
        Start.await(() -> true);
        // Before granting the page, the app asks Android for RECORD_AUDIO.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Grant result 0 is PackageManager.PERMISSION_GRANTED, delivered under the app's
        // microphone request code.
        activity.onRequestPermissionsResult(TableMicrophonePermission.REQUEST, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {0});
        Start.await(() -> granted[0]);
        // Reporting a working microphone lets the seat be taken; seated polls the server until
        // yourSeat is set.
        page(probe, "microphoneProbed", new Class<?>[] {boolean.class}, true);
        Start.await(this::seated);
        // Seated and admitted: presence, the microphone pause and the voice page follow.
        passUntil(() -> !pages(activity.getWindow().getDecorView(), new ArrayList<>()).isEmpty());
        // After seating, the first WebView found is taken as the voice page.
        WebView voice = pages(activity.getWindow().getDecorView(), new ArrayList<>()).get(0);
        page(voice, "pageReady", new Class<?>[0]);
        // Once ready, the voice page is started with a startVoice call.
        assertTrue(shadowOf(voice).getLastEvaluatedJavascript().startsWith("window.startVoice("));
        String room = myTable().getString("id");
        // Bridge requests carry a number that the result call echoes: 1 for the join, whose answer
        // must include joined.
        page(voice, "request", new Class<?>[] {int.class, String.class, String.class}, 1, "/api/table-voice/join",
                new JSONObject().put("roomId", room).put("clientId", "cliente-de-prueba-01").toString());
        Start.await(() -> shadowOf(voice).getLastEvaluatedJavascript().contains("voiceResult?.(1,"));
        assertTrue(shadowOf(voice).getLastEvaluatedJavascript().contains("joined"));
        // Request 2 reads presence with no body; its answer must name me.id, the app's own player.
        page(voice, "request", new Class<?>[] {int.class, String.class, String.class}, 2,
                "/api/table-voice/presence?roomId=" + room + "&activity=1", null);
        Start.await(() -> shadowOf(voice).getLastEvaluatedJavascript().contains("voiceResult?.(2,"));
        assertTrue(shadowOf(voice).getLastEvaluatedJavascript().contains(me.id));
        // The microphone button asks for a pause, which needs another player in the voice to approve it.
        View mic = Start.find(activity, "domino.microphone");
        // Each round clicks the button while it is enabled, until the refusal toast shows, since
        // no other player is in the voice to approve the pause.
        passUntil(() -> mic.isEnabled() && mic.performClick() && "Hace falta otro jugador activo para aprobar más tiempo de silencio."
                .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void seatRefusedForLocationIsRetriedWithAFixAndTheBadgeShowsItVerifiedAndChecksAgainOnATap() throws Exception {
        // Seats then need a location, so the quick table first asks for one and its seat is
        // refused until a fix arrives.
        server.requireTableLocation();
        LocationManager manager = activity.getSystemService(LocationManager.class);
        // Location is on with GPS enabled; the stubbed Play services use every platform provider
        // but the passive one.
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        quickDomino();
        Start.await(() -> NoticesAreaTest.dialogShows("Ubicación para la mesa"));
        NoticesAreaTest.press(AlertDialog.BUTTON_POSITIVE);
        // Accepting the dialog leads to a request for coarse location.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Both coarse and fine are granted, though the result below reports only coarse.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(TableLocationPermission.REQUEST, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {0});
        Start.await(() -> true);
        // The fix is stamped with the current wall time and elapsed realtime, so age checks such
        // as the stub client's getLastLocation, which compares elapsedRealtimeNanos with
        // maxUpdateAgeMillis, take it as new.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(23.1136);
        fix.setLongitude(-82.3666);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(fix);
        // With the fix, the refused seat is tried again and taken.
        Start.await(this::seated);
        // Seated: the 2 s pulse reads the seat's advisory and the badge shows the verified pin.
        passUntil(() -> activity.getWindow().getDecorView().findViewWithTag(TableLocationAdvisory.State.VERIFIED) != null);
        View badge = activity.getWindow().getDecorView().findViewWithTag(TableLocationAdvisory.State.VERIFIED);
        // The badge, found by its VERIFIED state tag, must be visible and describe itself as
        // verified and tappable.
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("Ubicación verificada. Toca para comprobar tu ubicación.", badge.getContentDescription().toString());
        // A tap checks again: a new fix reaches the table and the check is confirmed.
        badge.performClick();
        Start.await(() -> "Comprobando la ubicación. Puedes seguir jugando.".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the check wants a fix taken after the tap
        // Both timestamps are set again after the idle so the same fix reads as taken after the
        // tap.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(fix);
        // The check ends with the verified toast once the new fix reaches the table.
        passUntil(() -> "Ubicación verificada.".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }
}
