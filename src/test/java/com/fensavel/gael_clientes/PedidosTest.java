/*
 * Tests the current-orders list, cancelling, and the map that follows an assigned vehicle, by
 * driving Act_pedidos and Act_pedidos2 against the local dispatch server. held puts orders
 * straight into the server's orderList, and server text commands assign vehicles. The screens
 * learn of changes by polling, which the 30 s waits cover. Whether any order is in progress is
 * read from the service's foreground notification title. tearDown clears the static CliSrv order
 * cache, statuses, times and current id, so one test's orders and timers do not reach the next.
 */
package com.fensavel.gael_clientes;

import static com.mdku.sis.llamenosapp.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import dispatch.DispatchServer;

/** The current orders: the list (QP,R), a cancel (QP,C), the vehicle on the map (QP,DP) and the driver's photo (QP,F). */
@RunWith(RobolectricTestRunner.class)
public class PedidosTest {
    @After
    public void tearDown() throws Exception {
        AndroidHost.reset();
        // CliSrv keeps orders, statuses and poll times in static fields. Each is put back so the
        // next test starts with an empty cache and zeroed times.
        CliSrv.pedidos = new ArrayList<>();
        CliSrv.cancelStatus = 0;
        CliSrv.dpStatus = 0;
        CliSrv.lastDpTime = 0;
        CliSrv.currentPedidoId = "";
        CliSrv.mapLoadTime = 0;
        CliSrv.chatEnabled = true;
    }

    /** The stand-in holds an order of the known client 1001 at AV. CORRIENTES 1234 (a position unless noted). */
    private static DispatchServer.Order held(int id, boolean located) {
        // The same object goes into the server's list and back to the test. The test can change
        // its state later and the server sees it, and the server's own changes can be read from
        // it.
        DispatchServer.Order order = new DispatchServer.Order(id, "1001");
        order.address = "AV. CORRIENTES 1234";
        // Empty lat and lng give an order with no position.
        order.lat = located ? "-2076222" : "";
        order.lng = located ? "-3502896" : "";
        AndroidHost.server.orderList.add(order);
        return order;
    }

