/*
 * Builds and runs an Android settings panel for ElAbierto. It has an on/off switch, a play time in
 * minutes, a countdown clock, and per-game mode checkboxes, some of them under group checkboxes
 * that tick all their children. While the panel is open and the supplied predicate holds, it reads
 * settings through the injected Read callback, merges them into the form without overwriting
 * fields the user has changed, and polls again on a main-thread handler. Saving goes through Save
 * with the last seen revision, and a response counts only if its revision is newer and it matches
 * what was sent; otherwise the panel rereads. Each read, save and close bumps a request id, so
 * older callbacks drop their results, and a 401 or 403 closes the panel and runs the access-lost
 * callback.
 */
package com.pelrera.app;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

final class ClubNetworkElAbiertoPanel {
    private static final String TAG = "club.network.elabierto.";
    /**
     * Normal poll interval, and also the longest wait while a countdown is running.
     */
    private static final long REFRESH_MS = 15_000L;
    /**
     * Wait before the next read after a failed or stale read, or once the countdown has reached
     * zero.
     */
    private static final long RETRY_MS = 3_000L;
    /**
     * Marks that no remaining time is known, either because ElAbierto is off or because the server
     * sent no current time.
     */
    private static final long UNKNOWN_REMAINING_MS = -1L;
    private static final String READ_ERROR = "No se pudieron comprobar los ajustes de ElAbierto.";
    private static final String CHECKING_SAVE = "Comprobando si se guardaron los ajustes…";
    private static final Locale SPANISH = Locale.forLanguageTag("es");
    /**
     * The deadline is an instant, so the formatter needs a fixed zone to show it; the clock label
     * names that zone as New York.
     */
    private static final DateTimeFormatter DEADLINE =
            DateTimeFormatter.ofPattern("d MMM, h:mm a", SPANISH)
                    .withZone(ZoneId.of("America/New_York"));

    interface Read { void run(NativeApi.Callback callback); }
    /**
     * expectedRevision is the revision the form was based on; a 409 error in the callback is shown
     * as a change made by another session.
     */
    interface Save { void run(boolean enabled, Set<String> modes, int minutes, long expectedRevision, NativeApi.Callback callback); }

    private final Activity activity;
    private final ClubPanel.Palette colors;
    private final BooleanSupplier active;
    private final Runnable denied;
    private final Read read;
    private final Save save;
    private final LinearLayout view;
    private final CheckBox enabled;
    private final EditText duration;
    private final TextView status;
    private final TextView clock;
    private final Button submit;
    private final Button retry;
    /**
     * Bound to the main looper, so ticks and their view updates run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private final Map<String, CheckBox> modes = new LinkedHashMap<>();
    private final List<Group> groups = new ArrayList<>();

    /**
     * Set by open() and cleared by close(); together with the active predicate it gates every
     * read, save, tick and callback result.
     */
    private boolean open;
    private boolean reading;
    private boolean saving;
    /**
     * True when the last read or save could not be confirmed; saving stays disabled and the retry
     * button shows until a read succeeds.
     */
    private boolean needsRead;
    /**
     * paint() disables the duration field during a save, so this records that focus must be given
     * back once it is enabled again.
     */
    private boolean restoreDurationFocus;
    /**
     * True while code, not the user, changes the controls, so the change listeners skip edited().
     */
    private boolean applying;
    /**
     * Each read, save and close increments this; a callback compares its captured value and
     * ignores itself on a mismatch.
     */
    private long requestId;
    /**
     * Monotonic time, from SystemClock.elapsedRealtime, at which the next poll is due.
     */
    private long nextReadAt;
    /**
     * The countdown is anchored to the monotonic clock when settings are accepted, so changes to
     * the device wall clock do not move it.
     */
    private long anchoredAt;
    private long remainingAtAnchor = UNKNOWN_REMAINING_MS;
    /**
     * Overrides the computed status line until a successful read or a user edit clears it.
     */
    private String feedback;
    /**
     * Null until the first successful read, and while null the form cannot be edited or saved.
     */
    private ElAbiertoSettings saved;

