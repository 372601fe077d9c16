/*
 * Builds a card-game practice screen: a fixed header with a back button and title, above a
 * scrolling column that callers rebuild by calling clear() and then appending rows in order.
 * Between beginTable and endTable, attach() places new views on a drawn felt table instead of the
 * plain body, and the felt also switches the text and button colours. Hands keep, under each
 * title, the card identities they last showed, so a rebuild animates only the cards that changed.
 * Private views draw chip stacks, the wooden rail, playing cards and a centred card grid. Money
 * goes to chips() in hundredths, so callers multiply whole amounts by 100.
 */
package com.pelrera.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.IntConsumer;
import java.util.function.LongConsumer;

/**
 * One instance owns the whole view tree returned by view(); its methods append in call order, so
 * the screen layout follows the order the caller uses.
 */
final class CasinoPracticeUi {
    private static final int GOLD = 0xffffd79f;
    private static final int FELT_INK = 0xfffff2d9;
    private static final int FELT_MUTED = 0xffd7e9d9;
    private final PracticeUi design;
    private final LinearLayout root;
    private final ScrollView scroll;
    private final LinearLayout body;
    /**
     * Keyed by hand title, holding one identity string per card slot; clear() leaves it alone, so
     * a rebuilt hand is compared with the last one shown under the same title.
     */
    private final Map<String, List<String>> renderedHands = new HashMap<>();
    /**
     * Non-null only between beginTable and endTable; while set, attach() targets it and note,
     * status and button use felt colours.
     */
    private LinearLayout felt;
    /**
     * Holds the hands of the open table; hand() dereferences it, so hands must be added between
     * beginTable and endTable.
     */
    private LinearLayout handGroup;
    /**
     * Set by beginTable; true puts hands side by side, each with its cards in a single row.
     */
    private boolean paired;
    /**
     * Kept in a field so the posted restore reads the position saved by the latest clear().
     */
    private int scrollToRestore;

    CasinoPracticeUi(Activity activity, boolean dark, String title, Runnable back) {
        design = new PracticeUi(activity, dark);
        root = design.column();
        AppImageStore.prefetchCards(root);
        root.setBackground(ClubHomeArt.backdrop(dark));

        LinearLayout header = design.row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(12), dp(9), dp(12), dp(5));
        Button backButton = design.button("‹", "casino.back", back);
        backButton.setContentDescription("Volver a Cartas");
        backButton.setTextSize(21);
        header.addView(backButton, new LinearLayout.LayoutParams(dp(46), dp(44)));
        TextView titleView = design.label(title, 22);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(titleView, new LinearLayout.LayoutParams(0, dp(44), 1));
        // Empty spacer as wide as the back button, so the weighted title stays centred on the
        // screen.
        header.addView(new View(activity), new LinearLayout.LayoutParams(dp(46), dp(44)));
        root.addView(header, new LinearLayout.LayoutParams(-1, -2));

        scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setClipToPadding(false);
        body = design.column();
        body.setPadding(dp(10), 0, dp(10), dp(12));
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 lets the scroll view fill whatever space the header leaves.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    View view() { return root; }
    private int dp(int value) { return design.dp(value); }

    /**
     * Drops any open table so the next rows go to the body, and saves the scroll offset before the
     * views are removed.
     */
    void clear() {
        handGroup = null;
        felt = null;
        scrollToRestore = scroll.getScrollY();
        body.removeAllViews();
        // Rebuilding can change the content height; restore the reading
        // position once the new content is laid out.
        scroll.post(() -> scroll.scrollTo(0, scrollToRestore));
    }

