/*
 * Runs the microphone permission flow for one request at a time and reports the outcome by running
 * one of two callbacks at most once. request checks the grant, then either asks Android or, if the
 * prompt looks blocked, shows an explanation that points to app settings. permissionResult and
 * resume re-check the grant after the system prompt or after returning from settings, and then
 * either complete or explain again. close cancels any active request and its dialog.
 */
package com.pelrera.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

final class TableMicrophonePermission {
    static final int REQUEST = 6410;

    private final Activity activity;
    private final BooleanSupplier foreground;
    private final Supplier<AlertDialog.Builder> dialogs;
    private final SharedPreferences preferences;
    private Runnable allowed;
    private Runnable cancelled;
    private AlertDialog explanation;
    private boolean resultPending;
    private boolean waitingSettings;
    private boolean waitingPermission;
    private boolean closed;

    TableMicrophonePermission(Activity activity, BooleanSupplier foreground,
                              Supplier<AlertDialog.Builder> dialogs) {
        this.activity = activity;
        this.foreground = foreground;
        this.dialogs = dialogs;
        preferences = activity.getSharedPreferences("table-microphone-permission", Context.MODE_PRIVATE);
    }

    boolean granted() {
        return activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A request is active exactly while allowed is set. complete clears it before running the
     * callback, so the callback may start a new request.
     */
    boolean requesting() { return allowed != null; }
    boolean runtimePrompt() { return waitingPermission; }

    /**
     * A request made during an active one, after close, or in the background is refused at once
     * through its own onCancelled; the active request is left untouched.
     */
    void request(Runnable onGranted, Runnable onCancelled) {
        if (closed || !foreground.getAsBoolean() || requesting()) {
            onCancelled.run();
            return;
        }
        allowed = onGranted;
        cancelled = onCancelled;
        if (granted()) {
            complete(true);
        } else if (blocked()) {
            explain();
        } else {
            askAndroid();
        }
    }

    /**
     * Android also reports no rationale before the first prompt, so the stored requested flag is
     * needed before a false rationale can be read as blocked.
     */
    private boolean blocked() {
        return preferences.getBoolean("requested", false)
            && !activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);
    }

    private void askAndroid() {
        waitingPermission = true;
        preferences.edit().putBoolean("requested", true).apply();
        try {
            activity.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, REQUEST);
        } catch (RuntimeException ignored) {
            waitingPermission = false;
            explain();
        }
    }

    /**
     * Accepts only REQUEST and marks a result as pending, so resume re-checks the grant now, or
     * later once in the foreground.
     */
    boolean permissionResult(int requestCode) {
        if (requestCode != REQUEST) return false;
        waitingPermission = false;
        resultPending = requesting();
        resume();
        return true;
    }

    /**
     * Does nothing while the system prompt is open or the activity is in the background, so a
     * deferred result waits. Returning from settings counts as a result, and a denial leads back
     * to explain.
     */
    void resume() {
        if (closed || !foreground.getAsBoolean() || !requesting() || waitingPermission) return;
        if (waitingSettings) {
            waitingSettings = false;
            resultPending = true;
        }
        if (!resultPending) return;
        resultPending = false;
        if (granted()) complete(true);
        else explain();
    }

    /**
     * Only one dialog is shown at a time, and in the background this only marks a result as
     * pending. Dismissing without the positive button cancels the request; the positive choice
     * retries the prompt or opens settings, and the request stays active.
     */
    private void explain() {
        if (closed || !requesting() || explanation != null) return;
        if (!foreground.getAsBoolean()) {
            resultPending = true;
            return;
        }
        boolean settings = blocked();
        final boolean[] chosen = { false };
        explanation = dialogs.get()
            .setTitle("Permiso del micrófono")
            .setMessage(settings
                ? "Abre los ajustes de Trío y Par, entra en Permisos y permite el Micrófono. Al volver comprobaremos el permiso para continuar."
                : "Para sentarte y hablar, permite el micrófono de Trío y Par. Puedes volver a solicitar el permiso.")
            .setNegativeButton("Ahora no", null)
            .setPositiveButton(settings ? "Abrir ajustes" : "Volver a intentar", (dialog, which) -> {
                chosen[0] = true;
                if (settings) openSettings();
                else askAndroid();
            })
            .create();
        explanation.setOnDismissListener(dialog -> {
            explanation = null;
            if (!chosen[0]) complete(false);
        });
        explanation.show();
    }

    /**
     * If settings cannot be opened, the request is cancelled.
     */
    private void openSettings() {
        waitingSettings = true;
        try {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName())));
        } catch (RuntimeException ignored) {
            waitingSettings = false;
            complete(false);
        }
    }

    private void complete(boolean permitted) {
        Runnable callback = permitted ? allowed : cancelled;
        allowed = null;
        cancelled = null;
        resultPending = false;
        waitingSettings = false;
        waitingPermission = false;
        if (callback != null) callback.run();
    }

    /**
     * Clears explanation before completing, so the dialog's dismiss listener finds no callbacks
     * and cancelled runs only once.
     */
    void close() {
        closed = true;
        AlertDialog current = explanation;
        explanation = null;
        complete(false);
        if (current != null) current.dismiss();
    }
}
