/*
 * Drives the app end to end under Robolectric against a StandInServer and offers the helpers
 * launch, stop, register, find, await and settle to other tests. launch writes the server origin
 * into the settings preferences before building MainActivity. It keeps one controller in a static
 * field, so each new launch or stop tears down the activity before it. settle decides when the app
 * is quiet by idling the main looper and reading the stack traces of named pool threads, and await
 * builds on it. Calls run in this order: launch, then UI work through await, then stop in a
 * finally.
 */
package com.pelrera.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrera.server.StandInServer;
import com.pelrera.stubs.AndroidKeyStoreProvider;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app against the stand-in server, registers a user through the sign-in form,
 * draws the home to target/screen.png and prints the texts on screen. Run with mvn test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer();
        server.start();
        try {
            // setup takes the activity through create, start and resume before get returns it.
            MainActivity activity = launch(server).get();
            register(activity, "jugador1");
            View screen = activity.getWindow().getDecorView();
            // Exact 540 by 1200 measure specs and a matching layout give the draw a fixed screen
            // size, whatever the device configuration.
            screen.measure(View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 540, 1200);
            Bitmap shot = Bitmap.createBitmap(540, 1200, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            // The path is relative to the working directory, and FileOutputStream throws if target
            // does not exist there.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Pantalla guardada en target/screen.png. Textos en pantalla:");
            print(screen);
        } finally {
            // stop runs even when an assertion fails, so neither the activity nor the server
            // outlives this method.
            stop(server);
        }
    }

    /** The activity that launch started last in this test, destroyed by the next launch or by stop. */
    private static ActivityController<MainActivity> launched;

    /** Points the app at the server and starts MainActivity (with the keystore stand-in installed), as a restart
     *  does: the activity started before in this test is destroyed first. */
    static ActivityController<MainActivity> launch(StandInServer server) {
        AndroidKeyStoreProvider.install();
        // commit writes synchronously, so the origin is stored before the activity is built on the
        // next lines.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("api_origin", server.origin()).commit();
        destroy();
        return launched = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Ends a test: the activity goes, and its requests, polls and streams with it, then the server closes. */
    static void stop(StandInServer server) {
        destroy();
        server.close();
    }

    private static void destroy() {
        // Only an activity that is still alive is taken through pause, stop and destroy, in
        // lifecycle order.
        if (launched != null && !launched.get().isDestroyed()) launched.pause().stop().destroy();
        launched = null;
        // Idling runs whatever the teardown posted, before the next launch or before the server
        // closes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the sign-in form and taps "Crear cuenta", then waits for the home with its balance and game counts. */
    static void register(MainActivity activity, String username) throws Exception {
        ((EditText) find(activity, "signin.username")).setText(username);
        ((EditText) find(activity, "signin.password")).setText("secreto123");
        find(activity, "signin.register").performClick();
        // Both the domino entry and a non-empty lobby text are required, so a home that is drawn
        // but not yet filled does not count.
        await(() -> activity.getWindow().getDecorView().findViewWithTag("home.entry.domino") != null
                && !((TextView) find(activity, "home.lobby")).getText().toString().isEmpty());
    }

    static View find(MainActivity activity, String tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    /**
     * Runs the main looper until done holds: server answers arrive on it from other threads. done is only asked
     * while the app is quiet (no request of its workers in flight, nothing due on the main looper), so it never
     * sees a state that an answer already on its way is about to change.
     */
    static void await(BooleanSupplier done) throws Exception {
        // Each round settles, checks done, and then sleeps 20 ms. The deadline is tested after
        // done, so a state reached right at 30 s still passes.
        for (long end = System.currentTimeMillis() + 30_000; ; Thread.sleep(20)) {
            settle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("La pantalla no llegó al estado esperado.");
        }
    }

    /** Runs the main looper until the app is quiet: no request of its workers in flight, nothing due on the looper. */
    static void settle() {
        // Rounds are 5 ms apart. Quiet means no busy worker and an idle looper at the same time,
        // because tasks the looper runs can start requests and finished requests can post back to
        // the looper.
        for (long end = System.currentTimeMillis() + 30_000; ; LockSupport.parkNanos(5_000_000)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!working() && shadowOf(Looper.getMainLooper()).isIdle()) return;
            // On timeout the message lists the stack traces of the WORKERS threads, to show which
            // request hung.
            if (System.currentTimeMillis() > end) fail("La aplicación no terminó sus solicitudes: " + Thread.getAllStackTraces().entrySet().stream()
                    .filter(thread -> WORKERS.contains(thread.getKey().getName())).map(thread -> Arrays.toString(thread.getValue())).toList());
        }
    }

    /** True while a pool thread of the app runs a task (an idle one waits in ThreadPoolExecutor.getTask). */
    private static boolean working() {
        // A thread is busy when its name is in WORKERS and none of its frames is getTask. All
        // other threads are ignored.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            if (WORKERS.contains(thread.getKey().getName())
                    && Arrays.stream(thread.getValue()).noneMatch(frame -> frame.getMethodName().equals("getTask")))
                return true;
        return false;
    }

    /**
     * Only threads with exactly these names are watched; settle never waits for work on any other
     * thread.
     */
    private static final Set<String> WORKERS = Set.of("trio-native-api", "trio-club-network-read", "trio-art");

    private static void print(View view) {
        // A view that is GONE or INVISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) print(((ViewGroup) view).getChildAt(index));
    }
}
