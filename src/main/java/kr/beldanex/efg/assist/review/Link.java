/*
 * Connects an operator's support viewer to a host. It logs in over HTTPS to get a session cookie
 * and a CSRF token, then opens a TLS socket and exchanges newline-delimited JSON with the host. A
 * reader thread created by start runs connect, which passes each received line to read; read
 * handles authentication, request lists, session start, pongs and relayed control, file and screen
 * messages. Outgoing messages pass through enqueue onto a single-thread bounded executor that
 * re-checks session, socket, network revision and capture token just before writing. Almost all
 * mutable state is guarded by the network object's monitor, and two heartbeat tasks begin only
 * after the first login acknowledgement. retire and waitForNetwork let the reader loop reconnect
 * after a loss, while finish ends everything exactly once.
 */
package kr.beldanex.efg.assist.review;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves one login lifetime: closed is only ever set, and finish shuts both executors down, so a
 * finished instance cannot be restarted.
 */
final class Link {
    /**
     * Callbacks arrive on the reader, output, heartbeat or caller threads, and many of them run
     * while the network monitor is held, so a slow implementation delays every other Link call.
     */
    interface Events {
        default void waiting(String message) {}
        void online(String account);
        void joined();
        void requests(JSONArray requests);
        void frame(JSONObject message);
        default void latency(long milliseconds) {}
        void note(String message);
        void reset(String message);
        void ended(String message);
        default void issue(String category) {}
        default void preview(String key, long revision, String text) {}
        default void offer(String key) {}
        default void received(Exchange.Item item) {}

        default void chatChanged(boolean arrived) {}

        default void customerPrompt(boolean prompting, boolean transfers) {}
    }

    private final Events events;

    Link(Events events) {
        this.events = events;
    }

