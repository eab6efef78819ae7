/*
 * Stand-in for the relay server remote.example and the customer PC behind it; the real service
 * can't be had here. It serves the web API on 443 and the line socket on 38444 with a TLS
 * certificate for remote.example that it makes at start (keytool), trusted through the trust store
 * given as the first argument. Accounts come from stubs/accounts.tsv. The customer's screen is a
 * picture drawn per monitor from the operator's input. What the customer does is typed on
 * standard input, one line each:
 *   request | cancel <ticket> | chat <text> | offer <path> | confirm open|closed
 *   | restrict | free | end | drop
 * Start from the project root:
 *   java -cp <android-all jar, for org.json> stubs/Relay.java target/relay/trust.p12
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class Relay {
    static final SecureRandom random = new SecureRandom();
    static final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    /** Web session cookie to {account, csrf}. */
    static final Map<String, String[]> web = new ConcurrentHashMap<>();
    static final Map<String, Operator> online = new ConcurrentHashMap<>();
    /** Pending requests as {requestId, ticket, supportId}. */
    static final List<String[]> requests = new ArrayList<>();
    static final int[][] monitors = {{800, 450}, {640, 480}};
    static volatile Operator active;
    static Path received;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Path trust = Path.of(args.length > 0 ? args[0] : "target/relay/trust.p12").toAbsolutePath();
        Path work = trust.getParent(), keys = work.resolve("server.p12"), cert = work.resolve("server.pem");
        received = Files.createDirectories(work.resolve("received"));
        for (Path old : new Path[]{trust, keys, cert}) Files.deleteIfExists(old);
        keytool("-genkeypair", "-alias", "relay", "-keyalg", "EC", "-dname", "CN=remote.example",
                "-ext", "SAN=dns:remote.example", "-validity", "30", "-keystore", keys.toString(), "-storepass", "changeit");
        keytool("-exportcert", "-rfc", "-alias", "relay", "-file", cert.toString(), "-keystore", keys.toString(), "-storepass", "changeit");
        keytool("-importcert", "-noprompt", "-alias", "relay", "-file", cert.toString(), "-keystore", trust.toString(), "-storepass", "changeit");
        for (String line : Files.readAllLines(Path.of("stubs/accounts.tsv")))
            if (!line.startsWith("#") && !line.isBlank()) { String[] a = line.split("\t"); accounts.put(a[0], a); }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys.toFile())) { store.load(in, "changeit".toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/", Relay::api);
        server.start();
        var listener = tls.getServerSocketFactory().createServerSocket(38444);
        new Thread(() -> {
            for (;;) try { Socket socket = listener.accept(); new Thread(new Operator(socket)::run).start(); }
            catch (IOException e) { return; }
        }).start();
        System.out.println("ready");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) customer(line.trim());
        System.exit(0);
    }

    static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        if (new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start().waitFor() != 0) throw new IOException("keytool " + args[0]);
    }

    /** Hex of random bytes, or base64url for the web cookies. */
    static String token(int bytes, boolean hex) {
        byte[] value = new byte[bytes]; random.nextBytes(value);
        return hex ? HexFormat.of().formatHex(value) : Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    static JSONObject obj(Object... values) throws Exception {
        JSONObject result = new JSONObject();
        for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]);
        return result;
    }

    static void api(HttpExchange exchange) throws IOException {
        int code = 401; JSONObject body = new JSONObject();
        try {
            String path = exchange.getRequestURI().getPath(), cookie = "";
            for (String part : exchange.getRequestHeaders().getOrDefault("Cookie", List.of()))
                if (part.startsWith("efg_session=")) cookie = part.substring(12);
            String[] login = web.get(cookie);
            if (path.equals("/api/login") && "POST".equals(exchange.getRequestMethod())) {
                JSONObject form = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String[] account = accounts.get(form.optString("username"));
                if (account != null && account[2].equals(form.optString("password"))) {
                    String session = token(32, false), csrf = token(32, false);
                    web.put(session, new String[]{account[0], csrf});
                    exchange.getResponseHeaders().add("Set-Cookie", "efg_session=" + session + "; Path=/; Secure; HttpOnly");
                    exchange.getResponseHeaders().add("Set-Cookie", "efg_csrf=" + csrf + "; Path=/; Secure");
                    code = 200; body.put("ok", true);
                }
            } else if (path.equals("/api/me") && login != null) {
                String[] account = accounts.get(login[0]);
                code = 200; body.put("user", obj("id", account[0], "name", account[1], "approved", Boolean.parseBoolean(account[3]),
                        "remoteSupportPermissionSource", "website-v1", "remoteSupportOperator", Boolean.parseBoolean(account[4])));
            } else if (path.equals("/api/logout") && login != null) {
                if (!login[1].equals(exchange.getRequestHeaders().getFirst("X-CSRF-Token"))) code = 403;
                else { web.remove(cookie); code = 200; body.put("ok", true); System.out.println("logout " + login[0]); }
            }
        } catch (Exception e) { code = 400; }
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(data); }
    }

    static void changed() {
        for (Operator operator : online.values()) operator.send("type", "viewer.requests.changed");
    }

    static void customer(String line) {
        String[] word = line.split(" ", 2);
        String rest = word.length > 1 ? word[1] : "";
        Operator session = active;
        try {
            switch (word[0]) {
                case "request" -> {
                    String[] request = {token(16, true), String.format("%04d", random.nextInt(10000)),
                            String.format("%03d-%03d", random.nextInt(1000), random.nextInt(1000))};
                    synchronized (requests) { requests.add(request); }
                    System.out.println("request " + request[1] + " " + request[0]);
                    changed();
                }
                case "cancel" -> {
                    synchronized (requests) { requests.removeIf(r -> r[1].equals(rest)); }
                    changed();
                }
                case "drop" -> { for (Operator operator : online.values()) operator.socket.close(); }
                default -> {
                    if (session == null) { System.out.println("no session"); return; }
                    session.customer(word[0], rest);
                }
            }
        } catch (Exception e) { System.out.println("failed " + e); }
    }

    /** One operator's line socket, and the customer PC of the session it accepted. */
    static final class Operator {
        final Socket socket;
        OutputStream out;
        String account = "", request = "", session = "", capture = "", text = "", lastKey = "", incoming = "";
        String outgoing = "", promptId = "";
        byte[] outgoingData;
        ByteArrayOutputStream file;
        String fileName = "";
        int monitor, quality = 1, fps = 5, x = 100, y = 100;
        long sequence;
        boolean ctrl, selected, rdpPointer, dirty;
        final List<int[]> clicks = new ArrayList<>();

        Operator(Socket socket) { this.socket = socket; }

        synchronized void send(Object... values) {
            try { out.write((obj(values) + "\n").getBytes(StandardCharsets.UTF_8)); out.flush(); }
            catch (Exception e) { try { socket.close(); } catch (IOException ignored) {} }
        }

        void relay(String channel, Object... payload) throws Exception {
            send("type", "relay", "channel", channel, "sessionId", session, "payload", obj(payload));
        }

        void run() {
            try (socket) {
                out = socket.getOutputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                JSONObject login = new JSONObject(in.readLine());
                String[] cookie = web.get(login.optString("sessionToken"));
                if (!"viewer.login".equals(login.optString("type")) || cookie == null) { send("type", "error", "code", "AUTH_INVALID"); return; }
                String[] user = accounts.get(cookie[0]);
                if (!Boolean.parseBoolean(user[3]) || !Boolean.parseBoolean(user[4])) { send("type", "error", "code", "OPERATOR_FORBIDDEN"); return; }
                if (online.putIfAbsent(user[0], this) != null) { send("type", "error", "code", "ACCOUNT_ALREADY_ONLINE"); return; }
                account = user[0];
                try {
                    send("type", "viewer.logged_in", "id", user[0], "name", user[1]);
                    for (String line; (line = in.readLine()) != null; ) read(new JSONObject(line));
                } finally {
                    online.remove(account, this);
                    if (active == this) active = null;
                    System.out.println("offline " + account);
                }
            } catch (Exception e) { System.out.println("closed " + e); }
        }

        void read(JSONObject message) throws Exception {
            String type = message.optString("type"), id = message.optString("requestId");
            switch (type) {
                case "ping" -> send("type", "pong");
                case "viewer.requests.list" -> {
                    JSONArray rows = new JSONArray();
                    synchronized (requests) {
                        for (String[] r : requests) rows.put(obj("requestId", r[0], "ticket", r[1], "supportId", r[2], "state", "pending"));
                    }
                    send("type", "viewer.requests", "requests", rows);
                }
                case "viewer.request.reject" -> {
                    synchronized (requests) { requests.removeIf(r -> r[0].equals(id)); }
                    System.out.println("rejected " + id);
                    changed();
                }
                case "viewer.request.accept" -> {
                    boolean found;
                    synchronized (requests) { found = requests.removeIf(r -> r[0].equals(id)); }
                    if (!found) { send("type", "request.expired", "requestId", id); return; }
                    request = id; session = token(16, true); active = this;
                    send("type", "viewer.waiting", "requestId", id, "sessionId", session);
                    send("type", "session.started", "requestId", id, "sessionId", session,
                            "fileRelayVersion", 1, "fileRelayBps", 262144);
                    System.out.println("accepted " + id);
                    changed();
                    capture();
                    new Thread(this::frames).start();
                }
                case "relay" -> {
                    if (!session.equals(message.optString("sessionId"))) return;
                    JSONObject payload = message.getJSONObject("payload");
                    if ("file".equals(message.optString("channel"))) file(payload);
                    else control(payload);
                }
                default -> System.out.println("unknown " + type);
            }
        }

        /** Announces the monitors and a new capture of the selected one. */
        synchronized void capture() throws Exception {
            JSONArray list = new JSONArray();
            for (int i = 0; i < monitors.length; i++)
                list.put(obj("index", i, "width", monitors[i][0], "height", monitors[i][1], "primary", i == 0));
            relay("control", "kind", "monitor.list", "monitors", list, "selected", monitor,
                    "screenRefresh", true, "chat211", true, "supportEndConfirm209", true);
            capture = token(32, true);
            relay("control", "kind", "screen.capture.state", "state", "ready", "captureToken", capture, "firstSequence", sequence + 1);
            dirty = true;
        }

        void control(JSONObject p) throws Exception {
            String kind = p.optString("kind");
            if (p.has("chat211")) { chat(p.getJSONObject("chat211")); return; }
            if (!kind.startsWith("screen.options") && !kind.equals("keys.release") && !capture.equals(p.optString("captureToken"))) {
                System.out.println("stale " + kind); return;
            }
            System.out.println(kind + " " + p);
            synchronized (this) {
                switch (kind) {
                    case "mouse.move", "mouse.down", "mouse.up" -> {
                        x = p.optInt("x"); y = p.optInt("y");
                        if (kind.equals("mouse.down")) clicks.add(new int[]{x, y, "right".equals(p.optString("button")) ? 1 : 0});
                        if (clicks.size() > 8) clicks.remove(0);
                    }
                    case "mouse.wheel" -> lastKey = "wheel " + p.optInt("delta");
                    case "key.down" -> {
                        int vk = p.optInt("vk");
                        if (vk == 17) ctrl = true;
                        else if (ctrl && vk == 'A') selected = true;
                        else if (vk == 8 && !text.isEmpty()) text = selected ? "" : text.substring(0, text.length() - 1);
                        else if (!ctrl && (vk == 32 || vk >= '0' && vk <= '9' || vk >= 'A' && vk <= 'Z')) { text += (char) vk; selected = false; }
                        lastKey = (ctrl && vk != 17 ? "Ctrl+" : "") + (vk >= '0' && vk <= 'Z' ? String.valueOf((char) vk) : "vk " + vk);
                    }
                    case "key.up" -> { if (p.optInt("vk") == 17) ctrl = false; }
                    case "keys.release" -> ctrl = false;
                    case "clipboard.paste" -> {
                        text += p.optString("text"); selected = false;
                        relay("control", "kind", "clipboard.result", "token", p.optString("token"), "ok", true);
                    }
                    case "clipboard.copy" -> relay("control", "kind", "clipboard.result", "token", p.optString("token"),
                            "ok", selected && !text.isEmpty(), "text", selected ? text : "");
                    case "monitor.select" -> { monitor = p.optInt("index"); capture(); }
                    case "screen.options" -> {
                        quality = p.optInt("qualityMode", quality); fps = Math.max(1, p.optInt("fps", fps));
                        if (p.optBoolean("refresh")) { rdpPointer = p.optBoolean("rdpPointer"); capture(); }
                    }
                    default -> { return; }
                }
                dirty = true;
            }
        }

        /** Sends a frame whenever the screen changed, and at least every second. */
        void frames() {
            long last = 0;
            while (!socket.isClosed() && active == this) {
                try {
                    Thread.sleep(1000 / fps);
                    synchronized (this) {
                        if (!dirty && System.currentTimeMillis() - last < 1000) continue;
                        dirty = false; last = System.currentTimeMillis();
                        int width = monitors[monitor][0], height = monitors[monitor][1];
                        BufferedImage image = draw(width, height);
                        String encoding = quality >= 2 ? "png" : "jpeg";
                        relay("screen", "kind", "screen.frame", "captureToken", capture, "sequence", ++sequence,
                                "desktop", "normal", "monitorIndex", monitor, "originalWidth", width, "originalHeight", height,
                                "frameWidth", width, "frameHeight", height, "encoding", encoding,
                                "jpegBase64", Base64.getEncoder().encodeToString(encode(image, encoding)));
                    }
                } catch (Exception e) { System.out.println("frames stopped " + e); return; }
            }
        }

        BufferedImage draw(int width, int height) {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(monitor == 0 ? new Color(0x1F4E79) : new Color(0x2E6B3A)); g.fillRect(0, 0, width, height);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 18)); g.setColor(Color.WHITE);
            g.drawString("Monitor " + (monitor + 1) + "   key: " + lastKey, 20, 30);
            g.fillRect(20, 50, width - 40, 40);
            g.setColor(selected ? new Color(0x3366CC) : Color.BLACK); g.drawString(text, 26, 76);
            for (int[] click : clicks) {
                g.setColor(click[2] == 1 ? Color.ORANGE : Color.YELLOW); g.fillOval(click[0] - 6, click[1] - 6, 12, 12);
            }
            g.setColor(Color.RED); g.setStroke(new BasicStroke(rdpPointer ? 4 : 2));
            g.drawLine(x - 10, y, x + 10, y); g.drawLine(x, y - 10, x, y + 10);
            g.dispose();
            return image;
        }

        byte[] encode(BufferedImage image, String encoding) throws IOException {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (encoding.equals("png")) { ImageIO.write(image, "png", data); return data.toByteArray(); }
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT); param.setCompressionQuality(quality == 0 ? .4f : .8f);
            try (MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(data)) {
                writer.setOutput(stream); writer.write(null, new IIOImage(image, null, null), param);
            }
            writer.dispose();
            return data.toByteArray();
        }

        void chat(JSONObject m) throws Exception {
            String op = m.optString("operation"), id = m.optString("id");
            if (op.equals("text")) System.out.println("chat " + m.optString("text"));
            if (op.equals("hello") || op.equals("text")) reply(op.equals("hello") ? "ready" : "ack", id, null);
        }

        void reply(String op, String id, String text) throws Exception {
            JSONObject m = obj("version", 1, "operation", op, "requestId", request, "sessionId", session, "id", id);
            if (text != null) m.put("text", text);
            relay("control", "kind", "screen.options.applied", "chat211", m);
        }

        /** The customer's side of a file transfer: accepts offers, and sends the file it offered. */
        void file(JSONObject p) throws Exception {
            String kind = p.optString("kind"), id = p.optString("id");
            switch (kind) {
                case "file.offer" -> {
                    incoming = id; fileName = Path.of(p.optString("name")).getFileName().toString(); file = new ByteArrayOutputStream();
                    relay("file", "kind", "file.accept", "session", session, "id", id);
                }
                case "file.chunk" -> { if (id.equals(incoming)) file.write(Base64.getDecoder().decode(p.optString("data"))); }
                case "file.finish" -> {
                    if (!id.equals(incoming)) return;
                    relay("file", "kind", "file.verifying", "session", session, "id", id);
                    String digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(file.toByteArray()));
                    if (!digest.equals(p.optString("sha256"))) { relay("file", "kind", "file.cancel", "session", session, "id", id); return; }
                    Files.write(received.resolve(fileName), file.toByteArray());
                    System.out.println("received " + fileName);
                    relay("file", "kind", "file.complete", "session", session, "id", id, "sha256", digest);
                    incoming = "";
                }
                case "file.accept" -> {
                    if (!id.equals(outgoing)) return;
                    for (int at = 0; at < outgoingData.length; at += 12288)
                        relay("file", "kind", "file.chunk", "session", session, "id", id, "offset", at, "data",
                                Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(outgoingData, at, Math.min(outgoingData.length, at + 12288))));
                    relay("file", "kind", "file.finish", "session", session, "id", id,
                            "sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(outgoingData)));
                }
                case "file.complete" -> { if (id.equals(outgoing)) { System.out.println("delivered " + id); outgoing = ""; } }
                case "file.cancel" -> { System.out.println("file cancelled " + id); if (id.equals(outgoing)) outgoing = ""; incoming = ""; }
                default -> { }
            }
        }

        void customer(String command, String rest) throws Exception {
            switch (command) {
                case "chat" -> reply("text", token(16, true), rest);
                case "offer" -> {
                    Path path = Path.of(rest);
                    outgoingData = Files.readAllBytes(path); outgoing = token(16, true);
                    relay("file", "kind", "file.offer", "session", session, "id", outgoing,
                            "name", path.getFileName().toString(), "size", outgoingData.length);
                }
                case "confirm" -> {
                    relay("control", "kind", "screen.options.applied", "supportEndConfirmation209",
                            obj("requestId", request, "sessionId", session, "promptId", prompt(rest), "phase", rest));
                }
                case "restrict", "free" -> {
                    relay("control", "kind", "screen.input.state", "restricted", command.equals("restrict"));
                }
                case "end" -> { send("type", "session.ended", "requestId", request, "sessionId", session); active = null; }
                default -> System.out.println("unknown " + command);
            }
        }

        String prompt(String phase) {
            if (phase.equals("open") || promptId.isEmpty()) promptId = token(16, true);
            return promptId;
        }
    }
}
