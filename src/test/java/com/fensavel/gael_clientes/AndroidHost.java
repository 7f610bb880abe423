/*
 * Shared helper for the screen tests. startServer runs a DispatchServer on a free local port and
 * points CliSrv at it. runServices and waitFor then keep started service intents and the paused
 * main looper moving while the server answers on real threads. The screen helpers turn recorded
 * start intents into built activities and find dialogs by tag. All of this lives in static fields,
 * one server and one service controller per test, so reset must run after every test (the tests
 * call it from @After) before the next startServer or mainScreen.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.security.Security;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import dispatch.DispatchServer;

/**
 * Makes the Robolectric host behave as a device where the app relies on it: the started CliSrv service runs, the
 * stand-in dispatch server answers on this machine, and the main looper's clock moves on while the service's
 * threads talk to the server in real time.
 */
final class AndroidHost {
    /**
     * Set by startServer and nulled by reset. Tests reach its orderList, ratings, chats and
     * command() through it, so those calls need a started server.
     */
    static DispatchServer server;
    /**
     * One controller for the whole test, so later start intents reach the same CliSrv instead of
     * creating a second one.
     */
    private static ServiceController<CliSrv> service;
    /**
     * Rises with every start command so each onStartCommand gets a new id; reset leaves it as it
     * is.
     */
    private static int startId;

    private AndroidHost() {
    }

    /**
     * On Android the PBE ciphers of the stored settings come from Bouncy Castle, which takes any salt length; the
     * JVM's own provider takes only 8 bytes, so Bouncy Castle goes first here too.
     */
    static void prepare() {
        // Only the first position is checked. Otherwise Bouncy Castle is removed (a no-op when
        // absent) and re-added at position 1, so repeated calls leave exactly one copy, first.
        if (!(Security.getProviders()[0] instanceof BouncyCastleProvider)) {
            Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
            Security.insertProviderAt(new BouncyCastleProvider(), 1);
        }
    }

    /** Starts the stand-in server on a free port of this machine and points the app's server setting at it. */
    static DispatchServer startServer() throws IOException {
        prepare();
        // Port 0 lets the OS pick a free port, which port() then reports.
        server = new DispatchServer(0, Paths.get("stubs/dispatch"));
        // The value has the form host#port, e.g. localhost#54321 when the OS picked 54321.
        CliSrv.serverOverride = "localhost#" + server.port();
        return server;
    }

    /** Gives each intent the app started to one CliSrv, created at the first, as Android does. */
    static void runServices() {
        // Robolectric only records startService calls, so without draining this queue no CliSrv
        // code would run at all.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // The first intent creates the service (onCreate), as the system does for the first
            // start.
            if (service == null) {
                service = Robolectric.buildService(CliSrv.class, intent).create();
            }
            // Every intent, the first included, then goes through onStartCommand with flags 0 and
            // the next start id.
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** The CliSrv that runs, once the app has started it. */
    static CliSrv service() {
        // Throws NullPointerException before any start intent has been handled, or after reset.
        return service.get();
    }

    /** Moves the main looper on in 100 ms steps, running started services, until the condition holds. */
    static boolean waitFor(BooleanSupplier condition, long realMillis) throws InterruptedException {
        // The limit is wall-clock time because server replies come from real threads. Each pass
        // moves the looper 100 ms but sleeps only about 20 ms, so a 30000 ms wait covers several
        // times that in looper time.
        long end = System.currentTimeMillis() + realMillis;
        while (System.currentTimeMillis() < end) {
            // Intents queued since the last pass are delivered before the looper step, so work
            // that onStartCommand posts also runs in this pass.
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The condition is tested only after a looper step. Even a condition already true
            // costs one 100 ms step.
            if (condition.getAsBoolean()) {
                return true;
            }
            // The short real sleep gives the service's network threads time between steps.
            Thread.sleep(20);
        }
        // Returning false instead of failing lets callers wrap the call in assertTrue with their
        // own message.
        return false;
    }

    /** Opens the screen that the app started last, as Android would, and returns it. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T openNext() throws ClassNotFoundException {
        // Consumes one recorded start. A NullPointerException follows when nothing was started or
        // the intent names no component.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() creates, starts and resumes the screen. The cast to T is unchecked, so a wrong
        // type fails only at the caller's assignment.
        return (T) Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Waits until the app starts the screen, passing over what else it started (permission requests). */
    static Intent waitForScreen(Class<?> screen) throws InterruptedException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertTrue(screen.getSimpleName(), waitFor(() -> {
            Intent next;
            // Peeks first so the wanted intent stays queued. Earlier intents with no component, or
            // for another screen, are dropped one by one.
            while ((next = app.peekNextStartedActivity()) != null
                    && (next.getComponent() == null || !next.getComponent().getClassName().equals(screen.getName()))) {
                app.getNextStartedActivity();
            }
            // Stops at the first match, leaving it at the head of the queue.
            return next != null;
        }, 30000));
        // Runs only after the assertion passed, so this removes and returns exactly the matched
        // intent.
        return app.getNextStartedActivity();
    }

