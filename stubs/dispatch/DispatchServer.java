// Stand-in for the taxi company's dispatch server, which commands the company's vehicles and is not rebuilt here.
// It speaks the app's line protocol on a TCP port of this machine and answers each request from what it received and
// what it holds; what only the company's staff and drivers do, it does when told on its standard input.
// Run: java stubs/dispatch/DispatchServer.java [port] [data folder]   (defaults: 5006, stubs/dispatch)
package dispatch;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.InflaterInputStream;

public class DispatchServer implements Closeable {
    private final ServerSocket listener;
    private final Path data;
    private final Set<String> clients = new HashSet<>();
    private final List<Session> sessions = new ArrayList<>();
    private String updateLink = "";
    private int pushCount;
    /** Every message the clients sent, decoded, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    public DispatchServer(int port, Path data) throws IOException {
        this.data = data;
        for (String id : Files.readAllLines(data.resolve("clients.txt"))) {
            if (!id.isBlank()) clients.add(id.trim());
        }
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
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
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "update":
                updateLink = arg;
                return updateLink.isEmpty() ? "logins accepted again" : "logins answered UPDATE," + updateLink;
            case "refuse":
                return verificationCommand(w[0], arg);
            case "assign":
            case "arriving":
            case "message":
            case "reconnect":
                return pushCommand(w[0], arg);
            case "chat":
            case "chatpos":
                return chatCommand(w[0], arg);
            case "finish":
            case "route":
                return tripsCommand(w[0], arg);
            default:
                return "commands: update [link], refuse, assign, arriving, message, reconnect, chat, chatpos, finish, route";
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
        received.add(message);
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
        String sub = f.length > 2 ? f[2].toUpperCase() : "";
        switch (type.equals("QL") ? "QL" : type + "," + sub) {
            case "QL":
                s.send(reply + login(s, f[2]));
                break;
            case "QR,R":
            case "QR,V":
                s.send(reply + verification(s, f));
                break;
            case "QD,V":
            case "QD,S":
                s.send(reply + address(s, f));
                break;
            case "QD,D":
                s.send(reply + order(s, f));
                break;
            case "QZ,PA":
            case "QZ,PC1":
            case "QZ,PCA1":
                s.send(reply + route(s, f));
                break;
            case "QP,R":
            case "QP,C":
            case "QP,DP":
            case "QP,F":
                s.send(reply + orders(s, f));
                break;
            case "QZ,MSGVR":
                s.send(reply + chat(s, f));
                break;
            case "QC,L":
            case "QC,I":
            case "QC,C":
                s.send(reply + trips(s, f));
                break;
            case "QZ,DBG":
                System.out.println("client log: " + unpack(f[3]));
                s.send(reply + "DBG,OK");
                break;
            default:
                System.out.println("unknown request: " + message);
        }
    }

    /** What SessionChecker.compressMsg packed: zlib, then URL-safe Base64. */
    static String unpack(String field) throws IOException {
        byte[] packed = Base64.getUrlDecoder().decode(field);
        return new String(new InflaterInputStream(new ByteArrayInputStream(packed)).readAllBytes(), StandardCharsets.UTF_8);
    }

    private String login(Session s, String id) throws IOException {
        if (!updateLink.isEmpty()) return "UPDATE," + updateLink;
        if (!clients.contains(id)) return "BADID";
        s.clientId = id;
        String settings = new String(Files.readAllBytes(data.resolve("login.json")), StandardCharsets.UTF_8);
        return "OK," + URLEncoder.encode(settings.trim(), "UTF-8");
    }

    // ---- phone verification: QR,R and QR,V ----

    /** The last code sent by SMS to each number, and the numbers whose verification is refused. */
    public final java.util.Map<String, String> smsCodes = new java.util.HashMap<>();
    private final Set<String> refused = new HashSet<>();
    private final java.util.Random random = new java.util.Random();

