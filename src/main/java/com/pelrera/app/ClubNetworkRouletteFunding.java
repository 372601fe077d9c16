/*
 * Shows a panel for moving chips between the "Para jugar" balance and the Ruleta fund, using an
 * amount dialog followed by a confirmation dialog. bind turns settings into a Bankroll snapshot
 * and asks the API for any pending intent. paint then sets visibility and enablement from the
 * shared fields: enabled, sending, bankroll, pending and the two dialog references. amount builds
 * a JSON intent with the bankroll version it saw and a fresh request id, confirm shows it at the
 * current rate, and submit sends it. The save result either rebinds the panel, triggers a refresh,
 * or leaves the intent pending for the recover button.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class ClubNetworkRouletteFunding {
  static final String ROUTE = "/api/union/network/roulette-funding";
  private static final String TAG = "club.network.roulette.funding";
  /**
   * 2^53 - 1, the largest integer a JavaScript number holds exactly; entered amounts above it are
   * rejected.
   */
  private static final long MAX_SAFE_INTEGER = 9_007_199_254_740_991L;
  private final Activity activity;
  private final ClubPanel.Palette colors;
  private final NativeApi api;
  private final String actor;
  private final BooleanSupplier active;
  private final Runnable refresh;
  private final Consumer<String> feedback;
  private final LinearLayout panel;
  private final TextView balances;
  private final Button fund;
  private final Button withdraw;
  private final Button recover;
  /**
   * Set only through controlsEnabled; it is one of the conditions usable() requires.
   */
  private boolean enabled;
  /**
   * True from submit until the save callback runs, so no second intent can be sent meanwhile.
   */
  private boolean sending;
  private Bankroll bankroll;
  /**
   * Server-side intent awaiting confirmation; while it is non-null, only the recover button is
   * shown.
   */
  private JSONObject pending;
  /**
   * Each dialog field is non-null while its dialog is open; paint and amount use them to allow
   * only one flow at a time.
   */
  private AlertDialog amountDialog;
  private AlertDialog confirmDialog;

  ClubNetworkRouletteFunding(Activity activity, ClubPanel.Palette colors, NativeApi api,
      String actor, BooleanSupplier active, Runnable refresh, Consumer<String> feedback) {
    this.activity = activity;
    this.colors = colors;
    this.api = api;
    this.actor = actor;
    this.active = active;
    this.refresh = refresh;
    this.feedback = feedback;
    panel = new LinearLayout(activity);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setTag(TAG);
    panel.setVisibility(View.GONE);
    balances = colors.text("", 14, colors.ink, true);
    balances.setPadding(0, colors.dp(10), 0, colors.dp(4));
    balances.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    panel.addView(balances);
    LinearLayout buttons = new LinearLayout(activity);
    fund = colors.button("Añadir fondo", null, false, false);
    fund.setOnClickListener(v -> amount("fund"));
    buttons.addView(fund, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    withdraw = colors.button("Retirar fondo", null, false, false);
    withdraw.setOnClickListener(v -> amount("withdraw"));
    LinearLayout.LayoutParams right =
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    right.setMarginStart(colors.dp(6));
    buttons.addView(withdraw, right);
    panel.addView(buttons);
    recover = colors.button("Confirmar movimiento pendiente", null, false, false);
    recover.setVisibility(View.GONE);
    // Recovery re-confirms the stored intent with its original requestId instead of building a new
    // one.
    recover.setOnClickListener(v -> {
      if (usable() && pending != null) confirm(pending);
    });
    panel.addView(recover);
  }

  View view() {
    return panel;
  }

  /**
   * refreshPending runs before paint because a failed or malformed pending check clears bankroll,
   * and paint then hides the panel even though the balance text was already set.
   */
  void bind(JSONObject settings) {
    bankroll = Bankroll.from(settings);
    if (bankroll == null) {
      enabled = false;
      paint();
      return;
    }
    balances.setText("Fondo disponible · " + ChipDisplay.amount(bankroll.available)
        + "\nReservado · " + ChipDisplay.amount(bankroll.reserved));
    refreshPending();
    paint();
  }

  void controlsEnabled(boolean value) {
    enabled = value;
    paint();
  }

  /**
   * Fields are nulled here directly; each dismiss listener clears a field only if it still points
   * at that listener's own dialog.
   */
  void close() {
    if (confirmDialog != null) confirmDialog.dismiss();
    if (amountDialog != null) amountDialog.dismiss();
    confirmDialog = amountDialog = null;
  }

  private void refreshPending() {
    try {
      pending = api.pendingRouletteFunding(actor);
      // A pending object that fails validIntent is treated like a failed lookup.
      if (pending != null && !validIntent(pending)) throw new IllegalStateException("bad pending");
    } catch (Exception e) {
      bankroll = null;
      pending = null;
      feedback.accept("No se pudo comprobar el movimiento de Ruleta pendiente.");
    }
  }

  /**
   * Intents always carry denominationVersion 2, so the panel is usable only while the current rate
   * uses money version 2.
   */
  private boolean usable() {
    return active.getAsBoolean() && enabled && !sending && bankroll != null
        && ChipDisplay.currentRate().moneyVersion == 2;
  }

  private void paint() {
    panel.setVisibility(bankroll == null ? View.GONE : View.VISIBLE);
    boolean ready = usable() && confirmDialog == null && amountDialog == null;
    fund.setVisibility(pending == null ? View.VISIBLE : View.GONE);
    withdraw.setVisibility(pending == null ? View.VISIBLE : View.GONE);
    recover.setVisibility(pending == null ? View.GONE : View.VISIBLE);
    fund.setEnabled(ready);
    // When bankroll is null, ready is already false and && short-circuits, so bankroll.available
    // is never read; with 0 available, withdraw stays disabled.
    withdraw.setEnabled(ready && bankroll.available > 0);
    recover.setEnabled(ready);
  }

  private void amount(String type) {
    if (!usable() || pending != null || amountDialog != null || confirmDialog != null) return;
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(colors.dp(18), 0, colors.dp(18), colors.dp(10));
    EditText input = new EditText(activity);
    input.setSingleLine(true);
    input.setTextColor(colors.ink);
    input.setTextSize(17);
    input.setTag(TAG + ".amount");
    ChipInput.bind(input);
    input.setHint("Importe en " + ChipInput.unit(input));
    input.setContentDescription(input.getHint());
    content.addView(input);
    String title = "fund".equals(type) ? "Añadir fondo a Ruleta" : "Retirar fondo de Ruleta";
    // Array holder so the listeners can compare their own dialog with the current field after
    // close() or a newer dialog replaces it.
    final AlertDialog[] slot = new AlertDialog[1];
    AlertDialog dialog = new AlertDialog.Builder(activity, colors.alertTheme())
        .setTitle(title).setView(content)
        .setNegativeButton("Cancelar", null).setPositiveButton("Continuar", null).create();
    amountDialog = dialog;
    slot[0] = dialog;
    dialog.setOnDismissListener(d -> {
      if (slot[0] == amountDialog) amountDialog = null;
      paint();
    });
    NativeActionSheet.showImmersive(dialog);
    colors.skinAlert(dialog);
    dialog.getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    // Replacing the positive button's click listener keeps the dialog open when validation fails.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      if (!usable() || slot[0] != amountDialog || pending != null) return;
      // The rate bound into the input must still match the current one, otherwise the typed amount
      // would convert at a stale rate.
      if (!ChipDisplay.currentRate().equals(ChipInput.rate(input))) {
        input.setError("Cambió la moneda o su tasa. Abre de nuevo el movimiento.");
        return;
      }
      long units = ChipInput.read(input, 0);
      if (units <= 0 || units > MAX_SAFE_INTEGER) {
        input.setError("Escribe un importe válido.");
        return;
      }
      // Example: with 300 available, a withdrawal of 500 units stops here; deposits are not capped
      // by the bankroll.
      if ("withdraw".equals(type) && units > bankroll.available) {
        input.setError("El importe supera el fondo disponible.");
        return;
      }
      try {
        // expectedVersion records the bankroll version this amount was based on; the amount dialog
        // stays open behind the confirmation.
        confirm(new JSONObject().put("type", type).put("units", units)
            .put("expectedVersion", bankroll.version)
            .put("requestId", UUID.randomUUID().toString())
            .put("denominationVersion", 2));
      } catch (JSONException e) {
        input.setError("No se pudo preparar el importe.");
      }
    });
    paint();
  }

  /**
   * The rate is captured when the dialog opens and checked again on click, so a confirmation shown
   * at one rate is never sent after the rate changes.
   */
  private void confirm(JSONObject intent) {
    if (!usable() || confirmDialog != null || !validIntent(intent)) return;
    boolean withdraw = "withdraw".equals(intent.opt("type"));
    long units = intent.optLong("units");
    ChipDisplay.Rate rate = ChipDisplay.currentRate();
    String amount = confirmationAmount(rate, units);
    String title = withdraw ? "Confirmar retiro" : "Confirmar entrada de fondos";
    String message = (withdraw ? "De Ruleta a Para jugar · " : "De Para jugar a Ruleta · ") + amount;
    final AlertDialog[] slot = new AlertDialog[1];
    AlertDialog dialog = new AlertDialog.Builder(activity, colors.alertTheme())
        .setTitle(title).setMessage(message)
        .setNegativeButton("Cancelar", null).setPositiveButton("Confirmar", null).create();
    confirmDialog = dialog;
    slot[0] = dialog;
    dialog.setOnDismissListener(d -> {
      if (slot[0] == confirmDialog) confirmDialog = null;
      paint();
    });
    NativeActionSheet.showImmersive(dialog);
    colors.skinAlert(dialog);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      if (!usable() || slot[0] != confirmDialog) return;
      if (!rate.equals(ChipDisplay.currentRate())) {
        dialog.dismiss();
        feedback.accept(
            "Cambió la moneda o su tasa. Revisa el importe y vuelve a confirmar.");
        return;
      }
      dialog.dismiss();
      submit(intent);
    });
  }

  /**
   * Uses the exact entry text only when converting it back yields the same units. Otherwise, or
   * when conversion throws, it falls back to the formatted amount plus the raw unit count. Code
   * "MN" is labelled "fichas".
   */
  private static String confirmationAmount(ChipDisplay.Rate rate, long units) {
    try {
      String maximum = ChipDisplay.maximumInput(rate, units);
      if (ChipDisplay.chips(rate, ChipDisplay.entered(maximum)) == units) {
        return maximum + " "
            + ("MN".equals(rate.code) ? "fichas" : rate.code);
      }
    } catch (ArithmeticException | NumberFormatException ignored) {
    }
    return ChipDisplay.amount(rate, units) + " (" + units + " unidades oficiales)";
  }

  private void submit(JSONObject intent) {
    if (!usable()) return;
    sending = true;
    // Captured before sending so the same Continue button can be re-enabled in the callback even
    // if the dialog field changes meanwhile.
    Button slot = amountDialog == null ? null : amountDialog.getButton(AlertDialog.BUTTON_POSITIVE);
    if (slot != null) slot.setEnabled(false);
    paint();
    feedback.accept("Confirmando movimiento de Ruleta…");
    api.saveRouletteFunding(actor, intent, (balance, error) -> {
      // Cleared before the active check so a later reactivation is not left blocked by a stale
      // sending flag.
      sending = false;
      if (!active.getAsBoolean()) return;
      if (slot != null) slot.setEnabled(true);
      // Access errors close both dialogs and rebind with no settings.
      if (error != null && (error.status == 401 || error.status == 403)) {
        close();
        bind(null);
        feedback.accept("Tu acceso al fondo de Ruleta cambió.");
      } else if (error == null && Bankroll.from(balance) != null) {
        close();
        bind(balance);
        feedback.accept("Movimiento de Ruleta confirmado.");
      } else {
        // The pending state is reloaded; if the server still holds the intent, the amount dialog
        // is closed so the recover button becomes the only path forward.
        refreshPending();
        if (pending != null && amountDialog != null) amountDialog.dismiss();
        if (stale(error)) {
          refresh.run();
          feedback.accept("El fondo cambió. Revisa el saldo antes de volver a confirmar.");
        } else {
          // Only definitive rejections show the server's message; any other failure gets a generic
          // text, and a still-pending intent overrides both.
          String message = definitiveRejection(error)
              ? error.getMessage() : "No se pudo confirmar el movimiento.";
          feedback.accept(pending == null ? message
              : "El movimiento sigue pendiente. Confírmalo de nuevo para recuperar el recibo.");
        }
      }
      paint();
    });
  }

  /**
   * Requires type fund or withdraw, a requestId that passes ClubProfilePolicy.uuid, and
   * denominationVersion equal to 2. units and expectedVersion must give non-null results from
   * ClubNetworkRouletteSettings.integer with bounds 1 and 0.
   */
  static boolean validIntent(JSONObject intent) {
    return intent != null
        && ("fund".equals(intent.opt("type")) || "withdraw".equals(intent.opt("type")))
        && ClubProfilePolicy.uuid(intent.optString("requestId"))
        && Long.valueOf(2L).equals(ClubNetworkRouletteSettings.integer(
            intent.opt("denominationVersion"), 0L))
        && ClubNetworkRouletteSettings.integer(intent.opt("units"), 1L) != null
        && ClubNetworkRouletteSettings.integer(intent.opt("expectedVersion"), 0L) != null;
  }

  /**
   * The receipt must echo the intent's requestId, type and units, and its version must be one
   * above expectedVersion. Example: expectedVersion 7 needs receipt version 8 and a bankroll
   * version of at least 8.
   */
  static boolean receiptMatches(JSONObject balance, JSONObject intent) {
    Bankroll bankroll = Bankroll.from(balance);
    if (bankroll == null || !validIntent(intent)) return false;
    JSONObject receipt = balance.optJSONObject("receipt");
    if (receipt == null) return false;
    Long version = ClubNetworkRouletteSettings.integer(receipt.opt("version"), 1L);
    Long units = ClubNetworkRouletteSettings.integer(receipt.opt("units"), 1L);
    return intent.optString("requestId").equals(receipt.opt("requestId"))
        && intent.optString("type").equals(receipt.opt("type"))
        && units != null && units == intent.optLong("units")
        && version != null && version == intent.optLong("expectedVersion") + 1L
        && bankroll.version >= version;
  }

  private static boolean stale(NativeApi.ApiError error) {
    return error != null && error.status == 409 && error.data != null
        && "ROULETTE_FUNDING_STALE".equals(error.data.optString("code"));
  }

  /**
   * Needs a response body with a code; && binds tighter than ||, so each code is paired with its
   * own status. A stale conflict also counts as definitive.
   */
  static boolean definitiveRejection(NativeApi.ApiError error) {
    if (error == null || error.data == null) return false;
    String code = error.data.optString("code");
    return stale(error)
        || error.status == 400 && "ROULETTE_FUNDING_INVALID".equals(code)
        || error.status == 409 && ("ROULETTE_REQUEST_REUSED".equals(code)
            || "ROULETTE_BANK_WALLET_CHANGED".equals(code)
            || "ROULETTE_NOT_ENOUGH_CHIPS".equals(code)
            || "ROULETTE_WITHDRAW_RESERVED".equals(code));
  }

  /**
   * Immutable snapshot of the bankroll's available units, reserved units and version, taken from
   * one settings object.
   */
  private static final class Bankroll {
    final long available, reserved, version;

    Bankroll(long available, long reserved, long version) {
      this.available = available;
      this.reserved = reserved;
      this.version = version;
    }

    /**
     * Returns null unless settings pass officialProjection and all three fields parse, so a single
     * bad field hides the whole panel.
     */
    static Bankroll from(JSONObject settings) {
      if (!ClubNetworkRouletteSettings.officialProjection(settings)) return null;
      Long available = ClubNetworkRouletteSettings.integer(
          settings.opt("bankrollUnits"), 0L);
      Long reserved = ClubNetworkRouletteSettings.integer(
          settings.opt("bankrollReservedUnits"), 0L);
      Long version = ClubNetworkRouletteSettings.integer(
          settings.opt("bankrollVersion"), 0L);
      if (available == null || reserved == null || version == null) return null;
      return new Bankroll(available, reserved, version);
    }
  }
}
