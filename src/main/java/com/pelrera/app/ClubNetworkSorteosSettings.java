/*
 * Shows a dialog where the club's share percentage can be viewed and changed, and keeps a change
 * request until the server confirms it. open builds the form and starts read, which loads any
 * stored intent through NativeApi and then fetches the current settings. write either resends that
 * stored intent or builds a new one stamped with the last seen version. Both server callbacks
 * first check, through showing, that the same dialog is still open and the activity is active.
 * They then update the shared fields (current, version, ready, pending), and paint recomputes
 * which controls are enabled from those fields.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

final class ClubNetworkSorteosSettings {
  static final String ROUTE = "/api/union/network/sorteos/settings";
  private static final String TAG = "club.network.sorteos.settings";

  private final Activity activity;
  private final ClubPanel.Palette colors;
  private final NativeApi api;
  private final String actor;
  private final BooleanSupplier active;

  /**
   * Non-null only while a dialog from open is up; the dismiss listener clears it, and callbacks
   * compare against it to drop late responses.
   */
  private AlertDialog dialog;
  private EditText input;
  private TextView saved;
  private TextView feedback;
  private Button reload;
  private Button save;

  /**
   * Last confirmed percentage and its version; version is -1 until a valid settings payload has
   * been read.
   */
  private BigDecimal current;
  private long version = -1;
  /**
   * Stored intent awaiting confirmation; while set, the input is locked and Guardar resends it
   * instead of building a new one.
   */
  private JSONObject pending;
  private boolean ready;
  private boolean loading;
  private boolean writing;
  /**
   * Set around programmatic setText so the text watcher does not clear feedback or repaint
   * mid-update.
   */
  private boolean settingText;

  ClubNetworkSorteosSettings(Activity activity, ClubPanel.Palette colors, NativeApi api, String actor, BooleanSupplier active) {
    this.activity = activity;
    this.colors = colors;
    this.api = api;
    this.actor = actor;
    this.active = active;
  }

  void open() {
    // Refuses a second dialog while one is already open.
    if (!active.getAsBoolean() || dialog != null) return;
    LinearLayout form = new LinearLayout(activity);
    form.setOrientation(LinearLayout.VERTICAL);
    form.setPadding(colors.dp(18), colors.dp(4), colors.dp(18), colors.dp(12));
    form.setFocusableInTouchMode(true);
    form.addView(colors.text("Porcentaje de lo apostado para el club de origen. Se abona en el cierre de medianoche.", 14, colors.ink, false));

    saved = colors.text("", 14, colors.accent, true);
    saved.setPadding(0, colors.dp(10), 0, 0);
    form.addView(saved);

    input = new EditText(activity);
    input.setTag("club.network.sorteos.settings.input");
    input.setContentDescription("Porcentaje de comisión del club");
    input.setHint("Porcentaje");
    input.setHintTextColor(colors.muted);
    input.setTextColor(colors.ink);
    input.setSingleLine(true);
    // Accepts both comma and dot as the decimal separator, and six characters cover the longest
    // form inputPercent accepts, such as "100,00".
    input.setKeyListener(DigitsKeyListener.getInstance("0123456789,."));
    input.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
    input.setMinimumHeight(colors.dp(48));
    form.addView(input);

    feedback = colors.text("", 13, colors.warn, true);
    feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    form.addView(feedback);

    reload = colors.button("Volver a consultar", null, false, false);
    reload.setTag("club.network.sorteos.settings.reload");
    reload.setOnClickListener(view -> read(false));
    form.addView(reload);

    AlertDialog created = new AlertDialog.Builder(activity, colors.alertTheme())
        .setTitle("Comisión para el club")
        .setView(form)
        .setNegativeButton("Cerrar", null)
        .setPositiveButton("Guardar", null)
        .create();
    dialog = created;
    // Clears the field only if it still points at this dialog, so a late dismiss of an older
    // dialog cannot orphan a newer one.
    created.setOnDismissListener(ignored -> {
      if (dialog == created) dialog = null;
    });
    NativeActionSheet.showImmersive(created);
    colors.skinAlert(created);
    created.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    // getButton returns the button only after the dialog is shown. Replacing its click listener
    // keeps the dialog open on tap, so write can report results inside it.
    save = created.getButton(DialogInterface.BUTTON_POSITIVE);
    save.setTag("club.network.sorteos.settings.save");
    save.setOnClickListener(view -> write());
    input.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
        if (settingText) return;
        // Once ready and with no stored intent, typing clears any stale message.
        if (ready && pending == null) showFeedback("");
        paint();
      }
      @Override public void afterTextChanged(Editable value) {}
    });
    form.requestFocus();
    // Per-open state is reset before the first read; pending is not reset here because read
    // reloads it.
    current = null;
    version = -1;
    loading = false;
    writing = false;
    ready = false;
    read(true);
  }

  void close() {
    if (dialog != null) dialog.dismiss();
  }

  private boolean showing(AlertDialog candidate) {
    return dialog != null && candidate == dialog && active.getAsBoolean();
  }

  private void read(boolean restore) {
    // The loading and writing flags keep only one server request in flight at a time.
    if (dialog == null || !active.getAsBoolean() || loading || writing) return;
    AlertDialog container = dialog;
    try {
      pending = api.pendingSorteosSettings(actor);
      // A stored intent that fails validIntent is handled like a failed load: not ready, no
      // message, and paint shows the reload button.
      if (pending != null && !validIntent(pending)) throw new JSONException("Invalid pending settings");
    } catch (Exception error) {
      pending = null;
      ready = false;
      showFeedback("");
      paint();
      return;
    }
    loading = true;
    ready = false;
    showFeedback("Consultando la comisión…");
    paint();
    api.clubNetworkSorteosSettings(actor, (payload, error) -> {
      if (!showing(container)) return;
      loading = false;
      // An authorization failure closes the dialog instead of showing a message.
      if (error != null && (error.status == 401 || error.status == 403)) { close(); return; }
      if (error == null && update(payload)) {
        // With a stored intent, the input shows its percentage so the user sees what Guardar will
        // resend. A plain refresh leaves the typed text and asks the user to check the current
        // value.
        if (pending != null) { setInput(percent(pending.opt("clubSharePercent"))); showFeedback(""); }
        else if (restore) { setInput(current); showFeedback(""); }
        else showFeedback("Revisa el porcentaje vigente antes de guardar.");
      } else showFeedback(error != null && error.status == 404
          ? "El ajuste aún no está disponible en este servidor."
          : "No se pudo verificar la comisión vigente.");
      paint();
    });
  }

  private void write() {
    if (dialog == null || !active.getAsBoolean() || writing || loading) return;
    JSONObject intent = pending;
    if (intent == null) {
      BigDecimal requested = inputPercent(input.getText().toString());
      // Does nothing before settings load or when the value equals current; for example, "10,00"
      // against 10 compares equal and nothing is sent.
      if (!ready || requested == null || requested.compareTo(current) == 0) return;
      try {
        intent = new JSONObject()
            .put("requestId", UUID.randomUUID().toString())
            .put("expectedVersion", version)
            .put("clubSharePercent", requested.doubleValue());
      } catch (JSONException error) {
        showFeedback("No se pudo preparar el cambio.");
        return;
      }
    }
    AlertDialog container = dialog;
    writing = true;
    showFeedback("Guardando la comisión…");
    paint();
    api.saveSorteosSettings(actor, intent, (payload, error) -> {
      if (!showing(container)) return;
      writing = false;
      if (error != null && (error.status == 401 || error.status == 403)) { close(); return; }
      try {
        // The stored intent is read again after every response, so pending reflects what NativeApi
        // kept after this save attempt.
        pending = api.pendingSorteosSettings(actor);
      } catch (Exception recoveryError) {
        ready = false;
        showFeedback("No se pudo comprobar el recibo.");
        paint();
        return;
      }
      if (error == null && update(payload)) {
        setInput(current);
        showFeedback("Comisión guardada.");
      } else if (NativeApi.quietConfirmation(error)) {
        showFeedback("");
        read(false);
        return;
      } else if (error != null && error.status == 409) {
        read(false);
        return;
      } else showFeedback(error == null ? "No se pudo comprobar el cambio." : error.getMessage());
      paint();
    });
  }

  private boolean update(JSONObject payload) {
    JSONObject settings = payload == null ? null : payload.optJSONObject("settings");
    BigDecimal nextPercent = settings == null ? null : percent(settings.opt("clubSharePercent"));
    long nextVersion = settings == null ? -1 : version(settings.opt("version"));
    if (nextPercent == null || nextVersion < 0) return false;
    current = nextPercent;
    version = nextVersion;
    ready = true;
    saved.setText("Vigente · " + display(nextPercent) + " %");
    return true;
  }

  private void setInput(BigDecimal value) {
    settingText = true;
    input.setText(display(value));
    input.setSelection(input.length());
    settingText = false;
  }

  private void showFeedback(String value) {
    feedback.setText(value);
    feedback.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
    // Only the success message uses the accent color; every other message is muted.
    feedback.setTextColor("Comisión guardada.".equals(value) ? colors.accent : colors.muted);
  }

  private void paint() {
    boolean busy = loading || writing;
    input.setEnabled(!busy && ready && pending == null);
    BigDecimal entered = inputPercent(input.getText().toString());
    // compareTo ignores scale, so 12.5 and 12.50 count as unchanged.
    boolean changed = ready && entered != null && entered.compareTo(current) != 0;
    save.setText("Guardar");
    save.setEnabled(!busy && (pending != null || changed));
    // The reload button appears only when idle, with no loaded settings and no stored intent.
    reload.setVisibility(!busy && !ready && pending == null ? View.VISIBLE : View.GONE);
  }

  private static String display(BigDecimal value) {
    // Example: 12.50 becomes "12,5" and 100 becomes "100", matching the comma format the input
    // accepts.
    return value.stripTrailingZeros().toPlainString().replace('.', ',');
  }

  static BigDecimal inputPercent(String value) {
    // Up to three integer digits and up to two decimals; "150" passes this pattern but percent
    // then rejects it as over 100.
    if (!value.matches("[0-9]{1,3}(?:[.,][0-9]{1,2})?")) return null;
    return percent(new BigDecimal(value.replace(',', '.')));
  }

  private static BigDecimal percent(Object value) {
    if (!(value instanceof Number)) return null;
    try {
      BigDecimal amount = new BigDecimal(value.toString()).stripTrailingZeros();
      // Accepts 0 to 100 with at most two decimals after trailing zeros are stripped; 12.345 is
      // rejected, while 12.50 becomes 12.5.
      return amount.signum() >= 0 && amount.compareTo(BigDecimal.valueOf(100)) <= 0 && amount.scale() <= 2
          ? amount
          : null;
    } catch (NumberFormatException ignored) {
      return null;
    }
  }

  private static long version(Object value) {
    if (!(value instanceof Number)) return -1;
    Number number = (Number) value;
    long candidate = number.longValue();
    // Accepts whole numbers from 0 to 2^53 − 1, the largest integer a double holds exactly. The
    // double comparison rejects fractions such as 3.5, whose longValue is 3.
    return candidate >= 0 && candidate <= 9007199254740991L
        && number.doubleValue() == (double) candidate ? candidate : -1;
  }

  static boolean validIntent(JSONObject value) {
    return ClubProfilePolicy.uuid(value.optString("requestId"))
        && version(value.opt("expectedVersion")) >= 0
        && percent(value.opt("clubSharePercent")) != null;
  }

  /**
   * A receipt matches when it carries the intent's requestId and the same percentage, and its
   * version is above the intent's expectedVersion. The current settings version must also be at
   * least the receipt's, and the current percentage must be valid. Example: expectedVersion 4,
   * receipt version 5, settings version 5 matches.
   */
  static boolean receiptMatches(JSONObject payload, JSONObject intent) {
    JSONObject receipt = payload == null ? null : payload.optJSONObject("receipt");
    JSONObject settings = payload == null ? null : payload.optJSONObject("settings");
    if (receipt == null || settings == null || !intent.optString("requestId").equals(receipt.opt("requestId"))) return false;
    BigDecimal requested = percent(intent.opt("clubSharePercent"));
    BigDecimal recorded = percent(receipt.opt("clubSharePercent"));
    long appliedVersion = version(receipt.opt("version"));
    long currentVersion = version(settings.opt("version"));
    return requested != null && requested.equals(recorded)
        && appliedVersion > version(intent.opt("expectedVersion"))
        && currentVersion >= appliedVersion
        && percent(settings.opt("clubSharePercent")) != null;
  }
}
