package com.pelrera.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Bottom-end launcher button that opens a vertical tray of tool tiles in a popup. The tray's last
 * child is always the close button, which the popup places over the launcher while the launcher is
 * hidden.
 */
final class ClubAgentBar extends FrameLayout {
    /**
     * Declaration order fixes the tray order. Tiles are inserted at index 0, so the first tool
     * ends up just above the close button and the last tool at the top. title is the spoken
     * description and label is the short tile text.
     */
    enum Tool {
        INBOX("Bandeja de entrada", "Bandeja"),
        MEMBERS("Miembros", "Miembros"),
        ACCOUNTING("Contador", "Contador"),
        DATA("Datos", "Datos"),
        ADMINISTRATION("Administración", "Admin."),
        MEMBER_DETAILS("Detalles del miembro", "Detalles");

        final String title;
        final String label;

        Tool(String title, String label) {
            this.title = title;
            this.label = label;
        }
    }

    private static final int TARGET_DP = 48;
    private static final int TILE_GAP_DP = 5;
    private static final int SHADOW_SPACE_DP = 4;
    private static final int COPPER = 0xFFF0C298;
    private static final int ICE_BLUE = 0xFFC1DAEB;
    private static final int LABEL_COLOR = 0xFFF9F6F0;
    private static final int LABEL_SP = 9;

    private final PopupWindow popup;
    private final ScrollView trayScroll;
    private final LinearLayout tray;
    private final RaisedImageButton opener;
    private final TextView badge;
    private final Button inbox;

    /**
     * Tools without an entry in actions get no tile. An empty map leaves only the close button,
     * and then the tray never opens.
     */
    ClubAgentBar(Context context, Map<Tool, Runnable> actions) {
        this(context, actions, null);
    }

    /**
     * With this constructor the tray stays empty, and every launcher click goes to opener instead
     * of the built-in tray.
     */
    ClubAgentBar(Context context, Consumer<View> opener) {
        this(context, Collections.emptyMap(), opener);
    }

    /**
     * The boolean is ignored; this behaves like the two-argument constructor.
     */
    ClubAgentBar(Context context, Map<Tool, Runnable> actions, boolean unused) {
        this(context, actions);
    }

    /**
     * The boolean is ignored; this behaves like the two-argument constructor.
     */
    ClubAgentBar(Context context, Consumer<View> opener, boolean unused) {
        this(context, opener);
    }

