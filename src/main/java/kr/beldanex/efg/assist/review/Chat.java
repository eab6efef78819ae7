/*
 * Keeps one chat conversation bound to a request id and session id, and exchanges JSON packets
 * through a Port. A hello handshake carrying a greeting id is retried up to three times, 3 s
 * apart, until a ready reply echoing that id arrives. After that, submit sends text that stays
 * WAITING until an ack or the 15 s deadline marks it DELIVERED or UNCONFIRMED. Incoming text is
 * validated, rate limited and acked, and replayed ids are acked again without adding a line. tick
 * must be called regularly to drive retries and deadlines; route restarts the handshake, and
 * snapshot copies the state for the UI.
 */
package kr.beldanex.efg.assist.review;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

final class Chat {
    interface Port {
        boolean offer(JSONObject packet);
        void changed(boolean incoming);
    }
    enum Delivery { CUSTOMER, WAITING, DELIVERED, UNCONFIRMED }
    /**
     * The history drops its oldest lines past 100 lines or 65,536 UTF-8 bytes, at most 16 sends
     * may await an ack, and 256 peer ids are remembered for replay detection.
     */
    private static final int MAX_LINES = 100, MAX_BYTES = 65536, MAX_PENDING = 16, MAX_PEER_IDS = 256;
    private static final long HELLO_INTERVAL_MS = 3000, ACK_DEADLINE_MS = 15000, MIN_SEND_INTERVAL_MS = 300;
    static final class Line {
        final String id, text; final Delivery state;
        Line(String id, String text, Delivery state) { this.id=id; this.text=text; this.state=state; }
    }
    static final class View {
        final List<Line> lines; final boolean ready, unavailable; final long received;
        View(Chat c) { lines=new ArrayList<>(c.lines); ready=c.ready; unavailable=c.exhausted; received=c.received; }
    }
    final String sid; private final String request; private final Port port;
    private final ArrayList<Line> lines=new ArrayList<>(); private final HashMap<String,Long> pending=new HashMap<>();
    private final LinkedHashSet<String> remote=new LinkedHashSet<>(); private final ArrayDeque<Long> arrivals=new ArrayDeque<>();
    /**
     * Long.MIN_VALUE marks "never sent", so the 300 ms spacing check is skipped for the first
     * send; an empty greeting means no hello id has been made yet.
     */
    private int bytes; private int tries; private long nextHello; private String greeting=""; private long lastSend=Long.MIN_VALUE;
    private boolean ready, exhausted; private long received;
    Chat(String request, String sid, Port port) {
        if (!Session.valid(request) || !Session.valid(sid)) throw new IllegalArgumentException();
        this.sid=sid; this.request=request; this.port=port;
    }
    View snapshot() { return new View(this); }
    private static String id() { return UUID.randomUUID().toString().replace("-", ""); }
    /**
     * Text must pass Link.plain, stay within 1,000 code points and 4,096 UTF-8 bytes, and not be
     * blank.
     */
    static boolean valid(String s) { return Link.plain(s) && s.codePointCount(0, s.length())<=1000 && s.getBytes(StandardCharsets.UTF_8).length<=4096 && !s.trim().isEmpty(); }
    private JSONObject packet(String op, String id, String text) {
        return Link.obj("kind","screen.options", "chat211", text==null
                ? Link.obj("version",1,"operation",op,"requestId",request,"sessionId",sid,"id",id)
                : Link.obj("version",1,"operation",op,"requestId",request,"sessionId",sid,"id",id,"text",text));
    }
    /**
     * True for ids this side created (pending sends, the greeting, or any non-customer line), so
     * an echo of our own packet is never shown as customer text.
     */
    private boolean local(String id) {
        if (pending.containsKey(id) || greeting.equals(id)) return true;
        for (Line line:lines) if (line.state!=Delivery.CUSTOMER && line.id.equals(id)) return true;
        return false;
    }
    /**
     * Trims from the front by count and by bytes, subtracting each removed line's byte length so
     * bytes matches the remaining lines.
     */
    private void add(Line line) {
        lines.add(line); bytes+=line.text.getBytes(StandardCharsets.UTF_8).length;
        while (lines.size()>MAX_LINES || bytes>MAX_BYTES) bytes-=lines.remove(0).text.getBytes(StandardCharsets.UTF_8).length;
    }
    /**
     * Only a WAITING line is replaced, with a new immutable Line; lines already DELIVERED or
     * UNCONFIRMED are left as they are.
     */
    private void mark(String id, Delivery state) {
        for (int i=0;i<lines.size();i++) if (lines.get(i).state==Delivery.WAITING && lines.get(i).id.equals(id)) { lines.set(i,new Line(id,lines.get(i).text,state)); return; }
    }
    /**
     * Every still-pending send becomes UNCONFIRMED, and nextHello=0 lets the next tick send a
     * fresh hello with a new greeting id.
     */
    void route() {
        for (String id:pending.keySet()) mark(id, Delivery.UNCONFIRMED);
        pending.clear(); exhausted=false; ready=false; tries=0; greeting=""; nextHello=0;
    }
    void tick(long now) {
        // Example: hellos go out at now=0, 3000 and 6000 (tries 1 to 3); at 9000 tries is 3, so
        // the chat becomes exhausted and the port is told.
        if (!ready && !exhausted && now>=nextHello) {
            // The same greeting id is reused across retries, so a ready reply to any attempt
            // matches.
            if (tries<3) { if (greeting.isEmpty()) greeting=id(); port.offer(packet("hello",greeting,null)); tries++; nextHello=now+HELLO_INTERVAL_MS; }
            else { exhausted=true; port.changed(false); }
        }
        boolean linesChanged=false;
        if (!pending.isEmpty()) {
            Iterator<Map.Entry<String,Long>> it=pending.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String,Long> e=it.next();
                // Example: a send made at 1000 expires on a tick at 16000, because 16000-1000
                // reaches the 15000 deadline.
                if (now-e.getValue()>=ACK_DEADLINE_MS) { mark(e.getKey(),Delivery.UNCONFIRMED); it.remove(); linesChanged=true; }
            }
        }
        if (linesChanged) port.changed(false);
    }
    /**
     * Returns "" on success or a user-facing message otherwise; tick runs first so ready and the
     * deadlines are current.
     */
    String submit(String text, long now) {
        tick(now);
        if (!ready) return "고객 PC 채팅 연결을 확인하세요.";
        if (!valid(text)) return "일반 텍스트를 1~1,000자로 입력하세요.";
        // && binds tighter than ||, so the spacing test applies only once something has been sent.
        if (pending.size()>=MAX_PENDING || lastSend!=Long.MIN_VALUE && now-lastSend<MIN_SEND_INTERVAL_MS) return "잠시 후 다시 보내세요.";
        // When the port refuses the packet nothing is recorded, so the same text can be tried
        // again.
        String id=id(); if (!port.offer(packet("text",id,text))) return "연결이 지연되고 있습니다. 잠시 후 다시 보내세요.";
        lastSend=now; pending.put(id,now); add(new Line(id,text,Delivery.WAITING)); port.changed(false); return "";
    }
    void receive(JSONObject cover, long now) {
        // The envelope must hold exactly two keys, and its kind must be the applied echo of the
        // packet kind used on sending.
        if (cover.length()!=2 || !"screen.options.applied".equals(cover.opt("kind"))) return;
        JSONObject m=cover.optJSONObject("chat211"); if (m==null || Exchange.number(m,"version")!=1 || !request.equals(m.opt("requestId")) || !sid.equals(m.opt("sessionId")) || !(m.opt("id") instanceof String) || !(m.opt("operation") instanceof String)) return;
        String id=m.optString("id"), op=m.optString("operation"); boolean text="text".equals(op);
        // A text operation must carry exactly six keys including text; any other operation must
        // carry exactly five and no text.
        if (!Session.valid(id) || m.length()!=(text?6:5) || text!=m.has("text")) return;
        // ready counts only when it echoes the current greeting; later readies are ignored.
        if ("ready".equals(op)) { if (!ready && greeting.equals(id)) { ready=true; exhausted=false; port.changed(false); } return; }
        if (!ready) return;
        // An ack that arrives after the deadline still leaves the line UNCONFIRMED.
        if ("ack".equals(op)) { Long sent=pending.remove(id); if (sent!=null) { mark(id,now-sent>=ACK_DEADLINE_MS?Delivery.UNCONFIRMED:Delivery.DELIVERED); port.changed(false); } return; }
        if (!text || !(m.opt("text") instanceof String) || !valid(m.optString("text")) || local(id)) return;
        while (!arrivals.isEmpty() && now-arrivals.peekFirst()>=5000) arrivals.removeFirst();
        // At most 10 texts are accepted per 5 s window, and a new id also needs 300 ms since the
        // previous arrival; a replay skips the spacing test but still counts toward the 10.
        boolean replay=remote.contains(id); if (arrivals.size()>=10 || !replay && !arrivals.isEmpty() && now-arrivals.peekLast()<MIN_SEND_INTERVAL_MS) return;
        // remote keeps insertion order, so the oldest remembered id is evicted once there are more
        // than 256.
        arrivals.addLast(now); if (!replay) { remote.add(id); if (remote.size()>MAX_PEER_IDS) remote.remove(remote.iterator().next()); add(new Line(id,m.optString("text"),Delivery.CUSTOMER)); received++; }
        // A replay is acked again but adds no line, so only new text reports an incoming change.
        port.offer(packet("ack",id,null)); if (!replay) port.changed(true);
    }
}
