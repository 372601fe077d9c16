/*
 * Runs the union dialog: a club list, affiliation applications, a member sheet and a per-club bank
 * view, all built as views in code over the JSON routes of NativeApi. open() must run first,
 * because alive() requires the dialog it creates to be showing, and every async callback checks
 * alive() and the revision counter before it touches views. List loads go through all(), which
 * fetches pages and hands the full array to a callback that must end in complete(); loading and
 * dirty let only one refresh chain run at a time. Writes go through send(), which waits for a
 * server receipt and refuses to start while api.hasPending(actor) reports an unconfirmed request.
 * Bank forms keep protected drafts in SecureStore, with per-key generations so that an older form
 * cannot overwrite a newer draft.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UnionPanel {
    /**
     * Upper bound for bank amounts in base money units. It is converted with
     * ChipDisplay.transferUnits when a draft is stored and with ChipDisplay.operatingUnits when a
     * form is submitted, so the limit shown follows the current money version.
     */
    private static final long MAXIMUM_MONEY_UNITS = 1_000_000_000L;
    private final Activity activity;
    private final NativeApi api;
    private final SecureStore secure;
    private final String actor;
    /**
     * Liveness test that alive() combines with the main dialog's visibility; when it turns false,
     * list, bank and mutation callbacks stop updating views.
     */
    private final BooleanSupplier current;
    /**
     * Run after each confirmed mutation, retried pending request and logo change, before
     * invalidate() repaints.
     */
    private final Runnable changed;
    private LinearLayout content;
    private AlertDialog dialog;
    private AlertDialog editorDialog;
    private TextView status;
    private TextView applicationAffiliationRule;
    private Runnable applicationSent;
    private Button pendingCheck;
    /**
     * Last /api/union response that passed validation in refresh(); painting and permission checks
     * read isUnionAdmin and activeClub from it, so those paths run only after a first successful
     * refresh.
     */
    private JSONObject summary;
    private JSONArray clubs = new JSONArray();
    /**
     * Current pane, one of "clubs", "applications" or "bank"; set only by show().
     */
    private String section = "clubs";
    /**
     * Load counter: show(), refresh() and the dialog's dismiss each advance it, and every async
     * callback compares its captured value with it. For example, a refresh captures 5, the user
     * switches tab (show makes it 6, its refresh makes it 7), and the late response for 5 returns
     * without painting.
     */
    private long revision;
    /**
     * While true, refresh() only sets dirty; complete() clears it and starts one more refresh if
     * dirty was set meanwhile.
     */
    private boolean loading;
    private boolean dirty;
    /**
     * Set from /api/native/capabilities in open(); gates the bank buttons on club cards and the
     * bank form itself.
     */
    private boolean bankOperations;
    private JSONObject bank;
    private JSONObject selectedClub;
    private Button bankFundButton;
    private Button bankDistributeButton;
    private EditText clubName;
    private EditText description;
    private TextView identity;
    private TextView activeLabel;
    private LinearLayout rows;
    private ClubLogoEditor logoEditor;
    private ClubAvatar logos;
    private Consumer<String> enterClub = clubId -> {};
    private TextView bankLabel;
    private BankDraft activeBankDraft;
    /**
     * Increments for each bank form opened, giving every form its own generation.
     */
    private long bankDraftSequence;
    /**
     * Last saved amount, note, target and money version per "clubId:kind" key, kept in memory as
     * the fallback when no protected draft is stored.
     */
    private final HashMap<String, String[]> bankDrafts = new HashMap<>();
    /**
     * Generation of the newest form for each draft key; saves, confirmations and field clearing
     * from an older form of the same key are refused or skipped.
     */
    private final HashMap<String, Long> bankDraftGenerations = new HashMap<>();
    /**
     * Shown as a dash in the statistics while negative.
     */
    private int tableCount = -1;

    public UnionPanel(Activity activity, NativeApi api, SecureStore secure, String actor, BooleanSupplier current,
                Runnable changed) {
        this.activity = activity;
        this.api = api;
        this.secure = secure;
        this.actor = actor;
        this.current = current;
        this.changed = changed;
    }

    void setOnApplicationSent(Runnable applicationSent) {
        this.applicationSent = applicationSent;
    }

    public void setOnEnterClub(Consumer<String> enterClub) {
        // A null callback becomes a no-op, so enter() can call it without a check.
        this.enterClub = enterClub == null ? clubId -> {} : enterClub;
    }
    /** Updates the table count shown in the statistics; a negative value means unknown. */
    public void setTableCount(int tableCount) { this.tableCount = tableCount < 0 ? -1 : tableCount; }

    /**
     * Delegates to the logo editor; returns false when no editor has been created, so the host can
     * route the result elsewhere.
     */
    public boolean onActivityResult(int request, int result, Intent intent) {
        return logoEditor != null && logoEditor.onActivityResult(request, result, intent);
    }

    /**
     * Opens the logo editor only for clubs whose JSON grants canManageProfile. The editor is
     * created once and reused; its liveness test mirrors alive(), and after a change it clears the
     * avatar views, notifies the host and repaints.
     */
    public void editClubLogo(JSONObject club) {
        if (!alive() || club == null || !club.optBoolean("canManageProfile")) return;
        if (logoEditor == null) {
            logoEditor = new ClubLogoEditor(activity, api, actor,
                    () -> current.getAsBoolean() && dialog != null && dialog.isShowing(), () -> {
                if (logos != null) logos.clear();
                changed.run();
                invalidate();
            });
        }
        logoEditor.open(club);
    }

    /**
     * Converts dp to pixels with rounding to nearest; at density 2.75, dp(6) is 16.5 plus 0.5,
     * truncated to 17.
     */
    private int dp(int value) { return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f); }
    /**
     * Both conditions are needed: the host may report the panel as not current while its dialog is
     * still showing, and after dismiss the supplier alone could still be true.
     */
    private boolean alive() { return current.getAsBoolean() && dialog != null && dialog.isShowing(); }

    private ClubToolsPanel admissionsPanel;


    /**
     * Vertical container with small padding used for the page, cards and forms.
     */
    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(8), dp(4), dp(8), dp(4));
        return layout;
    }

    private TextView text(String value, int sizeSp) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(0xffeeeeee);
        view.setPadding(dp(4), dp(4), dp(4), dp(4));
        return view;
    }

    /**
     * Every button gets the same dark green rounded background and a 44dp minimum height, and runs
     * its action on click with no liveness check; actions do their own alive() checks.
     */
    private Button button(String label, Runnable action) {
        Button button = new RaisedButton(activity);
        button.setText(label);
        button.setTextSize(12);
        button.setAllCaps(false);
        button.setTextColor(0xffeeeeee);
        button.setMinHeight(dp(44));
        button.setMinimumHeight(dp(44));
        button.setPadding(dp(6), dp(4), dp(6), dp(4));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xff20372b);
        background.setCornerRadius(dp(6));
        background.setStroke(dp(1), 0xff397c5d);
        button.setBackground(background);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Adds a full-width child with vertical margins. While render() builds into staging, children
     * addressed to the container being rendered go to the detached staging layout instead, so the
     * visible list is untouched until the patch.
     */
    private void add(LinearLayout parent, View child) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(3), 0, dp(3));
        (parent == rendering ? staging : parent).addView(child, params);
    }

    // Row actions shrink to share the row width equally.
    private void addAction(LinearLayout parent, Button action) {
        // Clearing the minimum widths lets the weight of 1 decide the width. Unlike add(), this
        // adds straight to parent without the staging redirect, which is why callers use it on
        // rows that are still being built.
        action.setMinWidth(0); action.setMinimumWidth(0); action.setMinimumHeight(dp(48));
        action.setPadding(dp(3), dp(5), dp(3), dp(5));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        params.setMargins(dp(2), 0, dp(2), 0);
        parent.addView(action, params);
    }

    // Lists are built into a detached staging layout and published in one patch; if building
    // fails, the previous view stays.
    private LinearLayout rendering;
    private LinearLayout staging;
    /**
     * Builders must add top-level rows through add(container, …) so they land in staging. The
     * rendering and staging fields are reset in finally, so a throwing builder or a later add()
     * outside render() goes straight to its parent.
     */
    private void render(LinearLayout container, Runnable builder) {
        LinearLayout built = new LinearLayout(activity);
        rendering = container; staging = built;
        try { builder.run(); } catch (Exception ordinary) {
            message("No se pudo comprobar la lista. Se conserva la última vista."); return;
        } finally { rendering = null; staging = null; }
        // The last argument is true when the system animator duration scale is zero, letting the
        // patch skip animation when animations are turned off.
        NativeRows.patch(container, built, Settings.Global.getFloat(activity.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f);
    }

    /**
     * Creates a single-line input. Its only filter caps the length at maximum; numeric fields use
     * the number input class.
     */
    private EditText field(String hint, int maximum, boolean numeric) {
        EditText field = new EditText(activity);
        field.setHint(hint); field.setContentDescription(hint);
        field.setTextColor(0xffeeeeee); field.setHintTextColor(0xffaab7ad);
        field.setTextSize(15); field.setMinHeight(dp(44)); field.setSingleLine(true);
        field.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);

        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maximum)});
        return field;
    }

    /**
     * Builds a JSONObject from alternating key and value arguments, for example json("clubId", id,
     * "amount", 5). Keys must be Strings; any exception stops filling and the pairs added so far
     * are returned.
     */
    private static JSONObject json(Object... values) {
        JSONObject object = new JSONObject();
        try { for (int index = 0; index < values.length; index += 2)
            object.put((String) values[index], values[index + 1]); } catch (Exception ignored) {}
        return object;
    }

    /**
     * Returns a fresh empty array when the source or key is missing, so callers can loop without
     * null checks.
     */
    private static JSONArray array(JSONObject source, String key) {
        JSONArray value = source == null ? null : source.optJSONArray(key);
        return value == null ? new JSONArray() : value;
    }

    /**
     * Shows the status line, hiding it when the text is empty. It also re-evaluates the
     * pending-request button, so any status update keeps that button in step with api.hasPending.
     */
    private void message(String value) {
        if (value == null) value = "";
        if (status != null) {
            status.setText(value);
            status.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
        }
        if (pendingCheck != null) pendingCheck.setVisibility(api.hasPending(actor) ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the dialog layout top to bottom: header with title and info button, active-club row,
     * two tab buttons, status line, scrollable content and the pending-request button. It then
     * sizes the window, opens the clubs pane and asks for capabilities. Returns at once when the
     * panel is not current.
     */
    public void open() {
        if (!current.getAsBoolean()) return;
        // The avatar loader is created once and kept across reopenings.
        if (logos == null) logos = new ClubAvatar(activity, api,
                () -> current.getAsBoolean() && dialog != null && dialog.isShowing());
        LinearLayout scroll = column();
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setTag("union.header");
        identity = text("Unión Trío y Par", 16); identity.setTypeface(null, android.graphics.Typeface.BOLD);
        identity.setGravity(Gravity.CENTER_VERTICAL); identity.setMaxLines(2);
        identity.setTag("union.identity.title");
        header.addView(identity, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button choose = button("Elegir club para jugar", this::chooseActive); choose.setMaxLines(2);
        choose.setContentDescription("Elegir club para jugar");
        Button information = button("ⓘ", this::information);
        information.setContentDescription("Cómo funciona la unión");
        information.setMinWidth(0); information.setMinimumWidth(0);
        information.setPadding(0, 0, 0, 0);
        header.addView(information, new LinearLayout.LayoutParams(dp(44), dp(44)));
        add(scroll, header);
        LinearLayout activeRow = new LinearLayout(activity);
        activeRow.setGravity(Gravity.CENTER_VERTICAL);
        activeLabel = text("Consultando tu afiliación…", 12);
        activeLabel.setMaxLines(2); activeLabel.setEllipsize(TextUtils.TruncateAt.END);
        activeRow.addView(activeLabel, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        activeRow.addView(choose, new LinearLayout.LayoutParams(dp(132), dp(44)));
        add(scroll, activeRow);
        LinearLayout tabs = new LinearLayout(activity);
        tabs.setTag("union.tabs");
        for (String[] tab : new String[][]{{"clubs", "Clubes"}, {"applications", "Solicitudes"}})
            addAction(tabs, button(tab[1], () -> show(tab[0])));
        add(scroll, tabs);
        status = text("", 12); status.setTextColor(0xffffda89); status.setMaxLines(2);
        status.setEllipsize(TextUtils.TruncateAt.END); status.setVisibility(View.GONE); add(scroll, status);
        content = column();
        ScrollView body = new ScrollView(activity);
        body.setTag("union.content");
        body.setFillViewport(true);
        body.addView(content);
        // Zero height with weight 1 lets the scrollable content take whatever height the fixed
        // rows leave.
        scroll.addView(body, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Rechecks the stored pending request. The pending bank intent is captured before the
        // retry so that a valid receipt can be matched to the open bank form in
        // reconcileBankRetry().
        pendingCheck = button("Comprobar solicitud pendiente", () -> {
            BankRetry before = bankRetry();
            api.retryPending(actor, (receipt, error) -> { if (!alive()) return;
            if (error != null) message(error.getMessage());
            else { reconcileBankRetry(before, receipt); changed.run(); invalidate(); } });
        }); pendingCheck.setVisibility(api.hasPending(actor) ? View.VISIBLE : View.GONE);
        add(scroll, pendingCheck);
        AlertDialog unionDialog = new AlertDialog.Builder(activity)
                .setView(scroll).setNegativeButton("Cerrar", null).create();
        // Assigned before show() so that alive() and fitWindow() recognise this dialog as the
        // current one.
        dialog = unionDialog;
        View.OnLayoutChangeListener fitDialogToWindow = (view, left, top, right, bottom,
                                                         oldLeft, oldTop, oldRight, oldBottom) -> {
            // Only a change in size posts a refit, and fitWindow leaves the window alone when its
            // size already matches, so the resize it causes settles instead of repeating.
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
                view.post(() -> fitWindow(unionDialog));
        };
        scroll.addOnLayoutChangeListener(fitDialogToWindow);
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            view.post(() -> fitWindow(unionDialog));
            return insets;
        });
        // On dismiss the listeners are removed, the open bank draft is saved while its fields
        // still exist, and revision advances so that list and bank callbacks still in flight
        // return early.
        unionDialog.setOnDismissListener(ignored -> {
            scroll.removeOnLayoutChangeListener(fitDialogToWindow);
            scroll.setOnApplyWindowInsetsListener(null);
            saveBankDraft();
            revision++;
        });
        unionDialog.show();
        if (unionDialog.getWindow() != null) {
            // Sized once immediately, again after the first layout pass, and again when insets
            // arrive, because insets can be missing before the window is attached.
            fitWindow(unionDialog);
            scroll.post(() -> fitWindow(unionDialog));
            scroll.requestApplyInsets();
        }
        show("clubs");
        api.request("/api/native/capabilities", null, (value, error) -> {
            if (!alive() || error != null || value == null) return;
            JSONObject wallets = value.optJSONObject("clubAgentWallets");
            // Bank operations count as enabled when the capabilities omit clubAgentWallets, or
            // when bankOperations there is exactly Boolean.TRUE; any other value, including a
            // string, disables them.
            bankOperations = wallets == null || Boolean.TRUE.equals(wallets.opt("bankOperations"));
            // Repaints only when the clubs pane already has a summary, so the new bank buttons
            // appear; otherwise the next refresh picks the flag up.
            if (bankOperations && summary != null && section.equals("clubs")) invalidate();
        });
    }

    /**
     * The explanation adds the operations text only for union admins, chosen by bankOperations,
     * and appends the current active-club label when it exists.
     */
    private void information() {
        boolean admin = summary != null && summary.optBoolean("isUnionAdmin");
        String operations = admin ? (bankOperations ? " Cada dueño reparte desde el banco asignado."
                : " Los agentes envían fichas desde su saldo personal.")
                + " Los porcentajes de cada nivel se configuran en Red de uniones." : "";
        new AlertDialog.Builder(activity).setTitle("Cómo funciona la unión")
                .setMessage("Los clubes afiliados comparten las mesas creadas por la unión. Entra a tu club para ver las mesas y jugar." + operations + (activeLabel == null ? "" : "\n\n" + activeLabel.getText()))
                .setPositiveButton("Entendido", null).create().show();
    }

    // Sizes the union dialog to the visible window area, inset by system bars and display cutouts.
    private void fitWindow(AlertDialog target) {
        // Ignores calls for a dialog that has been replaced by a later open(), or when the panel
        // is no longer alive.
        if (dialog != target || !alive() || target.getWindow() == null) return;
        Window window = target.getWindow();
        Rect mainFrame = new Rect(); activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(mainFrame);
        Rect available = new Rect();
        // On API 30 and later the window bounds minus system bars and cutouts give the usable
        // area; earlier versions use the display size minus stable insets, taken from the dialog
        // or else the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
            available.set(metrics.getBounds());
            Insets safe = metrics.getWindowInsets().getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            insetWindowBounds(available, safe.left, safe.top, safe.right, safe.bottom);
        } else {
            activity.getWindowManager().getDefaultDisplay().getRectSize(available);
            WindowInsets insets = window.getDecorView().getRootWindowInsets();
            if (insets == null) insets = activity.getWindow().getDecorView().getRootWindowInsets();
            if (insets != null) insetWindowBounds(available, insets.getStableInsetLeft(),
                    insets.getStableInsetTop(), insets.getStableInsetRight(), insets.getStableInsetBottom());
        }
        // Clips the area to the activity's visible frame, for example above a keyboard.
        // Rect.intersect returns false and leaves the rect unchanged when they do not overlap, in
        // which case no size is applied.
        if (!mainFrame.isEmpty() && !available.intersect(mainFrame)) return;
        if (available.width() <= 0 || available.height() <= 0) return;
        int width = available.width();
        // Uses the full width and 96% of the height, at least 1px; an available height of 2000px
        // gives 1920px.
        int height = Math.max(1, (int) (available.height() * 0.96f));
        WindowManager.LayoutParams parameters = window.getAttributes();
        if (parameters.width != width || parameters.height != height) {
            window.setGravity(Gravity.CENTER);
            window.setLayout(width, height);
        }
    }

    /**
     * Shrinks bounds by the given insets on each side.
     */
    private static void insetWindowBounds(Rect bounds, int left, int top, int right, int bottom) {
        bounds.set(bounds.left + left, bounds.top + top, bounds.right - right,
                bounds.bottom - bottom);
    }

    /**
     * Closes child tools and saves drafts while their fields still exist, drops queued
     * confirmations, then dismisses the sub-dialogs before the main dialog. Dismissing the member
     * sheet starts a refresh, but the main dismiss then advances revision, so its response is
     * dropped.
     */
    public void close() {
        if (admissionsPanel != null) { admissionsPanel.close(); admissionsPanel = null; }
        saveDrafts();
        confirmedUiCallbacks.clear();
        if (memberDialog != null) memberDialog.dismiss();
        if (editorDialog != null) editorDialog.dismiss();
        if (logoEditor != null) { logoEditor.close(); logoEditor = null; }
        if (logos != null) logos.clear();
        if (dialog != null) dialog.dismiss();
    }

    /**
     * Saves the open bank draft, then the club creation form. The form fields exist only between
     * apply() and the next show(), and the draft is JSON with name and description stored per
     * actor.
     */
    public void saveDrafts() {
        saveBankDraft();
        if (clubName == null || description == null) return;
        try { secure.put("union-application-draft:" + actor,
                json("name", clubName.getText().toString(), "description", description.getText().toString())
                        .toString()); }
        catch (Exception ignored) { message("No se pudo guardar el borrador del club."); }
    }

    public boolean isShowing() { return alive(); }

    /**
     * Refreshes after an external change. The admissions tool and queued confirmations are handled
     * first; a queued callback may close the panel, so alive() is checked again. A refresh already
     * running is followed by another one through dirty.
     */
    public void invalidate() {
        if (!alive()) return;
        if (admissionsPanel != null) admissionsPanel.invalidate();
        drainConfirmedUiCallbacks();
        if (!alive()) return;
        // While the member sheet is open, only that sheet is refreshed.
        if (memberDialog != null && memberDialog.isShowing() && memberRefresh != null) { memberRefresh.run(); return; }
        if (loading) dirty = true; else refresh();
    }

    /** Re-synchronizes the visible panel, or the open member sheet. */
    public void resync() {
        if (!alive()) return;
        if (admissionsPanel != null) admissionsPanel.invalidate();
        drainConfirmedUiCallbacks();
        if (!alive()) return;
        if (logoEditor != null) logoEditor.resync();
        if (memberDialog != null && memberDialog.isShowing() && memberResync != null) { memberResync.run(); return; }
        if (!loading) refresh();
    }

    /**
     * Two-argument form without a failure callback, used for the main panes.
     */
    private void all(String route, String key, int offset, JSONArray accumulated, long generation,
                     ListResult done) {
        all(route, key, offset, accumulated, generation, done, null);
    }

    /**
     * Fetches a list page by page, appending into accumulated, and calls done once the count
     * reaches total. Example: total 120 loads offsets 0, 50 and 100, getting 50, 50 and 20 items,
     * and after the third page 120 >= 120 calls done. Failure paths clear loading and run failure;
     * done must itself clear loading through complete().
     */
    private void all(String route, String key, int offset, JSONArray accumulated, long generation,
                     ListResult done, Runnable failure) {
        // Pages are fetched 50 at a time and the whole list is capped at 1000 entries.
        NativeApi.Callback response = (page, error) -> {
            // A response from an older load is dropped without touching loading, because the load
            // that replaced it owns that flag.
            if (generation != revision) return;
            if (!alive()) { loading = false; dirty = true; if (failure != null) failure.run(); return; }
            // Losing admin access to an admin route also clears the rows, so no admin data stays
            // on screen.
            if (error != null) { loading = false; if (route.startsWith("/api/admin/") && (error.status == 401
                    || error.status == 403)) rows.removeAllViews(); message(error.getMessage());
                if (failure != null) failure.run(); return; }
            JSONArray values = page.optJSONArray(key);
            // A page is rejected when the key is missing, total does not pass
            // TableManagementPolicy.integer, or the running count would pass 1000 entries.
            if (values == null || !TableManagementPolicy.integer(page.opt("total"), 0)
                    || accumulated.length() + values.length() > 1_000) {
                loading = false; message("La lista recibida no pudo comprobarse.");
                if (failure != null) failure.run(); return;
            }
            for (int index = 0; index < values.length(); index++) accumulated.put(values.opt(index));
            if (accumulated.length() >= page.optInt("total")) done.done(accumulated);
            else if (values.length() == 0) {
                loading = false; message("La lista quedó incompleta; vuelve a comprobarla.");
                if (failure != null) failure.run();
            } else all(route, key, offset + values.length(), accumulated, generation, done, failure);
        };
        String paging = "limit=50&offset=" + offset;
        // The clubs directory goes through api.unionDirectory with only the query string; every
        // other route gets the paging appended with ? or &.
        if (route.equals("/api/admin/union-directory?section=clubs"))
            api.unionDirectory(actor, "section=clubs&" + paging, response);
        else api.request(route + (route.contains("?") ? "&" : "?") + paging, null, response);
    }

    /**
     * Switches panes: saves the open bank draft, resets loading state and content, and rebuilds a
     * fresh rows container. Per-pane references such as the bank controls and the creation form
     * fields are dropped so later code does not touch views from the old pane.
     */
    private void show(String newSection) {
        saveBankDraft();
        section = newSection;
        // Switching panes starts a new revision, so responses for the previous pane are ignored.
        revision++;
        loading = false;
        dirty = false;
        content.removeAllViews();
        rows = column();
        bankLabel = null; bankDistributeButton = null; bankFundButton = null;
        description = null; clubName = null; activeBankDraft = null;
        // The fixed buttons sit outside rows, so repainting rows never removes them.
        if (newSection.equals("clubs")) add(content, button("Crear club", this::apply));
        if (newSection.equals("bank")) add(content, button("‹ Clubes", () -> show("clubs")));
        add(content, rows);
        refresh();
    }

    /**
     * Starts the single load chain: /api/union, then the club list, then the data of the current
     * pane. Each step passes the same generation, and the last step calls complete().
     */
    private void refresh() {
        if (!alive()) return;
        if (loading) { dirty = true; return; }
        loading = true;
        long generation = ++revision;
        api.request("/api/union", null, (value, error) -> {
            if (generation != revision) return;
            if (!alive()) { loading = false; dirty = true; return; }
            if (error != null) { loading = false; message(error.getMessage()); return; }
            // A response is accepted only with a union object and a Boolean isUnionAdmin; anything
            // else keeps the previous summary.
            if (value.optJSONObject("union") == null || !(value.opt("isUnionAdmin") instanceof Boolean)) {
                loading = false; message("No se pudo comprobar la unión."); return;
            }
            summary = value;
            updateApplicationRule();
            identity.setText(value.optJSONObject("union").optString("name", "Unión Trío y Par"));
            JSONObject active = value.optJSONObject("activeClub");
            JSONObject club = active == null ? null : active.optJSONObject("club");
            // First match wins: a club snapshot shows its name; no activeClub object means
            // unchecked; a binding means confirmed; then admin; then unaffiliated; otherwise the
            // user must choose. For example, activeClub with a binding and no club shows the
            // confirmed text.
            activeLabel.setText(club != null ? "Club de juego: " + club.optString("name")
                    : active == null ? "Afiliación sin comprobar"
                    : active.optJSONObject("binding") != null ? "Club de juego confirmado. Cambiarlo sólo afecta a nuevos asientos."
                    : value.optBoolean("isUnionAdmin") ? "Administración de la unión"
                    : active.optString("status").equals("unaffiliated") ? "Solicita entrar en un club para poder jugar."
                    : "Debes elegir tu club de juego.");
            // Clubs are reloaded for every pane, because activeClub() and the bank view read the
            // club list.
            loadClubs(generation, loaded -> {
                clubs = loaded; if (section.equals("clubs")) { paintClubs(); complete(); }
                else if (section.equals("applications")) all("/api/union/applications",
                        "applications", 0, new JSONArray(), generation, result -> {
                    paintApplications(result); complete(); });
                else if (section.equals("bank")) {
                    // The bank pane loads only after a club was picked from a card; loadBank()
                    // then calls complete().
                    if (selectedClub != null) loadBank(generation);
                    else { rows.removeAllViews();
                        add(rows, text("Selecciona expresamente el banco que quieres gestionar.", 13));
                        complete(); }
                } else complete();
            });
        });
    }

    /**
     * Union admins read the full admin directory; other users read the union club list.
     */
    private void loadClubs(long generation, ListResult done) {
        all(summary.optBoolean("isUnionAdmin")
                ? "/api/admin/union-directory?section=clubs" : "/api/union/clubs",
                "clubs", 0, new JSONArray(), generation, done);
    }

    /**
     * Ends a load chain: clears loading, shows the pending-request warning or clears the status,
     * and runs one follow-up refresh when a request arrived meanwhile.
     */
    private void complete() {
        loading = false; message(api.hasPending(actor)
                ? "Hay una solicitud pendiente. Comprueba el mismo identificador antes de otra operación." : "");
        if (dirty) { dirty = false; refresh(); }
    }

    /**
     * Returns the club snapshot from activeClub when present. Otherwise it looks up binding.clubId
     * among the loaded clubs, and returns null when the bound club is not in the list.
     */
    private JSONObject activeClub() {
        JSONObject active = summary == null ? null : summary.optJSONObject("activeClub");
        if (active == null) return null;
        JSONObject snapshot = active.optJSONObject("club");
        if (snapshot != null) return snapshot;
        JSONObject selected = active.optJSONObject("binding");
        if (selected == null) return null;
        for (int index = 0; index < clubs.length(); index++) {
            JSONObject value = clubs.optJSONObject(index);
            if (value != null && value.optString("id").equals(selected.optString("clubId")))
                return value;
        }
        return null;
    }

    /**
     * Formats an integer field with locale grouping, for example 12345 as "12,345" in an English
     * locale, or a dash when the value does not pass TableManagementPolicy.integer.
     */
    private static String count(JSONObject source, String key) {
        return TableManagementPolicy.integer(source == null ? null : source.opt(key), 0)
                ? String.format(Locale.getDefault(), "%,d", source.optLong(key)) : "—";
    }

    /**
     * Builds the logo, name and detail row. The owner variant uses a larger name, a distinct tag
     * prefix and the union name as detail; the list variant shows the member count plus the
     * actor's role.
     */
    private LinearLayout identityRow(JSONObject club, int size, boolean owner) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL); row.setTag((owner ? "union.own.identity."
                : "union.identity.") + club.optString("id"));
        View logo = logos.view(club, size);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(size), dp(size));
        logoParams.setMargins(0,0,dp(10),0); row.addView(logo, logoParams);
        LinearLayout names = column();
        TextView name = text(club.optString("name", "Club"), owner ? 19 : 16);
        name.setTypeface(null, android.graphics.Typeface.BOLD); name.setMaxLines(2);
        names.addView(name);
        String role = actor.equals(club.optString("ownerId")) ? " · Propietario"
                : club.optBoolean("isMember") ? " · Miembro" : "";
        // After a successful refresh the summary always has a union object, which refresh()
        // checked before storing it.
        String detail = owner ? "Miembro de " + (summary == null ? "la unión"
                : summary.optJSONObject("union").optString("name", "la unión"))
                : count(club, "memberCount") + (club.optInt("memberCount") == 1
                ? " miembro" : " miembros") + role;
        TextView descriptor = text(detail, 12);
        descriptor.setTextColor(0xffb7c8bd); names.addView(descriptor);
        row.addView(names, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }
    /**
     * Enters a club. When it is already the bound club the callback runs at once; otherwise, for a
     * member club with a valid selectionVersion, the active club is changed first and the club is
     * entered only after the server confirms.
     */
    private void enter(JSONObject club) {
        if (!alive()) return;
        JSONObject active = summary == null ? null : summary.optJSONObject("activeClub");
        JSONObject binding = active == null ? null : active.optJSONObject("binding");
        String clubId = club.optString("id");
        if (binding != null && clubId.equals(binding.optString("clubId"))) {
            enterClub.accept(clubId);
            return;
        }

        // Changing this selection only affects newly created seats.
        if (club.optBoolean("isMember") && active != null
                && TableManagementPolicy.integer(active.opt("selectionVersion"), 0)) {
            // expectedVersion lets the server reject the change if the selection was modified
            // since the summary was loaded.
            send("/api/union/active-club", json("clubId", clubId, "expectedVersion",
                    active.optLong("selectionVersion")), () -> enterClub.accept(clubId));
        } else message("No se pudo comprobar la afiliación de este club.");
    }

    /**
     * Adds three equal-width tiles for clubs, members and tables. Missing counts show a dash, and
     * the table count comes from setTableCount().
     */
    private void addStatistics() {
        LinearLayout statistics = new LinearLayout(activity);
        statistics.setTag("union.statistics");
        for (String[] value : new String[][]{{"clubs", "Clubes activos", count(summary, "clubCount")},
                {"members", "Miembros", count(summary, "memberCount")},
                {"tables", "Mesas", tableCount < 0 ? "—" : String.valueOf(tableCount)}}) {
            LinearLayout metric = column();
            metric.setPadding(dp(6), dp(5), dp(6), dp(5));
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xff202622); background.setCornerRadius(dp(8));
            background.setStroke(dp(1), 0xff425047); metric.setBackground(background);
            TextView label = text(value[1], 12); label.setTag("union.stat." + value[0] + ".label");
            label.setPadding(0,0,0,0); label.setMaxLines(2);
            metric.addView(label, new LinearLayout.LayoutParams(-1, dp(30)));
            TextView number = text(value[2], 18); number.setTag("union.stat." + value[0] + ".value");
            number.setPadding(0,0,0,0);
            number.setTypeface(null, android.graphics.Typeface.BOLD); metric.addView(number,
                    new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(dp(2), 0, dp(2), 0); statistics.addView(metric, params);
        }
        add(rows, text("Estadísticas", 15)); add(rows, statistics);
    }

    /**
     * Repaints the clubs pane through render(), so a failure in building keeps the previous list.
     * The user's active club comes first, then statistics, then one card per club.
     */
    private void paintClubs() {
        render(rows, () -> {
        JSONObject active = activeClub();
        if (active != null) {
            LinearLayout owned = column(); owned.setTag("union.own." + active.optString("id"));
            add(owned, text("TU CLUB", 11)); add(owned, identityRow(active, 76, true));
            GradientDrawable ownedBackground = new GradientDrawable();
            ownedBackground.setColor(0xff202622); ownedBackground.setCornerRadius(dp(12));
            ownedBackground.setStroke(dp(1), 0xff6c7e72); owned.setBackground(ownedBackground);
            add(rows, owned);
            // Painting the owned club also updates the header label, overriding the text refresh()
            // chose.
            activeLabel.setText("Club de juego: " + active.optString("name"));
        }
        addStatistics();
        add(rows, text("Clubes de la unión", 16));
        if (clubs.length() == 0) add(rows, text("Todavía no hay clubes afiliados.", 14));
        for (int index = 0; index < clubs.length(); index++) {
            JSONObject club = clubs.optJSONObject(index);
            // Non-member clubs are listed only for union admins.
            if (club == null || (!club.optBoolean("isMember") && !summary.optBoolean("isUnionAdmin"))) continue;
            LinearLayout card = column(); card.setTag("union.club." + club.optString("id"));
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xff202622); background.setCornerRadius(dp(11));
            background.setStroke(dp(1), 0xff5d7063); card.setBackground(background);
            add(card, identityRow(club, 52, false));
            // Closed clubs get a label and no actions.
            if ("closed".equals(club.optString("status"))) { add(card, text("Cerrado", 13)); add(rows, card); continue; }
            LinearLayout actions = new LinearLayout(activity); actions.setGravity(Gravity.CENTER_VERTICAL);
            // Each action is added through addAction so the buttons share the row width.
            if (club.optBoolean("isMember") || summary.optBoolean("isUnionAdmin"))
                addAction(actions, button("Ver mesas", () -> enter(club)));
            Runnable membersAction; String membersLabel;
            if (club.optBoolean("isMember") || club.optBoolean("canManageMembers")
                    || summary.optBoolean("isUnionAdmin")) { membersAction = () -> members(club);
                membersLabel = "Miembros"; }
            else { membersAction = () -> send("/api/union/membership-requests", json(
                    "clubId", club.optString("id"), "message", ""), () -> {}); membersLabel = "Solicitar entrar"; }
            addAction(actions, button(membersLabel, membersAction));
            if (club.optBoolean("canManageProfile")) addAction(actions,
                    button("Logo", () -> editClubLogo(club)));
            add(card, actions);
            // Bank actions appear only when bank operations are advertised, for union admins and
            // the club owner.
            if (bankOperations && (summary.optBoolean("isUnionAdmin")
                    || actor.equals(club.optString("ownerId"))))
                add(card, button("Gestionar fichas del club", () -> {
                    selectedClub = club; show("bank"); })); add(rows, card); }
        });
    }

    /**
     * Lists affiliation applications. Only union admins see approve and reject, and only on
     * pending ones; both ask for confirmation and send the application's version as
     * expectedVersion.
     */
    private void paintApplications(JSONArray values) {
        render(rows, () -> {
            if (values.length() == 0) add(rows, text("No hay solicitudes de afiliación.", 14));
            for (int index = 0; index < values.length(); index++) {
                JSONObject request = values.optJSONObject(index);
                if (request == null) continue;
                LinearLayout card = column();
                card.setTag("union.application." + request.optString("id"));
                add(card, text(request.optString("name") + " · " + request.optString("ownerUsername")
                        + " · " + label(request.optString("status")), 15));
                if (summary.optBoolean("isUnionAdmin") && request.optString("status").equals("pending"))
                    for (String action : new String[]{"approve", "reject"})
                        add(card, button(action.equals("approve") ? "Aprobar club" : "Rechazar club",
                                () -> confirm("Resolver afiliación", request.optString("name"),
                                        () -> send("/api/union/applications/decision", json(
                                                "applicationId", request.optString("id"),
                                                "expectedVersion", request.optLong("version"), "decision", action,
                                                "reason", ""), () -> {}))));
                add(rows, card); }
        });
    }

    /**
     * Any status other than approved or rejected is shown as pending.
     */
    private static String label(String status) {
        if (status.equals("approved")) return "Aprobada";
        if (status.equals("rejected")) return "Rechazada";
        return "Pendiente";
    }

    /**
     * The confirmed action runs only if the panel is still alive when the user taps.
     */
    private void confirm(String title, String detail, Runnable action) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(detail)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Confirmar", (unused, which) -> { if (alive()) action.run(); }).show();
    }

    // Completion callbacks of mutations confirmed while the panel was not in front; they run once
    // the panel is active again.
    private final ArrayList<Runnable> confirmedUiCallbacks = new ArrayList<>();
    /**
     * Runs queued confirmations once. The list is copied and cleared before running, so send(),
     * which tests for an empty queue, sees it cleared; if one callback closes the panel, the rest
     * are dropped.
     */
    private void drainConfirmedUiCallbacks() {
        if (!alive() || confirmedUiCallbacks.isEmpty()) return;
        ArrayList<Runnable> callbacks = new ArrayList<>(confirmedUiCallbacks);
        confirmedUiCallbacks.clear();
        for (Runnable callback : callbacks) {
            if (!alive()) return;
            callback.run();
        }
    }

    /**
     * Sends one mutation and runs done only after a server receipt. It refuses to send while
     * queued confirmations exist or a request is pending, and on error it only reports, since a
     * request still lacking confirmation remains pending.
     */
    private void send(String route, JSONObject payload, Runnable done) {
        if (!alive()) return;
        // A confirmation that arrived in the background is applied first; the user must review
        // the form before sending another operation.
        if (!confirmedUiCallbacks.isEmpty()) {
            drainConfirmedUiCallbacks();
            message("Se confirmó el envío anterior. Revisa el formulario antes de otra operación.");
            return;
        }
        if (api.hasPending(actor)) { message(
                "Hay una solicitud pendiente de confirmar. Reintenta esa misma solicitud."); return; }
        message("Esperando el recibo del servidor…");
        api.mutate(actor, route, payload, (receipt, error) -> {
            // The panel is not in front but the dialog may still exist; the receipt is then queued
            // for drainConfirmedUiCallbacks and a refresh is marked due.
            if (!alive()) {
                if (error == null) {
                    // Keep the confirmation for later only while the panel and activity still exist.
                    AlertDialog unionDialog = dialog;
                    if (unionDialog != null && unionDialog.isShowing()
                            && !activity.isFinishing() && !activity.isDestroyed()) {
                        confirmedUiCallbacks.add(done); dirty = true;
                    }
                }
                return;
            }
            if (error != null) { message(error.getMessage()
                    + " Se conserva tu solicitud si falta confirmación."); return; }
            // done runs first so that form-specific confirmation precedes the host notification
            // and the repaint.
            done.run(); changed.run(); invalidate();
        });
    }

    /**
     * Lets the user pick the club for new seats from activeClub.clubs. The choice is confirmed,
     * then sent with the selectionVersion read when the list opened.
     */
    private void chooseActive() {
        JSONObject active = summary == null ? null : summary.optJSONObject("activeClub");
        JSONArray choices = array(active, "clubs");
        if (active == null || choices.length() == 0) {
            message("Solicita primero una afiliación aprobada."); return;
        }
        String[] names = new String[choices.length()];
        for (int index = 0; index < names.length; index++)
            names[index] = choices.optJSONObject(index).optString("name");
        new AlertDialog.Builder(activity).setTitle("Club para nuevos asientos")
                .setItems(names, (unused, which) -> {
                    JSONObject selected = choices.optJSONObject(which);
            confirm("Usar este club", names[which] + ". Tus manos y fichas ya sentadas conservan su club.",
                    () -> send("/api/union/active-club", json("clubId", selected.optString("clubId"),
                            "expectedVersion", active.optLong("selectionVersion")), () -> {}));
                }).setNegativeButton("Cancelar", null).show();
    }

    /**
     * Opens the creation form from outside the panel, only while the panel is alive.
     */
    void createClub() {
        if (!alive()) return;
        apply();
    }

    /**
     * Updates the rule line in the creation form, when it exists, from the player's principal club
     * read from the summary.
     */
    private void updateApplicationRule() {
        if (applicationAffiliationRule == null) return;
        PlayerPrincipalClub principal = PlayerPrincipalClub.read(summary);
        applicationAffiliationRule.setText(principal == null
                ? "Tu club aparecerá en Mis clubes. La Unión recibirá una solicitud de afiliación."
                : "Tu club aparecerá en Mis clubes. " + principal.creationExplanation());
    }

    /**
     * Shows the club creation form. It restores the saved draft only when the name fits 40
     * characters and the description 500. The positive button sends the form, or rechecks the same
     * pending request, and success is accepted only from a receipt that matches the sent name.
     */
    private void apply() {
        LinearLayout form = column();
        EditText name = field("Nombre del club", 40, false);
        EditText notes = field("Descripción", 500, false);
        // Publishing the fields lets saveDrafts() store them until show() clears the references.
        clubName = name; description = notes;
        try {
            String saved = secure.get("union-application-draft:" + actor);
            if (saved != null) {
                JSONObject draft = new JSONObject(saved);
                if (draft.optString("name").length() <= 40
                        && draft.optString("description").length() <= 500) {
                    name.setText(draft.optString("name"));
                    notes.setText(draft.optString("description"));
                }
            }
        } catch (Exception ignored) {}
        add(form, name);
        add(form, notes);
        TextView validation = text("", 13); validation.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(form, validation);
        applicationAffiliationRule = text("", 13);
        applicationAffiliationRule.setTag("union.application.principal-rule");
        add(form, applicationAffiliationRule); updateApplicationRule();
        AlertDialog creation = new AlertDialog.Builder(activity).setTitle("Crear club")
                .setView(form).setNegativeButton("Cancelar", null)
                .setPositiveButton("Crear club", null).create();
        editorDialog = creation;
        // The form text is saved as a draft whenever the dialog closes; a confirmed creation
        // clears it.
        creation.setOnDismissListener(ignored -> saveDrafts());
        // Name of the club being created; null means no send from this form awaits confirmation.
        String[] ownership = {null};
        NativeApi.Callback response = (receipt, error) -> {
            if (!alive()) return;
            if (error == null) {
                JSONObject created = receipt == null ? null : receipt.optJSONObject("application");
                // A receipt counts only when its application belongs to the actor, has a UUID id
                // and carries exactly the name sent; otherwise the form asks the user to check the
                // club list.
                if (created == null || !actor.equals(created.optString("ownerId"))
                        || !ClubProfilePolicy.uuid(created.optString("id"))
                        || !Objects.equals(ownership[0], created.optString("name"))) {
                    if (creation.isShowing())
                        validation.setText("La respuesta no confirmó la creación. Revisa Mis clubes.");
                    changed.run(); invalidate(); return;
                }
                // Clearing the fields before saveDrafts() stores an empty draft, so the next form
                // opens blank.
                name.setText(""); notes.setText(""); saveDrafts();
                if (creation.isShowing()) creation.dismiss(); changed.run();
                Runnable creationConfirmed = applicationSent;
                // The host callback, when set, takes over after creation; otherwise the clubs pane
                // is reopened.
                if (creationConfirmed != null) { creationConfirmed.run(); return; }
                show("clubs"); return;
            }
            if (creation.isShowing()) {
                // When the request is still pending, the button becomes a recheck and the fields
                // stay locked, so a retry carries the same content; a definite failure unlocks
                // them and forgets the sent name.
                boolean retryable = api.hasPending(actor);
                String failed = error.getMessage();
                validation.setText(failed);
                creation.getButton(AlertDialog.BUTTON_POSITIVE).setText(retryable
                        ? "Comprobar la creación" : "Crear club");
                creation.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                name.setEnabled(!retryable); notes.setEnabled(!retryable);
                if (!retryable) ownership[0] = null;
            }
        };
        creation.setOnShowListener(ignored -> creation.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(button -> {
            if (!alive()) return;
            if (api.hasPending(actor)) {
                // A pending request not started by this form must be checked from its own notice.
                if (ownership[0] == null) {
                    validation.setText("Comprueba la operación pendiente desde su aviso antes de enviar otra.");
                    return;
                }
                creation.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                validation.setText("Comprobando la misma solicitud…");
                api.retryPending(actor, response);
                return;
            }
            String clean = name.getText().toString().trim();
            // Names shorter than 2 characters after trimming are refused.
            if (clean.length() < 2) { validation.setText("Escribe el nombre del club."); return; }
            // The draft is saved before sending, so the typed text survives if the app stops
            // before the receipt.
            ownership[0] = clean; saveDrafts();
            creation.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            name.setEnabled(false); notes.setEnabled(false);
            validation.setText("Esperando el recibo del servidor…");
            api.mutate(actor, "/api/union/applications", json("name", clean,
                    "description", notes.getText().toString().trim()), response);
        }));
        NativeActionSheet.showImmersive(creation);
    }

    /**
     * Member sheet state: the open sheet, its reload and resync actions, and a counter that makes
     * each sheet's gate key unique.
     */
    private AlertDialog memberDialog;
    private Runnable memberRefresh;
    private Runnable memberResync;
    private long memberSequence;
    /**
     * Opens the member sheet for a club. It loads the roster and the pending requests through the
     * same paging as the main panes, and union admins may also get an admission tool. Callbacks
     * check that this sheet is still the current one and showing, so a replaced or closed sheet
     * ignores them.
     */
    private void members(JSONObject club) {
        LinearLayout content = column();
        LinearLayout memberRows = column();
        TextView loading = text("Cargando…", 12);
        add(content, loading); add(content, memberRows);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(club.optString("name"))
                .setView(scroll).setNegativeButton("Cerrar", null).create();
        memberDialog = dialog; dialog.show();
        // The sheet's loads are tied to the current revision; a main refresh or pane switch ends
        // them.
        long viewGeneration = revision;
        // The admission tool is offered only when the server advertises its endpoints; a late
        // response for a closed or replaced sheet is ignored.
        if (summary.optBoolean("isUnionAdmin")) api.request("/api/native/capabilities",
                null, (capabilities, capabilityError) -> {
            if (capabilityError != null || capabilities == null || !alive() || memberDialog != dialog
                    || !dialog.isShowing() || summary == null || !summary.optBoolean("isUnionAdmin")) return;
            JSONObject admissions = capabilities.optJSONObject("clubAdmissions");
            if (admissions == null
                    || !"/api/union/membership-requests/admission".equals(
                            admissions.optString("settings"))
                    || !"/api/union/membership-requests/decision-batch".equals(
                            admissions.optString("batchDecision"))) return;
            // Index 1 places the admission button between the count line and the rows.
            content.addView(button("Admisión al club", () -> {
                if (!alive() || !summary.optBoolean("isUnionAdmin")) return;
                if (admissionsPanel != null) admissionsPanel.close();
                admissionsPanel = new ClubToolsPanel(activity, api, actor,
                        club.optString("id"), "admin", true,
                        () -> alive() && summary != null && summary.optBoolean("isUnionAdmin")
                                && memberDialog == dialog && dialog.isShowing(),
                        () -> false, ignored -> {}, ignored -> {}, ignored -> {});
                admissionsPanel.admissions();
            }), 1);
        });
        // Actor, club and sequence make a key no other sheet shares, so gate state from an earlier
        // sheet cannot affect this one.
        String gateKey = actor + ":" + club.optString("id") + ":" + ++memberSequence;
        NativeUiPolicy.RefreshGate refresh = new NativeUiPolicy.RefreshGate();
        boolean[] refreshing = {false};
        Runnable[] reload = new Runnable[1];
        // Loads the roster and the pending requests, then replaces the whole sheet together.
        reload[0] = () -> {
            if (!alive() || memberDialog != dialog || !dialog.isShowing()
                    || viewGeneration != revision) return;
            // A result of 0 means the gate declined this load, and nothing is fetched.
            long request = refresh.begin(gateKey, !refreshing[0]);
            if (request == 0) return;
            Runnable done = () -> refresh.finish(gateKey, request);
            // The roster is loaded first and the pending requests after it; done is passed as the
            // failure callback, so the gate is finished on either failure.
            all("/api/union/members?clubId=" + club.optString("id"), "members", 0, new JSONArray(), viewGeneration, roster -> {
                if (!dialog.isShowing() || memberDialog != dialog || !refresh.current(gateKey, request)) return;
                all("/api/union/membership-requests?clubId=" + club.optString("id")
                                + "&status=pending", "requests", 0, new JSONArray(),
                        viewGeneration, pending -> {
                    if (!dialog.isShowing() || memberDialog != dialog || !refresh.current(gateKey, request)) return;
                    // When finish reports true, the sheet reloads instead of painting results that
                    // may already be old.
                    if (refresh.finish(gateKey, request)) { reload[0].run(); return; }
                    loading.setText(ClubHome.memberCountLabel(roster.length()) + " · "
                            + pending.length() + " solicitudes pendientes");
                    // Both lists are rebuilt through render(), so a failure keeps the previous
                    // rows.
                    render(memberRows, () -> {
                    for (int index = 0; index < roster.length(); index++) {
                        JSONObject member = roster.optJSONObject(index);
                        if (member == null) continue;
                        TextView line = text(member.optString("username") + (member.optString("role")
                                .equals("owner") ? " · Dueño" : ""), 14);
                        line.setTag("union.member." + member.optString("id")); add(memberRows, line);
                    }
                    for (int index = 0; index < pending.length(); index++) {
                        JSONObject membershipRequest = pending.optJSONObject(index);
                        if (membershipRequest == null) continue;
                        LinearLayout card = column();
                        card.setTag("union.membership-request." + membershipRequest.optString("id"));
                        add(card, text(membershipRequest.optString("username") + " · "
                                + membershipRequest.optString("message"), 14));
                        // Decision buttons appear only for club managers and union admins.
                        if (club.optBoolean("canManageMembers") || summary.optBoolean("isUnionAdmin"))
                            for (String action : new String[]{"approve", "reject"})
                                add(card, button(action.equals("approve") ? "Aceptar miembro" : "Rechazar",
                                        () -> send("/api/union/membership-requests/decision", json(
                                                "membershipRequestId", membershipRequest.optString("id"),
                                                "expectedVersion", membershipRequest.optLong("version"), "decision",
                                                action, "reason", ""), () -> {})));
                        add(memberRows, card); }
                    });
                }, done);
            }, done);
        };
        memberRefresh = reload[0];
        // A resync reloads the sheet with the refreshing flag set.
        memberResync = () -> { refreshing[0] = true;
            try { reload[0].run(); } finally { refreshing[0] = false; } };
        // On dismiss the gate key is reset so in-flight loads fail their checks, the shared fields
        // are cleared only if this sheet is still the registered one, and the main list, skipped
        // while the sheet was open, is refreshed.
        dialog.setOnDismissListener(ignored -> {
            // Invalidate any load still in flight for this sheet.
            refresh.reset(gateKey + ":closed");
            if (memberDialog == dialog) { memberDialog = null; memberResync = null; memberRefresh = null; }
            refresh();
        });
        reload[0].run();
    }

    /**
     * Loads the selected club's bank and shows it only after the whole response is checked: the
     * club id must match, the flags must be Booleans, and the numbers and members must be well
     * formed. canFund is accepted only for union admins and canDistribute only for admins or the
     * club owner. A failed check keeps the last shown data.
     */
    private void loadBank(long viewGeneration) {
        String clubId = selectedClub.optString("id");
        api.request("/api/game/union-wallets?clubId=" + clubId, null, (value, error) -> {
            if (viewGeneration != revision) return;
            if (!alive()) { loading = false; dirty = true; return; }
            if (error != null) { loading = false;
                // Lost access hides the bank controls instead of leaving them available.
                if (error.status == 401 || error.status == 403) {
                    bank = null;
                    if (bankLabel != null) bankLabel.setText("Ya no tienes acceso a este banco.");
                    if (bankFundButton != null) bankFundButton.setVisibility(View.GONE);
                    if (bankDistributeButton != null) bankDistributeButton.setVisibility(View.GONE);
                }
                message(error.getMessage()); return; }
            JSONObject union = value.optJSONObject("bank"), club = value.optJSONObject("club");
            boolean checked = union != null && club != null && clubId.equals(club.optString("id"))
                    && value.opt("canFund") instanceof Boolean && value.opt("canDistribute") instanceof Boolean
                    && value.optJSONArray("members") != null;
            // Every numeric field is checked before any control is shown or enabled.
            if (checked) for (String field : new String[]{"balance", "version"})
                if (!TableManagementPolicy.integer(union.opt(field), 0)) checked = false;
            if (checked && value.optBoolean("canFund") && !summary.optBoolean("isUnionAdmin")) checked = false;
            if (checked && value.optBoolean("canDistribute")
                    && !summary.optBoolean("isUnionAdmin")
                    && !actor.equals(club.optString("ownerId"))) checked = false;
            // Each member needs a user id, a username and an integer receivedFromThisClub.
            if (checked) for (int index = 0; index < array(value, "members").length(); index++) {
                JSONObject member = array(value, "members").optJSONObject(index);
                // Only union admins may receive other members' wallet balances.
                if (member == null || member.optString("userId").isEmpty()
                        || member.optString("username").isEmpty()
                        || !TableManagementPolicy.integer(member.opt("receivedFromThisClub"), 0)
                        || (!summary.optBoolean("isUnionAdmin") && !actor.equals(
                                member.optString("userId"))
                        && member.has("walletBalance"))) {
                    checked = false;
                    break;
                }
            }
            if (!checked) { loading = false; message(
                    "No se pudo comprobar el banco. Se conservan los últimos datos conocidos."); return; }
            bank = value;
            // The label and both buttons are created once per visit to the bank pane (show()
            // clears them), replacing the placeholder text; later loads only update them.
            if (bankLabel == null) { rows.removeAllViews(); bankLabel = text("", 14); add(rows, bankLabel);
                bankFundButton = button("Asignar fichas al club", () -> bankForm(true)); add(rows, bankFundButton);
                bankDistributeButton = button("Repartir fichas del club", () -> bankForm(false)); add(rows, bankDistributeButton);
            }
            bankFundButton.setVisibility(value.optBoolean("canFund") ? View.VISIBLE : View.GONE);
            bankDistributeButton.setVisibility(value.optBoolean("canDistribute")
                    ? View.VISIBLE : View.GONE);
            // The distribute control follows the balance of every checked load.
            bankDistributeButton.setEnabled(union.optLong("balance") > 0);
            // A disabled distribute button is dimmed to 45% opacity.
            bankDistributeButton.setAlpha(bankDistributeButton.isEnabled() ? 1f : .45f);
            // The granted, distributed and commission totals are shown only to union admins, and
            // only when all three are integers.
            String economics = summary.optBoolean("isUnionAdmin")
                    && TableManagementPolicy.integer(union.opt("granted"), 0)
                    && TableManagementPolicy.integer(union.opt("distributed"), 0)
                    && TableManagementPolicy.integer(union.opt("commissionEarned"), 0)
                    ? "\nAsignadas " + ChipDisplay.amount(union.optLong("granted"))
                            + " · Repartidas " + ChipDisplay.amount(
                                    union.optLong("distributed"))
                            + " · Ganadas por comisión " + ChipDisplay.amount(
                                    union.optLong("commissionEarned")) : "";
            bankLabel.setText(club.optString("name") + " · "
                    + ChipDisplay.amount(union.optLong("balance")) + " disponibles"
                    + economics + (union.optLong("balance") == 0
                            ? "\nSaldo del club vacío: espera una asignación de la unión para repartir."
                            : ""));
            complete();
        });
    }

    /**
     * Snapshots a form into a draft state. A sealed form returns its original state unchanged.
     * Version-1 integer input is kept as typed; otherwise the amount is read in units and kept
     * only within 0 to the converted maximum, or left empty, with the raw input and rate stored
     * alongside so a decimal entry can be restored.
     */
    private NativeFlowPolicy.BankDraftState draftState(BankDraft draft) {
        if (draft.sealedOriginal != null) return draft.sealedOriginal;
        String kind = draft.key.endsWith(":grant") ? "grant" : "distribute";
        String input = draft.amount.getText().toString();
        String note = draft.note.getText().toString();
        ChipDisplay.Rate rate = ChipInput.rate(draft.amount);
        // Version-1 integer input is stored as typed.
        if (rate.moneyVersion == 1 && !ChipInput.decimal(draft.amount))
            return new NativeFlowPolicy.BankDraftState(actor, draft.clubId, kind, draft.id, draft.revision,
                    input, note, draft.target);
        long units = ChipInput.read(draft.amount, -1L);
        long maximum = ChipDisplay.transferUnits(MAXIMUM_MONEY_UNITS, 1, rate.moneyVersion);
        String amount = units >= 0L && units <= maximum ? Long.toString(units) : "";
        return new NativeFlowPolicy.BankDraftState(actor, draft.clubId, kind, draft.id, draft.revision,
                amount, note, draft.target, input, rate.code, rate.numerator.toPlainString(),
                rate.denominator.toPlainString(), rate.moneyVersion);
    }

    /**
     * When a draft holds only raw input under a saved rate, that rate is reused with the current
     * money version, so the text means the same thing when restored; otherwise the current rate
     * applies.
     */
    private ChipDisplay.Rate bankInputRate(NativeFlowPolicy.BankDraftState draft) {
        ChipDisplay.Rate currentRate = ChipDisplay.currentRate();
        if (draft != null && !draft.code.isEmpty() && draft.amount.isEmpty()
                && !draft.input.isEmpty()) {
            ChipDisplay.Rate sessionRate = ChipDisplay.savedRate(draft.code + ":"
                    + draft.numerator + ":" + draft.denominator
                    + (draft.moneyVersion == 2 ? ":2" : ""));
            if (sessionRate != null) return ChipDisplay.withMoneyVersion(
                    sessionRate, currentRate.moneyVersion);
        }
        return currentRate;
    }

    // Saved units are converted to the current money version; a saved decimal input is restored
    // only under the same rate.
    private void restoreBankAmount(EditText target, String persisted,
                                   NativeFlowPolicy.BankDraftState draft, int persistenceVersion) {
        // Stored units are converted from persistenceVersion to the field's money version and set.
        // Text that is not an integer is restored as typed only when the field takes no decimals
        // and the versions match; an overflowing conversion marks the field and stops.
        ChipDisplay.Rate rate = ChipInput.rate(target);
        if (!persisted.isEmpty()) {
            try {
                long canonical = ChipDisplay.transferUnits(
                        Long.parseLong(persisted.trim()), persistenceVersion,
                        rate.moneyVersion);
                ChipInput.set(target, canonical);
                return;
            } catch (NumberFormatException invalidDecimal) {
                if (!ChipInput.decimal(target) && persistenceVersion == rate.moneyVersion)
                    target.setText(persisted);
            } catch (ArithmeticException conversionOverflow) {
                target.setError("Revisa el importe en la moneda vigente.");
                return;
            }
        }
        // Otherwise the raw input is restored only when the draft's saved rate equals the field's
        // rate after both use the same money version.
        if (draft == null || draft.code.isEmpty()) return;
        ChipDisplay.Rate sessionRate = ChipDisplay.savedRate(draft.code + ":" + draft.numerator
                + ":" + draft.denominator + (draft.moneyVersion == 2 ? ":2" : ""));
        if (sessionRate != null && rate.equals(ChipDisplay.withMoneyVersion(
                sessionRate, rate.moneyVersion))) {
            ChipInput.restore(target, draft.input, Long.MIN_VALUE);
        }
    }

    /**
     * Adapts SecureStore to the store interface of NativeFlowPolicy.
     */
    private NativeFlowPolicy.StringStore draftStore() {
        return new NativeFlowPolicy.StringStore() {
            @Override public String get(String key) throws Exception { return secure.get(key); }
            @Override public void put(String key, String value) throws Exception {
                secure.put(key, value);
            }
        };
    }

    /**
     * Saves a form's state as the protected draft. A null or confirmed form, or one that is no
     * longer the newest for its key, is skipped and reports false.
     */
    private boolean saveBankDraft(BankDraft draft) {
        if (draft == null || draft.confirmed || !Long.valueOf(draft.generation).equals(
                bankDraftGenerations.get(draft.key))) return false;
        // A draft whose field uses another money version than the current rate is not saved.
        if (draft.sealedOriginal == null
                && ChipInput.rate(draft.amount).moneyVersion
                != ChipDisplay.currentRate().moneyVersion) return false;
        try {
            NativeFlowPolicy.BankDraftState next = draftState(draft);
            boolean saved;
            // The shared lock makes the check of the stored draft and the write one step.
            synchronized (NativeFlowPolicy.BANK_STORAGE_LOCK) {
                // A delayed save from an older form must not overwrite a newer stored draft.
                saved = NativeFlowPolicy.saveBankDraftIfCurrent(
                        draftStore(), next, draft.persistedState);
                if (!saved) {
                    String latest = secure.get(NativeFlowPolicy.bankDraftKey(
                            actor, next.clubId, next.kind));
                    // If a confirmation of this same content cleared the stored draft, the form
                    // is already confirmed.
                    if (NativeFlowPolicy.isClearedBankDraft(latest) && NativeFlowPolicy.sameBankDraft(
                            next, NativeFlowPolicy.consumedBankDraft(latest))) {
                        draft.confirmed = true;
                    } else if (alive()) message("El borrador cambió o ya se confirmó. Conservamos tu texto; vuelve a abrir el formulario antes de enviarlo.");
                    return false;
                }
                // Remembering what was written lets the next save of this form pass the check.
                draft.persistedState = next.encode();
            }
            bankDrafts.put(draft.key, new String[]{next.amount, next.note,
                    next.target, Integer.toString(next.moneyVersion)});
            return true;
        }
        catch (Exception ignored) {
            // The warning is shown both in the status line and as a toast, because the form dialog
            // may cover the status line; the submit path refuses to send when this returns false.
            message("No se pudo guardar el borrador protegido. No confirmes ni cierres este formulario.");
            Toast.makeText(activity, "No se pudo guardar el borrador protegido. No confirmes ni cierres este formulario.", Toast.LENGTH_LONG).show();
            return false; }
    }


    private void saveBankDraft() {
        saveBankDraft(activeBankDraft);
    }
    /**
     * Any edit unseals the form and gives it a new revision, so it no longer counts as the content
     * of an earlier send, then saves.
     */
    private void bankEdited(BankDraft draft) {
        draft.sealedOriginal = null;
        draft.revision = UUID.randomUUID().toString();
        saveBankDraft(draft);
    }
    /**
     * Reads the pending intent for this actor as a bank intent. A missing field or another user
     * yields null. The original draft is kept only when it matches the intent, and
     * denominationVersion defaults to 1.
     */
    private BankRetry bankRetry() {
        try { JSONObject pending = api.pendingIntent(actor);
            if (pending == null) return null;
            JSONObject wrappedPayload = pending.getJSONObject("payload");
            if (!actor.equals(pending.getString("userId"))) return null;
            NativeFlowPolicy.BankIntent intent = new NativeFlowPolicy.BankIntent(
                    actor, pending.getString("route"), wrappedPayload.getString("requestId"),
                    wrappedPayload.getString("clubId"), wrappedPayload.getLong("amount"),
                    wrappedPayload.optString("targetUserId"), wrappedPayload.getString("note"),
                    wrappedPayload.optInt("denominationVersion", 1));
            NativeFlowPolicy.BankDraftState before = pending.opt("bankDraft") instanceof String
                    ? NativeFlowPolicy.originalBankDraft(intent,
                    pending.getString("bankDraft")) : null;
            return new BankRetry(intent, wrappedPayload,
                    before == null || !before.matches(intent) ? null : before);
        } catch (Exception ignored) { return null; }
    }

    /**
     * With draftContinues the text says the form's newer content was kept unsent, shown also as a
     * toast.
     */
    private void bankReceiptNotice(boolean draftContinues) {
        final String confirmed = draftContinues
                ? "Solicitud confirmada. Conservamos tu nuevo borrador; no se ha enviado."
                : "Solicitud del banco confirmada.";
        message(confirmed);
        if (draftContinues) Toast.makeText(activity, confirmed, Toast.LENGTH_LONG).show();
    }

    /**
     * Applies a retried receipt only when UnionAcknowledgement accepts it for the pending route
     * and payload. The open form is marked confirmed only when its content still equals the draft
     * that was sent; otherwise the user is told the current form was kept.
     */
    private void reconcileBankRetry(BankRetry retry, JSONObject receipt) {
        if (retry == null || !UnionAcknowledgement.valid(actor, retry.intent.route,
                retry.payload, receipt)) return;
        BankDraft draft = activeBankDraft;
        if (retry.before != null && draft != null && !draft.confirmed
                && NativeFlowPolicy.sameBankDraft(retry.before, draftState(draft))) {
            bankConfirmed(draft); return;
        }
        bankReceiptNotice(true);
    }

    /**
     * Completion of a bank send: a form replaced by a newer one or edited since sending keeps its
     * content, and the user is told so.
     */
    private void bankConfirmedIfCurrent(BankDraft draft, NativeFlowPolicy.BankDraftState sent) {
        if (!Long.valueOf(draft.generation).equals(bankDraftGenerations.get(draft.key))
                || !NativeFlowPolicy.sameBankDraft(sent, draftState(draft))) {
            bankReceiptNotice(true); return;
        }
        bankConfirmed(draft);
    }

    /**
     * Marks the form confirmed before clearing the fields, so the text watcher skips bankEdited
     * and the dismiss listener's save returns false. The fields and the in-memory copy are cleared
     * only while this form is still the newest for its key.
     */
    private void bankConfirmed(BankDraft draft) {
        draft.confirmed = true;
        if (Long.valueOf(draft.generation).equals(bankDraftGenerations.get(draft.key))) {
            bankDrafts.remove(draft.key);
            draft.amount.setText(""); draft.note.setText("");
        }
        if (draft.dialog != null) draft.dialog.dismiss();
        if (activeBankDraft == draft) activeBankDraft = null;
        bankReceiptNotice(false);
    }

    /**
     * Opens the fund or distribute form for the selected club's bank. It works out which saved
     * content to show, builds the amount, note and target inputs, and checks amount, target and
     * balance before send(). Each opening registers a new generation for its key.
     */
    private void bankForm(boolean fund) {
        // The capability is re-checked here; the buttons that open this form may be stale.
        if (!bankOperations || bank == null || !(fund ? bank.optBoolean("canFund")
                : bank.optBoolean("canDistribute"))) return;
        // The bank and club id read here stay fixed for this form, so later refreshes cannot
        // change its destination or checks.
        JSONObject checkedBank = bank;
        String checkedClubId = selectedClub.optString("id");
        String draftKind = fund ? "grant" : "distribute";
        String draftKey = checkedClubId + ":" + draftKind;
        BankDraft previous = activeBankDraft;
        NativeFlowPolicy.BankDraftState restored;
        String[] legacy;
        String saved;
        try {
            // The stored protected draft is decoded unless it holds the cleared marker;
            // consumedBankDraft gives the content recorded when it was cleared.
            saved = secure.get(NativeFlowPolicy.bankDraftKey(actor, checkedClubId, draftKind));
            restored = saved != null && !NativeFlowPolicy.isClearedBankDraft(saved)
                    ? NativeFlowPolicy.BankDraftState.decode(saved) : null;
            NativeFlowPolicy.BankDraftState entry = NativeFlowPolicy.consumedBankDraft(saved);
            // The open form of the same draft is trusted only while the stored draft still
            // belongs to it.
            NativeFlowPolicy.BankDraftState foregroundCandidate = previous != null && !previous.confirmed
                    && draftKey.equals(previous.key)
                    && (restored == null || restored.id.equals(previous.id))
                    && (!NativeFlowPolicy.isClearedBankDraft(saved)
                    || entry != null && !NativeFlowPolicy.sameBankDraft(entry, draftState(previous)))
                    ? draftState(previous) : null;
            if (foregroundCandidate == null && saved != null) {
                // Stored text of another identity must not be replaced by an empty form.
                if (restored != null && (!actor.equals(restored.actor)
                        || !checkedClubId.equals(restored.clubId)
                        || !draftKind.equals(restored.kind))) {
                    throw new Exception("Wrong protected draft");
                }
                legacy = null;
            } else if (foregroundCandidate == null) {
                // With nothing stored, the in-memory copy is used, then the older per-actor JSON
                // entry, but only within 12, 160 and 36 characters.
                legacy = bankDrafts.get(draftKey);
                if (legacy == null) {
                    String older = secure.get("union-bank-draft:" + actor + ":" + draftKey);
                    if (older != null) {
                        JSONObject value = new JSONObject(older);
                        if (value.optString("amount").length() <= 12
                                && value.optString("note").length() <= 160
                                && value.optString("target").length() <= 36)
                            legacy = new String[]{value.optString("amount"), value.optString("note"),
                                    value.optString("target")};
                    }
                }
            } else {
                restored = foregroundCandidate;
                legacy = null;
            }
        } catch (Exception ignored) { message("No se pudo recuperar el borrador protegido. "
                + "Vuelve a intentarlo antes de confirmar."); return; }
        // A decoded draft takes precedence over the fallbacks; its three-element copy gets the
        // money version from the draft itself.
        if (restored != null) legacy = new String[]{restored.amount, restored.note, restored.target};
        ChipDisplay.Rate rate = bankInputRate(restored);
        // The "MN" rate code is labelled in chips and limited to 12 characters; other codes allow
        // 160.
        boolean chips = "MN".equals(rate.code);
        String label = "Importe · " + (chips ? "fichas" : rate.code);
        BankDraft draft = new BankDraft(checkedClubId, fund, ++bankDraftSequence,
                field(label, chips ? 12 : 160, true),
                field("Concepto", 160, false), saved);
        // Registering the new generation makes older forms for this key stop saving and stop
        // clearing fields.
        bankDraftGenerations.put(draft.key, draft.generation); activeBankDraft = draft;
        LinearLayout form = column();
        BankRetry pendingBefore = bankRetry();
        // When the pending bank send started from exactly this draft, the form is sealed:
        // draftState returns the original unchanged and id and revision are reused, so the retry
        // and the receipt still match it until the user edits.
        if (pendingBefore != null && NativeFlowPolicy.sameBankDraft(pendingBefore.before, restored)) {
            draft.sealedOriginal = restored; draft.id = restored.id;
            draft.revision = restored.revision;
        }
        // The rate is bound before restoring, because restoreBankAmount reads the field's rate.
        ChipInput.bind(draft.amount, rate);
        if (legacy != null) {
            // Without a decoded draft, a fourth element equal to "2" marks units saved under money
            // version 2; otherwise version 1 is assumed.
            int persistenceVersion = restored != null ? restored.moneyVersion
                    : (legacy.length == 4 && "2".equals(legacy[3])) ? 2 : 1;
            restoreBankAmount(draft.amount, legacy[0], restored, persistenceVersion);
            draft.note.setText(legacy[1]); draft.target = legacy[2];
        }
        // Only distributions need a target, chosen from the members checked when the bank was
        // loaded.
        if (!fund) {
            draft.targetButton = button("Elegir jugador", () -> {
                JSONArray valid = array(checkedBank, "members");
                String[] names = new String[valid.length()];
                for (int index = 0; index < names.length; index++)
                    names[index] = valid.optJSONObject(index).optString("username");
                new AlertDialog.Builder(activity).setTitle("Jugador de este club")
                        .setItems(names, (unused, selected) -> {
                            draft.target = valid.optJSONObject(selected).optString("userId");
                            draft.targetButton.setText(names[selected]);
                            bankEdited(draft);
                        }).setNegativeButton("Cancelar", null).show(); });
            // Shows the name of a restored target when it is still a member.
            for (int index = 0; index < array(checkedBank, "members").length(); index++) {
                JSONObject member = array(checkedBank, "members").optJSONObject(index);
                if (member != null && draft.target.equals(member.optString("userId")))
                    draft.targetButton.setText(member.optString("username")); }
            add(form, draft.targetButton);
        }
        TextWatcher stamp = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count,
                                                    int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                if (!draft.confirmed) bankEdited(draft); }
            @Override public void afterTextChanged(Editable value) {} };
        // The watchers are attached only after restoring, so the restored text does not unseal the
        // form. The explicit save then records this generation's starting state.
        draft.amount.addTextChangedListener(stamp); draft.note.addTextChangedListener(stamp);
        saveBankDraft(draft);
        add(form, text(label, 13)); add(form, draft.amount);
        TextView adjustmentStatus = text("", 12);
        add(form, adjustmentStatus);
        // Shows rounding or adjustment notices from ChipInput, hidden while empty.
        ChipInput.onAdjustment(draft.amount, value -> {
            adjustmentStatus.setText(value); adjustmentStatus.setVisibility(value.isEmpty()
                    ? View.GONE : View.VISIBLE); });
        String initialAdjustment = ChipInput.adjustment(draft.amount);
        adjustmentStatus.setText(initialAdjustment);
        adjustmentStatus.setVisibility(initialAdjustment.isEmpty() ? View.GONE : View.VISIBLE);

        add(form, draft.note);
        TextView status = text(fund ? "Esta asignación aumenta el saldo del banco del club."
                : "Se reparte desde el saldo disponible del banco.", 12);
        add(form, status);
        ScrollView scroll = new ScrollView(activity); scroll.addView(form);
        AlertDialog action = new AlertDialog.Builder(activity)
                .setTitle(fund ? "Asignar al banco" : "Repartir a un jugador")
                .setView(scroll).setNegativeButton("Cancelar", null)
                .setPositiveButton("Confirmar", null).create();
        draft.dialog = action;
        editorDialog = action;
        // The recheck button works once the form is sealed or has sent at least once.
        boolean[] retryAvailability = {draft.sealedOriginal != null};
        // Rechecks the pending send only when it belongs to this form.
        add(form, button("Comprobar el mismo envío", () -> {
            if (!alive() || !retryAvailability[0] || !api.hasPending(actor)) {
                status.setText("No hay un envío de este formulario por comprobar."); return; }
            BankRetry beforeRetry = bankRetry();
            // The pending intent must target this form's club and kind and come from this form's
            // draft id.
            if (beforeRetry == null || beforeRetry.before == null
                    || !beforeRetry.intent.key().equals(draft.key)
                    || !beforeRetry.before.id.equals(draft.id)) {
                status.setText("Este formulario no corresponde al envío pendiente. "
                        + "Compruébalo desde la unión.");
                return; }
            api.retryPending(actor, (receipt, error) -> {
                if (!alive()) return;
                if (error != null) status.setText(error.getMessage());
                else { reconcileBankRetry(beforeRetry, receipt);
                    changed.run(); invalidate(); } }); }));
        // The draft is persisted whenever the form closes.
        action.setOnDismissListener(ignored -> saveBankDraft(draft));
        // The positive button is rewired on show so a failed check keeps the dialog open.
        action.setOnShowListener(visibleDialog -> action.getButton(
                AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            if (!bankOperations) {
                status.setText("Envía fichas desde el saldo personal en el Contador.");
                return;
            }
            if (api.hasPending(actor)) {
                status.setText("Comprueba primero el mismo envío pendiente; "
                        + "su importe e identificador se conservan.");
                return; }
            // Amounts are read in units, with -1 when unreadable; the allowed range is 1 to the
            // converted maximum, shown back in the field's own format.
            long amount = ChipInput.read(draft.amount, -1);
            long maximum = ChipDisplay.operatingUnits(MAXIMUM_MONEY_UNITS);
            if (amount < 1 || amount > maximum) {
                status.setText("Escribe un importe entre " + ChipInput.amount(draft.amount, 1)
                        + " y " + ChipInput.amount(draft.amount, maximum) + ".");
                return; }
            boolean targetKnown = fund;
            for (int index = 0; index < array(checkedBank, "members").length(); index++) {
                JSONObject member = array(checkedBank, "members").optJSONObject(index);
                if (member != null && draft.target.equals(member.optString("userId")))
                    targetKnown = true; }
            // A distribution needs a listed member and may not exceed the balance from the bank
            // snapshot this form opened with.
            if (!fund && (!targetKnown || amount > checkedBank.optJSONObject("bank")
                    .optLong("balance"))) {
                status.setText("Revisa el jugador elegido y el saldo disponible del banco."); return; }
            // The draft must be stored before sending, so a send is never made from content that
            // could not be recovered.
            if (!saveBankDraft(draft)) {
                status.setText("No se pudo proteger este borrador. No se ha enviado.");
                return; }
            JSONObject payload = json("clubId", checkedClubId, "amount", amount, "note",
                    draft.note.getText().toString().trim());
            if (!fund) try { payload.put("targetUserId", draft.target); } catch (Exception ignored) {}
            // State after the last save, compared on receipt to decide whether the form still
            // holds what was sent.
            NativeFlowPolicy.BankDraftState before = draftState(draft);
            retryAvailability[0] = true;
            send("/api/game/union-bank/" + (fund ? "fund" : "distribute"),
                    payload, () -> bankConfirmedIfCurrent(draft, before));
        })); action.show();
    }

    /**
     * Receives the complete list once all pages are loaded.
     */
    interface ListResult { void done(JSONArray items); }

    /**
     * A pending bank intent with its payload; before is the draft it was sent from, or null when
     * unknown or not matching.
     */
    private static final class BankRetry {
        final NativeFlowPolicy.BankIntent intent;
        final JSONObject payload;
        final NativeFlowPolicy.BankDraftState before;

        BankRetry(NativeFlowPolicy.BankIntent intent, JSONObject payload,
                  NativeFlowPolicy.BankDraftState before) {
            this.intent = intent;
            this.payload = payload;
            this.before = before;
        }
    }

    /**
     * One open bank form. key is "clubId:grant" or "clubId:distribute"; generation ties it to
     * bankDraftGenerations; persistedState is the stored value its next save expects to find; id
     * stays fixed for the form while revision changes on every edit; sealedOriginal, while set,
     * stands for unedited content that was sent earlier.
     */
    private static final class BankDraft {
        final String key;
        final String clubId; // immutable destination; a selected-club refresh cannot redirect it
        final long generation;
        final EditText amount;
        final EditText note;
        Button targetButton;
        String target = "";
        String persistedState;
        NativeFlowPolicy.BankDraftState sealedOriginal;
        String id = UUID.randomUUID().toString();
        String revision = UUID.randomUUID().toString();
        boolean confirmed;
        AlertDialog dialog;

        BankDraft(String clubId, boolean fund, long generation, EditText amount, EditText note,
                  String persistedState) {
            this.clubId = clubId;
            key = clubId + ":" + (fund ? "grant" : "distribute");
            this.generation = generation; this.amount = amount; this.note = note;
            this.persistedState = persistedState;
        }
    }
}
