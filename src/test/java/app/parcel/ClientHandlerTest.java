/*
 * Drives ClientHandler by calling handleMessage directly with Messages that carry a connection id
 * in arg1. The tests check that messages for an older id are dropped and that failures for the
 * current id reach the result callback.
 */
package app.parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.Message;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientHandlerTest {
    private final List<ConnectionResult> results = new ArrayList<>();
    /**
     * Results are collected in the list, suspension is ignored and local fallback is off.
     */
    private final ServiceClient client = new ServiceClient(results::add, cause -> { }, false);
    private final ClientHandler handler = new ClientHandler(client, Looper.getMainLooper());

    @Test
    public void messageForAnOlderConnectionIsDropped() {
        // The current id is 2, so messages whose arg1 is 1 belong to an older connection.
        client.connectionId.set(2);
        List<String> delivered = new ArrayList<>();
        ClientMessage old = new ClientMessage(client, () -> delivered.add("old"));
        handler.handleMessage(Message.obtain(handler, 2, 1, 0, old));
        handler.handleMessage(Message.obtain(handler, 3, 1, ConnectionResult.SIGN_IN_REQUIRED, null));
        assertTrue(delivered.isEmpty());
        // The stale message is not run and is also removed from the client's list.
        assertTrue(client.messages.isEmpty());
        assertTrue(results.isEmpty());
    }

    @Test
    public void failureIsReportedForTheCurrentConnection() {
        client.connectionId.set(2);
        handler.handleMessage(Message.obtain(handler, 3, 2, ConnectionResult.SIGN_IN_REQUIRED, null));
        // Puts the client in state 2, connecting, before message 5 arrives. That message is
        // expected to add INTERNAL_ERROR as the second result.
        ServiceClient.setState(client, 2, null);
        handler.handleMessage(Message.obtain(handler, 5, 2, 0, null));
        assertEquals(2, results.size());
        assertEquals(ConnectionResult.SIGN_IN_REQUIRED, results.get(0).getErrorCode());
        assertEquals(ConnectionResult.INTERNAL_ERROR, results.get(1).getErrorCode());
    }
}
