/*
 * Drives the order flow end to end under Robolectric. Each test starts the local dispatch server
 * through AndroidHost, goes from the main screen through the address screen to Act_solicitar2, and
 * works its widgets as a user would. It then checks both what the screens show and what the server
 * holds. Server replies arrive asynchronously, so the helpers act on a view and then either wait
 * up to 30 s or idle the main looper. CliSrv fields are static and outlive each test, which is why
 * tearDown puts them back. orderScreen must run first, and an estimate must be awaited before its
 * panel is read.
 */
package com.fensavel.gael_clientes;

import static com.mdku.sis.llamenosapp.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.chivorn.smartmaterialspinner.SmartMaterialSpinner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import dispatch.DispatchServer;

/** The order job: options, a destination with its estimate (QZ,PA, QZ,PC1) and the order sent (QD,D). */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
    @After
    public void tearDown() throws Exception {
        // Every field below is static in CliSrv and would otherwise carry into the next test.
        // appSettings is null when a test never got that far, hence the check.
        AndroidHost.reset();
        CliSrv.rscaEnabled = true;
        CliSrv.datosStatus = 0;
        CliSrv.addrRecentOrder = "";
        if (CliSrv.appSettings != null) CliSrv.appSettings.rmEnabled = false;
    }

    /** A known client starts the app, asks for a vehicle at a typed address and gets the order screen. */
    private static Act_solicitar2 orderScreen() throws Exception {
        AndroidHost.startServer();
        AndroidHost.mainScreen().findViewById(btn_solicitar).performClick();
        // waitForScreen yields the intent the click started. Robolectric does not launch started
        // activities itself, so building from that intent and calling setup is what runs the
        // screen's lifecycle.
        Act_solicitar address = Robolectric.buildActivity(Act_solicitar.class, AndroidHost.waitForScreen(Act_solicitar.class)).setup().get();
        CliSrv.rscaEnabled = false; // the login settings' "rsca":0: a typed street goes as it is
        type(address, et_Calle, "AV. CORRIENTES");
        type(address, et_Altura, "1234");
        // With street and number filled, pressing next leads to the order screen that the wait
        // below picks up.
        address.findViewById(btn_sol_Siguiente).performClick();
        // an earlier order screen's onPause clears the schedule's year; Robolectric leaves earlier tests' screens running
        Field year = Act_solicitar2.class.getDeclaredField("agendaYear");
        // Passing null as the target of setInt works only because agendaYear is static. Zeroing it
        // before setup gives the new screen an unset schedule year.
        year.setAccessible(true);
        year.setInt(null, 0);
        Act_solicitar2 screen = Robolectric.buildActivity(Act_solicitar2.class, AndroidHost.waitForScreen(Act_solicitar2.class)).setup().get();
        ((MapView) screen.findViewById(map)).setUseDataConnection(false); // no tile downloads in tests
        return screen;
    }

    /** Types into a street field, waits for the suggestions and taps the first, as the user does. */
    private static void pick(FragmentActivity screen, int id, String text) throws Exception {
        // Fills a destination field and taps its first suggestion, so the screen receives the same
        // item-click path a real tap produces.
        AutoCompleteTextView field = screen.findViewById(id);
        field.requestFocus();
        field.setText(text);
        AddressAdapter found = (AddressAdapter) field.getAdapter();
        // Only a first suggestion whose title holds the typed text in upper case ends the wait, so
        // a stale list from an earlier filter is not tapped. For example, "hosp" waits for a title
        // containing "HOSP".
        until(text, () -> found.getCount() > 0 && found.getItem(0).getTitleOrEmpty().contains(text.toUpperCase()));
        field.showDropDown();
        // mPopup is the widget's private ListPopupWindow. Reflection reaches its ListView so that
        // a real row view can be clicked.
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        ListView list = ((ListPopupWindow) popup.get(field)).getListView();
        // getView builds row 0 from the list's own adapter. Position 0 and id 0 then pick the
        // first suggestion through the widget's click listener.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    private static void estimate(FragmentActivity screen) throws InterruptedException {
        // An estimate counts as done only when its panel turns visible. A refused destination
        // leaves the panel gone, so this wait would fail after 30 s.
        until("estimate", () -> screen.findViewById(ll_datosPresupuesto).getVisibility() == View.VISIBLE);
    }

    private static void type(android.app.Activity screen, int field, String text) {
        ((TextView) screen.findViewById(field)).setText(text);
    }

    private static String text(FragmentActivity screen, int view) {
        return ((TextView) screen.findViewById(view)).getText().toString();
    }

    private static String said(FragmentActivity screen, int id, String title) throws InterruptedException {
        // Returns the body text kept under "message" in the arguments of the message dialog that
        // AndroidHost.message finds by id and title.
        return AndroidHost.message(screen, id, title).getArguments().getString("message");
    }

    private static void answer(android.app.Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void select(FragmentActivity screen, int spinner, int item) {
        ((SmartMaterialSpinner) screen.findViewById(spinner)).setSelection(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void until(String what, BooleanSupplier condition) throws InterruptedException {
        // All waits share a 30 s limit. The description names the wait in the failure message.
        assertTrue(what, AndroidHost.waitFor(condition, 30000));
    }

    @Test
    public void orderWithOptionsAndDestinationIsSentAndHeld() throws Exception {
        Act_solicitar2 screen = orderScreen();
        assertEquals("AV. CORRIENTES 1234", text(screen, txt_Direccion_a_enviar));
        // All seven option controls must be visible before any of them is used below.
        for (int on : new int[] {ck_ticketera, ck_baulgde, ck_silla, ck_cambio, ll_mascota, ll_tarjeta, ll_genero}) {
            assertEquals(View.VISIBLE, screen.findViewById(on).getVisibility());
        }
        assertEquals(View.GONE, screen.findViewById(ck_prio).getVisibility()); // "prio" is off by default
        pick(screen, et_CalleDestino, "hosp"); // a place: its estimate is asked at once
        estimate(screen);
        // The shown value is "$ " plus 1449, the same number the stored route later carries as
        // "v".
        assertEquals("$ 1449", text(screen, txt_ValorPresupuesto));
        assertEquals("Destino cargado: HOSPITAL ITALIANO", text(screen, txt_PreTituloDatosPresupuesto));
        assertTrue(text(screen, txt_AclaracionPresupuesto).startsWith("Viaje de unos 11 minutos."));
        screen.findViewById(ck_ticketera).performClick();
        screen.findViewById(ck_silla).performClick();
        type(screen, et_cambio, "500");
        select(screen, sp_mascota, 2);
        select(screen, sp_tarjeta, 1);
        select(screen, sp_genero, 2);
        type(screen, et_Mensaje, "Juan, en la puerta");
        // Ticking the schedule fills day and hour with defaults. They are read back so the sent
        // options can be checked without fixing a time.
        screen.findViewById(ck_agendar).performClick();
        String shown = text(screen, tv_Dia_Agenda) + " " + text(screen, tv_Hora_Agenda);
        screen.findViewById(btn_solicitarahora).performClick();
        // Sending leads to Act_solicitar3, whose text repeats the order number the server assigned
        // and the origin address.
        Act_solicitar3 done = Robolectric.buildActivity(Act_solicitar3.class, AndroidHost.waitForScreen(Act_solicitar3.class)).setup().get();
        assertEquals("Recibimos tu pedido N° 5001 para AV. CORRIENTES 1234. Te avisaremos cuando le asignemos un móvil.",
                ((TextView) done.findViewById(tv_textoPosVR)).getText().toString());

        DispatchServer.Order held = AndroidHost.server.orderList.get(0);
        // The server keeps the order it received, and the check joins its id, client, address,
        // position and state into one line.
        assertEquals("5001 1001 AV. CORRIENTES 1234 -2076222|-3502896 PENDING", held.id + " " + held.clientId + " "
                + held.address + " " + held.lat + "|" + held.lng + " " + held.state);
        // The options follow a fixed order, not the order of the actions: C=500 sits between TI
        // and S although ck_silla was ticked before the amount was typed. AG= with the shown day
        // and hour closes the string. The '|' here is only this assertion's join with the message.
        assertEquals("TI*C=500*S*MA=PP*TARJ=T*GEN=M*AG=" + shown + "*|Juan, en la puerta", held.options + "|" + held.message);
        // The route is JSON text. It is checked for the destination title and the estimate value
        // 1449 rather than parsed.
        assertTrue(held.route, held.route.contains("\"eadr\":\"HOSPITAL ITALIANO\"") && held.route.contains("\"v\":1449"));
        done.findViewById(btn_pedidos).performClick();
        AndroidHost.waitForScreen(Act_pedidos.class);
    }

    @Test
    public void scheduleRefusedDestinationThenStreetAndCornerRouteOnTheMap() throws Exception {
        Act_solicitar2 screen = orderScreen();
        screen.findViewById(ck_agendar).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(ll_ag).getVisibility());
        // The default hour is HH:MM with the last minute digit 0 or 5, so it always falls on a
        // five-minute step.
        assertTrue(text(screen, tv_Hora_Agenda).matches("\\d\\d:\\d[05]"));
        String day = text(screen, tv_Dia_Agenda);
        screen.findViewById(btnAgDia).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker picker = date.getDatePicker();
        // The picker opens on the shown day. DatePicker months count from zero, hence the +1 to
        // match the shown dd/MM/yyyy.
        assertEquals(day, String.format("%02d/%02d/%d", picker.getDayOfMonth(), picker.getMonth() + 1, picker.getYear()));
        // updateDate also takes a zero-based month, so 0 here is the first month.
        date.updateDate(2030, 0, 15);
        answer(date, DatePickerDialog.BUTTON_POSITIVE);
        screen.findViewById(btnAgHora).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 5);
        answer(time, TimePickerDialog.BUTTON_POSITIVE);
        // Both confirmed values come back zero-padded, day as dd/MM/yyyy and hour as HH:mm.
        assertEquals("15/01/2030 09:05", text(screen, tv_Dia_Agenda) + " " + text(screen, tv_Hora_Agenda));

        pick(screen, et_CalleDestino, "autop");
        type(screen, et_AlturaDestino, "300");
        // Calcular asks for an estimate for the typed street and number. The server refuses it,
        // and the reason is shown in message 0.
        screen.findViewById(btn_pres_Calcular).performClick();
        assertEquals("No tomamos pedidos sobre autopistas.", said(screen, 0, "Problema con el presupuesto"));
        // A refused estimate leaves the estimate panel hidden.
        assertEquals(View.GONE, screen.findViewById(ll_datosPresupuesto).getVisibility());

        screen.findViewById(btn_Limpiar2).performClick();
        // After a street is picked, a corner is picked in place of a number, and that ends in an
        // estimate.
        pick(screen, et_CalleDestino, "cord"); // a street: then its corner
        pick(screen, et_EsquinaDestino, "esm");
        estimate(screen);
        assertEquals("$ 292", text(screen, txt_ValorPresupuesto));
        assertEquals("Destino cargado: AV. CORDOBA Y ESMERALDA", text(screen, txt_PreTituloDatosPresupuesto));
        screen.findViewById(btn_Mapa).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(llShowMap).getVisibility());
        List<String> drawn = new ArrayList<>();
        // Only markers and polylines are collected, in overlay order. The expected list therefore
        // also fixes the drawing order: origin, destination, then the route.
        for (Overlay overlay : ((MapView) screen.findViewById(map)).getOverlays()) {
            if (overlay instanceof Marker) drawn.add(((Marker) overlay).getTitle());
            if (overlay instanceof Polyline) drawn.add(((Polyline) overlay).getActualPoints().toString());
        }
        // The route has three points. It starts at the origin, runs along the origin's latitude to
        // longitude -58.385 (west), then along that longitude to latitude -34.599 (north) at the
        // destination.
        assertEquals("[Origen: AV. CORRIENTES 1234, Destino: AV. CORDOBA Y ESMERALDA, "
                + "[-34.6037,-58.3816,0.0, -34.6037,-58.385,0.0, -34.599,-58.385,0.0]]", drawn.toString());
    }

    @Test
    public void requiredFieldsRefusedOrderAndDuplicateQuestions() throws Exception {
        Act_solicitar2 screen = orderScreen();
        // Focus is moved to the message field first, so the check below proves that the
        // missing-destination path moved focus to the destination street.
        screen.findViewById(et_Mensaje).requestFocus();
        screen.findViewById(btn_solicitarahora).performClick();
        // The missing-destination dialog is found by its id and title and confirmed. Confirming it
        // is what hands focus to et_CalleDestino.
        answer(AndroidHost.message(screen, 9998, "Te faltó indicarnos el destino").getDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.findViewById(et_CalleDestino).hasFocus());

        pick(screen, et_CalleDestino, "hosp");
        estimate(screen);
        screen.findViewById(ck_cambio).performClick();
        screen.findViewById(btn_solicitarahora).performClick();
        // Ticking change with no amount is refused. Only the dialog's presence matters here.
        said(screen, 0, "Especificá el valor del cambio");
        type(screen, et_cambio, "1000,50"); // a decimal comma
        screen.findViewById(btn_solicitarahora).performClick();
        // A decimal comma is not taken as a number, and focus returns to the amount field.
        assertTrue(said(screen, 0, "Especificá el valor del cambio").startsWith("El importe a cambiar tiene que ser un número"));
        assertTrue(screen.findViewById(et_cambio).hasFocus());
        type(screen, et_cambio, "1000");
        CliSrv.appSettings.rmEnabled = true; // the address reply's settings "rm":1: a message is required
        screen.findViewById(btn_solicitarahora).performClick();
        assertTrue(said(screen, 0, "Falta especificar el mensaje").startsWith("Necesitamos que nos indiques adonde estás."));
        type(screen, et_Mensaje, "Juan");
        // Three orders for client 1001 are held before sending, so the server refuses this one
        // with its limit text.
        for (int id = 1; id <= 3; id++) AndroidHost.server.orderList.add(new DispatchServer.Order(id, "1001"));
        screen.findViewById(btn_solicitarahora).performClick();
        assertEquals("Ya tenés 3 pedidos en curso. Cancelá alguno o esperá a que termine para pedir otro móvil.",
                said(screen, 0, "No se pudo enviar tu pedido"));
        // After the refusal the options panel comes back, so the user can try again.
        until("options again", () -> screen.findViewById(ll_opciones).getVisibility() == View.VISIBLE);
        // The refused order is never added, so the list still holds only the three added above.
        assertEquals(3, AndroidHost.server.orderList.size());

        CliSrv.addrRecentOrder = "2"; // the address reply's "already ordered for this address"
        // A fresh order screen checks addrRecentOrder at start and asks about the earlier order
        // before anything else.
        Act_solicitar2 again = Robolectric.buildActivity(Act_solicitar2.class).setup().get();
        assertTrue(said(again, 1, "Atención").startsWith("Ya hiciste un pedido para \"AV. CORRIENTES 1234\"."));
        // Declining the first question brings a second one. Accepting that opens Act_pedidos and
        // finishes this screen.
        answer(AndroidHost.message(again, 1, "Atención").getDialog(), AlertDialog.BUTTON_NEGATIVE);
        answer(AndroidHost.message(again, 2, "¿Querés consultar ahora tus pedidos actuales?").getDialog(), AlertDialog.BUTTON_POSITIVE);
        AndroidHost.waitForScreen(Act_pedidos.class);
        assertTrue(again.isFinishing());
    }
}
