/*
 * Robolectric tests that run Act_inicio, the start screen, against the dispatch server that
 * AndroidHost starts, and check where it routes. A device with no stored id, or with an id the
 * server rejects, goes to Act_verif1; a known id goes to Act_princ. A login answered with an
 * update link opens that link, and a missing server leaves the screen open with a dialog. Each
 * test prepares AndroidHost, builds the activity through setup(), and then polls with
 * AndroidHost.waitFor for up to 20 seconds, because the routing is not done when setup() returns.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start job: Act_inicio starts the session and the service, waits for the server and routes. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void tearDown() throws Exception {
        // Runs after every test, whether it passed or failed.
        AndroidHost.reset();
    }

    /**
     * Waits for the start screen to finish, then takes the oldest intent it started that has not
     * been read yet. getShortClassName drops the package only when the class sits under the
     * component's package, so the tests compare the result against full class names.
     */
    private static String routeOf(ActivityController<Act_inicio> start) throws Exception {
        assertTrue("the start screen routes", AndroidHost.waitFor(() -> start.get().isFinishing(), 20000));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next.getComponent().getShortClassName();
    }

    @Test
    public void newUserGoesToVerification() throws Exception {
        AndroidHost.startServer();
        ActivityController<Act_inicio> start = Robolectric.buildActivity(Act_inicio.class).setup();
        assertTrue(SessionChecker.isValid(start.get()));
        assertEquals("com.fensavel.gael_clientes.Act_verif1", routeOf(start));
    }

    @Test
    public void knownClientLogsInAndGoesToTheMainScreen() throws Exception {
        AndroidHost.startServer();
        // The server logs in only ids listed in its clients.txt, so this id must be listed there
        // for the route to Act_princ.
        AndroidHost.storeClientId("1001");
        ActivityController<Act_inicio> start = Robolectric.buildActivity(Act_inicio.class).setup();
        assertEquals("com.fensavel.gael_clientes.Act_princ", routeOf(start));
        // The default locality comes from the settings that the server returns with an OK login.
        assertEquals("CENTRO", CliSrv.defaultLocalidad);
    }

    @Test
    public void unknownClientIsForgottenAndVerifiesAgain() throws Exception {
        AndroidHost.startServer();
        // With an id missing from clients.txt, the server's login answers BADID.
        AndroidHost.storeClientId("4242");
        ActivityController<Act_inicio> start = Robolectric.buildActivity(Act_inicio.class).setup();
        // Waits until the client has both dropped the rejected id and connected again, before the
        // route is read.
        assertTrue(AndroidHost.waitFor(() -> CliSrv.getIdentifier().isEmpty() && CliSrv.connected, 20000));
        assertEquals("com.fensavel.gael_clientes.Act_verif1", routeOf(start));
    }

    @Test
    public void requiredUpdateOpensTheStoreLink() throws Exception {
        // command returns the server, and "update <link>" makes every later login answer
        // "UPDATE,<link>" instead of OK.
        AndroidHost.startServer().command("update https://example.org/app");
        AndroidHost.storeClientId("1001");
        Robolectric.buildActivity(Act_inicio.class).setup();
        Intent[] opened = new Intent[1];
        // A lambda may only capture effectively final locals, so the one-element array carries the
        // intent that was found out of the polled condition.
        assertTrue(AndroidHost.waitFor(() -> (opened[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 20000));
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        assertEquals("https://example.org/app", opened[0].getDataString());
    }

    @Test
    public void noServerShowsTheConnectionProblem() throws Exception {
        AndroidHost.prepare();
        // No server is started here, and CliSrv.serverOverride is set before the activity is built
        // so the client uses it from its first connection.
        CliSrv.serverOverride = "localhost#1";
        ActivityController<Act_inicio> start = Robolectric.buildActivity(Act_inicio.class).setup();
        // The connection problem is shown as the dialog fragment tagged msg_id_0, and the screen
        // must stay open rather than route anywhere.
        assertTrue(AndroidHost.waitFor(() -> start.get().getSupportFragmentManager().findFragmentByTag("msg_id_0") != null, 20000));
        DialogFragment dialog = (DialogFragment) start.get().getSupportFragmentManager().findFragmentByTag("msg_id_0");
        assertNotNull(dialog.getDialog());
        assertTrue(!start.get().isFinishing());
    }
}
