/*
 * Gates private tables behind a four-digit PIN, keeping in-memory grants keyed by room and table
 * and showing at most one PIN dialog at a time. enter runs the action at once when the table view
 * allows it; otherwise it opens prompt, whose submit callback calls api.unlockTable and, on a
 * confirmed unlock, records the grant and then runs the action. recover reuses the same dialog to
 * check a pending creation PIN through api.recoverTablePin. The field current blocks a second
 * prompt until the open dialog is dismissed, and clear drops every grant and closes that dialog.
 */
package com.pelrera.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.HashSet;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

final class TablePinAccess {
    private final Activity activity;
    /**
     * Holds "room:table" keys built by key(); entries are added only after a confirmed unlock in
     * enter, and removed one by one by revoke or all at once by clear.
     */
    private final HashSet<String> grants = new HashSet<>();
    /**
     * Set in prompt before the dialog is shown and reset by its dismiss listener, so a non-null
     * value means a PIN dialog is open.
     */
    private AlertDialog current;
    TablePinAccess(Activity activity) { this.activity = activity; }
    static boolean supported(JSONObject features) {
        JSONObject privateTables = features == null ? null : features.optJSONObject("privateTables");
        // A missing features object, a missing privateTables entry or any version other than
        // exactly 1 all yield false.
        return privateTables != null && privateTables.optInt("version") == 1;
    }
    /** Solo una cadena de exactamente 4 d\u00edgitos. No recorta espacios ni acepta enteros num\u00e9ricamente iguales. */
    static boolean valid(String value) { return value != null && value.matches("[0-9]{4}"); }
    /**
     * Only a real Boolean true counts, so a string "true" or the number 1 leaves the table
     * unlocked.
     */
    static boolean locked(JSONObject table) { return table != null && Boolean.TRUE.equals(table.opt("requiresPin")); }
    /**
     * For example, room "r1" and table "t2" give "r1:t2".
     */
    private static String key(String room, String table) { return room + ":" + table; }
    boolean granted(String room, String table, JSONObject view) {
        // A server-side pinUnlocked flag on the view and a local grant each count on their own.
        return (view != null && Boolean.TRUE.equals(view.opt("pinUnlocked"))) || grants.contains(key(room, table));
    }
    boolean canPreview(String room, String table, JSONObject view) {
        // view.opt is reached only after locked(view) has shown that view is non-null.
        return !locked(view) || granted(room, table, view) || Boolean.TRUE.equals(view.opt("canWatchWithoutPin"));
    }
    static String badge(JSONObject table) { return locked(table) ? " \u00b7 Privada" : ""; }
    void clear() { grants.clear(); if (current != null) current.dismiss(); }
    void revoke(String room, String table) { grants.remove(key(room, table)); }
    static boolean required(NativeApi.ApiError error) {
        return error != null && error.status == 403 && error.data != null && "TABLE_PIN_REQUIRED".equals(error.data.optString("code"));
    }
    static void configure(EditText field) {
        // Numeric password input, masked on screen, capped at 4 characters, and excluded from
        // saved state and autofill, so the PIN is neither restored nor offered again.
        field.setSingleLine(true); field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        field.setTransformationMethod(PasswordTransformationMethod.getInstance()); field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
        field.setSaveEnabled(false); field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
    }
    static String entered(EditText field) {
        String value = field == null ? "" : field.getText().toString();
        // Returns "" for an empty or null field, and null after setting an error for any other
        // input that is not four digits, such as "123".
        if (!value.isEmpty() && !valid(value)) { field.setError("Introduce un PIN de cuatro d\u00edgitos."); return null; }
        return value;
    }
    /** Con gatedAction se pide el PIN aunque la mesa permita observar sin \u00e9l. */
    void enter(NativeApi api, String scope, String room, String table, JSONObject view, boolean gatedAction, boolean dark,
               BooleanSupplier isActive, Runnable action) {
        // A host that is no longer active gets neither the action nor a prompt.
        if (!isActive.getAsBoolean()) return;
        // A gated action still asks for the PIN on a table that can be watched without it, unless
        // it is already unlocked or granted.
        if (!locked(view) || granted(room, table, view) || (!gatedAction && Boolean.TRUE.equals(view.opt("canWatchWithoutPin")))) { action.run(); return; }
        prompt(dark, "Mesa privada", isActive, (pin, done) -> api.unlockTable(scope, room, table, pin, (result, error) -> {
            // A non-null message keeps the dialog open and shows the text; "" closes it without
            // granting once the host is inactive; null closes it after a success.
            if (error != null) { done.accept(error.getMessage()); return; }
            if (result == null || !Boolean.TRUE.equals(result.opt("unlocked"))) { done.accept("No se pudo comprobar el acceso a la mesa."); return; }
            if (!isActive.getAsBoolean()) { done.accept(""); return; }
            // The grant is stored before action runs, so any granted() check made by the action
            // already sees the table as unlocked.
            grants.add(key(room, table)); done.accept(null); action.run();
        }));
    }
    void recover(NativeApi api, String scope, boolean dark, BooleanSupplier isActive, Runnable created) {
        prompt(dark, "PIN de la creaci\u00f3n pendiente", isActive, (pin, done) -> {
            // recoverTablePin answers synchronously; false keeps the dialog open with the error.
            if (!api.recoverTablePin(scope, pin)) { done.accept("Introduce el PIN original de la mesa."); return; }
            done.accept(null); created.run();
        });
    }
    private void prompt(boolean dark, String title, BooleanSupplier isActive, BiConsumer<String, Consumer<String>> submit) {
        // A request while a dialog is open is dropped, not queued.
        if (current != null || !isActive.getAsBoolean()) return;
        ClubPanel.Palette p = new ClubPanel.Palette(activity, dark); LinearLayout inset = new LinearLayout(activity);
        // 20 dp of horizontal padding in pixels; at density 2.0 this is 40 px.
        int padding = Math.round(20 * activity.getResources().getDisplayMetrics().density); inset.setPadding(padding, 0, padding, 0);
        EditText field = new EditText(activity); configure(field); field.setTag("table.pin.entry"); field.setHint("PIN de 4 d\u00edgitos"); field.setContentDescription("PIN de 4 d\u00edgitos"); field.setTextColor(p.ink); field.setHintTextColor(p.muted);
        inset.addView(field, new LinearLayout.LayoutParams(-1, -2));
        // The positive button gets a null listener here and is rewired in the show listener, so
        // Continue does not close the dialog by itself.
        AlertDialog dialog = new AlertDialog.Builder(activity, p.alertTheme()).setTitle(title).setView(inset).setNegativeButton("Cancelar", null).setPositiveButton("Continuar", null).create(); current = dialog;
        // Clearing the text leaves no PIN in the widget, and current is reset only if no other
        // dialog has replaced it.
        dialog.setOnDismissListener(ignored -> { field.setText(""); if (current == dialog) current = null; }); dialog.setOnShowListener(ignored -> {
            Button continueAction = dialog.getButton(AlertDialog.BUTTON_POSITIVE); continueAction.setOnClickListener(view -> {
                String pin = entered(field); if (pin == null || pin.isEmpty()) { field.setError("Introduce un PIN de cuatro d\u00edgitos."); return; }
                // Continue stays disabled while the submit is pending, which blocks double
                // submission; it is enabled again only on an error while the host is active.
                if (!isActive.getAsBoolean()) { dialog.dismiss(); return; } continueAction.setEnabled(false); submit.accept(pin, error -> {
                    // A reply that arrives after the dialog has closed is ignored.
                    if (!dialog.isShowing()) return; if (error != null && isActive.getAsBoolean()) { continueAction.setEnabled(true); field.setError(error); } else dialog.dismiss();
                });
            });
        }); p.skinAlert(dialog); NativeActionSheet.showImmersive(dialog);
    }
}