    /** Waits for the screen's message dialog with that id and title. */
    static MessageDialog message(FragmentActivity screen, int id, String title) throws InterruptedException {
        MessageDialog[] shown = new MessageDialog[1];
        // The array lets the lambda hand back the last dialog it found. The title test keeps the
        // wait going while a dialog with the same id tag but another title is shown.
        assertTrue(title, waitFor(() -> (shown[0] = (MessageDialog) screen.getSupportFragmentManager()
                .findFragmentByTag("msg_id_" + id)) != null && title.equals(shown[0].getArguments().getString("title")), 30000));
        return shown[0];
    }

    /** The known client 1001 starts the app, which logs in and opens the main screen. */
    static Act_princ mainScreen() throws Exception {
        // The id is in place before the start screen is created.
        storeClientId("1001");
        Robolectric.buildActivity(Act_inicio.class).setup();
        // The Act_inicio instance is not kept. Only the Act_princ intent it leads to is built,
        // after other starts are skipped.
        return Robolectric.buildActivity(Act_princ.class, waitForScreen(Act_princ.class)).setup().get();
    }

    /** Stores a client id as the service does (setPref "ID"). */
    static void storeClientId(String id) {
        // Key and value both go through SessionChecker.encodeText, so the entry has the same form
        // the service writes.
        EncryptedSharedPreferences.open(RuntimeEnvironment.getApplication(), "CliSrv", 0).edit()
                .putString(SessionChecker.encodeText("ID"), SessionChecker.encodeText(id)).commit();
    }

    /** Ends the service and the stand-in server and clears the process-wide state that a new start reads. */
    static void reset() throws Exception {
        // Each part is nulled after it is ended, so reset also passes in a test that never started
        // a server or service.
        if (service != null) {
            service.destroy();
            service = null;
        }
        if (server != null) {
            server.close();
            server = null;
        }
        // These static fields outlive screens and service; each goes back to empty, zero or false
        // so the next test does not inherit a session or a verification in progress.
        CliSrv.serverOverride = "";
        CliSrv.setIdentifier("");
        CliSrv.connected = false;
        CliSrv.loggedIn = false;
        CliSrv.loginState = 0;
        CliSrv.updateInfo = "";
        CliSrv.requestSlots = null;
        CliSrv.verifState = 0;
        CliSrv.verifResult = "";
        CliSrv.verifFailDetails = "";
        CliSrv.lastNumber = "";
        CliSrv.smsCode = "";
        CliSrv.registrationDone = false;
        CliSrv.requestExpired = false;
        CliSrv.reconnectEvery = 0;
        // Screens left open by a test stay registered on the process-wide broadcast manager.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // Whatever the private outgoing reference held is dropped, so the next test's CliSrv finds
        // it empty.
        Field outgoing = CliSrv.class.getDeclaredField("outgoing");
        outgoing.setAccessible(true);
        ((AtomicReference<?>) outgoing.get(null)).set(null);
    }
}
