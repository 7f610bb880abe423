/*
 * Drives the rating screens end to end against a local DispatchServer. Each test records a
 * finished order for client 1001, opens Act_princ, goes through the Act_calif trip list to the
 * Act_calif2 form for the first trip, and checks both what the form shows and what the server
 * stored. One test sends a new rating and follows its two dialogs. The other restores a stored
 * rating, sees an empty one refused and a second send left unsaved, then draws the route the
 * server pushes. Both rely on AndroidHost to move the looper, and tearDown clears the static
 * CliSrv fields these screens fill.
 */
package com.fensavel.gael_clientes;

import static com.mdku.sis.llamenosapp.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.net.URLEncoder;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import dispatch.DispatchServer;

/** Rating past trips: the list (QC,L), a saved rating (QC,I), a rating sent (QC,C) and the trip's route (QZ,HIST). */
@RunWith(RobolectricTestRunner.class)
public class CalifTest {
    @After
    public void tearDown() throws Exception {
        // The rating fields below are not part of AndroidHost.reset, so they are set back here.
        // selectedRide gets a new empty RideRecord rather than null.
        AndroidHost.reset();
        CliSrv.califListStatus = 0;
        CliSrv.lastCalifRequest = 0;
        CliSrv.califInfo = "";
        CliSrv.califSending = false;
        CliSrv.histData = "";
        CliSrv.selectedRide = new CliSrv.RideRecord();
    }

    /** An order of the known client 1001 at AV. CORRIENTES 1234, sent with a destination; vehicle 12 takes it and the trip ends. */
    private static DispatchServer.Order finished(int id) {
        // The second argument ties the order to client 1001, the id mainScreen stores before
        // login.
        DispatchServer.Order order = new DispatchServer.Order(id, "1001");
        order.address = "AV. CORRIENTES 1234";
        order.lat = "-2076222";
        order.lng = "-3502896";
        // The route JSON holds start and end points with their addresses. The second test expects
        // FLORIDA 100 as the destination marker.
        order.route = "{\"p\":{\"sllat\":-34.6037,\"sllng\":-58.3816,\"sadr\":\"AV. CORRIENTES 1234\",\"eadr\":\"FLORIDA 100\",\"ellat\":-34.607,\"ellng\":-58.374}}";
        AndroidHost.server.orderList.add(order);
        // assign gives the order to vehicle 12. finish must then answer with its exact
        // confirmation, so a failed setup stops here rather than showing up later as an empty trip
        // list.
        AndroidHost.server.command("assign 1001 " + id + " 12 AV. CORRIENTES 1234");
        assertEquals("order " + id + ": trip finished, vehicle 12", AndroidHost.server.command("finish " + id));
        return order;
    }

