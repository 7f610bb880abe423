/*
 * Tests Act_princ and the screens around it. They cover the buttons' start intents, the
 * notification permission asked only after the registration thanks, the rule deciding when the app
 * asks for a store rating (kept in the encrypted CliSrv settings), and Act_problema_solicitar
 * showing the server's reason for a refused address. Only the first test starts a server. The
 * others set static CliSrv fields or settings directly before building a screen, and tearDown
 * clears those fields.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.mdku.sis.llamenosapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main screen's buttons (the info screen among them), the in-app review rule and the refused address screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @After
    public void tearDown() throws Exception {
        AndroidHost.reset();
        CliSrv.registrationDone = false;
        // addrError and badAddrCode are not part of AndroidHost.reset, so they are cleared here.
        CliSrv.addrError = "";
        CliSrv.badAddrCode = "";
    }

    private static Intent clicked(Activity screen, int id) {
        // Each click consumes one recorded start, so an intent left in the queue would shift every
        // later assertion.
        screen.findViewById(id).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static DialogFragment dialog(FragmentActivity screen, String tag) {
        // DialogFragment.show commits asynchronously, so the fragment can be found by tag only
        // after the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String text(DialogFragment dialog) {
        // Reads the platform AlertDialog's own message view.
        return ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void mainScreenButtonsOpenTheirScreens() throws Exception {
        AndroidHost.startServer();
        Act_princ main = AndroidHost.mainScreen();
        // After login the main screen asks for POST_NOTIFICATIONS.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(Act_solicitar.class.getName(), clicked(main, R.id.btn_solicitar).getComponent().getClassName());
        assertEquals(Act_pedidos.class.getName(), clicked(main, R.id.btn_pedidos).getComponent().getClassName());
        assertEquals(Act_calif.class.getName(), clicked(main, R.id.btn_calificar).getComponent().getClassName());
        assertEquals(Act_opciones.class.getName(), clicked(main, R.id.btn_ajustes).getComponent().getClassName());
        Intent call = clicked(main, R.id.btn_llamar);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:5550100000", call.getDataString());
        Intent share = clicked(main, R.id.boton_compartir);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Llámenos"));
        // The shared text ends with the store link built from the running package name.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(":\nhttp://play.google.com/store/apps/details?id=" + main.getPackageName()));
        Intent infoIntent = clicked(main, R.id.btn_info);
        assertEquals(Act_info.class.getName(), infoIntent.getComponent().getClassName());
        Act_info info = Robolectric.buildActivity(Act_info.class, infoIntent).setup().get();
        assertEquals(Act_contactese.class.getName(), clicked(info, R.id.btn_contactese).getComponent().getClassName());
        ((ViewGroup) info.findViewById(R.id.btn_contactese).getParent()).getChildAt(2).performClick();
        // Dialog 0 shows CliSrv.aboutText as its message.
        assertEquals(CliSrv.aboutText, text(dialog(info, "msg_id_0")));
    }

    @Test
    public void permissionIsAskedAfterTheRegistrationMessage() throws Exception {
        AndroidHost.prepare();
        // No server here: prepare puts Bouncy Castle first for the encrypted settings, then
        // SessionChecker is set up before the screen is built.
        SessionChecker.init(RuntimeEnvironment.getApplication());
        CliSrv.registrationDone = true;
        Act_princ main = Robolectric.buildActivity(Act_princ.class).setup().get();
        DialogFragment thanks = dialog(main, "msg_id_1");
        assertTrue(text(thanks).contains("permiso para mostrarte notificaciones"));
        // While the thanks dialog is open, no permission has been requested.
        assertNull(shadowOf(main).getLastRequestedPermission());
        ((AlertDialog) thanks.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Confirming also clears registrationDone, so the thanks appears only once.
        assertTrue(!CliSrv.registrationDone);
    }

    /** Opens the main screen once and returns the date of the last review request (0: never asked). */
    private static long opened(EncryptedSharedPreferences store) throws Exception {
        // The screen is not kept; only its effect on the settings is read.
        Robolectric.buildActivity(Act_princ.class).setup();
        // A condition that never holds turns waitFor into 300 ms of looper and service work, so
        // work posted during the opening finishes.
        AndroidHost.waitFor(() -> false, 300);
        return store.getLong("_fecha_pedido_calif", 0L);
    }

    @Test
    public void reviewIsAskedWhenTheRuleAllows() throws Exception {
        AndroidHost.prepare();
        SessionChecker.init(RuntimeEnvironment.getApplication());
        EncryptedSharedPreferences store = EncryptedSharedPreferences.open(RuntimeEnvironment.getApplication(), "CliSrv", 0);
        // Each of the first two openings returns 0, so their sum is 0.
        assertEquals("two openings ask nothing", 0L, opened(store) + opened(store));
        long asked = opened(store);
        assertTrue("the third opening asks", asked > 0);
        assertEquals("no Play Store here: the request ends failed", 0L, store.getLong("_play_calificado", 0L));
        // A fourth opening within the day leaves the stored date unchanged.
        assertEquals("asked less than a day ago", asked, opened(store));
        // 86400001 ms is one day plus 1 ms, which puts the last request just past the one-day
        // limit.
        store.edit().putLong("_fecha_pedido_calif", asked - 86400001L).commit();
        assertTrue("asked more than a day ago", opened(store) >= asked);
        // With a trip rated just now and the opening count back at 0, the rule no longer waits for
        // three openings.
        store.edit().putLong("_cntAbierto", 0L).putLong("_fecha_calif", CliSrv.now()).putLong("_fecha_pedido_calif", 0L).commit();
        // create() alone is enough: the request date is written while the screen is created.
        Robolectric.buildActivity(Act_princ.class).create();
        assertTrue("a trip rated: asked on the first opening", store.getLong("_fecha_pedido_calif", 0L) > 0);
        // Calling the completion listener directly records the store rating as done, and after
        // that no opening asks again.
        new ReviewFlowListener(null, RuntimeEnvironment.getApplication()).onComplete(null);
        store.edit().putLong("_fecha_pedido_calif", 0L).commit();
        assertEquals("already rated in the Play Store", 0L, opened(store));
    }

    @Test
    public void problemScreenShowsTheServersReason() throws Exception {
        // Set before the screen is built, because it reads them when created.
        CliSrv.badAddrCode = "7";
        CliSrv.addrError = "Fuera de la zona de servicio";
        Act_problema_solicitar problem = Robolectric.buildActivity(Act_problema_solicitar.class).setup().get();
        assertEquals("Fuera de la zona de servicio", ((TextView) problem.findViewById(R.id.txt_Motivo)).getText().toString());
        // The phone entry is found by its tag, which is the number itself; tapping it starts a
        // tel: intent.
        problem.findViewById(android.R.id.content).findViewWithTag("5550100000").performClick();
        assertEquals("tel:5550100000", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        Intent back = clicked(problem, R.id.btn_regresar_principal);
        assertEquals(Act_princ.class.getName(), back.getComponent().getClassName());
        // Going back clears the stack above Act_princ and finishes this screen.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && problem.isFinishing());
        CliSrv.addrError = "";
        problem = Robolectric.buildActivity(Act_problema_solicitar.class).setup().get();
        // With no reason text, the screen falls back to a generic line that ends with the code.
        assertTrue(((TextView) problem.findViewById(R.id.txt_Motivo)).getText().toString().endsWith("Motivo sin detalles: 7"));
    }
}
