/*
 * Builds bottom menus as dialogs and shows them with the system bars hidden. show fills a
 * ClubPanel body with one RaisedButton per action and reports the tapped action's list position.
 * showTableMenu builds a header of fixed icons, then one row from primary and one from secondary,
 * and reports the tapped label string. The index returned by tableMenuRow keeps the
 * "sheet.action.N" tags numbered in one run across the header and both rows. showImmersive and
 * showFullscreen wrap Dialog.show, and SheetIcon draws line icons on a 24-unit grid, choosing the
 * shape by keywords in the label.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

public final class NativeActionSheet {
  private NativeActionSheet() {}

  /**
   * Converts dp to pixels by rounding value times screen density; for example 12dp at density 2.75
   * gives 33px.
   */
  private static int dp(Activity activity, int value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  /**
   * Solid fill with the same corner radius, in pixels, on every corner; showTableMenu passes 0 and
   * then sets its own per-corner radii.
   */
  private static GradientDrawable background(int color, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(radius);
    return drawable;
  }

  /**
   * The dark flag comes from the "appearance" preferences key "darkHome" and is false when the key
   * is absent. The consumer receives the position of the tapped action in actions.
   */
  public static Dialog show(
    Activity activity,
    String title,
    List<String> actions,
    IntConsumer consume
  ) {
    boolean dark = activity.getSharedPreferences("appearance", android.content.Context.MODE_PRIVATE)
      .getBoolean("darkHome", false);
    ClubPanel panel = new ClubPanel(
      activity,
      null,
      title,
      "",
      dark,
      "sheet.panel",
      "sheet.close",
      false
    );
    ClubPanel.Palette colors = panel.colors();
    ScrollView scroll = new ScrollView(activity);
    scroll.setVerticalScrollBarEnabled(false);
    LinearLayout list = new LinearLayout(activity);
    list.setOrientation(LinearLayout.VERTICAL);

    for (int i = 0; i < actions.size(); i++) {
      String action = actions.get(i);
      // Styling comes from the panel's palette, so dark and light panels give matching buttons.
      RaisedButton button = colors.button(action, null, true, false);
      // The start icon uses the non-table-menu branches of SheetIcon, tinted with the accent
      // colour; the end slot holds the "next" glyph.
      button.setCompoundDrawablesRelative(
        new SheetIcon(action, colors.dp(23), false, colors.accent),
        null,
        colors.glyph("next", colors.accent, 0, 16),
        null
      );
      // Tags follow list order, so "sheet.action.2" is the third entry of actions.
      button.setTag("sheet.action." + i);
      button.setContentDescription(action);
      // Copies the loop counter into an effectively final local so the lambda captures this
      // button's position, not the final value of i.
      int index = i;
      button.setOnClickListener(v -> {
        // The panel is told to dismiss before the consumer runs, so the callback starts with this
        // sheet already closing.
        panel.dismiss();
        consume.accept(index);
      });
      LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT
        );
      params.topMargin = colors.dp(8);
      list.addView(button, params);
    }

    scroll.addView(list);
    panel.body().addView(
      scroll,
      new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
      )
    );
    panel.show();
    // Returned so the caller can dismiss the panel itself.
    return panel;
  }

  /**
   * The consumer receives the tapped label text, not an index. The collapse button dismisses
   * without calling the consumer.
   */
  static Dialog showTableMenu(
    Activity activity,
    List<String> primary,
    List<String> secondary,
    Consumer<String> consume
  ) {
    Dialog dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    LinearLayout panel = new LinearLayout(activity);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setPadding(dp(activity, 6), dp(activity, 4), dp(activity, 6), dp(activity, 6));
    if (Build.VERSION.SDK_INT >= 28) {
      panel.setAccessibilityPaneTitle("Opciones de mesa");
    }
    panel.setTag("table.options.panel");
    float radius = dp(activity, 12);
    // The radii array holds x and y pairs for the top-left, top-right, bottom-right and
    // bottom-left corners. Only the top two are rounded because the window is pinned to the
    // bottom.
    GradientDrawable panelBackground = background(0xFF191B1A, 0);
    panelBackground.setCornerRadii(
      new float[] {radius, radius, radius, radius, 0, 0, 0, 0}
    );
    panel.setBackground(panelBackground);

    LinearLayout head = new LinearLayout(activity);
    head.setGravity(Gravity.CENTER_VERTICAL);
    // The three header icons take tags 0 to 2, and the rows continue numbering from 3.
    int index = 0;
    for (String label : new String[] {"Reglas", "Historial", "Chat de mesa"}) {
      ImageButton icon = tableMenuIcon(activity, label);
      icon.setTag("sheet.action." + index);
      icon.setOnClickListener(v -> {
        dialog.dismiss();
        consume.accept(label);
      });
      head.addView(icon, new LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 44)));
      index++;
    }
    // No text is set here. Its weight of 1 takes the width left between the header icons and the
    // collapse button, which pushes collapse to the end.
    TextView draft = new TextView(activity);
    draft.setTag("table.options.draft");
    draft.setTextSize(11f);
    draft.setTextColor(0xFFFFDC79);
    draft.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    draft.setPadding(0, 0, dp(activity, 4), 0);
    draft.setSingleLine(true);
    draft.setEllipsize(TextUtils.TruncateAt.END);
    head.addView(draft, new LinearLayout.LayoutParams(0, dp(activity, 44), 1));
    // Collapse gets its own tag rather than a "sheet.action" number because it reports nothing to
    // the consumer.
    ImageButton collapse = tableMenuIcon(activity, "Recoger opciones de mesa");
    collapse.setTag("table.options.collapse");
    collapse.setOnClickListener(v -> dialog.dismiss());
    head.addView(collapse, new LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 44)));
    panel.addView(head, new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      dp(activity, 44)
    ));

    // The primary row uses full-size buttons and returns the next free index, which the compact
    // secondary row continues from.
    index = tableMenuRow(activity, panel, dialog, primary, index, false, consume);
    tableMenuRow(activity, panel, dialog, secondary, index, true, consume);

    ScrollView scroll = new ScrollView(activity);
    scroll.setVerticalScrollBarEnabled(false);
    // Lets the panel stretch to the scroll view's height when its content is shorter.
    scroll.setFillViewport(true);
    scroll.addView(panel, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.WRAP_CONTENT
    ));
    dialog.setContentView(scroll);
    Window window = dialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawableResource(android.R.color.transparent);
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      window.setGravity(Gravity.BOTTOM);
      window.setDimAmount(0.12f);
    }
    // The window size is set only after the dialog is shown.
    showImmersive(dialog);
    if (window != null) {
      // The height is the smaller of 152dp and two thirds of the screen; at density 3 on a 2400px
      // screen, min(456, 1584) gives 456px.
      int natural = dp(activity, 152);
      int cap = Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.66f);
      window.setLayout(
        WindowManager.LayoutParams.MATCH_PARENT,
        Math.min(natural, cap)
      );
    }
    return dialog;
  }

  /**
   * A square icon-only button with a transparent background; the label becomes its accessibility
   * description and picks its table-menu icon.
   */
  private static ImageButton tableMenuIcon(Activity activity, String label) {
    ImageButton button = new ImageButton(activity);
    button.setImageDrawable(new SheetIcon(label, dp(activity, 21), true));
    button.setContentDescription(label);
    button.setBackgroundColor(Color.TRANSPARENT);
    return button;
  }

  /**
   * Adds one row of buttons to panel and returns the index after the last label used. Compact rows
   * put a small icon above the text on a shared rounded background; other rows show the icon
   * beside the text on separate rounded buttons.
   */
  private static int tableMenuRow(
    Activity activity,
    LinearLayout panel,
    Dialog dialog,
    List<String> labels,
    int start,
    boolean compact,
    Consumer<String> consume
  ) {
    LinearLayout row = new LinearLayout(activity);
    row.setBaselineAligned(false);
    // Long non-compact rows use fixed-width buttons inside a horizontal scroller.
    boolean equalWidth = !compact && labels.size() > 3;
    if (compact) {
      row.setBackground(background(0xFF252725, dp(activity, 8)));
    }
    int index = start;
    for (String label : labels) {
      // In a full-size row, this exact label becomes a 44dp icon-only button, which still takes
      // the next tag number.
      if (!compact && "Seguridad de la mesa".equals(label)) {
        ImageButton icon = tableMenuIcon(activity, label);
        icon.setTag("sheet.action." + index);
        icon.setOnClickListener(v -> {
          dialog.dismiss();
          consume.accept(label);
        });
        row.addView(icon, new LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 44)));
        index++;
        continue;
      }
      Button button = new RaisedButton(activity);
      button.setText(label);
      button.setAllCaps(false);
      button.setTextSize(compact ? 10f : 12f);
      button.setTextColor(0xFFEDF1EE);
      button.setGravity(compact ? Gravity.CENTER_HORIZONTAL | Gravity.TOP : Gravity.CENTER_VERTICAL | Gravity.START);
      button.setMaxLines(2);
      button.setMinWidth(0);
      button.setMinimumWidth(0);
      // Padding is left, top, right, bottom; compact rows use 2, 2, 2, 1 dp and full-size rows use
      // 9, 3, 6, 3 dp.
      button.setPadding(compact ? dp(activity, 2) : dp(activity, 9), dp(activity, compact ? 2 : 3), dp(activity, compact ? 2 : 6), dp(activity, compact ? 1 : 3));
      if (compact) {
        button.setIncludeFontPadding(false);
      }
      button.setBackground(compact ? null : background(0xFF252725, dp(activity, 8)));
      button.setContentDescription(label);
      // The tag takes the current index and the counter moves on for the next label.
      int targetIndex = index++;
      button.setTag("sheet.action." + targetIndex);
      // setCompoundDrawables uses the drawable's existing bounds, which the SheetIcon constructor
      // has already set.
      SheetIcon sprite = new SheetIcon(label, dp(activity, compact ? 16 : 17), true);
      button.setCompoundDrawablePadding(dp(activity, compact ? 1 : 5));
      if (compact) {
        button.setCompoundDrawables(null, sprite, null, null);
      } else {
        button.setCompoundDrawables(sprite, null, null, null);
      }
      button.setOnClickListener(v -> {
        dialog.dismiss();
        consume.accept(label);
      });
      // Four or more full-size labels get fixed 112dp widths. Other rows share the width equally
      // through weight 1, with compact cells 46dp tall.
      LinearLayout.LayoutParams params =
        equalWidth
          ? new LinearLayout.LayoutParams(dp(activity, 112), dp(activity, 44))
          : new LinearLayout.LayoutParams(0, dp(activity, compact ? 46 : 44), 1);
      if (!compact) {
        params.setMargins(dp(activity, 2), 0, dp(activity, 2), 0);
      }
      row.addView(button, params);
    }
    // An empty weight-1 spacer keeps a few buttons from stretching. Two full-size buttons each
    // take a third of the row instead of half, and a single button takes half. Icon-only buttons
    // have fixed widths and do not share the weights.
    if (labels.size() < 2 || (!compact && labels.size() == 2)) {
      row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
    }
    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT
    );
    rowParams.topMargin = dp(activity, 3);
    // A wrap-content scroller lets a wide row run past the screen edge; five buttons need 5 × (112
    // + 4) = 580dp.
    if (equalWidth) {
      HorizontalScrollView scroll = new HorizontalScrollView(activity);
      scroll.setHorizontalScrollBarEnabled(false);
      scroll.addView(row, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT
      ));
      panel.addView(scroll, rowParams);
    } else {
      panel.addView(row, rowParams);
    }
    return index;
  }

  /**
   * Without a window this is just a plain show. The flag is cleared after the bars are hidden so
   * the dialog can take input afterwards.
   */
  static void showImmersive(Dialog dialog) {
    Window window = dialog.getWindow();
    if (window == null) {
      dialog.show();
      return;
    }
    // Not focusable while showing so the system bars stay hidden.
    window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    dialog.show();
    FullscreenWindow.hideBars(window);
    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
  }

  /**
   * Window setup and the focus listener happen only while the dialog is not yet showing, so
   * repeated calls do not add more listeners. The content steps run on every call.
   */
  static void showFullscreen(Dialog dialog, View content) {
    Window window = dialog.getWindow();
    if (window == null) {
      dialog.show();
      return;
    }
    if (!dialog.isShowing()) {
      FullscreenWindow.prepare(window);
      window.setBackgroundDrawableResource(android.R.color.transparent);
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      window.setLayout(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT
      );
      showImmersive(dialog);
      // Hides the bars again each time the dialog window regains focus.
      window.getDecorView().getViewTreeObserver().addOnWindowFocusChangeListener(focused -> {
        if (focused) {
          FullscreenWindow.hideBars(window);
        }
      });
    }
    // Keeps any tag the caller already set on content.
    if (content.getTag() == null) {
      content.setTag("app.fullscreen.panel");
    }
    FullscreenWindow.protectContent(content, true);
  }

  /**
   * Draws a stroked glyph on a 24×24 grid scaled to size, choosing the shape from keywords in the
   * label. The tableMenu flag enables a set of alternative shapes.
   */
  private static final class SheetIcon extends Drawable {
    private final String label;
    private final int size;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean tableMenu;
    private final int ink;

    SheetIcon(String label, int size, boolean tableMenu) {
      // The default ink is a pale grey-green used by the table menu. show passes the palette
      // accent instead.
      this(label, size, tableMenu, 0xFFCBD9CF);
    }

    SheetIcon(String label, int size, boolean tableMenu, int ink) {
      // Lowercasing with Locale.ROOT makes keyword matching ignore case whatever the device
      // locale.
      this.label = label.toLowerCase(Locale.ROOT);
      this.size = size;
      this.tableMenu = tableMenu;
      this.ink = ink;
      // The bounds are set here because setCompoundDrawables relies on them being present.
      setBounds(0, 0, size, size);
    }

    @Override
    public int getIntrinsicWidth() {
      return size;
    }

    @Override
    public int getIntrinsicHeight() {
      return size;
    }

    @Override
    public void draw(Canvas canvas) {
      canvas.save();
      canvas.translate(getBounds().left, getBounds().top);
      // Scales the 24-unit drawing grid to size; a 63px icon scales by 2.625.
      canvas.scale(size / 24f, size / 24f);
      // Stroke settings are reset on every draw, so the FILL style set in the fallback branch does
      // not carry into the next frame.
      paint.setColor(ink);
      paint.setStrokeWidth(1.6f);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeCap(Paint.Cap.ROUND);
      // Branch order matters. The table-menu shapes are checked first, so "historial" draws a
      // clock in the table menu and a list elsewhere. "añadir fichas" is also matched before the
      // general "fichas" chip.
      if (tableMenu && label.contains("recoger")) {
        canvas.drawLine(6, 9, 12, 15, paint);
        canvas.drawLine(12, 15, 18, 9, paint);
      } else if (tableMenu && label.contains("seguridad")) {
        Path p = new Path();
        p.moveTo(12, 3);
        p.lineTo(20, 6);
        p.lineTo(19, 14);
        p.quadTo(17, 19, 12, 22);
        p.quadTo(7, 19, 5, 14);
        p.lineTo(4, 6);
        p.close();
        canvas.drawPath(p, paint);
        canvas.drawLine(12, 8, 12, 13, paint);
        canvas.drawPoint(12, 16, paint);
      } else if (tableMenu && label.contains("reglas")) {
        canvas.drawRoundRect(5, 3, 19, 21, 2, 2, paint);
        canvas.drawLine(8, 8, 16, 8, paint);
        canvas.drawLine(8, 12, 16, 12, paint);
        canvas.drawLine(8, 16, 13, 16, paint);
      } else if (tableMenu && label.contains("salir")) {
        canvas.drawCircle(12, 12, 9, paint);
        canvas.drawLine(7, 12, 16, 12, paint);
        canvas.drawLine(7, 12, 11, 8, paint);
        canvas.drawLine(7, 12, 11, 16, paint);
      } else if (tableMenu && label.contains("a\u00f1adir fichas")) {
        canvas.drawCircle(12, 12, 9, paint);
        canvas.drawLine(8, 12, 16, 12, paint);
        canvas.drawLine(12, 8, 12, 16, paint);
      } else if (tableMenu && label.contains("historial")) {
        // A 305° arc starting at -144° leaves a gap near the top left, where the two lines form an
        // arrowhead.
        canvas.drawArc(new RectF(4, 4, 20, 20), -144, 305, false, paint);
        canvas.drawLine(4, 9, 4, 5, paint);
        canvas.drawLine(4, 9, 8, 9, paint);
        canvas.drawLine(12, 7, 12, 12, paint);
        canvas.drawLine(12, 12, 15, 14, paint);
      } else if (label.contains("historial")) {
        canvas.drawRoundRect(new RectF(5, 3, 19, 22), 2, 2, paint);
        for (int y = 8; y < 20; y += 4) {
          canvas.drawLine(8, y, 16, y, paint);
        }
      } else if (label.contains("chat")) {
        canvas.drawRoundRect(new RectF(2, 3, 22, 18), 3, 3, paint);
        Path p = new Path();
        p.moveTo(5, 18);
        p.lineTo(5, 22);
        p.lineTo(10, 18);
        canvas.drawPath(p, paint);
        canvas.drawLine(7, 8, 17, 8, paint);
        canvas.drawLine(7, 12, 14, 12, paint);
      } else if (label.contains("fichas")) {
        canvas.drawCircle(12, 12, 9, paint);
        canvas.drawCircle(12, 12, 6, paint);
        canvas.drawLine(9, 12, 15, 12, paint);
        canvas.drawLine(12, 9, 12, 15, paint);
      } else if (label.contains("sonido")) {
        Path p = new Path();
        p.moveTo(3, 9);
        p.lineTo(7, 9);
        p.lineTo(12, 5);
        p.lineTo(12, 19);
        p.lineTo(7, 15);
        p.lineTo(3, 15);
        p.close();
        canvas.drawPath(p, paint);
        canvas.drawArc(new RectF(10, 5, 22, 19), -60, 120, false, paint);
      } else if (label.contains("ausente") || label.contains("jugar")) {
        canvas.drawCircle(12, 12, 9, paint);
        canvas.drawLine(12, 6, 12, 12, paint);
        canvas.drawLine(12, 12, 16, 15, paint);
      } else if (label.contains("asiento") || label.contains("levantar")) {
        canvas.drawRoundRect(new RectF(5, 3, 19, 13), 2, 2, paint);
        canvas.drawLine(3, 17, 21, 17, paint);
        canvas.drawLine(5, 13, 5, 22, paint);
        canvas.drawLine(19, 13, 19, 22, paint);
      } else if (label.contains("club") || label.contains("uni\u00f3n")) {
        canvas.drawCircle(9, 7, 4, paint);
        canvas.drawArc(new RectF(2, 12, 16, 25), 180, 180, false, paint);
        canvas.drawCircle(18, 9, 3, paint);
        canvas.drawArc(new RectF(14, 14, 24, 24), 180, 120, false, paint);
      } else if (label.contains("todo")) {
        canvas.drawCircle(12, 12, 9, paint);
        canvas.drawLine(12, 17, 12, 7, paint);
        canvas.drawLine(8, 11, 12, 7, paint);
        canvas.drawLine(16, 11, 12, 7, paint);
      } else {
        canvas.drawCircle(12, 12, 9, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(12, 7, 1, paint);
        canvas.drawRect(11, 10, 13, 17, paint);
      }
      canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
      paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
      paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
      return PixelFormat.TRANSLUCENT;
    }
  }
}
