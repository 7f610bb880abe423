/*
 * Robolectric tests of phone verification from end to end, against the DispatchServer that
 * AndroidHost starts. They fill in and confirm Act_verif1's number form, read the code the server
 * "sent" from server.smsCodes, type it or deliver it as an SMS Retriever broadcast in Act_verif2,
 * and follow the login to Act_princ. Other tests cover rejected input, wrong codes and codes
 * voided by the server, and a refusal. The helpers share one convention: every screen shows its
 * messages as dialog fragments tagged "msg_id_<n>". Dialog 0 carries errors, dialog 1 the question
 * or notice, and dialog 999 the refusal. Tests find, read and confirm those dialogs through the
 * helpers and never touch views inside them.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.mdku.sis.llamenosapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dispatch.DispatchServer;

/** Phone verification: Act_verif1 (number) → QR,R → Act_verif2 (code) → QR,V → login → Act_princ. */
@RunWith(RobolectricTestRunner.class)
public class VerificationTest {
    /**
     * codeScreen types "11" as the prefix and "12345678" as the number, which together give these
     * 10 digits; the server keys smsCodes by this string.
     */
    private static final String NUMBER = "1112345678";
    /**
     * Set by numberForm, which every test calls first, so later steps can read the messages the
     * server received and the codes it keeps.
     */
    private DispatchServer server;

    @After
    public void tearDown() throws Exception {
        AndroidHost.reset();
    }

