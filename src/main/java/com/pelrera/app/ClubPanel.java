/*
 * Builds themed drop-down panels for the club screens. Palette turns AppPalette into colours,
 * gradient backgrounds, text views and icon buttons; Glyph draws the small line icons that those
 * buttons and the close control use; ClubPanel is the dialog that hosts a header and the content
 * callers add. The constructor assembles a full-screen transparent root with a dimming backdrop
 * and the panel body, and a layout listener (placePanel) moves both on every layout so the panel
 * follows an anchor view. Callers fill body(), call refreshPanelPlacement after changing content
 * and show the dialog; confirm is a ready-made single-action panel built the same way.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * A full-screen dialog whose own root view draws a partial backdrop and places a header panel
 * below an anchor view. Taps on the root outside the panel dismiss it.
 */
class ClubPanel extends Dialog {
    /**
     * Holds the activity, which is used to create views and to convert dp, plus the colours
     * resolved for one mode.
     */
    static final class Palette {
        /**
         * tile is blueTile, the badge colour behind icons and the close button's fill.
         */
        private final Activity context; final boolean dark; final int ink; final int muted; final int accent; final int tile; final int warn; private final AppPalette token;
        /**
         * Accent is copper in dark mode and blue in light mode. Every other colour comes straight
         * from AppPalette.
         */
        Palette(Activity activity, boolean night) { context = activity; dark = night; token = AppPalette.of(night); ink = token.ink; muted = token.muted; accent = night ? token.copper : token.blue; tile = token.blueTile; warn = token.warning; }
        /**
         * A card-to-page gradient with 19dp corners, layered under ClubHomeArt's texture sized to
         * the same 19dp radius.
         */
        Drawable panel() { Drawable fill = gradient(token.card, token.page, token.edge, 19); return new LayerDrawable(new Drawable[]{fill, ClubHomeArt.panelTexture(dark, dp(19))}); }
        /**
         * Alert tiles use fixed colours per mode. Normal tiles fade from card to a mode-specific
         * tint, and their border turns copper when pressed.
         */
        Drawable tile(boolean pressed, boolean alert) { if (alert) { return gradient(dark ? 0xFF473631 : 0xFFFFF9F7, dark ? 0xFF322723 : 0xFFF8EAE5, dark ? 0xFF674940 : 0xFFEAD5CD, 12); } return gradient(token.card, dark ? 0xFF2E392F : token.copperTile, pressed?token.copper:token.edge, 12); }
        /**
         * Primary buttons use the alert tile and reddish text. Left-aligned buttons get a 30dp
         * badge and a trailing "next" chevron; centred ones get a 23dp badge and no chevron.
         */
        RaisedButton button(String label, String icon, boolean left, boolean primary) { int foreground = primary ? (dark ? 0xFFF1B6A6 : 0xFF8C3D30) : accent; int badge = primary ? (dark ? 0xFF5D4139 : 0xFFF3DDD6) : tile; RaisedButton item = new RaisedButton(context); item.setText(label); item.setTextColor(primary ? foreground : ink); item.setTextSize(14); item.setTypeface(null, Typeface.BOLD); item.setAllCaps(false); item.setMinHeight(dp(44)); item.setMinimumHeight(dp(44)); item.setMinWidth(0); item.setGravity(Gravity.CENTER_VERTICAL | (left?Gravity.START:Gravity.CENTER_HORIZONTAL)); item.setPadding(dp(10), dp(7), dp(10), dp(7)); item.setCompoundDrawablePadding(dp(8)); if (icon != null) item.setCompoundDrawablesRelative(glyph(icon, foreground, badge, left?30:23), null, left?glyph("next", foreground, 0, 16):null, null); item.setBackground(tile(false, primary)); return item; }
        /**
         * Sizes are passed to setTextSize as plain numbers, which that method takes in sp.
         */
        TextView text(String value, int size, int color, boolean bold) { TextView view = new TextView(context); view.setText(value); view.setTextSize(size); view.setTextColor(color); if (bold) view.setTypeface(null, Typeface.BOLD); return view; }
        /**
         * The 8dp inset keeps the panel background off the window edges.
         */
        void skinAlert(AlertDialog dialog) { Window window=dialog.getWindow(); if(window!=null) window.setBackgroundDrawable(new InsetDrawable(panel(),dp(8))); dialog.setCanceledOnTouchOutside(true); }
        /**
         * Material alert themes matching the mode, for AlertDialog.Builder callers that then apply
         * skinAlert.
         */
        int alertTheme() { return dark ? android.R.style.Theme_Material_Dialog_Alert : android.R.style.Theme_Material_Light_Dialog_Alert; }
        /**
         * size is in dp and is converted here, because Glyph works in pixels. A tile of 0 draws no
         * badge.
         */
        Drawable glyph(String icon, int color, int tile, int size) { return new Glyph(icon, color, tile, dp(size)); }
        /**
         * Both the corner radius and the 1dp border are converted from dp.
         */
        GradientDrawable gradient(int first, int second, int stroke, int radius) { GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{first, second}); drawable.setCornerRadius(dp(radius)); drawable.setStroke(dp(1), stroke); return drawable; }
        /**
         * Rounds to whole pixels. For example, dp(19) at density 2.75 is 52.25, which gives 52.
         */
        int dp(int value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }
    }
    /**
     * Icons are drawn on a 24x24 unit grid that is scaled to the bounds. The stroke width of 1.6
     * is in grid units, so it scales with the icon.
     */
    private static final class Glyph extends Drawable {
        /**
         * size is in pixels and is also the intrinsic width and height.
         */
        private final String icon; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final int color; private final int tile; private final int size;
        /**
         * Bounds are set here because setCompoundDrawablesRelative draws with the drawable's
         * existing bounds.
         */
        Glyph(String icon, int color, int tile, int size) { this.icon=icon; this.color=color; this.tile=tile; this.size=size; setBounds(0,0,size,size); paint.setStrokeWidth(1.6f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); }
        /**
         * The canvas state is saved first, so the translate and scale applied here do not leak to
         * whatever draws next.
         */
        @Override public void draw(Canvas canvas) {
            int state=canvas.save(); canvas.translate(getBounds().left, getBounds().top); canvas.scale(getBounds().width()/24f, getBounds().height()/24f);
            // The tile fills the whole grid. The icon is then shrunk to two thirds and shifted by
            // 4, so its 24 units land in 4..20, centred on the tile.
            if(tile!=0){ paint.setColor(tile); paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(0,0,24,24,6,6,paint); canvas.translate(4,4); canvas.scale(.66666667f,.66666667f); }
            // Icons are stroked rather than filled, in the foreground colour.
            paint.setColor(color); paint.setStyle(Paint.Style.STROKE);
            // icon must be non-null, because a switch on a null String throws. Unknown names draw
            // only the tile, if there is one.
            switch(icon){
                // Head circle at 12,7. The arc's upper half spans x 5 to 19, and its lower half
                // falls outside the grid.
                case "profile": case "members": canvas.drawCircle(12,7,3.5f,paint); canvas.drawArc(new RectF(5,13,19,27),180,180,false,paint); break;
                // One framed sheet with three text lines, shared by four names.
                case "club": case "admin": case "reports": case "history": canvas.drawRoundRect(3,3,21,21,3,3,paint); line(canvas,7,8,17,8); line(canvas,7,12,17,12); line(canvas,7,16,13,16); break;
                case "chip": canvas.drawCircle(12,12,9,paint); canvas.drawCircle(12,12,5,paint); break;
                // A bell outline traced as one closed polyline, with a short clapper line below
                // it.
                case "bell": line(canvas,4,17,20,17,18,14,18,9,16,6,12,5,8,6,6,9,6,14,4,17); line(canvas,10,20,14,20); break;
                case "trophy": line(canvas,6,3,18,3,18,11,16,14,12,16,8,14,6,11,6,3); line(canvas,6,6,3,6,4,11,7,13); line(canvas,18,6,21,6,20,11,17,13); line(canvas,12,16,12,21); line(canvas,7,21,17,21); break;
                case "privacy": canvas.drawRoundRect(5,10,19,21,2,2,paint); canvas.drawArc(new RectF(8,3,16,11),180,180,false,paint); line(canvas,8,7,8,10); line(canvas,16,7,16,10); line(canvas,12,14,12,17); break;
                case "safety": line(canvas,12,2,20,6,20,13,18,17,12,22,6,17,4,13,4,6,12,2); line(canvas,8.5f,12,11,14.5f,16,9.5f); break;
                // The arc starts at -36 degrees and sweeps 285, ending at 249. That leaves a
                // 75-degree gap from just left of the top round to the upper right, where the
                // arrowhead is drawn.
                case "sync": canvas.drawArc(new RectF(4,4,20,20), -36, 285, false, paint); line(canvas,17,3,19,8,14,8); break;
                case "union": line(canvas,2.5f,9,12,3,21.5f,9,2.5f,9); line(canvas,6,10,6,19); line(canvas,12,10,12,19); line(canvas,18,10,18,19); line(canvas,3,20,21,20); break;
                case "signout": line(canvas,11,4,4,4,4,20,11,20); line(canvas,10,12,21,12); line(canvas,17,8,21,12,17,16); break;
                case "check": line(canvas,5,12,10,17,20,7); break; case "clock": canvas.drawCircle(12,12,9,paint); line(canvas,12,6,12,12,16,14); break; case "close": line(canvas,6,6,18,18); line(canvas,18,6,6,18); break; case "next": line(canvas,9,6,15,12,9,18); break;
            }
            // Restoring to the saved count also undoes the extra tile translate and scale.
            canvas.restoreToCount(state);
        }
        /**
         * values are x,y pairs, and the first pair is the start point. An odd count overruns the
         * array.
         */
        private void line(Canvas canvas, float... values){ Path path=new Path(); path.moveTo(values[0],values[1]); for(int i=2;i<values.length;i+=2) path.lineTo(values[i],values[i+1]); canvas.drawPath(path,paint); }
        /**
         * Reported as translucent because strokes and a rounded tile never cover the full bounds.
         */
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); } @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); } @Override public int getIntrinsicWidth() { return size; } @Override public int getIntrinsicHeight() { return size; } @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
    /**
     * body is the content column callers fill. placePanel is kept so refreshPanelPlacement can run
     * it again.
     */
    private final LinearLayout body; private final Palette colors; private final Runnable placePanel;
    /**
     * This shorter form leaves anchored false, so the panel uses the fixed-offset placement.
     */
    ClubPanel(Activity parent, View anchor, String eyebrow, String title, boolean dark, String attr, String closeTag, boolean scrollable) { this(parent, anchor, eyebrow, title, dark, attr, closeTag, scrollable, false); }
    /**
     * The window itself is transparent and undimmed, and is laid out full screen in onStart. The
     * root view therefore receives taps outside the panel, which is why touch-outside cancel is
     * off. The backdrop's 77dp starts at the default anchor bottom of 66dp plus the 11dp gap.
     */
    ClubPanel(Activity parent, View anchor, String eyebrow, String title, boolean dark, String attr, String closeTag, boolean scrollable, boolean anchored) { super(parent, android.R.style.Theme_Material_NoActionBar); colors=new Palette(parent, dark); requestWindowFeature(Window.FEATURE_NO_TITLE); Window window=getWindow(); window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING); FullscreenWindow.prepare(window); setCancelable(true); setCanceledOnTouchOutside(false); FrameLayout root=new FrameLayout(parent); root.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); root.setOnClickListener(view -> dismiss()); FullscreenWindow.protectContent(root,false); View backdrop=new View(parent); backdrop.setBackgroundColor(dark ? 0x8510140F : 0x45292D33); backdrop.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); FrameLayout.LayoutParams backdropParams=new FrameLayout.LayoutParams(-1,-1); backdropParams.topMargin=colors.dp(77); root.addView(backdrop, backdropParams);
        // Making body clickable stops taps inside the panel from reaching the root and dismissing
        // it.
        body=new LinearLayout(parent); body.setOrientation(LinearLayout.VERTICAL); body.setTag(attr); if(Build.VERSION.SDK_INT>=28) body.setAccessibilityPaneTitle(eyebrow); body.setClickable(true); body.setBackground(colors.panel()); body.setElevation(colors.dp(12)); body.setClipToOutline(true); body.setPadding(colors.dp(14), colors.dp(9), colors.dp(14), colors.dp(13)); body.addView(header(parent, eyebrow, title, closeTag));
        // Initial size only: scrollable panels start 440dp tall and others wrap, and placePanel
        // replaces the width and 84dp top on the first layout. anchorBounds starts at 66dp for
        // both top and bottom, the default anchor line.
        FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(-1, scrollable ? colors.dp(440) : -2, Gravity.CENTER_HORIZONTAL | Gravity.TOP); params.setMargins(colors.dp(20), colors.dp(84), colors.dp(20), colors.dp(16)); root.addView(body, params); final FrameLayout panelRoot=root; final int[] location=new int[2]; final int[] panelLocation=new int[2]; final int[] anchorBounds={colors.dp(66),colors.dp(66)};
        // Positions the panel below the anchor view and keeps the backdrop from covering the anchor.
        placePanel=() -> {
            // The root's padding is subtracted, so the sizes below are in the root's content area.
            int availableWidth=panelRoot.getWidth()-panelRoot.getPaddingLeft()-panelRoot.getPaddingRight();
            int availableHeight=panelRoot.getHeight()-panelRoot.getPaddingTop()-panelRoot.getPaddingBottom();
            // The root has not been laid out yet, so it is placed on the next layout change.
            if(availableWidth<=0 || availableHeight<=0) return;
            // Width leaves 20dp on each side, capped at 420dp and never below 1. A 360dp-wide root
            // gives a 320dp panel.
            int width=Math.max(1,Math.min(colors.dp(420),availableWidth-colors.dp(40)));
            // When anchored, the last seen anchor bounds are kept, so the panel stays put while
            // the anchor is hidden.
            int anchorTop=anchored?anchorBounds[0]:colors.dp(66);
            // Without anchoring, top and bottom are both 66dp unless the anchor is shown, which
            // gives a zero-height anchor line.
            int anchorBottom=anchored?anchorBounds[1]:anchorTop;
            // Converts the anchor's screen position into the root's content coordinates.
            if(anchor!=null && anchor.isShown()){ anchor.getLocationOnScreen(location); panelRoot.getLocationOnScreen(panelLocation); anchorTop=location[1]-panelLocation[1]-panelRoot.getPaddingTop(); anchorBottom=anchorTop+anchor.getHeight(); if(anchored){anchorBounds[0]=anchorTop; anchorBounds[1]=anchorBottom;} }
            // inset becomes the panel's bottom margin. The anchored branch may replace it through
            // CompactMenuPlacement.inset.
            int inset=colors.dp(16);
            int top;
            int height;
            // Unanchored, at density 1 with an 800px root and anchor bottom 66: top = min(84,
            // 800-98=702) = 84, and a scrollable height = min(520, 800-84-16=700) = 520.
            if(anchored){
                // The anchored height, top and inset all come from CompactMenuPlacement, with an
                // 18dp gap below the anchor.
                height=CompactMenuPlacement.maximumHeight(availableHeight,inset);
                // Measures at the exact width with at most the allowed height, so the real height
                // is known before choosing top.
                body.measure(View.MeasureSpec.makeMeasureSpec(width,View.MeasureSpec.EXACTLY),View.MeasureSpec.makeMeasureSpec(height,View.MeasureSpec.AT_MOST));
                // The measured height is used, not the cap, so short content gets a short panel.
                height=body.getMeasuredHeight();
                top=CompactMenuPlacement.top(availableHeight,height,inset,colors.dp(18),anchorTop,anchorBottom);
                inset=CompactMenuPlacement.inset(availableHeight,inset);
            } else {
                // The panel sits 18dp below the anchor but keeps 188dp (scrollable) or 98dp of
                // room above the bottom. It never goes above 0.
                top=Math.max(0,Math.min(anchorBottom+colors.dp(18),availableHeight-colors.dp(scrollable?188:98)));
                // Scrollable panels fill down to 16dp from the bottom, capped at 520dp. Others
                // wrap their content.
                height=scrollable?Math.max(1,Math.min(colors.dp(520),availableHeight-top-colors.dp(16))):-2;
            }
            // Params are reassigned only on change, because setLayoutParams requests another
            // layout and that would rerun this listener.
            if(params.width!=width||params.topMargin!=top||params.height!=height||params.bottomMargin!=inset){ params.width=width; params.topMargin=top; params.height=height; params.bottomMargin=inset; body.setLayoutParams(params); }
            // The backdrop starts 11dp below the anchor so the anchor stays uncovered. It never
            // starts lower than the panel top.
            int backdropHeight=Math.max(0,Math.min(anchorBottom+colors.dp(11),top));
            // With the default anchor at 66dp this is 77dp, the same value the constructor set.
            if(backdropParams.topMargin!=backdropHeight){ backdropParams.topMargin=backdropHeight; backdrop.setLayoutParams(backdropParams); }
        };
        // Runs after every layout of the root, including size changes. The change checks inside
        // placePanel stop it from looping.
        root.addOnLayoutChangeListener((view,left,top,right,bottom,oldLeft,oldTop,oldRight,oldBottom)->placePanel.run());
        // setContentView comes last, so every child and the listener exist before the root is
        // attached.
        setContentView(root); }
    /**
     * Exposed so helpers such as confirm can add content and reuse the same colours.
     */
    LinearLayout body() { return body; } Palette colors() { return colors; }
    /**
     * Posted so it runs after any pending layout of the body.
     */
    void refreshPanelPlacement() { body.post(placePanel); }
    /**
     * The window is stretched to MATCH_PARENT (-1) both ways on every start; the root relies on
     * this to catch taps outside the panel.
     */
    @Override protected void onStart() { super.onStart(); getWindow().setLayout(-1,-1); FullscreenWindow.hideBars(getWindow()); }
    /**
     * Bars are hidden again each time the window regains focus.
     */
    @Override public void onWindowFocusChanged(boolean focused) { super.onWindowFocusChanged(focused); if(focused) FullscreenWindow.hideBars(getWindow()); }
    /**
     * The close button has a 46dp touch target and a ripple over a 16dp-radius tile inset 7dp, so
     * the visible tile is 32dp around a 19dp glyph. Its description is "Cerrar" plus the
     * lower-cased eyebrow.
     */
    private View header(Activity parent, String eyebrow, String title, String closeTag) {
        // title must be non-null, and an empty one adds no subtitle line. Locale.ROOT keeps the
        // lower-casing independent of the device language.
        LinearLayout row=new LinearLayout(parent); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0,0,0,colors.dp(3)); LinearLayout text=new LinearLayout(parent); text.setOrientation(LinearLayout.VERTICAL); TextView heading=colors.text(eyebrow,21,colors.ink,true); if(Build.VERSION.SDK_INT>=28) heading.setAccessibilityHeading(true); text.addView(heading); if(!title.isEmpty()) text.addView(colors.text(title,12,colors.muted,false)); row.addView(text,new LinearLayout.LayoutParams(0,-2,1)); ImageButton close=new ImageButton(parent); close.setTag(closeTag); close.setContentDescription("Cerrar " + eyebrow.toLowerCase(Locale.ROOT)); close.setImageDrawable(colors.glyph("close",colors.accent,0,19)); close.setScaleType(ImageView.ScaleType.CENTER); close.setBackground(new RippleDrawable(ColorStateList.valueOf(colors.dark?0x33FFFFFF:0x2241576E), new InsetDrawable(colors.gradient(colors.tile,colors.tile,colors.tile,16),colors.dp(7)),null)); close.setOnClickListener(view->dismiss()); row.addView(close,new LinearLayout.LayoutParams(colors.dp(46),colors.dp(46))); return row; }
    /**
     * The view tags follow tag, tag.close and tag.confirm. The panel is dismissed before proceed
     * runs.
     */
    static void confirm(Activity parent, View anchor, boolean dark, String tag, String title, String description, String action, boolean danger, Runnable proceed) { ClubPanel panel=new ClubPanel(parent,anchor,title,"",dark,tag,tag+".close",false); Palette look=panel.colors(); TextView message=look.text(description,14,look.ink,false); message.setPadding(0,look.dp(5),0,look.dp(10)); panel.body().addView(message); RaisedButton button=look.button(action,danger?"signout":"check",false,danger); button.setTag(tag+".confirm"); button.setOnClickListener(view->{ panel.dismiss(); proceed.run(); }); panel.body().addView(button,new LinearLayout.LayoutParams(-1,-2)); panel.show(); }
}
