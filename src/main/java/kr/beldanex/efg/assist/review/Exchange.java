/*
 * Runs one file transfer at a time over a session's message channel, in either direction, as a
 * small state machine. Outgoing, begin offers the file, a file.accept moves WAIT to SEND, tick
 * pushes one chunk per call, and then file.finish carries a SHA-256 while VERIFY waits for
 * file.complete to echo it. Incoming, a file.offer moves to OFFER and prompts, answer accepts into
 * RECEIVE, chunks must arrive in order, and a matching file.finish delivers the Item through Port.
 * Any unexpected message for the active id cancels, and tick enforces the timeouts.
 */
package kr.beldanex.efg.assist.review;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

final class Exchange {
    /**
     * A 12,288-byte block Base64-encodes to exactly 16,384 characters; MAX bounds both outgoing
     * files and offered sizes.
     */
    static final int BLOCK = 12_288, MAX = 4 * 1024 * 1024;
    private final String sid;
    private final Port port;
    /**
     * Ids offered or received so far, never cleared in this class; at 128 entries begin fails and
     * every new offer is rejected.
     */
    private final Set<String> seen = new HashSet<>();
    private String id = "", name = "", digest = "";
    private byte[] data;
    private int size, pos, progress;
    private long start, last;
    private State state = State.IDLE;
    /**
     * Set once an incoming file is delivered and never cleared, so every later incoming offer is
     * rejected.
     */
    private boolean delivered;

    Exchange(String sid, Port port) { this.sid = sid; this.port = port; }

