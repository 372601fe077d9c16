package com.pelrera.app;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import org.json.JSONObject;

/**
 * The generalEarnings flag picks which earnings period every card shows.
 */
final class ClubNetworkView {
  private boolean generalEarnings;
  private final Activity activity;
  private final boolean dark;
  private final AppPalette palette;
  private final int ink;
  private final int quiet;
  private final int accent;
  private final int edge;
  private final int green;
  private final int panelTop;
  private final int panelBottom;
  private final TextView title;
  private final Diagram diagram;

  interface ActionHandler { void submit(String action, JSONObject payload); }
  interface BankDebtQuoteReader { void read(String clubId, String targetId, long amount, NativeApi.Callback callback); }

  static final class Node {
    final String clubId;
    final String title;
    final String kind;
    final String subtitle;
    float x;
    int depth;
    Card card;
    Long memberCount;
    Long onlineCount;
    BigDecimal todayEarnings;
    BigDecimal generalEarnings;
    Long transferBalance;
    /**
     * Owner fields start empty rather than null.
     */
    String ownerId = "";
    String ownerUsername = "";
    boolean canReadPlayers;
    JSONObject bankActions;
    final ArrayList<Node> children = new ArrayList<>();

    Node(String clubId, String title, String kind, String subtitle) {
      this.clubId = clubId;
      this.title = title;
      this.kind = kind;
      this.subtitle = subtitle;
    }

    /**
     * Player access, bank actions or any earnings or balance value makes a node selectable; bind
     * also makes a card clickable when its club can be viewed.
     */
    boolean selectable() {
      return canReadPlayers || bankActions != null
        || todayEarnings != null || generalEarnings != null || transferBalance != null;
    }
  }

  /**
   * One row of the network diagram. Title, subtitle and counts are folded into the card's own
   * description; the earnings line stays focusable with its own.
   */
  private final class Card extends LinearLayout {
    private final TextView title;
    private final TextView subtitle;
    private final People icon;
    private final TextView earnings;
    private final LinearLayout chipTotal;
    private final TextView chipAmount;
    private final TextView online;
    private final TextView memberBadge;
    private boolean active;

