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
            MainActivity activity = launch(server).get();
            register(activity, "jugador1");
            View screen = activity.getWindow().getDecorView();
            screen.measure(View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 540, 1200);
            Bitmap shot = Bitmap.createBitmap(540, 1200, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Pantalla guardada en target/screen.png. Textos en pantalla:");
            print(screen);
        } finally {
            server.close();
        }
    }

    /** Points the app at the server and starts MainActivity (with the keystore stand-in installed). */
    static ActivityController<MainActivity> launch(StandInServer server) {
        AndroidKeyStoreProvider.install();
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("api_origin", server.origin()).commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Fills the sign-in form and taps "Crear cuenta", then waits for the home with its balance and game counts. */
    static void register(MainActivity activity, String username) throws Exception {
        ((EditText) find(activity, "signin.username")).setText(username);
        ((EditText) find(activity, "signin.password")).setText("secreto123");
        find(activity, "signin.register").performClick();
        await(() -> activity.getWindow().getDecorView().findViewWithTag("home.entry.domino") != null
                && !((TextView) find(activity, "home.lobby")).getText().toString().isEmpty());
    }

    static View find(MainActivity activity, String tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    /** Runs the main looper until done holds: server answers arrive on it from other threads. */
    static void await(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 30_000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("La pantalla no llegó al estado esperado.");
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) print(((ViewGroup) view).getChildAt(index));
    }
}