    /**
     * Accepts at most 200 UTF-8 bytes, no surrounding spaces, no leading dot or '..', only
     * letters, digits, space, _ ( ) . - and one of five extensions; the trimmed part before the
     * first dot must not be con, nul, prn, aux, comN or lptN, so "Com1.notes.txt" fails on "com1".
     */
    static boolean safe(String n) {
        if (n == null || n.getBytes(StandardCharsets.UTF_8).length > 200 || !n.equals(n.trim()) ||
                n.startsWith(".") || n.contains("..")) return false;
        String l = n.toLowerCase(Locale.ROOT);
        if (!l.matches("[\\p{L}\\p{Nd} _().-]+\\.(pdf|txt|jpg|jpeg|png)")) return false;
        return !l.substring(0, l.indexOf('.')).trim().matches("con|nul|prn|aux|com[0-9]|lpt[0-9]");
    }
    /**
     * Text must hold no zero byte and decode as strict UTF-8, since a new decoder reports
     * malformed input instead of replacing it; other types must be longer than, and start with,
     * the signature bytes picked by extension, jpg and jpeg sharing the last one.
     */
    static boolean valid(String n, byte[] b) {
        if (!safe(n) || b == null || b.length < 1 || b.length > MAX) return false;
        String e = n.substring(n.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if ("txt".equals(e)) {
            for (byte v : b) if (v == 0) return false;
            try { StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)); return true; }
            catch (CharacterCodingException ex) { return false; }
        }
        byte[] magic = "pdf".equals(e) ? new byte[]{'%', 'P', 'D', 'F', '-'}
                : "png".equals(e) ? new byte[]{(byte)0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A} : new byte[]{(byte)0xFF, (byte)0xD8, (byte)0xFF};
        return b.length > magic.length && Arrays.equals(magic, Arrays.copyOf(b, magic.length));
    }
    /**
     * Throws as soon as the total would pass MAX, on a zero-length read, or when the name or the
     * collected bytes fail valid.
     */
    static Item read(String n, InputStream in) throws IOException {
        if (!safe(n) || in == null) throw new IOException();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384]; int count;
        while ((count = in.read(buf)) != -1) {
            if (count <= 0 || count > MAX - out.size()) throw new IOException();
            out.write(buf, 0, count);
        }
        byte[] p = out.toByteArray();
        if (!valid(n, p)) throw new IOException();
        return new Item(n, p);
    }
    /**
     * Lower-case hex, always 64 characters: each byte gives its high then low nibble, so 0x0A
     * becomes "0a".
     */
    static String hash(byte[] v) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(v);
            StringBuilder r = new StringBuilder(64);
            for (byte value : h) {
                r.append(Character.forDigit((value & 0xFF) >> 4, 16));
                r.append(Character.forDigit(value & 15, 16));
            }
            return r.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
    /**
     * Only Integer or Long values count; a missing key, a string or a decimal such as 1.0 gives
     * -1, which every caller treats as invalid.
     */
    static long number(JSONObject m, String key) {
        Object v = m.opt(key); if (!(v instanceof Long) && !(v instanceof Integer)) return -1; return ((Number) v).longValue();
    }
    /**
     * Requires relay version 1, exactly 262,144 bytes per second, no rebootId, and directTransport
     * absent or false.
     */
    static boolean compatible(JSONObject hello) {
        return number(hello, "fileRelayVersion") == 1 && number(hello, "fileRelayBps") == 256 * 1024
                && !hello.has("rebootId") && !hello.optBoolean("directTransport");
    }
    String active() { return id; }
    boolean offered() { return state == State.OFFER; }
    boolean busy() { return state != State.IDLE; }
    /**
     * Rounds up to whole KB: 1,025 bytes shows as 2 KB.
     */
    String label() { return name + "  ·  " + ((size + 1023) / 1024) + " KB"; }
    String status() {
        if (state == State.OFFER) return "고객이 보낸 파일";
        // size is at least 1 in RECEIVE and SEND, and pos * 100 stays within int range because pos
        // never exceeds MAX.
        if (state == State.RECEIVE) return "받는 중 " + pos * 100 / size + "%";
        if (state == State.SEND) return "보내는 중 " + pos * 100 / size + "%";
        if (state == State.VERIFY) return "고객 PC 저장 확인 중";
        if (state == State.WAIT) return "고객 PC 응답 대기 중";
        return "파일 주고받기";
    }
    /**
     * Leaves seen, delivered, start and last untouched, so used ids stay blocked after a reset.
     */
    private void reset() { data = null; digest = ""; name = ""; id = ""; state = State.IDLE; progress = pos = size = 0; }
    private void reject(String key) { port.send(Link.obj("kind", "file.cancel", "session", sid, "id", key)); }
    void cancel(String message) { if (!busy()) return; reject(id); reset(); port.note(message); }
    /**
     * The new id is a dash-free random UUID, and the caller's byte array is kept as is until
     * reset.
     */
    boolean begin(Item p, long now) {
        if (busy() || p == null || !valid(p.name, p.data) || seen.size() >= 128) return false;
        seen.add(id = UUID.randomUUID().toString().replace("-", "")); name = p.name; size = (data = p.data).length;
        start = last = now; state = State.WAIT;
        port.send(Link.obj("kind", "file.offer", "session", sid, "id", id, "name", name, "size", size)); port.note(status()); return true;
    }
    /**
     * Ignores replies for a stale id; a decline, or an accept 60 s or more after the offer,
     * cancels. Accepting allocates a buffer of the announced size.
     */
    void answer(String key, boolean accept, long now) {
        if (!offered() || !id.equals(key)) return;
        if (!accept || now - last >= 60_000) { cancel("파일을 받지 않았습니다."); return; }
        state = State.RECEIVE; data = new byte[size]; last = now; port.send(Link.obj("kind", "file.accept", "session", sid, "id", id)); port.note(status());
    }
    private void advance(int count, long now) {
        // Notes only when a new 10 % step is reached: with size 30,000, pos 12,288 gives 12,288 *
        // 10 / 30,000 = 4.
        pos += count; last = now; int n = pos * 10 / size; if (n > progress) { progress = n; port.note(status()); }
    }
    /**
     * Any busy state is cancelled after 60 s without activity or 300 s since start; data moves
     * only in SEND while secure is true.
     */
    void tick(long now, boolean secure) {
        if (!busy()) return;
        if (now - last >= 60_000 || now - start >= 300_000) { cancel("응답 시간이 지나 파일 전송을 취소했습니다."); return; }
        if (state != State.SEND || !secure) return;
        // The tick after the last chunk sends the digest and waits in VERIFY for the peer to echo
        // it.
        if (pos == size) {
            digest = hash(data); state = State.VERIFY; last = now;
            port.send(Link.obj("kind", "file.finish", "session", sid, "id", id, "sha256", digest)); port.note(status());
            return;
        }
        // Example: size 30,000 sends 12,288, 12,288 and 5,424 bytes on three ticks, then
        // file.finish on the fourth.
        int count = Math.min(BLOCK, size - pos);
        port.send(Link.obj("kind", "file.chunk", "session", sid, "id", id, "offset", pos,
                "data", Base64.getEncoder().encodeToString(Arrays.copyOfRange(data, pos, pos + count))));
        advance(count, now);
    }
    void receive(JSONObject m, long now) {
        if (!sid.equals(m.opt("session")) || !(m.opt("id") instanceof String)) return;
        String key = m.optString("id"), kind = m.optString("kind"); if (!Session.valid(key)) return;
        if ("file.offer".equals(kind)) {
            // A repeat of the offer already in hand is ignored rather than rejected.
            if (key.equals(id)) return;
            if (seen.size() >= 128 || !seen.add(key) || busy() || delivered) { reject(key); return; }
            long offered = number(m, "size"); String n = m.optString("name");
            if (!safe(n) || offered < 1 || offered > MAX || (m.has("flowVersion") && number(m, "flowVersion") != 1)) {
                reject(key); port.note("받을 수 없는 파일입니다. PDF·JPG·PNG·TXT, 최대 4 MB"); return;
            }
            // The cast is safe because offered was checked against MAX; the user's reply returns
            // through answer.
            name = n; id = key; size = (int) offered; start = last = now; state = State.OFFER; port.prompt(id); return;
        }
        // From here every message must carry the active id; others are dropped silently.
        if (!id.equals(key)) return;
        // A peer cancel resets without sending a cancel back.
        if ("file.cancel".equals(kind)) { reset(); port.note("상대방 또는 서버가 전송을 취소했습니다."); return; }
        // An accept carrying windowBytes or flowVersion is not taken and falls through to the
        // cancel below.
        if (state == State.WAIT && "file.accept".equals(kind) && !m.has("windowBytes") && !m.has("flowVersion")) {
            state = State.SEND; last = now; return;
        }
        if (state == State.VERIFY) {
            // file.verifying only refreshes last, so the 60 s idle timeout does not fire while the
            // peer checks.
            if ("file.verifying".equals(kind)) { last = now; return; }
            if ("file.complete".equals(kind) && digest.equals(m.opt("sha256"))) {
                reset(); port.note("고객 PC 저장 및 SHA-256 확인 완료"); return;
            }
        }
        if (state == State.RECEIVE) {
            // The chunk must start exactly at pos, so gaps, repeats and reordering all cancel;
            // 21,848 characters is the Base64 length of 16,384 bytes. Re-encoding and comparing
            // rejects non-canonical Base64, and the size check keeps writes inside the buffer; a
            // decoder exception falls through to the cancel below.
            if ("file.chunk".equals(kind) && number(m, "offset") == pos && m.opt("data") instanceof String s && !s.isEmpty() && s.length() <= 21_848) try {
                byte[] chunk = Base64.getDecoder().decode(s);
                if (chunk.length > 0 && chunk.length <= 16_384 && chunk.length <= size - pos && Base64.getEncoder().encodeToString(chunk).equals(s)) {
                    System.arraycopy(chunk, 0, data, pos, chunk.length); advance(chunk.length, now); return;
                }
            } catch (IllegalArgumentException ignored) {}
            else if ("file.finish".equals(kind) && pos == size) {
                // Reached only with every byte received; the digest must match and the bytes must
                // pass the same content check as outgoing files.
                String sum = hash(data);
                if (sum.equals(m.opt("sha256")) && valid(name, data)) {
                    delivered = true; port.received(new Item(name, data));
                    port.send(Link.obj("kind", "file.complete", "session", sid, "id", id, "sha256", sum));
                    reset(); port.note("수신·검증 완료 · 지원 종료 후 로그인 화면에서 저장하세요."); return;
                }
            }
        }
        // Any other message for the active id, such as a bad chunk or a mismatched file.complete,
        // cancels the active transfer and tells the peer.
        cancel("순서 또는 파일 검증 실패 · 전송 취소");
    }
    private enum State { IDLE, OFFER, RECEIVE, WAIT, SEND, VERIFY }
    interface Port { void send(JSONObject message); void prompt(String id); void received(Item item); void note(String message); }
    static final class Item { final String name; final byte[] data; Item(String n, byte[] d) { name = n; data = d; }
        String label() { return name + "  ·  " + ((data.length + 1023) / 1024) + " KB"; } }
}
