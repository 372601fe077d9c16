/*
 * Hosts one table's voice chat in a WebView that loads only bundled assets from HOST and reaches
 * the server solely through a JavaScript bridge. Each bridge call is moved to the UI thread and
 * checked against the room and client id before NativeApi forwards it. Microphone, speaker and
 * event requests from the owner are held as pending flags or desired values until the page's first
 * state callback sets ready, and are then replayed. A static, reference-counted AudioRoute keeps
 * the device in communication mode while any instance holds it, and close() tears everything down
 * once. The same class also serves as an invisible microphone probe whose outcome reaches
 * captureProbe at most once.
 */
package com.pelrera.app;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Native bridge between one table and its local voice page. */
final class TableVoice {
  /**
   * PAGE and trusted() both use this one host, so the asset loader and the permission origin check
   * depend on the same value.
   */
  private static final String HOST = "appassets.androidplatform.net";
  private static final String PAGE = "https://" + HOST + "/voice/index.html";
  /**
   * Allow-list of file names served from the app's voice asset folder. Any other name under
   * /voice/ gets the 404.
   */
  private static final HashSet<String> ASSETS =
      new HashSet<>(Arrays.asList(
          "index.html", "panel.mjs", "panel.css",
          "table-voice-r54.mjs", "request-id-v2.mjs", "table-voice-r54.css"));
  /** Request code for the record-audio permission. */
  static final int MICROPHONE_REQUEST = 6401;

  private final Activity activity;
  private final NativeApi api;
  private final String roomId;
  private final String actor;
  private final String playerId;
  /**
   * Owner's liveness test. active() combines it with closed, and every bridge callback and public
   * setter checks active() first, so a stale voice does nothing once its owner is no longer
   * current.
   */
  private final BooleanSupplier current;
  /**
   * Non-null only for instances built by probe(). It switches pageReady, onRenderProcessGone and
   * request() into probe mode.
   */
  private final Consumer<String> captureProbe;
  /**
   * Each instance has its own AudioRoute, but acquire and release share one static count across
   * all instances, so only the first acquirer changes the audio mode.
   */
  private final AudioRoute audioRoute;
  private final WebView view;
  /**
   * Used only for the probe timeout, which close() removes.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  private final Runnable probeTimeout =
      () -> finishProbe("El micrófono tardó demasiado en responder. Vuelve a intentar.");
  /**
   * Last status passed to the owner, so that connectionStatus can drop repeats.
   */
  private String previousStatus = "";
  private final boolean baccarat;
  private boolean closed;
  /**
   * Set by the first state callback and never cleared. Before that, toggles and set calls are
   * stored instead of being scripted.
   */
  private boolean ready;
  /**
   * Guards pageReady, so startVoice or the probe script runs only once even if the page reports
   * ready again.
   */
  private boolean pageStarted;
  /**
   * True once this instance holds one count on the shared AudioRoute. close() releases only then.
   */
  private boolean audioRouting;
  /**
   * Latest requested event-connection state. It is kept even before ready, so the first state
   * callback can send it.
   */
  private boolean eventConnection;
  /**
   * Latest set value received before ready, or null if none. A later call overwrites an earlier
   * one, so only the last survives.
   */
  private Boolean desiredMicrophone;
  private Boolean desiredSpeaker;
  /**
   * Parity of the toggles received before ready. See toggleAudio.
   */
  private boolean pendingMicrophone;
  private boolean pendingSpeaker;
  /**
   * Last value actually scripted to the page, or null when unknown. Example: setMicrophone(true)
   * twice after ready scripts only once, because the second call matches.
   */
  private Boolean submittedMicrophone;
  private Boolean submittedSpeaker;
  /**
   * The one page permission request waiting for an answer, or null.
   */
  private PermissionRequest permission;
  /**
   * Set only by a forwarded join body. It gates lifecycle reads and later leave, signal and
   * heartbeat bodies, and it triggers the leave sent from close().
   */
  private String clientId;

  /**
   * Regular table voice, with baccarat off and no probe.
   */
  TableVoice(
      Activity activity,
      NativeApi api,
      String roomId,
      String actor,
      String playerId,
      int seat,
      BooleanSupplier current,
      Runnable dismiss,
      BiConsumer<Boolean, Boolean> stateChanged,
      Consumer<JSONArray> roster,
      Consumer<String> status) {
    this(activity, api, roomId, actor, playerId, seat, current, dismiss,
        stateChanged, roster, status, false, null);
  }

  /**
   * Same as above, plus the baccarat flag, which widens the roster limit to 12 rows and validates
   * presence replies with the larger participant limits.
   */
  TableVoice(
      Activity activity,
      NativeApi api,
      String roomId,
      String actor,
      String playerId,
      int seat,
      BooleanSupplier current,
      Runnable dismiss,
      BiConsumer<Boolean, Boolean> stateChanged,
      Consumer<JSONArray> roster,
      Consumer<String> status,
      boolean baccarat) {
    this(activity, api, roomId, actor, playerId, seat, current, dismiss,
        stateChanged, roster, status, baccarat, null);
  }

