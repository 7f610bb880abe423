/*
 * Handles connection messages for a ServiceClient on the given Looper, branching on message.what.
 * A message whose arg1 differs from the client's current connectionId is stale and is dropped, and
 * if it is of type 1, 2 or 7 its ClientMessage is first cancelled and unregistered. Types 3, 4 and
 * 5 report a ConnectionResult to resultCallback and onConnectionFailed. Type 6 reports a
 * suspension. Types 1, 2 and 7 deliver the ClientMessage held in obj.
 */
package app.parcel;

import android.app.PendingIntent;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import android.os.Handler;

final class ClientHandler extends Handler {
    final ServiceClient client;

    public ClientHandler(ServiceClient client, Looper looper) {
        super(looper);
        this.client = client;
    }

    /**
     * Cancels and unregisters the ClientMessage in obj without delivering it.
     */
    private static final void releaseMessage(Message message) {
        ClientMessage clientMessage = (ClientMessage) message.obj;
        clientMessage.cancel();
        clientMessage.unregister();
    }

    private static final boolean carriesClientMessage(Message message) {
        return message.what == 2 || message.what == 1 || message.what == 7;
    }

    @Override
    public final void handleMessage(Message message) {
        if (client.connectionId.get() != message.arg1) {
            if (carriesClientMessage(message)) {
                releaseMessage(message);
            }
            return;
        }
        // Types 1, 7 and 5, and type 4 when usesLocalFallback is false, are handled only while
        // isConnecting is true; otherwise they go to the release branch. Every other type is
        // always handled.
        if (!(message.what == 1 || message.what == 7 || (message.what == 4 && !client.usesLocalFallback()) || message.what == 5) || client.isConnecting()) {
            if (message.what == 4) {
                // For type 4, arg2 is the error code. If the client should fall back and fallback
                // is not yet active, the state moves to 3 and no failure is reported.
                ServiceClient.setLastResult(client, new ConnectionResult(message.arg2));
                if (ServiceClient.shouldFallBack(client) && !ServiceClient.isFallbackActive(client)) {
                    ServiceClient.setState(client, 3, null);
                    return;
                }
                // INTERNAL_ERROR is used when no result is stored.
                ConnectionResult result = ServiceClient.getLastResult(client) != null ? ServiceClient.getLastResult(client) : new ConnectionResult(ConnectionResult.INTERNAL_ERROR);
                client.resultCallback.onResult(result);
                client.onConnectionFailed(result);
                return;
            }
            if (message.what == 5) {
                ConnectionResult result;
                if (ServiceClient.getLastResult(client) != null) {
                    result = ServiceClient.getLastResult(client);
                } else {
                    result = new ConnectionResult(ConnectionResult.INTERNAL_ERROR);
                }
                client.resultCallback.onResult(result);
                client.onConnectionFailed(result);
                return;
            }
            if (message.what == 3) {
                // Type 3 may carry a PendingIntent in obj, which goes into the result. Any other
                // obj is ignored.
                PendingIntent pendingIntent = message.obj instanceof PendingIntent ? (PendingIntent) message.obj : null;
                ConnectionResult result = new ConnectionResult(message.arg2, pendingIntent);
                client.resultCallback.onResult(result);
                client.onConnectionFailed(result);
            } else {
                if (message.what == 6) {
                    // The state is set to 5 before the suspension callbacks run and is moved from
                    // 5 to 1 after them. arg2 is passed as the suspension cause.
                    ServiceClient.setState(client, 5, null);
                    if (ServiceClient.getSuspendCallbacks(client) != null) {
                        ServiceClient.getSuspendCallbacks(client).onSuspended(message.arg2);
                    }
                    client.onConnectionSuspended(message.arg2);
                    ServiceClient.replaceState(client, 5, 1, null);
                    return;
                }
                // A type 2 message that arrives while the client is not connected is released
                // without being delivered.
                if (message.what == 2 && !client.isConnected()) {
                    releaseMessage(message);
                } else {
                    if (carriesClientMessage(message)) {
                        ((ClientMessage) message.obj).deliver();
                        return;
                    }
                    // Any other type is logged as unexpected and dropped.
                    Log.wtf("GmsClient", "Don't know how to handle message: " + message.what, new Exception());
                }
            }
        } else {
            releaseMessage(message);
        }
    }
}
