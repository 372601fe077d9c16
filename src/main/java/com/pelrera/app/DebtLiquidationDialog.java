/*
 * Runs a modal dialog that pays a player's debt from the player's balance, or a club debt from the
 * club's transferable chips. It first asks the server for a settle preview to learn the payable
 * maximum, then keeps the typed amount matched to a validated quote. It submits a liquidation only
 * while that quote still fits the amount. A stored pending intent for the same record takes
 * priority: it locks the amount and turns submit into a retry of that exact request. A generation
 * counter ties each async callback to the dialog that issued it, and paint() derives every control
 * state from the shared flags.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

final class DebtLiquidationDialog {
  private final Activity activity; private final boolean dark, clubDebt, principalContext;
  private final NativeApi api; private final String actor, club, player, name;
  private final BooleanSupplier current; private final Runnable changed;
  private final ClubPanel.Palette colors; private AlertDialog dialog;
  private EditText amount; private Button all, submit;
  private TextView preview, status; private DebtLiquidationPreview quote;
  /**
   * generation goes up on every open and dismiss, and callbacks compare it with the value they
   * captured, so responses for a closed or reopened dialog never touch the views. reading and
   * dirty allow one preview request at a time: edits made meanwhile set dirty and cause one
   * re-read. replacing mutes the text watcher during programmatic edits. storageReady stays false
   * until restorePending finishes without an exception.
   */
  private long maximum, generation; private boolean reading, dirty, sending, replacing,
      storageReady; private JSONObject pending;
  /**
   * Defaults principalContext and clubDebt to false.
   */
  DebtLiquidationDialog(Activity activity, boolean dark, NativeApi api, String actor,
      String club, String player, String name, BooleanSupplier current, Runnable changed) {
    this(activity, dark, api, actor, club, player, name, current, changed, false); }
  DebtLiquidationDialog(Activity activity, boolean dark, NativeApi api, String actor,
      String club, String player, String name, BooleanSupplier current, Runnable changed,
      boolean principalContext) {this(activity, dark, api, actor, club, player, name, current,
          changed, principalContext, false); }
  DebtLiquidationDialog(Activity activity, boolean dark, NativeApi api, String actor,
      String club, String player, String name, BooleanSupplier current, Runnable changed,
      boolean principalContext, boolean clubDebt) {
    this.principalContext = principalContext; this.clubDebt = clubDebt; this.activity = activity;
    this.dark = dark; this.api = api; this.actor = actor; this.club = club; this.player = player;
    this.name = name; this.current = current; this.changed = changed;
    colors = new ClubPanel.Palette(activity, dark); }
  /**
   * Does nothing while current reports false or a dialog is already open. It resets reading
   * because a request abandoned by an earlier dismissal may have left it set.
   */
  void open() { if (!current.getAsBoolean() || dialog != null) return; generation += 1;
    reading = false; dirty = false;
    LinearLayout body = new LinearLayout(activity); body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(colors.dp(18), colors.dp(7), colors.dp(18), colors.dp(9));
    body.addView(colors.text(name, 16, colors.ink, true));
    body.addView(colors.text(clubDebt ? "Paga total o parcialmente la deuda con las fichas para transferir del club." :
        "Paga total o parcialmente la deuda con el saldo disponible del jugador.", 13, colors.muted, false));
    amount = new EditText(activity); amount.setTag("club.debts.settle.amount");
    amount.setSingleLine(true); amount.setTextColor(colors.ink);
    amount.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
    amount.setRawInputType(InputType.TYPE_CLASS_NUMBER); ChipInput.bind(amount);
    amount.setContentDescription("Importe a liquidar · " + ChipInput.unit(amount));
    body.addView(colors.text("Importe · " + ChipInput.unit(amount), 13, colors.ink, true));
    body.addView(amount, new LinearLayout.LayoutParams(-1, colors.dp(48)));
    all = colors.button("Todo lo disponible", null, false, false);
    // Fills in the maximum from the last accepted server response; it does nothing until one
    // arrives with a positive maximum.
    all.setOnClickListener(ignored -> { if (maximum > 0) setAmount(maximum); }); body.addView(all);
    body.addView(preview = colors.text("", 14, colors.ink, false));
    body.addView(status = colors.text("Consultando deuda y saldo…", 13, colors.accent, false));
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    // The positive button gets a null listener here and its real one after show(), because
    // getButton returns it only once the dialog is shown. A click listener set directly on the
    // button keeps the dialog open while the payment is confirmed or fails.
    AlertDialog created = new AlertDialog.Builder(activity, colors.alertTheme())
        .setTitle("Pagar deuda con fichas").setView(body).setNegativeButton("Cancelar", null)
        .setPositiveButton("Liquidar deuda", null).create(); dialog = created;
    // Only the dialog that is still current clears the reference, and the generation bump makes
    // any callback still in flight return early.
    created.setOnDismissListener(ignored -> { if (dialog == created) { dialog = null; generation += 1; } });
    colors.skinAlert(created); created.show(); created.setCanceledOnTouchOutside(true);
    submit = created.getButton(DialogInterface.BUTTON_POSITIVE);
    submit.setTag("club.debts.settle.submit"); submit.setOnClickListener(ignored -> pay());
    // Typing invalidates the quote and asks for a new preview. Programmatic edits made under
    // replacing skip this, and their callers handle the re-read themselves.
    amount.addTextChangedListener(new TextWatcher() { @Override public void beforeTextChanged(
        CharSequence value, int start, int count, int after) {} @Override public void onTextChanged(
        CharSequence value, int start, int before, int count) { if (!replacing) { quote = null; read(false); } paint(); }
      @Override public void afterTextChanged(Editable value) {} });
    // restorePending runs before the first read, so a stored intent makes read() return without
    // asking the server. read(true) requests a 1-chip preview only to learn the maximum.
    restorePending(); read(true); paint(); }
  private boolean active() { return dialog != null && dialog.isShowing() && current.getAsBoolean(); }
  /**
   * Because the watcher is muted, this clears the quote and reads once explicitly after placing
   * the cursor at the end.
   */
  private void setAmount(long value) { replacing = true; amount.setText(ChipDisplay.input(ChipInput.rate(amount), value));
    amount.setSelection(amount.length()); replacing = false; quote = null; read(false); }
  private void read(boolean prefill) {
    // Example: if the user types 1, 2 and 3 while the preview for 1 is out, dirty is set, and one
    // read for 123 follows that response.
    if (!active() || pending != null) return; if (reading) { dirty = true; return; }
    // An empty or zero field reads as 0 and clears the quote without contacting the server.
    long requested = prefill ? 1 : ChipInput.read(amount, 0); if (requested < 1) { quote = null; paint(); return; }
    reading = true; dirty = false; long expected = generation;
    api.clubDebtLiquidation(actor, club, player, "settle", requested, principalContext, clubDebt, (response, error) -> {
      if (expected != generation) return; reading = false; if (!active()) return;
      try { if (error != null) throw error;
        if (!DebtMutationPolicy.liquidationScope(response, clubDebt)) throw new IllegalArgumentException("La categoría de deuda cambió");
        DebtLiquidationPreview loaded = DebtLiquidationPreview.read(response, club, player, "settle", requested);
        maximum = loaded.maximum;
        // Prefill trace: the request for 1 returns maximum 500 while the field is empty, so
        // setAmount(500) sends a second preview for 500, and that response becomes the quote.
        // reading is already false here, so the nested read is not held back.
        if (prefill && amount.length() == 0 && maximum > 0) { setAmount(maximum); }
        else if (prefill && maximum == 0) { quote = null; status.setText("No hay saldo disponible para liquidar esta deuda."); }
        else if (ChipInput.read(amount, 0) == requested) {
          quote = loaded; preview.setText(DebtPreviewText.quote(name, loaded, dark)); status.setText(maximum > 0 ?
              "Disponible para liquidar · " + ChipDisplay.amount(maximum) : "No hay saldo disponible para liquidar esta deuda."); } }
      catch (Exception invalid) { quote = null; status.setText(error == null ? "No se pudo comprobar la liquidación." : invalid.getMessage()); }
      paint(); if (dirty) { dirty = false; read(false); } }); }
  /**
   * Keeps the stored payload only if it is a liquidation for this club and player, in the same
   * debt scope, with a UUID requestId and digit-only expectedDebtUnits. Any mismatch leaves no
   * pending payment but marks storage usable. An exception leaves storageReady false, which
   * disables pay() and the submit button.
   */
  private void restorePending() { pending = null; storageReady = false; try { JSONObject stored = api.pendingIntent(actor); JSONObject value = stored == null ? null : stored.optJSONObject("payload");
      if (stored == null || !"/api/union/network/debts/liquidation".equals(stored.opt("route")) ||
          !DebtMutationPolicy.sameRecord(value, club, player) || !DebtMutationPolicy.liquidationScope(value, clubDebt) ||
          !ClubProfilePolicy.uuid(value.optString("requestId")) ||
          !value.optString("expectedDebtUnits").matches("[0-9]+")) { storageReady = true; return; }
      // The locked amount is shown under replacing, so the watcher does not request a preview for
      // it.
      pending = value; replacing = true; amount.setText(ChipDisplay.input(ChipInput.rate(amount), value.optLong("amount")));
      replacing = false; status.setText("Liquidación pendiente. Confirma el mismo pago.");
      storageReady = true; } catch (Exception ignored) { status.setText("No se pudo comprobar el pago anterior. Vuelve a abrir esta pantalla."); } }
  private void pay() { if (!active() || sending || !storageReady) return; boolean retry = pending != null;
    // A new payment needs a quote for exactly the typed amount, within its maximum, and no other
    // pending intent for the actor; otherwise the click is ignored.
    long valueAmount = ChipInput.read(amount, 0); if (!retry && (quote == null || valueAmount != quote.amount || valueAmount > quote.maximum || api.hasPending(actor))) return;
    // expectedDebtUnits carries the quote's exact outstanding debt, tying the mutation to the debt
    // the preview saw. debtKind is added only for club debt, which is the shape liquidationScope
    // expects.
    JSONObject intent = null; if (!retry) try { intent = new JSONObject().put("clubId", club).put("debtorUserId", player).put("amount", valueAmount).put("expectedDebtUnits", quote.outstandingUnits).put("denominationVersion", 2); if (clubDebt) intent.put("debtKind", "club"); } catch (JSONException ruins) { return; }
    sending = true; status.setText("Confirmando liquidación…"); paint(); long expected = generation;
    // restorePending reloads storage first, so a failed mutation that left a stored intent puts
    // the dialog in retry mode. On success the owner is notified and the dialog closes. On failure
    // a fresh preview is requested only when nothing is pending.
    NativeApi.Callback callback = (response, error) -> { sending = false; if (expected != generation || !active()) return;
      restorePending(); if (error == null) { changed.run(); dialog.dismiss(); return; } status.setText(error.getMessage()); quote = null; paint(); if (pending == null) read(false); };
    // A retry resends the stored requestId. If retryDebtMutation returns false, the callback gets
    // a synthetic error with code 0, so sending resets and the message shows. A retry never falls
    // through to the new-mutation calls below.
    if (retry ? !api.retryDebtMutation(actor, DebtMutationPolicy.LIQUIDATION, pending.optString("requestId"), callback) : false) { callback.done(null, new NativeApi.ApiError(0, "No se encontró el pago original.", null)); return; }
    if (!retry && principalContext) api.mutatePrincipalDebt(actor, DebtMutationPolicy.LIQUIDATION, intent, callback);
    else if (!retry) api.mutate(actor, DebtMutationPolicy.LIQUIDATION, intent, callback); }
  /**
   * submit is null until open() builds the views, so earlier calls do nothing. The amount field
   * and the all button stay locked while sending or while a payment is pending.
   */
  private void paint() { if (submit == null) return; amount.setEnabled(!sending && pending == null);
    all.setEnabled(!sending && pending == null && maximum > 0);
    submit.setText(sending ? "Confirmando…" : pending != null ? "Confirmar el mismo pago" : "Liquidar deuda");
    // Mirrors the guards in pay(), so an enabled button means a click will be acted on.
    submit.setEnabled(active() && !sending && storageReady && (pending != null || (quote != null &&
        quote.amount == ChipInput.read(amount, 0) && quote.amount <= quote.maximum && !api.hasPending(actor)))); }
  /**
   * The dismiss listener then clears the reference and bumps generation.
   */
  void close() { if (dialog != null) dialog.dismiss(); }
  /**
   * Re-quotes only when no pending intent locks the dialog, and prefills the maximum again only
   * when the field is empty.
   */
  void refresh() { if (active() && pending == null) read(amount.length() == 0); } }
