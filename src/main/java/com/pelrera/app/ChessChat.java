/*
 * Builds the chat panel for a chess table, bound to one room at a time: a scrolling message
 * history capped in height, a one-line notice, and a text field with a send button. attach
 * switches rooms and resets all state. refresh and poll then read a page through api.chessChat
 * with no body, and send posts a body through the same call once moderate runs its callback. Each
 * request captures the current generation, so callbacks that arrive after a room change do
 * nothing. The reading and dirty flags fold overlapping refreshes into one follow-up read.
 * configureWindow ties the history height to the window insets so the board keeps room above the
 * keyboard.
 */
package com.pelrera.app;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ChessChat {
  /**
   * Receives the long-pressed message's author name, author id, room and message id, plus
   * this::refresh so the handler can reload the history afterwards.
   */
  interface MessageAction { void open(String authorName, String authorId, String roomId, String messageId, Runnable refresh); }

  private final Activity activity;
  private final NativeApi api;
  private final String actor;
  private final BooleanSupplier active;
  private final Consumer<Runnable> moderate;
  private final MessageAction messageAction;
  private final LinearLayout panel;
  private final ScrollView scroll;
  private final LinearLayout messages;
  private final TextView notice;
  private final EditText draft;
  private final ImageButton send;
  /**
   * Maps each shown message id to its bubble in insertion order, so paintMessages can skip ids
   * already drawn and drop ids missing from the latest page.
   */
  private final LinkedHashMap<String, View> bubbles = new LinkedHashMap<>();
  /**
   * Pixel cap on the history height; starts at 96 dp and is recomputed by fitMessages.
   */
  private int historyLimit;
  private String room = "";
  private String pendingText = "";
  /**
   * Id sent with the unconfirmed text held in pendingText; both are cleared only when a send
   * succeeds or the room changes.
   */
  private String requestId = "";
  /**
   * Incremented on every room change; read and send callbacks compare their captured copy to it
   * and return early when it differs.
   */
  private long generation;
  /**
   * SystemClock.elapsedRealtime time after which poll starts a read; at zero, the first poll reads
   * at once.
   */
  private long nextRead;
  private boolean canSend;
  private boolean sending;
  /**
   * Set when refresh is called while a read is in flight, so one more read follows when it
   * completes.
   */
  private boolean dirty;
  private boolean reading;

  ChessChat(Activity activity, NativeApi api, String actor, BooleanSupplier active,
      Consumer<Runnable> moderate, MessageAction messageAction) {
    this.activity = activity;
    this.api = api;
    this.actor = actor;
    this.active = active;
    this.moderate = moderate;
    this.messageAction = messageAction;

    panel = column();
    panel.setTag("chess.chat");
    panel.setPadding(dp(6), dp(5), dp(6), dp(4));
    panel.setBackground(shape(0xff151d19, 14));

    historyLimit = dp(96);
    scroll = new ScrollView(activity) {
      @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int size = MeasureSpec.getSize(heightMeasureSpec);
        // With UNSPECIFIED the parent offers no bound, so the cap alone applies; otherwise the
        // smaller value wins, e.g. a 192 px cap against a 150 px offer gives 150. AT_MOST still
        // lets a short history take less.
        int bounded = mode == MeasureSpec.UNSPECIFIED
            ? historyLimit
            : Math.min(historyLimit, size);
        super.onMeasure(widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(bounded, MeasureSpec.AT_MOST));
      }
    };
    scroll.setTag("chess.chat.messages");
    scroll.setContentDescription("Conversación de la mesa");
    scroll.setFillViewport(true);
    scroll.setOverScrollMode(ScrollView.OVER_SCROLL_IF_CONTENT_SCROLLS);
    messages = column();
    // With fillViewport, the message column fills the box and BOTTOM gravity keeps a short history
    // against the composer.
    messages.setGravity(Gravity.BOTTOM);
    messages.setPadding(dp(4), 0, dp(4), dp(2));
    scroll.addView(messages);
    // Stays hidden until paintMessages has at least one bubble to show.
    scroll.setVisibility(View.GONE);
    panel.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

    notice = label("", 11, 0xffbdcec5);
    notice.setSingleLine(true);
    notice.setEllipsize(TextUtils.TruncateAt.END);
    notice.setPadding(dp(6), 0, dp(6), dp(4));
    // Announces errors and restriction notices to screen readers without interrupting them.
    notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    notice.setVisibility(View.GONE);
    panel.addView(notice);

    LinearLayout composer = new LinearLayout(activity);
    composer.setTag("chess.chat.composer");
    composer.setGravity(Gravity.CENTER_VERTICAL);
    draft = new EditText(activity);
    draft.setTag("chess.chat.draft");
    draft.setContentDescription("Mensaje para la mesa de Ajedrez");
    draft.setHint("Mensaje");
    draft.setTextColor(0xfff0f5f2);
    draft.setHintTextColor(0xffa6bab0);
    draft.setTextSize(14);
    draft.setInputType(android.text.InputType.TYPE_CLASS_TEXT
        | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    draft.setSingleLine(true);
    draft.setMinHeight(dp(44));
    draft.setImeOptions(EditorInfo.IME_ACTION_SEND
        | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
    draft.setOnEditorActionListener((TextView view, int actionId, KeyEvent event) -> {
      // Hardware keys go through sendOnEnter; without an event, only the IME send action sends.
      if (event != null) return sendOnEnter(event);
      if (actionId != EditorInfo.IME_ACTION_SEND) return false;
      send();
      return true;
    });
    draft.setOnKeyListener((View view, int keyCode, KeyEvent event) -> sendOnEnter(event));
    draft.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)});
    draft.setPadding(dp(15), dp(8), dp(15), dp(8));
    draft.setBackground(shape(0xff27352e, 23));
    composer.addView(draft, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

    send = new RaisedImageButton(activity);
    send.setTag("chess.chat.send");
    send.setContentDescription("Enviar mensaje a la mesa");
    send.setImageDrawable(new HomeGlyph("send", 0xfff4fff9, dp(21)));
    send.setBackground(shape(0xff16865b, 24));
    send.setOnClickListener(view -> send());
    LinearLayout.LayoutParams sendSize = new LinearLayout.LayoutParams(dp(44), dp(44));
    sendSize.setMarginStart(dp(6));
    composer.addView(send, sendSize);
    panel.addView(composer);

    draft.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
        paintSend();
      }
      @Override public void afterTextChanged(Editable value) {}
    });
    paintSend();
    // room starts empty, so this takes attach's same-room branch: the panel is hidden and no
    // generation bump or read happens.
    attach("");
  }

  View view() { return panel; }

  void configureWindow(Window window, View content) {
    // Ajedrez consume los bordes manualmente para que la flecha quede arriba
    // del teclado; los insets se devuelven sin descontar.
    window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
        | WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // ALWAYS_HIDDEN keeps the keyboard closed when the window opens; ADJUST_RESIZE makes the
    // keyboard shrink the layout, which fires the layout listener below and so fitMessages.
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    content.addOnLayoutChangeListener((view, left, top, right, bottom,
        oldLeft, oldTop, oldRight, oldBottom) -> fitMessages(content));
    // WindowInsets.Type needs API 30, so older devices rely only on the resize and layout
    // listener.
    if (Build.VERSION.SDK_INT < 30) return;
    // The base padding is captured once so each inset pass adds to it instead of stacking on the
    // previous pass.
    int left = content.getPaddingLeft();
    int top = content.getPaddingTop();
    int right = content.getPaddingRight();
    int bottom = content.getPaddingBottom();
    window.setDecorFitsSystemWindows(false);
    content.setOnApplyWindowInsetsListener((view, insets) -> {
      Insets system = insets.getInsets(WindowInsets.Type.systemBars()
          | WindowInsets.Type.displayCutout());
      Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
      // The larger of the two bottom insets is used, e.g. a 48 px bar and a 300 px keyboard give
      // 300, so the values are not added together.
      view.setPadding(left + system.left, top + system.top, right + system.right,
          bottom + Math.max(system.bottom, keyboard.bottom));
      fitMessages(content);
      return insets;
    });
    // Forces a first inset pass so the padding applies without waiting for a system change.
    content.requestApplyInsets();
  }

  private void fitMessages(View content) {
    int insetHeight = content.getHeight();
    // A zero height means the content has not been laid out yet.
    if (insetHeight == 0) return;
    // El historial cede espacio para que el tablero conserve al menos 126 dp.
    int available = insetHeight - content.getPaddingTop() - content.getPaddingBottom();
    int preferred = content.getWidth() > content.getHeight() ? 70 : 96;
    int minimumBoard = dp(126);
    // Example at density 1 in portrait with 300 px available: min(96, 300 − 126) = 96; with the
    // keyboard leaving 180 px: min(96, 54) = 54; below 126 px the history gets 0.
    int next = Math.max(0, Math.min(dp(preferred), available - minimumBoard));
    // The method runs from a layout listener, so returning on an unchanged value keeps
    // requestLayout from looping.
    if (historyLimit == next) return;
    // Read before the resize so a reader already at the newest message stays pinned to it.
    boolean wasBottom = !scroll.canScrollVertically(1);
    historyLimit = next;
    scroll.requestLayout();
    if (wasBottom) scrollToLatest();
  }

  private boolean sendOnEnter(KeyEvent event) {
    int key = event.getKeyCode();
    // Other keys return false so the field handles them normally.
    if (key != KeyEvent.KEYCODE_ENTER && key != KeyEvent.KEYCODE_NUMPAD_ENTER) return false;
    // Both edges are consumed so Enter never reaches the field; sending happens on release.
    if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) send();
    return true;
  }

  void attach(String roomId) {
    // Re-attaching the same room only updates visibility; there is no reset and no read.
    if (room.equals(roomId)) {
      panel.setVisibility(roomId.isEmpty() ? View.GONE : View.VISIBLE);
      return;
    }
    // Pending read and send callbacks for the old room now fail their token check.
    generation++;
    room = roomId;
    requestId = "";
    pendingText = "";
    canSend = false;
    sending = false;
    dirty = false;
    // Cleared so the new room can read at once even while the old room's read is still
    // outstanding.
    reading = false;
    draft.setText("");
    bubbles.clear();
    messages.removeAllViews();
    scroll.setVisibility(View.GONE);
    panel.setVisibility(roomId.isEmpty() ? View.GONE : View.VISIBLE);
    showNotice("");
    paintSend();
    refresh();
  }

  void poll(long now) {
    // now must be on the SystemClock.elapsedRealtime scale, the clock nextRead uses.
    if (now >= nextRead && !reading) refresh();
  }

  void refresh() {
    // No room or an inactive host means nothing happens, and dirty is not set.
    if (room.isEmpty() || !active.getAsBoolean()) return;
    if (reading) {
      dirty = true;
      return;
    }
    reading = true;
    String roomAtRequest = room;
    long token = generation;
    // The 4-second spacing counts from the start of the request, not from the reply.
    nextRead = SystemClock.elapsedRealtime() + 4_000;
    api.chessChat(actor, roomAtRequest, null, (page, error) -> {
      // A stale reply leaves reading alone, since attach already reset it for the new room.
      if (token != generation) return;
      reading = false;
      if (!active.getAsBoolean()) return;
      if (error != null || page == null) {
        canSend = false;
        paintSend();
        showNotice(error == null ? "No se pudo abrir la conversación." : error.getMessage());
      } else {
        // Only a JSON boolean true enables sending; a missing value or the string "true" leaves it
        // off.
        canSend = Boolean.TRUE.equals(page.opt("canSend"));
        paintSend();
        // While a send is in flight or an unconfirmed requestId remains, the notice keeps the send
        // error instead of being cleared.
        if (!sending && requestId.isEmpty()) showNotice(canSend ? "" : "Tu club restringió los mensajes.");
        paintMessages(page.optJSONArray("messages"));
      }
      // One follow-up read covers every refresh call made during the previous one.
      if (dirty) {
        dirty = false;
        refresh();
      }
    });
  }

  private void send() {
    String editable = draft.getText().toString();
    String text = editable.trim();
    String roomAtSend = room;
    // The same conditions that disable the button are checked again, so Enter and the IME action
    // cannot bypass them.
    if (text.isEmpty() || roomAtSend.isEmpty() || !canSend || sending || !active.getAsBoolean()) return;
    long token = generation;
    // The send runs only if and when moderate invokes this runnable, so every condition is checked
    // again inside it.
    moderate.accept(() -> {
      if (token != generation || !canSend || sending || !active.getAsBoolean()
          || !editable.contentEquals(draft.getText())) return;
      // A new id is made only for different text; a retry of the same unconfirmed text keeps its
      // id.
      if (!pendingText.equals(text)) {
        pendingText = text;
        requestId = UUID.randomUUID().toString();
      }
      JSONObject body = new JSONObject();
      try {
        body.put("roomId", roomAtSend).put("text", text).put("requestId", requestId);
      } catch (JSONException error) { throw new IllegalStateException(error); }
      // Set before the call so paintSend disables the button and repeated taps return at the
      // guard.
      sending = true;
      paintSend();
      showNotice("");
      // El identificador se conserva hasta que el envío se confirma, de modo
      // que un reintento del mismo texto reutiliza el mismo requestId.
      api.chessChat(actor, roomAtSend, body, (response, error) -> {
        // A stale reply leaves sending alone, since attach already reset it.
        if (token != generation) return;
        sending = false;
        if (!active.getAsBoolean()) {
          paintSend();
          return;
        }
        if (error != null || response == null) {
          showNotice(error == null ? "No se pudo confirmar el envío." : error.getMessage());
          paintSend();
        } else {
          requestId = "";
          pendingText = "";
          // Text typed while the send was in flight is kept; the field is cleared only if it still
          // holds what was sent.
          if (editable.contentEquals(draft.getText())) draft.setText("");
          paintSend();
          // Reloads the history so the new message appears.
          refresh();
        }
      });
    });
  }

  private void paintMessages(JSONArray page) {
    if (page == null) return;
    // Read before any bubble is added, so new messages only auto-scroll a reader already at the
    // bottom.
    boolean wasBottom = !scroll.canScrollVertically(1);
    HashSet<String> live = new HashSet<>();
    boolean added = false;
    for (int index = 0; index < page.length(); index++) {
      JSONObject message = page.optJSONObject(index);
      if (message == null) continue;
      String id = message.optString("id");
      String user = message.optString("userId");
      // Entries without valid message and user ids are neither drawn nor counted as live.
      if (!ClubProfilePolicy.uuid(id) || !ClubProfilePolicy.uuid(user)) continue;
      live.add(id);
      // A message already shown keeps its bubble as first built.
      if (bubbles.containsKey(id)) continue;
      boolean own = actor.equals(user);
      // Falls back to "Jugador" when the username is missing.
      String name = message.optString("username", "Jugador");
      LinearLayout bubble = column();
      bubble.setPadding(dp(10), dp(5), dp(8), dp(4));
      bubble.setBackground(shape(own ? 0xff18513b : 0xff2a332e, 12));
      if (!own) {
        TextView who = label(name, 11, 0xff9eddbf);
        who.setTypeface(null, Typeface.BOLD);
        who.setMaxWidth(dp(230));
        who.setSingleLine(true);
        who.setEllipsize(TextUtils.TruncateAt.END);
        bubble.addView(who);
      }
      LinearLayout line = new LinearLayout(activity);
      line.setGravity(Gravity.BOTTOM);
      TextView text = label(message.optString("text"), 14, 0xfff1f6f3);
      text.setMaxWidth(dp(205));
      line.addView(text);
      // createdAt is read as epoch milliseconds and shown in the locale's short time style; a
      // missing value gives 0.
      TextView time = label(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(message.optLong("createdAt"))), 10, 0xffadc4b8);
      time.setSingleLine(true);
      LinearLayout.LayoutParams clock = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      clock.setMarginStart(dp(8));
      line.addView(time, clock);
      bubble.addView(line);
      if (!own) {
        // Captured so a long press after a room change does nothing.
        String roomForMenu = room;
        bubble.setOnLongClickListener(view -> {
          if (room.equals(roomForMenu) && active.getAsBoolean())
            messageAction.open(name, user, roomForMenu, id, this::refresh);
          return true;
        });
      }
      LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      layout.gravity = own ? Gravity.END : Gravity.START;
      layout.bottomMargin = dp(4);
      messages.addView(bubble, layout);
      bubbles.put(id, bubble);
      added = true;
    }
    // Bubbles whose ids are absent from this page are removed, so the history mirrors the latest
    // page.
    bubbles.entrySet().removeIf(entry -> {
      if (live.contains(entry.getKey())) return false;
      messages.removeView(entry.getValue());
      return true;
    });
    scroll.setVisibility(bubbles.isEmpty() ? View.GONE : View.VISIBLE);
    if (added && wasBottom) scrollToLatest();
  }

  private void scrollToLatest() {
    // Posted so the scroll happens after layout has measured the new bubbles.
    scroll.post(() -> scroll.scrollTo(0, messages.getHeight()));
  }

  private void paintSend() {
    // Enabled only when sending is allowed, no send is in flight and the trimmed draft is not
    // empty.
    send.setEnabled(canSend && !sending && !draft.getText().toString().trim().isEmpty());
    send.setAlpha(send.isEnabled() ? 1f : 0.42f);
  }

  private void showNotice(String text) {
    notice.setText(text);
    notice.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
  }

  private LinearLayout column() {
    LinearLayout value = new LinearLayout(activity);
    value.setOrientation(LinearLayout.VERTICAL);
    return value;
  }

  private TextView label(String text, int size, int color) {
    TextView value = new TextView(activity);
    value.setText(text);
    value.setTextSize(size);
    value.setTextColor(color);
    return value;
  }

  private GradientDrawable shape(int color, int radius) {
    GradientDrawable value = new GradientDrawable();
    value.setColor(color);
    value.setCornerRadius(dp(radius));
    return value;
  }

  private int dp(int value) {
    // Rounds to whole pixels, e.g. 44 dp at density 2.625 is 115.5, which gives 116 px.
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }
}
