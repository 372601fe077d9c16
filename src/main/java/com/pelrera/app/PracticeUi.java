/*
 * Builds the themed widgets for the practice table (columns, rows, labels, buttons, alert builders
 * and the fullscreen dialog) from one ClubLobbyTheme. Sizes are given in dp and converted with the
 * display density.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class PracticeUi {
    final Activity activity;
    final ClubLobbyTheme theme;
    final int background;

    PracticeUi(Activity activity, boolean dark) {
        this.activity = activity;
        theme = new ClubLobbyTheme(activity, dark);
        background = theme.palette.page;
    }

    /**
     * Converts dp to pixels and rounds. At density 2.0, dp(44) gives 88 and dp(6) gives 12.
     */
    int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * The dark flag picks the dark or the light Material alert style, so confirmations match the
     * page.
     */
    AlertDialog.Builder alert() {
        return new AlertDialog.Builder(activity, theme.dark
            ? android.R.style.Theme_Material_Dialog_Alert
            : android.R.style.Theme_Material_Light_Dialog_Alert);
    }

    LinearLayout column() { LinearLayout value = new LinearLayout(activity); value.setOrientation(LinearLayout.VERTICAL); return value; }

    LinearLayout row() { return new LinearLayout(activity); }

    TextView label(String text, float size) {
        TextView view = new TextView(activity); view.setText(text); view.setTextSize(size);
        view.setTextColor(theme.ink); view.setPadding(dp(6), dp(3), dp(6), dp(3)); return view;
    }

    /**
     * The tag is the lookup key the callers assign, such as "practice.table.join". The click
     * listener ignores the view and just runs the action.
     */
    Button button(String text, String tag, Runnable action) {
        Button view = new Button(activity); view.setText(text); view.setAllCaps(false);
        view.setTextSize(13); view.setTextColor(theme.accent); view.setBackground(theme.surface(theme.tint, 10));
        view.setPadding(dp(8), 0, dp(8), 0); view.setMinWidth(0); view.setMinimumWidth(0);
        // A fixed minimum height of 42 dp while the minimum width is cleared, so short labels such
        // as "‹" stay narrow but are still tall enough to tap.
        view.setMinHeight(dp(42)); view.setTag(tag); view.setOnClickListener(button -> action.run());
        return view;
    }

    Dialog dialog(View content, Runnable closed) {
        Dialog value = new Dialog(activity, android.R.style.Theme_Material_NoActionBar_Fullscreen);
        value.setContentView(content); value.setCanceledOnTouchOutside(false);
        // Tapping outside does not dismiss the dialog. Any dismissal, including dismiss() from
        // code, runs closed.
        value.setOnDismissListener(ignored -> closed.run()); return value;
    }

    void expand(Dialog value) {
        // Does nothing when the dialog has no window yet. Otherwise it paints the page color,
        // fills the screen, protects the content view and hides the system bars.
        Window window = value.getWindow(); if (window == null) return;
        window.setBackgroundDrawable(new ColorDrawable(background)); FullscreenWindow.prepare(window);
        window.setLayout(-1, -1);
        View protectedContent = window.findViewById(android.R.id.content);
        if (protectedContent != null) FullscreenWindow.protectContent(protectedContent, false);
        FullscreenWindow.hideBars(window);
    }
}
