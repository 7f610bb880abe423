/*
 * Tests of the driver chat. Each test gives client 1001 order 5001 held by vehicle 12 on a local
 * DispatchServer, opens the current-orders list from the main screen and taps that row's chat
 * icon. Outgoing messages, typed or sent from the map's confirm button, are checked in the
 * server's chats map. Incoming ones, made with the chat and chatpos server commands, are checked
 * in the list rows, in the notification with id 1004 and in the stored history. The location tests
 * feed Robolectric's LocationManager shadow plain locations or an NMEA sentence. tearDown clears
 * the order list and open-chat value kept in static CliSrv fields.
 */
package com.fensavel.gael_clientes;

import static com.mdku.sis.llamenosapp.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.mdku.sis.llamenosapp.R;

import dispatch.DispatchServer;

/** Chat with the driver of an order (QZ,MSGVR both ways), opened from the current orders. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    @After
    public void tearDown() throws Exception {
        AndroidHost.reset();
        // Both fields are static and filled by these screens, so they are set back here along with
        // AndroidHost.reset.
        CliSrv.pedidos = new ArrayList<>();
        CliSrv.openChatVr = "";
    }

    /** Client 1001 holds order 5001 with vehicle 12, opens the current orders from the main screen and the row's chat. */
    private static ActivityController<Act_pedidos> orders(DispatchServer.Order[] held) throws Exception {
        // Starts the server itself, so callers must not call startServer again.
        AndroidHost.startServer();
        // held hands the order back so a test can later change its state on the server side.
        held[0] = new DispatchServer.Order(5001, "1001");
        held[0].lat = "-2076222";
        held[0].lng = "-3502896";
        AndroidHost.server.orderList.add(held[0]);
        // Vehicle 12 is assigned before the main screen opens, so the list shows the order as
        // held.
        AndroidHost.server.command("assign 1001 5001 12 AV. CORRIENTES 1234");
        AndroidHost.mainScreen().findViewById(btn_pedidos).performClick();
        ActivityController<Act_pedidos> list = next();
        // getChildCount counts laid-out row views, not adapter items, so the wait ends only when
        // chat() has a row to click.
        until("list", () -> ((ListView) list.get().findViewById(lv_dir_pedidos)).getChildCount() > 0);
        return list;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> next() throws Exception {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // setup() creates, starts and resumes the screen. The unchecked cast fails only at the
        // caller's assignment.
        return (ActivityController<T>) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
    }

    private static ActivityController<Act_chat> chat(ActivityController<Act_pedidos> list) throws Exception {
        ((ListView) list.get().findViewById(lv_dir_pedidos)).getChildAt(0).findViewById(col_iv_chat).performClick();
        // Paused as Android would when the chat covers it, and kept so a test can resume it later.
        list.pause();
        return next();
    }

    private static void until(String what, BooleanSupplier condition) throws InterruptedException {
        assertTrue(what, AndroidHost.waitFor(condition, 30000));
    }

    private static View row(Act_chat chat, int position) {
        ListView messages = chat.findViewById(messages_view);
        // Callers pass adapter positions; getChildAt needs them relative to the first visible row
        // and yields null for a row not laid out.
        return messages.getChildAt(position - messages.getFirstVisiblePosition());
    }

    private static String text(View view, int id) {
        // null for a missing row lets the waits keep polling instead of throwing.
        return view == null ? null : ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int icon(View view, int id) {
        // Compares the resource id the drawable was made from, e.g. R.drawable.chatok once
        // delivery is confirmed.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void send(Act_chat chat, String message) {
        ((TextView) chat.findViewById(editText)).setText(message);
        chat.findViewById(ibChatSend).performClick();
    }

    private static Notification notified() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // null means no notification is posted under id 1004.
        return shadowOf(manager).getNotification(1004);
    }

    @Test
    public void sentMessageIsDelivered() throws Exception {
        DispatchServer.Order[] held = new DispatchServer.Order[1];
        Act_chat chat = chat(orders(held)).get();
        // The title names vehicle 12 from the assigned order.
        assertEquals("Chat con el conductor del móvil 12", text(chat.getWindow().getDecorView(), titulo_pantalla_chat));
        send(chat, "Estoy en la puerta");
        // Idling shows the sent row at once, before the server confirms it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Estoy en la puerta", text(row(chat, 0), message_body));
        // The icon changes to chatok only after the server's answer. The row is fetched again on
        // each pass because the list may rebuild its views.
        until("delivered", () -> row(chat, 0) != null && icon(row(chat, 0), img_status) == R.drawable.chatok);
        // The server keeps each client message under the order id with a client: prefix.
        assertEquals(List.of("client: Estoy en la puerta"), AndroidHost.server.chats.get("5001"));
    }

    @Test
    public void driverWritesToTheOpenChatOrNotifiesAndSendsAPosition() throws Exception {
        DispatchServer.Order[] held = new DispatchServer.Order[1];
        ActivityController<Act_pedidos> list = orders(held);
        ActivityController<Act_chat> opened = chat(list);
        Act_chat chat = opened.get();
        AndroidHost.server.command("chat 5001 Ya estoy llegando");
        until("driver's text", () -> "Ya estoy llegando".equals(text(row(chat, 0), message_body)));
        // While the chat is open a driver message only goes into the list; nothing is posted.
        assertNull(notified());
        AndroidHost.server.command("chatpos 5001 -34.6037 -58.3816");
        until("driver's position", () -> "\uD83D\uDCCD Ubicación del conductor".equals(text(row(chat, 1), message_body)));
        row(chat, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping a position row starts ACTION_VIEW with a geo: URI that repeats the coordinates
        // as its query.
        Intent maps = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertTrue(maps.getDataString(), maps.getDataString().startsWith("geo:-34.6037,-58.3816?q=-34.6037,-58.3816"));
        AndroidHost.server.command("chatpos 5001 -0.5 -58.3816"); // less than a degree from the equator
        until("second position", () -> row(chat, 2) != null);
        row(chat, 2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        maps = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The URI must keep both the minus sign and the leading zero of -0.5.
        assertTrue(maps.getDataString(), maps.getDataString().startsWith("geo:-0.5,-58.3816"));

        opened.pause().stop().destroy(); // back to the orders
        // With the chat destroyed, the same kind of message now posts a notification carrying its
        // text as EXTRA_TEXT.
        AndroidHost.server.command("chat 5001 Llegué");
        until("notification", () -> notified() != null);
        assertEquals("Llegué", notified().extras.getString(Notification.EXTRA_TEXT));
        list.resume();
        // Back on the list, the row's chat icon turns to chatvrp to mark the unread message.
        until("unread mark", () -> icon(((ListView) list.get().findViewById(lv_dir_pedidos)).getChildAt(0), col_iv_chat) == R.drawable.chatvrp);
        // The notification's PendingIntent is opened as a tap would open it; its saved intent
        // builds a new Act_chat.
        Intent tapped = shadowOf(notified().contentIntent).getSavedIntent();
        Act_chat again = Robolectric.buildActivity(Act_chat.class, tapped).setup().get();
        assertEquals("Chat con el conductor del móvil 12", text(again.getWindow().getDecorView(), titulo_pantalla_chat));
        ListView messages = again.findViewById(messages_view);
        // Index 3 follows the text and two positions received while the chat was open.
        assertEquals("TLlegué", ((ClientRecord) messages.getAdapter().getItem(3)).getText()); // the stored history
        // Opening the chat brings the pending count for order 5001 to 0.
        assertEquals(0, CliSrv.getPendingVr(again, "5001"));
    }

    @Test
    public void myPositionGoesToTheDriverAndAnEndedOrdersChatIsRefusedThenPruned() throws Exception {
        DispatchServer.Order[] held = new DispatchServer.Order[1];
        ActivityController<Act_pedidos> list = orders(held);
        // Permission and an enabled GPS provider must be in place before the chat opens its map.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<Act_chat> opened = chat(list);
        Act_chat chat = opened.get();
        chat.findViewById(ibLocation).performClick();
        // ibLocation opens the map panel; its confirm button waits for a position before it is
        // enabled.
        assertEquals(View.VISIBLE, chat.findViewById(ll_chat_map).getVisibility());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-34.6037);
        here.setLongitude(-58.3816);
        here.setAccuracy(10);
        // The location is sent again on every pass, so a listener registered after the first
        // simulateLocation call still receives it.
        until("fix", () -> {
            shadowOf(locations).simulateLocation(here);
            return chat.findViewById(btn_map_Confirmar).isEnabled();
        });
        chat.findViewById(btn_map_Confirmar).performClick();
        assertEquals(View.GONE, chat.findViewById(ll_chat_map).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\uD83D\uDCCD Mi ubicación", text(row(chat, 0), message_body));
        until("position sent", () -> AndroidHost.server.chats.containsKey("5001"));
        // The position goes out with the coordinates as given, -34.6037 and -58.3816.
        assertEquals(List.of("client: position -34.6037,-58.3816"), AndroidHost.server.chats.get("5001"));
        here.setLatitude(-0.5); // less than a degree from the equator
        shadowOf(locations).simulateLocation(here);
        chat.findViewById(ibLocation).performClick();
        until("second fix", () -> chat.findViewById(btn_map_Confirmar).isEnabled());
        // The second location was given before the pause, and none is given after it, so the
        // screen must regain a position by itself.
        opened.pause().resume(); // the app goes to the background and back with the map open
        until("fix after the return", () -> Act_chat.locationFixed);
        chat.findViewById(btn_map_Confirmar).performClick();
        until("second position sent", () -> AndroidHost.server.chats.get("5001").size() == 2);
        // -0.5 goes out as -0.5000: four decimals and the sign are kept.
        assertEquals("client: position -0.5000,-58.3816", AndroidHost.server.chats.get("5001").get(1));

        held[0].state = "FINISHED"; // the trip ended before the message reached the company
        // The row is still added, but the server refuses the message for the finished order, so
        // its icon becomes chaterr and its date gets the not-delivered suffix.
        send(chat, "¿Dónde estás?");
        until("not delivered", () -> row(chat, 2) != null && icon(row(chat, 2), img_status) == R.drawable.chaterr);
        assertTrue(text(row(chat, 2), message_date).endsWith(" (No entregado)"));
        CliSrv.lastRefreshTime = 0;
        CliSrv.requestPedidoRefresh(); // the order is no longer listed
        // Once the refreshed list lacks order 5001, its stored chat history is removed.
        until("pruned", () -> CliSrv.loadChatMessages(chat, "5001").isEmpty());
    }

    /** Opens the chat's map with location allowed, by the GPS or else by the network. */
    private static Act_chat map(boolean gps) throws Exception {
        // The order is not needed afterwards, so a throwaway array receives it.
        ActivityController<Act_pedidos> list = orders(new DispatchServer.Order[1]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Exactly one provider is on, so the position must come from the chosen one.
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, !gps);
        Act_chat chat = chat(list).get();
        chat.findViewById(ibLocation).performClick();
        return chat;
    }

    private static LocationManager locations() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void myPositionComesFromTheGpsSentences() throws Exception {
        Act_chat chat = map(true);
        until("fix", () -> {
            // An NMEA RMC sentence: 3436.222 S is 34 degrees 36.222 minutes, about -34.6037, and
            // 05822.896 W is about -58.3816, so the sent position must match the plain GPS test's.
            shadowOf(locations()).simulateNmeaMessage("$GPRMC,123519,A,3436.222,S,05822.896,W,0.0,0.0,230394,,*6A", 0);
            return chat.findViewById(btn_map_Confirmar).isEnabled();
        });
        chat.findViewById(btn_map_Confirmar).performClick();
        until("position sent", () -> AndroidHost.server.chats.containsKey("5001"));
        assertEquals(List.of("client: position -34.6037,-58.3816"), AndroidHost.server.chats.get("5001"));
    }

    @Test
    public void myPositionComesFromTheNetworkWhenGpsIsOff() throws Exception {
        Act_chat chat = map(false);
        until("fix", () -> {
            Location here = new Location(LocationManager.NETWORK_PROVIDER);
            here.setLatitude(-34.6037);
            here.setLongitude(-58.3816);
            here.setAccuracy(50);
            here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos()); // a new fix each time
            shadowOf(locations()).simulateLocation(here);
            // This test ends once the confirm button is enabled and sends nothing.
            return chat.findViewById(btn_map_Confirmar).isEnabled();
        });
    }
}