    Card() {
      super(activity);
      setGravity(Gravity.CENTER_VERTICAL);
      setOrientation(HORIZONTAL);
      setPadding(dp(9), dp(6), dp(8), dp(6));

      icon = new People();
      LinearLayout.LayoutParams iconParams = new LayoutParams(dp(29), dp(32));
      iconParams.rightMargin = dp(7);
      addView(icon, iconParams);

      LinearLayout labels = column();
      title = text("", 15, ink, true);
      title.setMaxLines(2);
      title.setEllipsize(TextUtils.TruncateAt.END);
      title.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
      subtitle = text("", 10, accent, false);
      subtitle.setMaxLines(1);
      subtitle.setEllipsize(TextUtils.TruncateAt.END);
      subtitle.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
      labels.addView(title);
      labels.addView(subtitle);
      earnings = text("", 11, accent, false);
      earnings.setMaxLines(2);
      earnings.setFocusable(true);
      earnings.setOnClickListener(view -> toggleEarnings());
      labels.addView(earnings);
      addView(labels, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

      chipTotal = column();
      chipTotal.setGravity(Gravity.CENTER);
      chipTotal.setTag("club.network.total.chips");
      chipTotal.setPadding(dp(6), dp(4), dp(6), dp(4));
      chipTotal.setBackground(surface(panelTop, panelBottom, edge, 8));
      // The chip total is announced through the card's combined description, not its own views.
      chipTotal.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
      TextView chipLabel = text("Fichas totales", 10, quiet, true);
      chipLabel.setGravity(Gravity.CENTER);
      chipTotal.addView(chipLabel, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
      chipAmount = text("", 15, accent, true);
      chipAmount.setTag("club.network.total.chips.amount");
      chipAmount.setGravity(Gravity.CENTER);
      chipAmount.setMaxLines(1);
      chipAmount.setAutoSizeTextTypeUniformWithConfiguration(9, 15, 1, TypedValue.COMPLEX_UNIT_SP);
      // The fixed 22 dp height gives auto-size a bounded box; the amount shrinks in 1 sp steps
      // from 15 to 9 sp to stay on one line in the 116 dp chip.
      chipTotal.addView(chipAmount, new LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(22)));
      LayoutParams totalParams = new LayoutParams(dp(116), ViewGroup.LayoutParams.WRAP_CONTENT);
      totalParams.leftMargin = dp(6);
      addView(chipTotal, totalParams);
      // Hidden until bindPrincipalChips receives a total.
      chipTotal.setVisibility(GONE);

      online = text("", 11, green, true);
      online.setGravity(Gravity.CENTER);
      online.setIncludeFontPadding(false);
      online.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

      LinearLayout metrics = column();
      metrics.setGravity(Gravity.END);
      metrics.addView(online, new LayoutParams(dp(24), dp(24)));
      memberBadge = text("", 10, accent, true);
      memberBadge.setSingleLine(true);
      memberBadge.setIncludeFontPadding(false);
      memberBadge.setCompoundDrawablesRelative(new HomeGlyph63("groups", accent, dp(12)),
        null, null, null);
      memberBadge.setCompoundDrawablePadding(dp(2));
      memberBadge.setPadding(dp(3), dp(2), dp(3), dp(2));
      memberBadge.setBackground(surface(panelTop, panelBottom, edge, 6));
      memberBadge.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
      LayoutParams badgeParams = new LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      badgeParams.topMargin = dp(3);
      metrics.addView(memberBadge, badgeParams);
      LayoutParams metricsParams = new LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      metricsParams.gravity = Gravity.TOP;
      metricsParams.leftMargin = dp(3);
      addView(metrics, metricsParams);
      setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
      // The card announces one combined description instead of its children.
      labels.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
      setFocusable(true);
      updateFace();
    }

    void bind(Node node) {
      setTag("club.network.card." + node.clubId);
      title.setText(node.title);
      subtitle.setText(node.subtitle);
      subtitle.setVisibility(node.subtitle.isEmpty() ? GONE : VISIBLE);
      if ("union".equals(node.kind)) {
        // Union rows show their subtitle as a tinted tag.
        subtitle.setPadding(dp(4), 0, dp(4), 0);
        subtitle.setBackground(surface(palette.blueTile, panelBottom,
          palette.blueTile, 8));
      } else {
        subtitle.setPadding(0, 0, 0, 0);
        subtitle.setBackground(null);
      }
      // Any kind other than "club" draws the multi-person icon.
      icon.multiple = !"club".equals(node.kind);
      icon.invalidate();
      paintEarnings(node);
      memberBadge.setTag("club.network.members." + node.clubId);
      memberBadge.setVisibility(node.memberCount != null ? VISIBLE : GONE);
      if (node.memberCount != null) {
        memberBadge.setText(number(node.memberCount));
      }
      online.setTag("club.network.online." + node.clubId);
      if (node.onlineCount != null) {
        // Zero online draws quiet text with an edge-coloured ring instead of green.
        boolean known = node.onlineCount > 0;
        online.setText(number(node.onlineCount));
        // Larger counts get smaller text inside the 24 dp circle: 1500 draws at 8 sp, 250 at 9 sp,
        // 42 at 11 sp.
        online.setTextSize(node.onlineCount >= 1000 ? 8f
          : node.onlineCount >= 100 ? 9f : 11f);
        online.setTextColor(known ? green : quiet);
        GradientDrawable oval = new GradientDrawable();
        oval.setShape(GradientDrawable.OVAL);
        oval.setColor(panelBottom);
        oval.setStroke(dp(1), known ? green : edge);
        online.setBackground(oval);
      }
      boolean viewable = canViewClub(node.clubId);
      setOnClickListener(node.selectable() || viewable ? view -> clubTap(node) : null);
      // setOnClickListener(null) does not clear the clickable flag an earlier listener set, so
      // this call is what stops a rebound row from reacting once it is neither selectable nor
      // viewable.
      setClickable(node.selectable() || viewable);
      // Only rows whose club can be opened get the extra accessibility action.
      setAccessibilityDelegate(viewable ? new AccessibilityDelegate() {
        @Override
        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
          super.onInitializeAccessibilityNodeInfo(host, info);
          // The same action id is matched in performAccessibilityAction below; change both
          // together or the action is offered but never handled.
          info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
            16973584, "Ver red del club"));
        }

        @Override
        public boolean performAccessibilityAction(View host, int action, Bundle arguments) {
          if (action == 16973584) {
            openClubView(node.clubId);
            return true;
          }
          return super.performAccessibilityAction(host, action, arguments);
        }
      } : null);
      // Only the root card receives the diagram's principal chip total; every other card passes
      // null and hides the chip.
      bindPrincipalChips(node, node.depth == 0 ? diagram.principalChips : null);
    }

    void paintEarnings(Node node) {
      BigDecimal value = periodAmount(node.todayEarnings, node.generalEarnings);
      boolean visible = node.todayEarnings != null || node.generalEarnings != null;
      // The label follows the shared generalEarnings flag; when the chosen period has no amount
      // the line shows "—" but stays visible if the other period has one.
      String text = (generalEarnings ? "General " : "Hoy +")
        + (value == null ? "—" : ChipDisplay.amount(value));
      // The tag includes the period so the today and general texts for one club can be told apart.
      earnings.setTag("club.network.earnings." + (generalEarnings ? "general." : "today.") + node.clubId);
      earnings.setText(text);
      earnings.setContentDescription(periodLabel() + " de " + node.title + ", "
        + (value == null ? "sin dato" : ChipDisplay.amount(value)) + ", "
        + otherPeriod());
      earnings.setVisibility(visible ? VISIBLE : GONE);
    }

    void bindPrincipalChips(Node node, Long principal) {
      chipTotal.setVisibility(principal == null ? GONE : VISIBLE);
      String value = principal == null ? "" : ChipDisplay.format(principal);
      // setText is skipped when the text is unchanged, so rebinding the same node does not restart
      // layout and auto-size.
      if (!value.contentEquals(chipAmount.getText())) {
        chipAmount.setText(value);
      }
      // The root card uses a larger title unless it shows the chip total.
      title.setTextSize(node.depth == 0 && principal == null ? 20 : 15);
      subtitle.setTag(principal == null ? null : "club.network.principal.id");
      subtitle.setMaxLines(principal == null ? 1 : 2);
      String playerFact = node.subtitle;
      if (principal != null) {
        // With the chip total shown, the subtitle parts go on separate lines.
        playerFact = playerFact.replace(" · ", "\n");
      }
      if (!playerFact.contentEquals(subtitle.getText())) {
        subtitle.setText(playerFact);
      }
      // Also hidden when the count is missing, because bind leaves the previous count's text and
      // oval in place when onlineCount is null.
      online.setVisibility(node.onlineCount == null || principal != null ? GONE : VISIBLE);
      boolean loadedTotal = principal != null;
      setContentDescription(node.title + (node.subtitle.isEmpty() ? "" : ", " + node.subtitle)
        + (node.memberCount == null ? "" : ", " + number(node.memberCount)
        + (node.memberCount == 1 ? " miembro" : " miembros"))
        + (node.onlineCount == null || principal != null ? "" : ", " + number(node.onlineCount) + " en línea")
        + (loadedTotal ? ", Fichas totales del juego, " + value : "")
        + (node.canReadPlayers ? ", jugadores del club" : ""));
    }

    void select(boolean value) {
      // An unchanged state returns early so the background drawable is not rebuilt.
      if (active == value) {
        return;
      }
      active = value;
      setSelected(value);
      updateFace();
    }

    private void updateFace() {
      int border = active ? accent : edge;
      int top = active && dark ? palette.blueTile : panelTop;
      setBackground(new RippleDrawable(
        ColorStateList.valueOf((palette.blue & 0x00FFFFFF) | 0x55000000),
        surface(top, panelBottom, border, 11),
        null
      ));
    }
  }

  /** Gradient backdrop with a copper sweep in the upper right corner. */
  private static final class Backdrop extends Drawable {
    private final AppPalette palette;
    private final boolean dark;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path sweep = new Path();

    Backdrop(boolean dark) {
      this.dark = dark;
      this.palette = AppPalette.of(dark);
    }

    @Override
    public void draw(Canvas canvas) {
      float width = getBounds().width();
      float height = getBounds().height();
      // RadialGradient needs a positive radius, and with both sides above zero Math.max(width,
      // height) * 0.74f always is. For a 400 x 800 box the glow centers at (400, 144) with radius
      // 592.
      if (width <= 0f || height <= 0f) {
        return;
      }
      paint.setShader(new LinearGradient(0f, 0f, width, height, palette.page,
        dark ? 0xFF171B17 : palette.card, Shader.TileMode.CLAMP));
      canvas.drawRect(getBounds(), paint);
      int blue = palette.blueTile & 0x00FFFFFF;
      paint.setShader(new RadialGradient(width, height * 0.18f,
        Math.max(width, height) * 0.74f,
        (dark ? 0x68000000 : 0xFF000000) | blue, blue, Shader.TileMode.CLAMP));
      canvas.drawRect(getBounds(), paint);
      paint.setShader(null);
      // Copper at alpha 0x26, drawn as a plain colour since the shader was cleared above.
      paint.setColor((palette.copper & 0x00FFFFFF) | 0x26000000);
      sweep.rewind();
      // Closed shape from (0.62w, 0.19h) to the top right corner, down the right edge to 0.40h,
      // then curving back to its start.
      sweep.moveTo(width * 0.62f, height * 0.19f);
      sweep.cubicTo(width * 0.78f, height * 0.17f, width * 0.92f, height * 0.07f,
        width, 0f);
      sweep.lineTo(width, height * 0.40f);
      sweep.cubicTo(width * 0.87f, height * 0.33f, width * 0.71f, height * 0.29f,
        width * 0.62f, height * 0.19f);
      sweep.close();
      canvas.drawPath(sweep, paint);
    }

    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter colorFilter) {}
    @Override public int getOpacity() { return PixelFormat.OPAQUE; }
  }
}
