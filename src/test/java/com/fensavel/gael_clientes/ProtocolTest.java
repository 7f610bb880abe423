/*
 * Checks the encodings SessionChecker applies to protocol text and bytes, along with the encrypted
 * preferences store. It also covers the raw line exchange with the local dispatch server and
 * ConnectionManager moving from a websocket link to a plain socket. Every codec check encodes and
 * then decodes, and demands the original back. tearDown resets AndroidHost after each test.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.InflaterInputStream;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The protocol's and the stored settings' codecs, the app's link, and the stand-in server reading the client's lines. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    /**
     * Holds commas, a quote, non-ASCII letters and a newline, the characters most likely to break
     * a line-based, comma-separated format.
     */
    private static final String TEXT = "QD,7,V,\"Av. Mitre\",1234,ñandú\nsegunda línea";

    @After
    public void tearDown() throws Exception {
        AndroidHost.reset();
    }

    @Test
    public void codecsReadBackWhatTheyWrote() throws Exception {
        String line = SessionChecker.encodeText(TEXT);
        // Encoded text uses only letters, digits, '_', '=' and '-', so it never holds a comma or
        // newline that could split a protocol line.
        assertTrue(line.matches("[A-Za-z0-9_=-]+"));
        assertEquals(TEXT, SessionChecker.decodeText(line));
        // Input that cannot be decoded gives an empty string rather than an exception.
        assertEquals("", SessionChecker.decodeText("***"));
        assertEquals(TEXT, new String(SessionChecker.decodeBytes(SessionChecker.encodeBytes(TEXT.getBytes())), "UTF-8"));
        // %XX escapes become their characters and '+' becomes a space.
        assertEquals("D=a b,c&X=1", SessionChecker.decodeUrlText("D%3Da+b%2Cc%26X%3D1"));
        // compressMsg yields URL-safe Base64 of a zlib stream, which InflaterInputStream reads
        // back into the same UTF-8 text.
        byte[] packed = Base64.decode(SessionChecker.compressMsg(TEXT), Base64.URL_SAFE);
        assertEquals(TEXT, new String(new InflaterInputStream(new ByteArrayInputStream(packed)).readAllBytes(), StandardCharsets.UTF_8));

        AndroidHost.prepare();
        EncryptedSharedPreferences prefs = EncryptedSharedPreferences.open(RuntimeEnvironment.getApplication(), "CliSrv", 0);
        prefs.edit().putString("clave", TEXT).putLong("numero", 42L).commit();
        assertEquals(TEXT, prefs.getString("clave", ""));
        assertEquals(42L, prefs.getLong("numero", 0L));
        // The plain preferences file of the same name must not hold the key as written.
        assertTrue(!RuntimeEnvironment.getApplication().getSharedPreferences("CliSrv", 0).getAll().containsKey("clave"));
    }

    @Test
    public void standInReadsTheClientsLines() throws Exception {
        AndroidHost.startServer();
        try (Socket socket = new Socket("localhost", AndroidHost.server.port())) {
            OutputStream out = socket.getOutputStream();
            // a batch as the pump thread writes it: encoded lines, then the idle newline
            out.write(("A" + SessionChecker.encodeText("QK") + "\nA" + SessionChecker.encodeText("QL,5,1001,1.0*V35") + "\n\n")
                    .getBytes(StandardCharsets.UTF_8));
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // Each reply line starts with one marker character that is stripped before decoding.
            // The first reply answers QK with RK.
            assertEquals("RK", SessionChecker.decodeText(in.readLine().substring(1)));
            // A limit of 4 keeps everything after the third comma as one field, the URL-encoded
            // settings.
            String[] login = SessionChecker.decodeText(in.readLine().substring(1)).split(",", 4);
            assertEquals("RL,5,OK", login[0] + "," + login[1] + "," + login[2]);
            // The settings field decodes to JSON whose "v" is 1.
            assertEquals(1, new JSONObject(SessionChecker.decodeUrlText(login[3])).getInt("v"));
        }
    }

    @Test
    public void aPlainLinkAfterAWebsocketOneIsClosedByTheNextConnect() throws Exception {
        // The latch holds the test until onStart runs, so connect is never tried before the server
        // listens.
        CountDownLatch listening = new CountDownLatch(1);
        // Port 0 lets the system choose a free port, which getPort reports afterwards.
        WebSocketServer ws = new WebSocketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) {
            public void onOpen(WebSocket conn, ClientHandshake handshake) {}
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {}
            public void onMessage(WebSocket conn, String message) {}
            public void onError(WebSocket conn, Exception ex) {}
            public void onStart() { listening.countDown(); }
        };
        ws.start();
        assertTrue(listening.await(5, TimeUnit.SECONDS));
        ConnectionManager link = new ConnectionManager();
        try (ServerSocket plain = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            link.connect("ws://localhost:" + ws.getPort() + "/", 0);
            assertTrue(link.isConnected());
            // A "host#port" address makes the link open a plain socket in place of the websocket
            // one.
            link.connect("localhost#" + plain.getLocalPort(), 0);
            Socket first = plain.accept();
            // A second connect to the same address must close the first socket. A read of -1 shows
            // the peer closed it, and the 5 s timeout bounds the wait.
            link.connect("localhost#" + plain.getLocalPort(), 0);
            first.setSoTimeout(5000);
            assertEquals(-1, first.getInputStream().read()); // the app closed it
        } finally {
            // Runs even when an assertion fails, so neither the link nor the websocket server
            // outlives the test.
            link.closeConnection();
            ws.stop();
        }
    }
}