    /** "R,\"_<number>\",<key>,<sms>": a code for the number, "sent" on the console; "V,\"_<number>\",<code>": a new id. */
    private String verification(Session s, String[] f) {
        String number = f.length > 3 ? f[3].replaceAll("^\"_?|\"$", "") : "";
        if (f[2].equalsIgnoreCase("R")) {
            if (refused.contains(number)) {
                return "R,REFUSED," + b64("La línea " + number + " no puede registrarse. Comunicate con la empresa.");
            }
            String code = String.format("%06d", random.nextInt(1000000));
            smsCodes.put(number, code);
            System.out.println("SMS to " + number + ": <#> Tu código de verificación es " + code + (f.length > 4 ? " " + f[4] : ""));
            return "R,OK";
        }
        String code = smsCodes.get(number);
        if (code == null) return "V,ERR";
        if (f.length < 5 || !code.equals(f[4].trim())) return "V,BAD";
        smsCodes.remove(number);
        String id;
        do {
            id = String.valueOf(2000 + random.nextInt(8000));
        } while (clients.contains(id));
        clients.add(id);
        return "V,OK," + id;
    }

    /** "refuse <number>": the staff refuse to verify that number and void its code (again: accept it again). */
    private String verificationCommand(String command, String arg) {
        if (arg.isEmpty()) return "refused numbers: " + refused;
        if (refused.remove(arg)) return "verification of " + arg + " accepted again";
        refused.add(arg);
        smsCodes.remove(arg);
        return "verification of " + arg + " refused";
    }

    // ---- addresses: QD,V and QD,S ----

    /** streets.csv: code, name, locality code, 1 for a place (complete without a height), lat, lng, why not served. */
    private List<String[]> streets;

    private List<String[]> streets() throws IOException {
        if (streets == null) {
            streets = new ArrayList<>();
            for (String line : Files.readAllLines(data.resolve("streets.csv"), StandardCharsets.UTF_8)) {
                if (!line.isBlank() && !line.startsWith("#")) streets.add(line.split(",", -1));
            }
        }
        return streets;
    }

    /** The name of a locality of the login settings' "locdata". */
    private String localityName(String code) throws IOException {
        String settings = new String(Files.readAllBytes(data.resolve("login.json")), StandardCharsets.UTF_8);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{\"c\":" + code + ",\"n\":\"([^\"]*)\"").matcher(settings);
        return m.find() ? m.group(1) : "";
    }

    /** 1/60000 degree, as the client sends a position. */
    private static String units(String degrees) {
        return Long.toString(Math.round(Double.parseDouble(degrees) * 60000));
    }

