/*
 * Shows a full-screen dialog listing domino practice tables fetched from the practice API. It
 * re-polls every four seconds only while the lobby is not paused, no live updates are flagged and
 * no table is open. refresh() loads the list and apply() redraws the rows only when the table
 * array's text changes. Tapping a table opens a single PracticeSession, whose close callback
 * clears it and refreshes. Create, bot and close actions go through send(), which keeps one
 * pending mutation that retry() submits and resubmits until it is confirmed or definitively
 * rejected, while the finished flag silences every callback after disposal.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** Lists the domino practice tables and lets the player create, configure and close them. */
final class PracticeLobby {
  /**
   * The only kind this lobby accepts; it is used both in the list query and as the kind of newly
   * created tables.
   */
  private static final String GAME = "domino";

  private final Activity activity;
  private final NativeApi api;
  private final String actor;
  private final boolean dark, sound;
  /**
   * Checked before each request and again inside each callback, so losing authorization silently
   * stops polling and mutations.
   */
  private final BooleanSupplier authorized;
  private final Runnable closed;
  private final Dialog dialog;
  private final PracticeUi ui;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * A single Runnable instance, so removeCallbacks can cancel a poll that is already scheduled.
   */
  private final Runnable fallback = this::refresh;
  private final TextView status;
  private final Button create, retry;
  private final ScrollView scroll;
  private final LinearLayout rows;

  /**
   * reading and again merge refreshes requested during an in-flight list request into one
   * follow-up request. sending blocks a second submission of the pending mutation. finished is set
   * once on disposal and makes late callbacks return early.
   */
  private boolean live, paused, reading, again, canCreate, sending, finished;
  /**
   * Text of the last drawn tables array, compared so that an identical response does not rebuild
   * the rows.
   */
  private String rendered = "";
  /**
   * At most one outstanding mutation; it survives a failed attempt so the retry button resends the
   * same body.
   */
  private PracticeSession.Pending pending;
  /**
   * The open table session; while it is non-null, polling stops and no other table can be opened.
   */
  private PracticeSession room;

