/*
 * Builds the practice-table screen, made of a status row with a saved squeeze toggle, a TableView
 * scene and a betting bar, and keeps it in step with game snapshots passed to update. Each
 * accepted snapshot goes to the renderer and then to paint, which sets button visibility, the
 * wager slider and the card-selection strip from the snapshot's "can" flags, its turn deadline and
 * the local pending state. A 200 ms main-thread tick repaints so the countdown and the pending
 * lockout run out without new messages. Every outgoing action passes through send, which applies a
 * two-second lockout by stamping submittedAt, and close stops the tick and removes the strip.
 */
package com.pelrera.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PracticeCards implements PracticeSession.Screen {
    private final Activity activity;
    private final PracticeSession.Controls actions;
    private final String actor;
    private final LinearLayout root;
    private final FrameLayout scene;
    private final TableView renderer;
    private final LinearLayout betControls;
    private final LinearLayout amountRow;
    private final TextView status, amount;
    private final SeekBar wager;
    private final Button fold, match, raise, next, show;
    /**
     * Bound to the main looper so tick, and the paint it triggers, run on the UI thread alongside
     * the view callbacks.
     */
    private final Handler clock = new Handler(Looper.getMainLooper());
    private JSONObject game;
    private boolean closed;
    private boolean loadingWager, showFolded;
    /**
     * submittedAt is the uptime of the last send, with 0 meaning nothing is pending; receivedAt
     * and serverAt pair the local uptime and server time of the latest snapshot for now().
     */
    private long selectedAmount, minimum, maximum, submittedAt, receivedAt, serverAt;
    /**
     * Key of the form handNumber:street:turnPlayerId; when it changes, syncWager resets the
     * selected amount to the minimum.
     */
    private String wagerContext = "";
    private NativeCardDraft draft;
    private CardStrip strip;

    PracticeCards(Activity activity, PracticeSession.Controls actions, boolean night, String identity) {
        this.activity = activity;
        this.actions = actions;
        actor = identity;
        int ink = night ? 0xffe6f2ea : 0xff193426;
        root = column();
        root.setBackgroundColor(night ? 0xff101a16 : 0xffecf4ee);
        root.setTag("practice.cards");
        LinearLayout meta = new LinearLayout(activity);
        meta.setGravity(Gravity.CENTER_VERTICAL);
        meta.setPadding(dp(8), 0, dp(8), 0);
        status = new TextView(activity);
        status.setTextColor(ink);
        status.setTextSize(13);
        status.setSingleLine(true);
        status.setTag("practice.cards.status");
        meta.addView(status, new LinearLayout.LayoutParams(0, dp(40), 1));
        CheckBox squeeze = new CheckBox(activity);
        // With the check glyph removed, the checked state shows only through the text and
        // background set in paintSqueeze.
        squeeze.setButtonDrawable(null);
        squeeze.setPadding(dp(7), 0, dp(7), 0);
        squeeze.setTextColor(ink);
        squeeze.setTextSize(11);
        squeeze.setGravity(Gravity.CENTER);
        squeeze.setTag("practice.cards.squeeze");
        squeeze.setContentDescription("Ligar cartas");
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        // Keyed by the identity, so each actor on the device keeps a separate squeeze preference.
        String preferenceKey = "ligarCartas:" + actor;
        squeeze.setChecked(preferences.getBoolean(preferenceKey, false));
        paintSqueeze(squeeze, night);
        meta.addView(squeeze, new LinearLayout.LayoutParams(dp(70), dp(40)));
        root.addView(meta, new LinearLayout.LayoutParams(-1, dp(40)));

        scene = new FrameLayout(activity);
        renderer = new TableView(activity);
        renderer.setTag("practice.cards.table");
        // Motion is reduced when the system has animator durations turned off.
        renderer.setReduceMotion(!ValueAnimator.areAnimatorsEnabled());
        renderer.setCardSqueezeEnabled(squeeze.isChecked());
        // The renderer calls paint when its action readiness changes, so the buttons follow it
        // without waiting for the next tick.
        renderer.setActionReadyListener(this::paint);
        scene.addView(renderer, new FrameLayout.LayoutParams(-1, -1));
        // The strip's position depends on the renderer's own-name anchor, so it is recomputed
        // after every layout pass of the scene.
        scene.addOnLayoutChangeListener((view, a, b, c, d, e, f, g, h) -> placeStrip());
        root.addView(scene, new LinearLayout.LayoutParams(-1, 0, 1));
        squeeze.setOnCheckedChangeListener((button, checked) -> {
            // The preference is written asynchronously and the renderer switches mode at once;
            // paint then updates the status text and the strip.
            preferences.edit().putBoolean(preferenceKey, checked).apply();
            paintSqueeze(squeeze, night);
            renderer.setCardSqueezeEnabled(checked);
            paint();
        });

        betControls = column();
        betControls.setPadding(dp(7), 0, dp(7), dp(5));
        amountRow = new LinearLayout(activity);
        amountRow.setGravity(Gravity.CENTER_VERTICAL);
        amount = new TextView(activity);
        amount.setTextColor(ink);
        amount.setTextSize(13);
        amount.setGravity(Gravity.CENTER);
        amountRow.addView(amount, new LinearLayout.LayoutParams(dp(96), dp(34)));
        wager = new SeekBar(activity);
        wager.setTag("practice.cards.wager");
        wager.setContentDescription("Apuesta total de práctica");
        wager.setProgressTintList(ColorStateList.valueOf(0xff26956a));
        wager.setThumbTintList(ColorStateList.valueOf(0xff26956a));
        amountRow.addView(wager, new LinearLayout.LayoutParams(0, dp(38), 1));
        betControls.addView(amountRow);
        LinearLayout actionBar = new LinearLayout(activity);
        fold = button("No ir", "practice.cards.fold", 0, ink, () -> sendAction("fold"));
        match = button("Pasar", "practice.cards.match", 0xff29483b, 0xffffffff, () -> {
            // Sends "call" when the snapshot has a positive toCall, otherwise "check", which
            // matches the label paint gives this button.
            sendAction(game != null && game.optLong("toCall") > 0 ? "call" : "check");
        });
        raise = button("Apostar", "practice.cards.raise", 0xff245943, 0xffffffff, () -> {
            // The slider normally keeps the amount inside this range; a click is ignored if a new
            // snapshot has moved the bounds and syncWager has not yet run.
            if (selectedAmount >= minimum && selectedAmount <= maximum) {
                send("action", object("type", "raise", "amount", selectedAmount));
            }
        });
        next = button("Nueva mano", "practice.cards.new", 0xff245943, 0xffffffff,
                () -> send("new", new JSONObject()));
        // Only marks a local request to reveal cards; the show action itself is sent later from
        // the strip's keep or confirm callbacks.
        show = button("Enseñar", "practice.cards.show", 0xff29483b, 0xffffffff, () -> {
            showFolded = true;
            paint();
        });
        for (Button control : new Button[]{fold, match, raise, next, show}) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(43), 1);
            params.setMargins(dp(2), 0, dp(2), 0);
            actionBar.addView(control, params);
        }
        betControls.addView(actionBar, new LinearLayout.LayoutParams(-1, dp(43)));
        root.addView(betControls, new LinearLayout.LayoutParams(-1, -2));
        wager.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
                // loadingWager blocks the callbacks caused by syncWager's own setProgress.
                // Progress is an offset from minimum: with minimum 40, progress 25 selects 65.
                if (loadingWager || !user) return;
                selectedAmount = minimum + progress;
                paintAmount();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        // Starts the repaint loop, which reschedules itself until close.
        clock.post(tick);
    }

    @Override public View view() { return root; }

    /**
     * Accepts only practice messages whose game id equals the message id and whose version is not
     * older than the current one. With version 7 held, 6 is dropped, 7 re-renders and keeps any
     * pending lockout, and 8 also clears it.
     */
    @Override public void update(JSONObject message, long serverNow) {
        if (closed || message == null || !message.optBoolean("practice")) return;
        JSONObject incoming = message.optJSONObject("game");
        if (incoming == null || !incoming.optBoolean("practice")
                || !incoming.optString("id").equals(message.optString("id"))
                || (game != null && incoming.optLong("version") < game.optLong("version"))) return;
        // A newer version means the server has acted on the last submission, so the two-second
        // lockout ends early.
        if (game == null || incoming.optLong("version") > game.optLong("version")) submittedAt = 0;
        // A new hand number drops any earlier request to show folded cards.
        if (game == null || incoming.optLong("handNumber") != game.optLong("handNumber")) {
            showFolded = false;
        }
        game = incoming;
        // Stores the local and server times of this snapshot for now(), which extrapolates from
        // them between messages.
        receivedAt = SystemClock.uptimeMillis();
        serverAt = serverNow;
        renderer.snapshot(object("room", game, "serverNow", serverNow));
        paint();
    }

    /**
     * After this, update, paint, tick and send all return early, and the renderer no longer calls
     * back into this screen.
     */
    @Override public void close() {
        closed = true;
        clock.removeCallbacks(tick);
        renderer.setActionReadyListener(null);
        clearStrip();
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (closed) return;
            paint();
            renderer.invalidate();
            // Runs again every 200 ms, so the countdown text is refreshed well within each second.
            clock.postDelayed(this, 200);
        }
    };

    /**
     * Rebuilds every control from the current snapshot. myTurn needs time left before the
     * deadline, so buttons drop out once the estimated server clock passes turnDeadlineAt, even if
     * no new snapshot arrives.
     */
    private void paint() {
        if (closed) return;
        JSONObject can = game == null ? null : game.optJSONObject("can");
        long remaining = game == null
                ? 0 : Math.max(0, game.optLong("turnDeadlineAt") - now());
        // An action sent less than two seconds ago is still awaiting the server.
        boolean pending = submittedAt != 0 && SystemClock.uptimeMillis() - submittedAt < 2000;
        boolean myTurn = game != null && game.optBoolean("myTurn") && remaining > 0;
        boolean betting = myTurn && "betting".equals(game.optString("phase")) && can != null;
        boolean reveal = can != null && showFolded && can.optBoolean("show");
        boolean draw = can != null && myTurn && can.optBoolean("draw");
        // The renderer has the final say on whether betting or drawing is interactive; its answer
        // gates the action buttons, the slider and the strip.
        boolean interactive = renderer.prepareAuthorizedTurn(betting || draw);
        // toggle shows a button when the server allows the action and enables it only when
        // interactive and not pending, so during the lockout it stays visible but disabled.
        toggle(fold, betting && can.optBoolean("fold"), interactive && !pending);
        toggle(match, betting && (can.optBoolean("check") || can.optBoolean("call")), interactive && !pending);
        toggle(raise, betting && can.optBoolean("raise"), interactive && !pending);
        // New hand and show do not need turn interaction and are held back only by the pending
        // lockout.
        toggle(next, can != null && can.optBoolean("start"), !pending);
        // The show button is hidden while a reveal strip is already open.
        toggle(show, can != null && can.optBoolean("show") && !reveal, !pending);
        if (betting) {
            long call = game.optLong("toCall");
            match.setText(call == 0 ? "Pasar" : "Igualar " + call);
        }
        if (betting && can.optBoolean("raise")) syncWager();
        // INVISIBLE keeps the row's height, so the action bar does not move when raising becomes
        // unavailable.
        amountRow.setVisibility(betting && can.optBoolean("raise") ? View.VISIBLE : View.INVISIBLE);
        wager.setEnabled(interactive && !pending);
        String phase = game == null ? "" : game.optString("phase");
        String text = game == null ? "Cargando mesa de práctica…" :
                renderer.isSqueezingCards() ? "Desliza para ligar" :
                "finished".equals(phase) ? "Mano terminada" :
                "waiting".equals(phase) ? "Esperando jugadores" :
                (myTurn ? "Tu turno · " + ((remaining + 999) / 1000) + " s" : "Esperando turno");
        // The text is only set when it changes, since this runs on every 200 ms tick.
        if (!text.contentEquals(status.getText())) status.setText(text);
        // The strip is withheld while the renderer is squeezing cards, and "show" takes precedence
        // over "draw" when both apply.
        boolean strips = (draw || reveal) && !renderer.isSqueezingCards();
        String purpose = reveal ? "show" : "draw";
        paintStrip(strips, purpose, remaining, interactive && !pending);
    }

    /**
     * NativeCardDraft.context gives the key for the current selection task, or null when none
     * applies, in which case the strip is removed. A new draft and strip are built only when that
     * key changes, so selections survive repaints.
     */
    private void paintStrip(boolean wanted, String purpose, long remaining, boolean interactive) {
        JSONObject player = ownPlayer();
        String context = wanted ? NativeCardDraft.context(game, player, actor, purpose) : null;
        if (context == null) { clearStrip(); return; }
        if (draft == null || !context.equals(draft.context)) {
            clearStrip();
            try {
                draft = new NativeCardDraft(game, player, actor, purpose);
            } catch (Exception ignored) { return; }
            strip = new CardStrip(activity, renderer, new CardStrip.Actions() {
                @Override public void toggle(int position) {
                    draft.toggle(position); paint();
                }
                @Override public void keep() { draft.keep(); sendDraft(); }
                @Override public void confirm() { sendDraft(); }
                @Override public void cancel() { showFolded = false; clearStrip(); paint(); }
            });
            scene.addView(strip, new FrameLayout.LayoutParams(-2, -2));
            strip.bind(draft.cards, purpose);
            // The renderer hides the player's own cards while the strip shows them for selection.
            renderer.hideOwnCards(true);
        }
        int count = draft.cards.length();
        boolean[] selected = new boolean[count];
        for (int n = 0; n < count; n++) selected[n] = draft.selected(n);
        // Uses the same two-second window as send, so the strip and the buttons lock and unlock
        // together.
        boolean pending = submittedAt != 0 && SystemClock.uptimeMillis() - submittedAt < 2000;
        strip.paint(purpose, draft.count(), selected, false, pending,
                purpose.equals("draw"), (remaining + 999) / 1000, interactive);
        placeStrip();
    }

    /**
     * Checks the draft again just before sending: its context must still match the current
     * snapshot, and a draw must still be the actor's turn before the deadline. Selected positions
     * and card ids go out as parallel arrays; a show with nothing selected is not sent, while a
     * draw with nothing selected is.
     */
    private void sendDraft() {
        if (draft == null || renderer.isSqueezingCards() || !draft.context.equals(NativeCardDraft
                .context(game, ownPlayer(), actor, draft.mode))
                || (draft.mode.equals("draw") && (!NativeCardDraft.ownTurn(game, actor)
                || game.optLong("turnDeadlineAt") <= now()))) {
            return;
        }
        JSONArray indexes = new JSONArray(), ids = new JSONArray();
        for (int n = 0; n < draft.cards.length(); n++) if (draft.selected(n)) {
            indexes.put(n);
            ids.put(draft.cards.optJSONObject(n).optString("id"));
        }
        if (draft.mode.equals("show") && indexes.length() == 0) return;
        send("action", object("type", draft.mode, "indices", indexes, "cardIds", ids));
    }

    /**
     * Scans the players array for the entry whose id equals the actor; returns null when there is
     * no game, no array or no match.
     */
    private JSONObject ownPlayer() {
        JSONArray players = game == null ? null : game.optJSONArray("players");
        if (players == null) return null;
        for (int n = 0; n < players.length(); n++) {
            JSONObject player = players.optJSONObject(n);
            if (player != null && actor.equals(player.optString("id"))) return player;
        }
        return null;
    }

    /**
     * Also restores the renderer's own cards; with no strip present, the scene is left untouched.
     */
    private void clearStrip() {
        if (strip != null) scene.removeView(strip);
        strip = null;
        draft = null;
        renderer.hideOwnCards(false);
    }

    private void placeStrip() {
        if (strip != null) strip.place(scene, renderer.getOwnNameAnchor());
    }

    /**
     * maximum is clamped at 0 and minimum comes from NativeUiPolicy, and the slider covers only
     * the span between them. With minimum 40, maximum 200 and a selection of 250, the amount is
     * clamped to 200 and the slider gets max 160 and progress 160.
     */
    private void syncWager() {
        maximum = Math.max(0, game.optLong("maxRaiseTo"));
        minimum = NativeUiPolicy.minimumSelectable(game.optLong("minRaiseTo"), maximum);
        String context = game.optLong("handNumber") + ":" + game.optInt("street") + ":"
                + game.optString("turnPlayerId");
        if (!context.equals(wagerContext)) { wagerContext = context; selectedAmount = minimum; }
        selectedAmount = Math.max(minimum, Math.min(maximum, selectedAmount));
        // Setting the slider from code must not be read as a user choice, so the listener is muted
        // around these calls.
        loadingWager = true;
        // Capped at Integer.MAX_VALUE because SeekBar takes int while the amounts are long.
        wager.setMax((int) Math.min(Integer.MAX_VALUE, maximum - minimum));
        wager.setProgress((int) Math.min(Integer.MAX_VALUE, selectedAmount - minimum));
        loadingWager = false;
        paintAmount();
    }

    private void paintAmount() {
        amount.setText("Total " + selectedAmount);
        // The label reads "Subir a" when a bet is already open and "Apostar" otherwise.
        raise.setText((game != null && game.optLong("currentBet") > 0
                ? "Subir a " : "Apostar ") + selectedAmount);
    }

    private void sendAction(String type) { send("action", object("type", type)); }

    /**
     * Drops the request when closed, when there is no game, or within 2000 ms of the last send.
     * submittedAt is stamped before forwarding, so the repaint after it already shows the controls
     * locked.
     */
    private void send(String type, JSONObject payload) {
        long now = SystemClock.uptimeMillis();
        if (closed || game == null || (submittedAt != 0 && now - submittedAt < 2000)) return;
        submittedAt = now;
        actions.send(type, payload);
        paint();
    }

    /**
     * Estimated server time: serverAt plus the uptime elapsed since the snapshot. If serverAt is
     * 1,000,000 and 3,000 ms have passed, it returns 1,003,000; the max guards against a negative
     * elapsed time.
     */
    private long now() { return serverAt + Math.max(0, SystemClock.uptimeMillis() - receivedAt); }

    private Button button(String text, String tag, int fill, int ink, Runnable action) {
        Button button = new RaisedButton(activity);
        button.setText(text);
        button.setTag(tag);
        button.setTextColor(ink);
        button.setTextSize(12);
        button.setAllCaps(false);
        button.setMinimumHeight(0);
        button.setPadding(dp(3), 0, dp(3), 0);
        button.setBackground(shape(fill));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private void paintSqueeze(CheckBox squeeze, boolean night) {
        boolean active = squeeze.isChecked();
        squeeze.setText(active ? "✓ Ligar" : "Ligar");
        // An unchecked toggle gets a transparent fill and only the outline stroke.
        GradientDrawable shape = shape(active ? (night ? 0xff194831 : 0xffccebd8) : 0);
        shape.setStroke(dp(1), active ? 0xff59a683 : 0xff557565);
        squeeze.setBackground(shape);
    }

    private GradientDrawable shape(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(8));
        return shape;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private int dp(float value) {
        // Converts density-independent pixels to pixels and rounds to the nearest whole pixel.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * allowed decides VISIBLE or GONE, and a hidden view is also always disabled.
     */
    private static void toggle(View view, boolean allowed, boolean active) {
        view.setVisibility(allowed ? View.VISIBLE : View.GONE);
        view.setEnabled(allowed && active);
    }

    /**
     * Takes alternating key and value arguments, with keys cast to String, and rethrows
     * JSONException unchecked so the callers need no try blocks.
     */
    private static JSONObject object(Object... values) {
        JSONObject value = new JSONObject();
        try {
            for (int index = 0; index < values.length; index += 2) {
                value.put((String) values[index], values[index + 1]);
            }
            return value;
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
    }
}
