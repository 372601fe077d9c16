/*
 * Builds a vertical form for creating a table, adding a captioned row each time a factory method
 * is called and returning the input so the caller can read it. Every row is tagged
 * "table.create.<key>" with ".value", ".label" and ".unit" suffixes. Text fields chain keyboard
 * focus through the previous one, so call order sets both the layout order and the Next/Done
 * order. dialog wraps the form in a scroll view and returns a builder. The built dialog must then
 * be passed to show, which skins it, starts with the keyboard hidden and displays it immersively.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

final class TableCreationForm extends LinearLayout {
    private final Activity activity;
    private final ClubPanel.Palette colors;
    private final boolean dark;
    private final int ink;
    private final int muted;
    private final int accent;
    private final int field;
    private final int outline;
    /**
     * Read once when the form is built; every amount field shares this rate even if the current
     * rate changes later.
     */
    private final ChipDisplay.Rate amountRate = ChipDisplay.currentRate();
    /**
     * The most recent text field; the next field call turns its IME action into Next and points
     * focus forward to the new input.
     */
    private EditText last;

    TableCreationForm(Activity activity, boolean dark, boolean trioSelected) {
        super(activity);
        this.activity = activity;
        this.dark = dark;
        this.colors = new ClubPanel.Palette(activity, dark);
        ink = colors.ink;
        muted = colors.muted;
        accent = colors.accent;
        AppPalette palette = AppPalette.of(dark);
        field = palette.card;
        outline = palette.edge;
        setTag("table.create.form");
        setOrientation(VERTICAL);
        setPadding(dp(20), dp(6), dp(20), dp(8));
        // The layout itself takes focus so no text field is focused and the keyboard stays down
        // when the dialog opens.
        setFocusableInTouchMode(true);
        requestFocus();
        if (trioSelected) {
            TextView scope = text("La mesa se comparte con los jugadores "
                    + "de la Unión. Caduca tras 30 minutos sin actividad.", 13, accent, false);
            scope.setTag("table.create.scope");
            LayoutParams lp = new LayoutParams(-1, -2);
            lp.bottomMargin = dp(8);
            addView(scope, lp);
        }
    }

    int textColor() { return ink; }

    /** Wraps the form in a scroll view inside a themed dialog. */
    AlertDialog.Builder dialog(String title) {
        ScrollView scroll = new ScrollView(activity);
        // The form gets this scroll view as its parent, so calling dialog a second time throws
        // because a view can have only one parent.
        scroll.addView(this);
        return new AlertDialog.Builder(activity, colors.alertTheme())
                .setTitle(title).setView(scroll);
    }

    void show(AlertDialog dialog) {
        colors.skinAlert(dialog);
        Window window = dialog.getWindow();
        if (window != null) {
            // The keyboard starts hidden, and the window resizes when it opens so the scroll view
            // can bring the focused field into view.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        NativeActionSheet.showImmersive(dialog);
    }

    EditText name() {
        return field("name", "Nombre de la mesa", "", "");
    }

    /** Returns null when no PIN field is wanted. */
    EditText optionalPin(boolean trioSelected) {
        if (!trioSelected) return null;
        EditText pin = field("tablePin", "PIN opcional", "", "dígitos");
        TablePinAccess.configure(pin);
        pin.setHint("4 dígitos");
        pin.setContentDescription("PIN opcional de cuatro dígitos");
        return pin;
    }

    EditText number(String key, String label, long value, String unit) {
        return field(key, label, Long.toString(value), unit);
    }

    EditText amount(String key, String label, long fichas) {
        // The unit shows "fichas" for the MN rate and the rate code otherwise; a three-capital
        // code widens the input to 104dp.
        EditText input = field(key, label, "", "MN".equals(amountRate.code)
                ? "fichas" : amountRate.code);
        ChipInput.bind(input, amountRate);
        ChipInput.set(input, fichas);
        // Only decimal inputs get an adjustment line, added right after the row; it stays hidden
        // until ChipInput reports a non-empty message.
        if (ChipInput.decimal(input)) {
            TextView adjusted = text("", 12, muted, false);
            adjusted.setVisibility(GONE);
            adjusted.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            addView(adjusted);
            ChipInput.onAdjustment(input, message -> {
                adjusted.setText(message);
                adjusted.setVisibility(message.isEmpty() ? GONE : VISIBLE);
            });
        }
        return input;
    }

    /** A null amount leaves the field blank. */
    EditText optionalAmount(String key, String label, Long fichas) {
        // A null amount is bound as 0 and then cleared, so the binding exists but the field shows
        // the "Sin máximo" hint.
        EditText input = amount(key, label, fichas == null ? 0 : fichas);
        if (fichas == null) input.setText("");
        input.setHint("Sin máximo");
        return input;
    }

    /**
     * selected must be a valid index into values.
     */
    Spinner choice(String key, String label, String[] values, int selected) {
        Spinner spinner = new Spinner(new ContextThemeWrapper(activity, colors.alertTheme()),
                Spinner.MODE_DROPDOWN);
        String prefix = "table.create." + key;
        spinner.setTag(prefix + ".value");
        spinner.setId(View.generateViewId());
        spinner.setContentDescription(label);
        ArrayAdapter<String> values2 = new ArrayAdapter<String>(
                activity, android.R.layout.simple_spinner_item, values) {
            @Override public View getView(int position, View convert, ViewGroup parent) {
                // Rows are rebuilt on every call, ignoring convert, so each one gets the form's
                // text colour and size.
                TextView item = text(getItem(position), 15, ink, false);
                item.setGravity(Gravity.CENTER_VERTICAL);
                item.setMinHeight(dp(44));
                return item;
            }

            @Override public View getDropDownView(int position, View convert, ViewGroup parent) {
                TextView item = text(getItem(position), 15, ink, false);
                item.setGravity(Gravity.CENTER_VERTICAL);
                item.setMinHeight(dp(48));
                item.setPadding(dp(10), 0, dp(10), 0);
                return item;
            }
        };
        spinner.setAdapter(values2);
        spinner.setSelection(selected);
        TextView caption = text(label, 14, ink, true);
        caption.setTag(prefix + ".label");
        caption.setLabelFor(spinner.getId());
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(caption, new LayoutParams(0, -2, 1));
        // The spinner is fixed at 142×44dp on the right and the caption takes the remaining width.
        row.addView(spinner, new LayoutParams(dp(142), dp(44)));
        LayoutParams lp = new LayoutParams(-1, -2);
        lp.bottomMargin = dp(5);
        addView(row, lp);
        return spinner;
    }

    void note(String message) {
        TextView view = text(message, 12, muted, false);
        view.setPadding(0, dp(8), 0, 0);
        addView(view);
    }

    private EditText field(String key, String label, String value, String unit) {
        // An empty unit gives a capitalised text input stacked under its caption; any unit gives a
        // right-aligned numeric input beside the caption, followed by the unit label.
        boolean compact = unit.isEmpty();
        String prefix = "table.create." + key;
        EditText input = new EditText(new ContextThemeWrapper(activity, colors.alertTheme()));
        input.setTag(prefix + ".value");
        input.setId(View.generateViewId());
        input.setInputType(compact
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                : InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine(true);
        input.setTextSize(16);
        input.setTextColor(ink);
        input.setBackground(inputBackground());
        input.setBackgroundTintList(null);
        input.setPadding(dp(10), 0, dp(10), 0);
        input.setGravity((compact ? Gravity.START : Gravity.END) | Gravity.CENTER_VERTICAL);
        input.setText(value);
        input.setContentDescription(compact ? label : label + " en " + unit);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        // Only the newest field keeps Done, so the last field created ends the chain.
        if (last != null) {
            last.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            last.setNextFocusForwardId(input.getId());
        }
        last = input;
        TextView caption = text(label, 14, ink, true);
        caption.setTag(prefix + ".label");
        caption.setLabelFor(input.getId());
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(compact ? VERTICAL : HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        if (!compact) {
            row.setBaselineAligned(false);
            caption.setPadding(0, 0, dp(4), 0);
            row.addView(caption, new LayoutParams(0, -2, 1));
            // Example: unit "USD" matches three capitals and gets 104dp; "fichas" or "dígitos"
            // gets 85dp.
            row.addView(input, new LayoutParams(dp(unit.matches("[A-Z]{3}") ? 104 : 85), dp(44)));
            TextView unitLabel = text(unit, 12, muted, false);
            unitLabel.setTag(prefix + ".unit");
            unitLabel.setPadding(dp(6), 0, 0, 0);
            row.addView(unitLabel);
        } else {
            caption.setPadding(0, 0, 0, dp(4));
            row.addView(caption, new LayoutParams(-1, -2));
            row.addView(input, new LayoutParams(-1, dp(44)));
        }
        LayoutParams lp = new LayoutParams(-1, -2);
        lp.bottomMargin = dp(5);
        addView(row, lp);
        return input;
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    /** Accent outline while focused, plain outline otherwise. */
    private StateListDrawable inputBackground() {
        StateListDrawable state = new StateListDrawable();
        // A StateListDrawable uses the first matching state, so the focused outline must come
        // before the empty catch-all.
        state.addState(new int[]{android.R.attr.state_focused}, outline(accent));
        state.addState(new int[0], outline(outline));
        return state;
    }

    private GradientDrawable outline(int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(field);
        shape.setCornerRadius(dp(9));
        shape.setStroke(dp(1), stroke);
        return shape;
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; for example 20dp at density 2.75 gives 55 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
