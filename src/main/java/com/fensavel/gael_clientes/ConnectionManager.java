/*
 * Keeps one text connection to a server, over either a plain TCP socket or a WebSocket, chosen by
 * the address given to connect. Both transports feed one shared queue. The socket path uses a
 * reader thread that splits the stream at newlines, and the WebSocket path adds each message
 * whole. receive polls that queue without waiting, and send writes through the active transport,
 * marking the link down on any error. connect must run before receive or send because it creates
 * the queue, and it closes any earlier connection first.
 */
package com.fensavel.gael_clientes;

import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLParameters;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

public class ConnectionManager extends SSLParameters {
    private  volatile Socket socket;
    /**
     * reader, writer, the queue and connected are static, so every instance and the static
     * readLoop share them.
     */
    private volatile static BufferedReader reader;
    private volatile static PrintWriter writer;
    private volatile static BlockingQueue<String> receivedQueue;
    /**
     * 5000 ms limits both the TCP connect and the wait for the WebSocket to open.
     */
    private final int connectTimeoutMs = 5000;
    private  volatile static boolean connected;

    private  WebSocketClient webSocketClient;
    /** Indica si el monitor de eventos ya se ha cerrado. */
    public volatile static boolean readerStopped;
    public static boolean webSocketMode;
    private boolean pongReceived = false;
    /**
     * 0 means idle or failed, 1 means connecting and 2 means opened, which onOpen sets.
     */
    private volatile int wsState = 0;
    /** Se usa solo si es >0. Poner antes de connect */
    public int soTimeout = -1;

    private void logError(String s) {
    }

    private void connectSocket(String host, int port) {
        try {


            // For example, "srv#8443" connects to srv on port 8443 and ignores the port argument.
            // A non-numeric suffix throws, and the catch leaves connected false.
            if (host.contains("#")) {//especial para usar un puerto distinto al original
                int hashPos = host.indexOf("#");
                String portText = host.substring(hashPos + 1).trim();
                host = host.substring(0, host.indexOf("#")).trim();
                port = Integer.parseInt(portText);
            }
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), connectTimeoutMs);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            writer = new PrintWriter(socket.getOutputStream(), true);
            if (soTimeout>0) socket.setSoTimeout(soTimeout);//Recibir con espera


