/*
 * Runs the lobby panel where a member builds a Bolita play paid with a club's chips: they pick a
 * mode, type the numbers, a stake and an optional comment, review it in a dialog and submit it.
 * refresh() loads the club's limits, balance, payout rates and play history into a State.
 * syncQuote() and requestQuote() fetch the capacity for the current selection after a debounce and
 * re-check it periodically. paint() derives every label, enabled flag and the submit button from
 * these shared fields. review() and send() build, confirm and submit the request and handle the
 * receipt, errors and a stored pending request; the revision and quoteTicket counters let late
 * callbacks be dropped after any switch.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BolitaClubPlay {
    /**
     * The index into this array is the play type used everywhere (draft.type, payoutRates,
     * typeButtons), and the string at that index is the "play" value sent and compared; LABELS is
     * parallel to it.
     */
    private static final String[] TYPES = {"fijo", "corrido", "parle", "centena", "candado"};
    private static final String[] LABELS = {"Fijo", "Corrido", "Parlé", "Centena", "Candado"};
    /**
     * Order in which the mode buttons are added to the strip (Fijo, Corrido, Centena, Parlé,
     * Candado); typeButtons is still indexed by type, not by strip position.
     */
    private static final int[] MODE_ORDER = {0, 1, 3, 2, 4};
    /**
     * fieldLabels() hands out these arrays, and their length sets how many number inputs a type
     * gets: two for parlé, three for candado, one for the rest.
     */
    private static final String[] PAIR_LABELS = {"Primer número", "Segundo número"};
    private static final String[] LOCK_LABELS = {"Fijo", "Corrido 1", "Corrido 2"};
    private static final String[] SINGLE_LABEL = {"Número"};
    /**
     * Highest stake in points for money version 1; stakeLimit() allows 1_000_000 for version 2 and
     * 0 for anything else.
     */
    private static final int MAX_STAKE_POINTS = 200_000;
    /**
     * Length limit for the stake field when ChipInput reports a decimal unit; STAKE_DIGITS is used
     * otherwise and as the field's first filter.
     */
    private static final int MAX_REFERENCE_STAKE_LENGTH = 159;
    private static final int STAKE_DIGITS = 86;
    /**
     * Wait after a selection change before the first quote, so fast typing of numbers sends one
     * request.
     */
    private static final long QUOTE_DEBOUNCE_MS = 300L;
    /**
     * After each quote answer, except a closed draw or a changed club, the same selection is
     * quoted again after this interval so the capacity stays fresh.
     */
    private static final long QUOTE_REFRESH_MS = 12_000L;
    /**
     * String fields that, with selectionVersion and the numbers array, make two JSON objects count
     * as the same selection in sameSelection().
     */
    private static final String[] SELECTION_FIELDS = {
        "clubId", "membershipId", "drawDate", "period", "play"
    };
    private static final Locale SPANISH = Locale.forLanguageTag("es");
    private static final DateTimeFormatter DATE_LABEL =
        DateTimeFormatter.ofPattern("d MMM uuuu", SPANISH);

    private final Activity activity;
    private final NativeApi api;
    private final String actor;
    private final ClubLobbyTheme theme;
    private final int panelMuted;
    private final int panelAccent;
    private final BooleanSupplier active;
    private final Drafts drafts;
    private final Consumer<String> walletChanged;
    /**
     * Drafts used while no club is bound, one per period index (0 midday, 1 evening).
     */
    private final Draft[] unboundDrafts = {new Draft(), new Draft()};
    /**
     * Every delayed step (quotes, stake clamping, wallet animations) is posted on the main looper,
     * so all state here is touched from the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Movement> walletMovements = new ArrayDeque<>();
    /**
     * These runnables are kept in fields so removeCallbacks can cancel the exact instance that was
     * posted.
     */
    private final Runnable nextWalletMovement = this::showWalletMovement;
    private final Runnable requestQuote = this::requestQuote;
    private final Runnable adjustStake = this::adjustExcessStake;

    private final LinearLayout panel;
    private final TextView source;
    private final TextView balance;
    private final Button historyButton;
    private final LinearLayout historyRows;
    private final SelectionStrip modeStrip;
    private final LinearLayout form;
    private final TextView description;
    private final LinearLayout numberInputs;
    private final TextView capacity;
    private final EditText amount;
    private final TextView amountLabel;
    private final LinearLayout payoutCard;
    private final TextView payout;
    private final TextView payoutDetail;
    private final EditText comment;
    private final TextView readiness;
    private final TextView message;
    private final Button submit;
    /**
     * Up to three number inputs; rebuildInputs() nulls the slots the current type does not use, so
     * readers must skip nulls.
     */
    private final EditText[] numbers = new EditText[3];
    /**
     * Indexed by play type, not by the button's position in the strip.
     */
    private final Button[] typeButtons = new Button[TYPES.length];

    /**
     * Animation currently on screen; null when idle or when WalletFlight.show returned null.
     */
    private WalletFlight walletFlight;
    private AlertDialog confirmDialog;
    private Club club;
    private int periodIndex;
    private LocalDate drawDate;
    /**
     * Whether the draw for the selected period accepts plays; set only by updateDraw() and reset
     * by selectPeriod().
     */
    private boolean drawOpen;
    private State state;
    /**
     * A previously submitted request read back from api.pendingBolitaClub; while it is non-null no
     * quotes are requested and the submit button retries it instead of a new play.
     */
    private JSONObject pending;
    /**
     * True once pending storage has been read without an exception; while false, refresh()
     * re-reads it and paint() shows a checking status.
     */
    private boolean storageReady;
    private boolean shown;
    private boolean closed;
    private boolean reading;
    private boolean submitting;
    private boolean updatingInputs;
    /**
     * True while the history list replaces the form; syncQuote() and draftStakeMaximum() treat it
     * as not playing.
     */
    private boolean history;
    private boolean readFailed;
    /**
     * Set when the server answered for a different club or selection version than the one
     * requested, or when a submit reported BOLITA_CLUB_CHANGED.
     */
    private boolean staleClub;
    /**
     * Bumped by refresh(), suspend(), send() and currencyChanged(); a state read whose ticket no
     * longer matches is ignored.
     */
    private long revision;
    /**
     * elapsedRealtime() before which submitting is blocked after a 429; 0 when there is no
     * back-off.
     */
    private long nextSubmitAt;
    /**
     * Key of the last rendered history; null forces the next renderHistory() to rebuild.
     */
    private String displayedPlays;
    /**
     * Highest additional stake in points from the last accepted quote; kept after a failed
     * re-check so "Último cupo" can still show it.
     */
    private Integer quoteMaximum;
    /**
     * The selection the current quote is for; null means no quote is wanted.
     */
    private JSONObject quoteSelection;
    /**
     * A request rejected with BOLITA_BANK_CAPACITY; the next quote for that same selection is
     * reported as a message. showMessage() clears it on every call.
     */
    private JSONObject capacityRefreshSelection;
    private boolean quoteReading;
    private boolean quoteFresh;
    private boolean quoteFailed;
    /**
     * Bumped on every quote request and reset; a quote callback whose ticket differs is ignored.
     */
    private long quoteTicket;
    /**
     * elapsedRealtime() before which scheduleQuote() will not fire after a 429; clearQuote()
     * leaves it alone, so the back-off survives selection changes.
     */
    private long quoteRetryAt;
    private int quotePayoutVersion;
    /**
     * Highest payout version seen in a quote that disagreed with state; the payout preview stays
     * off until a state read reaches it.
     */
    private int observedPayoutVersion;
    /**
     * Rate the stake field is currently bound to; restoreStake() rebinds only when a draft needs a
     * different one.
     */
    private ChipDisplay.Rate stakeFieldRate;
    private String quoteError = "";

    /**
     * Builds the whole view tree once; visibility, text and enabled flags are later changed in
     * place by paint() and rebuildInputs(), and the closing rebuildInputs() fills the inputs for
     * the first draft.
     */
    BolitaClubPlay(Activity activity, NativeApi api, String actor, ClubLobbyTheme theme,
                   BooleanSupplier active, Drafts drafts, Consumer<String> walletChanged) {
        this.activity = activity;
        this.api = api;
        this.actor = actor;
        this.theme = theme;
        panelMuted = theme.muted;
        panelAccent = theme.accent;
        this.active = active;
        this.drafts = drafts;
        this.walletChanged = walletChanged;
        panel = column();
        panel.setTag("lobby.bolita.club");
        panel.setVisibility(View.GONE);
        panel.setPadding(dp(10), dp(8), dp(10), dp(8));

        LinearLayout header = row();
        LinearLayout titles = column();
        source = text("Para jugar", 12, panelMuted, false);
        source.setTag("lobby.bolita.club.source");
        titles.addView(source);
        balance = text("—", 17, panelAccent, true);
        balance.setTag("lobby.bolita.club.balance");
        titles.addView(balance);
        header.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        historyButton = button("Mis jugadas", "lobby.bolita.club.history", this::toggleHistory);
        header.addView(historyButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)));
        header.setGravity(Gravity.CENTER_VERTICAL);
        panel.addView(header);
        panel.addView(text("Fichas ficticias", 11, panelMuted, false));

        historyRows = column();
        historyRows.setTag("lobby.bolita.club.historyRows");
        historyRows.setVisibility(View.GONE);
        panel.addView(historyRows, space(10));

        modeStrip = new SelectionStrip(activity, theme, SelectionStrip.Tone.MODES);
        modeStrip.setTag("lobby.bolita.club.modes");
        modeStrip.setVisibility(View.GONE);
        // Lambdas capture the type value, so each button selects its own type whatever its
        // position in the strip.
        for (int type : MODE_ORDER) {
            Button button = button(LABELS[type], "lobby.bolita.club." + TYPES[type],
                () -> selectType(type));
            button.setStateListAnimator(null);
            button.setMinimumHeight(0);
            button.setMinHeight(0);
            button.setPadding(dp(2), 0, dp(2), 0);
            button.setSingleLine(true);
            button.setIncludeFontPadding(false);
            button.setAutoSizeTextTypeUniformWithConfiguration(9, 12, 1, TypedValue.COMPLEX_UNIT_SP);
            typeButtons[type] = button;
            modeStrip.addView(button, new LinearLayout.LayoutParams(
                0, dp(30), 1f));
        }

        form = column();
        description = text("", 12, panelMuted, false);
        form.addView(description, space(3));
        numberInputs = row();
        form.addView(numberInputs, space(4));
        capacity = text("", 13, panelMuted, false);
        capacity.setTag("lobby.bolita.club.capacity");
        capacity.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        capacity.setMinLines(1);
        form.addView(capacity, space(4));

        // Text watcher edits go to updateStake(); restoreStake() later rebinds the field's rate,
        // length and ceiling.
        amount = field("Importe", STAKE_DIGITS, "lobby.bolita.club.stake", this::updateStake);
        amount.setHintTextColor(theme.muted);
        amount.setHint("0");
        LinearLayout amountLine = row();
        amountLine.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout stake = column();
        amountLabel = text("", 12, theme.ink, true);
        stake.addView(amountLabel);
        stake.addView(amount);
        amountLine.addView(stake, weight(0));
        payoutCard = column();
        payoutCard.setBackground(theme.surface(theme.tint, 13));
        payoutCard.setPadding(dp(8), dp(5), dp(8), dp(5));
        payoutCard.addView(text("Premio si aciertas", 12, theme.ink, true));
        payout = text("—", 17, panelAccent, true);
        payout.setTag("lobby.bolita.club.payout");
        payout.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        payoutCard.addView(payout);
        payoutDetail = text("", 11, panelMuted, false);
        payoutCard.addView(payoutDetail);
        amountLine.addView(payoutCard, weight(8));
        form.addView(amountLine, space(4));

        // Every edit is written straight into the visible draft's comment; length per reference
        // format is checked only in review() after normalizing.
        comment = field("Comentario opcional",
            640,
            "lobby.bolita.club.comment",
            value -> draft().comment = value);
        comment.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        comment.setSingleLine(true);
        comment.setHint("Comentario opcional");
        comment.setHintTextColor(theme.muted);
        form.addView(comment, space(7));
        panel.addView(form, space(4));

        readiness = text("", 13, panelMuted, false);
        readiness.setMinLines(1);
        readiness.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        panel.addView(readiness, space(3));
        message = text("", 13, theme.warning, true);
        message.setTag("lobby.bolita.club.message");
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        message.setMinLines(1);
        // INVISIBLE keeps the line's height reserved, so showing a message does not move the
        // submit button.
        message.setVisibility(View.INVISIBLE);
        panel.addView(message, space(6));
        submit = button("Revisar jugada", "lobby.bolita.club.review", this::review);
        select(submit, true);
        panel.addView(submit, space(4));
        rebuildInputs();
    }

    View view() {
        return panel;
    }

    SelectionStrip modesView() {
        return modeStrip;
    }

    /**
     * Acts only on an actual change. Hiding suspends reads, quotes, the dialog and animations;
     * showing does not start a read by itself, so refresh() has to be called after it.
     */
    void setShown(boolean value) {
        if (shown != value) {
            shown = value;
            panel.setVisibility(shown ? View.VISIBLE : View.GONE);
            modeStrip.setVisibility(shown && !history
                ? View.VISIBLE
                : View.GONE);
            if (!shown) {
                suspend();
            }
        }
    }

    /**
     * When the club is the same (same id, membership and selectionVersion, or both null) only the
     * name label and reference are updated. Otherwise any in-flight work is suspended; a club with
     * the same wallet but a new selectionVersion keeps its state and re-quotes, since the quote
     * selection no longer matches, while a different wallet drops the state and rebuilds the
     * inputs from that club's drafts.
     */
    void updateClub(Club value) {
        if (Club.same(club, value)) {
            if (value != null) setText(source, "Para jugar · " + value.name);
            club = value;
            return;
        }
        boolean sameWallet = Club.sameWallet(club, value);
        // Suspending first bumps revision, so answers still on their way for the previous club are
        // dropped.
        suspend();
        club = value;
        if (!sameWallet) {
            state = null;
            // A new wallet starts from no observed payout version, so its own preview is not held
            // back by the previous club's rates.
            observedPayoutVersion = 0;
        }
        readFailed = false;
        staleClub = false;
        if (sameWallet) {
            syncQuote();
            paint();
        } else {
            showMessage("", false);
            rebuildInputs();
        }
        renderHistory();
        refresh();
    }

    /**
     * Any value other than "evening" selects midday. The draw date and open flag belonged to the
     * old period, so they are cleared until updateDraw() reports the new one, and the inputs are
     * rebuilt because drafts are per period.
     */
    void selectPeriod(String value) {
        int next = "evening".equals(value) ? 1 : 0;
        if (periodIndex == next) return;
        dismissConfirm();
        periodIndex = next;
        drawDate = null;
        drawOpen = false;
        showMessage("", false);
        rebuildInputs();
    }

    /**
     * A change of date or open flag closes the dialog when the draw closes or moves to another
     * date (a first date after null keeps it), then re-quotes and repaints.
     */
    void updateDraw(LocalDate date, boolean open) {
        if (open != drawOpen || (drawDate == null ? date != null : !drawDate.equals(date))) {
            if (!open || (drawDate != null && !drawDate.equals(date))) dismissConfirm();
            drawDate = date;
            drawOpen = open;
            syncQuote();
            paint();
            return;
        }
        // Repeated calls with unchanged values act as a clock tick: once the 429 back-off has
        // passed the submit button is repainted as available. Example: a Retry-After of 5 s blocks
        // submits for five seconds, and the first call after that clears nextSubmitAt.
        if (nextSubmitAt > 0 && SystemClock.elapsedRealtime() >= nextSubmitAt) {
            nextSubmitAt = 0L;
            paint();
        }
    }

    /**
     * Drops in-flight state reads and quotes, the dialog and animations. submitting is left as is,
     * because send()'s callback is not tied to revision.
     */
    void suspend() {
        revision += 1L;
        reading = false;
        clearQuote();
        dismissConfirm();
        clearWalletMovements();
    }

    void close() {
        closed = true;
        suspend();
    }

    private void dismissConfirm() {
        if (confirmDialog != null) confirmDialog.dismiss();
        confirmDialog = null;
    }

    /**
     * The pending request is read synchronously when storage was never read or a pending request
     * exists; a read failure leaves storageReady as it was and shows a message. Without a club
     * only the pending notice and paint run; otherwise the club state is read asynchronously,
     * tagged with a new revision.
     */
    void refresh() {
        if (!shown || closed || !active.getAsBoolean() || reading || submitting) return;
        if (!storageReady || pending != null) {
            try {
                boolean hadPending = pending != null;
                pending = api.pendingBolitaClub(actor);
                storageReady = true;
                // The stored request disappeared, so the pending notice is removed.
                if (hadPending && pending == null) showMessage("", false);
            } catch (Exception error) {
                showMessage("No se pudo recuperar la última jugada.", false);
            }
        }
        Club refreshing = club;
        if (refreshing == null) {
            if (pending != null) showPending();
            paint();
            return;
        }
        reading = true;
        long ticket = ++revision;
        api.bolitaClub(actor, (result, error) -> {
            // Ignores the answer when another refresh, suspend, send or currency change happened
            // since, when the club changed, or when the panel is inactive.
            if (ticket != revision || !Club.same(refreshing, club) || !active.getAsBoolean()) return;
            reading = false;
            State next = error == null ? State.read(result) : null;
            // A state in another money version than the one displayed is treated as a failed read.
            if (next != null && next.moneyVersion != ChipDisplay.currentRate().moneyVersion) {
                next = null;
            }
            readFailed = next == null;
            // The server answered for another club or selection version; the state is then dropped
            // rather than shown for the wrong club.
            staleClub = next != null && !Club.same(refreshing, next.club);
            if (!readFailed) {
                // New payout rates make the open dialog and the quote obsolete.
                if (state != null && state.payoutVersion != next.payoutVersion) {
                    dismissConfirm();
                    clearQuote();
                }
                State previous = state;
                state = staleClub ? null : next;
                // Compares the old and new play lists to animate plays that were settled in
                // between.
                animateSettlements(previous, state);
            }
            if (pending != null) showPending();
            syncQuote();
            paint();
            scheduleStakeCeiling();
            renderHistory();
        });
    }

    /**
     * Drafts are per club membership and per period, so each period keeps its own mode, numbers,
     * stake and comment.
     */
    private Draft draft() {
        return (club == null ? unboundDrafts : drafts.forClub(club))[periodIndex];
    }

    private String period() {
        return periodIndex == 0 ? "midday" : "evening";
    }

    /**
     * Selecting the type already shown does nothing; otherwise the message is cleared and the
     * inputs are rebuilt for the stored numbers of the new type.
     */
    private void selectType(int value) {
        if (draft().type == value) return;
        draft().type = value;
        showMessage("", false);
        rebuildInputs();
    }

    /**
     * updatingInputs silences the text watchers while stored values are put back, so restoring
     * does not write into the draft or trigger quotes. Candado (type 4) stacks a row of labels
     * over a row of three inputs; other types put each label above its input in one horizontal
     * row.
     */
    private void rebuildInputs() {
        updatingInputs = true;
        Draft draft = draft();
        for (int index = 0; index < typeButtons.length; index++) {
            SelectionStrip.style(typeButtons[index], theme, index == draft.type);
        }
        modeStrip.select(typeButtons[draft.type], true, true);
        String[] labels = fieldLabels(draft.type);
        setText(description, rule(draft.type));
        numberInputs.removeAllViews();
        boolean vertical = draft.type == 4;
        numberInputs.setOrientation(vertical
            ? LinearLayout.VERTICAL
            : LinearLayout.HORIZONTAL);
        LinearLayout firstLocks = vertical ? row() : null;
        LinearLayout inputGroup = vertical ? row() : numberInputs;
        if (vertical) {
            numberInputs.addView(firstLocks);
            numberInputs.addView(inputGroup);
        }
        // Centena takes three digits, every other type two; the same value limits the input
        // length.
        int digits = draft.type == 3 ? 3 : 2;
        for (int index = 0; index < numbers.length; index++) {
            numbers[index] = null;
            if (index >= labels.length) continue;
            LinearLayout wrapper = column();
            // One field reads "Número de 2 dígitos"; several read like "Primer número · 2
            // dígitos".
            TextView label = text(labels.length == 1
                    ? "Número de " + digits + " dígitos"
                    : labels[index] + " · " + digits + " dígitos",
                13, theme.ink, true);
            if (vertical) {
                // First column gets no left margin and the rest 6 dp, so labels line up with the
                // inputs under them.
                firstLocks.addView(label, weight(index == 0 ? 0 : 6));
            } else {
                wrapper.addView(label);
            }
            int slot = index;
            EditText input = field(labels[index], digits,
                "lobby.bolita.club.number." + (index + 1),
                value -> {
                    Draft current = draft();
                    current.numbers[current.type][slot] = value;
                    paintNumberField(numbers[slot], validNumber(current.type, value));
                    syncQuote();
                    paint();
                });
            input.setHintTextColor(theme.muted);
            input.setHint("—");
            input.setGravity(Gravity.CENTER);
            input.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            input.setTextSize(24);
            input.setLetterSpacing(0.08f);
            input.setMinimumHeight(dp(50));
            ((GradientDrawable) input.getBackground()).setStroke(dp(1), numberEdge());
            numbers[index] = input;
            String stored = draft.numbers[draft.type][index];
            setText(input, stored);
            paintNumberField(input, validNumber(draft.type, stored));
            wrapper.addView(input, space(3));
            inputGroup.addView(wrapper, weight(index == 0 ? 0 : 6));
        }
        // The stake is restored before the comment because restoreStake() may convert it to the
        // current money version.
        restoreStake(draft);
        setText(comment, draft.comment);
        comment.setError(null);
        updatingInputs = false;
        syncQuote();
        paint();
    }

    /**
     * Skips the work when the text color already shows the wanted state. Valid input gets accent
     * text, tinted fill and a 2 dp accent stroke; invalid input gets ink text, card fill and a 1
     * dp edge stroke.
     */
    private void paintNumberField(EditText input, boolean valid) {
        int ink = valid ? theme.accent : theme.ink;
        if (input.getCurrentTextColor() == ink) return;
        input.setTextColor(ink);
        GradientDrawable background = (GradientDrawable) input.getBackground();
        background.setColor(valid ? theme.tint : theme.card);
        background.setStroke(dp(valid ? 2 : 1), valid ? theme.accent : numberEdge());
    }

    private int numberEdge() {
        return theme.edge;
    }

    /**
     * Decides whether a quote is needed. Any missing condition (club, state, open draw, complete
     * numbers, form visible) clears the quote and any capacity message. A new selection (numbers,
     * mode, period, date, club or selectionVersion) replaces the quote and schedules one after the
     * debounce; an unchanged selection keeps it, so stake edits do not re-quote.
     */
    private void syncQuote() {
        Draft draft = draft();
        String[] values = draft.numbers[draft.type];
        if (!shown || closed || !active.getAsBoolean() || club == null || state == null
            || state.isPrizeFund || !drawOpen || drawDate == null || history
            || !validNumbers(draft.type, values)) {
            clearQuote();
            if (capacityRefreshSelection != null) showMessage("", false);
            return;
        }
        try {
            JSONObject next = selection(draft, playNumbers(draft.type, values));
            // The user moved away from the rejected selection, so its capacity message no longer
            // applies.
            if (capacityRefreshSelection != null
                && !sameSelection(capacityRefreshSelection, next)) {
                showMessage("", false);
            }
            if (!sameSelection(next, quoteSelection)) {
                clearQuote();
                quoteSelection = next;
                if (!submitting && pending == null) scheduleQuote(QUOTE_DEBOUNCE_MS);
            }
        } catch (JSONException error) {
            clearQuote();
        }
    }

    /**
     * Identity of a play without stake or comment; quotes, the prepared request and server answers
     * are compared against it with sameSelection().
     */
    private JSONObject selection(Draft draft, JSONArray values) throws JSONException {
        return new JSONObject()
            .put("period", period())
            .put("drawDate", drawDate.toString())
            .put("clubId", club.id)
            .put("membershipId", club.membershipId)
            .put("selectionVersion", club.selectionVersion)
            .put("play", TYPES[draft.type])
            .put("numbers", values);
    }

    /**
     * Null fails. Example: "07" is valid for fijo, while "7" and "007" are not; centena needs
     * exactly three digits.
     */
    private static boolean validNumber(int type, String value) {
        return value != null && value.matches(type == 3 ? "[0-9]{3}" : "[0-9]{2}");
    }

    /**
     * Bumping quoteTicket makes any answer already on its way be ignored; the stake clamp is
     * cancelled too because it depended on the quote.
     */
    private void clearQuote() {
        ui.removeCallbacks(requestQuote);
        ui.removeCallbacks(adjustStake);
        quoteTicket += 1L;
        quoteFresh = false;
        quoteFailed = false;
        quoteReading = false;
        quoteError = "";
        quoteSelection = null;
        quoteMaximum = null;
        quotePayoutVersion = 0;
    }

    /**
     * Used while submitting: keeps quoteSelection and quoteMaximum for display but invalidates any
     * answer in flight and marks the capacity as not current.
     */
    private void restartCapacityChecks() {
        ui.removeCallbacks(requestQuote);
        quoteTicket += 1L;
        quoteReading = false;
        quoteFresh = false;
    }

    /**
     * Asks again for the kept selection unless a quote is already in flight.
     */
    private void refreshCapacityChecks() {
        if (quoteSelection != null && !quoteReading) scheduleQuote(QUOTE_DEBOUNCE_MS);
    }

    /**
     * Waits for the larger of the requested delay and what is left of a 429 back-off. Example: 300
     * ms requested with 4 s of back-off left posts after 4 s.
     */
    private void scheduleQuote(long delayMs) {
        ui.removeCallbacks(requestQuote);
        long remaining = Math.max(0L, quoteRetryAt - SystemClock.elapsedRealtime());
        ui.postDelayed(requestQuote, Math.max(delayMs, remaining));
    }

    /**
     * Skipped while submitting or while a pending request exists; those paths reschedule through
     * syncQuote() and refreshCapacityChecks() later.
     */
    private void requestQuote() {
        if (quoteSelection == null || quoteReading || submitting || pending != null
            || !active.getAsBoolean()) return;
        JSONObject selection = quoteSelection;
        long ticket = ++quoteTicket;
        quoteReading = true;
        api.bolitaClubQuote(actor, selection, (result, error) -> {
            // The answer counts only if no newer request or reset happened and the selection is
            // still the one asked about.
            if (ticket != quoteTicket || !active.getAsBoolean()
                || !sameSelection(selection, quoteSelection)) return;
            quoteReading = false;
            // A 429 postpones the next quote by Retry-After seconds, at least one second; 0
            // becomes 1000 ms.
            if (error != null && error.status == 429) {
                quoteRetryAt = SystemClock.elapsedRealtime()
                    + Math.max(1, error.retryAfterSeconds) * 1_000L;
            }
            Integer maximum = error == null ? quoteLimit(result, selection) : null;
            // payoutVersion() gives 0 for an absent field and -1 for a malformed one; -1 is also
            // used for errors and null results.
            int payoutVersion = error == null && result != null ? payoutVersion(result) : -1;
            boolean payoutChanged =
                maximum != null && payoutVersion >= 0 && state != null
                && payoutVersion != state.payoutVersion;
            // A quote is accepted only with a valid limit, a well-formed payout version, and a
            // version equal to the loaded state's; with no state loaded the version is not
            // compared.
            quoteFresh = maximum != null && payoutVersion >= 0 && !payoutChanged;
            quoteFailed = !quoteFresh;
            if (quoteFresh) {
                quoteMaximum = maximum;
                quotePayoutVersion = payoutVersion;
                scheduleStakeCeiling();
            }
            // The quoted rates differ from the loaded ones: the version is remembered so the
            // payout preview stays hidden, the dialog closes and the state is reloaded.
            if (payoutChanged) {
                observedPayoutVersion = Math.max(observedPayoutVersion, payoutVersion);
                dismissConfirm();
                quoteMaximum = null;
                showMessage("El premio cambió. Revisa la jugada antes de confirmar.", false);
                refresh();
            }
            // The code picks the message shown when the quote failed; on success quoteError is
            // still set but paintCapacity() only shows it while quoteFailed.
            String code = error == null || error.data == null
                ? ""
                : error.data.optString("code");
            quoteError = "BOLITA_DRAW_CLOSED".equals(code)
                ? "El sorteo ya cerró."
                : "BOLITA_CLUB_CHANGED".equals(code)
                    ? "El club activo cambió."
                    : "No se pudo consultar el cupo.";
            // When this quote answers the selection that a submit was rejected for, the outcome is
            // reported as a message instead of only in the capacity line.
            if (capacityRefreshSelection != null
                && sameSelection(capacityRefreshSelection, selection)) {
                JSONObject resolved = capacityRefreshSelection;
                showMessage(capacityRefreshText(quoteFresh,
                        maximum == null ? -1 : maximum, quoteError), false);
                // Keep the rejected attempt tracked while the capacity is still unknown.
                if (!quoteFresh && !code.matches("BOLITA_DRAW_CLOSED|BOLITA_CLUB_CHANGED")) {
                    // Needed because showMessage() just nulled capacityRefreshSelection; a later
                    // periodic quote can then report again.
                    capacityRefreshSelection = resolved;
                }
            }
            paint();
            // A changed club is handed to the host with the club id, and no further re-check is
            // scheduled.
            if ("BOLITA_CLUB_CHANGED".equals(code) && club != null) {
                walletChanged.accept(club.id);
                return;
            }
            // A closed draw stops the periodic re-check; every other outcome, including errors,
            // asks again after the refresh interval.
            if (!"BOLITA_DRAW_CLOSED".equals(code)) {
                scheduleQuote(QUOTE_REFRESH_MS);
            }
        });
    }

    /**
     * First matching case wins, so the order matters: submit in progress, pending request,
     * prize-fund club, incomplete numbers, closed draw, failed re-check, loading, zero, and
     * finally the available amount. Points are turned into cents: a maximum of 25 shows as the
     * amount for 2500 cents.
     */
    private void paintCapacity(Draft draft) {
        String[] values = draft.numbers[draft.type];
        String value;
        if (submitting) value = "Confirmando importe y cupo…";
        else if (pending != null) value = "Cupo sujeto a la confirmación pendiente.";
        else if (state != null && state.isPrizeFund)
            value = "No puedes jugar desde este club con esta cuenta.";
        else if (!validNumbers(draft.type, values))
            value = "Completa los números para consultar el cupo.";
        else if (!drawOpen) value = "Cupo pendiente de confirmar.";
        else if (quoteFailed) value = quoteMaximum == null
            ? quoteError
            : quoteError + " Último cupo · "
                + shownStakeAmount(quoteMaximum * 100L);
        else if (quoteMaximum == null) value = "Consultando cupo…";
        else if (quoteMaximum == 0) value = "Sin cupo para esta jugada.";
        else value = (quoteFresh ? "Cupo disponible · " : "Último cupo · ")
            + shownStakeAmount(quoteMaximum * 100L);
        setText(capacity, value);
    }

    /**
     * Only as many values as the type has fields are sent; parlé sends two and the unused third
     * slot is left out.
     */
    private static JSONArray playNumbers(int type, String[] values) {
        JSONArray value = new JSONArray();
        for (int index = 0; index < fieldLabels(type).length; index++)
            value.put(values[index]);
        return value;
    }

    private static String[] fieldLabels(int type) {
        if (type == 2) return PAIR_LABELS;
        if (type == 4) return LOCK_LABELS;
        return SINGLE_LABEL;
    }

    private static String rule(int type) {
        switch (type) {
            case 0: return "Acierta los dos últimos dígitos del Pick 3.";
            case 1: return "Acierta cualquiera de los dos pares del Pick 4.";
            case 2: return "Acierta dos números distintos entre el fijo y los corridos.";
            case 3: return "Acierta los tres dígitos del Pick 3 en orden.";
            default: return "Acierta el fijo y los dos corridos en orden.";
        }
    }

    /**
     * Runs from the text watcher. An empty field stores Long.MIN_VALUE and no rate; otherwise the
     * chips read from the field and the rate they were typed in are kept so restoreStake() can
     * convert them later.
     */
    private void updateStake(String value) {
        Draft draft = draft();
        draft.stake = value;
        draft.stakeChips = value.isEmpty()
            ? Long.MIN_VALUE : ChipInput.read(amount, Long.MIN_VALUE);
        draft.stakeRate = value.isEmpty() ? null : stakeFieldRate;
        paint();
        scheduleStakeCeiling();
    }

    /**
     * Returns the highest stake in points the field may hold, or -1 when there is nothing to
     * enforce. Example: maximum 500, balance 12345 cents gives 123 points; a fresh matching quote
     * of 80 lowers it to 80; with a minimum of 100 the result is -1 because no valid stake exists.
     */
    private long draftStakeMaximum() {
        if (!shown || closed || !active.getAsBoolean() || club == null || staleClub
            || readFailed || state == null || state.isPrizeFund || !drawOpen
            || !state.bankAvailable || history || pending != null || submitting) {
            return -1L;
        }
        long maximum = Math.min(state.maximum, state.balance / 100L);
        // The quote limit applies only when it is fresh, uses the loaded payout version and is for
        // exactly the selection currently typed.
        if (quoteFresh && quoteMaximum != null && drawDate != null
            && quotePayoutVersion == state.payoutVersion) {
            try {
                Draft draft = draft();
                String[] values = draft.numbers[draft.type];
                if (validNumbers(draft.type, values)
                    && sameSelection(selection(draft, playNumbers(draft.type, values)),
                        quoteSelection)) {
                    maximum = Math.min(maximum, quoteMaximum);
                }
            } catch (JSONException error) {
                return -1L;
            }
        }
        return maximum >= state.minimum ? maximum : -1L;
    }

    /**
     * The 250 ms delay lets a burst of keystrokes end before clamping; nothing is scheduled while
     * inputs are being restored or a dialog is open.
     */
    private void scheduleStakeCeiling() {
        ui.removeCallbacks(adjustStake);
        if (!updatingInputs && confirmDialog == null && draftStakeMaximum() >= 0L) {
            ui.postDelayed(adjustStake, 250L);
        }
    }

    /**
     * Clamping is skipped while a confirmation dialog is open; a message appears only when
     * clampMaximum reports that it changed the field.
     */
    private void adjustExcessStake() {
        if (confirmDialog != null) return;
        long points = draftStakeMaximum();
        if (ChipInput.clampMaximum(amount, points)) {
            showMessage("Importe ajustado al máximo disponible: "
                + ChipInput.maximumAmount(amount, stake()) + ".", false);
        }
    }

    /**
     * A stake typed under another money version is converted with transferUnits and written back
     * as text; an ArithmeticException clears the chips and flags the field instead. The field is
     * rebound only when the rate differs from the bound one. Its ceiling supplier returns -1 while
     * a dialog is open, so the stake under review is not clamped.
     */
    private void restoreStake(Draft draft) {
        ChipDisplay.Rate rate = draft.stakeRate == null
            ? ChipDisplay.currentRate() : draft.stakeRate;
        int currentVersion = ChipDisplay.currentRate().moneyVersion;
        if (rate.moneyVersion != currentVersion) {
            ChipDisplay.Rate target = ChipDisplay.withMoneyVersion(rate, currentVersion);
            if (draft.stakeChips != Long.MIN_VALUE) {
                try {
                    draft.stakeChips = ChipDisplay.transferUnits(
                        draft.stakeChips, rate.moneyVersion, currentVersion);
                    draft.stake = ChipDisplay.input(target, draft.stakeChips);
                } catch (ArithmeticException error) {
                    draft.stakeChips = Long.MIN_VALUE;
                    amount.setError("Revisa el importe en la moneda vigente.");
                }
            }
            draft.stakeRate = target;
            rate = target;
        }
        if (!rate.equals(stakeFieldRate)) {
            stakeFieldRate = rate;
            amount.setInputType(InputType.TYPE_CLASS_NUMBER);
            ChipInput.bind(amount, rate);
            ChipInput.maximum(amount, () -> confirmDialog == null
                ? draftStakeMaximum() : -1L);
            ChipInput.limitLength(amount, ChipInput.decimal(amount)
                ? MAX_REFERENCE_STAKE_LENGTH : STAKE_DIGITS);
            describe(amount, "Importe · " + ChipInput.unit(amount));
        }
        ChipInput.restore(amount, draft.stake, draft.stakeChips);
    }

    /**
     * A new money version invalidates everything read in the old one: reads and quotes are
     * cancelled, state is dropped, the field is rebound and the state is read again. Otherwise
     * only an empty stake is re-rendered for the current rate. History is always rebuilt so
     * amounts use the new format.
     */
    void currencyChanged() {
        boolean ratioChanged = stakeFieldRate != null
            && stakeFieldRate.moneyVersion != ChipDisplay.currentRate().moneyVersion;
        if (ratioChanged) {
            revision += 1L;
            reading = false;
            state = null;
            dismissConfirm();
            clearQuote();
        }
        if (ratioChanged || draft().stake.isEmpty()) {
            updatingInputs = true;
            restoreStake(draft());
            updatingInputs = false;
        }
        paint();
        displayedPlays = null;
        renderHistory();
        if (ratioChanged) refresh();
    }

    private static String shownAmount(long cents) {
        return shownAmount(ChipDisplay.currentRate(), cents);
    }

    /**
     * Amounts next to the stake use the rate the field is bound to, so they match the unit the
     * user types in.
     */
    private String shownStakeAmount(long cents) {
        return shownAmount(stakeFieldRate, cents);
    }

    private static String shownAmount(ChipDisplay.Rate rate, long cents) {
        return ChipDisplay.centsAmount(rate, cents);
    }

    /**
     * Recomputes every visible piece from the shared fields; it is called after almost every
     * change, and the setters below skip unchanged values.
     */
    private void paint() {
        setText(source, club == null ? "Para jugar" : "Para jugar · " + club.name);
        setText(balance, state == null ? "—" : shownAmount(state.balance));
        // Mode buttons and comment are locked while there is no club, a pending request or a
        // submit in progress; numbers and stake only need a club.
        boolean pendingReview = club == null || pending != null || submitting;
        for (Button button : typeButtons) setEnabled(button, !pendingReview);
        for (EditText input : numbers) if (input != null) setEnabled(input, club != null);
        setEnabled(amount, club != null);
        boolean sponsorDraft = state != null && state.playCommentSupported;
        setVisibility(comment, sponsorDraft ? View.VISIBLE : View.GONE);
        setEnabled(comment, sponsorDraft && !pendingReview);
        Draft draft = draft();
        paintCapacity(draft);
        int stakeValue = stake();
        setText(amountLabel, "Importe · " + ChipInput.unit(amount));
        // Stakes are in points and the balance is in cents: a stake of 50 points needs at least
        // 5000 cents.
        boolean ready = state != null
            && stakeValue >= state.minimum && stakeValue <= state.maximum;
        boolean prizeFunding = state != null && state.isPrizeFund;
        // While a quote has shown a newer payout version than the loaded state, the prize preview
        // is not offered.
        boolean payoutReady = state != null && !readFailed
            && state.payoutVersion >= observedPayoutVersion;
        BolitaPayoutPreview.Prize prize = BolitaPayoutPreview.present(
            amount.getText().toString(), payoutReady,
            ChipInput.rate(amount).code,
            state == null ? 0L : state.minimum,
            state == null ? 0L : state.maximum, stakeValue,
            state == null ? 0 : state.payoutRates[draft.type],
            this::shownStakeAmount);
        setText(payoutDetail, prize.detail);
        setText(payout, prize.amount);
        setVisibility(payoutCard, prizeFunding ? View.INVISIBLE : View.VISIBLE);
        String status;
        // First match wins, from storage and club problems down to stake limits, balance and quote
        // cupo; with nothing to report ChipInput's adjustment text is shown.
        if (!storageReady) status = "Comprobando la última jugada…";
        else if (club == null) status = "Abre un club afiliado para jugar con sus fichas.";
        else if (staleClub) status = "El club activo cambió. Vuelve a abrir el club para jugar.";
        else if (readFailed) status = "No se pudo actualizar el saldo del club.";
        else if (state == null) status = "Consultando saldo del club…";
        else if (prizeFunding)
            status = "El saldo de este club respalda los premios de Sorteos.";
        else if (!drawOpen) status = "Esperando un sorteo abierto.";
        else if (!state.bankAvailable)
            status = "Los sorteos no tienen cobertura para premios en este momento.";
        else if (stakeValue > state.maximum)
            status = "Máximo por jugada · " + shownStakeAmount(state.maximum * 100L) + ".";
        else if (!draft.stake.isEmpty() && stakeValue < state.minimum)
            status = "Mínimo por jugada · " + shownStakeAmount(state.minimum * 100L) + ".";
        else if (ready && state.balance < stakeValue * 100L)
            status = "Fichas para jugar insuficientes en este club.";
        else if (quoteMaximum != null && quoteMaximum > 0
            && stakeValue > quoteMaximum)
            status = "La cantidad supera el cupo de esta jugada.";
        else status = ChipInput.adjustment(amount);
        setText(readiness, status);
        setVisibility(readiness, history ? View.GONE
            : status.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        setText(submit, submitting
            ? "Guardando jugada…"
            : pending != null ? "Confirmar jugada pendiente" : "Revisar jugada");
        setVisibility(submit, history && pending == null && !submitting ? View.GONE : View.VISIBLE);
        // A pending request only needs no submit in progress and no back-off; a new play needs the
        // full set of checks, including a fresh quote for the loaded payout version that covers
        // the stake.
        boolean enabled = !submitting
            && SystemClock.elapsedRealtime() >= nextSubmitAt
            && (pending != null || (club != null && storageReady && !readFailed && drawOpen
                && ready && state.bankAvailable
                && state.balance >= stakeValue * 100L
                && quoteFresh
                && quoteMaximum != null && stakeValue <= quoteMaximum
                && quotePayoutVersion == state.payoutVersion
                && validNumbers(draft.type, draft.numbers[draft.type])));
        setEnabled(submit, enabled);
        // Disabled submit is dimmed; alpha is set only when it changes.
        float alpha = submit.isEnabled() ? 1f : 0.56f;
        if (submit.getAlpha() != alpha) submit.setAlpha(alpha);
    }

    /**
     * With a pending request the button retries it: directly when it belongs to the current club,
     * after a dialog explaining which club pays when it belongs to another club or no club is
     * open.
     */
    private void review() {
        if (closed || !active.getAsBoolean() || submitting
                || SystemClock.elapsedRealtime() < nextSubmitAt) return;
        if (pending != null) {
            if (club == null || !club.id.equals(pending.optString("clubId"))) {
                confirmPending();
            } else {
                send(pending);
            }
            return;
        }
        long ceiling = draftStakeMaximum();
        // When the stake was above the ceiling it is lowered and the user must review again before
        // a dialog opens.
        if (ChipInput.reviewMaximum(amount, ceiling)) {
            showMessage("Ajusté el importe al máximo. Revisa la jugada antes de confirmar.",
                false);
            return;
        }
        Draft draft = draft();
        int value = stake();
        String[] values = draft.numbers[draft.type];
        // Same conditions as the enabled submit button; review ends silently if any has changed
        // since the last paint.
        if (club == null || !drawOpen || drawDate == null || state == null
                || !state.bankAvailable || readFailed || !storageReady
                || value < state.minimum || value > state.maximum
                || state.balance < value * 100L || !quoteFresh
                || quoteMaximum == null || value > quoteMaximum
                || quotePayoutVersion != state.payoutVersion
                || !validNumbers(draft.type, values)) return;
        String typedComment = draft.comment;
        // Comments are sent only when the state says they are supported, and only in their
        // normalized form.
        String referenceComment = state.playCommentSupported
                ? SorteosPlayDetails.normalize(typedComment) : "";
        if (!SorteosPlayDetails.validComment(referenceComment)) {
            comment.setError("El comentario admite hasta 160 caracteres en una línea.");
            comment.requestFocus();
            return;
        }
        comment.setError(null);
        JSONArray playNumbers = playNumbers(draft.type, values);
        // Array holder so the dialog's lambda can read the request built inside the try block.
        final JSONObject[] prepared = new JSONObject[1];
        try {
            // A new random requestId identifies this attempt; receiptMatches() checks the returned
            // play id against it, and a retried pending request keeps its own.
            prepared[0] = new JSONObject()
                .put("requestId", UUID.randomUUID().toString())
                .put("period", period())
                .put("drawDate", drawDate.toString())
                .put("clubId", club.id)
                .put("membershipId", club.membershipId)
                .put("selectionVersion", club.selectionVersion)
                .put("play", TYPES[draft.type])
                .put("numbers", playNumbers)
                .put("stakePoints", value);
            // A payout version of 0 means the quote carried none, so the field is left out.
            if (quotePayoutVersion > 0) {
                prepared[0].put("payoutVersion", quotePayoutVersion);
            }
            if (!referenceComment.isEmpty()) {
                prepared[0].put("comment", referenceComment);
            }
        } catch (JSONException error) {
            showMessage("No se pudo preparar la jugada.", false);
            return;
        }
        // The summary shows mode, numbers, period, date, club, stake and confirmed cupo. Prize is
        // stake points times the type's cents per point: 10 points at 9000 gives the amount for
        // 90000 cents.
        SpannableStringBuilder text = new SpannableStringBuilder("Jugada · "
            + LABELS[draft.type] + " · " + joined(playNumbers) + "\n"
            + (periodIndex == 0 ? "Mediodía" : "Noche") + " · "
            + drawDate.format(DATE_LABEL) + "\n\n"
            + "Club de origen · " + club.name + "\nImporte · "
            + shownStakeAmount(value * 100L) + "\nCupo confirmado · "
            + shownStakeAmount(quoteMaximum * 100L) + "\n\n");
        int sectionStart = text.length();
        text.append("Premio si aciertas\n");
        int amountStart = text.length();
        text.append(shownStakeAmount((long) value * state.payoutRates[draft.type]));
        text.setSpan(new StyleSpan(Typeface.BOLD),
            sectionStart, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new RelativeSizeSpan(1.18f),
            amountStart, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (!referenceComment.isEmpty()) {
            text.append("\n\nComentario · ").append(referenceComment);
        }
        // Kept to check at confirmation time that the club did not change while the dialog was
        // open.
        Club confirmingClub = club;
        ClubPanel.Palette palette = new ClubPanel.Palette(activity, theme.dark);
        dismissConfirm();
        confirmDialog = new AlertDialog.Builder(activity, palette.alertTheme())
            .setTitle("Confirmar jugada de Sorteos")
            .setMessage(text)
            .setNegativeButton("Volver", null)
            .setPositiveButton("Confirmar", (confirmation, option) -> {
                // State reads and quote re-checks keep running while the dialog is open, so
                // everything shown is checked again: club, balance, cupo, stake, comment, payout
                // version and selection. Any difference cancels the send with a message.
                if (closed || !active.getAsBoolean()
                        || !Club.same(confirmingClub, club) || state == null
                        || !state.bankAvailable || readFailed || !drawOpen
                        || !quoteFresh || quoteMaximum == null
                        || value > quoteMaximum || state.balance < value * 100L
                        || stake() != value || !draft().comment.equals(typedComment)
                        || (!referenceComment.isEmpty() && !state.playCommentSupported)
                        || payoutVersion(prepared[0]) != quotePayoutVersion
                        || quotePayoutVersion != state.payoutVersion
                        || !sameSelection(prepared[0], quoteSelection)) {
                    if (!closed && active.getAsBoolean()) {
                        showMessage("Revisa de nuevo el importe y el cupo de tu jugada.", false);
                    }
                    return;
                }
                send(prepared[0]);
            })
            .create();
        // Clearing the field on dismiss lets scheduleStakeCeiling() and the stake ceiling work
        // again.
        confirmDialog.setOnDismissListener(closedDialog -> confirmDialog = null);
        palette.skinAlert(confirmDialog);
        NativeActionSheet.showImmersive(confirmDialog);
    }

    /**
     * Confirmation sends only if the stored pending request is still the same object, so one
     * replaced or cleared by a refresh is not sent.
     */
    private void confirmPending() {
        JSONObject retry = pending;
        ClubPanel.Palette palette = new ClubPanel.Palette(activity, theme.dark);
        dismissConfirm();
        confirmDialog = new AlertDialog.Builder(activity, palette.alertTheme())
            .setTitle("Confirmar jugada pendiente de Sorteos")
            .setMessage("Esta jugada usa las fichas del club donde la confirmaste originalmente.")
            .setNegativeButton("Volver", null)
            .setPositiveButton("Confirmar", (confirmation, option) -> {
                if (!closed && active.getAsBoolean() && pending == retry && !submitting) {
                    send(retry);
                }
            })
            .create();
        confirmDialog.setOnDismissListener(closedDialog -> confirmDialog = null);
        palette.skinAlert(confirmDialog);
        NativeActionSheet.showImmersive(confirmDialog);
    }

    /**
     * Marks a submit in progress and invalidates state reads and quotes, so no answer overwrites
     * the state meanwhile. The draft the request came from is looked up by club, membership and
     * period, and its comment is captured now to compare after the answer.
     */
    private void send(JSONObject value) {
        Club sending = club;
        String affectedClub = value.optString("clubId");
        Draft sentDraft = drafts.forTicket(value);
        String sentComment = sentDraft == null ? "" : sentDraft.comment;
        submitting = true;
        revision += 1L;
        reading = false;
        restartCapacityChecks();
        showMessage("", false);
        paint();
        // The callback is not tied to revision; submitting is cleared on every answer.
        api.submitBolitaClub(actor, value, (result, error) -> {
            State receipt = error == null ? State.read(result) : null;
            submitting = false;
            // Panel closed or club switched meanwhile: a success only clears the sent comment and
            // notifies the host; storage and state are then read again for the new club.
            if (closed || !Club.same(sending, club)) {
                if (receipt != null) {
                    clearConfirmedComment(value, sentDraft, sentComment);
                    walletChanged.accept(affectedClub);
                }
                if (!closed) {
                    storageReady = false;
                    refresh();
                    paint();
                }
                return;
            }
            if (receipt != null) {
                boolean currency = receipt.moneyVersion
                    == ChipDisplay.currentRate().moneyVersion;
                // The receipt replaces the state only when it is in the displayed money version
                // and for the current club.
                if (currency && club != null && Club.same(club, receipt.club)) {
                    animateSettlements(state, receipt);
                    state = receipt;
                    readFailed = false;
                    staleClub = false;
                }
                // Same club but another money version: the state and quote are dropped and
                // refresh() below reads them again.
                if (!currency && Club.same(club, receipt.club)) {
                    state = null;
                    clearQuote();
                }
                pending = null;
                clearConfirmedComment(value, sentDraft, sentComment);
                // Plays sent for this club, membership and period are described by mode and
                // numbers; others are described as belonging to their original draw.
                boolean same = club != null && club.id.equals(value.optString("clubId"))
                        && club.membershipId.equals(value.optString("membershipId"));
                int saved = type(value.optString("play"));
                JSONArray values = value.optJSONArray("numbers");
                String prefix = result.optBoolean("replayed")
                        ? "Jugada recuperada" : "Jugada guardada";
                String receiptText = SorteosPlayDetails.reference(result.optJSONObject("play"));
                showMessage(prefix + (same && period().equals(value.optString("period"))
                        && saved >= 0 && values != null
                            ? " · " + LABELS[saved] + " " + joined(values)
                            : " en el sorteo original")
                        + (receiptText.isEmpty() ? "" : " · " + receiptText), true);
                JSONObject play = result.optJSONObject("play");
                // The stake debit is animated only for a new play still pending in this club and
                // currency; stakePoints times 100 gives the cents.
                if (same && currency && !result.optBoolean("replayed") && play != null
                        && "pending".equals(play.optString("status"))
                        && play.optLong("stakePoints") > 0L) {
                    displayWalletMovement(play.optLong("stakePoints") * 100L, false);
                }
                walletChanged.accept(affectedClub);
                if (!currency) refresh();
            } else {
                // A 429 blocks submits for Retry-After seconds, at least one; updateDraw() and
                // paint() lift the block.
                if (error != null && error.status == 429) {
                    nextSubmitAt = SystemClock.elapsedRealtime()
                        + Math.max(1, error.retryAfterSeconds) * 1_000L;
                }
                // The request may still be stored as pending; if storage cannot be read,
                // storageReady false makes refresh() try again.
                try {
                    pending = api.pendingBolitaClub(actor);
                    storageReady = true;
                } catch (Exception storageError) {
                    storageReady = false;
                }
                String code = error == null || error.data == null
                    ? "" : error.data.optString("code");
                // The club changed for the wallet just used, so its state is dropped and marked
                // stale until the host reopens the club.
                if ("BOLITA_CLUB_CHANGED".equals(code) && club != null
                        && club.id.equals(affectedClub)) {
                    state = null;
                    staleClub = true;
                    walletChanged.accept(affectedClub);
                }
                // These answers mean the quoted cupo or rates are outdated, so a new quote is
                // requested below.
                if (code.matches(
                    "BOLITA_PAYOUT_CHANGED|BOLITA_BANK_CAPACITY"
                    + "|BOLITA_INSUFFICIENT(?:_FUNDS)?")) {
                    clearQuote();
                }
                if (pending != null) showPending();
                else showMessage("BOLITA_BANK_CAPACITY".equals(code)
                        ? "Jugada rechazada por cupo. Consultando el máximo disponible."
                        : "BOLITA_PAYOUT_CHANGED".equals(code)
                        ? "El premio cambió. Revisa la jugada antes de confirmar."
                        : error == null ? "Consulta Mis jugadas para comprobar el resultado."
                            : error.getMessage(), false);
                // Set after showMessage() because that call clears it; the next quote for this
                // selection then reports the new cupo.
                if (capacityRejected(code, pending != null)) {
                    capacityRefreshSelection = value;
                }
                if (pending == null) refresh();
            }
            // syncQuote() starts a quote when the old one was cleared; refreshCapacityChecks()
            // re-asks for a kept selection after restartCapacityChecks().
            syncQuote();
            if (pending == null) refreshCapacityChecks();
            paint();
            renderHistory();
        });
    }

    /**
     * The draft comment is cleared only if it still holds exactly the submitted text and the
     * request's comment equals its normalized form, so edits made during the submit survive. The
     * field is updated only when that draft is on screen, with the watchers silenced.
     */
    private void clearConfirmedComment(JSONObject request, Draft sent, String submitted) {
        if (sent == null || submitted.isEmpty()
                || !submitted.equals(sent.comment)
                || !SorteosPlayDetails.comment(request)
                .equals(SorteosPlayDetails.normalize(submitted))) {
            return;
        }
        sent.comment = "";
        if (!closed && sent == draft()) {
            updatingInputs = true;
            setText(comment, "");
            comment.setError(null);
            updatingInputs = false;
        }
    }

    /**
     * Works only between two states of the same club and money version. Ids of pending plays with
     * UUID ids are collected; each one now won or refunded is credited once with its payoutCents,
     * since remove() drops the id after the first match.
     */
    private void animateSettlements(State previousState, State updated) {
        if (previousState == null || updated == null || !Club.same(previousState.club, updated.club)
                || previousState.moneyVersion != updated.moneyVersion) {
            return;
        }
        HashSet<String> previous = new HashSet<>();
        for (int index = 0; index < previousState.plays.length(); index++) {
            JSONObject play = previousState.plays.optJSONObject(index);
            if (play != null && "pending".equals(play.optString("status"))
                    && ClubProfilePolicy.uuid(play.optString("id"))) {
                previous.add(play.optString("id"));
            }
        }
        for (int index = 0; index < updated.plays.length(); index++) {
            JSONObject play = updated.plays.optJSONObject(index);
            if (play != null && previous.remove(play.optString("id"))
                    && play.optString("status").matches("won|refunded")) {
                displayWalletMovement(play.optLong("payoutCents"), true);
            }
        }
    }

    /**
     * Zero or negative amounts and a hidden or closed panel are ignored; the chain is started only
     * when idle and this is the only queued item, otherwise the running chain picks it up.
     */
    private void displayWalletMovement(long cents, boolean credit) {
        if (cents <= 0 || !shown || closed) return;
        walletMovements.addLast(new Movement(cents, credit));
        if (walletFlight == null && walletMovements.size() == 1) {
            ui.post(nextWalletMovement);
        }
    }

    /**
     * Plays one queued movement and posts the next after 890 ms, or at once when no flight was
     * shown. A debit flies from the balance to the message if visible, else to the history button;
     * a credit flies from the history button to the balance.
     */
    private void showWalletMovement() {
        walletFlight = null;
        if (closed || !shown || !active.getAsBoolean()) {
            clearWalletMovements();
            return;
        }
        Movement next = walletMovements.pollFirst();
        if (next == null) return;
        TextView target = !next.credit && message.isShown() ? message : historyButton;
        TextView origin = next.credit ? target : balance;
        TextView destination = next.credit ? balance : target;
        walletFlight = WalletFlight.show(panel, origin, destination,
                (next.credit ? "+" : "−") + shownAmount(next.cents));
        ui.postDelayed(nextWalletMovement, walletFlight == null ? 0L : 890L);
    }

    /**
     * Stops the chain, drops queued movements and cancels the one in flight.
     */
    private void clearWalletMovements() {
        ui.removeCallbacks(nextWalletMovement);
        walletMovements.clear();
        if (walletFlight != null) walletFlight.cancel();
        walletFlight = null;
    }

    /**
     * Requires pending to be non-null; the text tells whether the pending play belongs to the open
     * club.
     */
    private void showPending() {
        boolean same = club != null && club.id.equals(pending.optString("clubId"));
        showMessage(same
                ? "La jugada sigue pendiente de confirmar."
                : "La jugada sigue pendiente en su club de origen.", false);
    }

    /**
     * Swaps form and history list; syncQuote() drops the quote while history is shown, and opening
     * history reloads the state.
     */
    private void toggleHistory() {
        history = !history;
        historyRows.setVisibility(history ? View.VISIBLE : View.GONE);
        form.setVisibility(history ? View.GONE : View.VISIBLE);
        modeStrip.setVisibility(shown && !history
            ? View.VISIBLE
            : View.GONE);
        historyButton.setText(history ? "Nueva jugada" : "Mis jugadas");
        syncQuote();
        if (history) refresh();
        paint();
        renderHistory();
    }

    /**
     * Rebuilds only when the key changes: the play list text, or "error"/"loading" without a
     * state. Plays of other clubs or memberships, unknown types and plays without numbers are
     * skipped, and the subtitle counts the cards before it is inserted on top, e.g. 3 cards give
     * "3 jugadas recientes en este club".
     */
    private void renderHistory() {
        if (!history) return;
        String key = state == null ? (readFailed ? "error" : "loading") : state.plays.toString();
        if (key.equals(displayedPlays)) return;
        displayedPlays = key;
        historyRows.removeAllViews();
        if (state == null || state.plays.length() == 0) {
            String status = state == null
                ? readFailed ? "No se pudieron cargar las jugadas." : "Cargando jugadas…"
                : "Todavía no hay jugadas.";
            historyRows.addView(text(status, 14, panelMuted, false));
            return;
        }
        for (int index = 0; index < state.plays.length(); index++) {
            JSONObject play = state.plays.optJSONObject(index);
            if (play == null || club == null || !club.id.equals(play.optString("clubId"))
                    || !club.membershipId.equals(play.optString("membershipId"))) continue;
            int type = type(play.optString("play"));
            JSONArray values = play.optJSONArray("numbers");
            if (type < 0 || values == null) continue;
            String status = play.optString("status");
            // Won shows payoutCents, refunded shows the stake (points times 100 in cents), lost
            // shows no amount, and any other status reads as pending.
            String outcome = "won".equals(status)
                ? "Ganada · " + ChipDisplay.signedCentsAmount(play.optLong("payoutCents"))
                : "lost".equals(status)
                    ? "Sin premio"
                    : "refunded".equals(status)
                        ? "Devuelta · " + ChipDisplay.signedCentsAmount(
                            play.optLong("stakePoints") * 100L)
                        : "Pendiente";
            String date = play.optString("drawDate");
            try {
                date = LocalDate.parse(date).format(DATE_LABEL);
            } catch (DateTimeException ignored) {
                // Mantiene la fecha emitida por el servidor si tiene un formato inesperado.
            }
            LinearLayout card = column();
            card.setPadding(dp(10), dp(8), dp(10), dp(8));
            card.setBackground(theme.surface(theme.card, 13));
            card.addView(text(LABELS[type] + " · " + joined(values), 15, theme.ink, true));
            card.addView(text(date + " · "
                    + ("evening".equals(play.optString("period")) ? "Noche" : "Mediodía")
                    + " · " + shownAmount(play.optLong("stakePoints") * 100L), 13, theme.muted, false),
                    space(2));
            card.addView(text(outcome, 13,
                    "won".equals(status) ? theme.palette.success : theme.muted, true),
                    space(4));
            String receipt = SorteosPlayDetails.registration(play);
            if (!receipt.isEmpty()) {
                card.addView(text(receipt, 12, theme.muted, false), space(2));
            }
            String storedComment = SorteosPlayDetails.comment(play);
            if (!storedComment.isEmpty()) {
                card.addView(text("Comentario · " + storedComment, 13, theme.ink, false),
                        space(3));
            }
            card.setTag("lobby.bolita.club.play." + play.optString("id"));
            historyRows.addView(card, space(6));
        }
        int rows = historyRows.getChildCount();
        String subtitle = rows == 0 ? "Todavía no hay jugadas."
            : rows == 1 ? "1 jugada reciente en este club"
                : rows + " jugadas recientes en este club";
        historyRows.addView(text(subtitle, 13, panelMuted, true), 0, space(3));
    }

    /**
     * Every call forgets the tracked capacity rejection; callers that need it set it again
     * afterwards. A null or empty text hides the line but keeps its space.
     */
    private void showMessage(String value, boolean positive) {
        capacityRefreshSelection = null;
        if (value == null) value = "";
        setText(message, value);
        int color = positive ? panelAccent : theme.warning;
        if (message.getCurrentTextColor() != color) message.setTextColor(color);
        setVisibility(message, value.isEmpty() ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Every edit reaches onChange unless updatingInputs is set; the length filter caps the
     * characters at limit.
     */
    private EditText field(String label, int limit, String tag,
                           Consumer<String> onChange) {
        EditText input = new EditText(activity);
        input.setTag(tag);
        input.setContentDescription(label);
        input.setTextSize(17);
        input.setTextColor(theme.ink);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine(true);
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(limit)});
        input.setMinimumHeight(dp(44));
        input.setPadding(dp(10), 0, dp(10), 0);
        input.setBackground(theme.surface(theme.card, 13));
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start,
                                                    int count, int after) { }

            @Override public void onTextChanged(CharSequence text, int start,
                                                int before, int count) {
                if (!updatingInputs) onChange.accept(text.toString());
            }

            @Override public void afterTextChanged(Editable editable) { }
        });
        return input;
    }

    private Button button(String value, String tag, Runnable action) {
        Button button = new RaisedButton(activity);
        button.setTag(tag);
        button.setText(value);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinimumHeight(dp(44));
        button.setPadding(dp(8), 0, dp(8), 0);
        button.setOnClickListener(view -> action.run());
        select(button, false);
        return button;
    }

    /**
     * Skips only when the selected flag already matches and the background was already replaced
     * with a GradientDrawable, so the first call always styles the button.
     */
    private void select(Button button, boolean selected) {
        if (button.isSelected() == selected && button.getBackground() instanceof GradientDrawable) {
            return;
        }
        button.setSelected(selected);
        button.setTextColor(selected ? theme.primaryInk : theme.ink);
        button.setBackground(theme.surface(selected ? theme.primary : theme.card, 13));
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView output = new TextView(activity);
        output.setText(value);
        output.setTextSize(sp);
        output.setTextColor(color);
        if (bold) output.setTypeface(null, Typeface.BOLD);
        return output;
    }

    private LinearLayout column() {
        LinearLayout output = new LinearLayout(activity);
        output.setOrientation(LinearLayout.VERTICAL);
        return output;
    }

    private LinearLayout row() { return new LinearLayout(activity); }

    /**
     * Full-width, content-height params with a top margin in dp.
     */
    private LinearLayout.LayoutParams space(int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(top);
        return params;
    }

    /**
     * Equal share of a row's width with a left margin in dp.
     */
    private LinearLayout.LayoutParams weight(int start) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        params.leftMargin = dp(start);
        return params;
    }

    /**
     * Converts dp to pixels with rounding: at density 2.0, dp(10) is 20.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Example: ["12","34"] gives "12 · 34".
     */
    private static String joined(JSONArray values) {
        StringBuilder output = new StringBuilder();
        for (int index = 0; index < values.length(); index++) {
            if (index > 0) output.append(" · ");
            output.append(values.optString(index));
        }
        return output.toString();
    }

    /**
     * Stake in points read from the field, 0 when unreadable, capped at Integer.MAX_VALUE so the
     * int cast cannot wrap.
     */
    private int stake() {
        return (int) Math.min(Integer.MAX_VALUE, ChipInput.read(amount, 0L));
    }

    /**
     * Requires a known type, enough values, and each used value valid for the type; parlé also
     * needs two different numbers, so {"12","12"} fails.
     */
    static boolean validNumbers(int type, String[] values) {
        if (type < 0 || type >= TYPES.length || values.length < fieldLabels(type).length) {
            return false;
        }
        for (int index = 0; index < fieldLabels(type).length; index++) {
            if (!validNumber(type, values[index])) return false;
        }
        // Types other than parlé pass once every value is valid.
        return type != 2 || !values[0].equals(values[1]);
    }

    /**
     * Maps a wire "play" string back to its type index, or -1 for an unknown one.
     */
    private static int type(String value) {
        for (int index = 0; index < TYPES.length; index++) {
            if (TYPES[index].equals(value)) return index;
        }
        return -1;
    }

    /**
     * Skipping identical text keeps EditText watchers from firing and avoids needless relayout.
     */
    static void setText(TextView view, String value) {
        if (!value.contentEquals(view.getText())) view.setText(value);
    }

    static void describe(View view, String value) {
        CharSequence current = view.getContentDescription() == null
            ? "" : view.getContentDescription();
        if (!value.contentEquals(current)) view.setContentDescription(value);
    }

    static void setEnabled(View view, boolean enabled) {
        if (view.isEnabled() != enabled) view.setEnabled(enabled);
    }

    static void setVisibility(View view, int visibility) {
        if (view.getVisibility() != visibility) view.setVisibility(visibility);
    }

    /**
     * True only when a submit response describes the request: a state in the same money version, a
     * stake within that version's range and equal to the play's, the play id equal to the
     * requestId, the same selection and comment, and equal, well-formed payout versions.
     */
    static boolean receiptMatches(JSONObject response, JSONObject selection) {
        JSONObject play = response == null ? null : response.optJSONObject("play");
        State returnedState = State.read(response);
        int selected = moneyVersion(selection);
        long stake = whole(selection, "stakePoints");
        int payoutVersion = payoutVersion(selection);
        return play != null && returnedState != null
            && selected == returnedState.moneyVersion
            && (!play.has("denominationVersion") || moneyVersion(play) == selected)
            && stake >= 1 && stake <= stakeLimit(selected)
            && selection.optString("requestId").equals(play.optString("id"))
            && stake == whole(play, "stakePoints") && sameSelection(selection, play)
            && SorteosPlayDetails.sameComment(selection, play)
            && payoutVersion >= 0
            && payoutVersion == payoutVersion(play);
    }

    /**
     * Only a capacity rejection that left no pending request starts the capacity follow-up.
     */
    static boolean capacityRejected(String code, boolean stillPending) {
        return !stillPending && "BOLITA_BANK_CAPACITY".equals(code);
    }

    /**
     * With a current quote the text says whether the selection still has no cupo or was updated;
     * otherwise the quote error, or a default text, is inserted between the rejection note and the
     * review hint.
     */
    static String capacityRefreshText(boolean current, int maximum, String error) {
        if (current) {
            return maximum == 0
                ? "Jugada rechazada por cupo. Esta selección sigue sin cupo."
                : "Cupo actualizado. Revisa de nuevo antes de confirmar.";
        }
        return "El intento anterior fue rechazado por cupo. "
            + (error == null || error.isEmpty()
                ? "No se pudo actualizar el cupo." : error)
            + " Revisa el cupo antes de confirmar.";
    }

    /**
     * The quote must echo the asked selection, and maxAdditionalStakePoints must be a whole number
     * within the stake limit of the quote's money version; otherwise null. Example: version 1 with
     * 250000 gives null, because the limit is 200000.
     */
    static Integer quoteLimit(JSONObject quote, JSONObject selection) {
        if (!sameSelection(selection, quote)) return null;
        long maximum = whole(quote, "maxAdditionalStakePoints");
        int limit = stakeLimit(moneyVersion(quote));
        return limit > 0 && maximum >= 0 && maximum <= limit
            ? (int) maximum : null;
    }

    /**
     * An absent denominationVersion means version 1; only 1 and 2 are accepted, anything else
     * gives 0, which stakeLimit() turns into a limit of 0 and so an invalid quote or state.
     */
    private static int moneyVersion(JSONObject value) {
        if (value == null) return 0;
        if (!value.has("denominationVersion")) return 1;
        long version = whole(value, "denominationVersion");
        return version == 1L || version == 2L ? (int) version : 0;
    }

    /**
     * Absent gives 0, a positive value that fits an int gives itself, anything else (including 0
     * sent explicitly) gives -1.
     */
    static int payoutVersion(JSONObject value) {
        if (!value.has("payoutVersion")) return 0;
        long version = whole(value, "payoutVersion");
        return version > 0 && version <= Integer.MAX_VALUE ? (int) version : -1;
    }

    /**
     * Both objects need the same valid selectionVersion, equal string values for every selection
     * field, and equal string numbers in order. Other keys such as requestId, stakePoints or
     * comment are ignored, so a prepared request matches its quote selection.
     */
    static boolean sameSelection(JSONObject first, JSONObject second) {
        if (second == null || first == null) return false;
        long version = whole(first, "selectionVersion");
        if (version < 0 || version != whole(second, "selectionVersion")) return false;
        for (String field : SELECTION_FIELDS) {
            Object left = first.opt(field);
            if (!(left instanceof String) || !left.equals(second.opt(field))) return false;
        }
        JSONArray left = first.optJSONArray("numbers");
        JSONArray right = second.optJSONArray("numbers");
        if (left == null || right == null || left.length() != right.length()) return false;
        for (int index = 0; index < left.length(); index++) {
            Object value = left.opt(index);
            if (!(value instanceof String) || !value.equals(right.opt(index))) return false;
        }
        return true;
    }

    /**
     * Accepts only non-negative integral numbers up to 2^53 − 1, the largest integer a double
     * holds exactly; strings, fractions such as 12.5 and negatives give -1.
     */
    private static long whole(JSONObject value, String field) {
        Object raw = value.opt(field);
        if (!(raw instanceof Number)) return -1L;
        Number number = (Number) raw;
        long whole = number.longValue();
        return whole >= 0 && whole <= 9_007_199_254_740_991L
                && number.doubleValue() == whole ? whole : -1L;
    }

    private static int stakeLimit(int moneyVersion) {
        if (moneyVersion == 2) return 1_000_000;
        if (moneyVersion == 1) return MAX_STAKE_POINTS;
        return 0;
    }

    /**
     * Drafts live here across club switches, keyed by "clubId:membershipId" with one draft per
     * period, so returning to a club restores what was typed.
     */
    static final class Drafts {
        private final HashMap<String, Draft[]> values = new HashMap<>();

        private Draft[] forClub(Club club) {
            return values.computeIfAbsent(club.id + ":" + club.membershipId,
                    ignored -> new Draft[] {new Draft(), new Draft()});
        }

        /**
         * Returns null when no draft was ever created for that membership; it does not create one.
         */
        private Draft forTicket(JSONObject ticket) {
            String key = ticket.optString("clubId") + ":" + ticket.optString("membershipId");
            Draft[] drafts = values.get(key);
            return drafts == null ? null
                : drafts["evening".equals(ticket.optString("period")) ? 1 : 0];
        }

        void clear() { values.clear(); }
    }

    /**
     * numbers is indexed by type and then slot; stakeChips uses Long.MIN_VALUE for an empty stake,
     * and stakeRate is the rate it was typed in.
     */
    private static final class Draft {
        int type;
        String stake = "";
        String comment = "";
        long stakeChips = Long.MIN_VALUE;
        ChipDisplay.Rate stakeRate;
        final String[][] numbers = {
            {"", "", ""}, {"", "", ""}, {"", "", ""},
            {"", "", ""}, {"", "", ""}
        };
    }

    /**
     * Wallet identity is id plus membership; selectionVersion also has to match for two clubs to
     * count as the same.
     */
    static final class Club {
        final String id;
        final String name;
        final String membershipId;
        final long selectionVersion;

        private Club(String id, String name, String membershipId, long selectionVersion) {
            this.id = id;
            this.name = name;
            this.membershipId = membershipId;
            this.selectionVersion = selectionVersion;
        }

        /**
         * Rejects a member record that points to another club id.
         */
        static Club fromUnion(JSONObject club, JSONObject member) {
            if (club == null || member == null
                    || !club.optString("id").equals(member.optString("clubId"))) return null;
            return fromFields(club, member);
        }

        /**
         * Both ids must pass ClubProfilePolicy.uuid, the trimmed name must be non-empty and
         * selectionVersion a valid whole number; otherwise null.
         */
        static Club fromFields(JSONObject club, JSONObject member) {
            String id = club.optString("id");
            String name = club.optString("name").trim();
            String membershipId = member.optString("membershipId");
            long version = whole(member, "selectionVersion");
            if (!ClubProfilePolicy.uuid(id)
                    || !ClubProfilePolicy.uuid(membershipId)
                    || name.isEmpty() || version < 0) return null;
            return new Club(id, name, membershipId, version);
        }

        /**
         * Two null clubs count as the same through the reference check.
         */
        static boolean same(Club first, Club second) {
            return first == second || (sameWallet(first, second)
                && first.selectionVersion == second.selectionVersion);
        }

        static boolean sameWallet(Club first, Club second) {
            return first != null && second != null
                && first.id.equals(second.id)
                && first.membershipId.equals(second.membershipId);
        }
    }

    /**
     * Parsed answer of a state read or submit; in sponsor mode bankAvailable is forced false and
     * isPrizeFund is set.
     */
    private static final class State {
        final Club club;
        final boolean bankAvailable;
        final boolean playCommentSupported;
        final boolean isPrizeFund;
        final long balance;
        final int minimum;
        final int maximum;
        final int payoutVersion;
        final int moneyVersion;
        final int[] payoutRates;
        final JSONArray plays;

        private State(Club club, boolean bankAvailable, boolean sponsorMode, long balance, int minimum,
                      int maximum, int payoutVersion, int moneyVersion,
                      int[] payoutRates, JSONArray plays,
                      boolean playCommentSupported) {
            this.club = club;
            this.bankAvailable = bankAvailable && !sponsorMode;
            this.playCommentSupported = playCommentSupported;
            this.isPrizeFund = sponsorMode;
            this.balance = balance;
            this.minimum = minimum;
            this.maximum = maximum;
            this.payoutVersion = payoutVersion;
            this.moneyVersion = moneyVersion;
            this.payoutRates = payoutRates;
            this.plays = plays;
        }

        /**
         * Returns null unless the "club" key is present and valid, or explicitly null with a zero
         * balance, and balance, stake bounds (1 ≤ min ≤ max ≤ stake limit), percent 1–100, payout
         * version, multipliers and plays are all well formed.
         */
        static State read(JSONObject response) {
            if (response == null) return null;
            JSONObject remoteClub = response.optJSONObject("club");
            Club club = remoteClub == null ? null : Club.fromFields(remoteClub, remoteClub);
            long balance = whole(response, "balanceCents");
            long minimum = whole(response, "minStakePoints");
            long maximum = whole(response, "maxStakePoints");
            long percent = whole(response, "payoutPercent");
            int payoutVersion = payoutVersion(response);
            int moneyVersion = moneyVersion(response);
            JSONObject multipliers = response.optJSONObject("multipliers");
            JSONObject prize = response.optJSONObject("prizeIfWin");
            JSONObject explicitPrizes = prize == null
                    ? null : prize.optJSONObject("centsPerStakePoint");
            JSONArray plays = response.optJSONArray("plays");
            if (!response.has("club") || (club == null && (!response.isNull("club")
                    || balance != 0)) || balance < 0
                    || minimum < 1 || minimum > maximum
                    || maximum > stakeLimit(
                        moneyVersion)
                    || percent < 1 || percent > 100 || payoutVersion < 0
                    || multipliers == null || plays == null) {
                return null;
            }
            // Each rate is cents per stake point, multiplier times percent: 90 at 70 percent gives
            // 6300. The cap of 1_000_000 times 100 keeps the product within an int.
            int[] rates = new int[TYPES.length];
            for (int index = 0; index < rates.length; index++) {
                long multiplier = whole(multipliers, TYPES[index]);
                if (multiplier < 1 || multiplier > 1_000_000L) return null;
                int rate = (int) (multiplier * percent);
                long explicitRate = explicitPrizes == null
                    ? -1L : whole(explicitPrizes, TYPES[index]);
                rates[index] = explicitRate == rate ? (int) explicitRate : rate;
            }
            return new State(club, Boolean.TRUE.equals(response.opt("bankAvailable")),
                    response.optJSONObject("sponsor") != null,
                    balance, (int) minimum, (int) maximum, payoutVersion,
                    moneyVersion, rates, plays,
                    Boolean.TRUE.equals(response.opt("playCommentSupported")));
        }
    }

    /**
     * One queued wallet animation: an amount in cents and whether it adds to or takes from the
     * balance.
     */
    private static final class Movement {
        final long cents;
        final boolean credit;

        Movement(long cents, boolean credit) {
            this.cents = cents;
            this.credit = credit;
        }
    }
}
