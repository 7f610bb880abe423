/*
 * Launches the launcher screen under Robolectric, follows the one screen it starts, prints that
 * screen's visible texts and saves a PNG of its window. A dispatch server is started only when
 * CliSrv.serverOverride is empty, and a client id is stored before launch when the gael.client
 * property is set. The launcher must finish before the next started intent is read.
 * AndroidHost.reset runs last so the shared state doesn't outlive the run.
 */
package com.fensavel.gael_clientes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program under Robolectric: the launcher screen against the stand-in dispatch server (started here, or
 * the one that -Dgael.server points at), follows its route, prints the texts of the screen that opens and writes a
 * PNG of its window to target/screenshots/. -Dgael.client=ID starts as a client with a stored id.
 * Run: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {
    @Test
    public void run() throws Exception {
        // With no override the server is started locally; otherwise only prepare runs, so the app
        // talks to the address already held in serverOverride.
        if (CliSrv.serverOverride.isEmpty()) {
            AndroidHost.startServer();
        } else {
            AndroidHost.prepare();
        }
        // Printed after the branch rather than before it, so it shows the value the branch left in
        // place.
        System.out.println("Server: " + CliSrv.serverOverride);
        String client = System.getProperty("gael.client", "");
        if (!client.isEmpty()) {
            AndroidHost.storeClientId(client);
        }
        Activity screen = Robolectric.buildActivity(Act_inicio.class).setup().get();
        Activity start = screen;
        // The launcher finishing is the sign that it has chosen its route; the 30000 limit bounds
        // the wait.
        AndroidHost.waitFor(start::isFinishing, 30000);
        // peek leaves the intent queued, which lets AndroidHost.openNext still take it.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        // Only an intent with a component names a screen of the app that can be built; an implicit
        // intent is just printed.
        if (next != null && next.getComponent() != null) {
            screen = AndroidHost.openNext();
            // The condition never holds, so this only lets the full 1000 pass while the new
            // screen's background work settles.
            AndroidHost.waitFor(() -> false, 1000);
        } else if (next != null) {
            System.out.println("Opened: " + next);
        }
        // Running the queued main-thread tasks first makes layout and posted updates show in the
        // texts and the picture.
        shadowOf(Looper.getMainLooper()).idle();
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file is named by screen class, so a later run on the same screen overwrites it.
        File png = new File("target/screenshots", screen.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: " + png.getAbsolutePath());
        AndroidHost.reset();
    }

    /**
     * Walks the view tree depth first in child order. A view that is not VISIBLE is skipped
     * together with its whole subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field shows its hint instead, so an input is printed by the hint the user
            // sees.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