            connected = true;
            // Set true before the reader thread starts; readLoop sets it false once it is running
            // and true again when it ends.
            readerStopped = true;
            new Thread(()->{
                readLoop();
            }).start();
        } catch (Exception e) {
            connected = false;
            e.printStackTrace();
        }
    }

    private void connectWebSocket(String url) {
        try {
            wsState = 0;

            // Below Android N no client is created and wsState stays 0.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {//No se usa websocket en versiones anteriores
                return;
            }

            if (webSocketClient != null && webSocketClient.isOpen()) {
                webSocketClient.close();
            }

            webSocketClient = new WebSocketClient(new URI(url)) {
                @Override
                public void onWebsocketPong(WebSocket conn, Framedata f) {
                    pongReceived = true;
                }

                @Override
                public void onMessage(String message) {
                    // Each WebSocket message becomes one queue entry, without any newline
                    // splitting.
                    receivedQueue.add(message);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {

                }

                @Override
                public void onError(Exception ex) {
                    // In WebSocket mode isConnected ignores this flag and asks the client whether
                    // it is open.
                    connected = false;
                }

                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    wsState = 2;
                }

            };
            try {
                wsState = 1;
                long m=System.currentTimeMillis();
                connected = false;
                // The client opens in the background. The loop checks every 100 ms until onOpen
                // sets wsState to 2 or 5000 ms have passed.
                webSocketClient.connect();
                while (wsState != 2) {
                    try {Thread.sleep(100);} catch(Exception ee) { }
                    long dt=System.currentTimeMillis()-m;
                    if (dt>=connectTimeoutMs) break;
                }
                if (wsState == 2) connected = true;
                else {
                    try {
                        wsState = 0;
                        webSocketClient.close();
                    } catch (Exception ee) {
                        connected = false;
                        logError("WS_CONNECT: "+ee);
                    }
                    return;
                }
            } catch (Exception e) {
                wsState = 0;
                connected = false;
                logError("WS_CONNECT: "+e);
                return;
            }
        } catch (Exception e) {
            wsState = 0;
            connected = false;
            logError("WS_CONNECT: "+e);
        }
    }

    private static void readLoop() {
        try {
            char[] buffer=new char[16384];
            int leido;
            int i;
            StringBuilder sb=new StringBuilder();
            char c;

            readerStopped = false;

            // Each read takes at most 16380 chars and the loop ends at end of stream (-1). Lines
            // end at '\n' and '\r' is dropped, so "A\r\nB\n" queues "A" and "B". Text after the
            // last newline waits in sb for more input.
            while ((leido=reader.read(buffer,0,buffer.length-4))>=0){
                for (i=0;i<leido;i++) {
                    c = buffer[i];
                    if (c=='\r')continue;//Descartar los retornos de carro
                    if (c=='\n'){//Fin de comando
                        receivedQueue.put(sb.toString());
                        sb=new StringBuilder();//Limpiar
                    }
                    else{
                        sb.append(c);
                    }
                }

            }
            readerStopped = true;
            connected = false;
        } catch (Exception e) {
            readerStopped = true;
            connected = false;
            e.printStackTrace();
        }
    }

    public void closeConnection() {
        if (!isConnected()) return;
        try {
            if (webSocketMode) {
                try {webSocketClient.close(); }  catch(Exception ee) {
                }
            } else {
                if (socket == null) return;
                // readerStopped is cleared, then the socket is closed so the blocked read fails
                // and readLoop sets the flag again. The loop waits for that before it drops reader
                // and writer.
                readerStopped = false;
                if (!socket.isClosed()) socket.close();
                while (true) {
                    if (readerStopped) {//Esperar a que termine el hilo lector
                        reader = null;
                        writer = null;
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                }
            }
            connected = false;
        } catch (IOException e) {
            connected = false;
            logError("CM_CLOSE: "+e);
        }
    }

    public void connect(String host, int port) {
        // The queue is replaced before closing, so anything still queued from the earlier
        // connection is discarded.
        receivedQueue = new LinkedBlockingQueue<>();

        closeConnection();

        webSocketMode = false;

        // The scheme alone picks the transport; the port argument is not used for WebSocket URLs.
        if (host.startsWith("ws://") || host.startsWith("wss://")) {
            webSocketMode = true;
            connectWebSocket(host);
        } else {
            connectSocket(host, port);

        }
    }

    /**
     * WebSocket mode uses the client's open state. Socket mode uses connected, which errors and
     * the end of the reader thread clear.
     */
    boolean isConnected() {
        if (webSocketMode) {
            if (webSocketClient == null) return false;
            return webSocketClient.isOpen();
        } else {
            return connected;
        }
    }

    public String receive() {
        try {
            // Never waits for data: an empty queue gives "", and null is returned only when take()
            // is interrupted.
            if (!receivedQueue.isEmpty()) return receivedQueue.take();
            return "";
        } catch (InterruptedException e) {
            connected = false;
            logError("CM_RECV: "+e);
        }
        return null;
    }

    /**
     * The text is sent as given, and socket mode adds no newline. When writer is null in socket
     * mode, nothing is sent.
     */
    public void send(String server_command) {
        try {
            if (webSocketMode) {
                if (webSocketClient == null) {
                    throw new Exception("Conexion websocket, pero cliente no esta abierto!");
                }
                webSocketClient.send(server_command);
            } else {
                if (writer != null) {
                    writer.print(server_command);
                    writer.flush();
                    // PrintWriter keeps its write errors: one is thrown here for the catch below.
                    if (writer.checkError()) throw new Exception("Error al escribir en el socket");
                }
            }
        } catch (Exception e) {
            // Any send failure, including a missing WebSocket client, marks the connection down.
            connected = false;
            logError("CM_SEND: "+e+"isWS: "+webSocketMode);
            e.printStackTrace();
        }
    }
}
