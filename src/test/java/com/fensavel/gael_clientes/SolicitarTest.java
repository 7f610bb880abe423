/*
 * Drives the address screen opened from a logged-in main screen and checks the QD requests it
 * sends to the dispatch server. These are the S searches and the V address submissions, read back
 * from the server's received lines. They cover street and corner suggestions, form checks, each
 * kind of server reply, the stored address history and a position picked on the map. Several tests
 * change static flags on CliSrv and Act_solicitar, so tearDown resets them along with AndroidHost.
 */
package com.fensavel.gael_clientes;

import static com.mdku.sis.llamenosapp.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.chivorn.smartmaterialspinner.SmartMaterialSpinner;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import dispatch.DispatchServer;

/** The address job: from the main screen, a vehicle is asked for at an address (QD,S, QD,V). */
@RunWith(RobolectricTestRunner.class)
public class SolicitarTest {
    @After
    public void tearDown() throws Exception {
        // Besides the host state, the static flags that tests flip go back to the values the other
        // tests expect.
        AndroidHost.reset();
        CliSrv.rscaEnabled = true;
        CliSrv.calleSEnabled = false;
        CliSrv.datosStatus = 0;
        Act_solicitar.interpretationMode = false;
        Act_solicitar.followLocation = false;
    }

    /** A known client starts the app and reaches the main screen. */
    private static Act_princ login() throws Exception {
        AndroidHost.startServer();
        return AndroidHost.mainScreen();
    }

    /** Taps "Solicitar" on the main screen and opens the address screen it starts. */
    private static ActivityController<Act_solicitar> open(Act_princ main) throws Exception {
        main.findViewById(btn_solicitar).performClick();
        // The intent the main screen started is reused, so the address screen gets the same extras
        // the app gave it.
        return Robolectric.buildActivity(Act_solicitar.class, AndroidHost.waitForScreen(Act_solicitar.class)).setup();
    }

    /** The last QD request of the subtype, without "QD,<n>,". */
    private static String sent(String sub) {
        String found = "";
        for (String line : AndroidHost.server.received) {
            // Keeps the last match, so a later request replaces an earlier one; "" when none
            // arrived, which the form test relies on.
            if (line.matches("QD,\\d+," + sub + ",.*")) found = line.replaceFirst("QD,\\d+,", "");
        }
        return found;
    }

    /** Types into a street field and waits for the suggestions. */
    private static AddressAdapter search(AutoCompleteTextView field, String text) throws InterruptedException {
        field.requestFocus();
        field.setText(text);
        AddressAdapter adapter = (AddressAdapter) field.getAdapter();
        // Waits until the server got a search starting with this text, the search status has left
        // 255, and the list has rows.
        until(text, () -> sent("S").startsWith("S,\"" + text + "\"") && CliSrv.searchStatus != 255
                && adapter.getCount() > 0);
        return adapter;
    }

    /** Taps a row of the drop-down list under the field, as the user does. */
    private static void tapSuggestion(AutoCompleteTextView field, int row) throws Exception {
        field.showDropDown();
        // The drop-down list sits in the private mPopup field, so reflection is the only way to
        // reach its rows.
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        tapRow(((ListPopupWindow) popup.get(field)).getListView(), row);
        // the pick's text starts one more search: it ends before the next field is typed in
        until("pick", () -> sent("S").startsWith("S,\"" + field.getText() + "\"") && CliSrv.searchStatus != 255);
    }