    /**
     * Full-width card-coloured row: a small chip stack, a muted caption taking the spare width,
     * then the amount in bold accent colour.
     */
    void balance(String text) {
        LinearLayout row = design.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(9), dp(4), dp(9), dp(4));
        row.setBackground(design.theme.surface(design.theme.card, 12));
        row.addView(new ChipStack(design.activity, 0xff994a34), new LinearLayout.LayoutParams(dp(27), dp(29)));
        TextView label = design.label("Fichas de práctica", 13);
        label.setTextColor(design.theme.muted);
        row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        TextView amount = design.label(text, 18);
        amount.setTypeface(Typeface.DEFAULT_BOLD);
        amount.setTextColor(design.theme.accent);
        row.addView(amount, new LinearLayout.LayoutParams(-2, -2));
        attach(row, 5);
    }

    void heading(String text) {
        TextView label = design.label(text, 15);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        attach(label, 7);
    }

    void note(String text) {
        TextView label = design.label(text, 13);
        // Inside a table the plain muted colour would sit on green cloth, so a light felt tone is
        // used instead.
        label.setTextColor(felt == null ? design.theme.muted : FELT_MUTED);
        attach(label, 4);
    }

    /**
     * Off the felt an active status gets a tinted rounded panel, while on the felt it only changes
     * text colour to gold and is centred.
     */
    void status(String text, boolean active) {
        TextView label = design.label(text, 15);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        if (felt == null) {
            label.setTextColor(active ? design.theme.accent : design.theme.ink);
            label.setBackground(design.theme.surface(active ? design.theme.tint : design.theme.card, 13));
        } else {
            label.setTextColor(active ? GOLD : FELT_INK);
            label.setGravity(Gravity.CENTER);
        }
        label.setPadding(dp(8), dp(5), dp(8), dp(5));
        // A polite live region lets accessibility services announce the new text after each
        // rebuild.
        label.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        attach(label, 4);
    }

    /**
     * Starts a felt table; hands added next go into handGroup, and any other attached rows stack
     * under the hands inside the same felt.
     */
    void beginTable(boolean side) {
        paired = side;
        LinearLayout table = design.column();
        table.setTag("casino.felt");
        table.setBackground(new FeltRail(dp(1), paired));
        table.setPadding(dp(21), dp(21), dp(21), dp(22));
        // Attached while felt still holds its earlier value, so the new table is not added into
        // itself.
        attach(table, 6);
        felt = table;
        handGroup = paired ? design.row() : design.column();
        felt.addView(handGroup, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Later attach() calls go back to the scrolling body; the felt view stays in the layout.
     */
    void endTable() {
        handGroup = null;
        felt = null;
    }

    /**
     * Draws one titled hand inside the open table, with an optional gold result line under the
     * title.
     */
    void hand(String title, List<PracticeDeck.Card> cards, int hiddenCards, String result) {
        LinearLayout hand = design.column();
        hand.setPadding(dp(paired ? 2 : 5), 0, dp(paired ? 2 : 5), dp(4));
        boolean hasResult = result != null && !result.isEmpty();
        LinearLayout heading = design.column();
        heading.setGravity(Gravity.CENTER);
        TextView name = design.label(title, 14);
        name.setTypeface(Typeface.create("serif", Typeface.BOLD));
        name.setTextColor(FELT_INK);
        name.setGravity(Gravity.CENTER);
        heading.addView(name, new LinearLayout.LayoutParams(-1, -2));
        if (hasResult) {
            TextView won = design.label(result, 12);
            won.setTextColor(GOLD);
            won.setTypeface(Typeface.DEFAULT_BOLD);
            won.setGravity(Gravity.CENTER);
            heading.addView(won, new LinearLayout.LayoutParams(-1, -2));
        }
        hand.addView(heading, new LinearLayout.LayoutParams(-1, -2));
        List<String> previous = renderedHands.get(title);
        List<String> current = new ArrayList<>();
        // At least two slots are drawn; for example cards 1 and hiddenCards 1 give a card and a
        // back, and an empty hand with no hidden cards gives two blank placeholders.
        int shown = Math.max(2, cards.size() + hiddenCards);
        // Paired tables use narrower 39dp cards in a single row; stacked hands use 44dp cards that
        // can wrap.
        CardRows cardRows = new CardRows(design.activity, dp(paired ? 39 : 44), dp(60), dp(2), paired);
        for (int i = 0; i < shown; i++) {
            PracticeDeck.Card card = i < cards.size() ? cards.get(i) : null;
            // Slots past the real cards count as face-down until hiddenCards are used up; later
            // slots stay blank with an empty identity.
            boolean facedown = card == null && i < cards.size() + hiddenCards;
            String identity = facedown ? "back" : card == null ? "" : card.label() + card.suit;
            current.add(identity);
            PlayingCard visual = new PlayingCard(design.activity, card, facedown);
            // CardRows measures each child with its own exact sizes, so these layout params do not
            // set the card size.
            cardRows.addView(visual, new ViewGroup.LayoutParams(dp(42), dp(57)));
            // Animate only the cards that changed since this hand was last shown.
            boolean changed = !identity.isEmpty() && (previous == null || i >= previous.size()
                    || !identity.equals(previous.get(i)));
            // Skipped when system animations are off, so the cards then appear in place at full
            // opacity.
            if (changed && ValueAnimator.areAnimatorsEnabled()) {
                visual.setTranslationY(-dp(5));
                visual.setAlpha(0.55f);
                // The start delay cycles 0, 30, 60 and 90 ms over every four slots, so new cards
                // drop in one after another.
                visual.animate().translationY(0).alpha(1f).setDuration(145)
                        .setStartDelay((i % 4) * 30L).start();
            }
        }
        hand.addView(cardRows, new LinearLayout.LayoutParams(-1, -2));
        // Stored after the loop so the next call with this title compares against what is on
        // screen now.
        renderedHands.put(title, current);
        LinearLayout.LayoutParams params = paired
                ? new LinearLayout.LayoutParams(0, -2, 1)
                : new LinearLayout.LayoutParams(-1, -2);
        // Only stacked hands after the first get a 4dp gap; side-by-side hands share the row with
        // no top margin.
        params.topMargin = dp(handGroup.getChildCount() == 0 || paired ? 0 : 4);
        handGroup.addView(hand, params);
    }

    /**
     * With a null action the spots are plain labels without ripple or selected state, showing the
     * bet for display only.
     */
    void wagerSpots(String[] labels, int selected, IntConsumer action) {
        LinearLayout spots = design.row();
        spots.setGravity(Gravity.CENTER);
        for (int i = 0; i < labels.length; i++) {
            final int spotIndex = i;
            TextView spot = action == null
                    ? design.label(labels[i], 12)
                    : design.button(labels[i], null, () -> action.accept(spotIndex));
            boolean chosen = selected == i;
            // Tag "casino.bet.i" gives each spot a stable lookup key by index.
            spot.setTag("casino.bet." + i);
            spot.setSelected(chosen && action != null);
            spot.setTypeface(Typeface.DEFAULT_BOLD);
            spot.setTextSize(12);
            spot.setTextColor(chosen ? 0xff241c13 : FELT_INK);
            spot.setGravity(Gravity.CENTER);
            spot.setPadding(dp(2), 0, dp(2), 0);
            spot.setMinWidth(0);
            spot.setMinHeight(0);
            // Long labels shrink from 12sp down to 9sp in 1sp steps to fit inside the oval.
            spot.setAutoSizeTextTypeUniformWithConfiguration(9, 12, 1, 2);
            GradientDrawable chip = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                    chosen ? 0xffffe5b9 : 0xff28634a, chosen ? 0xffe8b969 : 0xff164033});
            chip.setShape(GradientDrawable.OVAL);
            chip.setStroke(dp(chosen ? 2 : 1), chosen ? 0xfffff0cf : 0xffb4975f);
            Drawable display = action == null ? chip : new RippleDrawable(
                    ColorStateList.valueOf(0x30ffdf9a), chip, null);
            spot.setBackground(display);
            // A lone spot gets a fixed 116x49dp oval; several spots share the row equally at 58dp
            // high.
            LinearLayout.LayoutParams params = labels.length == 1
                    ? new LinearLayout.LayoutParams(dp(116), dp(49))
                    : new LinearLayout.LayoutParams(0, dp(58), 1);
            params.setMargins(dp(3), 0, dp(3), 0);
            spots.addView(spot, params);
        }
        attach(spots, 7);
    }

    void tableStake(String label, String money, boolean highlighted) {
        LinearLayout stake = design.row();
        stake.setGravity(Gravity.CENTER);
        // The highlighted flag only changes the chip face colour.
        stake.addView(new ChipStack(design.activity, highlighted ? 0xffa44233 : 0xff466589),
                new LinearLayout.LayoutParams(dp(27), dp(30)));
        TextView text = design.label(label + " · " + money, 13);
        text.setTextColor(GOLD);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        stake.addView(text, new LinearLayout.LayoutParams(-2, -2));
        attach(stake, 1);
    }

    /**
     * A single action always uses the primary style.
     */
    void action(String label, Runnable action) { attach(button(label, action, true), 8); }

    /**
     * Lays out buttons in rows, only the first styled as primary; the arrays must match in length
     * or it throws.
     */
    void actions(String[] labels, Runnable[] actions) {
        if (labels.length != actions.length) throw new IllegalArgumentException("Acciones incompletas");
        // Four labels give two rows of two; any other count uses rows of three, so five labels
        // give three then two.
        int columns = labels.length == 4 ? 2 : 3;
        for (int start = 0; start < labels.length; start += columns) {
            LinearLayout row = design.row();
            for (int i = start; i < Math.min(labels.length, start + columns); i++)
                addButton(row, button(labels[i], actions[i], i == 0));
            attach(row, 6);
        }
    }

    /**
     * The selected index gets the primary style and selected state; an index outside the range
     * highlights nothing.
     */
    void choices(String[] labels, int selected, IntConsumer action) {
        if (labels.length == 0) return;
        Configuration screen = design.activity.getResources().getConfiguration();
        int columns = choiceColumns(labels.length, screen.screenWidthDp, screen.fontScale);
        for (int start = 0; start < labels.length; start += columns) {
            LinearLayout row = design.row();
            for (int i = start; i < Math.min(labels.length, start + columns); i++) {
                int index = i;
                // index is a per-iteration copy, so each lambda reports its own position.
                Button choice = button(labels[i], () -> action.accept(index), i == selected);
                choice.setSelected(i == selected);
                addButton(row, choice);
            }
            attach(row, 5);
        }
    }

    /**
     * The TreeSet sorts and removes duplicates; minimum is always first and presets count only in
     * (minimum, maximum].
     */
    void wagers(long[] presets, long minimum, long maximum, long chosen, LongConsumer action) {
        TreeSet<Long> values = new TreeSet<>();
        values.add(minimum);
        for (long preset : presets) if (preset > minimum && preset <= maximum) values.add(preset);
        // Keeps at least two choices when the range allows: presets {5, 50} with minimum 10 and
        // maximum 20 give [10, 20].
        if (values.size() == 1 && minimum < maximum) values.add(maximum);
        List<Long> ordered = new ArrayList<>(values);
        String[] labels = new String[ordered.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = chips(ordered.get(i) * 100);
        // A chosen amount not in the list gives index -1, so no choice is highlighted and the
        // extra button shows that amount.
        choices(labels, ordered.indexOf(chosen), index -> action.accept(ordered.get(index)));
        // When minimum equals maximum there is nothing else to pick, so no custom amount button
        // appears.
        if (minimum < maximum) attach(button(ordered.contains(chosen) ? "Otra cantidad"
                : "Otra cantidad · " + chips(chosen * 100), () -> customWager(minimum, maximum, chosen, action), false), 5);
    }

    /**
     * Asks for a whole number in a dialog and passes it to action only when it parses and lies
     * within [minimum, maximum].
     */
    private void customWager(long minimum, long maximum, long current, LongConsumer action) {
        EditText input = new EditText(design.activity);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(Long.toString(current));
        input.setSelectAllOnFocus(true);
        input.setContentDescription("Fichas a apostar");
        LinearLayout content = design.column();
        content.setPadding(dp(24), 0, dp(24), 0);
        content.addView(input, new LinearLayout.LayoutParams(-1, -2));
        String helper = "Entre " + chips(minimum * 100) + " y "
                + chips(maximum * 100) + " fichas enteras.";
        // The positive button gets no listener here because AlertDialog would close the dialog on
        // any click.
        AlertDialog dialog = design.alert()
                .setTitle("Otra cantidad")
                .setMessage(helper)
                .setView(content)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Elegir", null)
                .create();
        // The real listener is set once the dialog is shown, so invalid input shows an error and
        // leaves the dialog open.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            long value;
            try {
                // Empty text or digits too large for a long throw here and show the same range
                // message.
                value = Long.parseLong(input.getText().toString().trim());
            } catch (NumberFormatException error) {
                input.setError(helper);
                return;
            }
            if (value < minimum || value > maximum) {
                input.setError(helper);
                return;
            }
            // The dialog closes before action runs, so a rebuild triggered by action happens with
            // the dialog gone.
            dialog.dismiss();
            action.accept(value);
        }));
        dialog.show();
    }

    /**
     * For example 7 items at 360dp and font scale 1 give token 54, (360 - 28) / 54 = 6 columns, 2
     * rows and thus 4 per row, laid out 4 then 3.
     */
    static int choiceColumns(int count, int widthDp, float fontScale) {
        // Each column needs about 54dp, scaled up with larger fonts.
        int tokenDp = Math.round(54f * Math.max(1f, fontScale));
        int columns = Math.max(1, (widthDp - 28) / tokenDp);
        // count must be positive, since zero rows would divide by zero; choices returns early on
        // an empty list.
        int rows = (count + columns - 1) / columns;
        // Spread the items evenly over the rows instead of leaving a short last row.
        return (count + rows - 1) / rows;
    }

    /**
     * Equal weights split the row evenly between buttons, with 2dp on each side.
     */
    private void addButton(LinearLayout row, Button button) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(dp(2), 0, dp(2), 0);
        row.addView(button, params);
    }

    /**
     * Styling depends on felt at creation time, so buttons made during a table get the gold or
     * green felt look.
     */
    private Button button(String label, Runnable action, boolean primary) {
        Button button = design.button(label, null, action);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setMinHeight(dp(44));
        button.setTextSize(13);
        int colour = primary ? design.theme.primary : design.theme.card;
        GradientDrawable background = design.theme.surface(colour, 12);
        int text = primary ? design.theme.primaryInk : design.theme.ink;
        if (felt != null) {
            background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                    primary ? 0xffffe5bc : 0xff2a634b, primary ? 0xffdcb178 : 0xff183c30});
            background.setCornerRadius(dp(12));
            background.setStroke(dp(1), 0xffba9b61);
            text = primary ? 0xff2c2117 : FELT_INK;
        }
        Drawable ripple = new RippleDrawable(ColorStateList.valueOf(0x28000000), background, null);
        button.setBackground(ripple);
        button.setTextColor(text);
        // A null action gives a visible but disabled button.
        if (action == null) button.setEnabled(false);
        return button;
    }

    /**
     * Every appended row fills the width; top is a dp margin above it.
     */
    private void attach(View view, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(top);
        (felt == null ? body : felt).addView(view, params);
    }

    /**
     * Scales the value by two decimal places and formats it for Spain, dropping zero cents: 1000
     * gives "10", 1234567 gives "12.345,67".
     */
    static String chips(long centimos) {
        NumberFormat spanish = NumberFormat.getNumberInstance(
                new Locale("es", "ES"));
        spanish.setMinimumFractionDigits(0);
        spanish.setMaximumFractionDigits(2);
        return spanish.format(BigDecimal.valueOf(centimos, 2));
    }

    /**
     * Three chips drawn from the bottom (i = 2) up so the top chip paints last; each has a darker
     * rim, a coloured face, a gold edge, and the top one an inner ring.
     */
    private static final class ChipStack extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();
        private final int face;

        /**
         * Decorative only, so accessibility services skip it.
         */
        ChipStack(Context context, int face) { super(context); this.face = face; setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);}

        @Override protected void onDraw(Canvas canvas) {
            float width = getWidth(), height = getHeight();
            float radiusX = width * .32f, cx = width * .5f;
            for (int i = 2; i >= 0; i--) {
                float cy = height * .42f + i * height * .12f, radiusY = radiusX * .56f;
                box.set(cx - radiusX, cy - radiusY, cx + radiusX, cy + radiusY);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xff624326);
                // The dark oval reaches 7% of the height below the face, giving each chip a
                // visible edge.
                canvas.drawOval(box.left, box.top, box.right, box.bottom + height * .07f, paint);
                paint.setColor(face);
                canvas.drawOval(box, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(1f, width * .045f));
                paint.setColor(GOLD);
                canvas.drawOval(box, paint);
                if (i == 0) {
                    box.inset(radiusX * .26f, radiusX * .15f);
                    canvas.drawOval(box, paint);
                }
            }
            paint.setStyle(Paint.Style.FILL);
        }
    }

    /** Wooden rail and cloth behind a table; the gradients are rebuilt only
     * when the bounds change. */
    private static final class FeltRail extends Drawable {
        /**
         * All geometry below comes from onBoundsChange, and draw reuses these objects on each
         * pass.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path outline = new Path();
        private final RectF outer = new RectF(), inner = new RectF(), groove = new RectF();
        /**
         * Corner radii as x,y pairs in Path.addRoundRect order, starting top-left, so entries 0 to
         * 3 are the two top corners.
         */
        private final float[] radius8 = new float[8];
        /**
         * One dp in pixels, as passed by beginTable; every inset and stroke width scales with it.
         */
        private final int unit;
        /**
         * True gives all corners the same radius; false makes the top corners flatter.
         */
        private final boolean exactRails;
        private float radius;
        private LinearGradient wood, cloth;
        FeltRail(int unit, boolean exactRails) {
            this.unit = unit;
            this.exactRails = exactRails;
        }
        /**
         * Empty bounds are ignored, leaving wood null so draw does nothing until real bounds
         * arrive.
         */
        @Override protected void onBoundsChange(Rect b) {
            if (b.width() <= 0 || b.height() <= 0) return;
            // The bottom is inset twice as much as the other sides.
            outer.set(b.left + unit, b.top + unit, b.right - unit, b.bottom - unit * 2);
            inner.set(outer); inner.inset(9 * unit, 9 * unit);
            // The radius is the smallest of 80 units, a quarter of the width and 34% of the
            // height.
            radius = Math.min(80 * unit, Math.min(outer.width() * .25f, outer.height() * .34f));
            wood = new LinearGradient(outer.left, outer.top, outer.right, outer.bottom,
                    new int[]{0xff6f402b, 0xffaa7450, 0xff523121, 0xff8c583d}, null,
                    Shader.TileMode.CLAMP);
            cloth = new LinearGradient(inner.left, inner.top, inner.right, inner.bottom,
                    new int[]{0xff255d47, 0xff124934, 0xff143a2d}, null, Shader.TileMode.CLAMP);
        }
        private void path(RectF bounds, float corner) {
            // With a rounded rail and radius 40, the top corners get 22.8.
            float horizontal = exactRails ? corner : corner * .57f;
            // The top corners get the smaller radius unless the rail is exact.
            for (int i = 0; i < radius8.length; i++) radius8[i] = i < 4
                    ? horizontal : corner;
            outline.rewind();
            outline.addRoundRect(bounds, radius8, Path.Direction.CW);
        }
        /**
         * Paint order is wood rail, light edge, three clipped grooves, a dark seam around the
         * cloth, the cloth gradient, clipped diagonal hatching, then a gold edge.
         */
        @Override public void draw(Canvas c) {
            if (wood == null || inner.isEmpty()) return;
            paint.setStyle(Paint.Style.FILL);
            path(outer, radius); paint.setShader(wood); c.drawPath(outline, paint); paint.setShader(null);
            paint.setColor(0xffdeb387); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(.8f * unit); c.drawPath(outline, paint);
            paint.setStyle(Paint.Style.FILL);
            int state = c.save(); c.clipPath(outline); paint.setColor(0x37f5c192); paint.setStrokeWidth(.6f * unit);
            // The grooves sit 3, 4.7 and 6.4 units inside the rail, each with a radius shrunk by
            // its inset but never under one unit.
            for (int i = 0; i < 3; i++) { float inset = (3f + i * 1.7f) * unit;
                groove.set(outer); groove.inset(inset, inset); path(groove, Math.max(unit, radius - inset)); paint.setStyle(Paint.Style.STROKE); c.drawPath(outline, paint); }
            c.restoreToCount(state);
            // The wide dark stroke is drawn before the cloth fill, so only its outer half shows,
            // as a seam between wood and cloth.
            path(inner, Math.max(2 * unit, radius - 8 * unit)); paint.setColor(0xff272521); paint.setStrokeWidth(3 * unit); c.drawPath(outline, paint);
            paint.setStyle(Paint.Style.FILL); paint.setShader(cloth); c.drawPath(outline, paint); paint.setShader(null);
            state = c.save(); c.clipPath(outline); paint.setStrokeWidth(.6f * unit); paint.setColor(0x16eccd94);
            // Hatch spacing grows with the table size but never drops below 5 units.
            float distance = Math.max(5 * unit, (inner.width() + inner.height()) / 130f);
            // Lines start one inner height left of the cloth so the diagonals also cover its
            // lower-left corner.
            for (float x = inner.left - inner.height(); x <= inner.right; x += distance) c.drawLine(x, inner.top, x + inner.height(), inner.bottom, paint);
            c.restoreToCount(state);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(unit); paint.setColor(0xffa58d5c); c.drawPath(outline, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
        /**
         * Rounded corners leave transparent pixels, so the drawable is not opaque.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /** Lays cards out in centred rows of up to seven columns, or in a single row. */
    private static final class CardRows extends ViewGroup {
        /**
         * cardWidth and cardHeight are the full card size; margin is added on both sides of each
         * cell.
         */
        private final int cardWidth, cardHeight, margin;
        private final boolean singleRow;
        /**
         * Computed in onMeasure and read by onLayout, which relies on a measure pass having run.
         */
        private int columns, cellWidth, displayedHeight;
        CardRows(Context context, int cardWidth, int cardHeight, int margin, boolean singleRow) {
            super(context); this.cardWidth = cardWidth; this.cardHeight = cardHeight;
            this.margin = margin; this.singleRow = singleRow;
        }
        /**
         * For example, with one pixel per dp, 9 cards of width 44, margin 2 and width 300 give
         * cells of 48, 6 columns and 2 rows.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int naturalWidth = Math.min(7, getChildCount()) * (cardWidth + margin * 2);
            int width = resolveSize(naturalWidth, widthSpec);
            cellWidth = Math.max(1, Math.min(width, cardWidth + margin * 2));
            columns = Math.max(1, Math.min(7, width / cellWidth));
            // In a single row every child gets a column and cells shrink to fit: 3 cards of 39 in
            // 120 give cells of 40, scale 36/39 and height about 55.
            if (singleRow) {
                columns = Math.max(1, getChildCount());
                cellWidth = Math.max(1, Math.min(cellWidth, width / columns));
            }
            float widthFit = (cellWidth - margin * 2f) / cardWidth;
            // Keep the card's aspect ratio when the cell is narrower than the card.
            displayedHeight = Math.max(1, Math.round(cardHeight * Math.min(1f, widthFit)));
            // Every child gets the same exact size, whatever size its layout params ask for.
            int tileWidth = MeasureSpec.makeMeasureSpec(Math.max(1, cellWidth - margin * 2), MeasureSpec.EXACTLY);
            int tileHeight = MeasureSpec.makeMeasureSpec(displayedHeight, MeasureSpec.EXACTLY);
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).measure(tileWidth, tileHeight);
            }
            int rows = (getChildCount() + columns - 1) / columns;
            // The height covers every row, each as tall as a card plus a margin above and below.
            setMeasuredDimension(width, resolveSize(rows * (displayedHeight + margin * 2), heightSpec));
        }
        /**
         * Each row is centred on its own, so a short last row sits in the middle.
         */
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            for (int start = 0; start < getChildCount(); start += columns) {
                int inRow = Math.min(columns, getChildCount() - start);
                int offset = (getWidth() - inRow * cellWidth) / 2;
                int x = offset + margin, y = start / columns * (displayedHeight + margin * 2) + margin;
                for (int i = start; i < start + inRow; i++) {
                    getChildAt(i).layout(x, y, x + getChildAt(i).getMeasuredWidth(), y + displayedHeight);
                    x += cellWidth;
                }
            }
        }
    }

    /**
     * Draws a face card from bitmap art or drawn text, a patterned back, or a faint empty
     * placeholder when both card and hidden are absent.
     */
    private static final class PlayingCard extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF box = new RectF();
        private final String art;
        private final PracticeDeck.Card card;
        private final boolean hidden;
        PlayingCard(Context context, PracticeDeck.Card card, boolean hidden) {
            super(context);
            this.card = card;
            this.hidden = hidden;
            // Only aces and ranks 11 and up get an art key, made from the lower-cased label and
            // suit letter; other ranks are drawn as text.
            art = card == null || card.rank != 1 && card.rank < 11
                    ? null
                    : "card_" + card.label().toLowerCase(Locale.ROOT)
                    + Character.toLowerCase(card.suit);
            if (card != null) {
                setContentDescription(card.label() + " " + suitName(card.suit));
                setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            } else if (hidden) {
                setContentDescription("Carta oculta");
                setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            } else {
                // Empty placeholders are decorative, so accessibility services skip them.
                setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
        }

        /**
         * H, D and C have their own names; any other suit letter reads as "pica".
         */
        private static String suitName(char suit) {
            switch (suit) {
                case 'H': return "corazón";
                case 'D': return "diamante";
                case 'C': return "trébol";
                default: return "pica";
            }
        }

        @Override protected void onDraw(Canvas canvas) {
            float width = getWidth(), height = getHeight(), radius = width * .10f;
            box.set(1, 1, width - 1, height - 1);
            paint.setStyle(Paint.Style.FILL);
            // Face-up cards get cream, backs a solid green, and placeholders a translucent green.
            paint.setColor(card == null
                    ? (hidden ? 0xff365a46 : 0x3042956d)
                    : 0xfffff9eb);
            canvas.drawRoundRect(box, radius, radius, paint);
            if (hidden) {
                paint.setColor(0xff8a9e77); paint.setStrokeWidth(1);
                int count = canvas.save(); canvas.clipRect(3, 3, width - 3, height - 3);
                // Two sets of diagonal lines spaced a sixth of the width apart form the back
                // pattern; the clip keeps them off the 3px border.
                for (float x = -height; x < width + height; x += width / 6f) {
                    canvas.drawLine(x, 2, x + height, height, paint);
                    canvas.drawLine(x, 2, x - height, height, paint);
                }
                canvas.restoreToCount(count); LogoView.drawEmblem(canvas, width * .30f, height * .34f, width * .40f);
            } else if (card != null) {
                // When no bitmap comes back, the label and suit symbol are drawn in their place.
                Bitmap faceArt = art == null ? null : AppImageStore.get(this, art);
                if (faceArt != null) {
                    Path clip = new Path();
                    clip.addRoundRect(box, radius, radius, Path.Direction.CW);
                    int state = canvas.save(); canvas.clipPath(clip);
                    canvas.drawBitmap(faceArt, null, box, paint);
                    canvas.restoreToCount(state);
                } else {
                    // Hearts and diamonds are red; every other suit is dark.
                    boolean red = card.suit == 'H' || card.suit == 'D';
                    paint.setColor(red ? 0xffb2263a : 0xff1d2c27);
                    paint.setTypeface(Typeface.create("serif", Typeface.BOLD));
                    paint.setTextAlign(Paint.Align.LEFT); paint.setTextSize(width * .34f);
                    canvas.drawText(card.label(), width * .13f, height * .29f, paint);
                    paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(width * .54f);
                    canvas.drawText(card.symbol(), width * .53f, height * .73f, paint);
                }
            }
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.5f);
            // Placeholders get a duller outline than real cards and backs.
            paint.setColor(card == null && !hidden ? 0xff9d8e64 : 0xffc9ab7e);
            canvas.drawRoundRect(box, radius, radius, paint); paint.setStyle(Paint.Style.FILL);
        }
    }
}
