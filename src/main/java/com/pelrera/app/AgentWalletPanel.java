/*
 * Shows a user's play and transfer chip balances in an Android panel, moves chips between them,
 * and recovers a pending move. refresh fetches wallets through NativeApi, apply checks the JSON
 * and stores it, and paint redraws labels, buttons and the retry control from the stored wallets
 * plus the API's pending intent. move opens an amount dialog whose confirmation calls send, which
 * posts or retries and then refreshes. The loading, queued, sending and editorOpen flags keep a
 * refresh from overlapping a load or a send and replay one that arrives meanwhile. A principal
 * variant shows an earnings account with its own route, checks and labels, and SeatFunding tops up
 * the play balance before taking a seat.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class AgentWalletPanel {
  private final Activity activity;
  private final NativeApi api;
  private final String actor;
  private final String clubId;
  /**
   * Checked before each action and again inside each callback, so a response that arrives after
   * the panel stops being current is dropped.
   */
  private final BooleanSupplier current;
  private final Runnable updated;
  private final Consumer<Boolean> visibility;
  private final LinearLayout view;
  private final TextView play;
  private final TextView transfer;
  private final TextView status;
  private final LinearLayout controls;
  private final Button toPlay;
  private final Button toTransfer;
  private final Button retry;
  /**
   * Last accepted wallet object; null while unknown, after a 401/403, or when it belongs to
   * another club. paint, move and availableMaximum all read from it.
   */
  private JSONObject wallets;
  private boolean loading;
  /**
   * Set when refresh is called during a load or a send; the load callback consumes it and runs a
   * single follow-up refresh.
   */
  private boolean queued;
  private boolean sending;
  private final boolean principalAccount;
  private final AppPalette palette;
  private boolean editorOpen;
  /**
   * Marks that an unlimited-transfer wallet arrived while a send or the editor was open, so the
   * discovery hook is retried on the refresh that follows the dialog closing.
   */
  private boolean pendingPrincipalDiscovery;
  /**
   * Optional hook; when it returns true, apply stops without storing the wallet.
   */
  private BooleanSupplier initialPrincipalDiscovery;

  /**
   * Must be set before the first refresh for apply to consult it.
   */
  void initialPrincipalDiscovery(BooleanSupplier discovery) {
    initialPrincipalDiscovery = discovery;
  }

  AgentWalletPanel(
      Activity activity,
      NativeApi api,
      String actor,
      BooleanSupplier current,
      Runnable updated,
      Consumer<Boolean> visibility) {
    // With a null clubId, walletMatchesClub accepts a wallet from any club.
    this(activity, api, actor, null, current, updated, visibility);
  }

  AgentWalletPanel(
      Activity activity,
      NativeApi api,
      String actor,
      String clubId,
      BooleanSupplier current,
      Runnable updated,
      Consumer<Boolean> visibility) {
    // Agent panels use fixed colours in label and button, so the darkMode value passed here does
    // not change their look.
    this(activity, api, actor, clubId, current, updated, visibility, false, true);
  }

  static AgentWalletPanel principal(
      Activity activity,
      NativeApi api,
      String actor,
      boolean darkMode,
      BooleanSupplier current,
      Runnable updated,
      Consumer<Boolean> visibility) {
    return new AgentWalletPanel(activity, api, actor, null, current, updated, visibility, true, darkMode);
  }

  static AgentWalletPanel principal(
      Activity activity,
      NativeApi api,
      String actor,
      String clubId,
      boolean darkMode,
      BooleanSupplier current,
      Runnable updated,
      Consumer<Boolean> visibility) {
    // A principal panel scoped to a club requires an id accepted by ClubProfilePolicy.uuid.
    if (!ClubProfilePolicy.uuid(clubId)) throw new IllegalArgumentException("Expected confirmed principal club");
  return new AgentWalletPanel(activity, api, actor, clubId, current, updated, visibility, true, darkMode);
  }

  private AgentWalletPanel(
      Activity activity,
      NativeApi api,
      String actor,
      String clubId,
      BooleanSupplier current,
      Runnable updated,
      Consumer<Boolean> visibility,
      boolean principalAccount,
      boolean darkMode) {
    // principalAccount and palette are assigned first because label() and button(), called below,
    // read both to pick colours.
    this.principalAccount = principalAccount;
    palette = AppPalette.of(darkMode);
    this.activity = activity;
    this.api = api;
    this.actor = actor;
    this.clubId = clubId;
    this.current = current;
    this.updated = updated;
    this.visibility = visibility;
    view = new LinearLayout(activity);
    view.setOrientation(LinearLayout.VERTICAL);
    play = label();
    transfer = label();
    status = label();
    view.addView(play);
    view.addView(transfer);
    controls = new LinearLayout(activity);
    controls.setBaselineAligned(false);
    view.addView(controls);
    toPlay = button("Pasar a juego", () -> move("to-play"));
    toTransfer = button("Pasar a transferencias", () -> move("to-transfer"));
    for (Button button : new Button[] {toPlay, toTransfer}) {
      LinearLayout.LayoutParams buttonParams =
          new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
      buttonParams.setMargins(dp(2), dp(2), dp(2), dp(2));
      controls.addView(button, buttonParams);
    }
    // A null body tells send to retry the stored pending intent instead of posting a new move.
    retry = button("Comprobar movimiento pendiente", () -> send(null));
    // Balances and controls stay hidden until paint has a wallet; an agent panel is hidden
    // entirely until then.
    controls.setVisibility(View.GONE);
    retry.setVisibility(View.GONE);
    view.addView(retry);
    view.addView(status);
    status.setVisibility(View.GONE);
    view.setVisibility(principalAccount ? View.VISIBLE : View.GONE);
    // apply clears this text once a valid principal wallet arrives, by comparing the status
    // against this exact string.
    if (principalAccount) message("Consultando la cuenta que recibe las ganancias…");
  }

  View view() {
    return view;
  }

  /**
   * Returns true only when the discovery object advertises exactly this path and this account
   * header; a null document or missing entry gives false.
   */
  static boolean supported(JSONObject discovery) {
    JSONObject wallet = discovery == null ? null : discovery.optJSONObject("agentGameWallets");
    return wallet != null
        && "/api/game/agent-wallets".equals(wallet.optString("path"))
        && "X-Trio-Account".equals(wallet.optString("accountHeader"));
  }

  /**
   * Each balance must be accepted by TableManagementPolicy.integer with 0L, and both flags must be
   * real Booleans, so a string "true" fails.
   */
  static boolean validWallets(JSONObject candidate) {
    return candidate != null
        && TableManagementPolicy.integer(candidate.opt("playAvailable"), 0L)
        && TableManagementPolicy.integer(candidate.opt("transferAvailable"), 0L)
        && TableManagementPolicy.integer(candidate.opt("playSeated"), 0L)
        && candidate.opt("canMoveToPlay") instanceof Boolean
        && candidate.opt("canMoveToTransfer") instanceof Boolean;
  }

  void refresh() {
    // Trace: a call during a load sets queued; the callback clears loading, reads and clears
    // queued, and if still current calls refresh once more.
    if (!current.getAsBoolean()) return;
    if (loading || sending) {
      queued = true;
      return;
    }
    loading = true;
    NativeApi.Callback callback =
        (response, error) -> {
          loading = false;
          boolean again = queued;
          queued = false;
          if (!current.getAsBoolean()) return;
          if (error == null) apply(response);
          else if (error.status == 403 || error.status == 401) {
            wallets = null;
            differentClub = false;
            paint();
          }
          else if (wallets != null || principalAccount) message(error.getMessage());
          // For the principal panel this replaces whatever status paint wrote in the 401/403
          // branch.
          if (principalAccount && error != null && (error.status == 401 || error.status == 403)) {
            message("Esta cuenta de ganancias ya no está disponible para tu usuario.");
          }
          if (again) refresh();
        };
    if (principalAccount) this.api.principalEarningsWallet(actor, callback);
    else this.api.agentWallets(actor, callback);
  }

  private void apply(JSONObject response) {
    // A response without a "wallets" key is ignored; an explicit null is accepted and hides the
    // balances, while an invalid object leaves the previous state untouched.
    if (response == null || !response.has("wallets")) return;
    JSONObject next = response.optJSONObject("wallets");
    if (validWallets(next) || response.isNull("wallets")) {
      // A principal wallet must also pass PrincipalEarningsWalletPolicy.valid and carry
      // denominationVersion 2; otherwise only a message is shown and earlier wallets stay.
      if (principalAccount && next != null
          && (!PrincipalEarningsWalletPolicy.valid(next, actor)
              || response.optInt("denominationVersion") != 2)) {
        message("No se pudo comprobar la cuenta de ganancias.");
        return;
      }
      if (!principalAccount && next != null && PrincipalClubView.unlimitedTransfer(next, clubId)
          && initialPrincipalDiscovery != null) {
        // While a send or the editor is open the hook is deferred; otherwise a true result stops
        // here, and a false one falls through to normal storage.
        if (sending || editorOpen) pendingPrincipalDiscovery = true;
        else if (initialPrincipalDiscovery.getAsBoolean()) {
          pendingPrincipalDiscovery = false;
          return;
        }
      }
      // The wallet belongs to another club than the one this panel was opened for.
      boolean foreignPrincipal = next != null
          && (!walletMatchesClub(next, clubId)
              || (principalAccount
                  && (wallets != null
                      ? !wallets.optString("clubId").equals(next.optString("clubId"))
                      : clubId == null && differentClub)));
      // The message changes only when the flag flips; flipping back to matching clears the status.
      if (foreignPrincipal != differentClub) {
        message(
            foreignPrincipal
                ? "El club seleccionado cambió. Vuelve a abrir este club para mover fichas."
                : "");
      }
      differentClub = foreignPrincipal;
      wallets = foreignPrincipal ? null : next;
      if (principalAccount && !foreignPrincipal && wallets != null
          && "Consultando la cuenta que recibe las ganancias…".contentEquals(status.getText())) {
        message("");
      }
      paint();
    }
  }

  private boolean differentClub;

  private static boolean walletMatchesClub(JSONObject response, String requestedClubId) {
    // A null requested id matches any wallet; otherwise the wallet's clubId must be a String equal
    // to it.
    return requestedClubId == null || requestedClubId.equals(response.opt("clubId"));
  }

  private WalletPendingIntent originalWalletPending() {
    // Any exception while reading the pending intent is treated as having nothing recoverable.
    try { return WalletPendingIntent.read(actor, this.api.pendingIntent(actor)); }
    catch (Exception ignored) { return null; }
  }

  private void paint() {
    boolean known = wallets != null;
    WalletPendingIntent recovery = originalWalletPending();
    boolean recoverable = recovery != null;
    visibility.accept(known);
    // The panel stays visible without wallets when a move can be recovered, the club changed, or
    // it is the principal panel.
    view.setVisibility(known || recoverable || differentClub || principalAccount ? View.VISIBLE : View.GONE);
    play.setVisibility(known ? View.VISIBLE : View.GONE);
    transfer.setVisibility(known ? View.VISIBLE : View.GONE);
    controls.setVisibility(known ? View.VISIBLE : View.GONE);
    retry.setVisibility(recoverable ? View.VISIBLE : View.GONE);
    retry.setEnabled(!sending);
    // The retry label changes when the pending intent was sent on a different route from this
    // panel's.
    retry.setText(recoverable && !walletRoute().equals(recovery.route)
        ? "Comprobar envío original pendiente" : "Comprobar movimiento pendiente");
    // The pending warning is written only into an empty status while not sending, so it never
    // overwrites a newer message.
    if (!sending && api.hasPending(actor) && status.getText().length() == 0) {
      message(recoverable
          ? "Hay un movimiento pendiente. Comprueba el envío original antes de continuar."
          : "Hay otra acción pendiente. Cierra el Contador y comprueba su aviso original.");
    }
    // With no wallets the labels keep old text, but they were hidden above.
    if (!known) return;
    if (principalAccount) {
      toPlay.setText("Recargar");
      toTransfer.setText("Retirar");
    }
    long seated = wallets.optLong("playSeated");
    // Example: playAvailable 500 and playSeated 200 give the play amount followed by " disponibles
    // · " and the seated 200; with nothing seated only the amount is shown.
    play.setText(((principalAccount ? "Cuenta de ganancias · Para jugar · " : "Fichas de juego · ") + number(wallets.optLong("playAvailable"))
            + (seated > 0 ? " disponibles · " + number(seated) + " en mesa" : "")));
    // The unlimited check uses the panel's club when scoped, otherwise the wallet's own clubId.
    String scopedClubId = clubId == null ? wallets.optString("clubId") : clubId;
    transfer.setText(
        (principalAccount ? "Reserva de la Unión · " : "Fichas para transferir · ")
            + (PrincipalClubView.unlimitedTransfer(wallets, scopedClubId)
                ? "Ilimitadas"
                :
        number(wallets.optLong("transferAvailable"))));
    enable(toPlay, "canMoveToPlay", "transferAvailable");
    enable(toTransfer, "canMoveToTransfer", "playAvailable");
  }

  private void enable(Button button, String key, String balance) {
    // The button shows only when the flag is exactly Boolean.TRUE; enabling also needs a current
    // panel, no send, no pending action and a positive maximum.
    boolean visible = Boolean.TRUE.equals(wallets.opt(key));
    button.setVisibility(visible ? View.VISIBLE : View.GONE);
    boolean enabled =
        visible
            && current.getAsBoolean()
            && !sending
            && !api.hasPending(actor)
            && availableMaximum("canMoveToPlay".equals(key)) > 0;
    button.setEnabled(enabled);
    // Disabled buttons stay visible but are dimmed to 55% opacity.
    button.setAlpha(enabled ? 1f : .55f);
  }

  private String walletRoute() {
    // Used both as the post route and to compare against the pending intent's route.
    return principalAccount ? "/api/game/agent-wallets?view=principal" : "/api/game/agent-wallets";
  }

  /**
   * For agents, moving to play is bounded by transferAvailable and moving back by playAvailable;
   * e.g. transferAvailable 300 caps a to-play move at 300.
   */
  private long availableMaximum(boolean transferToPlay) {
    return wallets == null ? 0
        : principalAccount ? PrincipalEarningsWalletPolicy.maximum(wallets, actor, transferToPlay)
        : wallets.optLong(transferToPlay ? "transferAvailable" : "playAvailable");
  }

  boolean canMove(String direction) {
    boolean toPlay = "to-play".equals(direction);
    // Any direction other than these two strings returns false.
    return ("to-play".equals(direction) || "to-transfer".equals(direction))
        && current.getAsBoolean()
        && wallets != null
        && !sending
        && !api.hasPending(actor)
        && wallets.optBoolean(toPlay ? "canMoveToPlay" : "canMoveToTransfer")
        && availableMaximum(toPlay) > 0;
  }

  void move(String direction) {
    // A stale click repaints first, then explains whether a pending send or changed balances
    // blocked it.
    if (!canMove(direction)) {
      paint();
      message(
          api.hasPending(actor)
              ? "Hay un envío original pendiente. Compruébalo antes de continuar."
              : "El contexto o el saldo disponible cambió. Vuelve a comprobar esta cuenta.");
      return;
    }
    boolean toPlay = direction.equals("to-play");
    // Captured when the dialog opens so a confirmation after the club changed is refused.
    String originalClubId = wallets.optString("clubId");
    EditText input = new EditText(activity);
    input.setSingleLine();
    input.setTag("club.wallet.move.amount");
    input.setInputType(InputType.TYPE_CLASS_NUMBER);
    ChipInput.bind(input);
    // The maximum is supplied lazily so the input follows wallets refreshed while the dialog is
    // open.
    ChipInput.maximum(input, () -> availableMaximum(toPlay));
    input.setHint("Cantidad · " + ChipInput.unit(input));
    View editor = input;
    // Decimal inputs are wrapped in a box with a line that shows ChipInput's adjustment text and
    // hides when it is empty.
    if (ChipInput.decimal(input)) {
      LinearLayout box = new LinearLayout(activity);
      box.setOrientation(LinearLayout.VERTICAL);
      box.setPadding(dp(18), 0, dp(18), 0);
      editor = box;
      TextView adjustmentView = new TextView(activity);
      adjustmentView.setVisibility(View.GONE);
      box.addView(input);
      box.addView(adjustmentView);
      ChipInput.onAdjustment(input, value -> {
        adjustmentView.setText(value);
        adjustmentView.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
      });
    }
    final android.app.AlertDialog dialog =
        new android.app.AlertDialog.Builder(activity)
            .setTitle(
                principalAccount
                    ? (toPlay ? "Recargar cuenta de ganancias" : "Retirar de cuenta de ganancias")
                    : (toPlay ? "Pasar fichas a juego" : "Pasar fichas a transferencias"))
            .setView(editor)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Confirmar", null)
            .create();
    // Installing the positive listener after show replaces the default handler, so a failed check
    // keeps the dialog open with the typed amount.
    dialog.setOnShowListener(
        ignored ->
            dialog
                .getButton(android.app.AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(
                    confirmation -> {
                      if (!canMove(direction) || !originalClubId.equals(wallets.optString("clubId"))) {
                        input.setError(
                            "La cuenta o el contexto cambió. Conservamos el importe; cierra y vuelve a comprobar antes de confirmar.");
                        return;
                      }
                      try {
                        // Checks run in order: context, exchange rate, clamping to the maximum,
                        // then the range of the amount.
                        if (!ChipInput.rate(input).equals(ChipDisplay.currentRate())) {
                          input.setError(
                              "La moneda o su tasa cambió. Vuelve a abrir el movimiento para revisar el importe.");
                          return;
                        }
                        long maximum = availableMaximum(toPlay);
                        // When the amount was clamped the user must review it and press Confirm
                        // again.
                        if (ChipInput.reviewMaximum(input, maximum)) {
                          input.setError("Se ajustó al máximo disponible. Revisa y confirma.");
                          return;
                        }
                        // The -1 default makes unreadable input fail the amount <= 0 check.
                        long amount = ChipInput.read(input, -1L);
                        if (amount <= 0 || amount > maximum) {
                          input.setError("Indica una cantidad dentro del saldo disponible.");
                          return;
                        }
                        JSONObject body = new JSONObject().put("direction", direction).put("amount", amount);
                        // optString returns "" when the wallet has no clubId, and then no clubId
                        // is sent.
                        if (!originalClubId.isEmpty()) body.put("clubId", originalClubId);
                        if (principalAccount)
                          body.put("purpose", "principal-earnings").put("denominationVersion", 2);
                        dialog.dismiss();
                        send(body);
                      } catch (JSONException exception) {
                        // JSONException is rethrown unchecked.
                        throw new IllegalStateException(exception);
                      }
                    }));
    // Marks the editor open so apply defers the discovery hook; the dismiss listener clears it and
    // replays a deferred refresh.
    editorOpen = true;
    dialog.setOnDismissListener(ignored -> {
      editorOpen = false;
      if (pendingPrincipalDiscovery) refresh();
    });
    NativeActionSheet.showImmersive(dialog);
  }

  private void send(JSONObject body) {
    WalletPendingIntent recovery = body == null ? originalWalletPending() : null;
    // Returns when not current or already sending; a retry also needs something recoverable, and a
    // new move needs nothing pending.
    if (!current.getAsBoolean() || sending
        || (body == null ? recovery == null : api.hasPending(actor))) return;
    // Always true for a new move; for a retry only when the pending intent used this route and, if
    // scoped, this club. Otherwise its response is not applied here.
    boolean recoverSameRoute = recovery == null || (walletRoute().equals(recovery.route)
        && (clubId == null || clubId.equals(recovery.clubId)));
    sending = true;
    // sending is set before painting so buttons and retry are drawn disabled while the request
    // runs.
    paint();
    message("Comprobando movimiento…");
    NativeApi.Callback callback = (response, error) -> {
      sending = false;
      if (!current.getAsBoolean()) return;
      if (error == null) {
        if (recoverSameRoute) apply(response);
        // apply can run code that ends the panel's current state, so it is checked again before
        // announcing success.
        if (current.getAsBoolean()) {
          message(recoverSameRoute ? "Movimiento confirmado." : "Envío original confirmado.");
          updated.run();
        } else return;
      }
      else { paint(); message(error.getMessage()); }
      // A principal success that returned wallets was already applied, so its refresh is skipped;
      // every other outcome refreshes.
      if (principalAccount && error == null && recoverSameRoute && response != null && !response.isNull("wallets")) return;
      refresh();
    };
    if (body == null) {
      boolean accepted = recovery.principal
          ? api.retryPrincipalEarningsWallet(actor, recovery.clubId, recovery.requestId, callback)
          : api.retryAgentWalletMove(actor, recovery.clubId, recovery.requestId, callback);
      // When the API refuses the retry the sending flag is undone and buttons are repainted.
      if (!accepted) {
        sending = false;
        paint();
        message("Espera a que se confirme la acción actual.");
      }
    }
    else api.mutate(actor, walletRoute(), body, callback);
  }

  private void message(String text) {
    status.setText(text);
    // An empty text also hides the status line.
    status.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
  }

  private TextView label() {
    TextView label = new TextView(activity);
    // Agent panels use fixed light text; only the principal panel follows the palette.
    label.setTextColor(principalAccount ? palette.ink : 0xffeef4ef);
    label.setTextSize(14);
    label.setPadding(dp(5), dp(3), dp(5), dp(3));
    return label;
  }

  private Button button(String text, Runnable action) {
    Button button = new RaisedButton(activity);
    button.setText(text);
    button.setTextSize(13);
    button.setAllCaps(false);
    button.setTextColor(principalAccount ? palette.ink : 0xffeef4ef);
    button.setMinHeight(dp(48));
    button.setMinimumHeight(dp(48));
    button.setPadding(dp(6), dp(4), dp(6), dp(4));
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(principalAccount ? palette.card : 0xff203129);
    drawable.setCornerRadius(dp(7));
    drawable.setStroke(dp(1), principalAccount ? palette.edge : 0xff49604f);
    button.setBackground(drawable);
    button.setOnClickListener(ignored -> action.run());
    return button;
  }

  private int dp(int value) {
    // Converts dp to pixels; at density 2.0, dp(7) gives 14.
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  private static String number(long seats) {
    return ChipDisplay.format(seats);
  }

  /**
   * Busy allows one seat-funding flow at a time; each exit path clears it, and after a confirmed
   * move only the mutate callback does.
   */
  static final class SeatFunding {
    private boolean busy;

    void open(
        Activity activity,
        NativeApi api,
        String actor,
        long seatCost,
        BooleanSupplier current,
        Runnable seated,
        Consumer<String> error) {
      // Ignored while busy, for a non-positive cost, or when no longer current.
      if (busy || seatCost <= 0 || !current.getAsBoolean()) return;
      NativeApi.Callback callback = (response, failure) -> {
        busy = false;
        if (!current.getAsBoolean()) return;
        if (failure == null) seated.run();
        else error.accept(failure.getMessage());
      };
      // With something pending, only a to-play move on the agent route is retried; any other
      // pending action, or a read failure, is reported instead.
      if (api.hasPending(actor)) {
        try {
          JSONObject pending = api.pendingIntent(actor);
          JSONObject pendingBody = pending == null ? null : pending.optJSONObject("payload");
          if (pendingBody != null && "/api/game/agent-wallets".equals(pending.optString("route"))
              && "to-play".equals(pendingBody.optString("direction"))) {
            busy = true;
            api.retryPending(actor, callback);
          } else error.accept("Comprueba primero el movimiento pendiente.");
        } catch (Exception ignored) { error.accept("Comprueba primero el movimiento pendiente."); }
        return;
      }
      busy = true;
      api.agentWallets(
          actor,
          (response, failure) -> {
            if (!current.getAsBoolean()) { busy = false; return; }
            JSONObject latest = response == null ? null : response.optJSONObject("wallets");
            // The wallet is re-read fresh; a failure, an invalid object or a false canMoveToPlay
            // ends the flow with an error.
            if (failure != null || !validWallets(latest) || !latest.optBoolean("canMoveToPlay")) {
              busy = false;
              error.accept(
                  failure == null ? "No se pudo comprobar el saldo de juego." : failure.getMessage());
              return;
            }
            long playSeats = latest.optLong("playAvailable");
            long transferSeats = latest.optLong("transferAvailable");
            // Example: cost 1000 with 600 in play needs 400; with 500 to transfer the dialog
            // offers moving 400, with 300 an error is shown, and with 1200 in play the user is
            // seated at once.
            long missingSeats = seatCost - playSeats;
            if (missingSeats <= 0) {
              busy = false;
              seated.run();
              return;
            }
            if (transferSeats < missingSeats) {
              busy = false;
              error.accept(
                  "Para sentarte necesitas " + ChipDisplay.amount(seatCost) + " para jugar. Tienes "
                      + number(playSeats) + " en juego y " + number(transferSeats)
                      + " para transferir.");
              return;
            }
            AlertDialog dialog =
                new AlertDialog.Builder(activity)
                    .setTitle("Pasar fichas a juego")
                    .setMessage(
                        "Pasa "
                            + ChipDisplay.amount(missingSeats)
                            + " de tu saldo para transferir al saldo de juego.")
                    .setNegativeButton("Cancelar", null)
                    .setPositiveButton("Confirmar", null)
                    .create();
            // A one-element array lets the dismiss listener tell Confirm from Cancel; only
            // cancelling clears busy.
            boolean[] confirmed = new boolean[] {false};
            dialog.setOnDismissListener(
                ignored -> {
                  if (!confirmed[0]) busy = false;
                });
            dialog.setOnShowListener(
                ignored ->
                    dialog
                        .getButton(AlertDialog.BUTTON_POSITIVE)
                        .setOnClickListener(
                            button -> {
                              // If the context changed or a pending action appeared, the dialog
                              // closes unconfirmed, which clears busy.
                              if (!current.getAsBoolean() || api.hasPending(actor)) {
                                dialog.dismiss();
                                return;
                              }
                              JSONObject body = new JSONObject();
                              try {
                                body
                                    .put("direction", "to-play")
                                    .put("amount", missingSeats);
                                // The clubId is copied from the fresh wallet as it is, and omitted
                                // when absent.
                                if (latest.has("clubId")) body.put("clubId", latest.get("clubId"));
                              } catch (JSONException failureToBuild) {
                                throw new IllegalStateException(failureToBuild);
                              }
                              confirmed[0] = true;
                              dialog.dismiss();
                              api.mutate(
                                  actor,
                                  "/api/game/agent-wallets",
                                  body,
                                  callback);
                            }));
            NativeActionSheet.showImmersive(dialog);
          });
    }
  }

}