    /**
     * Gives null when no fragment has that tag. The cast fails if a fragment with that tag is not
     * a DialogFragment.
     */
    private static DialogFragment dialog(FragmentActivity screen, int id) {
        return (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("msg_id_" + id);
    }

    /** The message of the dialog the screen shows under that id. */
    private static String shown(FragmentActivity screen, int id) throws InterruptedException {
        // waitFor's result is ignored here; on a timeout the assertNotNull that follows fails with
        // the tag in its message.
        AndroidHost.waitFor(() -> dialog(screen, id) != null, 20000);
        assertNotNull("dialog msg_id_" + id, dialog(screen, id));
        return dialog(screen, id).getArguments().getString("message");
    }

    /**
     * The main looper is idled after the click so that the work the click posts has run before the
     * next assertion.
     */
    private static void press(FragmentActivity screen, int id) {
        ((AlertDialog) dialog(screen, id).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new user's start: the stand-in runs (told the staff's commands), Act_inicio routes to Act_verif1. */
    private Act_verif1 numberForm(String... staff) throws Exception {
        // Server commands are applied before any screen exists, so for example a "refuse" is
        // already in effect when the first request arrives.
        server = AndroidHost.startServer();
        for (String command : staff) server.command(command);
        Activity start = Robolectric.buildActivity(Act_inicio.class).setup().get();
        // Act_inicio routes a new user to Act_verif1, and openNext gives that started screen typed
        // as the caller expects.
        assertTrue(AndroidHost.waitFor(start::isFinishing, 20000));
        return AndroidHost.openNext();
    }

    /** The local form filled and confirmed; Act_verif2 opens and the stand-in has "sent" the SMS. */
    private Act_verif2 codeScreen(String... staff) throws Exception {
        // The form splits the line into prefix and number. Dialog 1 asks the user to confirm, with
        // the joined number between blank lines, and confirming it finishes the form and opens
        // Act_verif2.
        Act_verif1 form = numberForm(staff);
        ((EditText) form.findViewById(R.id.editPrefijo)).setText("11");
        ((EditText) form.findViewById(R.id.editNumero)).setText("12345678");
        form.findViewById(R.id.btn_Siguiente).performClick();
        assertTrue(shown(form, 1).contains("\n\n" + NUMBER + "\n\n"));
        press(form, 1);
        assertTrue(form.isFinishing());
        Act_verif2 screen = AndroidHost.openNext();
        // Waits for either outcome of the request, an OK result or the refusal dialog 999, without
        // asserting which one, so the refusal test can use this helper too.
        AndroidHost.waitFor(() -> "OK".equals(CliSrv.verifResult) || dialog(screen, 999) != null, 20000);
        return screen;
    }

    private static void typeCode(Act_verif2 screen, String code) {
        ((EditText) screen.findViewById(R.id.editCodigo)).setText(code);
        screen.findViewById(R.id.btn_VerificarAhora).performClick();
    }

    @Test
    public void newUserVerifiesThePhoneAndReachesTheMainScreen() throws Exception {
        Act_verif2 screen = codeScreen();
        // A typed number is requested as "R" with the number quoted behind "_" and a last field of
        // 0; a picked number is sent with 1 (see the picked case below).
        assertTrue(server.received.stream().anyMatch(m -> m.matches("QR,\\d+,R,\"_" + NUMBER + "\",tULgFpM0qwX,0")));
        assertEquals("Verificando línea \"" + NUMBER + "\"", ((TextView) screen.findViewById(R.id.txt_titVerif)).getText().toString());
        Button again = screen.findViewById(R.id.btn_VerificarOtraVez);
        assertFalse("a new request waits the five minutes", again.isEnabled());
        // (?s) lets the wait text follow a line break. Either 5:00 or 4:5x is accepted, so a few
        // seconds passing between the request and this check does not fail the test.
        assertTrue(again.getText().toString(), again.getText().toString().matches("(?s).*\\(Esperá (5:00|4:5\\d)\\)"));

        // smsCodes holds the six-digit code the server printed as sent, so typing it makes the
        // client send a "V" request with the right code.
        typeCode(screen, server.smsCodes.get(NUMBER));
        assertTrue(AndroidHost.waitFor(() -> screen.isFinishing() && CliSrv.loggedIn, 20000));
        String id = CliSrv.getIdentifier();
        // The id that the server's "V,OK" gave must be the one that logs in with QL.
        assertTrue("the new id logs in", server.received.stream().anyMatch(m -> m.matches("QL,\\d+," + id + ",.*")));
        Act_princ main = AndroidHost.openNext();
        assertTrue(shown(main, 1).startsWith("La registración ha terminado correctamente."));
    }

    @Test
    public void typedNumberIsCheckedAndAPickedNumberGoesStraightOn() throws Exception {
        Act_verif1 form = numberForm();
        EditText prefix = form.findViewById(R.id.editPrefijo);
        EditText number = form.findViewById(R.id.editNumero);
        Button next = form.findViewById(R.id.btn_Siguiente);
        // Each case is an empty prefix, an empty number, and 9 digits in total. Each one must give
        // its error in dialog 0 and never reach the confirmation dialog 1.
        String[][] cases = {{"", "12345678", "Especificanos el prefijo de tu línea."},
                {"11", "", "Especificanos el número de tu línea."},
                {"11", "1234567", "Entre el prefijo y el número de teléfono se necesitan 10 dígitos en total."}};
        for (String[] c : cases) {
            prefix.setText(c[0]);
            number.setText(c[1]);
            next.performClick();
            assertEquals(c[2], shown(form, 0));
            press(form, 0);
            assertNull("no question for " + c[0] + "/" + c[1], dialog(form, 1));
        }
        // The foreign-number checkbox switches the form to the in-country field, and that field
        // has its own empty-field message.
        form.findViewById(R.id.ck_extranjero).performClick();
        next.performClick();
        assertEquals("Especificanos el número de tu línea en tu país.", shown(form, 0));
        press(form, 0);
        // The country code and the in-country number are shown and stored as "+34 612345678", with
        // a space between them.
        form.countryPicker.setCountryForPhoneCode(34);
        ((EditText) form.findViewById(R.id.editNumeroEnPais)).setText("612345678");
        next.performClick();
        assertTrue(shown(form, 1), shown(form, 1).contains("\n\n+34 612345678\n\n"));
        press(form, 1);
        assertEquals("+34 612345678", CliSrv.lastNumber);

        // A fresh Act_verif1 is fed a picked Credential through onActivityResult. A picked number
        // skips the confirmation dialog and goes straight to Act_verif2.
        Act_verif1 again = Robolectric.buildActivity(Act_verif1.class).setup().get();
        Intent picked = new Intent().putExtra(Credential.EXTRA_KEY, new Credential.Builder("+5491112345678").build());
        again.onActivityResult(9999, Activity.RESULT_OK, picked);
        assertTrue(again.isFinishing());
        assertEquals("com.fensavel.gael_clientes.Act_verif2", shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // The request is sent without any view of Act_verif2 being driven, so the server is polled
        // until the picked number arrives with a last field of 1.
        assertTrue(AndroidHost.waitFor(() -> server.received.stream()
                .anyMatch(m -> m.matches("QR,\\d+,R,\"_\\+5491112345678\",tULgFpM0qwX,1")), 20000));
        assertTrue(server.smsCodes.containsKey("+5491112345678"));
    }

    @Test
    public void emptyWrongAndVoidedCodesAreTold() throws Exception {
        Act_verif2 screen = codeScreen();
        typeCode(screen, "");
        assertEquals("Debe especificar los dígitos del código.", shown(screen, 0));
        press(screen, 0);
        String code = server.smsCodes.get(NUMBER);
        // Types a six-digit code that is sure to differ from the real one, whatever code the
        // server drew.
        typeCode(screen, code.equals("000000") ? "111111" : "000000");
        assertTrue(shown(screen, 0).startsWith("El código que indicaste no es correcto."));
        press(screen, 0);
        // "refuse" also removes the number's code on the server, so the right code then gets
        // "V,ERR". The client must show the sending problem, keep no id and stay on the code
        // screen.
        server.command("refuse " + NUMBER);
        typeCode(screen, code);
        assertTrue(shown(screen, 0).startsWith("Hubo un problema al enviar el código."));
        assertEquals("", CliSrv.getIdentifier());
        assertFalse(screen.isFinishing());
        assertTrue(screen.findViewById(R.id.btn_VerificarAhora).isShown());
    }

    @Test
    public void refusedRequestShowsTheServersDetailAndGoesBack() throws Exception {
        // The refusal is set before the request, so the server answers "R,REFUSED" with its text
        // in Base64, and the screen shows that text as dialog 999.
        Act_verif2 screen = codeScreen("refuse " + NUMBER);
        assertEquals("La línea " + NUMBER + " no puede registrarse. Comunicate con la empresa.", shown(screen, 999));
        assertFalse(server.smsCodes.containsKey(NUMBER));
        // A refusal must not start the wait for a new request.
        assertTrue("a refused request may be made again at once", CliSrv.canSendVerif(screen));
        press(screen, 999);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void smsRetrieverMessageFillsTheCode() throws Exception {
        Act_verif2 screen = codeScreen();
        // Builds the broadcast that the SMS Retriever delivers on success, with the server's code
        // inside the message text.
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        sms.putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        sms.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Tu código de verificación es " + server.smsCodes.get(NUMBER) + " tULgFpM0qwX");
        // Play services send it, holding the permission the service's receiver requires.
        RuntimeEnvironment.getApplication().sendBroadcast(sms, SmsRetriever.SEND_PERMISSION);
        assertTrue(AndroidHost.waitFor(() -> screen.isFinishing() && CliSrv.loggedIn, 20000));
        // The code taken from the SMS must go out as a "V" request with six digits, and the login
        // that follows leads to Act_princ.
        assertTrue(server.received.stream().anyMatch(m -> m.matches("QR,\\d+,V,\"_" + NUMBER + "\",\\d{6}")));
        assertEquals("com.fensavel.gael_clientes.Act_princ", shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