    private String address(Session s, String[] f) throws IOException {
        // the fields as CliSrv.getField reads them: commas inside quotes kept, quotes dropped
        String[] q = java.util.Arrays.copyOf(String.join(",", f).split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1), 12);
        for (int i = 0; i < q.length; i++) q[i] = q[i] == null ? "" : q[i].replaceAll("^\"|\"$", "");
        return q[2].equalsIgnoreCase("S") ? search(q) : validateAddress(s, q);
    }

    /** QD,S,"text",street code,locality: the streets whose name holds the text, but the street given, in the locality. */
    private String search(String[] q) throws IOException {
        StringBuilder rows = new StringBuilder();
        int count = 0;
        for (String[] st : streets()) {
            if (st[1].contains(q[3].trim().toUpperCase()) && !st[0].equals(q[4]) && (q[5].isEmpty() || st[2].equals(q[5]))) {
                rows.append(',').append(st[1]).append(',').append(st[0]).append(',').append(st[3]).append(',').append(localityName(st[2])).append(',');
                count++;
            }
        }
        return "S,OK," + count + ",5" + rows;
    }

    /** QD,V,"text",street code,height,corner code,"corner",locality,b64(lat|lng),"2nd corner". */
    private String validateAddress(Session s, String[] q) throws IOException {
        String text = q[3].trim().toUpperCase(), code = q[4], corner = q[6], loc = q[8];
        String[] at = new String(Base64.getDecoder().decode(q[9]), StandardCharsets.UTF_8).split("\\|", -1);
        if ((text.isEmpty() || code.equals("65534")) && at.length > 1 && at[0].matches("-?\\d+") && at[1].matches("-?\\d+")) {
            return accepted(s, "65534", "", "UBICACION MARCADA EN EL MAPA", "", at[0], at[1]);
        }
        // "NAME 123": a height typed in the text counts where the height field has none (the single field)
        java.util.regex.Matcher typed = java.util.regex.Pattern.compile("(.*?)\\s*(\\d*)").matcher(text);
        typed.matches();
        String name = typed.group(1), number = q[5].matches("\\d+") ? q[5] : typed.group(2);
        List<String[]> exact = new ArrayList<>(), near = new ArrayList<>();
        for (String[] st : streets()) {
            if (code.isEmpty() && !name.isEmpty() && (loc.equals("-1") || st[2].equals(loc))) {
                if (st[1].equals(name)) exact.add(st);
                else if (st[1].contains(name)) near.add(st);
            } else if (st[0].equals(code)) {
                exact.add(st);
            }
        }
        if (exact.size() != 1) {
            near.addAll(0, exact);
            if (near.isEmpty()) return "V,BAD,1,No encontramos la calle " + (name.isEmpty() ? code : name) + " en nuestro registro.";
            StringBuilder rows = new StringBuilder();
            for (String[] st : near) {
                rows.append(',').append((st[1] + " " + number).trim()).append(" (").append(localityName(st[2])).append("),")
                        .append(st[0]).append(',').append(number).append(',').append(corner).append(',');
            }
            return "V,ERR1," + near.size() + ",5" + rows;
        }
        String[] st = exact.get(0);
        if (!st[6].isEmpty()) return "V,LOCKED," + st[6];
        if (st[3].equals("1") || !number.isEmpty()) {
            return accepted(s, st[0], number, (st[1] + " " + number).trim(), corner, units(st[4]), units(st[5]));
        }
        for (String[] c : streets()) {
            if (!c[0].equals(st[0]) && (c[0].equals(corner.split("\\|")[0]) || c[1].equals(q[7].trim().toUpperCase()))) {
                return accepted(s, st[0], "", st[1] + " Y " + c[1], c[0], units(st[4]), units(st[5]));
            }
        }
        return "V,ERR," + b64("Indicanos la altura o la esquina de " + st[1] + ".");
    }

    /**
     * RD,V,OK: code, height, text, recent-order flag, delay, notice, corner code, lat, lng, b64 message, settings. The
     * flag is 2 when the client holds a current order for this street code and height, else 1 when it holds another.
     */
    private String accepted(Session s, String code, String height, String text, String corner, String lat, String lng) {
        int recent = 0;
        synchronized (orderList) {
            for (Order o : orderList) {
                if (o.clientId.equals(s.clientId) && o.current()) recent = Math.max(recent, o.code.equals(code) && o.height.equals(height) ? 2 : 1);
            }
        }
        return "V,OK," + code + "," + height + "," + text + "," + recent + ",,," + corner + "," + lat + "," + lng + ",,";
    }

    // ---- the order sent: QD,D ----

    /** Every order taken, oldest first: what the current orders list, a cancel and the vehicle's position read. */
    public final List<Order> orderList = Collections.synchronizedList(new ArrayList<>());
    private int lastOrderId = 5000;

    /** One order: QD,D's fields, the client whose session sent it, and where it stands. */
    public static final class Order {
        public final int id;
        public final String clientId;
        /** The pick-up: street code, height, corner code, position (1/60000 degree), its text, the typed location. */
        public String code = "", height = "", corner = "", lat = "", lng = "", address = "", note = "";
        /** The options ("TI*C=500*TARJ=T*"), the message to the driver, the route ({"p":{...}}, "" without one). */
        public String options = "", message = "", route = "";
        /** Taken at (ms); the vehicle, "0" until one is assigned; PENDING until the staff or a driver move it on. */
        public final long created = System.currentTimeMillis();
        public String vehicle = "0", state = "PENDING";

        public Order(int id, String clientId) {
            this.id = id;
            this.clientId = clientId;
        }

        /** Neither CANCELLED nor FINISHED. */
        public boolean current() {
            return !state.equals("CANCELLED") && !state.equals("FINISHED");
        }
    }

    /** The fields as CliSrv.getField reads them: commas inside quotes kept, quotes dropped; missing ones "". */
    private static String[] quoted(String[] f, int size) {
        String[] q = java.util.Arrays.copyOf(String.join(",", f).split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1), size);
        for (int i = 0; i < q.length; i++) q[i] = q[i] == null ? "" : q[i].replaceAll("^\"|\"$", "");
        return q;
    }

    /** orders.properties: the rate of the price estimate and the most current orders a client may hold. */
    private java.util.Properties orderRules() throws IOException {
        java.util.Properties rules = new java.util.Properties();
        try (BufferedReader in = Files.newBufferedReader(data.resolve("orders.properties"), StandardCharsets.UTF_8)) {
            rules.load(in);
        }
        return rules;
    }

    /** The text of a place: a street's name and height, or the street and its corner, or the typed location. */
    private String placeText(String code, String height, String corner, String typed) throws IOException {
        if (code.equals("65534")) return typed.isEmpty() ? "UBICACION MARCADA EN EL MAPA" : typed.toUpperCase();
        String name = code, cross = "";
        for (String[] st : streets()) {
            if (st[0].equals(code)) name = (st[1] + (st[3].equals("1") ? "" : " " + height.replace("-", ""))).trim();
            if (st[0].equals(corner.split("\\|")[0])) cross = " Y " + st[1];
        }
        return name + (height.matches("\\d+") ? "" : cross);
    }

    /** QD,D,code,height,options,"message",corner code,packed route or "",lat|lng|b64(typed location). */
    private String order(Session s, String[] f) throws IOException {
        String[] q = quoted(f, 10), at = (q[9] + "||").split("\\|", -1);
        long held = orderList.stream().filter(o -> o.clientId.equals(s.clientId) && o.current()).count();
        if (held >= Long.parseLong(orderRules().getProperty("max_orders"))) {
            return "D,ERR1,\"Ya tenés " + held + " pedidos en curso. Cancelá alguno o esperá a que termine para pedir otro móvil.\"";
        }
        Order o = new Order(++lastOrderId, s.clientId);
        o.code = q[3];
        o.height = q[4];
        o.options = q[5];
        o.message = q[6];
        o.corner = q[7];
        o.route = q[8].isEmpty() ? "" : unpack(q[8]);
        o.lat = at[0];
        o.lng = at[1];
        o.note = new String(Base64.getDecoder().decode(at[2]), StandardCharsets.UTF_8);
        o.address = placeText(o.code, o.height, o.corner, o.note);
        orderList.add(o);
        return "D,OK," + b64("Recibimos tu pedido <b>N° " + o.id + "</b> para <b>" + o.address
                + "</b>. Te avisaremos cuando le asignemos un móvil.");
    }

    // ---- price and route: QZ,PA, QZ,PC1 and QZ,PCA1 ----

    /** Routes worked out for PC1, held until the follow-up asks for them: "OK,<b64 JSON>" or "ERR,<b64 text>". */
    private final java.util.Map<String, String> routesQueued = new java.util.HashMap<>();
    private int lastRouteId;

    /** PA: the price service answers. PC1: the route is worked out and queued; PCA1,Q,<id>: the queued route. */
    private String route(Session s, String[] f) throws IOException {
        String sub = f[2].toUpperCase();
        if (sub.equals("PA")) return "PA,OK";
        if (sub.equals("PCA1")) {
            String held = routesQueued.remove(f.length > 4 ? f[4] : "");
            return "PCA1," + (held != null ? held : "ERR," + b64("La consulta de la ruta venció. Volvé a calcularla."));
        }
        String id = String.valueOf(++lastRouteId);
        routesQueued.put(id, estimate(quoted(f, 12)));
        return "PC1,QUEUE," + id;
    }

    /**
     * PC1,N,lat,lng (1/60000 degree),street code,height,corner code,"text","corner","b64{cod,alt,esq,pron}": the
     * route along the streets (the pick-up's latitude to the destination's longitude, then to it) and its price.
     */
    private String estimate(String[] q) throws IOException {
        String[] to = null;
        String name = q[9].trim().toUpperCase().replaceAll("\\s*\\d+$", "");
        for (String[] st : streets()) {
            if (to == null && (q[6].isEmpty() ? st[1].equals(name) : st[0].equals(q[6]))) to = st;
        }
        if (to == null) return "ERR," + b64("No encontramos el destino " + q[9] + " en nuestro registro.");
        if (!to[6].isEmpty()) return "ERR," + b64(to[6]);
        java.util.regex.Matcher pron = java.util.regex.Pattern.compile("\"pron\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
                .matcher(new String(Base64.getDecoder().decode(q[11]), StandardCharsets.UTF_8));
        String from = pron.find() ? pron.group(1).replaceAll("\\\\(.)", "$1") : "";
        double slat = Long.parseLong(q[4]) / 60000.0, slng = Long.parseLong(q[5]) / 60000.0;
        double elat = Double.parseDouble(to[4]), elng = Double.parseDouble(to[5]);
        long meters = Math.round(111320 * (Math.abs(elat - slat) + Math.abs(elng - slng) * Math.cos(Math.toRadians(slat))));
        java.util.Properties rate = orderRules();
        double price = Math.round(meters / 1000.0 * Double.parseDouble(rate.getProperty("km")));
        long seconds = Math.round(meters * 3.6 / Double.parseDouble(rate.getProperty("kmh")));
        // the encoded polyline format: each point's change in 1e-5 degrees, zigzag, in 5-bit groups from '?'
        StringBuilder line = new StringBuilder();
        long[] last = new long[2];
        for (double[] point : new double[][] {{slat, slng}, {slat, elng}, {elat, elng}}) for (int i = 0; i < 2; i++) {
            long step = Math.round(point[i] * 1e5) - last[i], v = step < 0 ? ~(step << 1) : step << 1;
            last[i] += step;
            for (; v >= 0x20; v >>= 5) line.append((char) ((0x20 | (v & 0x1f)) + 63));
            line.append((char) (v + 63));
        }
        return "OK," + b64("{\"dirInicio\":\"" + b64(from) + "\",\"dirFin\":\"" + b64(placeText(to[0], q[7], q[8], ""))
                + "\",\"slat\":" + slat + ",\"slng\":" + slng + ",\"elat\":" + elat + ",\"elng\":" + elng
                + ",\"polylines\":\"" + b64(line.toString()) + "\",\"dist\":" + meters + ",\"time\":" + seconds
                + ",\"ctar\":" + rate.getProperty("ctar") + ",\"imp\":" + price + ",\"nota_p\":\"" + b64(rate.getProperty("nota")) + "\"}");
    }

    // ---- current orders: QP,R, QP,C, QP,DP and QP,F ----

    /** Where each vehicle is (1/60000 degree): 600 north-east of the pick-up it serves at first, then nearer. */
    private final java.util.Map<String, long[]> vehiclesAt = new java.util.HashMap<>();

    /** The order held with that id, or null. */
    Order heldOrder(String id) {
        synchronized (orderList) {
            for (Order o : orderList) if (String.valueOf(o.id).equals(id)) return o;
        }
        return null;
    }

    /** vehicles.csv: the company's vehicles: number, model, driver. */
    private String[] vehicleData(String vehicle) throws IOException {
        for (String line : Files.readAllLines(data.resolve("vehicles.csv"), StandardCharsets.UTF_8)) {
            String[] v = line.split(",", -1);
            if (v.length > 2 && v[0].equals(vehicle)) return v;
        }
        return new String[] {vehicle, "", ""};
    }

    /** An assigned vehicle can be followed to a pick-up with a position. */
    private static boolean followed(Order o) {
        return !o.vehicle.equals("0") && o.lat.matches("-?\\d+") && o.lng.matches("-?\\d+");
    }

    /**
     * R: the client's current orders: id, "pick-up", vehicle, seconds since taken, pick-up lat, lng, 1 when the
     * vehicle can be followed (else 0), its model, its driver. C,<id>: cancels a current order of the client.
     * DP,<id>: where its vehicle is, a step (60) nearer the pick-up at each ask. F,<id>: its driver's photo.
     */
    private String orders(Session s, String[] f) throws IOException {
        String sub = f[2].toUpperCase();
        if (sub.equals("R")) {
            StringBuilder rows = new StringBuilder();
            int count = 0;
            synchronized (orderList) {
                for (Order o : orderList) {
                    if (!o.clientId.equals(s.clientId) || !o.current()) continue;
                    String[] v = vehicleData(o.vehicle);
                    rows.append(',').append(o.id).append(",\"").append(o.address).append("\",").append(o.vehicle).append(',')
                            .append((System.currentTimeMillis() - o.created) / 1000).append(',').append(o.lat).append(',')
                            .append(o.lng).append(',').append(followed(o) ? 1 : 0).append(',').append(v[1]).append(',').append(v[2]);
                    count++;
                }
            }
            return "R,OK," + count + ",9" + rows;
        }
        String id = f.length > 3 ? f[3] : "";
        Order o = heldOrder(id);
        if (o == null || !o.clientId.equals(s.clientId)) {
            return sub.equals("C") ? "C,STRERR,\"No encontramos tu pedido N° " + id + ".\"" : sub + ",ERR";
        }
        if (sub.equals("C")) {
            if (!o.current()) return "C,STRERR,\"Tu pedido N° " + id + (o.state.equals("FINISHED") ? " ya terminó.\"" : " ya fue cancelado.\"");
            o.state = "CANCELLED";
            return "C,OK";
        }
        if (!o.current() || !followed(o)) return sub + ",ERR";
        if (sub.equals("F")) {
            String photo = Base64.getEncoder().encodeToString(Files.readAllBytes(data.resolve("driver.png")));
            return "F,OK," + id + "," + URLEncoder.encode("D=" + URLEncoder.encode(photo, "UTF-8"), "UTF-8");
        }
        long lat = Long.parseLong(o.lat), lng = Long.parseLong(o.lng);
        long[] at = vehiclesAt.get(o.vehicle);
        if (at == null) {
            vehiclesAt.put(o.vehicle, at = new long[] {lat + 600, lng + 600});
        } else {
            at[0] -= Long.signum(at[0] - lat) * 60;
            at[1] -= Long.signum(at[1] - lng) * 60;
        }
        return "DP,OK," + id + "," + o.vehicle + "," + at[0] + "," + at[1];
    }

    // ---- what the company's staff push: assign, arriving, message, reconnect ----

    /** Order id -> the vehicle the staff assigned to it (and its client and address, for "arriving"). */
    final java.util.Map<String, String> assignedVehicles = new java.util.HashMap<>();
    private final java.util.Map<String, String[]> assignedOrders = new java.util.HashMap<>();

    /**
     * assign <client> <order> <vehicle> <address...>: QN,N (vehicle assigned); arriving <order>: QN,D to that order's
     * client; message <client> <CALIF|PED|SOLIC|-> <title> | <text>: QN,MSG; reconnect <client>: QZ,A.
     */
    private String pushCommand(String command, String arg) {
        String[] a = arg.split("\\s+", command.equals("message") ? 3 : 4);
        try {
            switch (command) {
                case "assign":
                    if (a.length < 4) return "usage: assign <client> <order> <vehicle> <address>";
                    assignedVehicles.put(a[1], a[2]);
                    assignedOrders.put(a[1], new String[]{a[0], a[3]});
                    Order held = heldOrder(a[1]);
                    if (held != null && held.current()) {
                        held.vehicle = a[2];
                        held.state = "ASSIGNED";
                    }
                    return "order " + a[1] + ": vehicle " + a[2] + " assigned, sent to "
                            + push(a[0], "QN", "N,\"" + a[3] + "\"," + a[2]) + " connection(s)";
                case "arriving":
                    String[] order = assignedOrders.get(a[0]);
                    if (order == null) return "order " + a[0] + " has no vehicle assigned";
                    if (heldOrder(a[0]) != null && heldOrder(a[0]).current()) heldOrder(a[0]).state = "ARRIVING";
                    return "order " + a[0] + ": vehicle " + assignedVehicles.get(a[0]) + " arriving, sent to "
                            + push(order[0], "QN", "D,\"" + order[1] + "\"," + assignedVehicles.get(a[0])) + " connection(s)";
                case "message":
                    String[] text = a.length < 3 ? new String[0] : a[2].split("\\s*\\|\\s*", 2);
                    if (text.length < 2) return "usage: message <client> <CALIF|PED|SOLIC|-> <title> | <text>";
                    return "message sent to " + push(a[0], "QN", "MSG," + b64(text[0]) + "," + b64(text[1]) + "," + a[1]) + " connection(s)";
                default:
                    if (a[0].isEmpty()) return "usage: reconnect <client>";
                    return "reconnect asked of " + push(a[0], "QZ", "A") + " connection(s)";
            }
        } catch (IOException e) {
            return "push failed: " + e;
        }
    }

    // ---- chat with the driver: QZ,MSGVR ----

    /** Order id -> its chat as the console shows it: "client: text" and "driver: text", oldest first. */
    public final java.util.Map<String, List<String>> chats = new java.util.HashMap<>();
    private int driverMessages;

    /** The text of a message: a 'G' one is its position "G|<lat>|<lng>" (1/60000 degree) shown in degrees. */
    private static String chatText(String typed) {
        String[] g = typed.split("\\|", -1);
        if (!typed.startsWith("G") || g.length < 3 || !(g[1] + "|" + g[2]).matches("-?\\d+\\|-?\\d+")) return typed.isEmpty() ? "" : typed.substring(1);
        return String.format(java.util.Locale.ROOT, "position %.4f,%.4f", Long.parseLong(g[1]) / 60000.0, Long.parseLong(g[2]) / 60000.0);
    }

    /**
     * MSGVR,<order>,<T|G>,b64(kind+text),b64(code): the client's message to its order's driver, kept and
     * acknowledged with its code (ERR when the client holds no such current order).
     */
    private String chat(Session s, String[] f) {
        String id = f.length > 3 ? f[3] : "", code = f.length > 6 ? f[6] : "";
        Order o = heldOrder(id);
        if (o == null || !o.clientId.equals(s.clientId) || !o.current() || f.length < 7) return "MSGVR,ERR," + id + "," + code;
        String text = chatText(new String(Base64.getDecoder().decode(f[5]), StandardCharsets.UTF_8));
        chats.computeIfAbsent(id, k -> new ArrayList<>()).add("client: " + text);
        System.out.println("chat " + id + " from the client: " + text);
        return "MSGVR,OK," + id + "," + code;
    }

    /**
     * chat <order> <text>: the order's driver writes to its client (QZ,MSGVR,<order>,b64("T"+text),b64(code));
     * chatpos <order> <lat> <lng>: the driver sends a position (degrees, sent as "G|<lat>|<lng>" in 1/60000 degree);
     * chat <order>: the order's chat.
     */
    private String chatCommand(String command, String arg) {
        String[] a = arg.split("\\s+", command.equals("chat") ? 2 : 3);
        Order o = heldOrder(a[0]);
        if (o == null) return "usage: chat <order> <text> | chatpos <order> <lat> <lng> (order " + a[0] + " not held)";
        if (a.length < (command.equals("chat") ? 2 : 3)) return "order " + a[0] + " chat: " + chats.getOrDefault(a[0], List.of());
        if (!o.current() || o.vehicle.equals("0")) return "order " + a[0] + " has no driver to write";
        try {
            String typed = command.equals("chat") ? "T" + a[1] : "G|" + units(a[1]) + "|" + units(a[2]);
            chats.computeIfAbsent(a[0], k -> new ArrayList<>()).add("driver: " + chatText(typed));
            return "driver of order " + a[0] + " wrote, sent to " + push(o.clientId, "QZ", "MSGVR," + a[0] + "," + b64(typed)
                    + "," + b64(a[0] + "-" + ++driverMessages)) + " connection(s)";
        } catch (NumberFormatException e) {
            return "usage: chatpos <order> <lat> <lng> (degrees)";
        } catch (IOException e) {
            return "push failed: " + e;
        }
    }

    // ---- trips to rate: QC,L, QC,I and QC,C ----

    /** Order id -> when its trip finished (ms); order id -> the rating recorded for its trip (Act_calif2's query). */
    private final java.util.Map<String, Long> finishedAt = new java.util.HashMap<>();
    public final java.util.Map<String, String> ratings = new java.util.HashMap<>();

    /**
     * L: the client's finished orders as trips (vr = order id, address, vehicle, model, driver, DOS date, 1 when rated),
     * L,1 with none. I,<vr>: the rating recorded for that trip, "" with none. C,<packed V=<vr>&M=..&RM=..&RC=..>:
     * records the rating of a finished trip of the client once (1); a second one, or one of no such trip, 2.
     */
    private String trips(Session s, String[] f) throws IOException {
        String sub = f[2].toUpperCase(), rating = "";
        if (sub.equals("L")) {
            StringBuilder rows = new StringBuilder();
            synchronized (orderList) {
                for (Order o : orderList) {
                    if (!o.clientId.equals(s.clientId) || !o.state.equals("FINISHED")) continue;
                    String[] v = vehicleData(o.vehicle);
                    java.time.LocalDateTime at = java.time.LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(
                            finishedAt.getOrDefault(String.valueOf(o.id), o.created)), java.time.ZoneId.systemDefault());
                    long dos = (long) (at.getYear() - 1980) << 25 | at.getMonthValue() << 21 | at.getDayOfMonth() << 16
                            | at.getHour() << 11 | at.getMinute() << 5 | at.getSecond() / 2;
                    rows.append(rows.length() == 0 ? "" : ",").append("{\"vr\":").append(o.id).append(",\"d\":\"")
                            .append(URLEncoder.encode(o.address, "UTF-8")).append("\",\"m\":\"").append(o.vehicle)
                            .append("\",\"md\":\"").append(URLEncoder.encode(v[1], "UTF-8")).append("\",\"ch\":\"")
                            .append(URLEncoder.encode(v[2], "UTF-8")).append("\",\"fv\":").append(dos).append(",\"c\":")
                            .append(ratings.containsKey(String.valueOf(o.id)) ? 1 : 0).append('}');
                }
            }
            return rows.length() == 0 ? "L,1" : "L,2," + URLEncoder.encode("{\"r\":[" + rows + "]}", "UTF-8");
        }
        if (sub.equals("C")) {
            try {
                rating = unpack(f.length > 3 ? f[3] : "");
            } catch (IOException | IllegalArgumentException e) {
                return "C,2";
            }
        }
        java.util.regex.Matcher v = java.util.regex.Pattern.compile("(?:^|&)V=(\\d+)").matcher(rating);
        String vr = sub.equals("C") ? (v.find() ? v.group(1) : "") : f.length > 3 ? f[3] : "";
        Order o = heldOrder(vr);
        boolean trip = o != null && o.clientId.equals(s.clientId) && o.state.equals("FINISHED");
        if (sub.equals("I")) return "I," + URLEncoder.encode(trip ? ratings.getOrDefault(vr, "") : "", "UTF-8");
        return "C," + (trip && ratings.putIfAbsent(vr, rating) == null ? 1 : 2);
    }

    /** A value of the order's route JSON ({"p":{"sllat":..,"sadr":"..",..}}), "" when missing. */
    private static String routeValue(String json, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"" + key + "\":(\"(?:[^\"\\\\]|\\\\.)*\"|[^,}]*)").matcher(json);
        return m.find() ? m.group(1).replaceAll("^\"|\"$", "").replaceAll("\\\\(.)", "$1") : "";
    }

    /**
     * finish <order>: the driver ends the trip of an order with a vehicle (state FINISHED; the client may rate it).
     * route <order>: sends the client the route of that finished trip (QZ,HIST), from its pick-up to its destination.
     */
    private String tripsCommand(String command, String arg) {
        Order o = heldOrder(arg);
        if (o == null) return "usage: " + command + " <order>: no order " + arg;
        if (command.equals("finish")) {
            if (!o.current() || o.vehicle.equals("0")) return "order " + arg + " cannot finish: " + (o.current() ? "no vehicle" : o.state);
            o.state = "FINISHED";
            finishedAt.put(arg, System.currentTimeMillis());
            return "order " + arg + ": trip finished, vehicle " + o.vehicle;
        }
        if (!o.state.equals("FINISHED") || o.route.isEmpty()) return "order " + arg + " is no finished trip with a destination";
        String slat = routeValue(o.route, "sllat"), elat = routeValue(o.route, "ellat"), elng = routeValue(o.route, "ellng");
        String[][] points = {{slat, routeValue(o.route, "sllng"), routeValue(o.route, "sadr")}, {slat, elng, ""}, {elat, elng, routeValue(o.route, "eadr")}};
        StringBuilder reco = new StringBuilder();
        for (String[] p : points) {
            reco.append(reco.length() == 0 ? "" : ",").append("{\"la\":").append(units(p[0])).append(",\"lo\":").append(units(p[1]))
                    .append(",\"nom\":\"").append(p[2].replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
        }
        try {
            return "trip " + arg + ": route sent to " + push(o.clientId, "QZ", "HIST," + b64("{\"vr\":" + o.id + ",\"reco\":[" + reco + "]}")) + " connection(s)";
        } catch (IOException e) {
            return "push failed: " + e;
        }
    }

    /**
     * Sends a server message "QX,<sid>,SUB,..." to each connection of the client (type "QN", rest "N,..."); the
     * client acknowledges it with "RX,<sid>,SUB,OK". Returns how many connections it went to.
     */
    synchronized int push(String clientId, String type, String rest) throws IOException {
        int sent = 0;
        pushCount++;
        List<Session> open;
        synchronized (sessions) {
            open = new ArrayList<>(sessions);
        }
        for (Session s : open) {
            if (s.clientId.equals(clientId)) {
                s.send(type + "," + pushCount + "," + rest);
                sent++;
            }
        }
        return sent;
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