  /**
   * Builds and configures the WebView, wires the page and bridge callbacks to the owner's
   * callbacks, and starts loading PAGE. The bridge object is added before loadUrl, so the first
   * load of PAGE can already call it.
   */
  private TableVoice(
      Activity activity,
      NativeApi api,
      String roomId,
      String actor,
      String playerId,
      int seat,
      BooleanSupplier current,
      Runnable dismiss,
      BiConsumer<Boolean, Boolean> stateChanged,
      Consumer<JSONArray> roster,
      Consumer<String> status,
      boolean baccarat,
      Consumer<String> captureProbe) {
    this.activity = activity;
    this.api = api;
    this.roomId = roomId;
    this.actor = actor;
    this.playerId = playerId;
    this.current = current;
    this.captureProbe = captureProbe;
    this.baccarat = baccarat;
    this.audioRoute = new AudioRoute(activity);
    SharedPreferences preferences =
        activity.getSharedPreferences("table_voice_preferences", Activity.MODE_PRIVATE);
    // Muted occupancy keys are stored per actor and room. For example, actor a in room r uses
    // "muted-seat:a:r".
    String preferenceKey = "muted-seat:" + actor + ":" + roomId;
    view = new WebView(activity);
    view.setBackgroundColor(0xFF141414);
    WebSettings settings = view.getSettings();
    // File and content URLs are turned off. Page files come only from shouldInterceptRequest
    // below.
    settings.setJavaScriptEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    // Lets the page start remote audio without a tap on the view.
    settings.setMediaPlaybackRequiresUserGesture(false);
    view.setWebViewClient(new WebViewClient() {
          @Override
          public WebResourceResponse shouldInterceptRequest(
              WebView ignoredView, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // Only GET requests without a query, to the exact https host on its default port with
            // no user info, can load files. Every other request, on any host, gets an empty 404,
            // so the page can only reach the network through the native request bridge.
            if (trusted(uri) && uri.getQuery() == null && uri.getPath() != null
                && uri.getPath().startsWith("/voice/")
                && "GET".equals(request.getMethod())) {
              // Removes the 7-character "/voice/" prefix, e.g. "/voice/panel.mjs" becomes
              // "panel.mjs", which must be in ASSETS.
              String name = uri.getPath().substring(7);
              // Unknown names fall through to the 404, so no other asset path can be opened.
              if (ASSETS.contains(name)) {
                // The content type comes from the suffix alone: .mjs is JavaScript, .css is CSS,
                // and anything else in ASSETS, such as index.html, is HTML.
                String type = name.endsWith(".mjs") ? "text/javascript"
                    : name.endsWith(".css") ? "text/css" : "text/html";
                try {
                  // The open asset stream is handed to the WebView to read. A missing asset file
                  // throws IOException.
                  return new WebResourceResponse(type, "UTF-8", activity.getAssets().open("voice/" + name));
                } catch (IOException ex) {
                  // The fail-closed 404 below explicitly consumes this error.
                }
              }
            }
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                null, new ByteArrayInputStream(new byte[0]));
          }

          @Override
          public boolean onRenderProcessGone(WebView ignoredView, RenderProcessGoneDetail detail) {
            // In probe mode the failure goes through finishProbe, which also closes. Otherwise the
            // owner gets a retry hint only if still current, the view is closed, and dismiss runs
            // whether or not the owner is current.
            if (captureProbe != null) {
              finishProbe("Android no pudo comprobar el micrófono. Vuelve a intentar.");
            } else {
              if (active()) status.accept("No se pudo abrir la voz. Toca el control de voz para reintentar.");
              close();
              dismiss.run();
            }
            // Returning true keeps the app process alive after the renderer dies. The voice view
            // is closed here and never reused.
            return true;
          }

          @Override
          public boolean shouldOverrideUrlLoading(
              WebView ignoredView, WebResourceRequest request) {
            // Every navigation is blocked, so the view stays on PAGE.
            return true;
          }
        });
    view.setWebChromeClient(new WebChromeClient() {
          @Override
          public void onPermissionRequest(PermissionRequest request) {
            // Only one request is held at a time, and only if it asks for audio capture alone from
            // the page origin. Everything else is denied at once.
            if (active() && trusted(request.getOrigin()) && permission == null
                && Arrays.equals(request.getResources(),
                    new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE})) {
              // Stored before answering, because finishPermission only acts on the request that
              // matches permission.
              permission = request;
              if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                  == PackageManager.PERMISSION_GRANTED) {
                // With RECORD_AUDIO already held, the stored request is granted at once.
                finishPermission(true);
              } else if (activity instanceof MainActivity) {
                ((MainActivity) activity).requestTableMicrophone(
                    () -> finishPermission(request, true),
                    () -> finishPermission(request, false));
              } else {
                // On this path the request stays held until finishPermission(boolean) or close()
                // answers it.
                activity.requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO},
                    MICROPHONE_REQUEST);
              }
            } else {
              // Denying here leaves permission untouched, so a request already held keeps waiting.
              request.deny();
            }
          }

          @Override
          public void onPermissionRequestCanceled(PermissionRequest request) {
            // Only the held request is cleared. A cancel for any other request is ignored.
            if (permission == request) {
              // Forgetting the submitted microphone value makes the next setMicrophone call reach
              // the page again.
              permission = null;
              submittedMicrophone = null;
            }
          }
        });
    // A probe that gets no answer within 7 seconds is closed with a failure message.
    if (captureProbe != null) main.postDelayed(probeTimeout, 7_000L);
    // Bridge methods are called off the UI thread, so each one moves its work to the UI thread and
    // rechecks active() there before touching state.
    view.addJavascriptInterface(new Object() {
          @JavascriptInterface
          public void pageReady() {
            activity.runOnUiThread(() -> {
              // The JSON-quoted ids below keep actor, roomId and playerId as JavaScript string
              // literals, whatever characters they contain.
              if (!active() || pageStarted) return;
              pageStarted = true;
              if (captureProbe != null) {
                // The probe needs the shared audio route and an unmuted system microphone before
                // it asks the page to test capture. Either failure ends the probe with a message.
                if (startAudioRoute() && !audioRoute.microphoneMuted()) {
                  script("window.probeTableMicrophone()");
                } else {
                  finishProbe("Activa el micrófono del teléfono y comprueba que tienes una salida de audio disponible.");
                }
              } else {
                // Arguments to startVoice, in order: actor, room, player id, seat, the stored
                // muted keys as a JSON array, and the baccarat flag.
                script("window.startVoice(" + JSONObject.quote(actor) + ","
                    + JSONObject.quote(roomId) + "," + JSONObject.quote(playerId)
                    + "," + seat + ","
                    + new JSONArray(preferences.getStringSet(preferenceKey, Collections.emptySet()))
                    + "," + baccarat + ")");
              }
            });
          }

          @JavascriptInterface
          public void microphoneProbed(boolean available) {
            // A true result passes a null message, which finishProbe delivers as success.
            activity.runOnUiThread(() -> finishProbe(available ? null
                : "Android no pudo usar el micrófono. Comprueba el permiso y que no esté bloqueado o en uso."));
          }

          @JavascriptInterface
          public void request(int id, String path, String body) {
            // A probe never forwards network requests. That is why probe() can pass a null api:
            // close() sends no leave because clientId stays null.
            if (captureProbe == null) activity.runOnUiThread(() -> dispatch(id, path, body));
          }

          @JavascriptInterface
          public void dismiss() {
            activity.runOnUiThread(() -> {
              // The page can ask to be dismissed. The owner's dismiss runs only while the voice is
              // still active.
              if (active()) dismiss.run();
            });
          }

          @JavascriptInterface
          public void state(boolean microphone, boolean speaker, String snapshot) {
            activity.runOnUiThread(() -> {
              if (!active()) return;
              // ready becomes true only on the first state callback. An event connection opened
              // earlier was only recorded, so it is sent now.
              boolean firstState = !ready;
              ready = true;
              // Apply an event connection requested before the first state.
              if (firstState && eventConnection) script("window.setVoiceEvents?.(true)");
              // The owner hears every state report, not only the first.
              stateChanged.accept(microphone, speaker);
              if (snapshot != null && snapshot.length() <= 8192) {
                try {
                  JSONArray data = new JSONArray(snapshot);
                  // Rosters longer than 12 rows for baccarat, or 6 otherwise, are dropped, as are
                  // snapshots over 8192 characters or with bad JSON.
                  if (data.length() <= (baccarat ? 12 : 6))
                    roster.accept(data);
                } catch (JSONException ignored) {}
              }
              // Pending toggles and deferred preferences are read and cleared before being
              // applied. ready is already true, so the calls below go straight to the page instead
              // of being deferred again. Preferences run before toggles, so a toggle acts on the
              // preferred state.
              boolean startMicrophone = pendingMicrophone;
              boolean startSpeaker = pendingSpeaker;
              pendingSpeaker = false;
              pendingMicrophone = false;
              // Apply preferences that were deferred until the page was ready.
              Boolean speakerPreference = desiredSpeaker;
              Boolean microphonePreference = desiredMicrophone;
              desiredSpeaker = null;
              desiredMicrophone = null;
              // Example: setSpeaker(false) and then toggleAudio(false) before ready leave
              // desiredSpeaker false and pendingSpeaker true. Here the page first gets
              // setTableAudio(false,false) and then toggleTableAudio(false).
              if (speakerPreference != null) setSpeaker(speakerPreference);
              if (microphonePreference != null) setMicrophone(microphonePreference);
              if (startMicrophone) toggleAudio(true);
              if (startSpeaker) toggleAudio(false);
            });
          }

          @JavascriptInterface
          public void connectionStatus(String value) {
            activity.runOnUiThread(() -> {
              // Repeated or overlong statuses are dropped, so the owner only sees changes.
              if (!active() || value == null || value.length() > 200
                  || value.equals(previousStatus)) return;
              // previousStatus tracks only the values that were forwarded.
              previousStatus = value;
              status.accept(value);
            });
          }

          @JavascriptInterface
          public void saveMute(String key, boolean muted) {
            activity.runOnUiThread(() -> {
              // Only UUID occupancy ids, or legacy ids for seats 0 to 5, are stored. Muted keys
              // are kept per actor and room, then passed back to startVoice.
              if (!active() || key == null || !key.matches(
                      "(?i)(?:[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}"
                          + "|legacy:[a-f0-9-]{36}:[0-5])")) return;
              // The stored set is copied before editing, and the whole new set is written back.
              HashSet<String> keys = new HashSet<>(preferences.getStringSet(
                  preferenceKey, Collections.emptySet()));
              if (muted) keys.add(key);
              else keys.remove(key);
              preferences.edit().putStringSet(preferenceKey, keys).apply();
            });
          }
        }, "TrioVoice");
    view.loadUrl(PAGE);
  }

  /** Checks the microphone through an invisible voice page. */
  static TableVoice probe(Activity activity, BooleanSupplier current,
                            Consumer<String> result) {
    // Seat -2 and empty ids are never sent, because the probe path calls probeTableMicrophone
    // instead of startVoice.
    TableVoice voice = new TableVoice(activity, null, "", "", "", -2,
        current, () -> {}, (ignoredMicrophone, ignoredSpeaker) -> {},
        ignoredRoster -> {}, ignoredStatus -> {}, false, result);
    // The probe attaches to the activity's content root. close() later removes it from whatever
    // parent it has.
    ViewGroup host = activity.findViewById(android.R.id.content);
    // The probe page must be attached to render, but it stays invisible at 1x1 pixels and hidden
    // from accessibility.
    voice.view.setAlpha(0);
    voice.view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    host.addView(voice.view, new ViewGroup.LayoutParams(1, 1));
    // The caller owns the returned instance. A result, a render failure or the 7 second timeout
    // closes it.
    return voice;
  }

  /**
   * Called from the timeout, a render loss, pageReady or microphoneProbed. Because close() sets
   * closed, only the first of these counts.
   */
  private void finishProbe(String message) {
    if (captureProbe == null || closed) return;
    // active() is read before close(), because close() sets closed and active() would then always
    // be false. The result is delivered only if the owner was still current. A null message means
    // the microphone worked.
    boolean activeOwner = active();
    close();
    if (activeOwner) captureProbe.accept(message);
  }

  /**
   * Accepts only the exact https origin of PAGE. A written port, even 443, or any user info fails
   * the check, because getPort() returns -1 only when no port is written.
   */
  private static boolean trusted(Uri value) {
    return value != null && "https".equals(value.getScheme())
        && HOST.equals(value.getHost()) && value.getPort() == -1
        && value.getUserInfo() == null;
  }

  /** Whether the table enables voice for union spectators. */
  static boolean unionSpectatorEnabled(JSONObject table) {
    // A missing table or voice object reads as disabled. Both flags must be the Boolean true, so a
    // string "true" or the number 1 counts as false.
    JSONObject voice = table == null ? null : table.optJSONObject("voice");
    return voice != null && Boolean.TRUE.equals(voice.opt("enabled"))
        && Boolean.TRUE.equals(voice.opt("unionSpectator"));
  }

  /** Whether a status message should be shown as a notice. */
  static boolean noticeStatus(String value) {
    // value must not be null.
    return value.startsWith("No ") || value.startsWith("La voz se cerró")
        || value.startsWith("La voz está activa en otro") || value.startsWith("Permiso")
        || value.startsWith("Este navegador");
  }

  /** Returns the first participant marked as a spectator. */
  static JSONObject spectatorParticipant(JSONArray snapshot) {
    if (snapshot == null) return null;
    // Non-object entries are skipped, and a missing spectator field counts as false.
    for (int i = 0; i < snapshot.length(); i++) {
      JSONObject item = snapshot.optJSONObject(i);
      if (item != null && item.optBoolean("spectator")) return item;
    }
    return null;
  }

  /**
   * Validates a presence snapshot and returns its participants in card form, or null
   * if any entry is malformed.
   */
  static JSONArray activity(JSONObject snapshot) {
    // Single-seat limits: at most 5 speakers, or 6 versioned entries.
    return activity(snapshot, false);
  }

  /**
   * Any bad row rejects the whole snapshot, so callers get either every participant or null.
   */
  static JSONArray activity(JSONObject snapshot, boolean simultaneousSpectator) {
    if (snapshot == null) return null;
    JSONArray participants = new JSONArray();
    // activityVersion 1 switches to the activity array, with mic, speaking and spectator fields on
    // each row. Any other value reads the older speakers array.
    boolean versioned = snapshot.optInt("activityVersion") == 1;
    JSONArray values = snapshot.optJSONArray(versioned ? "activity" : "speakers");
    // A versioned snapshot may hold one extra spectator entry.
    int maximum = simultaneousSpectator
        ? (versioned ? 13 : 12) : (versioned ? 6 : 5);
    // Example: with simultaneousSpectator and a versioned snapshot, 13 rows pass and 14 return
    // null. An unversioned snapshot without it allows 5.
    if (values == null || values.length() > maximum) return null;
    HashSet<String> users = new HashSet<>();
    boolean spectator = false;
    for (int i = 0; i < values.length(); i++) {
      JSONObject value = values.optJSONObject(i);
      if (value == null) return null;
      String userId = value.optString("userId"), seat = value.optString("seatOccupancyId");
      // Each userId must be a UUID that appears only once. Each seat id must be a UUID or a legacy
      // form ending in seats 0 to 5. Versioned rows must also have mic true and a boolean speaking
      // value.
      if (!ClubProfilePolicy.uuid(userId) || !users.add(userId) || (!ClubProfilePolicy.uuid(seat)
          && !seat.matches("legacy:[a-f0-9-]{36}:[0-5]")) || (versioned
          && (!Boolean.TRUE.equals(value.opt("mic"))
          || !(value.opt("speaking") instanceof Boolean)))) return null;
      boolean rowSpectator = versioned && Boolean.TRUE.equals(value.opt("spectator"));
      // At most one spectator, and only with a UUID occupancy id.
      if (rowSpectator && (spectator || !ClubProfilePolicy.uuid(seat))) return null;
      spectator |= rowSpectator;
      // Rows are rebuilt from checked fields only, so extra fields in the input never reach the
      // output.
      JSONObject row = new JSONObject();
      try {
        // Unversioned rows always report speaking as false. A spectator without a username shows
        // as "Unión".
        row.put("userId", userId).put("seatOccupancyId", seat).put("mic", true)
            .put("speaking", versioned && value.optBoolean("speaking"));
        if (rowSpectator) row.put("spectator", true).put("username", value.optString("username", "Unión"));
      } catch (JSONException impossible) { return null; }
      participants.put(row);
    }
    return participants;
  }

  /** Paints a participant's voice state on its button. */
  static void paintParticipant(TableAudioButton button, boolean speaker, boolean muted,
                               boolean speaking, String name) {
    // The active look means heard through the general speaker and not muted locally. The ring
    // color checks speaking first, then muted. Opacity example: speaker on, unmuted and silent
    // gives 1, speaker off and silent gives .64, and muted always gives .72.
    button.setActive(speaker && !muted);
    GradientDrawable ring = new GradientDrawable();
    ring.setShape(GradientDrawable.OVAL);
    ring.setColor(Color.TRANSPARENT);
    float density = button.getResources().getDisplayMetrics().density;
    // At density 3, the ring is 6 px while speaking and 3 px otherwise, never under 1 px. The
    // badge is 24 px with a 6 px inset.
    ring.setStroke(Math.max(1, Math.round(density * (speaking ? 2f : 1f))),
        speaking ? 0xFF56E7DA : muted ? 0xFFE2A360 : Color.TRANSPARENT);
    if (muted) {
      // Small badge in the bottom end corner marks a locally muted participant.
      GradientDrawable badge = new GradientDrawable();
      badge.setShape(GradientDrawable.OVAL);
      badge.setColor(0xFFE2A360);
      badge.setStroke(Math.max(1, Math.round(density)), 0xFF17251E);
      LayerDrawable layers = new LayerDrawable(new Drawable[] {ring, badge});
      int size = Math.round(8f * density);
      int inset = Math.round(density * 2f);
      // Layer 1 is the badge, so size, gravity and inset apply only to it, while the ring fills
      // the button.
      layers.setLayerSize(1, size, size);
      layers.setLayerGravity(1, Gravity.BOTTOM | Gravity.END);
      layers.setLayerInset(1, 0, 0, inset, inset);
      button.participantBackground(layers);
    } else {
      button.participantBackground(ring);
    }
    // Muted participants are shown at 72% opacity. Those who are neither speaking nor heard
    // through the general speaker are shown at 64%.
    button.setAlpha(muted ? .72f : !speaker && !speaking ? .64f : 1f);
    // The same text serves as the tooltip and, with a tap hint added, as the content description,
    // so screen readers hear both the state and the action.
    String state = (speaking ? "Está hablando" : "Micrófono activo") + " · " + name;
    if (muted) state += " · Silenciado para mí";
    if (!speaker) state += " · Bocina general apagada";
    button.setTooltipText(state);
    button.setContentDescription(state + (muted ? " · Toca para volver a oír" : " · Toca para silenciar"));
  }

  /**
   * Returned so the owner can attach it. It is destroyed by close().
   */
  WebView view() { return view; }
  /**
   * Once closed, this stays false whatever current returns.
   */
  boolean active() { return !closed && current.getAsBoolean(); }

  void toggleAudio(boolean microphone) {
    if (!active()) return;
    // The page state may no longer match the last value sent, so forgetting it makes the next
    // setMicrophone or setSpeaker call always reach the page.
    if (microphone) submittedMicrophone = null;
    else submittedSpeaker = null;
    // The audio route is claimed on every toggle, even before ready. Once it is held, repeat
    // claims do nothing.
    startAudioRoute();
    if (!ready) {
      // Toggles before the page is ready flip a flag rather than counting. Two early toggles
      // cancel each other out.
      if (microphone) pendingMicrophone = !pendingMicrophone;
      else pendingSpeaker = !pendingSpeaker;
      return;
    }
    // Optional chaining makes this a no-op if the page has not defined the function.
    script("window.toggleTableAudio?.(" + microphone + ")");
  }

  void setMicrophone(boolean enabled) {
    if (!active()) return;
    // Only enabling claims the audio route. Disabling leaves the route held until close().
    if (enabled) startAudioRoute();
    if (!ready) {
      // Before ready, only the latest value is kept, and the first state callback replays it.
      desiredMicrophone = enabled;
      return;
    }
    // A null submitted value never matches, so the first call after ready, or after a reset,
    // always reaches the page.
    if (!Boolean.valueOf(enabled).equals(submittedMicrophone)) {
      submittedMicrophone = enabled;
      // The first argument picks the device: true for the microphone, false for the speaker.
      script("window.setTableAudio?.(true," + enabled + ")");
    }
  }

  void setSpeaker(boolean enabled) {
    if (!active()) return;
    if (enabled) startAudioRoute();
    if (!ready) {
      desiredSpeaker = enabled;
      return;
    }
    if (!Boolean.valueOf(enabled).equals(submittedSpeaker)) {
      submittedSpeaker = enabled;
      script("window.setTableAudio?.(false," + enabled + ")");
    }
  }

  void setEventConnection(boolean open) {
    // A repeat of the current value does nothing. The flag is recorded even when inactive or not
    // ready, and the first state callback sends true if it is still set.
    if (eventConnection == open) return;
    eventConnection = open;
    if (active() && ready) script("window.setVoiceEvents?.(" + open + ")");
  }
  void signalChanged() {
    // Dropped silently before ready or after close.
    if (active() && ready) script("window.voiceSignalChanged?.()");
  }

  void setOccupancyMuted(String occupancyId, boolean muted) {
    // Calls made before ready are lost, unlike the microphone and speaker setters, which are
    // replayed.
    if (active() && ready) script("window.setOccupancyMuted?.(" + JSONObject.quote(occupancyId) + "," + muted + ")");
  }

  /**
   * Answers whichever request is held. Does nothing when none is held.
   */
  void finishPermission(boolean granted) { finishPermission(permission, granted); }

  /**
   * grant is issued only while the voice is still active. After close, or when the owner is no
   * longer current, the request is denied and the microphone value is forgotten, so it will be
   * sent again.
   */
  private void finishPermission(PermissionRequest waiting, boolean granted) {
    // A late answer for a request that was already answered, cancelled or replaced is ignored.
    if (waiting == null || permission != waiting) return;
    permission = null;
    if (granted && active())
      waiting.grant(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE});
    else {
      submittedMicrophone = null;
      waiting.deny();
    }
  }

  private void dispatch(int requestId, String path, String bodyText) {
    if (!active()) return;
    try {
      // Only forward voice endpoints for this room and the current client.
      if (path == null || path.length() > 400
          || (bodyText != null && bodyText.length() > 32768)) {
        throw new IllegalArgumentException();
      }
      // A body that is not a JSON object throws JSONException, which ends in the 400 reply below.
      JSONObject body = bodyText == null ? null : new JSONObject(bodyText);
      if (body == null) {
        // Reads carry no body, so the room must come from the query.
        Uri endpoint = Uri.parse(path);
        // Presence reads need exactly one activity=1 and one roomId. The only extra parameter
        // allowed is a single spectator=1. The startsWith check also requires the path to be
        // spelled literally, not just to parse to the same path.
        boolean presence = "/api/table-voice/presence".equals(endpoint.getPath())
            && path.startsWith("/api/table-voice/presence?")
            && "1".equals(endpoint.getQueryParameter("activity"))
            && endpoint.getQueryParameters("activity").size() == 1
            && endpoint.getQueryParameters("roomId").size() == 1
            && (endpoint.getQueryParameterNames().size() == 2
                || (endpoint.getQueryParameterNames().size() == 3
                    && endpoint.getQueryParameters("spectator").size() == 1
                    && "1".equals(endpoint.getQueryParameter("spectator"))));
        // Lifecycle reads are accepted only after a join has set clientId, and only for that same
        // id.
        boolean lifecycle = "/api/table-voice".equals(endpoint.getPath())
            && path.startsWith("/api/table-voice?")
            && clientId != null && clientId.equals(endpoint.getQueryParameter("clientId"));
        // Both kinds of read must name this instance's room.
        if ((!presence && !lifecycle) || !roomId.equals(endpoint.getQueryParameter("roomId"))) throw new IllegalArgumentException();
      } else {
        // Writes must use one of four exact paths and name this room in the body.
        if (!path.matches("/api/table-voice/(join|leave|signal|heartbeat)")
            || !roomId.equals(body.optString("roomId"))) throw new IllegalArgumentException();
        String requested = body.optString("clientId");
        // Example: a 15-character id, or one containing a dot, is refused. Ids of 16 to 80
        // letters, digits, underscores or hyphens pass.
        if (!requested.matches("[A-Za-z0-9_-]{16,80}")) throw new IllegalArgumentException();
        // Only a join may set clientId. Leave, signal and heartbeat must repeat the id from the
        // latest join.
        if (path.endsWith("/join")) clientId = requested;
        else if (!requested.equals(clientId)) throw new IllegalArgumentException();
      }
      // The client id is captured for join, leave, signal, heartbeat and lifecycle reads, but not
      // for presence reads. If a later join replaces clientId before this reply arrives, the reply
      // is answered with 409 instead of being delivered.
      String expectedClient = body != null || path.startsWith("/api/table-voice?")
          ? clientId : null;
      api.voiceRequest(actor, path, body, (data, error) -> {
        // A reply arriving after close, or after the owner is no longer current, is dropped, and
        // the page never hears of it.
        if (!active()) return;
        if (expectedClient != null && !expectedClient.equals(clientId)) {
          respond(requestId, null, new NativeApi.ApiError(409,
              "La conexión de voz ya cambió.", null));
          return;
        }
        // Baccarat presence replies must pass the participant validation.
        if (baccarat && error == null && path.startsWith("/api/table-voice/presence?")
            && activity(data, true) == null) {
          // This check uses the simultaneous-spectator limits, so up to 13 versioned rows pass.
          respond(requestId, null, new NativeApi.ApiError(0,
              "No se pudo comprobar la actividad de la voz.", null));
          return;
        }
        respond(requestId, data, error);
      });
    } catch (Exception ex) {
      // Every rejection or parse failure above becomes the same 400 reply, so the page cannot tell
      // which check failed.
      respond(requestId, null, new NativeApi.ApiError(400,
          "No se pudo comprobar la señal de voz.", null));
    }
  }

  /**
   * Example: an error with status 429, retryAfterSeconds 5, message m and no data becomes
   * voiceResult(id,null,"m",429,5,"").
   */
  private void respond(int id, JSONObject data, NativeApi.ApiError error) {
    // The data is passed as a quoted JSON string for the page to parse. A success sends status 0
    // and retry 0, and the code is empty unless the error data carries one.
    script("window.voiceResult?.(" + id + "," + (data == null ? "null" : JSONObject.quote(data.toString()))
        + "," + (error == null ? "null" : JSONObject.quote(error.getMessage()))
        + "," + (error == null ? "0,0" : error.status + "," + error.retryAfterSeconds)
        + "," + JSONObject.quote(error != null && error.data != null
            ? error.data.optString("code") : "") + ")");
  }

  private void script(String source) {
    // After close, every script call is dropped, so late setter calls do nothing.
    if (!closed) view.evaluateJavascript(source, null);
  }

  private boolean startAudioRoute() {
    // Each instance acquires at most once. On failure audioRouting stays false, so a later call
    // tries again.
    if (audioRouting) return true;
    audioRouting = audioRoute.acquire();
    return audioRouting;
  }

  void close() {
    // Calling close() again does nothing, because the first call does all the work.
    if (closed) return;
    // closed is set first, so script() stops, callbacks see the voice as inactive, and any held
    // permission request is denied.
    closed = true; main.removeCallbacks(probeTimeout); finishPermission(false);
    // Tell the server this client has left.
    if (clientId != null) {
      // Skipped when no join was ever forwarded, which is always the case for probes.
      try {
        // Leave is sent once with the latest clientId, and its reply is ignored.
        api.voiceRequest(actor, "/api/table-voice/leave",
            new JSONObject().put("roomId", roomId).put("clientId", clientId),
            (ignoredValue, ignoredError) -> {});
      } catch (JSONException impossible) {
        // Putting string values cannot fail.
      }
    }
    // The bridge is removed and the view destroyed, so this instance cannot be reopened and a new
    // TableVoice is needed.
    view.removeJavascriptInterface("TrioVoice");
    // Detaches the view from any parent, which also covers the probe's content root.
    if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    view.destroy();
    // The shared route is released only if this instance acquired it, keeping the reference count
    // balanced.
    if (audioRouting) {
      audioRoute.release();
    }
  }

  /** Reference-counted communication audio route shared by voice instances. */
  private static final class AudioRoute extends AudioDeviceCallback {
    private static AudioRoute owner;
    private static int users;
    private final AudioManager audio;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean started;
    /**
     * True when this route changed the speakerphone or the communication device, so close() has
     * something to undo.
     */
    private boolean ownsSpeakerRoute;
    /**
     * Captured by start() and restored by close().
     */
    private int previousMode;
    /**
     * Id of the device this route chose on API 31 and later, or -1. close() clears the
     * communication device only when the current one still matches this id.
     */
    private int selectedDevice = -1;
    private boolean previousSpeaker;

    AudioRoute(Activity activity) {
      audio = activity.getSystemService(AudioManager.class);
    }

    /** Whether the system microphone is muted. */
    boolean microphoneMuted() { return audio != null && audio.isMicrophoneMute(); }

    /**
     * Example: the first acquire starts routing and sets users to 1, and a second instance's
     * acquire only raises it to 2. A failed start leaves users at 0, so the next acquire tries
     * again.
     */
    boolean acquire() {
      if (users == 0) {
        if (!start()) return false;
        owner = this;
      }
      ++users;
      return true;
    }

    void release() {
      // Each release must match one successful acquire. An extra release would make users negative
      // and call close on a null owner.
      if (--users != 0) return;
      // The owner closes, not this instance, because only the owner ran start().
      owner.close();
      owner = null;
    }

    private boolean start() {
      if (audio == null) return false;
      try {
        previousMode = audio.getMode();
        previousSpeaker = audio.isSpeakerphoneOn();
        // Refuse while a phone call is active.
        if (previousMode == AudioManager.MODE_IN_CALL) return false;
        // Reached only when no call is active. The earlier mode is restored later by close().
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // started is set before the callback registration and route(). A failure in either then
        // reaches close(), which needs started to undo the mode change.
        started = true;
        audio.registerAudioDeviceCallback(this, handler);
        // A false result from route() also leads to close() and a false return.
        if (route()) return true;
      } catch (RuntimeException ex) {
        // Falls through to restore the previous audio state.
      }
      // close() restores the mode and speaker state. It does nothing if started was never set, for
      // example when MODE_IN_CALL refused the start.
      close();
      return false;
    }

    /**
     * Runs at start and again on every device addition or removal. For example, plugging in a
     * wired headset while the speaker is selected moves audio to the headset.
     */
    private boolean route() {
      if (!started) return false;
      if (Build.VERSION.SDK_INT >= 31) {
        // On API 31 and later, an external communication device that is already chosen is kept as
        // is. Otherwise the first headset-like device in list order wins, then the built-in
        // speaker. If the speaker cannot be selected, the result is true only if some device is
        // already set.
        AudioDeviceInfo current = audio.getCommunicationDevice();
        if (current != null && current.getType() != AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            && current.getType() != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return true;
        AudioDeviceInfo speaker = null;
        for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
          int type = device.getType();
          if (type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
            speaker = device;
          } else if ((type == AudioDeviceInfo.TYPE_WIRED_HEADSET
              || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
              || type == AudioDeviceInfo.TYPE_USB_HEADSET
              || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
              || type == AudioDeviceInfo.TYPE_BLE_HEADSET
              || type == AudioDeviceInfo.TYPE_HEARING_AID) && select(device)) return true;
        }
        // Selecting the speaker again is skipped when it is already the current device.
        if (speaker != null
            && ((current != null && current.getId() == speaker.getId()) || select(speaker))) {
          return true;
        }
        return current != null;
      }
      // Before API 31, any wired or Bluetooth output wins. If this route had turned the
      // speakerphone on, it is put back to its earlier state. With no such output, the
      // speakerphone is forced on.
      for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
        int type = device.getType();
        if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET
            || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
            || type == AudioDeviceInfo.TYPE_USB_HEADSET
            || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
            || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
          if (ownsSpeakerRoute) {
            audio.setSpeakerphoneOn(previousSpeaker);
            ownsSpeakerRoute = false;
          }
          return true;
        }
      }
      // Before API 31 the result is always true, so start() cannot fail in this step.
      audio.setSpeakerphoneOn(true);
      ownsSpeakerRoute = true;
      return true;
    }

    /**
     * Called only from the API 31 branch of route(), where setCommunicationDevice is available.
     */
    private boolean select(AudioDeviceInfo device) {
      if (!audio.setCommunicationDevice(device)) return false;
      selectedDevice = device.getId();
      ownsSpeakerRoute = true;
      return true;
    }

    /**
     * The callbacks run on handler's main looper. After close(), started is false, so they no
     * longer reroute.
     */
    @Override public void onAudioDevicesAdded(AudioDeviceInfo[] ignored) { if (started) retryRoute(); }
    @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] ignored) { if (started) retryRoute(); }

    private void retryRoute() {
      try { route(); } catch (RuntimeException ex) {
        // Routing failures on device changes are ignored.
      }
    }

    /**
     * Runs once per start. started is reset first, so device callbacks stop rerouting even if the
     * cleanup below throws.
     */
    void close() {
      if (!started) return;
      started = false;
      try {
        audio.unregisterAudioDeviceCallback(this);
        if (ownsSpeakerRoute) {
          if (Build.VERSION.SDK_INT >= 31) {
            AudioDeviceInfo current = audio.getCommunicationDevice();
            // The communication device is cleared only if it is still the one this route selected,
            // so a choice made elsewhere is left alone. The mode is restored only if it is still
            // MODE_IN_COMMUNICATION.
            if (current != null && current.getId() == selectedDevice) audio.clearCommunicationDevice();
          } else audio.setSpeakerphoneOn(previousSpeaker);
        }
        if (audio.getMode() == AudioManager.MODE_IN_COMMUNICATION) audio.setMode(previousMode);
      } catch (RuntimeException ex) {
        // Cleanup failures are ignored.
      }
    }
  }
}
