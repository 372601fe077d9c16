/*
 * Builds a dialog for choosing a chip amount, bounded by a minimum, a permitted maximum and a live
 * balance. The balance supplier is read again on each refresh and confirm, and a negative balance
 * leaves permitted as the only cap. A text field, a 1000-step slider and minimum/maximum buttons
 * all write through ChipInput, and each text change reruns one refresh routine that updates the
 * limits line, slider, button states and error. The confirm handler is attached only after the
 * dialog is shown, so invalid amounts keep the dialog open and the confirm predicate decides when
 * it closes.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.function.LongPredicate;
import java.util.function.LongSupplier;

final class DominoBuyIn {
    private DominoBuyIn() {}

    /**
     * buyIn changes the wording and also requires a non-negative balance before the slider and
     * quick buttons are enabled. confirm receives the validated amount and returns true to close
     * the dialog.
     */
    static AlertDialog create(Activity activity, boolean dark, String title,
                              String actionText, String secondary, long minimum, long permitted,
                              long initial, boolean buyIn, LongSupplier available,
                              LongPredicate confirm) {
        long configuredMaximum = permitted;
        ClubPanel.Palette palette = new ClubPanel.Palette(activity, dark);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int margin = Math.round(activity.getResources().getDisplayMetrics().density * 20);
        // Uses 20dp of side padding and 10dp at the top and bottom.
        content.setPadding(margin, margin/2, margin, margin/2);

        TextView description = new TextView(activity);
        description.setTextColor(palette.ink);
        description.setText(secondary);
        content.addView(description);
        TextView limits = new TextView(activity);
        limits.setTag("domino.buyin.limits");
        limits.setTextColor(palette.ink);
        content.addView(limits);

        EditText input = new EditText(activity);
        input.setTag("buyin.amount");
        input.setGravity(Gravity.CENTER);
        input.setBackground(palette.tile(false, false));
        input.setMinimumHeight(palette.dp(44));
        input.setTextSize(26);
        input.setTextColor(palette.ink);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        ChipInput.bind(input);
        input.setContentDescription(title + " · " + ChipInput.unit(input));
        long starting = available.getAsLong();
        // The starting value is initial clamped to the range from minimum to cap. Example: minimum
        // 100, permitted 1000, balance 400 and initial 500 give min(500, 400) = 400, then max(100,
        // 400) = 400. If cap is below minimum, the field still starts at minimum.
        ChipInput.set(input, Math.max(minimum, Math.min(initial,
                starting < 0 ? configuredMaximum : Math.min(permitted, starting))));
        content.addView(input);
        TextView adjustment = new TextView(activity);
        adjustment.setTextColor(palette.muted);
        adjustment.setVisibility(View.GONE);
        content.addView(adjustment);
        ChipInput.onAdjustment(input, note -> {
            adjustment.setText(note);
            // The adjustment note is shown only while ChipInput reports a non-empty message.
            adjustment.setVisibility(note.isEmpty() ? View.GONE : View.VISIBLE);
        });

        SeekBar slider = new SeekBar(activity);
        slider.setTag("buyin.slider");
        slider.setContentDescription("Importe · " + ChipInput.unit(input));
        // The slider works in 1000 steps, and NativeControls converts between those steps and the
        // current minimum..cap range.
        slider.setMax(1000);
        content.addView(slider);

        LinearLayout quickActions = new LinearLayout(activity);
        Button minimumButton = new Button(activity);
        Button maximumButton = new Button(activity);
        minimumButton.setText("Mínimo");
        maximumButton.setText(buyIn ? "Todo el saldo" : "Máximo");
        quickActions.addView(minimumButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        quickActions.addView(maximumButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content.addView(quickActions);

        TextView error = new TextView(activity);
        error.setTag("domino.buyin.error");
        error.setTextColor(dark ? 0xffffadad : 0xff8e2020);
        content.addView(error);

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        // Keep the initial focus on the container rather than the amount field.
        content.setFocusableInTouchMode(true);
        content.requestFocus();
        AlertDialog dialog = new AlertDialog.Builder(activity, palette.alertTheme()).setTitle(title)
                .setView(scroll).setNegativeButton("Cancelar", null)
                .setPositiveButton(actionText, null).create();
        // Recomputed on every call, so a balance that changes while the dialog is open moves the
        // cap. Example: permitted 1000 with balance 400 gives 400, and with balance -1 gives 1000.
        LongSupplier currentMaximum = () -> {
            long now = available.getAsLong();
            return now < 0 ? permitted : Math.min(permitted, now);
        };
        ChipInput.maximum(input, () -> {
            long balance = available.getAsLong();
            long cap = currentMaximum.getAsLong();
            // ChipInput receives -1 when no amount can be valid: either the cap is below minimum,
            // or this is a buy-in with a negative balance.
            return cap < minimum || (buyIn && balance < 0) ? -1 : cap;
        });
        Runnable refresh = () -> {
            long cap = currentMaximum.getAsLong();
            long balance = available.getAsLong();
            long current = amount(input);
            boolean affordable = cap >= minimum;
            String allowed = minimum == permitted
                    ? ChipInput.amount(input, minimum)
                    : ChipInput.amount(input, minimum) + " a " + ChipInput.amount(input, permitted);
            String rule = buyIn ? "Mínimo · " + ChipInput.amount(input, minimum)
                    : "Cantidad permitida · " + allowed;
            limits.setText(rule + (balance >= 0 ? "\nDisponibles · "
                    + ChipInput.amount(input, balance) : ""));
            // The slider moves only for an in-range value, so a typed out-of-range number leaves
            // it where it was.
            if (affordable && current >= minimum && current <= cap) {
                slider.setProgress(NativeControls.progress(minimum, cap, current));
            }
            // When cap equals minimum, only one amount is legal, so the slider and quick buttons
            // are disabled; a buy-in with a negative balance disables them too.
            boolean enabled = affordable && cap > minimum && (!buyIn || balance >= 0);
            slider.setEnabled(enabled);
            minimumButton.setEnabled(enabled);
            maximumButton.setEnabled(enabled);
            error.setText(!affordable
                    ? "Tienes " + ChipInput.amount(input, balance) + " para jugar. Necesitas "
                    + ChipInput.amount(input, minimum) + "." : "");
            // getButton returns null until the dialog is shown; the show listener reruns refresh
            // once the button exists.
            Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (positive != null) positive.setEnabled(affordable);
        };
        // Every change to the field's text refreshes the limits, slider, buttons and error line.
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                refresh.run();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                long cap = currentMaximum.getAsLong();
                // The fromUser check skips the setProgress calls made by refresh, so a
                // programmatic slider move never writes a rounded amount back into the field.
                if (fromUser && cap >= minimum)
                    ChipInput.set(input, NativeControls.amount(minimum, cap, progress));
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        minimumButton.setOnClickListener(view -> ChipInput.set(input, minimum));
        maximumButton.setOnClickListener(view -> ChipInput.set(input, currentMaximum.getAsLong()));
        dialog.setOnShowListener(shown -> {
            TableSeating.skinEntry(dialog, palette);
            refresh.run();
            // Replacing the button's listener after show bypasses AlertDialog's automatic dismiss,
            // so the dialog closes only when confirm accepts the amount.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
                // Refreshing first ensures the cap and error line reflect the latest balance
                // before validation.
                refresh.run();
                long cap = currentMaximum.getAsLong();
                long value = amount(input);
                // An unaffordable amount is already explained on the error line, so the tap does
                // nothing more.
                if (cap < minimum) return;
                // When ChipInput.reviewMaximum reports true for this cap, the tap stops with a
                // notice asking the user to review the amount instead of confirming.
                if ((!buyIn || available.getAsLong() >= 0) && ChipInput.reviewMaximum(input, cap)) {
                    input.setError("Ajustado al máximo. Revisa el importe antes de confirmar.");
                    return;
                }
                if (value < minimum || value > cap) {
                    input.setError(buyIn ? "Indica al menos " + ChipInput.amount(input, minimum)
                            + " dentro de tu saldo disponible."
                            : "Introduce de " + ChipInput.amount(input, minimum)
                                    + " a " + ChipInput.amount(input, cap) + ".");
                    return;
                }
                if (confirm.test(value)) dialog.dismiss();
            });
        });
        return dialog;
    }

    private static long amount(EditText input) {
        // -1 is passed to ChipInput.read. A -1 result is below any non-negative minimum, so it
        // fails the range check at confirm.
        return ChipInput.read(input, -1);
    }
}