  PracticeLobby(Activity activity, NativeApi api, String actor, boolean dark,
      boolean sound, BooleanSupplier authorized, Runnable closed) {
    this.activity = activity;
    this.api = api;
    this.actor = actor;
    this.dark = dark;
    this.sound = sound;
    this.authorized = authorized;
    this.closed = closed;
    // The layout is a header (back button, title, and a create button hidden until the server
    // reports canCreate), then the status line, a hidden retry button and the scrolling rows.
    ui = new PracticeUi(activity, dark);

    LinearLayout layout = ui.column();
    layout.setBackgroundColor(ui.background);
    layout.setPadding(ui.dp(10), ui.dp(6), ui.dp(10), ui.dp(8));
    LinearLayout header = ui.row();
    header.setGravity(Gravity.CENTER_VERTICAL);
    Button back = ui.button("‹", "practice.back", this::close);
    back.setContentDescription("Volver al club");
    header.addView(back, new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)));
    TextView title = ui.label("Práctica de Dominó", 19f);
    title.setGravity(Gravity.CENTER);
    header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
    create = ui.button("+", "practice.create", this::createTable);
    create.setContentDescription("Crear una mesa de práctica");
    create.setVisibility(View.GONE);
    header.addView(create, new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)));
    layout.addView(header);

    status = ui.label("1.000 fichas ficticias al sentarte", 13f);
    status.setTag("practice.status");
    layout.addView(status);
    retry = ui.button("Reintentar la misma acción", "practice.retry", this::retry);
    retry.setVisibility(View.GONE);
    layout.addView(retry);

    scroll = new ScrollView(activity);
    scroll.setFillViewport(true);
    rows = ui.column();
    scroll.addView(rows);
    layout.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

    // disposed is handed to the dialog helper as its teardown callback, so every way of closing
    // ends in the same cleanup.
    dialog = ui.dialog(layout, this::disposed);
  }

  static String label(String game) {
    return validKind(game) ? "Dominó" : "Práctica";
  }

  static boolean validKind(String game) { return GAME.equals(game); }

  /**
   * The dialog is shown before the first refresh. The live flag decides whether that refresh's
   * callback schedules further polling.
   */
  void open(boolean live) {
    this.live = live;
    dialog.show();
    ui.expand(dialog);
    refresh();
  }

  /**
   * When a table is open, only that session refetches and the lobby list is left as it is.
   */
  void invalidate() {
    if (room != null) room.refresh();
    else refresh();
  }

  /**
   * The early return avoids a duplicate request. Switching live off triggers a refresh whose
   * callback restarts the four-second polling.
   */
  void setLive(boolean value) {
    if (live == value) return;
    live = value;
    refresh();
    if (room != null) room.setLive(value);
  }

  /**
   * Pausing cancels the scheduled poll. Resuming fetches immediately. An in-flight callback will
   * not reschedule while paused, because it checks paused too.
   */
  void setPaused(boolean value) {
    paused = value;
    if (value) handler.removeCallbacks(fallback);
    else refresh();
    if (room != null) room.setPaused(value);
  }

  void refresh() {
    if (finished || paused || !authorized.getAsBoolean()) return;
    handler.removeCallbacks(fallback);
    // A refresh requested during a read is remembered and replayed once, rather than running a
    // second concurrent request.
    if (reading) { again = true; return; }
    reading = true;
    api.practiceRequest(actor, "tables?kind=" + GAME, null, (response, error) -> {
      if (finished) return;
      reading = false;
      // After authorization is lost, nothing is applied and no further poll is scheduled.
      if (!authorized.getAsBoolean()) return;
      if (error == null && response != null) apply(response);
      else if (error != null) status.setText(error.getMessage());
      // The replayed refresh's own callback decides whether to schedule the next poll.
      if (again) { again = false; refresh(); return; }
      // Poll only while no live updates arrive and no table is open.
      if (!paused && !live && room == null) handler.postDelayed(fallback, 4000);
    });
  }

  private void apply(JSONObject response) {
    // canCreate is updated on every response, even when the table list is unchanged.
    canCreate = response.optBoolean("canCreate");
    create.setVisibility(canCreate ? View.VISIBLE : View.GONE);
    // The status text is reset only when no mutation is pending, so confirmation and retry
    // messages stay visible.
    if (pending == null) status.setText("1.000 fichas ficticias al sentarte");
    JSONArray tables = response.optJSONArray("tables");
    if (tables == null || tables.toString().equals(rendered)) return;
    rendered = tables.toString();
    // The scroll offset is restored after layout through post, because the rebuilt rows are not
    // yet measured.
    int y = scroll.getScrollY();
    rows.removeAllViews();
    for (int i = 0; i < tables.length(); i++) {
      JSONObject table = tables.optJSONObject(i);
      // Invalid entries are skipped; if every entry is invalid, the empty-list message below is
      // shown.
      if (PracticeSession.valid(table)) addTable(table);
    }
    if (rows.getChildCount() == 0)
      rows.addView(ui.label("Aún no hay mesas de práctica de Dominó.", 15f));
    if (y > 0) scroll.post(() -> scroll.scrollTo(0, y));
  }

  private void addTable(JSONObject table) {
    String id = table.optString("id");
    LinearLayout card = ui.column();
    card.setPadding(ui.dp(8), ui.dp(4), ui.dp(8), ui.dp(6));
    card.setBackground(ui.theme.surface(ui.theme.card, 14));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.setMargins(0, ui.dp(5), 0, ui.dp(4));
    rows.addView(card, params);
    // The button text is the table name, or Dominó, with " · Tu asiento" added whenever yourSeat
    // is present and not null.
    Button open = ui.button(
        table.optString("name", label(GAME))
            + (table.isNull("yourSeat") ? "" : " · Tu asiento"),
        "practice.room." + id, () -> openTable(table));
    open.setTextSize(15f);
    card.addView(open);
    String phase = "playing".equals(table.optString("phase")) ? "En juego" : "Disponible";
    int bots = table.optInt("botCount");
    // For example, count 3, capacity 4, botCount 1 and phase playing produce "3/4 puestos · 1 bot
    // · En juego".
    card.addView(ui.label(
        table.optInt("count") + "/" + table.optInt("capacity") + " puestos · "
            + bots + (bots == 1 ? " bot · " : " bots · ") + phase,
        13f));
    // Bot and close actions appear only for manageable tables that are not currently playing.
    if (table.optBoolean("canManage") && !"playing".equals(table.optString("phase"))) {
      LinearLayout actions = ui.row();
      actions.addView(ui.button("Configurar bots", "practice.bots." + id,
              () -> configureBots(table)),
          new LinearLayout.LayoutParams(0, -2, 1));
      actions.addView(ui.button("Cerrar mesa", "practice.close." + id,
              () -> confirmClose(table)),
          new LinearLayout.LayoutParams(0, -2, 1));
      card.addView(actions);
    }
  }

  private void openTable(JSONObject table) {
    if (room != null || finished || !PracticeSession.valid(table)) return;
    // The session's authorization check also turns false once the lobby is finished. Its close
    // callback clears room and refreshes, which resumes polling.
    room = new PracticeSession(activity, api, actor, table.optString("id"),
        table.optString("kind"), dark, sound,
        () -> !finished && authorized.getAsBoolean(),
        () -> { room = null; refresh(); });
    room.open(live);
  }

  private void createTable() {
    if (!canCreate || pending != null) return;
    LinearLayout form = ui.column();
    form.setPadding(ui.dp(18), ui.dp(4), ui.dp(18), ui.dp(4));
    EditText name = field(form, "Nombre de la mesa", "", false);
    name.setFilters(new InputFilter[] {new InputFilter.LengthFilter(40)});
    EditText bots = field(form, "Bots al crear (0–3)", "0", true);
    EditText seconds = field(form, "Segundos por turno (15–120)", "60", true);
    AlertDialog options = ui.alert()
        .setTitle("Crear práctica de Dominó")
        .setView(form)
        .setNegativeButton("Cancelar", null)
        .setPositiveButton("Crear", null)
        .create();
    // The positive button's listener is replaced after showing, so invalid input keeps the dialog
    // open instead of the dialog's automatic dismiss.
    options.setOnShowListener(shown ->
        options.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
          // number yields -1 for empty or non-numeric text, so such input fails the range checks.
          // For example, "3" bots passes and leaves one of the four seats for a player.
          int botCount = number(bots);
          int turnSeconds = number(seconds);
          String tableName = name.getText().toString().trim();
          if (tableName.length() < 2) {
            name.setError("Escribe al menos dos letras.");
          } else if (botCount < 0 || botCount >= 4) {
            bots.setError("Deja al menos un puesto para un jugador.");
          } else if (turnSeconds < 15 || turnSeconds > 120) {
            seconds.setError("Elige de 15 a 120 segundos.");
          } else {
            options.dismiss();
            // Capacity is always 4, matching the bot limit of at most 3 checked above.
            send("create", PracticeSession.data("kind", GAME, "name", tableName,
                "capacity", 4, "bots", botCount, "turnSeconds", turnSeconds), null);
          }
        }));
    options.show();
  }

  private EditText field(LinearLayout parent, String text, String value, boolean number) {
    TextView label = ui.label(text, 13f);
    EditText input = new EditText(activity);
    input.setTextColor(ui.theme.ink);
    input.setContentDescription(text);
    input.setSingleLine(true);
    input.setInputType(
        number ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    input.setText(value);
    parent.addView(label);
    parent.addView(input, new LinearLayout.LayoutParams(-1, -2));
    return input;
  }

  /**
   * Values too large for an int also throw NumberFormatException and become -1.
   */
  private static int number(EditText input) {
    try { return Integer.parseInt(input.getText().toString()); }
    catch (NumberFormatException e) { return -1; }
  }

  private void configureBots(JSONObject table) {
    // For example, capacity 4, count 3 and botCount 1 give 2 humans, so max = min(3, 2) = 2 and
    // the offered labels are Sin bots, 1 bot and 2 bots. The chosen index is sent as the bot
    // count.
    int humans = table.optInt("count") - table.optInt("botCount");
    int max = Math.max(0, Math.min(table.optInt("capacity") - 1, table.optInt("capacity") - humans));
    String[] labels = new String[max + 1];
    for (int i = 0; i <= max; i++) labels[i] = i == 0 ? "Sin bots" : i + (i == 1 ? " bot" : " bots");
    ui.alert()
        .setTitle("Bots de " + table.optString("name"))
        .setItems(labels, (a, choice) ->
            send("bots", PracticeSession.data("bots", choice), table))
        .setNegativeButton("Cancelar", null)
        .show();
  }

  private void confirmClose(JSONObject table) {
    ui.alert()
        .setTitle("Cerrar esta mesa de práctica")
        .setMessage(table.optString("name"))
        .setNegativeButton("Cancelar", null)
        .setPositiveButton("Cerrar mesa", (a, button) ->
            send("close", PracticeSession.data(), table))
        .show();
  }

  private void send(String route, JSONObject body, JSONObject table) {
    // All three actions require canCreate from the latest list response, and a second mutation is
    // ignored while one is pending.
    if (pending != null || finished || !canCreate || !authorized.getAsBoolean()) return;
    pending = new PracticeSession.Pending(route, PracticeSession.mutation(body, table));
    retry();
  }

  private void retry() {
    if (pending == null || sending || finished || !authorized.getAsBoolean()) return;
    // The captured Pending lets the callback ignore responses that belong to a mutation that has
    // since been replaced or cleared.
    PracticeSession.Pending current = pending;
    sending = true;
    retry.setVisibility(View.GONE);
    status.setText("Confirmando práctica…");
    api.practiceRequest(actor, current.route, current.body, (data, error) -> {
      if (finished || pending != current) return;
      sending = false;
      // When authorization is lost mid-request, the mutation stays pending and the retry button is
      // offered.
      if (!authorized.getAsBoolean()) {
        status.setText("No se confirmó el cambio de práctica.");
        retry.setVisibility(View.VISIBLE);
        return;
      }
      if (error == null && PracticeSession.confirmed(data, current)) {
        pending = null;
        // A confirmed create immediately opens the table returned in the response.
        if (current.route.equals("create")) openTable(data.optJSONObject("table"));
        refresh();
      } else if (PracticeSession.definitive(error, current)) {
        pending = null;
        status.setText(error.getMessage());
        refresh();
      } else {
        status.setText("No se confirmó el cambio de práctica.");
        retry.setVisibility(View.VISIBLE);
      }
    });
  }

  /**
   * Dismissing the dialog leads to disposed through the dialog's teardown callback.
   */
  void close() { if (!finished) dialog.dismiss(); }

  private void disposed() {
    // The finished guard makes cleanup and the closed callback run once.
    if (finished) return;
    finished = true;
    // Removes the scheduled poll. Callbacks posted to the scroll view are not on this handler.
    handler.removeCallbacksAndMessages(null);
    if (room != null) room.close();
    room = null;
    closed.run();
  }
}