    private static final String HOST = "remote.example";
    /**
     * Replaced with a fresh Session after each recovery in start; queued output tasks keep the
     * instance they saw and drop their message once it differs.
     */
    volatile Session session = new Session();
    /**
     * Besides tracking connectivity, this object is the monitor lock for the mutable fields below,
     * and waitForNetwork sleeps on it.
     */
    private final NetworkState network = new NetworkState();
    private final Visit visit = new Visit();
    /**
     * renewing marks a screen refresh in progress; renewSent becomes true once dispatchRenew has
     * let its options message through.
     */
    private boolean renewing;
    private boolean renewSent;
    private boolean scheduled;
    private boolean supportsRefresh;
    private MonitorList roster;
    /**
     * -1 means no monitor switch or refresh is pending; otherwise it is the monitor whose new
     * frame must be seen and presented before ready allows input again.
     */
    private int targetIndex = -1;
    /**
     * oldCapture is the capture token in use when the switch began, whose frames are then ignored;
     * verifiedCapture is the first accepted frame token from the target monitor, which present
     * requires.
     */
    private String oldCapture = "", verifiedCapture = "";
    /**
     * switchedAt drives the 10 s switch timeout in beat and the delay note in pulse; lastRenew is
     * -1 until the first refresh and limits refreshes to one per 2 s.
     */
    private long switchedAt, lastRenew = -1;
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Runs pulse and beat on a single thread once login is acknowledged.
     */
    private final ScheduledExecutorService heartbeat = Executors.newSingleThreadScheduledExecutor();
    /**
     * One worker with room for 80 queued tasks; when the queue is full, execute throws and enqueue
     * ends the whole support session.
     */
    private final ThreadPoolExecutor output = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(80));
    /**
     * UUID token of the clipboard request awaiting clipboard.result; empty means none is pending,
     * and a pending one blocks screen refresh.
     */
    private volatile String clipToken = "";
    /**
     * True for a copy request, which reads text from the customer; false for a paste, which sends
     * text.
     */
    private boolean copying;
    private long clipTime;
    private volatile boolean authenticated;
    /**
     * Set while the transport is being torn down, which stops the connect loop; start clears it
     * only after waiting for the network.
     */
    private volatile boolean retiring;
    /**
     * wire is the TLS layer over raw; closing raw from another thread unblocks a pending read on
     * the reader thread.
     */
    private volatile SSLSocket wire;
    private volatile Socket raw;
    /**
     * cookie and csrf come from the login response's Set-Cookie headers; account is the user id
     * from /api/me, which must stay the same across reconnects.
     */
    private String cookie = "", csrf = "", account = "";
    /**
     * recovering makes IOExceptions before re-authentication retryable; waitedForPrevious limits
     * the long wait for an already-online account to once per recovery.
     */
    private boolean recovering, waitedForPrevious;
    private Exchange files;
    private Chat chat;
    /**
     * Request id of the current session; chat creation and customer prompts are checked against
     * it.
     */
    private String chatRequest = "";
    private boolean delayShown;
    private boolean pointerRequested;
    /**
     * Capture tokens in effect when a file transfer or clipboard request began; once the token no
     * longer passes ready, the transfer is cancelled or the result is ignored.
     */
    private String fileStamp = "", clipStamp = "";
    /**
     * Number of queued messages tied to a capture token; incremented in enqueue and decremented in
     * the task's finally block, and refresh and monitor switching require it to be zero.
     */
    private int pendingControls;

    /**
     * Caller-facing elapsed support time; finish treats a negative value as no visit having
     * started.
     */
    long duration() {
        synchronized (network) {
            return visit.elapsed(now());
        }
    }

    long roundTrip() {
        synchronized (network) { return visit.latency(now()); }
    }

    /**
     * Conditions are tested in priority order and the first match wins, so a connection problem is
     * reported even while the customer is also confirming the end.
     */
    String controlState(String reference) {
        synchronized (network) {
            if (!usable())                      return "연결 확인 중";
            if (session.holding())              return "고객이 종료 확인 중";
            if (session.restricted())           return "고객 PC에서 입력 제한";
            if (targetIndex >= 0)               return "새 화면 확인 중";
            return ready(reference) ? "입력 가능" : "새 화면 대기 중";
        }
    }

    /**
     * Ignores prompts meant for another session or request and any payload visit.observe refuses.
     * transfers is computed before cancelFiles so the callback can still tell that a running
     * transfer was interrupted. While the prompt is open, held keys are released, files are
     * cancelled and a pending switch is abandoned.
     */
    private void customerPrompt(JSONObject payload, String sessionId) {
        synchronized (network) {
            if (retiring || closed.get() || !authenticated || !session.matches(sessionId) || !session.concerns(chatRequest)) return;
            if (!visit.observe(payload, chatRequest, sessionId)) return;
            boolean open = visit.open();
            Exchange transfer = files;
            boolean transfers = open && transfer != null && transfer.busy();
            session.hold(open);
            if (open) {
                enqueue(control(obj("kind", "keys.release")), null);
                cancelFiles();
                if (targetIndex >= 0) clearSwitch();
            }
            events.customerPrompt(open, transfers);
        }
    }

    /**
     * Requires the host's last monitor list to have advertised screenRefresh.
     */
    boolean screenRefreshAvailable() {
        synchronized (network) { return supportsRefresh && usable() && roster != null && session.matches(session.id()); }
    }

    boolean pointerRequested() {
        synchronized (network) { return pointerRequested; }
    }

    /**
     * Caller holds the network lock. A refresh is allowed only with no busy transfer, no clipboard
     * request and no queued input, so nothing tied to the old capture token is still in flight
     * when that token is retired.
     */
    private boolean canRenew(String reference) {
        if (!usable() || !supportsRefresh || roster == null || !session.refreshable(reference)) return false;
        Exchange transfer = files;
        return (transfer == null || !transfer.busy()) && clipToken.isEmpty() && pendingControls == 0;
    }

    /**
     * Returns an empty string on success, otherwise a message to show. mode must be 0–2 and fps
     * 5–20, so fps 30 is refused. With lastRenew at 1000 ms, a call at 2500 ms gives 1500 < 2000
     * and is rejected. targetIndex is set to the currently selected monitor, so frame filtering
     * treats a refresh like a switch to the same monitor. The refresh flag in the payload is what
     * routes the message through dispatchRenew on the output thread.
     */
    String renew(String reference, long revision, int mode, int fps, boolean pointer) {
        synchronized (network) {
            if (!network.valid(revision) || !usable()) return "연결이 바뀌었습니다. 다시 확인하세요.";
            if (!supportsRefresh || roster == null) return "이 호스트는 화면 다시 받기를 지원하지 않습니다.";
            if (targetIndex >= 0)                        return "이미 새 화면을 기다리고 있습니다.";
            Exchange transfer = files;
            if (transfer != null && transfer.busy())     return "파일 전송을 마친 뒤 다시 시도하세요.";
            if (!canRenew(reference) || mode < 0 || mode > 2
                || fps < 5 || fps > 20)                 return "일반 화면이 표시되고 입력 제한이 해제된 후 다시 시도하세요.";
            long now = now();
            if (lastRenew >= 0 && now - lastRenew < 2000) return "2초 후 다시 시도하세요.";
            switchedAt = now;
            lastRenew = now;
            oldCapture = reference;
            targetIndex = roster.selected;
            verifiedCapture = "";
            renewing = true;
            delayShown = false;
            renewSent = false;
            events.reset("화면 다시 받는 중…");
            enqueue(control(obj("kind", "screen.options", "qualityMode", mode, "fps", fps,
                    "expectedDesktop", "normal", "captureToken", reference, "rdpPointer", pointer,
                    "refresh", true)), null);
            return "";
        }
    }

    /**
     * Runs on the output thread just before screen.options is written and lets it through at most
     * once. It requires the same session and token, the same selected monitor, at most 1500 ms of
     * queueing, and session.retireFrame accepting the token; otherwise the refresh is abandoned
     * and presentation paused.
     */
    private boolean dispatchRenew(Session owner, JSONObject payload, long sent) {
        synchronized (network) {
            String reference = payload.optString("captureToken");
            if (!renewing || renewSent || owner != session || !oldCapture.equals(reference)) return false;
            if (!canRenew(reference) || targetIndex != roster.selected
                || now() - sent > 1500 || !session.retireFrame(reference)) {
                clearSwitch();
                session.pausePresentation();
                events.reset("화면 상태가 바뀌었습니다. 새 화면 대기 중");
                return false;
            }
            renewSent = true;
            pointerRequested = payload.optBoolean("rdpPointer");
            return true;
        }
    }

    MonitorList monitors() {
        synchronized (network) { return roster; }
    }

    /**
     * Caller holds the network lock; returns every switch and refresh field to idle, which lets
     * ready succeed again.
     */
    private void clearSwitch() {
        targetIndex = -1; verifiedCapture = ""; oldCapture = ""; switchedAt = 0; delayShown = false; renewSent = false; renewing = false;
    }

    /**
     * candidate must be the very roster instance currently held, so a list shown before a newer
     * monitor.list arrived is refused. Both messages share one reference and are written in a
     * single batch, so either both go out or both are dropped. The status label is one-based, so
     * index 0 shows monitor 1. The result is false if the link finished meanwhile, for example
     * because the queue overflowed.
     */
    boolean selectMonitor(String reference, long revision, MonitorList candidate, int index) {
        synchronized (network) {
            if (candidate == null || candidate != roster
                || index == candidate.selected || candidate.slot(index) < 0 || !network.valid(revision)
                || pendingControls != 0 || !ready(reference)) return false;
            cancelFiles();
            targetIndex = index;
            oldCapture = reference;
            verifiedCapture = "";
            switchedAt = now();
            enqueue(control(obj("kind", "keys.release")), reference,
                    control(obj("kind", "monitor.select", "index", index,
                    "expectedDesktop", "normal", "captureToken", reference)));
            events.reset("모니터 " + (index + 1) + " 화면 확인 중…");
            return !closed.get();
        }
    }

    /**
     * Wraps a payload in a control relay envelope with the session id taken at build time, not at
     * send time.
     */
    private JSONObject control(JSONObject payload) {
        return obj("type", "relay", "channel", "control", "sessionId", session.id(), "payload", payload);
    }

    /**
     * Presses the keys in order and releases them in reverse. For keys [A, B, C], count is 3 and
     * total 6: indices 0–2 send A, B, C down; index 3 maps to 6-3-1 = 2 (C up), then 4 to B and 5
     * to A. The whole batch shares one reference, so it is written in one piece or not at all.
     */
    boolean shortcut(String reference, long revision, KeyPad pad) {
        synchronized (network) {
            if (pad == null || !network.valid(revision) || !ready(reference)) return false;
            int count = pad.keys.length, total = count * 2;
            JSONObject[] batch = new JSONObject[total];
            for (int index = 0; index < total; index++) {
                int vk = pad.keys[index < count ? index : total - index - 1];
                batch[index] = control(obj("kind", index < count ? "key.down" : "key.up",
                        "vk", vk, "scan", KeyPad.scan(vk), "extended", KeyPad.extended(vk),
                        "expectedDesktop", "normal", "captureToken", reference));
            }
            enqueue(batch[0], reference, Arrays.copyOfRange(batch, 1, total));
            return !closed.get();
        }
    }

    /**
     * Monotonic milliseconds, unaffected by wall-clock changes; only differences between values
     * are meaningful.
     */
    static long now() {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    }

    /**
     * Arguments alternate key and value, and every key must be a String; a checked JSONException
     * is turned into an unchecked exception.
     */
    static JSONObject obj(Object... values) {
        JSONObject result = new JSONObject();
        try {
            for (int index = 0; index < values.length; index += 2)
                result.put((String) values[index], values[index + 1]);
        } catch (JSONException impossible) {
            throw new IllegalArgumentException();
        }
        return result;
    }

    /**
     * Goes to the fixed host without a proxy and without following redirects, so only a 200
     * response counts as success and anything else becomes a Failed message. A non-null body makes
     * it a POST carrying Origin and, once known, the CSRF token.
     */
    private JSONObject web(String path, JSONObject body) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection)
                new URL("https://" + HOST + path).openConnection(Proxy.NO_PROXY);
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(9000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Accept", "application/json");
            if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", "efg_session=" + cookie);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Origin", "https://" + HOST);
                connection.setRequestProperty("Content-Type", "application/json");
                if (!csrf.isEmpty()) connection.setRequestProperty("X-CSRF-Token", csrf);
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(data);
                } finally { Arrays.fill(data, (byte) 0); }
            }
            int code = connection.getResponseCode();
            if (code != 200) throw new Failed(code == 429
                    ? "로그인 시도가 많습니다. 잠시 후 다시 시도하세요."
                    : code == 401 || code == 403 ? "계정 정보와 상담원 승인을 확인하세요."
                    : "홈페이지 응답 오류 (" + code + ")");
            if (path.equals("/api/login")) {
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
                    if ("Set-Cookie".equalsIgnoreCase(header.getKey()))
                        for (String value : header.getValue()) {
                            // Keeps only the name=value part before the first ';' and splits it at
                            // the first '='; "efg_session=X; Path=/" gives name efg_session and
                            // value X, accepted only if X is exactly 43 characters from
                            // [A-Za-z0-9_-].
                            String[] part = value.split(";", 2)[0].split("=", 2);
                            if (part.length == 2 && part[1].matches("[A-Za-z0-9_-]{43}")) {
                                if (part[0].equals("efg_session")) cookie = part[1];
                                if (part[0].equals("efg_csrf")) csrf = part[1];
                            }
                        }
            }
            try (InputStream source = connection.getInputStream();
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[2048]; int read;
                while ((read = source.read(chunk)) != -1) {
                    // Limits the response body to 64 KiB; a larger body raises IOException instead
                    // of being parsed.
                    if (buffer.size() + read > 64 * 1024) throw new IOException();
                    buffer.write(chunk, 0, read);
                }
                return new JSONObject(buffer.toString("UTF-8"));
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Runs the whole connection lifetime on a new thread. Login happens once; the loop then
     * reconnects after network losses for as long as recovery is allowed.
     */
    void start(String login, char[] secret) {
        new Thread(() -> {
            String reason = "홈페이지 연결을 확인한 뒤 다시 로그인하세요.";
            try {
                if (closed.get()) return;
                JSONObject response;
                try {
                    response = web("/api/login",
                            obj("username", login, "password", new String(secret)));
                } finally {
                    // The caller's password array is cleared as soon as the login request is sent,
                    // whether or not it succeeded.
                    Arrays.fill(secret, '\0');
                }
                if (!response.optBoolean("ok") || cookie.isEmpty() || csrf.isEmpty())
                    throw new Failed("로그인 정보를 확인하세요.");
                reason = "지원 연결을 확인할 수 없습니다. 다시 로그인하세요.";
                for (;;) {
                    if (closed.get()) return;
                    // connect returns normally only when the link was closed, so a return ends the
                    // thread.
                    try { connect(); return; }
                    // 확정된 실패와 인증서·프로토콜 오류는 재시도하지 않는다.
                    catch (Failed | SSLHandshakeException | SSLPeerUnverifiedException | SSLProtocolException fatal) { throw fatal; }
                    catch (IOException network) {
                        if (closed.get()) return;
                        // A failure before the first successful login is fatal; only a session
                        // that had authenticated, or one already recovering, is retried.
                        if (!authenticated && !recovering) throw network;
                        if ("line limit".equals(network.getMessage()))
                            throw new Failed("지원 화면의 크기 제한을 초과했습니다.");
                        // Tears down the old transport before waiting, and a fresh Session with
                        // retiring cleared is installed only after the wait succeeds, just before
                        // the next connect.
                        retire();
                        recovering = true;
                        // PreviousConnection selects the long wait used when the server still
                        // holds an earlier login for this account.
                        if (!waitForNetwork(network instanceof PreviousConnection)) return;
                        if (closed.get()) return;
                        session = new Session();
                        retiring = false;
                    }
                }
            } catch (Failed failure) {
                if (!closed.get()) events.issue("request_failed");
                finish(failure.getMessage());
            }
            catch (SSLHandshakeException | SSLPeerUnverifiedException failure) {
                finish("서버 인증서를 확인할 수 없어 연결을 중지했습니다.");
            }
            catch (Exception failure) { finish(reason); }
            finally {
                Arrays.fill(secret, '\0');
                // finish acts only on its first call, so this generic message appears only if no
                // earlier path already ended the link. Logout is attempted only with both tokens,
                // and its failures are ignored.
                finish("연결 종료");
                try { if (raw != null) raw.close(); } catch (IOException ignored) {}
                try { if (!cookie.isEmpty() && !csrf.isEmpty()) web("/api/logout", obj()); } catch (Exception ignored) {}
                account = ""; csrf = ""; cookie = "";
            }
        }, "support-reader").start();
    }

    /**
     * Re-checks the account through /api/me on every attempt, so a reconnect is refused if the
     * account changed or lost approval.
     */
    private void connect() throws Exception {
        if (closed.get()) return;
        verifyAccount(web("/api/me", null).getJSONObject("user"));
        if (closed.get()) return;
        raw = new Socket();
        if (closed.get()) return;
        raw.connect(new InetSocketAddress(HOST, 38444), 9000);
        raw.setTcpNoDelay(true);
        // TLS is layered over the already-connected socket with autoClose true, so closing wire
        // also closes raw; the HTTPS identification algorithm adds host name verification to the
        // handshake.
        wire = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                .createSocket(raw, HOST, 38444, true);
        SSLParameters tls = wire.getSSLParameters();
        tls.setEndpointIdentificationAlgorithm("HTTPS");
        wire.setSSLParameters(tls);
        // 15 s read timeout until the login acknowledgement, which raises it to 45 s.
        wire.setSoTimeout(15000);
        wire.startHandshake();
        if (closed.get()) return;
        write(wire, obj("type", "viewer.login", "protocol", "efg-remote-v1",
                "sessionToken", cookie, "fileRelayVersion", 1));
        Session.Lines lines = new Session.Lines(wire.getInputStream());
        while (!closed.get() && !retiring) {
            String line = lines.next();
            if (retiring || closed.get()) break;
            read(new JSONObject(line));
        }
        // Leaving the loop because of retiring is reported as EOFException so start treats it as a
        // network loss and recovers; leaving because closed was set returns normally and stops the
        // thread.
        if (retiring) throw new EOFException();
    }

    /**
     * id must be non-empty and equal to any earlier account id, and the user must be approved,
     * have the website-v1 permission source and carry the operator flag.
     */
    private void verifyAccount(JSONObject user) throws Exception {
        String id = user.getString("id");
        if (id.isEmpty() || (!account.isEmpty() && !id.equals(account))
                || !user.optBoolean("approved")
                || !"website-v1".equals(user.optString("remoteSupportPermissionSource"))
                || !user.optBoolean("remoteSupportOperator"))
            throw new Failed("홈페이지에서 상담원 권한과 종료일을 확인하세요.");
        account = id;
    }

    /**
     * Returns false when the link closes while waiting and throws Failed when a deadline passes.
     * It proceeds once the network is available and at least backoff ms have passed since the
     * loss; a negative retryDelay means give up. The overall limit is 30 s, or 95 s with a 65 s
     * backoff when an earlier connection is still registered.
     */
    private boolean waitForNetwork(boolean previousSocket) throws Exception {
        long firstLoss = now();
        int backoff = network.retryDelay(firstLoss);
        if (backoff < 0) throw new Failed("연결 복구에 실패했습니다. 네트워크를 확인하고 다시 로그인하세요.");
        int attempt = network.attempts();
        Boolean wasNetworkOpen = null;
        if (previousSocket) { waitedForPrevious = true; backoff = 65_000; }
        for (;;) {
            long firstVisibleAt;
            boolean networkOpen;
            synchronized (network) {
                if (closed.get()) return false;
                long waited = now() - firstLoss;
                if (previousSocket ? waited >= 95_000 : waited >= 30_000)
                    throw new Failed("인터넷 연결이 끊겼습니다. 연결 후 다시 로그인하세요.");
                // Example with backoff 2000 and the network up: the first pass shows the reconnect
                // message, the second sleeps about 2000 ms on the monitor, and the third breaks.
                // If the network stays down, the loop sleeps until 30 s and then throws.
                if (network.available() && waited >= backoff) break;
                firstVisibleAt = network.available() ? backoff : (previousSocket ? 95_000 : 30_000);
                long remaining = firstVisibleAt - waited;
                // A message is shown only on the first pass or when availability flips; otherwise
                // the thread sleeps until the next deadline or until it is woken.
                if (wasNetworkOpen != null && wasNetworkOpen == network.available()) {
                    network.wait(Math.max(1, remaining));
                    continue;
                }
                wasNetworkOpen = network.available();
                networkOpen = wasNetworkOpen;
            }
            events.waiting(previousSocket
                            ? "기존 접속이 남아 있어 65초 후 다시 확인합니다. 다른 뷰어를 사용 중이면 취소하세요."
                            : networkOpen
                            ? "대기실 재연결 준비 중 · " + attempt + "/3"
                            : "네트워크 연결 대기 중 · 최대 30초");
        }
        events.waiting("상담원 권한 확인 중 · " + attempt + "/3");
        return !closed.get();
    }

    /**
     * Called on the reader thread after an IOException. It drops all per-session state, including
     * queued output and pending input counts, then closes the socket outside the lock.
     */
    private void retire() {
        synchronized (network) {
            authenticated = false;
            retiring = true;
            network.retire();
            session.end();
            pendingControls = 0; stopFiles(); output.getQueue().clear(); roster = null;
            clearSwitch(); pointerRequested = false; supportsRefresh = false; lastRenew = -1;
        }
        try { if (raw != null) raw.close(); } catch (IOException ignored) {}
    }

    /**
     * Acts only for the socket currently in use and only once per transport, through the retiring
     * check. The socket is closed on a separate thread so the caller, which may hold the network
     * lock, does not block; the reader's blocked read then fails and start runs recovery.
     */
    private void interruptTransport(SSLSocket observed) {
        Socket socket;
        synchronized (network) {
            if (closed.get() || !authenticated || retiring || observed != wire) return;
            retiring = true;
            network.retire();
            socket = raw;
        }
        events.reset("통신이 끊겨 입력을 중지했습니다.");
        new Thread(() -> {
            try { if (socket != null) socket.close(); } catch (IOException ignored) {}
        }, "support-disconnect").start();
    }

    /**
     * One JSON object per line in UTF-8. Used by the reader thread for login and by the output
     * thread for everything else.
     */
    private static void write(SSLSocket socket, JSONObject json) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write((json + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Called once frames are shown. During a switch, only the verified token from the target
     * monitor counts, and a successful show then ends the switch, which re-enables input.
     */
    boolean present(String reference, long firstSequence, long lastSequence, long revision) {
        synchronized (network) {
            if (!usable() || !network.valid(revision)) return false;
            if (targetIndex >= 0) {
                if (!reference.equals(verifiedCapture) || roster == null || roster.selected != targetIndex) return false;
            }
            if (!session.show(reference, firstSequence, lastSequence)) return false;
            if (targetIndex >= 0) clearSwitch();
            return true;
        }
    }

    /**
     * Callers pass this value back later so network.valid can reject requests made before a
     * network change.
     */
    long revision() { return network.revision(); }

    boolean ready(String reference) {
        synchronized (network) {
            return targetIndex < 0 && usable() && session.canInput(reference, now());
        }
    }

    private boolean usable() { return authenticated && !closed.get() && !retiring && network.open(); }

    /**
     * Route and latency are updated even when not authenticated, so waitForNetwork sees
     * availability changes. If anything is in flight (a busy transfer, a half-received frame, a
     * switch, queued input or a pending session step), the transport is dropped; otherwise the
     * socket is kept and a ping is sent if the network is up.
     */
    void networkChanged(boolean available, boolean middleOfFrame) {
        synchronized (network) {
            network.route(available, now());
            visit.clearLatency();
            if (closed.get() || !authenticated || retiring) return;
            session.pausePresentation();
            clearClip();
            Chat openChat = chat;
            if (openChat != null) openChat.route();
            Exchange transfer = files;
            if ((transfer != null && transfer.busy()) || middleOfFrame ||
                    targetIndex >= 0 || pendingControls > 0 || session.pending()) {
                interruptTransport(wire);
                return;
            }
            events.reset(available ? "네트워크 전환 중 · 입력 일시 중지"
                        : "연결 끊김 · 네트워크 복구 대기 중");
            if (available) probe();
        }
    }

    /**
     * Caller holds the network lock; the ping is queued only when network.ping allows it.
     */
    private void probe() {
        if (network.ping(now())) enqueue(obj("type", "ping"), null);
    }

    /**
     * Every 5 s. A monitor switch unconfirmed for 10 s ends support, but a refresh only gets the
     * delay note from pulse. An expired network drops the transport; otherwise a ping is sent or
     * the latency reported, and the request list is refreshed while idle.
     */
    private void beat() {
        synchronized (network) {
            if (!authenticated || closed.get() || retiring) return;
            long now = now();
            if (targetIndex >= 0 && !renewing && now - switchedAt >= 10_000) {
                finish("모니터 전환을 확인하지 못해 지원을 종료했습니다. 고객에게 새 요청을 받아 주세요.");
                return;
            }
            if (network.expired(now)) {
                interruptTransport(wire);
                return;
            }
            long rtt = network.pending(now);
            if (rtt < 0) probe();
            else events.latency(rtt);
            if (session.idle() && network.open()) refresh();
        }
    }

    /**
     * Records the time, network revision, socket, session and input generation at call time; the
     * task on the output thread drops its message if any of them has changed by the time it runs.
     * A non-null reference marks input tied to a capture token and counts it in pendingControls.
     */
    private void enqueue(JSONObject primary, String reference, JSONObject... extras) {
        if (closed.get() || !authenticated || retiring) return;
        boolean health = "ping".equals(primary.optString("type"));
        long issued = now(), networkRevision = network.revision();
        SSLSocket channel = wire;
        Session owner = session;
        long generation = owner.inputGeneration();
        JSONObject content = primary.optJSONObject("payload");
        // Chat messages are dropped if the chat was replaced, the link is unusable, or they waited
        // 15 s or longer.
        Chat reply = content != null && content.has("chat211") ? chat : null;
        if (reference != null) pendingControls++;
        try { output.execute(() -> {
            try {
            if (closed.get() || retiring || owner != session || channel != wire || !authenticated) return;
            // Pings skip the revision check so they can still probe a network that just changed.
            if (!health && !network.valid(networkRevision)) return;
            if (content != null && content.optBoolean("refresh") && !dispatchRenew(owner, content, issued)) return;
            if (reply != null) {
                synchronized (network) {
                    if (reply != chat || !usable() ||
                            !owner.matches(reply.sid) || now() - issued >= 15_000) return;
                }
            }
            if ("file".equals(primary.optString("channel"))) {
                JSONObject message = primary.optJSONObject("payload");
                String kind = message.optString("kind");
                synchronized (network) {
                    // File messages other than cancel and complete go out only for the active
                    // transfer and while its capture token still passes ready.
                    if (files == null || !owner.matches(primary.optString("sessionId"))) return;
                    if (!"file.cancel".equals(kind) && !"file.complete".equals(kind) &&
                            (!files.active().equals(message.optString("id")) || !ready(fileStamp))) return;
                }
            }
            if (reference != null && (owner.holding() || generation != owner.inputGeneration())) return;
            // Input that the capture no longer accepts, or that waited more than 1500 ms, ends the
            // support session unless a customer hold or a new input generation explains the
            // change; a refresh's screen.options is just dropped.
            if (reference != null && (!owner.canInput(reference, now()) || now() - issued > 1500)) {
                if (!owner.holding() && generation == owner.inputGeneration()) {
                    if (primary.optJSONObject("payload") != null && "screen.options".equals(
                            primary.optJSONObject("payload").optString("kind"))) return;
                    if (owner == session && network.valid(networkRevision)) finish("화면 또는 연결 상태가 바뀌어 입력을 중지했습니다.");
                }
                return;
            }
            try {
                if (reference != null && generation != owner.inputGeneration()) return;
                if (extras.length == 0) write(channel, primary);
                else {
                    StringBuilder batch = new StringBuilder(primary.toString()).append('\n');
                    for (JSONObject part : extras) batch.append(part).append('\n');
                    // All lines of a batch are re-checked together and written in one call, so a
                    // monitor switch or key combination is never sent in part.
                    if (closed.get() || retiring || owner != session || channel != wire ||
                            !network.valid(networkRevision) ||
                            generation != owner.inputGeneration() || !owner.canInput(reference, now()) ||
                            now() - issued > 1500) return;
                    OutputStream out = channel.getOutputStream();
                    out.write(batch.toString().getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            } catch (IOException failure) {
                interruptTransport(channel);
            }
            } finally {
                if (reference != null) synchronized (network) {
                    // Decremented only for the session that counted it, since retire already reset
                    // the counter for a new session.
                    if (session == owner && pendingControls > 0) pendingControls--;
                }
            }
        }); } catch (RejectedExecutionException cancelled) {
            // Raised when the 80-slot queue is full or the executor has shut down; either way the
            // link ends.
            finish("연결이 지연되어 지원을 종료했습니다.");
        }
    }

    void refresh() {
        synchronized (network) {
            if (usable() && session.idle()) enqueue(obj("type", "viewer.requests.list"), null);
        }
    }

    /**
     * Returns true only when the session accepted the choice and the accept message was queued.
     */
    boolean accept(String value, Session owner) {
        synchronized (network) {
            if (!usable() || session != owner || !owner.choose(value)) return false;
            enqueue(obj("type", "viewer.request.accept", "requestId", value), null);
            return true;
        }
    }

    void reject(String value, Session owner) {
        synchronized (network) {
            if (usable() && owner == session && owner.idle() && Session.valid(value))
                enqueue(obj("type", "viewer.request.reject", "requestId", value), null);
        }
    }

    /**
     * Stamps the caller's message with the expected desktop and capture token, modifying it in
     * place, and counts it as pending input.
     */
    boolean input(String reference, JSONObject message) {
        synchronized (network) {
            if (!ready(reference)) return false;
            try {
                message.put("expectedDesktop", "normal");
                message.put("captureToken", reference);
            } catch (JSONException impossible) {
                return false;
            }
            enqueue(obj("type", "relay", "channel", "control", "sessionId", session.id(),
                    "payload", message), reference);
            return true;
        }
    }

    /**
     * Caller holds the network lock. Turning chat off clears it and notifies only if one existed.
     * Turning it on creates one chat per session for the current request, and its Port refuses
     * messages once fewer than 20 of the 80 queue slots are free, keeping room for input.
     */
    private void setChat(boolean available, String sid) {
        if (!available) {
            if (chat != null) {
                chat = null;
                events.chatChanged(false);
            }
            return;
        }
        if (chat != null || !usable() || !session.matches(sid) || !session.concerns(chatRequest)) return;
        chat = new Chat(chatRequest, sid, new Chat.Port() {
            public boolean offer(JSONObject message) {
                if (!usable() || !session.matches(sid) || output.getQueue().remainingCapacity() < 20) return false;
                enqueue(control(message), null);
                return true;
            }
            public void changed(boolean incoming) { events.chatChanged(incoming); }
        });
        chat.tick(now());
        events.chatChanged(false);
    }

    Chat.View conversation() {
        synchronized (network) {
            return usable() && chat != null && session.matches(chat.sid) ? chat.snapshot() : null;
        }
    }

    /**
     * owner is the Session and revision the network revision the caller saw; either changing
     * makes the send fail with a message.
     */
    String sendChat(Session owner, long revision, String text) {
        synchronized (network) {
            if (owner != session || session.holding() || !usable() ||
                    !network.valid(revision) || chat == null || !session.matches(chat.sid))
                return "채팅 연결이 변경되었습니다.";
            return chat.submit(text, now());
        }
    }

    /**
     * Dropping the token makes any later clipboard.result for it ignored.
     */
    private void clearClip() {
        clipToken = "";
        clipStamp = "";
        copying = false;
    }

    /**
     * Per-session teardown: visit, chat, files and every stamp are cleared together.
     */
    private void stopFiles() {
        visit.reset();
        chat = null;
        chatRequest = "";
        files = null;
        fileStamp = ""; clearClip();
    }

    private void cancelFiles() {
        if (files != null) files.cancel("화면 또는 연결이 변경되어 파일 전송을 중지했습니다.");
        clearClip();
    }

    /**
     * The transfer's messages go through enqueue without a reference, so they are not counted as
     * pending input but still pass the file-channel checks.
     */
    private void openFiles(String sid) {
        files = new Exchange(sid, new Exchange.Port() {
            public void send(JSONObject message) {
                enqueue(obj("type", "relay", "channel", "file",
                        "sessionId", sid, "payload", message), null);
            }
            public void note(String value) { events.note(value); }
            public void prompt(String value) { events.offer(value); }
            public void received(Exchange.Item item) { events.received(item); }
        });
    }

    FileView fileView() {
        synchronized (network) {
            return files == null || !usable() ? null :
                    new FileView(files);
        }
    }

    /**
     * Only one transfer at a time; the capture token at the start is kept so pulse can cancel the
     * transfer once that token stops passing ready.
     */
    boolean sendFile(String reference, long revision, Exchange.Item item) {
        synchronized (network) {
            if (files == null || files.busy() || !network.valid(revision) ||
                    !ready(reference)) return false;
            fileStamp = reference;
            return files.begin(item, now());
        }
    }

    /**
     * Declining cancels the active transfer whatever the connection state; accepting requires a
     * pending offer, a valid revision and a ready capture.
     */
    boolean answerFile(String id, String reference, long revision, boolean accepted) {
        synchronized (network) {
            if (files == null || !files.active().equals(id) || id.isEmpty()) return false;
            if (!accepted) {
                files.cancel("파일 전송을 취소했습니다.");
                return true;
            }
            if (!files.offered() || !network.valid(revision) || !ready(reference)) return false;
            fileStamp = reference;
            files.answer(id, true, now());
            return true;
        }
    }

    /**
     * Every 150 ms. Shows the refresh delay note once after 10 s, ticks chat, expires a clipboard
     * request after 8 s, and cancels an active transfer whose capture stopped passing ready. The
     * transfer's tick is told whether the output executor is idle.
     */
    private void pulse() {
        synchronized (network) {
            if (!usable()) return;
            if (renewing && !delayShown && now() - switchedAt >= 10_000) {
                delayShown = true;
                events.note("새 화면 지연 · 입력 잠금 유지 · 고객 PC 상태를 확인하세요.");
            }
            Chat openChat = chat;
            if (openChat != null) openChat.tick(now());
            if (!clipToken.isEmpty() && now() - clipTime >= 8000) {
                clearClip();
                events.note("텍스트 요청 응답 시간이 지났습니다.");
            }
            Exchange transfer = files;
            if (transfer == null || !transfer.busy()) return;
            if (!transfer.offered() && !ready(fileStamp)) { cancelFiles(); return; }
            transfer.tick(now(), output.getQueue().isEmpty() && output.getActiveCount() == 0);
        }
    }

    static boolean plain(String value) {
        return value != null && !value.isEmpty() && value.length() <= 4096 &&
                StandardCharsets.UTF_8.newEncoder().canEncode(value) &&
                !value.matches("(?s).*[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f\\x7f" +
                        "\\u202a-\\u202e\\u2066-\\u2069].*");
    }

    void text(String reference, String value) { clip(reference, revision(), value); }

    /**
     * A null value asks the customer's PC for its selected text, and a non-null value pastes it.
     * Only one request may be pending, and its random token pairs it with the result.
     */
    void clip(String reference, long revision, String value) {
        synchronized (network) {
            if (value != null && !plain(value)) {
                events.note("일반 텍스트를 1~4,096자로 입력하세요.");
                return;
            }
            if (!network.valid(revision) || !ready(reference)) {
                events.note("화면을 다시 확인하세요.");
                return;
            }
            if (!clipToken.isEmpty()) {
                events.note("텍스트 요청 처리 중입니다.");
                return;
            }
            copying = value == null;
            clipStamp = reference;
            clipTime = now();
            clipToken = UUID.randomUUID().toString();
            if (!input(reference, copying
                    ? obj("kind", "clipboard.copy", "token", clipToken)
                    : obj("kind", "clipboard.paste", "token", clipToken, "text", value))) {
                clearClip();
                events.note("화면을 다시 확인하세요.");
            }
        }
    }

    /**
     * State is cleared before the checks, so a stale or late result still ends the pending
     * request. A copy result is previewed only when ok is true and the text is a plain string.
     */
    private void clipResult(JSONObject payload) {
        synchronized (network) {
            if (clipToken.isEmpty() || !clipToken.equals(payload.opt("token"))) return;
            String reference = clipStamp;
            boolean read = copying;
            clearClip();
            if (!ready(reference) || now() - clipTime >= 8000) return;
            boolean ok = Boolean.TRUE.equals(payload.opt("ok"));
            if (!read) {
                events.note(ok ? "텍스트 전송 완료" : "고객 PC에서 붙여넣기 실패");
                return;
            }
            if (!ok || !(payload.opt("text") instanceof String) ||
                    !plain(payload.optString("text"))) events.note("선택한 일반 텍스트를 확인하세요. 최대 4,096자입니다.");
            else events.preview(reference, revision(), payload.optString("text"));
        }
    }

    /**
     * Any error message throws, which ends the link or, through PreviousConnection, triggers the
     * long wait. Before authentication, only viewer.logged_in for the verified account is
     * accepted.
     */
    private void read(JSONObject message) throws Exception {
        String type = message.getString("type");
        String sid = message.optString("sessionId"), id = message.optString("requestId");
        if ("error".equals(type)) {
            switch (message.optString("code")) {
                case "ACCOUNT_ALREADY_ONLINE" -> {
                    // During recovery the server may still hold the dropped connection, so the
                    // first such error leads to one 65 s wait instead of ending support.
                    if (recovering && !authenticated && !waitedForPrevious) {
                        throw new PreviousConnection();
                    }
                    throw new Failed("다른 뷰어에서 로그아웃한 뒤 다시 연결하세요.");
                }
                case "OPERATOR_CAPACITY", "CAPACITY_FULL" ->
                        throw new Failed("서버 접속 정원이 찼습니다.");
                case "OPERATOR_FORBIDDEN", "AUTH_EXPIRED", "AUTH_INVALID" ->
                        throw new Failed("상담원 인증과 유효기간을 확인하세요.");
                default -> throw new Failed("지원 요청을 처리할 수 없습니다. 다시 로그인하세요.");
            }
        }
        if (!authenticated) {
            if (!type.equals("viewer.logged_in") || !account.equals(message.getString("id")))
                throw new Failed("상담원 계정 확인 실패");
            String name = message.getString("name");
            synchronized (network) {
                if (closed.get()) return;
                // If the network vanished during login, EOFException sends start back into
                // recovery.
                if (!network.available()) throw new EOFException();
                wire.setSoTimeout(45000);
                network.online(now());
                authenticated = true;
                events.online(name);
                if (recovering) events.note("대기실 연결 복구 완료 · 고객에게 새 지원 요청을 부탁하세요.");
                recovering = false;
                waitedForPrevious = false;
                refresh();
                // Heartbeats are scheduled once per instance and keep running across reconnects
                // until finish shuts them down.
                if (!scheduled) {
                    scheduled = true;
                    heartbeat.scheduleWithFixedDelay(this::pulse, 150, 150, TimeUnit.MILLISECONDS);
                    heartbeat.scheduleAtFixedRate(this::beat, 5, 5, TimeUnit.SECONDS);
                }
            }
            return;
        }
        switch (type) {
            case "viewer.waiting" -> {
                if (!session.waitFor(id, sid)) throw new Failed("요청 번호 불일치");
            }
            case "viewer.requests" -> {
                if (usable() && session.idle()) events.requests(message.getJSONArray("requests"));
            }
            case "viewer.requests.changed" -> refresh();
            case "session.started" -> {
                // A session that reports a direct transport or a reboot id is refused outright.
                if (!session.start(id, sid) || message.optBoolean("directTransport") ||
                        message.has("rebootId")) throw new Failed("지원 세션 확인 실패");
                synchronized (network) {
                    visit.start(now());
                    chatRequest = id;
                    if (usable() && Exchange.compatible(message)) openFiles(sid);
                }
                events.joined();
            }
            case "pong" -> {
                synchronized (network) {
                    if (retiring || closed.get()) return;
                    boolean wasOpen = network.open();
                    long rtt = network.pong(now());
                    if (rtt >= 0 && network.open()) visit.pong(rtt, now());
                    // Regaining the link refreshes the request list, a still-closed link is probed
                    // again, and an already-open one just reports latency.
                    if (!wasOpen && network.open()) {
                        events.note(session.idle() ? "연결 복구 완료" : "연결 확인 완료 · 새 화면 대기 중");
                        refresh();
                    }
                    else if (!wasOpen) probe();
                    else if (rtt >= 0) events.latency(rtt);
                }
            }
            case "session.rejected", "request.rejected", "request.expired",
                    "request.cancelled", "session.ended", "session.timeout" -> {
                // End events for other requests only refresh the list; for the current one they
                // end the link.
                if (!session.concerns(id) && !session.matches(sid)) refresh();
                else finish("지원이 종료됐습니다.");
            }
            case "relay" -> {
                if (!session.matches(sid)) return;
                JSONObject payload = message.getJSONObject("payload");
                String kind = payload.optString("kind");
                if ("file".equals(message.optString("channel"))) {
                    synchronized (network) {
                        if (files == null || !usable() || !session.matches(sid)) return;
                        // While the customer is confirming the end, incoming file offers are
                        // declined with file.cancel and other file messages are dropped.
                        if (files.busy() && !files.offered() && !ready(fileStamp)) cancelFiles();
                        else if (!session.holding()) files.receive(payload, now());
                        else if ("file.offer".equals(kind) && sid.equals(payload.opt("session")) &&
                                Session.valid(payload.optString("id")))
                            enqueue(obj("type", "relay", "channel", "file", "sessionId", sid,
                                    "payload", obj("kind", "file.cancel",
                                            "id", payload.optString("id"), "session", sid)), null);
                    }
                    return;
                }
                if ("control".equals(message.optString("channel"))) {
                    if (kind.equals("monitor.list")) {
                        MonitorList parsed = MonitorList.parse(payload);
                        synchronized (network) {
                            roster = parsed;
                            // An unparsable list disables refresh and chat; if it no longer
                            // selects the switch target, the verified token is dropped so present
                            // waits for a new frame.
                            visit.advertise(payload, parsed != null);
                            supportsRefresh = parsed != null && Boolean.TRUE.equals(payload.opt("screenRefresh"));
                            setChat(parsed != null && Boolean.TRUE.equals(payload.opt("chat211")), sid);
                            if (targetIndex >= 0 && (parsed == null || parsed.selected != targetIndex))
                                verifiedCapture = "";
                        }
                        return;
                    }
                    if (payload.has("supportEndConfirmation209")) {
                        customerPrompt(payload, sid);
                        return;
                    }
                    if (payload.has("chat211")) {
                        synchronized (network) {
                            if (chat != null && usable() && session.matches(sid) &&
                                    chat.sid.equals(sid)) chat.receive(payload, now());
                        }
                        return;
                    }
                    if (!kind.equals("screen.capture.state") && !kind.equals("screen.capture.error")) {
                        if (kind.equals("screen.input.state")) {
                            // A missing restricted field counts as restricted.
                            boolean restricted = payload.optBoolean("restricted", true);
                            session.restrict(restricted); 
                            if (restricted) synchronized (network) { cancelFiles(); }
                            events.note(restricted ? "고객 PC에서 입력이 제한됐습니다." : "입력 가능");
                        } else if (kind.equals("clipboard.result")) clipResult(payload);
                        return;
                    }
                    if (kind.endsWith(".error")) events.issue("capture_failed");
                    String state = kind.endsWith(".error") ? "error" : payload.optString("state");
                    if (session.state(sid, state, payload.optString("captureToken"),
                            payload.optLong("firstSequence", -1))) {
                        // An offer waiting for acceptance survives a capture change; other
                        // transfers are cancelled.
                        synchronized (network) {
                            // 수락을 기다리는 파일 제안은 화면 상태 변경으로 취소하지 않는다.
                            if (files == null || !files.offered()) cancelFiles();
                            else clearClip();
                        }
                        events.reset(state.equals("ready") ? "화면 수신 중"
                                : "고객 PC에서 화면 전환을 완료해 주세요.");
                    }
                } else if ("screen".equals(message.optString("channel")) &&
                        kind.equals("screen.frame")) {
                    synchronized (network) {
                        String reference = payload.optString("captureToken");
                        if (!usable()) return;
                        if (targetIndex >= 0) {
                            // During a switch, frames are ignored until a refresh's options
                            // message has been sent and while they carry the old token or come
                            // from another monitor; the first frame that passes becomes the
                            // verified token.
                            if ((renewing && !renewSent) || reference.equals(oldCapture)) return;
                            if (roster == null || roster.selected != targetIndex ||
                                    MonitorList.number(payload, "monitorIndex") != targetIndex) return;
                        }
                        if (roster != null && payload.has("monitorIndex") &&
                                MonitorList.number(payload, "monitorIndex") != roster.selected) return;
                        if (session.frame(sid, payload.optString("desktop"), reference,
                                payload.optLong("sequence", -1))) {
                            if (targetIndex >= 0) verifiedCapture = reference;
                            events.frame(payload);
                        }
                    }
                }
            }
            default -> {
            }
        }
    }

    /**
     * Runs at most once through compareAndSet; later calls, including the generic one in start's
     * finally, do nothing. The duration suffix is added only when a visit had started.
     */
    void finish(String message) {
        if (!closed.compareAndSet(false, true)) return;
        synchronized (network) {
            long elapsed = visit.elapsed(now());
            if (elapsed >= 0) message += "  ·  지원 시간 " + Visit.clock(elapsed);
            network.retire();
            session.end();
            stopFiles(); clearSwitch(); pointerRequested = false; supportsRefresh = false;
        }
        heartbeat.shutdownNow();
        output.shutdownNow();
        // 소켓 닫기가 호출한 스레드를 막지 않도록 별도 스레드에서 닫는다.
        new Thread(() -> {
            try {
                Socket socket = raw;
                if (socket != null) socket.close();
            } catch (IOException ignored) {}
        }, "support-close").start();
        events.ended(message);
    }

    /**
     * Being an IOException subtype lets the connect loop rethrow it as final, since it is caught
     * before the generic IOException retry branch.
     */
    private static final class Failed extends IOException {
        Failed(String message) { super(message); }
    }

    // 서버에 이전 접속이 남아 있어 기다린 뒤 다시 연결해야 함을 알린다.
    private static final class PreviousConnection extends IOException {}

    /**
     * A copy of the transfer state taken under the network lock, for display.
     */
    static final class FileView {
        final String key, title, label;
        final boolean ask;
        FileView(Exchange value) {
            key = value.active(); title = value.status(); label = value.label(); ask = value.offered();
        }
    }
}