    /** The known client starts the app, taps "Calificar" on the main screen, waits for the trips and taps the first. */
    private static Act_calif2 firstTrip(List<String> rows) throws Exception {
        // The button only records an Act_calif start intent, which the next statement builds.
        AndroidHost.mainScreen().findViewById(btn_calificar).performClick();
        ActivityController<Act_calif> opened = Robolectric.buildActivity(Act_calif.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        ListView list = opened.get().findViewById(lv_calif);
        // Rows in the adapter are not enough on their own; the list layout must also be visible
        // before a row is tapped.
        until("trips", () -> list.getAdapter().getCount() > 0 && opened.get().findViewById(layout_calif_lista).getVisibility() == View.VISIBLE);
        // Rows are copied as strings while the list is on screen, before the form covers it.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getItem(i).toString());
        // openNext runs inside the block, so the form is created and resumed before the lock on
        // the server is released.
        synchronized (AndroidHost.server) { // the stand-in answers QC,I once the form is open, as a device's network would
            // A null view still reaches the item listener, here for position 0, the first trip.
            list.performItemClick(null, 0, 0);
            opened.pause(); // under the form
            return AndroidHost.openNext();
        }
    }

    /**
     * Fails with ClassCastException if the id is not a TextView.
     */
    private static String text(FragmentActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String said(FragmentActivity screen, int id, String title) throws InterruptedException {
        // Returns the dialog's message argument, not the text drawn on screen.
        return AndroidHost.message(screen, id, title).getArguments().getString("message");
    }

    private static void answer(FragmentActivity screen, int id) throws InterruptedException {
        // The wait guarantees the fragment exists. The positive click is followed by idling so the
        // dialog's follow-up runs before the caller's next step.
        until("dialog " + id, () -> screen.getSupportFragmentManager().findFragmentByTag("msg_id_" + id) != null);
        MessageDialog dialog = (MessageDialog) screen.getSupportFragmentManager().findFragmentByTag("msg_id_" + id);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void until(String what, BooleanSupplier condition) throws InterruptedException {
        assertTrue(what, AndroidHost.waitFor(condition, 30000));
    }

    private static String msg(String text) throws Exception {
        // Builds MSG as the form sends it: getBytes uses the default charset, Base64 has no line
        // breaks, and URL encoding turns '+', '/' and '=' into %2B, %2F and %3D.
        return URLEncoder.encode(Base64.encodeToString(text.getBytes(), Base64.NO_WRAP), "UTF-8");
    }

    @Test
    public void tripIsListedRatedAndRecorded() throws Exception {
        AndroidHost.startServer();
        finished(5001);
        List<String> rows = new ArrayList<>();
        Act_calif2 form = firstTrip(rows);
        // The vehicle and driver text in the row come from the server's data for vehicle 12; the
        // test sets none of it.
        assertTrue(rows.get(0), rows.get(0).endsWith("\nAV. CORRIENTES 1234\nMóvil 12 (FIAT SIENA BLANCO) - CARLOS GÓMEZ"));
        assertEquals("AV. CORRIENTES 1234", text(form, txt_Datos_Direccion_Calif));
        // finish stamps the trip while the test runs, so its date must lie within one minute of
        // the wall clock.
        assertTrue(Math.abs(CliSrv.selectedRide.fecha - System.currentTimeMillis()) < 60000); // finished just now
        assertEquals("12 (FIAT SIENA BLANCO) CARLOS GÓMEZ", text(form, txt_Datos_Movil_Calif) + " " + text(form, txt_Datos_Chofer_Calif));

        ((RatingBar) form.findViewById(barCalifMovil)).setRating(4);
        ((RatingBar) form.findViewById(barCalifChof)).setRating(2);
        // Ratings 4 and 2 show as Buena and Mala.
        assertEquals("Buena Mala", text(form, txtCalifActMovil) + " " + text(form, txtCalifActChof));
        // With the driver at 2 the exceptions box shows, but only the driver checkbox is offered;
        // the vehicle box stays hidden at 4.
        assertEquals(View.VISIBLE, form.findViewById(ll_excepciones).getVisibility());
        assertEquals(View.GONE, form.findViewById(ck_NoMovil).getVisibility());
        form.findViewById(ck_NoChofer).performClick();
        ((EditText) form.findViewById(editComentCalif)).setText("Llegó tarde");
        form.findViewById(ck_contacten).performClick();
        form.findViewById(btnEnviarCalif).performClick();
        // Dialog 2 must be confirmed before the rating goes out; dialog 1 then carries the thanks.
        answer(form, 2);
        assertTrue(said(form, 1, "Muchas gracias").endsWith("para recabar mayor información sobre tu calificación."));
        // RM and RC carry the vehicle and driver ratings 4 and 2, CON=1 the ticked contact box,
        // and BR=2 the ticked driver box.
        assertEquals("V=5001&M=12&MSG=" + msg("Llegó tarde") + "&RM=4&RC=2&CON=1&BR=2", AndroidHost.server.ratings.get("5001"));
        answer(form, 1);
        // Confirming the thanks closes the form.
        assertTrue(form.isFinishing());
    }

    @Test
    public void emptyRatingRestoredRatingRefusedAndTheRoute() throws Exception {
        AndroidHost.startServer();
        finished(5001);
        // The form reads BR=1 back as the ticked vehicle box and CON=1 as the ticked contact box.
        String saved = "V=5001&M=12&MSG=" + msg("Muy amable") + "&RM=1&RC=5&CON=1&BR=1";
        AndroidHost.server.ratings.put("5001", saved);
        List<String> rows = new ArrayList<>();
        Act_calif2 form = firstTrip(rows);
        // A stored rating makes the list show Ya calificado on that row in place of the vehicle
        // line.
        assertTrue(rows.get(0), rows.get(0).endsWith("\nYa calificado"));
        RatingBar movil = form.findViewById(barCalifMovil), chofer = form.findViewById(barCalifChof);
        EditText comment = form.findViewById(editComentCalif);
        // The stored rating reaches the form after it opens, so the test waits for the comment
        // before reading the bars.
        until("restored", () -> comment.getText().toString().equals("Muy amable"));
        assertEquals("1.0 5.0", movil.getRating() + " " + chofer.getRating());
        assertTrue(((CheckBox) form.findViewById(ck_contacten)).isChecked());
        assertTrue(((CheckBox) form.findViewById(ck_NoMovil)).isChecked());

        movil.setRating(0);
        chofer.setRating(0);
        // With both bars at 0 and a blank comment, the form refuses with dialog 0 and sends
        // nothing.
        comment.setText(" ");
        form.findViewById(btnEnviarCalif).performClick();
        assertTrue(said(form, 0, "Atención").startsWith("Para enviar la calificación, escribí un mensaje"));

        // One rating is enough for the send to go out. The server keeps the earlier rating, so the
        // form reports failure, enables the button again, and the stored query stays the same.
        chofer.setRating(3);
        form.findViewById(btnEnviarCalif).performClick();
        answer(form, 2);
        assertTrue(said(form, 0, "Problema").startsWith("No se pudo guardar tu calificación."));
        assertTrue(form.findViewById(btnEnviarCalif).isEnabled());
        assertEquals(saved, AndroidHost.server.ratings.get("5001"));

        // The history map button stays hidden until the server pushes the trip's route.
        assertEquals(View.GONE, form.findViewById(btnMapaHist).getVisibility());
        // The server reports one open connection, the app's, as the receiver.
        assertEquals("trip 5001: route sent to 1 connection(s)", AndroidHost.server.command("route 5001"));
        until("route", () -> form.findViewById(btnMapaHist).getVisibility() == View.VISIBLE);
        MapView map = form.findViewById(mapC2);
        map.setUseDataConnection(false); // no tile downloads in tests
        shadowOf(Looper.getMainLooper()).idle();
        form.findViewById(btnMapaHist).performClick();
        assertEquals(View.VISIBLE, form.findViewById(llShowMapC2).getVisibility());
        List<String> drawn = new ArrayList<>();
        // Only polylines and markers are collected, in overlay order; other overlays are skipped.
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Polyline) drawn.add(((Polyline) overlay).getActualPoints().size() + " points");
            if (overlay instanceof Marker) drawn.add(((Marker) overlay).getTitle());
        }
        // Three route points, then the start and end markers titled with the addresses from the
        // route JSON.
        assertEquals("[3 points, Origen: AV. CORRIENTES 1234, Destino: FLORIDA 100]", drawn.toString());
        // Showing the map does not close the form.
        assertFalse(form.isFinishing());
    }
}
