/*
 * Helpers for immersive screens. On Android 11 and later, prepare turns off system fitting and
 * protectContent pads chosen views by the insets the system reports. hideBars hides the status and
 * navigation bars on every version.
 */
package com.pelrera.app;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/**
 * Edge-to-edge windows with hidden system bars. Content that must stay clear of bars, cutouts and
 * (when asked) the keyboard is padded from the window insets. Before Android 11 the system lays
 * the window out and only the bars are hidden.
 */
final class FullscreenWindow {
    private FullscreenWindow() {
    }

    static void prepare(Window window) {
        // setDecorFitsSystemWindows exists only from API 30, so older versions return before it.
        if (Build.VERSION.SDK_INT < 30) return;
        window.setDecorFitsSystemWindows(false);
    }

    /**
     * The base padding is captured once, so repeated inset passes replace the inset part instead
     * of adding to it. Bars and keyboard both count from the bottom edge, so the larger one is
     * used.
     */
    static void protectContent(View view, boolean keyboard) {
        if (Build.VERSION.SDK_INT < 30) return;
        // The padding is read once, when the listener is installed. Later setPadding calls from
        // elsewhere are overwritten on the next inset pass.
        int left = view.getPaddingLeft();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int bottom = view.getPaddingBottom();
        view.setOnApplyWindowInsetsListener((target, insets) -> {
            Insets system = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
            // With keyboard false the IME is ignored, so a shown keyboard can cover the bottom of
            // the view.
            int ime = keyboard ? insets.getInsets(WindowInsets.Type.ime()).bottom : 0;
            // For example, base bottom 8, navigation bar 48 and keyboard 300 give a bottom padding
            // of 308.
            target.setPadding(left + system.left, top + system.top, right + system.right,
                    bottom + Math.max(system.bottom, ime));
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        // This asks for a fresh inset pass, so the padding applies even when the view is already
        // attached.
        view.requestApplyInsets();
    }

    /** Bars stay hidden until swiped in, and hide again on their own. */
    static void hideBars(Window window) {
        if (Build.VERSION.SDK_INT < 30) {
            // Before API 30 these flags are the only route. Immersive sticky lets a swipe show the
            // bars briefly before they hide again.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            return;
        }
        WindowInsetsController controller = window.getInsetsController();
        // With no controller, nothing is hidden.
        if (controller == null) return;
        controller.hide(WindowInsets.Type.systemBars());
        controller.setSystemBarsBehavior(
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