    private static void tapRow(ListView list, int row) {
        // The row's view comes from the adapter and the row index also serves as the id, as a tap
        // on that row would pass.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** Types a street and a height and taps "Siguiente". */
    private static void send(Activity screen, String street, String height) {
        type(screen, et_Calle, street);
        type(screen, et_Altura, height);
        screen.findViewById(btn_sol_Siguiente).performClick();
    }

    private static void type(Activity screen, int field, String text) {
        ((TextView) screen.findViewById(field)).setText(text);
    }

    private static String text(FragmentActivity screen, String title) throws InterruptedException {
        // Reads the "message" argument of dialog 0 with this title, as AndroidHost.message returns
        // it.
        return AndroidHost.message(screen, 0, title).getArguments().getString("message");
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void until(String what, BooleanSupplier condition) throws InterruptedException {
        // Fails with the label when the condition doesn't hold within the 20000 limit.
        assertTrue(what, AndroidHost.waitFor(condition, 20000));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickedStreetAndHeightReachTheOrderScreen() throws Exception {
        Act_solicitar screen = open(login()).get();
        AutoCompleteTextView street = screen.findViewById(et_Calle);
        assertEquals("AV. CORRIENTES", search(street, "corr").getItem(0).getTitleOrEmpty());
        // Fields after the text: no street code, because this is not a corner search, then
        // selected locality 1.
        assertEquals("S,\"corr\",,1", sent("S"));
        tapSuggestion(street, 0);
        // A street picked from the list locks its field.
        assertFalse(street.isEnabled());
        type(screen, et_Altura, "1234");
        screen.findViewById(btn_sol_Siguiente).performClick();
        Intent next = AndroidHost.waitForScreen(Act_solicitar2.class);
        assertEquals("V,\"AV. CORRIENTES 1234\",101,1234,,\"\",1,fA==,\"\"", sent("V"));
        assertFalse(Robolectric.buildActivity(Act_solicitar2.class, next).setup().get().isFinishing());
        // The picked street's code 101 and the typed height are kept on CliSrv along with the text
        // that was sent.
        assertEquals("AV. CORRIENTES 1234|101|1234|-2076222", CliSrv.addrText + "|" + CliSrv.addrCode + "|"
                + CliSrv.addrAlt + "|" + CliSrv.addrLat);
    }

    @Test
    public void formChecksAndTheSingleField() throws Exception {
        Act_princ main = login();
        ActivityController<Act_solicitar> form = open(main);
        Act_solicitar screen = form.get();
        send(screen, "AV. CORRIENTES", "1234");
        // With rsca on, a typed street that was not picked from the list is refused on the field
        // itself.
        assertTrue(String.valueOf(((TextView) screen.findViewById(et_Calle)).getError()).contains("eligiéndola de la lista"));
        CliSrv.rscaEnabled = false; // the login settings' "rsca":0
        send(screen, "AV. CORRIENTES", "12a");
        AndroidHost.message(screen, 0, "La altura no es válida");
        send(screen, "", "");
        AndroidHost.message(screen, 0, "Te faltó indicarnos la calle");
        // None of the refused forms sent a V request, so sent returns its empty default.
        assertEquals("", sent("V"));
        // The first form is torn down before the single-field variant is opened.
        form.pause().stop().destroy();

        CliSrv.calleSEnabled = true; // the login settings' "calle_s":1
        Act_solicitar simple = open(main).get();
        simple.findViewById(btn_sol_Siguiente).performClick();
        AndroidHost.message(simple, 0, "Te faltó indicarnos la dirección");
        type(simple, et_Calle_simple, "Esmeralda 300");
        simple.findViewById(btn_sol_Siguiente).performClick();
        AndroidHost.waitForScreen(Act_solicitar2.class);
        // A single free-text address is sent with "-" in place of the height and the corner.
        assertEquals("V,\"Esmeralda 300\",,-,,\"-\",1,fA==,\"\"", sent("V"));
    }

    @Test
    public void everyReplyOfTheServer() throws Exception {
        Act_princ main = login();
        CliSrv.rscaEnabled = false;
        Act_solicitar screen = open(main).get();
        send(screen, "rivadavia", "100");
        Intent problem = AndroidHost.waitForScreen(Act_problema_solicitar.class);
        // A street the server doesn't know closes the address screen and opens the problem screen
        // with the reason.
        assertTrue(screen.isFinishing());
        assertEquals("No encontramos la calle RIVADAVIA en nuestro registro.", text(Robolectric
                .buildActivity(Act_problema_solicitar.class, problem).setup().get().findViewById(txt_Motivo)));

        screen = open(main).get();
        send(screen, "autopista 25 de mayo", "300");
        // A refused address stays on the same screen, with a dialog titled by the kind of refusal.
        assertEquals("No tomamos pedidos sobre autopistas.", text(screen, "Solicitud cancelada por el sistema"));
        send(screen, "av. corrientes", "");
        assertEquals("Indicanos la altura o la esquina de AV. CORRIENTES.", text(screen, "Problema con tu solicitud"));
        send(screen, "corrientes", "1234");
        // An ambiguous address switches the screen to a list of the server's interpretations.
        until("interpretations", () -> Act_solicitar.interpretationMode);
        assertTrue(text(screen.findViewById(txt_Seleccione_Direccion)).contains("\"corrientes 1234\""));
        ListView list = screen.findViewById(lv_direcciones);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("AV. CORRIENTES 1234 (CENTRO)", text(list.getAdapter().getView(0, null, list).findViewById(col_h_direccion)));
        tapRow(list, 0);
        AndroidHost.waitForScreen(Act_solicitar2.class);
        // Tapping an interpretation sends that row's text with its code and height.
        assertEquals("V,\"AV. CORRIENTES 1234 (CENTRO)\",101,1234,,,1,\"\"", sent("V"));
    }

    @Test
    public void localitySearchAndPicksThatSend() throws Exception {
        Act_princ main = login();
        ActivityController<Act_solicitar> form = open(main);
        Act_solicitar screen = form.get();
        assertEquals(1, CliSrv.selectedLocalidad);
        SmartMaterialSpinner localities = screen.findViewById(sp_localidad);
        localities.setSelection(1);
        idle();
        // The spinner's index is one less than selectedLocalidad: index 1 gives 2, and searches
        // then carry 2 as the last field.
        assertEquals(2, CliSrv.selectedLocalidad);
        AutoCompleteTextView street = screen.findViewById(et_Calle);
        AddressAdapter streets = search(street, "san");
        assertEquals("S,\"san\",,2", sent("S"));
        assertEquals("1 105", streets.getCount() + " " + streets.getItem(0).getCode());
        assertEquals("SAN MARTIN", text(streets.getView(0, null, null).findViewById(countryName)));
        localities.setSelection(0);
        idle();
        search(street, "hosp");
        // A place from the list needs no height, so the pick itself sends V.
        tapSuggestion(street, 0); // a place: sent at once
        AndroidHost.waitForScreen(Act_solicitar2.class);
        assertEquals("V,\"HOSPITAL ITALIANO\",106,,,,1,\"\"", sent("V"));
        form.pause().stop().destroy();

        screen = open(main).get();
        street = screen.findViewById(et_Calle);
        search(street, "corr");
        tapSuggestion(street, 0);
        AutoCompleteTextView corner = screen.findViewById(et_Esquina);
        assertEquals("ESMERALDA", search(corner, "e").getItem(0).getTitleOrEmpty());
        // With the street picked, the corner search carries its code 101 in the middle field.
        assertEquals("S,\"e\",101,1", sent("S"));
        tapSuggestion(corner, 0); // the street is known: sent at once
        AndroidHost.waitForScreen(Act_solicitar2.class);
        assertEquals("V,\"AV. CORRIENTES\",101,,103,\"ESMERALDA\",1,fA==,\"\"", sent("V"));
    }

    @Test
    public void historyStoredUsedAndDeleted() throws Exception {
        Act_princ main = login();
        CliSrv.rscaEnabled = false;
        ActivityController<Act_solicitar> first = open(main);
        send(first.get(), "esmeralda", "300");
        Intent next = AndroidHost.waitForScreen(Act_solicitar2.class);
        first.pause().stop();
        Act_solicitar2 order = Robolectric.buildActivity(Act_solicitar2.class, next).setup().get();
        ((CheckBox) order.findViewById(ck_Recordar)).setChecked(true);
        CliSrv.datosStatus = 1; // the order accepted, as the RD,D OK reply sets it (the order job)
        // Waits for the screen that datosStatus 1 leads to, so the history is written before the
        // next address screen opens.
        AndroidHost.waitForScreen(Act_solicitar3.class);
        DispatchServer.Order held = new DispatchServer.Order(5001, "1001"); // the order made, still current
        held.code = "103";
        held.height = "300";
        AndroidHost.server.orderList.add(held);

        Act_solicitar screen = open(main).get();
        ListView list = screen.findViewById(lv_direcciones);
        // Row 0 is the stored address; tapping it sends it again without any typing.
        tapRow(list, 0);
        Intent again = AndroidHost.waitForScreen(Act_solicitar2.class);
        assertEquals("V,\"ESMERALDA 300\",103,300,,,1,\"\"", sent("V"));
        // The server already holds a current order for this code and height, so the order screen
        // warns with dialog 1.
        assertTrue(AndroidHost.message(Robolectric.buildActivity(Act_solicitar2.class, again).setup().get(), 1, "Atención")
                .getArguments().getString("message").startsWith("Ya hiciste un pedido para \"ESMERALDA 300\"."));

        // The list's rows must be laid out before getChildAt can return them.
        idle();
        list.getChildAt(0).findViewById(iv_usuario_eliminar).performClick();
        MessageDialog question = AndroidHost.message(screen, 1, "¿Quitar \"ESMERALDA 300\" del historial?");
        // Still stored while the question is open; only the positive answer removes it.
        assertEquals(1, CliSrv.history.size());
        ((AlertDialog) question.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Reloading from storage shows that the removal was saved, not just taken off the screen
        // list.
        CliSrv.loadHistory(screen);
        assertEquals(0, CliSrv.history.size());
        // With the history empty, its whole section is hidden.
        assertEquals(View.GONE, screen.findViewById(ll_direcciones).getVisibility());
    }

    @Test
    public void mapPositionIsSent() throws Exception {
        Act_princ main = login();
        // Location permission and an enabled GPS provider let the map screen take the simulated
        // fix.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = main.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Act_solicitar screen = open(main).get();
        ((MapView) screen.findViewById(map)).setUseDataConnection(false); // no tile downloads in tests
        screen.findViewById(btn_sol_mapa).performClick();
        until("map", () -> Act_solicitar.followLocation);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-34.6010);
        fix.setLongitude(-58.3780);
        fix.setAccuracy(5);
        shadowOf(locations).simulateLocation(fix);
        View confirm = screen.findViewById(btn_map_Siguiente);
        // The button reads "Confirmar" only after a fix has arrived.
        until("fix", () -> text(confirm).equals("Confirmar"));
        confirm.performClick();
        AndroidHost.waitForScreen(Act_solicitar2.class);
        String[] fields = sent("V").split(",");
        // A map pick sends empty address fields, with the position in the eighth field.
        assertTrue(sent("V"), sent("V").startsWith("V,\"\",,,,\"\",1,"));
        // The position field decodes to two whole numbers split by "|".
        String[] position = new String(Base64.decode(fields[7], Base64.DEFAULT)).split("\\|");
        // Each coordinate is degrees times 60000: -34.6010 gives -2076060. The tolerance of 60
        // allows for rounding.
        assertEquals(-34.6010 * 60000, Long.parseLong(position[0]), 60);
        assertEquals(-58.3780 * 60000, Long.parseLong(position[1]), 60);
        // After a map pick, addrCode is 65534 and addrLat holds the same first number that was
        // sent.
        assertEquals("65534 " + position[0], CliSrv.addrCode + " " + CliSrv.addrLat);
    }
}