    private ClubAgentBar(Context context, Map<Tool, Runnable> actions, Consumer<View> opener) {
        super(context);
        setTag("club.agent.bar");

        tray = new LinearLayout(context);
        tray.setOrientation(LinearLayout.VERTICAL);
        tray.setTag("club.agent.tray");

        int shadow = dp(SHADOW_SPACE_DP);
        // The padding leaves room for the tiles' elevation shadows, and turning off
        // clip-to-padding lets them draw into it. showTools adds this shadow twice to the popup
        // size.
        tray.setPadding(shadow, shadow, shadow, shadow);
        tray.setClipToPadding(false);

        trayScroll = new ScrollView(context);
        trayScroll.setVerticalScrollBarEnabled(false);
        trayScroll.setOverScrollMode(OVER_SCROLL_NEVER);
        trayScroll.addView(tray, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        popup = new PopupWindow(trayScroll,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        // The transparent background keeps only the tiles visible. With a focusable popup and
        // outside touches enabled, a tap elsewhere dismisses the tray.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        // There are no window transitions because the tiles animate themselves in showTools.
        popup.setEnterTransition(null);
        popup.setExitTransition(null);

        RaisedImageButton close = launcher(context, true);
        close.setTag("club.agent.close");
        close.setContentDescription("Cerrar herramientas del club");
        close.setOnClickListener(ignored -> popup.dismiss());
        // The close button is added first, and tool tiles go in at index 0 ahead of it, so close
        // stays the last child.
        tray.addView(close, new LinearLayout.LayoutParams(dp(TARGET_DP), dp(TARGET_DP)));

        Button openedInbox = null;
        for (Tool tool : Tool.values()) {
            Runnable action = actions.get(tool);
            if (action == null) continue;

            Button button = button(tool.label);
            button.setContentDescription(tool.title);
            button.setTextSize(LABEL_SP);
            // Labels shrink from 9 down to 7 sp in 1 sp steps (unit 2 is sp) so they fit on one
            // line in the 48 dp tile.
            button.setAutoSizeTextTypeUniformWithConfiguration(7, LABEL_SP, 1, 2);
            button.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            button.setTag("club.agent." + tool.name().toLowerCase(Locale.ROOT));
            button.setCompoundDrawablesWithIntrinsicBounds(null,
                    new ToolIcon(tool, dp(19)), null, null);
            button.setCompoundDrawablePadding(dp(2));
            button.setBackground(toolSurface(false));
            button.setElevation(dp(2));
            button.setOnClickListener(ignored -> {
                // The tray is dismissed before the action runs, so it is closed whatever the
                // action does.
                popup.dismiss();
                action.run();
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    dp(TARGET_DP), dp(TARGET_DP));
            // Each tool tile has a gap below it but the close button has none, which is why
            // showTools counts tileCount - 1 gaps.
            params.bottomMargin = dp(TILE_GAP_DP);
            tray.addView(button, 0, params);
            if (tool == Tool.INBOX) openedInbox = button;
        }
        // This stays null when no INBOX action was given, and setUnread checks for that.
        inbox = openedInbox;

        this.opener = launcher(context, false);
        this.opener.setTag("club.agent.open");
        this.opener.setContentDescription("Abrir herramientas del club");
        this.opener.setOnClickListener(v -> {
            // Here opener is the constructor's Consumer, not the field. When none was given, the
            // built-in tray opens.
            if (opener == null) showTools();
            else opener.accept(v);
        });
        LayoutParams launcherParams = new LayoutParams(dp(TARGET_DP), dp(TARGET_DP),
                Gravity.END | Gravity.BOTTOM);
        launcherParams.setMarginEnd(dp(10));
        launcherParams.topMargin = dp(3);
        launcherParams.bottomMargin = dp(10);
        addView(this.opener, launcherParams);

        badge = new TextView(context);
        badge.setText("!");
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(10);
        badge.setGravity(Gravity.CENTER);
        badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        GradientDrawable indicator = new GradientDrawable();
        indicator.setColor(0xFFD51B25);
        indicator.setShape(GradientDrawable.OVAL);
        badge.setBackground(indicator);
        badge.setElevation(dp(4));
        addView(badge, new LayoutParams(dp(14), dp(14),
                Gravity.START | Gravity.TOP));
        // The badge stays hidden until setUnread reports a count above zero. Its START|TOP gravity
        // is overridden by onLayout.
        badge.setVisibility(GONE);

        // Restores the launcher that showTools hid and resets every tool tile, skipping the close
        // button (the last child). This way a dismiss in mid-animation doesn't leave tiles faded
        // or shifted on the next open.
        popup.setOnDismissListener(() -> {
            this.opener.setAlpha(1f);
            this.opener.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            for (int index = 0; index < tray.getChildCount() - 1; index++) {
                View child = tray.getChildAt(index);
                child.animate().cancel();
                child.setAlpha(1f);
                child.setTranslationY(0f);
            }
        });
    }

    /**
     * A zero or negative count hides the badge and drops the "avisos nuevos" wording from both
     * descriptions.
     */
    void setUnread(int count) {
        badge.setVisibility(count > 0 ? VISIBLE : GONE);
        opener.setContentDescription(count > 0
                ? "Abrir herramientas del club, avisos nuevos"
                : "Abrir herramientas del club");
        if (inbox != null) {
            inbox.setContentDescription(count > 0
                    ? "Bandeja de entrada, avisos nuevos"
                    : Tool.INBOX.title);
        }
    }

    /**
     * Pins the badge over the launcher's top-end corner, 2 dp past its side and 3 dp above it,
     * clamped to the bar's top. In RTL that corner is the launcher's left. Skipped while the badge
     * is hidden.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (badge.getVisibility() != VISIBLE) {
            return;
        }
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        int width = badge.getMeasuredWidth();
        int height = badge.getMeasuredHeight();
        int badgeLeft = rtl ? opener.getLeft() - dp(2)
                : opener.getRight() - width + dp(2);
        int badgeTop = Math.max(0, opener.getTop() - dp(3));
        badge.layout(badgeLeft, badgeTop, badgeLeft + width, badgeTop + height);
    }

    /**
     * Opens the tray so that its bottom tile, the close button, covers the launcher. Does nothing
     * when detached, already showing, without tool tiles, or without room for at least one tile.
     */
    private void showTools() {
        if (!opener.isAttachedToWindow() || popup.isShowing()
                || tray.getChildCount() <= 1) return;

        Rect visible = new Rect();
        int[] location = new int[2];
        opener.getWindowVisibleDisplayFrame(visible);
        opener.getLocationOnScreen(location);

        int shadow = dp(SHADOW_SPACE_DP);
        int tileCount = tray.getChildCount();
        // Tiles plus gaps plus shadow at both ends. For example, at density 2 with three tools
        // (four children): 4*96 + 3*10 + 2*8 = 430 px.
        int desiredHeight = tileCount * dp(TARGET_DP)
                + (tileCount - 1) * dp(TILE_GAP_DP)
                + shadow * 2;
        // The tray grows upwards from the launcher and may not pass the top of the visible frame.
        int maximumHeight = location[1] + opener.getHeight() - visible.top + shadow;
        int height = Math.min(desiredHeight, maximumHeight);
        // Not even the close button would fit.
        if (height < dp(TARGET_DP) + shadow * 2) return;

        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        popup.setWidth(dp(TARGET_DP) + shadow * 2);
        popup.setHeight(height);
        // The close tile takes the launcher's place, so the launcher is hidden both visually and
        // for accessibility until dismiss.
        opener.setAlpha(0f);
        opener.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The negative y offset lifts the popup so that it ends one shadow below the launcher's
        // bottom. The x offset of one shadow width, mirrored in RTL, lines the tiles up with the
        // launcher despite the tray padding.
        popup.showAsDropDown(opener, rtl ? -shadow : shadow,
                shadow - height, Gravity.END);

        // This is posted because heights are known only after layout. When maximumHeight caps the
        // tray, it scrolls to the bottom so the close button and the nearest tools stay in view.
        trayScroll.post(() -> {
            if (popup.isShowing()) {
                trayScroll.scrollTo(0, Math.max(0,
                        tray.getHeight() - trayScroll.getHeight()));
            }
        });

        // With animations turned off, the tiles simply stay fully shown.
        if (!ValueAnimator.areAnimatorsEnabled()) return;
        DecelerateInterpolator interpolator = new DecelerateInterpolator();
        // The close button is skipped. The tile nearest it starts first and each higher tile
        // starts 30 ms later; for example, three tools get delays of 0, 30 and 60 ms.
        int mainIndex = tray.getChildCount() - 2;
        for (int index = mainIndex; index >= 0; index--) {
            View child = tray.getChildAt(index);
            child.setAlpha(0f);
            child.setTranslationY(dp(9));
            child.animate()
                    .setStartDelay((mainIndex - index) * 30L)
                    .setDuration(145)
                    .setInterpolator(interpolator)
                    .alpha(1f)
                    .translationY(0f)
                    .start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The popup must not outlive the window that its anchor leaves.
        popup.dismiss();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The popup position is computed from the launcher at open time, so a width change closes
        // it.
        if (w != oldw) popup.dismiss();
    }

    /**
     * Button's default minimum sizes and padding would enlarge the 48 dp square, so zeroing them
     * keeps the tile at its layout size. The constructor replaces the transparent background with
     * toolSurface.
     */
    private Button button(String text) {
        Button button = new RaisedButton(getContext());
        button.setText(text);
        button.setTextColor(LABEL_COLOR);
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(dp(1), dp(2), dp(1), dp(2));
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setHorizontallyScrolling(false);
        button.setIncludeFontPadding(false);
        button.setBackgroundColor(Color.TRANSPARENT);
        return button;
    }

    /**
     * Used for both the launcher and the tray's close tile. close selects the X icon and the
     * warmer surface.
     */
    private RaisedImageButton launcher(Context context, boolean close) {
        RaisedImageButton button = new RaisedImageButton(context);
        button.setImageDrawable(new LauncherIcon(close, dp(22), COPPER));
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setPadding(0, 0, 0, 0);
        button.setBackground(toolSurface(close));
        button.setElevation(dp(3));
        return button;
    }

    private GradientDrawable toolSurface(boolean close) {
        GradientDrawable surface = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                close
                        ? new int[]{0xFF87573F, 0xFF694637}
                        : new int[]{0xFF545E6B, 0xFF3C424A});
        surface.setCornerRadius(dp(8));
        surface.setStroke(dp(1), close ? 0xFF725142 : 0xFF454952);
        return surface;
    }

    /**
     * Rounds to the nearest pixel; for example, 48 dp at density 2.625 is 126 px.
     */
    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Drawn on a 24-unit grid scaled to its bounds, so the 1.8 stroke width is in grid units too.
     * Draws an X for close, otherwise four small squares.
     */
    private static final class LauncherIcon extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean close;
        private final int size;

        LauncherIcon(boolean close, int size, int color) {
            this.close = close;
            this.size = size;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND);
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
            canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
            if (close) {
                canvas.drawLine(5, 5, 19, 19, paint);
                canvas.drawLine(19, 5, 5, 19, paint);
            } else {
                canvas.drawRoundRect(4, 4, 10, 10, 1, 1, paint);
                canvas.drawRoundRect(14, 4, 20, 10, 1, 1, paint);
                canvas.drawRoundRect(4, 14, 10, 20, 1, 1, paint);
                canvas.drawRoundRect(14, 14, 20, 20, 1, 1, paint);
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

        /**
         * Only strokes are painted, so the rest of the bounds stays transparent.
         */
        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * A stroked outline per tool on the same 24-unit grid. The path is built once in the
     * constructor, and draw only scales it.
     */
    private static final class ToolIcon extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final int size;

        ToolIcon(Tool tool, int size) {
            this.size = size;
            // People and data tools get the ice blue stroke; the rest get copper.
            int color = tool == Tool.DATA
                    || tool == Tool.MEMBERS
                    || tool == Tool.MEMBER_DETAILS
                    ? ICE_BLUE
                    : COPPER;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.7f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            outline(tool);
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
            canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
            canvas.drawPath(path, paint);
            canvas.restore();
        }

        private void outline(Tool tool) {
            switch (tool) {
                case INBOX:
                    path.addRect(4, 5, 20, 19, Path.Direction.CW);
                    path.moveTo(4, 13);
                    path.lineTo(9, 13);
                    path.lineTo(11, 15);
                    path.lineTo(13, 15);
                    path.lineTo(15, 13);
                    path.lineTo(20, 13);
                    break;
                case MEMBERS:
                    person(8.5f);
                    path.moveTo(16f, 4.1f);
                    path.cubicTo(19.1f, 4.8f, 19.1f, 9.2f, 16f, 9.9f);
                    path.moveTo(17, 13);
                    path.cubicTo(19.2f, 13, 21, 14.8f, 21, 17);
                    path.lineTo(21, 19);
                    break;
                case ACCOUNTING:
                    path.addRoundRect(3, 5, 21, 19, 3, 3, Path.Direction.CW);
                    path.moveTo(3, 10);
                    path.lineTo(21, 10);
                    path.moveTo(16, 15);
                    path.lineTo(18, 15);
                    break;
                case DATA:
                    path.moveTo(4, 5);
                    path.lineTo(4, 19);
                    path.lineTo(20, 19);
                    path.moveTo(8, 16);
                    path.lineTo(8, 12);
                    path.moveTo(13, 16);
                    path.lineTo(13, 8);
                    path.moveTo(18, 16);
                    path.lineTo(18, 10);
                    break;
                case MEMBER_DETAILS:
                    person(12f);
                    break;
                case ADMINISTRATION:
                    path.moveTo(12, 3);
                    path.lineTo(19, 6);
                    path.lineTo(19, 11);
                    path.cubicTo(19, 15.3f, 16, 18.9f, 12, 21);
                    path.cubicTo(8, 18.9f, 5, 15.3f, 5, 11);
                    path.lineTo(5, 6);
                    path.close();
                    path.moveTo(9, 12);
                    path.lineTo(11, 14);
                    path.lineTo(15, 10);
                    break;
            }
        }

        /**
         * Draws a head of radius 3 at (x, 7) and shoulders 11 units wide, centred on x. MEMBERS
         * places it left of centre and adds a partial second figure; MEMBER_DETAILS centres it at
         * 12.
         */
        private void person(float x) {
            path.addCircle(x, 7, 3, Path.Direction.CW);
            path.moveTo(x - 5.5f, 19);
            path.lineTo(x - 5.5f, 17);
            path.quadTo(x - 5.5f, 13, x - 1.5f, 13);
            path.lineTo(x + 1.5f, 13);
            path.quadTo(x + 5.5f, 13, x + 5.5f, 17);
            path.lineTo(x + 5.5f, 19);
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
