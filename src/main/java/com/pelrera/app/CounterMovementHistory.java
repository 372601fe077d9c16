/*
 * Renders a paged, searchable list of counter movements in an Android panel, and checks every
 * server page before drawing it. The constructor builds the search field, the filter button, a
 * status line, the card column and the paging buttons. Nothing is fetched until refresh() runs or
 * the search or filters change. Each load builds a checked route and hands it to the Reader. Its
 * callback checks the payload with movements() and only then turns the rows into cards. A revision
 * counter, a reading flag and a stack of earlier cursors are shared by load, restart, refresh and
 * close, so stale replies are dropped and paging stays consistent.
 */
package com.pelrera.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** Paged, filterable counter movement history panel. */
final class CounterMovementHistory {
  static final String ROUTE = "/api/union/counter-movements";
  static final String GAME_SUMMARY = "game-summary";
  private static final int PAGE_SIZE = 25;
  /**
   * The date field indexes this array by position. The offsets in range() and the short labels in
   * filterLabel use the same positions, so all three must keep the same order and length.
   */
  private static final String[] DATES = {"Todo", "Hoy", "Ayer", "Últimos 7 días", "Últimos 30 días"};
  /**
   * Parallel to DIRECTION_NAMES. The empty first entry means no direction parameter is sent.
   */
  private static final String[] DIRECTIONS = {"", "in", "out", "transfer"};
  private static final String[] DIRECTION_NAMES = {"Todos", "Entradas", "Salidas", "Entre cuentas"};
  private static final String[] ORDER = {"desc", "asc"};
  private static final String[] ORDER_NAMES = {"Más reciente", "Más antiguo"};

  /**
   * Fetches one page for a finished route. Until it calls back, reading stays true and no other
   * load can start.
   */
  interface Reader {
    void read(String route, NativeApi.Callback callback);
  }

  private final Activity activity;
  private final Reader reader;
  private final String scope;
  private final String clubId;
  /**
   * Asked on every active() check. Once it reports false, loads, filter dialogs and replies are
   * all ignored.
   */
  private final BooleanSupplier current;
  private final boolean compactCounter;
  private final ClubPanel.Palette colors;
  private final LinearLayout panel;
  private final EditText search;
  private final Button filters;
  private final TextView status;
  private final LinearLayout cards;
  private final Button previous;
  private final Button next;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable searchLater = this::applySearch;
  /**
   * Stack of the before cursors of the pages already passed. Its size plus one is the page number
   * shown, and Previous reloads its top entry.
   */
  private final ArrayList<String> cursors = new ArrayList<>();
  /**
   * Cursor of the page on screen; an empty string means the first page.
   */
  private String before = "";
  /**
   * Cursor for the following page; an empty string means there is none, which disables Next.
   */
  private String nextCursor = "";
  private String query = "";
  private int date;
  private int direction;
  private int order;
  /**
   * Raised by each load, restart and close. A reply is used only if the value it captured still
   * matches.
   */
  private long revision;
  private boolean reading;
  /**
   * Set when refresh() is asked for during a request, so the page is loaded again once that reply
   * is handled.
   */
  private boolean dirty;
  private boolean closed;

  CounterMovementHistory(
      Activity activity,
      boolean dark,
      NativeApi api,
      String token,
      String scope,
      String clubId,
      BooleanSupplier current) {
    this(activity, dark, api, token, scope, clubId, current, false);
  }

  CounterMovementHistory(
      Activity activity,
      boolean dark,
      NativeApi api,
      String token,
      String scope,
      String clubId,
      BooleanSupplier current,
      boolean compactCounter) {
    // Adapts the NativeApi into a Reader and binds the token into every request.
    this(
        activity,
        dark,
        (route, callback) -> api.counterMovements(token, route, callback),
        scope,
        clubId,
        current,
        compactCounter);
  }

  CounterMovementHistory(
      Activity activity,
      boolean dark,
      Reader reader,
      String scope,
      String clubId,
      BooleanSupplier current) {
    this(activity, dark, reader, scope, clubId, current, false);
  }

