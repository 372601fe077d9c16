/*
 * A compact bold single-line button that switches between two looks: a plain "Pararse" look with
 * an exit glyph, and a highlighted "✓ Al terminar" look used when the local unit and the match are
 * both alive. Callers invoke render repeatedly with the current flags. Drawables and colors are
 * rebuilt only on the first call or when that look flips, while the enabled state, long-click and
 * accessibility text are refreshed on every call. When the shortcut is on, the long-click is
 * offered to accessibility services under its own label.
 */
package com.pelrera.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;

final class TableStandButton extends Button {
    static final int WIDTH_DP = 86;

    private final boolean dark;
    /**
     * When true, long-click is enabled while the local unit is alive, and
     * onInitializeAccessibilityNodeInfo relabels that action.
     */
    private final boolean immediateShortcut;
    /**
     * painted and scheduled cache the last drawn look, so render rebuilds drawables only on the
     * first call or when exitScheduled changes.
     */
    private boolean painted;
    private boolean scheduled;

    TableStandButton(Context context, boolean dark, boolean immediateShortcut) {
        super(context);
        this.dark = dark;
        this.immediateShortcut = immediateShortcut;
        setAllCaps(false);
        // Zero minimums let the button size to its text plus the padding set in render, instead of
        // the theme's default button size.
        setMinWidth(0);
        setMinimumWidth(0);
        setMinHeight(0);
        setMinimumHeight(0);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        setIncludeFontPadding(false);
        setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Text shrinks from 11 sp down to 9 sp in 1 sp steps so the single line fits the available
        // width.
        setAutoSizeTextTypeUniformWithConfiguration(9, 11, 1, TypedValue.COMPLEX_UNIT_SP);
        setStateListAnimator(null);
    }

    void render(boolean localUnitAlive, boolean matchAlive, boolean retryAvailable) {
        // Enabled depends only on retryAvailable, independently of which look is painted.
        setEnabled(retryAvailable);
        setLongClickable(immediateShortcut && localUnitAlive);
        boolean exitScheduled = localUnitAlive && matchAlive;
        // For example, a first call with (true, true, x) paints the scheduled look; repeating it
        // skips this block; a later (true, false, x) repaints the plain look.
        if (!painted || scheduled != exitScheduled) {
            painted = true;
            scheduled = exitScheduled;
            setText(exitScheduled ? "✓ Al terminar" : "Pararse");
            // accent colors both the enabled text and the exit glyph; disabled text uses a
            // separate fixed color.
            int accent = dark ? (exitScheduled ? 0xffc2ead4 : 0xffe0ece5)
                    : (exitScheduled ? 0xff215941 : 0xff35463d);
            // A ColorStateList takes the first matching state set, so the not-enabled entry must
            // come before the empty set, which matches everything.
            setTextColor(new ColorStateList(
                    new int[][] {new int[] {-android.R.attr.state_enabled}, new int[] {}},
                    new int[] {dark ? 0xffa4b4aa : 0xff687b70, accent}));
            setCompoundDrawablesRelative(
                    exitScheduled ? null
                            : new HomeGlyph("exit", accent, dp(14)),
                    null, null, null);
            // Glyph padding is dropped when there is no glyph, so the text stays centered.
            setCompoundDrawablePadding(exitScheduled ? 0 : dp(3));

            GradientDrawable surface = new GradientDrawable();
            surface.setColor(dark ? (exitScheduled ? 0xff254435 : 0xff202e27)
                    : (exitScheduled ? 0xffdceee3 : 0xffeef2ee));
            surface.setCornerRadius(dp(12));
            surface.setStroke(dp(1), dark ? (exitScheduled ? 0xff6b9f83 : 0xff435a4e)
                    : (exitScheduled ? 0xff72a68a : 0xffa9bab0));
            // With a null mask the ripple is bounded by the rounded surface.
            RippleDrawable interactive = new RippleDrawable(
                    ColorStateList.valueOf(dark ? 0x33ffffff : 0x26003120),
                    surface, null);
            // The inset leaves 2 dp left and right and 5 dp top and bottom between the view bounds
            // and the visible surface.
            setBackground(new InsetDrawable(
                    interactive, dp(2), dp(5), dp(2), dp(5)));
            setPadding(dp(8), 0, dp(8), 0);
            // Clearing the tint keeps theme tinting from recoloring the surface built above.
            setBackgroundTintList(null);
        }
        // Three cases: scheduled, alive but not scheduled (which also mentions leaving when
        // finished), and not alive.
        String description = exitScheduled ? "Al terminar. Cancelar salida programada"
                : localUnitAlive ? "Pararse. Salir al terminar" : "Pararse";
        CharSequence previous = getContentDescription();
        // Setting the description only when its text differs avoids repeated accessibility updates
        // when render runs with unchanged input.
        if (!description.contentEquals(previous == null ? "" : previous)) {
            setContentDescription(description);
        }
        // setStateDescription exists only from API 30; a null value clears it when the look
        // returns to plain.
        if (Build.VERSION.SDK_INT >= 30) {
            setStateDescription(exitScheduled ? "Salida programada" : null);
        }
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // The default long-click action is removed before the labelled one is added, so the node
        // does not list two actions with the same id.
        if (isLongClickable() && isEnabled()) {
            info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_LONG_CLICK);
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    AccessibilityNodeInfo.ACTION_LONG_CLICK, "Levantarme ahora"));
        }
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel; for example 14 dp at density 2.75 is
     * 38.5, which rounds to 39.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
