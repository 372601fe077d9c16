/*
 * Runs the voice controls for one chess table: a row with a microphone button, a speaker button
 * and a spectator button, plus a mute button for each opponent. confirm() checks the room identity
 * and picks the local seat occupancy. poll() then keeps the voice state up to date and reads
 * server presence. The toggles drive a TableVoice transport, which opens when the microphone or
 * speaker is wanted. Nothing acts unless active() holds, which requires resume(), a successful
 * confirm() and a non-empty occupancy. A generation counter, bumped by closeTransport, makes late
 * callbacks from presence reads, config reads and transports ignore themselves.
 */
package com.pelrera.app;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChessVoiceControls {
  /**
   * Request code for the microphone permission asked for here. permissionResult also takes code
   * 6401 and passes it to the transport.
   */
  private static final int PERMISSION = 6403;
  private final Activity activity;
  private final NativeApi api;
  private final String actor;
  private final Consumer<String> message;
  private final SharedPreferences preferences;
  private final LinearLayout row;
  private final TableAudioButton microphone, speaker, spectatorControl;
  /**
   * Keys are seat occupancy ids of opponents. The muted ids are saved under key(), so they cover
   * one actor in one room.
   */
  private final HashMap<String, TableAudioButton> peers = new HashMap<>();
  private final HashSet<String> muted = new HashSet<>();
  private TableVoice transport;
  private TableVoicePause microphonePause;
  private TableVoicePause.State microphoneState;
  /**
   * An empty occupancy means no session. permissionSeat remembers which occupancy asked for the
   * permission. speakerSeat and seatedSpeaker are not reset by clear(), so a seat keeps its
   * speaker choice across clears.
   */
  private String room = "", occupancy = "", permissionSeat = "", speakerSeat = "", admissionPromptedSeat = "";
  private JSONArray speakers = new JSONArray();
  private int seat;
  /**
   * All times are elapsedRealtime milliseconds. nextOpenAttempt limits transport opens to one
   * every 5 seconds, and earliestPresence is the soonest that a presence read may be brought
   * forward.
   */
  private long generation, nextPresence, confirmedAt, nextOpenAttempt, earliestPresence;
  private boolean foreground, reading, opening, wantMicrophone, wantSpeaker, usingMicrophone, listening, granted,
      requesting, legacyPresence, seatedSpeaker = true, eventConnection;

  ChessVoiceControls(
      Activity activity, NativeApi api, String actor, Consumer<String> message) {
    this.activity = activity;
    this.api = api;
    this.actor = actor;
    this.message = message;
    preferences = activity.getSharedPreferences("table_voice_preferences", MainActivity.MODE_PRIVATE);
    row = new LinearLayout(activity);
    microphone = new TableAudioButton(activity, true);
    speaker = new TableAudioButton(activity, false);
    spectatorControl = new TableAudioButton(activity, false);
    microphone.setTag("chess.voice.mic");
    speaker.setTag("chess.voice.speaker");
    spectatorControl.setTag("chess.voice.spectator");
    spectatorControl.setVisibility(View.GONE);
    spectatorControl.setOnClickListener(v -> {
      JSONObject union = TableVoice.spectatorParticipant(speakers);
      if (union != null) {
        togglePeer(union.optString("seatOccupancyId"));
      }
    });
    microphone.setOnClickListener(v -> toggle(true));
    speaker.setOnClickListener(v -> toggle(false));
    row.addView(microphone, new LinearLayout.LayoutParams(dp(48), dp(48)));
    row.addView(speaker, new LinearLayout.LayoutParams(dp(48), dp(48)));
    row.addView(spectatorControl, new LinearLayout.LayoutParams(dp(36), dp(48)));
    // The row stays hidden until confirm() accepts an identity.
    row.setVisibility(View.GONE);
  }

  View view() {
    return row;
  }

  boolean requestingPermission() {
    return requesting;
  }

  boolean hasLiveMicrophone() {
    return active() && usingMicrophone;
  }

  void resume() {
    foreground = true;
  }

  /**
   * Zeroing confirmedAt makes active() false until the next confirm. Room, occupancy and mutes are
   * kept, so a confirm for the same occupancy does not clear them.
   */
  void pause() {
    foreground = false;
    confirmedAt = 0;
    closeMicrophonePause();
    closeTransport();
  }

  /**
   * While a permission request is pending, only pause() runs, so the occupancy and permissionSeat
   * survive to match the result. Otherwise everything is cleared.
   */
  void stop() {
    if (requesting) pause();
    else { foreground = false; clear(); }
  }

  void confirm(
      String roomId, JSONObject identity, boolean authority, boolean spectator, boolean managementAbsent) {
    JSONArray players = identity == null ? null : identity.optJSONArray("players");
    JSONObject actions = identity == null ? null : identity.optJSONObject("actions");
    // The identity must carry authority, match roomId and list players. Otherwise the session
    // ends.
    if (!authority || identity == null || !roomId.equals(identity.optString("id")) || players == null) {
      clear();
      return;
    }
    JSONObject own = null;
    // When managementAbsent is set, the own player is never looked up, so the user can only join
    // as a spectator.
    if (!managementAbsent) {
      for (int row = 0; row < players.length(); row++) {
        JSONObject candidate = players.optJSONObject(row);
        if (candidate != null && actor.equals(candidate.optString("userId"))) { own = candidate; break; }
      }
    }
    // A spectator without a seat gets a room-scoped occupancy such as "spectator:" plus the room
    // id. It skips the presence-action and uuid checks that seated players must pass.
    boolean sequentialSpectator = spectator && own == null;
    String nextOccupancy = sequentialSpectator ? "spectator:" + roomId
        : own == null ? "" : own.optString("seatOccupancyId");
    if (!sequentialSpectator && ((actions == null || !Boolean.TRUE.equals(actions.opt("presence"))
        || !ClubProfilePolicy.uuid(nextOccupancy)))) {
      clear();
      return;
    }
    // Switching room or occupancy resets all state first, then reloads the saved mutes. The seat
    // is -1 for a spectator, 1 for color "b" and 0 otherwise.
    if (!roomId.equals(room) || !nextOccupancy.equals(occupancy)) {
      clear();
      room = roomId; occupancy = nextOccupancy;
      seat = sequentialSpectator ? -1 : ("b".equals(own.optString("color")) ? 1 : 0);
      if (!sequentialSpectator) {
        // The speaker choice is remembered per seat occupancy and starts on for a new one.
        if (!nextOccupancy.equals(speakerSeat)) { speakerSeat = nextOccupancy; seatedSpeaker = true; }
        wantSpeaker = seatedSpeaker;
      }
      muted.addAll(preferences.getStringSet(key(), Collections.emptySet()));
    }
    confirmedAt = SystemClock.elapsedRealtime();
    row.setVisibility(View.VISIBLE);
    // A grant that arrived while in the background is kept in granted. It is used here once the
    // activity is back in the foreground.
    if (granted && foreground) {
      granted = false;
      // A delayed grant only turns on the microphone for the spectator occupancy that asked for it.
      if (seat < 0 && occupancy.equals(permissionSeat)) {
        wantMicrophone = true;
      }
      permissionSeat = "";
    }
    poll();
  }

  void poll() {
    long now = SystemClock.elapsedRealtime();
    // maintainVoice runs on every active poll, even when no presence read is due.
    if (!foreground || occupancy.isEmpty() || confirmedAt == 0) return;
    maintainVoice();
    if (reading || now < nextPresence) return;
    // Only one presence read is in flight at a time. The next read is due after 12 s with an event
    // connection and after 4 s without one. For example, a poll at 10000 without an event
    // connection sets nextPresence to 14000 and earliestPresence to 12500.
    final long request = generation;
    reading = true;
    earliestPresence = now + 2_500;
    nextPresence = now + (eventConnection ? 12_000 : 4_000);
    api.voiceRequest(
        actor,
        "/api/table-voice/presence?roomId=" + room + (legacyPresence ? "" : "&activity=1&spectator=1"),
        null,
        (response, error) -> {
          // A response that comes back after closeTransport has bumped the generation is dropped.
          // closeTransport has already reset reading.
          if (request != generation) return;
          reading = false;
          if (!active()) return;
          if (error != null) {
            // Access and authentication loss close the local session. A bad request
            // falls back once to the legacy presence query without spectator data.
            if (error.status == 403 || error.status == 401) clear();
            else if (error.status == 400 && !legacyPresence) {
              legacyPresence = true;
              invalidatePresence();
            } else if (error.status == 429) {
              earliestPresence = Math.max(earliestPresence,
                  SystemClock.elapsedRealtime() + Math.max(2, error.retryAfterSeconds) * 1_000L);
              nextPresence = Math.max(nextPresence, earliestPresence);
            }
            // After any error, speakers is emptied, which hides every peer button and the
            // spectator button.
            speakers = new JSONArray(); paintPeers();
            return;
          }
          JSONArray current = response == null || !room.equals(response.optString("roomId"))
              ? null : TableVoice.activity(response);
          // A missing response or one for another room leaves no speakers.
          speakers = current == null ? new JSONArray() : current;
          paintPeers();
        });
  }

  void setEventConnection(boolean connected) {
    if (eventConnection == connected) return;
    eventConnection = connected;
    if (transport != null) transport.setEventConnection(connected);
    // Without the event connection the next presence read is brought forward.
    if (!connected) nextPresence = Math.min(nextPresence, earliestPresence);
  }

  /**
   * Brings the next read forward, but never before earliestPresence, so repeated calls cannot read
   * faster than every 2.5 s after a read.
   */
  void invalidatePresence() {
    if (transport != null) transport.signalChanged();
    nextPresence = Math.min(nextPresence, earliestPresence);
    if (microphonePause != null) microphonePause.refresh();
    poll();
  }

  View playerControl(JSONObject player) {
    String peer = player.optString("seatOccupancyId");
    // Returns null for ids that fail the uuid check and for the local user's own player, so no
    // button is made for them.
    if (!ClubProfilePolicy.uuid(peer) || actor.equals(player.optString("userId"))) return null;
    TableAudioButton button = new TableAudioButton(activity, false);
    button.compactPlayerControl();
    peers.put(peer, button);
    button.setLayoutParams(new LinearLayout.LayoutParams(dp(36), dp(36)));
    button.setOnClickListener(v -> togglePeer(peer));
    paintPeer(peer, button);
    return button;
  }

  void resetPlayerControls() {
    peers.clear();
  }

  /**
   * Linear search of the last presence list. It returns null when the peer is not currently
   * present.
   */
  private JSONObject participant(String peer) {
    for (int i = 0; i < speakers.length(); i++) {
      JSONObject speaker = speakers.optJSONObject(i);
      if (speaker != null && peer.equals(speaker.optString("seatOccupancyId"))) return speaker;
    }
    return null;
  }

  private void togglePeer(String peer) {
    // Only peers in the latest presence list can be toggled. This includes the Unión spectator
    // reached from the spectator button.
    if (!active() || participant(peer) == null) return;
    boolean next = !muted.contains(peer);
    if (next) muted.add(peer); else muted.remove(peer);
    saveMute();
    if (transport != null) transport.setOccupancyMuted(peer, next);
    paintPeers();
  }

  private void paintPeers() {
    peers.forEach(this::paintPeer);
    JSONObject union = TableVoice.spectatorParticipant(speakers);
    spectatorControl.setVisibility(active() && union != null ? View.VISIBLE : View.GONE);
    if (union != null) {
      TableVoice.paintParticipant(
          spectatorControl,
          listening,
          muted.contains(union.optString("seatOccupancyId")),
          union.optBoolean("speaking"),
          union.optString("username", "Unión"));
    }
  }

  private void paintPeer(String peer, TableAudioButton button) {
    boolean local = muted.contains(peer);
    JSONObject participant = participant(peer);
    // INVISIBLE keeps the button's layout space. The spectator button uses GONE instead.
    button.setVisibility(active() && participant != null ? View.VISIBLE : View.INVISIBLE);
    TableVoice.paintParticipant(button, listening, local, participant != null && participant.optBoolean("speaking"), "Rival");
  }

  boolean permissionResult(int code, int[] results) {
    // Only a single granted result counts as allowed.
    boolean allowed = results.length == 1 && results[0] == PackageManager.PERMISSION_GRANTED;
    if (code == 6401 && transport != null) {
      transport.finishPermission(allowed);
      return true;
    }
    if (code != PERMISSION) return false;
    requesting = false;
    // A grant counts only for the occupancy that asked for it. Without the foreground, it stays in
    // granted until confirm() sees it.
    granted = allowed && !permissionSeat.isEmpty() && occupancy.equals(permissionSeat);
    if (granted && foreground) {
      granted = false;
      permissionSeat = "";
      wantMicrophone = true;
      nextOpenAttempt = 0;
      syncTransport();
    }
    if (!allowed) {
      permissionSeat = "";
      message.accept("Permite el micrófono en Android para hablar. La bocina sigue disponible.");
    }
    return true;
  }

  /**
   * The speaker flips directly. A seated player's microphone goes through the pause control or,
   * before that exists, through admission. A spectator's microphone first needs the Android
   * permission.
   */
  private void toggle(boolean mic) {
    if (!foreground || !active()) return;
    if (!mic) {
      // Seated players keep their speaker choice for the seat occupancy.
      wantSpeaker = !wantSpeaker;
      if (seat >= 0) seatedSpeaker = wantSpeaker;
    } else if (seat >= 0 && microphonePause != null) {
      microphonePause.tap();
      return;
    } else if (seat >= 0) {
      // Seated players must be admitted to table voice before the microphone is used.
      requestAdmission();
      return;
    } else if (!hasMicrophonePermission()) {
      if (!requesting) {
        requesting = true;
        permissionSeat = occupancy;
        // With MainActivity the result comes through the callbacks. Otherwise the platform sends
        // it to permissionResult with the PERMISSION code.
        if (activity instanceof MainActivity main) {
          main.requestTableMicrophone(
              () -> {
                permissionResult(PERMISSION, new int[] {PackageManager.PERMISSION_GRANTED});
                maintainVoice();
              },
              () -> permissionResult(PERMISSION, new int[] {PackageManager.PERMISSION_DENIED}));
        } else activity.requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, PERMISSION);
      }
      return;
    } else wantMicrophone = !wantMicrophone;
    // A user tap resets the 5 s reopen backoff so the transport can open at once.
    nextOpenAttempt = 0;
    syncTransport();
  }

  private boolean hasMicrophonePermission() {
    return activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
  }

  private void requestAdmission() {
    if (!(activity instanceof MainActivity main) || seat < 0 || !active()) return;
    // The occupancy is captured so that a late admission callback does nothing after the seat has
    // changed.
    String prompted = occupancy;
    admissionPromptedSeat = prompted;
    main.prepareTableVoice(() -> {
      if (prompted.equals(occupancy)) maintainVoice();
    });
  }

  private void maintainVoice() {
    if (!active()) return;
    // Once a seated player is admitted, a TableVoicePause is created that sets wantMicrophone and
    // paints the countdown. Its check keeps it valid only for the same active, admitted occupancy.
    if (seat >= 0 && activity instanceof MainActivity main) {
      if (main.tableVoiceAdmitted()) {
        if (microphonePause == null) {
          final String expected = occupancy;
          microphonePause = new TableVoicePause(
              activity, api, actor, room,
              () -> active() && expected.equals(occupancy) && main.tableVoiceAdmitted(),
              state -> { wantMicrophone = state; syncTransport(); },
              state -> { microphoneState = state; paintMicrophone(); });
          microphonePause.start();
        }
      } else {
        closeMicrophonePause();
        // The admission prompt is shown only once per seat occupancy.
        if (!occupancy.equals(admissionPromptedSeat)) requestAdmission();
      }
    }
    syncTransport();
  }

  private void syncTransport() {
    if (!active()) return;
    // A seated player who is not admitted may hold no transport.
    if (seat >= 0 && activity instanceof MainActivity main && !main.tableVoiceAdmitted()) {
      if (transport != null) closeTransport();
      return;
    }
    // The microphone needs both the user's wish and the Android permission.
    boolean wantsMicrophone = wantMicrophone && hasMicrophonePermission();
    if (transport != null) {
      transport.setMicrophone(wantsMicrophone); transport.setSpeaker(wantSpeaker);
    } else {
      long now = SystemClock.elapsedRealtime();
      if (!opening && now >= nextOpenAttempt && (wantsMicrophone || wantSpeaker)) {
        nextOpenAttempt = now + 5_000;
        final long request = generation;
        // Seated players attach directly. Spectators first read the server config, with opening
        // blocking a second request meanwhile.
        if (seat >= 0) { attachTransport(request); return; }
        opening = true;
        api.voiceRequest(actor, "/api/table-voice/config", null, (response, error) -> {
          if (request != generation) return;
          opening = false;
          if (!active()) return;
          // Spectator voice opens only when the server enables it, requires a secure
          // context and supports the Unión spectator.
          if (error != null || response == null || !Boolean.TRUE.equals(response.opt("enabled"))
              || !Boolean.TRUE.equals(response.opt("microphoneRequiresSecureContext"))
              || !Boolean.TRUE.equals(response.opt("unionSpectator"))) {
            // The wanted state is kept, so a later tap can retry.
            message.accept("No se pudo abrir la voz. Toca el control para reintentar.");
            return;
          }
          attachTransport(request);
        });
      }
    }
  }

  /**
   * The transport's callbacks report microphone and listening state back into this class.
   */
  private void attachTransport(long request) {
    try {
      transport = new TableVoice(
          activity,
          api,
          room,
          actor,
            actor,
          seat,
          () -> request == generation && active(),
          this::closeTransport,
          (mic, listenerOn) -> {
            usingMicrophone = mic;
            listening = listenerOn;
            paintMicrophone();
            speaker.setActive(listenerOn);
            paintPeers();
          },
          participants -> {},
          notice -> {
            if (TableVoice.noticeStatus(notice)) message.accept(notice);
          });
      transport.setEventConnection(eventConnection);
      View media = transport.view();
      // The transport's media view is added as a transparent 1×1 view that accessibility services
      // skip.
      media.setAlpha(0f);
      media.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      row.addView(media, new LinearLayout.LayoutParams(1, 1));
      // Saved mutes are applied again to each new transport, and syncTransport then sends it the
      // microphone and speaker wishes.
      for (String peer : muted) transport.setOccupancyMuted(peer, true);
      syncTransport();
    } catch (RuntimeException error) {
      // A failed construction resets state through closeTransport, which also drops any partly set
      // transport.
      closeTransport();
      message.accept("Android no pudo abrir la voz.");
    }
  }

  private void paintMicrophone() {
    microphone.setActive(usingMicrophone);
    microphone.setCountdown(microphoneState == null ? "" : microphoneState.countdown());
    if (microphoneState != null) microphone.setContentDescription(microphoneState.description());
  }

  /**
   * Closing the pause control also drops wantMicrophone. The microphone is repainted only if a
   * pause state was shown.
   */
  private void closeMicrophonePause() {
    TableVoicePause pause = microphonePause;
    microphonePause = null;
    if (pause != null) pause.close();
    boolean changed = microphoneState != null;
    microphoneState = null; wantMicrophone = false;
    if (changed) paintMicrophone();
  }

  private boolean active() {
    return foreground && confirmedAt != 0 && !occupancy.isEmpty();
  }

  private String key() {
    return "muted-seat:" + actor + ":" + room;
  }

  private void saveMute() {
    preferences.edit().putStringSet(key(), new HashSet<>(muted)).apply();
  }

  private int dp(int value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  private void closeTransport() {
    // The generation is bumped first so that callbacks still pending see a mismatch. Zeroing the
    // presence times lets the next active poll read at once.
    generation++;
    reading = opening = false;
    earliestPresence = nextPresence = 0;
    listening = false;
    if (transport != null) { TableVoice old = transport; transport = null; old.close(); }
    usingMicrophone = false; paintMicrophone(); speaker.setActive(false);
  }

  /**
   * A full reset that empties the occupancy, so active() is false and every control hides.
   */
  void clear() {
    closeMicrophonePause(); closeTransport(); wantSpeaker = false; granted = requesting = false; permissionSeat = "";
    nextOpenAttempt = confirmedAt = 0; occupancy = room = ""; muted.clear(); speakers = new JSONArray();
    legacyPresence = false;
    row.setVisibility(View.GONE); paintPeers();
  }

}
