// Stand-in for the taxi company's dispatch server, which commands the company's vehicles and is not rebuilt here.
// It speaks the app's line protocol on a TCP port of this machine and answers each request from what it received and
// what it holds; what only the company's staff and drivers do, it does when told on its standard input.
// Run: java stubs/dispatch/DispatchServer.java [port] [data folder]   (defaults: 5006, stubs/dispatch)
package dispatch;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DispatchServer implements Closeable {
    private final ServerSocket listener;
    private final Path data;
    private final Set<String> clients = new HashSet<>();
    private final List<Session> sessions = new ArrayList<>();
    private String updateLink = "";

    public DispatchServer(int port, Path data) throws IOException {
        this.data = data;
        for (String id : Files.readAllLines(data.resolve("clients.txt"))) {
            if (!id.isBlank()) clients.add(id.trim());
        }
        listener = new ServerSocket(port);
        Thread accept = new Thread(this::acceptLoop, "dispatch-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return listener.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        listener.close();
        List<Session> open;
        synchronized (sessions) {
            open = new ArrayList<>(sessions);
        }
        for (Session s : open) s.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5006;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/dispatch");
        try (DispatchServer server = new DispatchServer(port, data)) {
            System.out.println("Dispatch stand-in listening on port " + server.port());
            BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = console.readLine()) != null; ) {
                System.out.println(server.command(line));
            }
        }
    }

    /** One console command: what the company's staff or drivers do. Returns what it did. */
    public synchronized String command(String line) {
        String[] w = line.trim().split("\\s+", 2);
        switch (w[0]) {
            case "update":
                updateLink = w.length > 1 ? w[1] : "";
                return updateLink.isEmpty() ? "logins accepted again" : "logins answered UPDATE," + updateLink;
            default:
                return "commands: update [link]";
        }
    }

    /** The protocol's line encoding: 'A' and the URL-safe Base64 of the UTF-8 text. */
    static String encodeLine(String message) {
        return "A" + Base64.getUrlEncoder().encodeToString(message.getBytes(StandardCharsets.UTF_8));
    }

    static String decodeLine(String line) {
        if (!line.startsWith("A")) return line;
        return new String(Base64.getUrlDecoder().decode(line.substring(1)), StandardCharsets.UTF_8);
    }

    static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Session session = new Session(listener.accept());
                synchronized (sessions) {
                    sessions.add(session);
                }
                Thread reader = new Thread(session::readLoop, "dispatch-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers one request line of a client: "QX,<n>,SUB,..." gets "RX,<n>,...". */
    synchronized void handle(Session s, String message) throws IOException {
        String[] f = message.split(",", -1);
        String type = f[0].toUpperCase();
        if (type.equals("QK")) {
            s.send("RK");
            return;
        }
        if (type.startsWith("R") || f.length < 2) {
            return; // the client's acknowledgements of pushes, and its keep-alive answers
        }
        String reply = "R" + type.substring(1) + "," + f[1] + ",";
        switch (type) {
            case "QL":
                s.send(reply + login(s, f[2]));
                break;
            default:
                System.out.println("unknown request: " + message);
        }
    }

    private String login(Session s, String id) throws IOException {
        if (!updateLink.isEmpty()) return "UPDATE," + updateLink;
        if (!clients.contains(id)) return "BADID";
        s.clientId = id;
        String settings = new String(Files.readAllBytes(data.resolve("login.json")), StandardCharsets.UTF_8);
        return "OK," + URLEncoder.encode(settings.trim(), "UTF-8");
    }

    final class Session implements Closeable {
        private final Socket socket;
        private final OutputStream out;
        String clientId = "";

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(String message) throws IOException {
            out.write((encodeLine(message) + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        void readLoop() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (!line.isEmpty()) handle(this, decodeLine(line));
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                close();
            }
        }

        @Override
        public void close() {
            synchronized (sessions) {
                sessions.remove(this);
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
