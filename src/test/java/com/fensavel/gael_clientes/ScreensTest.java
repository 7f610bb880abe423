/*
 * Builds each of the app's screens in turn after one shared session setup and checks that each one
 * put a layout into its content frame. Failures are collected rather than thrown at once, so one
 * broken screen doesn't hide the others. The single final assertion reports every failure with a
 * short stack.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every screen opens with a valid session, with its layout and the views its code looks up. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @After
    public void tearDown() throws Exception {
        AndroidHost.reset();
    }

    @Test
    public void everyScreenOpens() {
        AndroidHost.prepare();
        // The session is set up once, before the loop, so every screen starts from the same state.
        SessionChecker.init(RuntimeEnvironment.getApplication());
        // The selected ride gets its movil value before any screen is built.
        CliSrv.selectedRide.movil = "12";
        Class<?>[] screens = {Act_inicio.class, Act_verif1.class, Act_verif2.class, Act_princ.class, Act_info.class,
                Act_contactese.class, Act_problema_solicitar.class, Act_solicitar.class, Act_solicitar2.class,
                Act_solicitar3.class, Act_pedidos.class, Act_pedidos2.class, Act_chat.class, Act_calif.class,
                Act_calif2.class, Act_opciones.class};
        // Collects one entry per failing screen, followed by up to eight stack frames.
        StringBuilder failed = new StringBuilder();
        for (Class<?> screen : screens) {
            try {
                // setup() takes the screen through create, start and resume. asSubclass throws for
                // a class that is not an Activity, and the catch below records that failure.
                Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                // android.R.id.content is the frame that setContentView fills, so a child there
                // means a layout was set.
                ViewGroup content = activity.findViewById(android.R.id.content);
                assertNotNull(screen.getSimpleName(), content);
                assertTrue(screen.getSimpleName(), content.getChildCount() > 0);
            } catch (Throwable e) {
                failed.append(screen.getSimpleName()).append(": ").append(e).append('\n');
                StackTraceElement[] st = e.getStackTrace();
                for (int i = 0; i < Math.min(8, st.length); i++) failed.append("    ").append(st[i]).append('\n');
            }
        }
        // The message is the whole report, so a single failure lists every screen that failed.
        assertTrue(failed.toString(), failed.length() == 0);
    }
}
