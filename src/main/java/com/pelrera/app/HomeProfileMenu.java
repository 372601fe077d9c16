/*
 * Builds a profile dropdown on top of ClubPanel: a scrollable column holding a counter button and
 * one button per Action, placed in the panel body. Every button dismisses the panel and hands its
 * Runnable to pickAndRun instead of running it, so the caller controls how it runs. Only
 * setCounterAction shows the counter, changes its text or enables it, and it asks the panel to
 * reposition afterwards.
 */
package com.pelrera.app;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;
import java.util.function.Consumer;

/**
 * Profile menu with a hidden counter entry first, then one button per action in list order.
 */
final class HomeProfileMenu extends ClubPanel {
    /**
     * One immutable menu entry. key is passed to Palette.button as its second argument and also
     * ends the button's tag.
     */
    static final class Action {
        final String key, title; final boolean destructive; final Runnable run;
        /**
         * In this form only the key "signout" is marked destructive.
         */
        Action(String k, String t, Runnable r) { this(k, t, k.equals("signout"), r); }
        Action(String k, String t, boolean d, Runnable r) { key = k; title = t; destructive = d; run = r; }
    }

    private final RaisedButton counter;
    private Runnable counterAction;
    private boolean counterPending;

    HomeProfileMenu(Activity host, View trigger, String name,
            boolean dark, List<Action> actions, Consumer<Runnable> pickAndRun) {
        // This short form fixes the title and tag root, so every menu built through it uses the
        // same tags.
        this(host, trigger, "Perfil", name, dark, actions, pickAndRun, "home63.profile");
    }

    HomeProfileMenu(Activity host, View trigger, String title, String name,
            boolean dark, List<Action> actions, Consumer<Runnable> pickAndRun, String tagRoot) {
        // Tags are derived from tagRoot: ".menu", ".close", and ".option.<key>" for each entry.
        super(host, trigger, title, name, dark, tagRoot + ".menu", tagRoot + ".close",
                false, true);
        Palette p = colors();
        ScrollView scroll = new ScrollView(host);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout list = new LinearLayout(host);
        list.setOrientation(LinearLayout.VERTICAL);

        // Because it is added before the action buttons, the counter is always the list's first
        // child.
        counter = p.button("Contador", "history", true, false);
        counter.setTag(tagRoot + ".option.counter");
        counter.setMinimumHeight(p.dp(48));
        // A polite live region lets accessibility services announce the switch to "Cargando…" and
        // back without interrupting.
        counter.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // Stays hidden until setCounterAction supplies an action or a pending state.
        counter.setVisibility(View.GONE);
        counter.setOnClickListener(v -> {
            // Read at click time so the latest setCounterAction applies; with no action the menu
            // stays open.
            Runnable r = counterAction;
            if (r == null) return;
            // The menu is dismissed before the chosen action is handed to pickAndRun.
            dismiss();
            pickAndRun.accept(r);
        });
        LinearLayout.LayoutParams counterLp =
                new LinearLayout.LayoutParams(-1, -2); counterLp.topMargin = p.dp(8);
        list.addView(counter, counterLp);

        for (Action a : actions) {
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(-1, -2); lp.topMargin = p.dp(8);
            RaisedButton b = p.button(a.title, a.key, true, a.destructive);
            // Duplicate action keys produce duplicate tags.
            b.setTag(tagRoot + ".option." + a.key); b.setMinimumHeight(p.dp(48));
            // The enhanced-for variable is fresh on each pass, so each button captures and runs
            // its own Action.
            b.setOnClickListener(v -> { dismiss(); pickAndRun.accept(a.run); });
            list.addView(b, lp);
        }
        // ScrollView takes a single direct child, so all buttons go into the one list it holds.
        scroll.addView(list); body().addView(scroll, new LinearLayout.LayoutParams(-1, -2));
    }

    void setCounterAction(Runnable action, boolean pending) {
        // Unchanged input skips relayout; actions are compared by reference.
        if (action == counterAction && pending == counterPending) return;
        counterAction = action; counterPending = pending;
        // Action set: visible and enabled. Only pending: visible, disabled, showing "Cargando…".
        // Neither: gone.
        counter.setVisibility(action != null || pending ? View.VISIBLE : View.GONE);
        // Pending with no action keeps the button visible but unclickable. The click listener also
        // returns early when counterAction is null.
        counter.setEnabled(action != null);
        counter.setText(action == null && pending ? "Cargando…" : "Contador");
        // A visibility change alters the panel height, so placement is recomputed.
        refreshPanelPlacement();
    }
}