  CounterMovementHistory(
      Activity activity,
      boolean dark,
      Reader reader,
      String scope,
      String clubId,
      BooleanSupplier current,
      boolean compactCounter) {
    // Rejects a bad scope/club pair before any view is built, so every instance holds a scope that
    // route() and movements() accept.
    if (!validScope(scope, clubId)) throw new IllegalArgumentException("Invalid movement scope");
    this.activity = activity;
    this.reader = reader;
    this.scope = scope;
    this.clubId = clubId;
    this.current = current;
    this.compactCounter = compactCounter;
    colors = new ClubPanel.Palette(activity, dark);
    panel = column();
    panel.setTag("counter.movements");

    LinearLayout tools = new LinearLayout(activity);
    tools.setGravity(Gravity.CENTER_VERTICAL);
    search = new EditText(activity);
    search.setTag("counter.movements.search");
    search.setTextColor(colors.ink);
    search.setHintTextColor(colors.muted);
    search.setHint(compactCounter ? "Buscar miembro" : "Buscar movimiento");
    search.setSingleLine(true);
    search.setFilters(new InputFilter[] {new InputFilter.LengthFilter(100)});
    filters = colors.button(compactCounter ? filterLabel() : "Filtrar", null, false, false);
    filters.setTag("counter.movements.filter");
    filters.setOnClickListener(view -> openFilters());
    if (compactCounter) {
      // Small field + touch-safe dropdown on the tablet's own side.
      int height = colors.dp(38);
      GradientDrawable box = new GradientDrawable();
      AppPalette palette = AppPalette.of(dark);
      box.setColor(palette.card);
      box.setCornerRadius(colors.dp(9));
      box.setStroke(colors.dp(1), palette.edge);
      search.setBackground(box);
      search.setTextSize(13f);
      search.setPadding(colors.dp(10), 0, colors.dp(8), 0);
      filters.setTextSize(12f);
      filters.setMaxLines(2);
      filters.setPadding(colors.dp(4), 0, colors.dp(4), 0);
      // In compact mode the search field and the filter button split the row evenly at the same
      // 38dp height.
      tools.addView(search, new LinearLayout.LayoutParams(0, height, 1f));
      LinearLayout.LayoutParams filterWeight =
          new LinearLayout.LayoutParams(0, height, 1f);
      filterWeight.leftMargin = colors.dp(7);
      tools.addView(filters, filterWeight);
    } else {
      tools.addView(search, new LinearLayout.LayoutParams(0, colors.dp(44), 1f));
      tools.addView(filters);
    }
    panel.addView(tools);
    status = colors.text("", 13, colors.muted, false);
    status.setTag("counter.movements.status");
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    panel.addView(status);
    cards = column();
    cards.setTag("counter.movements.rows");
    panel.addView(cards);
    LinearLayout pages = new LinearLayout(activity);
    previous = colors.button("Anterior", null, false, false);
    previous.setTag("counter.movements.previous");
    next = colors.button("Siguiente", null, false, false);
    next.setTag("counter.movements.next");
    previous.setOnClickListener(
        view -> {
          // Loads the top of the stack with step -1, so the success path pops it. For example, on
          // page 3 with cursors ["", A], it loads A and leaves [""].
          if (!reading && !cursors.isEmpty()) load(cursors.get(cursors.size() - 1), -1);
        });
    next.setOnClickListener(
        view -> {
          // Step +1 makes the success path push the current cursor before moving on.
          if (!reading && !nextCursor.isEmpty()) load(nextCursor, 1);
        });
    pages.addView(previous, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    pages.addView(next, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    panel.addView(pages);
    // Starts with no cursors and no next cursor, so both paging buttons start disabled, and in
    // compact mode hidden.
    buttons();
    search.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

          @Override
          public void onTextChanged(CharSequence value, int start, int before, int count) {
            // Each change cancels the pending search and schedules it again. The search therefore
            // runs 220 ms after the last keystroke.
            handler.removeCallbacks(searchLater);
            handler.postDelayed(searchLater, 220);
          }

          @Override
          public void afterTextChanged(Editable value) {}
        });
  }

  View view() {
    return panel;
  }

  /**
   * Reloads the page on screen with step 0, which leaves the stack untouched. While a request is
   * in flight, it only marks the panel dirty.
   */
  void refresh() {
    if (!active()) return;
    if (reading) dirty = true;
    else load(before, 0);
  }

  /**
   * Stops the panel for good. active() turns false, the revision bump drops any reply in flight,
   * and a pending search is cancelled.
   */
  void close() {
    closed = true;
    revision++;
    handler.removeCallbacks(searchLater);
  }