    /** The known client starts the app and opens the current orders from the main screen, which lists them. */
    private static ActivityController<Act_pedidos> ordersScreen() throws Exception {
        AndroidHost.mainScreen().findViewById(btn_pedidos).performClick();
        // getNextStartedActivity takes the intent the button started, and setup runs the list
        // screen's lifecycle from it.
        ActivityController<Act_pedidos> opened = Robolectric.buildActivity(Act_pedidos.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        Act_pedidos screen = opened.get();
        // The list counts as loaded only when its layout shows and at least one row exists. An
        // empty reply shows layout_lista_vacia instead.
        until("list", () -> screen.findViewById(layout_lista).getVisibility() == View.VISIBLE
                && ((ListView) screen.findViewById(lv_dir_pedidos)).getChildCount() > 0);
        return opened;
    }

    private static ViewGroup row(Act_pedidos screen, int position) {
        // getChildAt counts only the rows drawn on screen, so positions match list items only
        // while all rows fit.
        return (ViewGroup) ((ListView) screen.findViewById(lv_dir_pedidos)).getChildAt(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String said(FragmentActivity screen, int id, String title) throws InterruptedException {
        return AndroidHost.message(screen, id, title).getArguments().getString("message");
    }

    private static void answer(FragmentActivity screen, int id, int button) throws InterruptedException {
        // The dialog fragment is found by the tag "msg_id_" plus its id, for example "msg_id_1"
        // for the cancel question. The button click is followed by an idle so its handler runs.
        until("dialog " + id, () -> screen.getSupportFragmentManager().findFragmentByTag("msg_id_" + id) != null);
        MessageDialog dialog = (MessageDialog) screen.getSupportFragmentManager().findFragmentByTag("msg_id_" + id);
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void until(String what, BooleanSupplier condition) throws InterruptedException {
        assertTrue(what, AndroidHost.waitFor(condition, 30000));
    }

    private static String ongoing() {
        // Returns the title of the service's last foreground notification, or null when the shadow
        // has none. The tests read null as no order in progress.
        android.app.Notification shown = shadowOf(AndroidHost.service()).getLastForegroundNotification();
        return shown == null ? null : shown.extras.getString(android.app.Notification.EXTRA_TITLE);
    }

    @Test
    public void orderIsListedCancelledAndGone() throws Exception {
        AndroidHost.startServer();
        DispatchServer.Order order = held(5001, true);
        Act_pedidos screen = ordersScreen().get();
        assertEquals("AV. CORRIENTES 1234", text(row(screen, 0), col_p_direccion));
        // A pending order with no vehicle yet shows this two-line text in the vehicle column.
        assertEquals("Despachando pedido\nrecientemente", text(row(screen, 0), col_p_movil));
        until("ongoing notice", () -> "Tenés pedidos vigentes".equals(ongoing()));

        row(screen, 0).getChildAt(2).performClick(); // the row's cancel icon
        assertTrue(said(screen, 1, "¿Cancelar tu pedido a AV. CORRIENTES 1234?").startsWith("¿Querés realmente cancelar"));
        answer(screen, 1, AlertDialog.BUTTON_POSITIVE);
        // Only the confirmation's presence is needed. The server has already marked the shared
        // order, as the next line shows.
        said(screen, 0, "Pedido cancelado");
        assertEquals("CANCELLED", order.state);
        // Once the cancelled order is gone, the list switches to its empty layout and the ongoing
        // notice is removed.
        until("empty list", () -> screen.findViewById(layout_lista_vacia).getVisibility() == View.VISIBLE);
        until("no ongoing notice", () -> ongoing() == null);
    }

    @Test
    public void cancelRefusedAndOrdersThatCannotBeFollowed() throws Exception {
        AndroidHost.startServer();
        DispatchServer.Order ended = held(5001, true);
        held(5002, false);
        // The command gives order 5002 vehicle 27, while 5001 stays pending with no vehicle.
        AndroidHost.server.command("assign 1001 5002 27 AV. CORRIENTES 1234");
        Act_pedidos screen = ordersScreen().get();
        ListView list = screen.findViewById(lv_dir_pedidos);
        // Row 0 is 5001, which has no vehicle, so tapping it explains that the map has nothing to
        // show yet.
        list.performItemClick(row(screen, 0), 0, 0); // no vehicle yet
        assertTrue(said(screen, 0, "Tu pedido aún no fue cubierto").endsWith("podrás verlo en el mapa."));
        // The row's first child gets the same refusal, this time worded for chat.
        row(screen, 0).getChildAt(0).performClick();
        assertTrue(said(screen, 0, "Tu pedido aún no fue cubierto").endsWith("iniciar un chat con el conductor."));
        assertEquals("Móvil 27\n(CHEVROLET PRISMA GRIS)\nrecientemente", text(row(screen, 1), col_p_movil));
        list.performItemClick(row(screen, 1), 1, 1); // a vehicle with no position
        said(screen, 0, "No hay datos de ubicación actual del móvil");

        CliSrv.chatEnabled = false; // the login settings' "chat":0: no chat icon, and the menu's chat says so
        // Item 1 of the row's context menu is the chat entry, which with chat off shows only a
        // notice.
        list.showContextMenuForChild(row(screen, 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        said(screen, 0, "Chat no disponible");

        ended.state = "FINISHED"; // the trip ends before the cancel reaches the company
        row(screen, 0).getChildAt(2).performClick();
        answer(screen, 1, AlertDialog.BUTTON_POSITIVE);
        // The server refuses the cancel because the shared order is already finished, and the
        // reason names the order number.
        assertEquals("Tu pedido N° 5001 ya terminó.", said(screen, 0, "¡No se pudo cancelar el pedido!"));
    }

    private static Marker marker(MapView map, String id) {
        // Returns null until the map has added a marker with that id, so callers wait on it.
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Marker && id.equals(((Marker) overlay).getId())) return (Marker) overlay;
        }
        return null;
    }

    private static String at(IGeoPoint point) {
        // Locale.ROOT keeps a dot as the decimal sign whatever the device locale is, and four
        // decimals make positions compare as fixed strings.
        return String.format(java.util.Locale.ROOT, "%.4f,%.4f", point.getLatitude(), point.getLongitude());
    }

    @Test
    public void vehicleOnTheMapMovesAndTheDriversPhotoEnlarges() throws Exception {
        AndroidHost.startServer();
        DispatchServer.Order order = held(5001, true);
        AndroidHost.server.command("assign 1001 5001 12 AV. CORRIENTES 1234");
        ActivityController<Act_pedidos> opened = ordersScreen();
        Act_pedidos list = opened.get();
        assertEquals("Móvil 12\n(FIAT SIENA BLANCO)\nrecientemente", text(row(list, 0), col_p_movil));
        ((ListView) list.findViewById(lv_dir_pedidos)).performItemClick(row(list, 0), 0, 0);
        opened.pause(); // under the map
        // openNext starts the map screen that the tap on row 0 launched.
        Act_pedidos2 screen = AndroidHost.openNext();
        MapView map = screen.findViewById(com.mdku.sis.llamenosapp.R.id.map);
        map.setUseDataConnection(false); // no tile downloads in tests
        until("vehicle", () -> marker(map, "idmarkerMovil") != null);
        // The vehicle starts 0.01 degree north and 0.01 degree east of the passenger marker.
        assertEquals("-34.5937,-58.3716", at(marker(map, "idmarkerMovil").getPosition()));
        assertEquals("-34.6037,-58.3816", at(marker(map, "idmarkerPasajero").getPosition()));
        assertEquals("12 (FIAT SIENA BLANCO) CARLOS GÓMEZ", text(screen.getWindow().getDecorView(), txt_Datos_movil) + " " + text(screen.getWindow().getDecorView(), txt_Datos_chofer));
        until("photo", () -> screen.findViewById(ivFotoChofer).getVisibility() == View.VISIBLE);
        screen.findViewById(ivFotoChofer).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(llExpandImage).getVisibility());

        // Each later poll moves the vehicle 0.001 degree south and west, first to
        // -34.5947,-58.3726 and then to -34.5957,-58.3736.
        until("moved", () -> at(marker(map, "idmarkerMovil").getPosition()).equals("-34.5947,-58.3726"));
        assertEquals("-34.5947,-58.3726", at(map.getMapCenter())); // "Centrar móvil" is ticked
        screen.findViewById(ck_CentrarMovil).performClick();
        until("moved on", () -> at(marker(map, "idmarkerMovil").getPosition()).equals("-34.5957,-58.3736"));
        // With centring off, the map stays on the earlier position while the vehicle moves on.
        assertEquals("-34.5947,-58.3726", at(map.getMapCenter()));
        screen.findViewById(ck_CentrarMovil).performClick();
        // Ticking the box again recentres at once on the vehicle's latest position, without
        // waiting for the next move.
        assertEquals("-34.5957,-58.3736", at(map.getMapCenter()));

        order.state = "FINISHED"; // the trip ends on the map; the service's idle refresh (every 75 s) finds no orders
        // Zeroing lastRefreshTime lets requestPedidoRefresh run now instead of waiting out the
        // idle interval.
        CliSrv.lastRefreshTime = 0;
        CliSrv.requestPedidoRefresh();
        until("no orders", () -> ongoing() == null);
        // Two seconds of looper time let the map's pending polls run before the cache is counted.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(1, CliSrv.pedidos.size()); // the map's polls find the one entry they add for the order
    }
}
