package com.pelrera.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ClubNetworkView {
  static final class Node {
    final String clubId;
    final String title;
    final String kind;
    final String subtitle;
    String ownerId = "";
    String ownerUsername = "";
    final ArrayList<Node> children = new ArrayList<>();
    Card card;
    float x;
    int depth;
    boolean canReadPlayers;
    Long memberCount;
    Long onlineCount;
    BigDecimal todayEarnings;
    BigDecimal generalEarnings;
    Long transferBalance;
    JSONObject bankActions;

    Node(String clubId, String title, String kind, String subtitle) {
      this.clubId = clubId;
      this.title = title;
      this.kind = kind;
      this.subtitle = subtitle;
    }

    boolean selectable() {
      return canReadPlayers
          || bankActions != null
          || todayEarnings != null
          || generalEarnings != null
          || transferBalance != null;
    }
  }

  private final Activity activity;
  private final boolean dark;
  private final boolean split;
  private final boolean viewingClub;
  private final AppPalette palette;
  private final int ink;
  private final int quiet;
  private final int accent;
  private final int edge;
  private final int panelTop;
  private final int panelBottom;
  private final ActionHandler actions;
  private final ClubNetworkEarningsPanel earningsPanel;
  private View activityLink;
  private final LinearLayout totals;
  private final Button historyButton;
  private final ScrollView scroll;
  private final TextView status;
  private final LinearLayout activityPanel;
  private final LinearLayout details;
  private final LinearLayout invitations;
  private final EditText inviteId;
  private JSONObject model;
  private final BankDebtQuoteReader bankDebtReader;
  private final Map<String, JSONObject> bankNotices = new LinkedHashMap<>();
  private final ArrayList<View> decisions = new ArrayList<>();
  private String ownId = "";
  private String activityKey = "";
  private String invitationsKey = "";
  private boolean busy;

  private TextView bankStatus;
  private AlertDialog bankDialog;
  private Runnable paintBankSubmit;
  private Runnable recheckBankWithdrawal;
  private AlertDialog commissionDialog;
  private TextView commissionStatus;
  private Button commissionSubmit;
  private boolean ownerEarningsScope;
  private boolean principalScope;
  private final TextView earningsCell(String tag) {
    TextView value = summaryCell(tag);
    value.setTextColor(palette.copper);
    value.setFocusable(true);
    // Translucent ripple tinted with the palette's blue.
    int ripple = (dark ? 0x3D000000 : 0x27000000) | palette.blue & 0xFFFFFF;
    // The cell's current surface becomes the ripple content, so the panel background still shows
    // and the ripple stays within it.
    value.setBackground(new RippleDrawable(
        ColorStateList.valueOf(ripple), value.getBackground(), null));
    value.setOnClickListener(ignored -> toggleEarnings());
    return value;
  }

  private final TextView summaryCell(String tag) {
    TextView value = text("", 13, accent, true);
    value.setTag(tag);
    value.setGravity(Gravity.CENTER);
    value.setMinHeight(dp(44));
    value.setPadding(dp(6), dp(4), dp(6), dp(4));
    value.setBackground(surface(
        panelTop, panelBottom, edge, 10));
    return value;
  }

  private TextView navLink(String label, String icon, Runnable action) {
    TextView action2 = control(label, null, "Red de uniones".equals(label));

    action2.setGravity(Gravity.CENTER_VERTICAL);

    action2.setPadding(
        dp(6), dp(3), dp(4), dp(3)
    );

    action2.setTextSize(13);

    action2.setCompoundDrawables(
        new HomeGlyph63(icon, accent, dp(16)),
        null,
        null,
        null
    );

    action2.setCompoundDrawablePadding(dp(6));

    action2.setOnClickListener(
        view -> action.run()
    );

    action2.setLayoutParams(
        new LinearLayout.LayoutParams(
            -1,
            dp(48)
        )
    );

    return action2;
  }

  void onBankQuote(
    EditText field,
    AlertDialog dialog,
    DebtWithdrawalReview review,
    long maximum,
    long[] revision,
    Node node,
    String operation,
    TextView quote,
    DebtLiquidationPreview[] preview
  ) {
    long chips =
        ChipInput.read(
            field,
            0L
        );

    // Ignores a stale dialog, an unchecked review and amounts outside 1..maximum; no request is
    // sent for these.
    if (bankDialog != dialog
        || review == null
        || !review.checked()
        || chips < 1
        || chips > maximum) return;

    // The revision is captured before the async read. A reply is applied only if the same dialog
    // is open and no newer revision was issued since.
    long version = revision[0];

    bankDebtReader.read(
        node.clubId,
        operation,
        chips,
        (quoteModel, error) -> {
          if (bankDialog != dialog
              || version != revision[0]) {
            return;
          }

          if (error != null) {
            quote.setText(
                error.getMessage()
            );
            return;
          }

          try {
            // A changed debt scope is thrown so it ends in the catch below and shows the generic
            // check-failed text.
            if (!DebtMutationPolicy.liquidationScope(
                quoteModel, true)) {
              throw new IllegalArgumentException(
                  "La categoría de deuda cambió");
            }

            DebtLiquidationPreview selected =
                DebtOperationQuote.read(
                    quoteModel,
                    node.clubId,
                    operation,
                    "withdraw",
                    "",
                    Long.toString(chips)
                ).summary;

            // A zero maximum means nothing can be withdrawn, whatever amount was typed.
            if (selected.maximum == 0) {
              quote.setText(
                  "Este club no tiene "
                      + "fichas disponibles "
                      + "para retirar.");
              return;
            }

            // An amount above the reported maximum is clamped back into the field. This reply
            // stores no preview and leaves the quote text unchanged.
            if (chips > selected.maximum) {
              ChipInput.set(
                  field,
                  selected.maximum
              );
              return;
            }

            // The preview is stored only after every check passes, and before the submit button is
            // repainted from it.
            preview[0] = selected;

            quote.setText(
                DebtPreviewText.quote(
                    node.title,
                    selected,
                    dark,
                    ChipInput.rate(field),
                    null
                )
            );

            paintBankSubmit.run();
          } catch (IllegalArgumentException e) {
            quote.setText(
                "No se pudo comprobar "
                    + "el desglose "
                    + "del retiro."
            );
          }
        }
    );
  }

  /**
   * A non-null message means failure. It goes to the open bank dialog's status, or to a toast when
   * no dialog is open. A revision conflict also triggers a fresh withdrawal check.
   */
  void bankResult(
    JSONObject model,
    String message,
    boolean revisionConflict
  ) {
    if (message != null) {
      if (bankStatus != null) {
        bankStatus.setText(message);
      } else {
        Toast.makeText(
            activity,
            message,
            Toast.LENGTH_LONG
        ).show();
      }

      if (revisionConflict
          && recheckBankWithdrawal != null) {
        recheckBankWithdrawal.run();
      }

      return;
    }

    // Success path: the dialog is closed before the movement is validated, so an invalid model
    // still dismisses it.
    if (bankDialog != null) {
      bankDialog.dismiss();
    }

    if (!NetworkBankMovement.valid(model)) {
      return;
    }

    JSONObject stored =
        bankNotices.get(
            model.optString("id")
        );

    // Only a notice already held under the same id is updated; unknown ids are only repainted.
    if (stored != null) {
      NetworkBankMovement.applyResult(
          stored,
          model
      );
    }

    paintNotices();

    String success =
        NetworkBankMovement.success(model);

    // The supply line appears only in principal scope outside a club view, for posted movements
    // that adjust supply. It is appended when a debt was recorded; otherwise it replaces the
    // success text.
    if (principalScope
        && !viewingClub
        && NetworkBankMovement.adjustsSupply(model)
        && "posted".equals(model.optString("status"))) {
      String supply =
          "Total de fichas de la Unión · "
              + ChipDisplay.signed(
                  model.optLong(
                      "supplyDelta"
                  )
              );
      if (Boolean.TRUE.equals(model.opt("recordDebt"))) {
        success += "\n" + supply;
      } else {
        success = supply;
      }
    }

    Toast.makeText(
        activity,
        success,
        Toast.LENGTH_SHORT
    ).show();
  }

  private String percent(long basisPoints) {
    // Basis points are scaled by 10^-4 because the percent format multiplies by 100: 2550 becomes
    // 0.2550, shown as "25,5 %".
    NumberFormat format =
        NumberFormat.getPercentInstance(Locale.forLanguageTag("es"));
    format.setMaximumFractionDigits(2);
    return format.format(BigDecimal.valueOf(basisPoints, 4));
  }

  /** Parses a percentage with up to two decimals into basis points, or -1 when invalid. */
  private static int rateFromInput(EditText field) {
    // A comma is accepted as the decimal mark. Example: "12,5" becomes 12.5, then 1250 basis
    // points; "100" gives 10000; "100,01" gives 10001 and is rejected. The regex caps input at
    // 999.99, so intValueExact cannot overflow.
    String raw = field.getText().toString().trim().replace(',', '.');
    if (!raw.matches("[0-9]{1,3}(\\.[0-9]{1,2})?")) return -1;
    int basisPoints = new BigDecimal(raw).movePointRight(2).intValueExact();
    return basisPoints <= 10000 ? basisPoints : -1;
  }

  private void editCommission(CommissionLevel level) {
    if (commissionDialog != null || busy) return;
    ClubPanel48.Palette skin = new ClubPanel48.Palette(activity, dark);
    LinearLayout body = column();
    body.setPadding(dp(24), dp(8), dp(24), dp(10));
    body.setFocusableInTouchMode(true);
    TextView intro = skin.text(
        "Reparte la comisión generada por los clubes de este nivel.",
        13, skin.muted, false);
    intro.setPadding(0, 0, 0, dp(6));
    body.addView(intro);
    ArrayList<EditText> fields = new ArrayList<>();
    int index = 0;
    // One field per index below level.level; index 0 is the main union.
    while (index < level.level) {
      String label = index == 0 ? "Unión principal" : "Nivel " + index;
      LinearLayout entry = row();
      entry.setGravity(Gravity.CENTER_VERTICAL);
      entry.addView(skin.text(label, 15, skin.ink, true),
          new LinearLayout.LayoutParams(0, -2, 1));
      EditText field = new EditText(activity);
      field.setTag("club.network.commission.rate." + index);
      field.setSingleLine(true);
      field.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
      field.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      // Six characters fit the longest valid entry, "100,00".
      field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(6)});
      // Stored rates are basis points shown with two decimals: 1250 becomes "12,5". toPlainString
      // keeps 10000 as "100" instead of the stripped "1E+2".
      field.setText(BigDecimal.valueOf(level.rates[index], 2)
          .stripTrailingZeros().toPlainString().replace('.', ','));
      field.setTextColor(skin.ink);
      field.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
      field.setContentDescription("Porcentaje para " + label);
      // Incremented first so that only the last field gets DONE.
      index++;
      field.setImeOptions(index < level.level
          ? EditorInfo.IME_ACTION_NEXT
          : EditorInfo.IME_ACTION_DONE);
      entry.addView(field, new LinearLayout.LayoutParams(dp(86), dp(44)));
      TextView sign = skin.text("%", 14, skin.muted, false);
      sign.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      entry.addView(sign);
      body.addView(entry);
      fields.add(field);
    }
    TextView remainder = skin.text("", 14, skin.ink, true);
    remainder.setTag("club.network.commission.remainder");
    remainder.setPadding(0, dp(8), 0, dp(4));
    body.addView(remainder);
    // Any invalid field blanks the remainder. Otherwise the unassigned share goes to the
    // generating club: rates of 30 and 20 leave 50 %.
    Runnable updateRemainder = () -> {
      int total = 0;
      for (EditText field : fields) {
        int rate = rateFromInput(field);
        if (rate < 0) {
          remainder.setText("");
          return;
        }
        total += rate;
      }
      remainder.setText(total > 10000
          ? "El reparto supera el 100 %."
          : "Club que generó la comisión · " + percent(10000 - total));
    };
    TextWatcher watcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence text, int start, int before, int count) {
        updateRemainder.run();
      }

      @Override
      public void afterTextChanged(Editable editable) {}

      @Override
      public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
    };
    for (EditText field : fields) {
      field.addTextChangedListener(watcher);
    }
    updateRemainder.run();
    commissionStatus = skin.text("", 13, skin.muted, false);
    commissionStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    body.addView(commissionStatus);
    ScrollView scroller = new ScrollView(activity);
    scroller.addView(body);
    AlertDialog dialog = new AlertDialog.Builder(activity, skin.alertTheme())
        .setTitle("Comisión del nivel " + level.level)
        .setView(scroller)
        .setNegativeButton("Cancelar", null)
        .setPositiveButton("Guardar", null)
        .create();
    // Set before show so the guard at the top blocks a second dialog. The dismiss listener clears
    // state only if this dialog is still the current one.
    commissionDialog = dialog;
    dialog.setOnDismissListener(ignored -> {
      if (commissionDialog == dialog) {
        commissionDialog = null;
        commissionStatus = null;
        commissionSubmit = null;
      }
    });
    skin.skinAlert(dialog);
    dialog.show();
    body.requestFocus();
    // The button exists only after show(). Replacing its listener keeps the dialog open when
    // validation fails, which the builder's default would not.
    commissionSubmit = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    commissionSubmit.setTag("club.network.commission.save");
    commissionSubmit.setTextColor(skin.accent);
    commissionSubmit.setOnClickListener(ignored -> {
      // Each field is validated again on save because the watcher only updates the remainder text.
      if (busy || commissionDialog != dialog) return;
      JSONArray rates = new JSONArray();
      int total = 0;
      for (EditText field : fields) {
        int rate = rateFromInput(field);
        if (rate < 0) {
          field.setError("Escribe un porcentaje de 0 a 100 con hasta dos decimales.");
          field.requestFocus();
          return;
        }
        total += rate;
        rates.put(rate);
      }
      // Maximum total is 10000 basis points, i.e. 100 %.
      if (total > 10000) {
        commissionStatus.setText("La suma de los porcentajes debe ser de 100 % o menos.");
        return;
      }
      JSONObject input = new JSONObject();
      try {
        input.put("level", level.level)
            .put("ratesBps", rates)
            .put("expectedVersion", level.version);
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
      commissionStatus.setText("Guardando…");
      actions.submit("commission", input);
    });
  }

  private void invite() {
    JSONObject current = model;
    // Requires a loaded model that allows inviting and no request in flight.
    if (current == null || !current.optBoolean("canInvite") || busy) return;
    String target = inviteId.getText().toString().trim();
    // The target must be exactly six digits.
    if (!target.matches("[0-9]{6}")) {
      inviteId.setError("Escribe las seis cifras.");
      return;
    }
    // Busy is set before submitting so repeated taps cannot send twice.
    setBusy(true);
    JSONObject input = value("clubId", ownId);
    try {
      input.put("targetPublicId", target);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    actions.submit("invite", input);
  }

  private void renderActivity(
      JSONObject account,
      Long transferBalance) {
    // The key combines the club id, the account's JSON text and the balance. An identical key
    // skips rebuilding the rows.
    String key =
        ownId
            + "|"
            + account
            + "|"
            + transferBalance;
    if (key.equals(activityKey)) return;
    activityKey = key;
    LinearLayout container = column();
    // Account metrics show only when the account belongs to this club; negative or missing values
    // are left out.
    if (account != null && ownId.equals(account.optString("clubId"))) {
      Long members = nonnegative(account, "memberCount");
      Long playedChips = nonnegative(account, "playedChips");
      if (members != null) {
        addMetric(container, "Miembros", members, "club.network.metric.members");
      }
      if (playedChips != null) {
        addMetric(container,
            "Fichas jugadas registradas",
            playedChips,
            "club.network.metric.played");
      }
    }
    if (transferBalance != null) {
      addMetric(container,
          "Fichas para transferir",
          transferBalance,
          "club.network.metric.transferBalance");
    }
    // Rows are patched without animation when system animators are off.
    NativeRows.patch(
        details,
        container,
        !ValueAnimator.areAnimatorsEnabled());
  }

  private void openEarningsFromNav() {
    // Principal scope with visible totals takes precedence over owner scope. The anchor is the
    // history button when visible, else the activity link. With neither scope, nothing opens.
    if (principalScope
        && totals.getVisibility() == View.VISIBLE) {
      earningsPanel.open(
          historyButton.getVisibility() == View.VISIBLE
              ? historyButton
              : activityLink,
          true
      );

      return;
    }

    if (ownerEarningsScope) {
      earningsPanel.open(
          historyButton.getVisibility() == View.VISIBLE
              ? historyButton
              : activityLink,
          false
      );
    }
  }

  void refreshEarnings() {
    earningsPanel.refresh();
  }

  private void renderInvitations(JSONArray items) {
    // A null list and an empty array share the "[]" key.
    String key = items == null ? "[]" : items.toString();
    if (key.equals(invitationsKey)) return;
    invitationsKey = key;
    // Buttons are rebuilt, so the old decision views are dropped first.
    decisions.clear();
    invitations.removeAllViews();
    if (items == null || items.length() == 0) {
      TextView empty = text("No hay invitaciones pendientes.", 13, quiet, false);
      empty.setPadding(0, dp(8), 0, 0);
      invitations.addView(empty);
      return;
    }
    for (int i = 0; i < items.length(); i++) {
      JSONObject invitation = items.optJSONObject(i);
      // Entries without an id are skipped. If all are skipped, the list stays empty without the
      // "no invitations" text.
      if (invitation == null || invitation.optString("id").isEmpty()) continue;
      line(invitations);
      invitations.addView(text(
          invitation.optString("parentName") + " → " + invitation.optString("targetName"),
          14, ink, true));
      String state = invitation.optString("status");
      String description;
      if ("accepted".equals(state)) {
        description = invitation.optBoolean("canApprove")
            ? "Aceptada por el club · espera aprobación"
            : "Pendiente de confirmación del dueño invitado";
      } else if ("approved".equals(state)) {
        description = "Afiliación aprobada";
      } else if ("rejected".equals(state)) {
        description = "Invitación rechazada";
      } else {
        description = "Espera la respuesta del dueño invitado";
      }
      TextView detail = text(description, 12, quiet, false);
      detail.setPadding(0, dp(3), 0, dp(5));
      invitations.addView(detail);
      LinearLayout buttons = row();
      if (invitation.optBoolean("canReject")) {
        decision(buttons, invitation, "reject", "Rechazar", false);
      }
      if (invitation.optBoolean("canAccept")) {
        decision(buttons, invitation, "accept",
            "accepted".equals(state) ? "Confirmar" : "Aceptar", true);
      }
      if (invitation.optBoolean("canApprove")) {
        decision(buttons, invitation, "approve", "Aprobar", true);
      }
      if (buttons.getChildCount() > 0) {
        invitations.addView(buttons);
      }
    }
  }

  private void decision(
      LinearLayout container,
      JSONObject invitation,
      String action,
      String label,
      boolean primary) {
    String invitationId = invitation.optString("id");
    // The tag combines action and invitation id, so each button is unique.
    TextView button = control(label, "club.network." + action + "." + invitationId, primary);
    button.setTextSize(13);
    // The button starts disabled while a request is in flight.
    button.setEnabled(!busy);
    decisions.add(button);
    button.setOnClickListener(ignored -> {
      if (busy) return;
      ClubPanel48.confirm(
          activity,
          null,
          dark,
          "club.network.confirm." + action,
          label + " afiliación",
          invitation.optString("parentName") + " → " + invitation.optString("targetName"),
          label,
          "reject".equals(action),
          () -> {
            // Checked again because a request may have started while the confirmation was open.
            if (busy) return;
            setBusy(true);
            actions.submit(action, value("invitationId", invitationId));
          });
    });
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(0, dp(44), 1);
    // The margin goes only between buttons, never before the first.
    if (container.getChildCount() > 0) {
      params.leftMargin = dp(7);
    }
    container.addView(button, params);
  }

  private void setStatus(String message) {
    status.setText(message);
    status.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    updateOverlayVisibility();
  }

  private void scrollTo(View target) {
    // Nothing scrolls for a null target, or for the activity panel in split layout.
    if (target == null || (split && target == activityPanel)) return;
    if ("club.network.graph".equals(target.getTag())) {
      scroll.smoothScrollTo(0, 0);
      return;
    }
    // Posted so positions are read after layout. The offset is measured relative to the scroll
    // view plus its current scroll, with a 4 dp gap, and clamped at the top.
    target.post(() -> {
      int[] targetLocation = new int[2];
      int[] scrollLocation = new int[2];
      target.getLocationInWindow(targetLocation);
      scroll.getLocationInWindow(scrollLocation);
      int y = targetLocation[1] - scrollLocation[1] + scroll.getScrollY() - dp(4);
      scroll.smoothScrollTo(0, Math.max(0, y));
    });
  }

  private LinearLayout panel() {
    LinearLayout panel = column();
    panel.setPadding(dp(14), dp(14), dp(14), dp(14));
    panel.setBackground(surface(panelTop, panelBottom, edge, 13));
    return panel;
  }

  private void line(LinearLayout container) {
    View line = new View(activity);
    line.setBackgroundColor(edge);
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(-1, dp(1));
    params.setMargins(
        0, dp(9), 0, dp(8));
    container.addView(line, params);
  }

  private void addPanel(
      LinearLayout container,
      LinearLayout panel) {
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(-1, -2);
    params.topMargin = dp(11);
    container.addView(panel, params);
  }

  private void addMetric(
      LinearLayout container,
      String label,
      long value,
      String tag) {
    LinearLayout row = row();
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(0, dp(6), 0, dp(1));
    row.setTag(tag);
    TextView name = text(
        label, 13, quiet, false);
    row.addView(name,
        new LinearLayout.LayoutParams(
            0, -2, 1));
    row.addView(text(ChipDisplay.format(value),
        15, accent, true));
    container.addView(row,
        new LinearLayout.LayoutParams(-1, -2));
  }
}