    ClubNetworkElAbiertoPanel(
            Activity owner,
            ClubPanel.Palette palette,
            BooleanSupplier stillActive,
            Runnable accessLost,
            Read readSettings,
            Save saveSettings) {
        activity = owner;
        colors = palette;
        active = stillActive;
        denied = accessLost;
        read = readSettings;
        save = saveSettings;
        view = new LinearLayout(owner);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding(dp(12), dp(10), dp(12), dp(12));
        view.setBackground(palette.tile(false, false));

        view.addView(heading("ElAbierto", 17, 0));
        enabled = check("Activar ElAbierto", "enabled", false, 0);
        // Every control's change listener goes through edited(), which repaints and may clear
        // feedback.
        enabled.setOnCheckedChangeListener((button, checked) -> edited());
        view.addView(enabled);

        TextView durationLabel = palette.text(
                "Tiempo de juego (minutos)", 14, palette.ink, true);
        durationLabel.setPadding(0, dp(6), 0, dp(3));
        duration = new EditText(owner);
        duration.setId(View.generateViewId());
        duration.setTag(tag("duration"));
        durationLabel.setLabelFor(duration.getId());
        view.addView(durationLabel);
        duration.setTextColor(palette.ink);
        duration.setHintTextColor(palette.muted);
        duration.setTextSize(16f);
        duration.setSingleLine(true);
        duration.setInputType(InputType.TYPE_CLASS_NUMBER);
        // At most four digits, so Draft.minutes() can parse the text without overflow.
        duration.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        duration.setHint("1–1.440");
        duration.setBackground(palette.tile(false, false));
        duration.setPadding(dp(12), dp(9), dp(12), dp(9));
        duration.setMinHeight(dp(44));
        duration.setText("60");
        duration.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { edited(); }
            @Override public void afterTextChanged(Editable text) {}
        });
        view.addView(duration);
        TextView hint = palette.text(
                "Al vencer el tiempo, termina la partida en curso y se desactiva.",
                13, palette.muted, false);
        hint.setPadding(0, dp(5), 0, 0);
        view.addView(hint);

        clock = palette.text("", 14, palette.ink, true);
        clock.setTag(tag("clock"));
        clock.setPadding(0, dp(6), 0, 0);
        clock.setVisibility(View.GONE);
        view.addView(clock);

        view.addView(heading("Juegos y modalidades", 15, 10));
        // Each group adds a bold master checkbox followed by its modes indented 18 dp; the ids
        // become keys of modes, the names sent in the mode set.
        group("Cartas", "cards",
                new String[]{"tres-dos", "trio-par", "tres-tres"},
                new String[]{"Trío y Par", "Tres con Dos", "Tres con Tres"});
        group("Dominó", "domino",
                new String[]{"double-nine", "double-six", "pintintin", "longana"},
                new String[]{"Doble Nueve", "Doble Seis", "Pintintín", "La Longana"});
        // These modes belong to no group and are shown bold with no indent.
        addMode("chess", "Ajedrez", true, 0);
        addMode("baccarat", "Bacará", true, 0);

        status = palette.text("", 13, palette.ink, false);
        status.setTag(tag("status"));
        status.setPadding(0, dp(5), 0, dp(5));
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        view.addView(status);
        submit = palette.button("Guardar ajustes", null, false, false);
        submit.setTag(tag("save"));
        submit.setOnClickListener(current -> submit());
        view.addView(submit);
        retry = palette.button("Reintentar consulta", null, false, false);
        retry.setTag(tag("retry"));
        // refresh() does nothing while a read or save is still running.
        retry.setOnClickListener(current -> refresh());
        view.addView(retry);
        // The first paint shows the loading message and keeps the form disabled, because saved is
        // still null.
        paint();
    }

    View view() { return view; }

    void open() {
        // A second open() while already open does not start another read.
        if (open || !active.getAsBoolean()) return;
        open = true;
        refresh();
    }

    void close() {
        open = false;
        restoreDurationFocus = false;
        // Bumping the id makes any read or save still in flight ignore its result, so their flags
        // are cleared here.
        requestId++;
        reading = false;
        saving = false;
        handler.removeCallbacks(tick);
    }

    private boolean live() { return open && active.getAsBoolean(); }

    private void tick() {
        if (!live()) return;
        // When the poll is due, refresh() takes over and its callback reschedules; otherwise only
        // the clock is redrawn.
        if (SystemClock.elapsedRealtime() >= nextReadAt) refresh();
        else {
            paintClock();
            schedule();
        }
    }

    private void schedule() {
        handler.removeCallbacks(tick);
        // No tick is posted while a read or save is running; their callbacks call schedule()
        // again.
        if (!live() || saving || reading) return;
        // The 50 ms floor keeps an overdue poll from being posted with a negative delay. Example:
        // a poll due in 12 s posts a 1 s tick while enabled, or one 12 s wait while disabled.
        long delay = Math.max(50L, nextReadAt - SystemClock.elapsedRealtime());
        // Tick every second while the countdown is shown.
        handler.postDelayed(tick, saved != null && saved.enabled
                ? Math.min(1_000L, delay) : delay);
    }

    private void refresh() {
        if (!live() || reading || saving) return;
        reading = true;
        // The captured id lets the callback tell whether a newer read, a save or close() has
        // happened since.
        long current = ++requestId;
        paint();
        read.run((response, error) -> {
            if (!live() || current != requestId) return;
            reading = false;
            // On 401 or 403 the panel is already closed, so the form is left untouched.
            if (accessLost(error)) return;
            ElAbiertoSettings fresh = error == null ? ElAbiertoSettings.from(response) : null;
            // A response that cannot be parsed, or whose revision is older than the settings
            // already shown, counts as a failed read and is retried after RETRY_MS.
            if (fresh == null || (saved != null && fresh.revision < saved.revision)) {
                needsRead = true;
                feedback = READ_ERROR;
                nextReadAt = SystemClock.elapsedRealtime() + RETRY_MS;
                paint();
                schedule();
                return;
            }
            ElAbiertoSettings old = saved;
            // Captured before applyRemote rewrites the controls, so the merge can compare the
            // user's values with old.
            Draft userEdits = draft();
            applyRemote(old, userEdits, fresh);
            acceptSettings(fresh);
            needsRead = false;
            // A switch from on to off whose update time equals the old deadline is reported as
            // time running out, unless the form still differs from the server.
            if (old != null && old.enabled
                    && !fresh.enabled
                    && old.endsAt.equals(fresh.updatedAt)
                    && !changed(draft(), fresh)) {
                feedback = "Tiempo cumplido. ElAbierto está desactivado.";
            } else if (CHECKING_SAVE.equals(feedback)) {
                feedback = changed(draft(), fresh)
                        ? "Revisa los cambios antes de volver a guardar." : "Ajustes confirmados.";
            } else if (READ_ERROR.equals(feedback)) {
                feedback = null;
            }
            nextReadAt = nextRead();
            paint();
            schedule();
        });
    }

    private void submit() {
        if (!live() || !submit.isEnabled() || saved == null) return;
        Draft request = draft();
        long expected = saved.revision;
        long current = ++requestId;
        // Cancels the tick so no poll starts while the save runs.
        handler.removeCallbacks(tick);
        restoreDurationFocus = duration.hasFocus();
        saving = true;
        // Bumping requestId already makes any read in flight drop its result, so its flag is
        // cleared here.
        reading = false;
        feedback = null;
        paint();
        save.run(request.enabled, request.modes, request.minutes(), expected, (response, error) -> {
            if (!live() || current != requestId) return;
            saving = false;
            if (accessLost(error)) return;
            ElAbiertoSettings confirmed = error == null ? ElAbiertoSettings.from(response) : null;
            // Confirmed only if the server moved past the revision the form was based on and now
            // holds exactly what was sent; anything else forces a reread.
            if (confirmed != null && confirmed.revision > expected && !changed(request, confirmed)) {
                acceptSettings(confirmed);
                // Passing null as old makes every control take the confirmed values.
                applyRemote(null, request, confirmed);
                needsRead = false;
                nextReadAt = nextRead();
                paint();
                schedule();
                return;
            }
            needsRead = true;
            // Any failure other than 409, or an unconfirmed response, shows CHECKING_SAVE until
            // the following read settles it.
            feedback = error != null && error.status == 409
                    ? "Otra sesión cambió los ajustes. Revisa los cambios antes de guardar."
                    : CHECKING_SAVE;
            // saving is already false, so this read is not blocked.
            refresh();
        });
    }

    private boolean accessLost(NativeApi.ApiError error) {
        // Only 401 and 403 count as lost access; success and other errors return false.
        if (error == null || (error.status != 401 && error.status != 403)) return false;
        close();
        denied.run();
        return true;
    }

    private void acceptSettings(ElAbiertoSettings settings) {
        saved = settings;
        anchoredAt = SystemClock.elapsedRealtime();
        // Example: endsAt 90,500 ms after serverNow stores 90,500, and after 30 s of monotonic
        // time remainingMs returns 60,500.
        remainingAtAnchor = settings.enabled && settings.serverNow != null
                ? Math.max(0L, settings.endsAt.toEpochMilli() - settings.serverNow) : UNKNOWN_REMAINING_MS;
    }

    /**
     * Returns -1 when unknown, and otherwise a value that is never negative.
     */
    private long remainingMs(long monotonicNow) {
        if (remainingAtAnchor == UNKNOWN_REMAINING_MS) return UNKNOWN_REMAINING_MS;
        return Math.max(0L, remainingAtAnchor - (monotonicNow - anchoredAt));
    }

    private long nextRead() {
        long monotonicNow = SystemClock.elapsedRealtime();
        long remaining = remainingMs(monotonicNow);
        // Example: 8 s remaining schedules the next read for when the countdown ends, and 40 s
        // remaining waits the normal 15 s. While the remaining time stays at zero, it reads every
        // 3 s.
        return monotonicNow + (remaining == UNKNOWN_REMAINING_MS ? REFRESH_MS
                : remaining == 0 ? RETRY_MS : Math.min(REFRESH_MS, remaining));
    }

    private void edited() {
        // Changes made by applyRemote and by group clicks are ignored here; those paths repaint or
        // call edited() themselves.
        if (applying) return;
        // An edit clears feedback, except while a reread is pending, so that message stays
        // visible.
        if (!needsRead) feedback = null;
        paint();
    }

    private void paint() {
        Draft draft = draft();
        // Nothing is editable before the first read or while a save is running.
        boolean writeBlocked = saved == null || saving;
        int minutes = draft.minutes();
        boolean invalidDuration = minutes < 0;
        boolean noModes = draft.enabled && draft.modes.isEmpty();
        boolean unavailable = saved != null && !saved.available;
        boolean dirty = changed(draft, saved);
        // When ElAbierto is unavailable the switch stays usable only while ticked, so the user can
        // turn it off but not on.
        enabled.setEnabled(!writeBlocked && (!unavailable || draft.enabled));
        duration.setEnabled(!writeBlocked);
        if (!writeBlocked && restoreDurationFocus) {
            restoreDurationFocus = false;
            duration.requestFocus();
        }
        for (CheckBox mode : modes.values()) mode.setEnabled(!writeBlocked);
        paintGroups(draft, writeBlocked);

        retry.setVisibility(needsRead ? View.VISIBLE : View.GONE);
        retry.setEnabled(!reading && !saving);
        // Saving needs loaded settings, no pending reread, a valid duration, a mode when enabling,
        // a difference from the server, and availability unless the draft turns ElAbierto off.
        submit.setEnabled(!writeBlocked && !needsRead && !invalidDuration
                && !noModes && dirty && (!draft.enabled || !unavailable));

        // Messages in priority order: saving, feedback, loading, validation errors,
        // unavailability, unsaved changes, then the saved state.
        String message;
        if (saving) {
            message = "Guardando los ajustes de ElAbierto…";
        } else if (feedback != null) {
            message = feedback;
        } else if (saved == null) {
            message = "Consultando los ajustes de ElAbierto…";
        } else if (invalidDuration) {
            message = "Escribe un tiempo de 1 a 1.440 minutos.";
        } else if (noModes) {
            message = "Elige al menos una modalidad para activar ElAbierto.";
        } else if (unavailable) {
            message = "ElAbierto no está disponible.";
        } else if (dirty) {
            message = "Hay cambios sin guardar.";
        } else {
            message = saved.enabled ? "ElAbierto está activado." : "ElAbierto está desactivado.";
        }
        // Text is set only when it differs, so repeated paints leave the polite live region alone.
        if (!message.contentEquals(status.getText())) status.setText(message);
        paintClock();
    }

    private void paintClock() {
        boolean visible = saved != null && saved.enabled;
        clock.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) return;
        long remaining = remainingMs(SystemClock.elapsedRealtime());
        // At zero the clock waits for a read, which nextRead schedules in RETRY_MS steps.
        if (remaining <= 0) {
            if (!"Confirmando tiempo con el servidor…".contentEquals(clock.getText()))
                clock.setText("Confirmando tiempo con el servidor…");
            return;
        }
        // Rounds up to whole seconds, so the clock shows zero only when no time is left. Example:
        // 60,500 ms gives 61 s, shown as "1 min 01 s".
        long seconds = (remaining + 999) / 1_000;
        String text = String.format(SPANISH, "%d min %02d s",
                seconds / 60, seconds % 60) + " restantes · Vence el "
                + DEADLINE.format(saved.endsAt) + " (Nueva York)";
        if (!text.contentEquals(clock.getText())) clock.setText(text);
    }

    // Keeps values the user changed since the previous read; everything else follows the server.
    private void applyRemote(ElAbiertoSettings old, Draft userEdits, ElAbiertoSettings fresh) {
        applying = true;
        try {
            // A control whose draft value differs from old was changed by the user and keeps that
            // value; otherwise it takes fresh. With old null, everything takes fresh.
            enabled.setChecked(old != null && old.enabled != userEdits.enabled
                    ? userEdits.enabled : fresh.enabled);
            // An invalid duration reads as -1, which differs from any valid old duration, so text
            // still being typed is kept.
            if (old == null || old.durationMinutes == userEdits.minutes()) {
                setDuration(fresh.durationMinutes);
            }
            for (Map.Entry<String, CheckBox> mode : modes.entrySet()) {
                String id = mode.getKey();
                boolean local = userEdits.modes.contains(id);
                // Example: old {chess}, user unticks chess, fresh {chess, baccarat}. Chess stays
                // unticked as a user edit, and baccarat becomes ticked from the server.
                boolean edited = old != null && old.modes.contains(id) != local;
                mode.getValue().setChecked(edited ? local : fresh.modes.contains(id));
            }
        } finally {
            // Cleared in finally, so an exception in a listener cannot leave edited() switched
            // off.
            applying = false;
        }
    }

    private void setDuration(int value) {
        String next = Integer.toString(value);
        // Skipping identical text avoids resetting the field and its cursor.
        if (next.contentEquals(duration.getText())) return;
        // The old selection is clamped to the new length, so the cursor stays near where it was.
        int start = duration.getSelectionStart();
        int end = duration.getSelectionEnd();
        duration.setText(next);
        if (start >= 0 && end >= 0) {
            duration.setSelection(Math.min(start, next.length()),
                    Math.min(end, next.length()));
        }
    }

    private Draft draft() {
        // Follows the insertion order of modes, which is the order the checkboxes were added.
        Set<String> selected = new LinkedHashSet<>();
        for (Map.Entry<String, CheckBox> mode : modes.entrySet()) {
            if (mode.getValue().isChecked()) selected.add(mode.getKey());
        }
        return new Draft(enabled.isChecked(), duration.getText().toString(), selected);
    }

    private static boolean changed(Draft draft, ElAbiertoSettings settings) {
        // With no settings loaded nothing counts as changed, so the save button stays off.
        return settings != null && (settings.enabled != draft.enabled
                || settings.durationMinutes != draft.minutes()
                || !settings.modes.equals(draft.modes));
    }

    private void group(String label, String key, String[] ids, String[] labels) {
        CheckBox master = check(label, "group." + key, true, 0);
        Group group = new Group(label, master);
        groups.add(group);
        view.addView(master);
        for (int index = 0; index < ids.length; index++) {
            group.ids.add(ids[index]);
            addMode(ids[index], labels[index], false, 18);
        }
        // The master toggles before this listener runs, and its new state is copied to every
        // child. applying suppresses one repaint per child, and a single edited() follows.
        master.setOnClickListener(current -> {
            applying = true;
            for (String id : group.ids) modes.get(id).setChecked(master.isChecked());
            applying = false;
            edited();
        });
    }

    private void addMode(String key, String label, boolean bold, int indent) {
        CheckBox checkBox = check(label, "mode." + key, bold, indent);
        modes.put(key, checkBox);
        checkBox.setOnCheckedChangeListener((button, checked) -> edited());
        view.addView(checkBox);
    }

    private void paintGroups(Draft draft, boolean writeBlocked) {
        for (Group group : groups) {
            int selected = 0;
            for (String id : group.ids) {
                if (draft.modes.contains(id)) selected++;
            }
            // The master is ticked only when all its children are; a partial selection shows a
            // count, e.g. "Cartas · 2 de 3".
            boolean partial = selected > 0 && selected < group.ids.size();
            String text = partial ? group.label + " · " + selected + " de "
                    + group.ids.size() : group.label;
            group.control.setChecked(selected == group.ids.size());
            group.control.setEnabled(!writeBlocked);
            if (!text.contentEquals(group.control.getText())) {
                group.control.setText(text);
            }
            // State descriptions exist from API 30; older devices get only the count in the label.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                group.control.setStateDescription(partial ? "Selección parcial" : null);
            }
        }
    }

    private TextView heading(String text, int size, int topDp) {
        TextView label = colors.text(text, size, colors.ink, true);
        label.setPadding(0, dp(topDp), 0, dp(3));
        // Accessibility headings exist from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            label.setAccessibilityHeading(true);
        }
        return label;
    }

    private CheckBox check(String text, String suffix, boolean emphasis, int startDp) {
        CheckBox checkBox = new CheckBox(activity);
        checkBox.setTag(tag(suffix));
        checkBox.setText(text);
        checkBox.setTextSize(14f);
        if (emphasis) checkBox.setTypeface(null, Typeface.BOLD);
        checkBox.setTextColor(colors.ink);
        // The first matching state wins, so a disabled box is muted even when checked; checked
        // boxes use the accent, the rest use ink.
        checkBox.setButtonTintList(new ColorStateList(
                new int[][]{{-android.R.attr.state_enabled},
                        {android.R.attr.state_checked}, {}},
                new int[]{colors.muted, colors.accent, colors.ink}));
        checkBox.setMinHeight(dp(44));
        checkBox.setMinimumHeight(dp(44));
        checkBox.setGravity(Gravity.CENTER_VERTICAL);
        checkBox.setPaddingRelative(dp(startDp), 0, dp(4), 0);
        checkBox.setCompoundDrawablePadding(dp(6));
        return checkBox;
    }

    private int dp(int value) { return colors.dp(value); }
    private static String tag(String suffix) { return TAG + suffix; }

    private static final class Group {
        final List<String> ids = new ArrayList<>();
        final String label;
        final CheckBox control;

        Group(String label, CheckBox control) {
            this.label = label;
            this.control = control;
        }
    }

    private static final class Draft {
        final boolean enabled;
        final String duration;
        final Set<String> modes;

        Draft(boolean enabled, String duration, Set<String> modes) {
            this.enabled = enabled;
            this.duration = duration;
            this.modes = modes;
        }

        int minutes() {
            // Accepts 1 to 4 digits only, so empty text, signs and other characters give -1, and
            // parseInt cannot overflow.
            if (!duration.matches("[0-9]{1,4}")) return -1;
            int value = Integer.parseInt(duration);
            // Examples: "0" and "1441" give -1, and "90" gives 90.
            return value < 1 || value > 1_440 ? -1 : value;
        }
    }
}