  private boolean active() {
    return !closed && current.getAsBoolean();
  }

  /**
   * Also called by the filter dialog's Apply, so new filters take effect together with the current
   * field text.
   */
  private void applySearch() {
    query = search.getText().toString().trim();
    restart();
  }

  private void restart() {
    if (!active()) return;
    // Bumping the revision drops any reply in flight. Clearing reading lets refresh() load at once
    // instead of waiting for that reply.
    revision++;
    dirty = false;
    reading = false;
    cursors.clear();
    nextCursor = "";
    before = "";
    refresh();
  }

  private void load(String cursor, int step) {
    if (!active() || reading) return;
    reading = true;
    buttons();
    // The loading text appears only when no cards are shown, so existing cards stay visible while
    // the page changes.
    if (cards.getChildCount() == 0) {
      setStatus(compactCounter ? "Cargando…" : "Consultando movimientos…");
    }
    long requestRevision = ++revision;
    long[] range = range();
    String route =
        route(
            scope,
            clubId,
            cursor,
            query,
            DIRECTIONS[direction],
            ORDER[order],
            range[0],
            range[1],
            !compactCounter,
            compactCounter && "union".equals(scope));
    reader.read(
        route,
        (payload, error) -> {
          // A newer load, restart or close has raised the revision. This reply is dropped without
          // touching reading, which now belongs to that newer call.
          if (requestRevision != revision) return;
          reading = false;
          if (!active()) return;
          // A payload that fails movements() is handled as a failure even when there is no error
          // object.
          JSONArray rows = error == null ? movements(payload, scope, clubId) : null;
          if (rows == null) {
            // On 401 or 403, the rows and the paging state are wiped so nothing stays visible
            // after access is refused. Other errors keep the last page on screen.
            if (error != null && (error.status == 401 || error.status == 403)) {
              cards.removeAllViews();
              cursors.clear();
              nextCursor = "";
              before = "";
            }
            setStatus(error == null ? "No se pudo comprobar el historial." : error.getMessage());
          } else {
            // The stack changes only after a success, so a failed Next or Previous leaves paging
            // as it was. For example, going from page 1 (before "") to cursor A pushes "" and sets
            // before to A.
            if (step > 0) cursors.add(before);
            else if (step < 0) cursors.remove(cursors.size() - 1);
            before = cursor;
            nextCursor = payload.isNull("nextCursor") ? "" : payload.optString("nextCursor");
            // A next cursor equal to the current one is cleared, since Next would only reload the
            // same page.
            if (nextCursor.equals(before)) nextCursor = "";
            LinearLayout content = column();
            for (int index = 0; index < rows.length(); index++) {
              // Never null here, because movements() has already rejected any page with a
              // non-object row.
              JSONObject item = rows.optJSONObject(index);
              boolean summary = GAME_SUMMARY.equals(item.optString("kind"));
              if (compactCounter && summary) continue;
              content.addView(
                  compactCounter
                      ? ClubExchangeCard.counterMovement(activity, item, colors.ink)
                      : summary
                      ? ClubExchangeCard.gameSummary(activity, item)
                      : ClubExchangeCard.movement(activity, item),
                  new LinearLayout.LayoutParams(
                      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Counted after summaries are skipped. In compact mode, a page holding only summaries
            // therefore shows the empty message.
            boolean empty = content.getChildCount() == 0;
            // The new rows are built off-screen and passed to NativeRows.patch for cards. The flag
            // is true when system animations are turned off.
            NativeRows.patch(cards, content, !ValueAnimator.areAnimatorsEnabled());
            setStatus(
                empty
                    ? "Sin movimientos con estos filtros."
                    : compactCounter ? "" : "Página " + (cursors.size() + 1));
          }
          buttons();
          if (dirty) {
            dirty = false;
            refresh();
          }
        });
  }

  /**
   * A null value counts as empty, and empty text hides the status line so no blank gap remains.
   */
  private void setStatus(String value) {
    String text = value == null ? "" : value;
    status.setText(text);
    status.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
  }

  private void buttons() {
    previous.setEnabled(!reading && !cursors.isEmpty());
    next.setEnabled(!reading && !nextCursor.isEmpty());
    // Visibility is recomputed on each call, so the buttons appear as soon as a next cursor or a
    // stacked cursor exists.
    if (compactCounter) {
      // Compact counters only show paging once there is another page to walk.
      boolean paged = !cursors.isEmpty() || !nextCursor.isEmpty();
      previous.setVisibility(paged ? View.VISIBLE : View.GONE);
      next.setVisibility(paged ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Short labels for the narrow compact button. For example, date 3, direction 2 and order 0 give
   * "7 días, Enviados, Más reciente ▾".
   */
  private String filterLabel() {
    String[] dateShort = {"Todo", "Hoy", "Ayer", "7 días", "30 días"};
    String[] directionShort = {"Todos", "Recibidos", "Enviados", "Entre cuentas"};
    return dateShort[date]
        + ", "
        + directionShort[direction]
        + ", "
        + ORDER_NAMES[order]
        + " ▾";
  }

  /**
   * The spinners open on the current choices. Cancel changes nothing, and Apply stores the three
   * positions and restarts from the first page.
   */
  private void openFilters() {
    if (!active()) return;
    LinearLayout layout = column();
    layout.setPadding(colors.dp(16), 0, colors.dp(16), 0);
    Spinner dateSpinner = spinner(DATES, date);
    Spinner directionSpinner = spinner(DIRECTION_NAMES, direction);
    Spinner orderSpinner = spinner(ORDER_NAMES, order);
    layout.addView(dateSpinner);
    layout.addView(directionSpinner);
    layout.addView(orderSpinner);
    NativeActionSheet.showImmersive(
        new AlertDialog.Builder(activity, colors.alertTheme())
            .setTitle("Filtrar movimientos")
            .setView(layout)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton(
                "Aplicar",
                (dialog, which) -> {
                  date = dateSpinner.getSelectedItemPosition();
                  direction = directionSpinner.getSelectedItemPosition();
                  order = orderSpinner.getSelectedItemPosition();
                  // Only the compact button shows the filter state as its text. The accessibility
                  // description is updated in both modes.
                  if (compactCounter) filters.setText(filterLabel());
                  filters.setContentDescription(
                      "Filtrar movimientos · "
                          + DATES[date]
                          + " · "
                          + DIRECTION_NAMES[direction]);
                  // Cancels a pending debounced search so the same restart does not run twice.
                  handler.removeCallbacks(searchLater);
                  applySearch();
                })
            .create());
  }

  private Spinner spinner(String[] labels, int selected) {
    Spinner value = new Spinner(activity);
    ArrayAdapter<String> adapter =
        new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, labels);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    value.setAdapter(adapter);
    value.setSelection(selected);
    return value;
  }

  /**
   * Returns {from, to} in epoch milliseconds; 0 means that bound is not sent.
   */
  private long[] range() {
    if (date == 0) return new long[] {0, 0};
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    long startToday = calendar.getTimeInMillis();
    // Offsets per date index from local midnight. "Últimos 7 días" goes back 6 days so that today
    // counts as the seventh.
    calendar.add(Calendar.DATE, new int[] {0, 0, -1, -6, -29}[date]);
    // Only "Ayer" gets an upper bound: the last millisecond before today's midnight. Every other
    // choice has an open end.
    return new long[] {calendar.getTimeInMillis(), date == 2 ? startToday - 1 : 0L};
  }

  private LinearLayout column() {
    LinearLayout value = new LinearLayout(activity);
    value.setOrientation(LinearLayout.VERTICAL);
    return value;
  }

  /**
   * Union scope needs an empty club id, and club scope needs a uuid. Personal scope accepts
   * either, and a null club id always fails.
   */
  static boolean validScope(String scope, String clubId) {
    if (clubId == null) return false;
    if ("union".equals(scope)) return clubId.isEmpty();
    if ("club".equals(scope)) return ClubProfilePolicy.uuid(clubId);
    return "personal".equals(scope) && (clubId.isEmpty() || ClubProfilePolicy.uuid(clubId));
  }

  /**
   * Package-level form that always asks for game summaries and never sets unionOnly.
   */
  static String route(
      String scope,
      String clubId,
      String before,
      String query,
      String direction,
      String order,
      long from,
      long to) {
    return route(
        scope, clubId, before, query, direction, order, from, to, true, false);
  }

  private static String route(
      String scope,
      String clubId,
      String before,
      String query,
      String direction,
      String order,
      long from,
      long to,
      boolean summaries,
      boolean unionOnly) {
    // Throws instead of building a URL when any part is outside the accepted forms. The cursor may
    // be empty for the first page, but may hold at most 512 URL-safe characters.
    if (!validScope(scope, clubId)
        || !before.matches("[A-Za-z0-9_-]{0,512}")
        || !direction.matches("|in|out|transfer")
        || !order.matches("asc|desc")) {
      throw new IllegalArgumentException("Invalid history query");
    }
    // Uri.Builder encodes each value, so free search text goes out as a single q parameter.
    Uri.Builder builder =
        Uri.parse(ROUTE).buildUpon().appendQueryParameter("scope", scope)
            .appendQueryParameter("limit", Integer.toString(PAGE_SIZE))
            .appendQueryParameter("order", order);
    if (summaries) builder.appendQueryParameter("includeGameSummaries", "1");
    if (unionOnly) builder.appendQueryParameter("unionOnly", "1");
    // Optional parameters are left out when they are empty or not positive.
    if (!clubId.isEmpty()) builder.appendQueryParameter("clubId", clubId);
    if (!before.isEmpty()) builder.appendQueryParameter("before", before);
    String cleanQuery = query.trim();
    if (!cleanQuery.isEmpty()) builder.appendQueryParameter("q", cleanQuery);
    if (!direction.isEmpty()) builder.appendQueryParameter("direction", direction);
    if (from > 0) builder.appendQueryParameter("from", Long.toString(from));
    if (to > 0) builder.appendQueryParameter("to", Long.toString(to));
    return builder.build().toString();
  }

  /**
   * All or nothing: any invalid field anywhere returns null for the whole page, and no partial
   * list is given.
   */
  static JSONArray movements(JSONObject payload, String scope, String clubId) {
    // The reply must echo the requested scope and club, with a JSON null clubId when the club id
    // is empty. It must use denomination version 2 exactly, and its nextCursor key must be null or
    // a URL-safe string of 1 to 512 characters.
    if (payload == null
        || !validScope(scope, clubId)
        || !scope.equals(payload.opt("scope"))
        || !payload.has("clubId")
        || (clubId.isEmpty() ? !payload.isNull("clubId") : !clubId.equals(payload.opt("clubId")))
        || !TableManagementPolicy.integer(payload.opt("denominationVersion"), 2)
        || payload.optLong("denominationVersion") != 2
        || !payload.has("nextCursor")
        || !(payload.isNull("nextCursor")
            || (payload.opt("nextCursor") instanceof String
                && payload.optString("nextCursor").matches("[A-Za-z0-9_-]{1,512}")))) {
      return null;
    }
    JSONArray rows = payload.optJSONArray("movements");
    // A page larger than PAGE_SIZE is rejected, not cut down.
    if (rows == null || rows.length() > PAGE_SIZE) return null;
    HashSet<String> ids = new HashSet<>();
    for (int index = 0; index < rows.length(); index++) {
      JSONObject row = rows.optJSONObject(index);
      // HashSet.add returns false on a repeat, so a duplicate id anywhere in the page rejects it.
      if (row == null
          || !nonBlankText(row.opt("id"))
          || !ids.add(row.optString("id"))
          || !TableManagementPolicy.integer(row.opt("at"), 1)
          || !nonBlankText(row.opt("kind"))
          || !nonBlankText(row.opt("label"))
          || !validBalances(row.optJSONArray("balances"))) {
        return null;
      }
      // Summary rows are checked only for their own fields and skip the direction and amount
      // checks.
      if (GAME_SUMMARY.equals(row.optString("kind"))) {
        JSONObject summary = row.optJSONObject("summary");
        if (summary == null
            || !nonBlankText(summary.opt("game"))
            || !nonBlankText(summary.opt("result"))
            || (!summary.isNull("tableName") && !(summary.opt("tableName") instanceof String))) {
          return null;
        }
        continue;
      }
      if (!row.optString("direction").matches("in|out|transfer")
          || !(row.opt("from") instanceof String)
          || !(row.opt("to") instanceof String)) {
        return null;
      }
      // The amount must be above zero. debtApplied and netAmount, when present, must lie between
      // zero and the amount.
      BigDecimal amount = chips(row.opt("amount"));
      if (amount == null
          || amount.signum() <= 0
          || !optionalChips(row, "debtApplied", amount)
          || !optionalChips(row, "netAmount", amount)) {
        return null;
      }
    }
    return rows;
  }

  private static boolean nonBlankText(Object value) {
    return value instanceof String && !((String) value).trim().isEmpty();
  }

  /** Exact non-negative chip value, or null. */
  static BigDecimal chips(Object value) {
    return amount(value, false);
  }

  /**
   * Accepts only finite JSON numbers within ±(2^53 − 1), and non-negative ones unless
   * allowNegative is set. The BigDecimal is built from the number's string form, so 0.1 stays
   * exactly 0.1 instead of its binary double expansion.
   */
  static BigDecimal amount(Object value, boolean allowNegative) {
    if (!(value instanceof Number)) return null;
    double number = ((Number) value).doubleValue();
    if (!Double.isFinite(number)
        || (!allowNegative && number < 0)
        || Math.abs(number) > 9_007_199_254_740_991d) {
      return null;
    }
    return new BigDecimal(value.toString());
  }

  /**
   * Converts chips with the active rate. Non-MN codes are formatted in es-ES
   * and suffixed with the rate code.
   */
  static String money(BigDecimal chips) {
    ChipDisplay.Rate rate = ChipDisplay.currentRate();
    boolean nominal = "MN".equals(rate.code);
    // Keeps 12 decimals, HALF_UP. For example, 10 chips at denominator 1 and numerator 3 become
    // 3.333333333333 before formatting.
    BigDecimal displayed =
        chips.multiply(rate.denominator).divide(rate.numerator, 12, RoundingMode.HALF_UP);
    NumberFormat formatter =
        NumberFormat.getNumberInstance(nominal ? Locale.getDefault() : Locale.forLanguageTag("es-ES"));
    formatter.setMaximumFractionDigits(12);
    return formatter.format(displayed) + (nominal ? "" : " " + rate.code);
  }

  /**
   * Counter amount in the active rate. "MN" and "T" are truncated to whole
   * units; other codes round half-up with two decimals and carry the code.
   * Nominal amounts may be followed by "ficha"/"fichas".
   */
  static String counterMoney(BigDecimal chips, boolean pluralUnits) {
    ChipDisplay.Rate rate = ChipDisplay.currentRate();
    boolean nominal = "MN".equals(rate.code);
    boolean integral = nominal || "T".equals(rate.code);
    // Example: 7 chips at denominator 1 and numerator 2 give 3.5. Under "MN" or "T" this cuts down
    // to 3, and under any other code it becomes "3,50" plus the code. es-ES grouping turns 1234.5
    // into "1.234,50".
    BigDecimal value = chips.multiply(rate.denominator)
        .divide(rate.numerator, integral ? 0 : 2,
            integral ? RoundingMode.DOWN : RoundingMode.HALF_UP);
    String digits = new DecimalFormat(
        integral ? "#,##0" : "#,##0.00",
        DecimalFormatSymbols.getInstance(Locale.forLanguageTag("es-ES")))
        .format(value);
    if (!nominal) return digits + " " + rate.code;
    // Only a value exactly equal to 1 gets "ficha"; 0 and 2 get "fichas".
    return pluralUnits
        ? digits + (value.compareTo(BigDecimal.ONE) == 0 ? " ficha" : " fichas")
        : digits;
  }

  /**
   * Each entry needs a non-blank account, and before and after keys that are null or non-negative
   * chip values. Its change may be negative. An empty array passes.
   */
  private static boolean validBalances(JSONArray rows) {
    if (rows == null) return false;
    for (int index = 0; index < rows.length(); index++) {
      JSONObject row = rows.optJSONObject(index);
      if (row == null
          || !(row.opt("account") instanceof String)
          || row.optString("account").trim().isEmpty()
          || !row.has("before")
          || (!row.isNull("before") && chips(row.opt("before")) == null)
          || !row.has("after")
          || (!row.isNull("after") && chips(row.opt("after")) == null)
          || amount(row.opt("change"), true) == null) {
        return false;
      }
    }
    return true;
  }

  /**
   * An absent field passes. A present one must be non-negative and no larger than the amount, so
   * an amount of 50 accepts a netAmount of 50 but rejects 50.5.
   */
  private static boolean optionalChips(JSONObject row, String field, BigDecimal amount) {
    if (!row.has(field)) return true;
    BigDecimal value = chips(row.opt(field));
    return value != null && value.compareTo(amount) <= 0;
  }
}
