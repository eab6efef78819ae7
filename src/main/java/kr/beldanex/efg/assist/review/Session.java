/*
 * Gates one remote review session through choose, waitFor, start and end, which are accepted only
 * in that order, and end is final. While the session is active, state sets the capture token and
 * sequence floor, frame records received sequences, show advances the presented one, and canInput
 * allows input only soon after a show. Holds and restrictions block refresh and input, and all
 * state changes happen under the instance lock.
 */
package kr.beldanex.efg.assist.review;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.regex.Pattern;

final class Session {
    private static final Pattern ID = Pattern.compile("[0-9a-f]{32}");
    private static final Pattern TOKEN = Pattern.compile("[0-9a-f]{64}");
    /**
     * At 256 retired tokens refreshable turns false, so retireFrame fails for the rest of the
     * session.
     */
    private static final int RETIRED = 256; private String request = "", session = "", capture = "";
    /**
     * last is the highest received frame, presented the highest shown one, displayAfter the bound
     * set by a hold, and since the time of the last show; -1 means none.
     */
    private boolean active, closed, restricted, customerHold; private long inputGeneration, floor, last = -1, presented = -1, displayAfter = -1, since;
    private final HashSet<String> retiredFrames = new HashSet<>();

    synchronized long inputGeneration() { return inputGeneration; }
    synchronized boolean holding() { return customerHold; }
    synchronized boolean restricted() { return restricted; }
    /**
     * Setting displayAfter to last keeps frames received before the toggle from ever being shown,
     * and inputGeneration lets callers notice that the toggle happened.
     */
    synchronized void hold(boolean on) { if (!active || customerHold == on) return; customerHold = on; inputGeneration++; displayAfter = last; pausePresentation(); }
    synchronized boolean refreshable(String token) {
        return active && !closed && !restricted && !customerHold && !capture.isEmpty() && capture.equals(token) && presented >= floor && retiredFrames.size() < RETIRED;
    }
    /**
     * Clearing drops the capture, so show and canInput fail until a new ready state arrives.
     */
    synchronized boolean retireFrame(String token) {
        if (!refreshable(token)) return false;
        // A retired capture is never accepted again by state().
        retiredFrames.add(token); clear(); return true;
    }
    static boolean valid(String s) { return s != null && ID.matcher(s).matches(); }
    synchronized boolean choose(String id) { if (closed || !request.isEmpty() || !valid(id)) return false; request = id; return true; }
    synchronized boolean waitFor(String id, String sid) { if (closed || !session.isEmpty() || request.isEmpty() || !request.equals(id) || !valid(sid)) return false; session = sid; return true; }
    synchronized boolean start(String id, String sid) { if (closed || active || session.isEmpty() || !request.equals(id) || !session.equals(sid)) return false; active = true; return true; }
    synchronized boolean matches(String sid) { return active && session.equals(sid); }
    synchronized boolean idle() { return !closed && request.isEmpty(); }
    synchronized boolean concerns(String id) { return !id.isEmpty() && request.equals(id); }
    synchronized String id() { return session; }
    synchronized void end() { closed = true; active = false; customerHold = false; retiredFrames.clear(); clear(); }

    private void clear() { capture = ""; last = presented = displayAfter = -1; since = floor = 0; }
    synchronized boolean pending() { return !closed && !active && !request.isEmpty(); }
    synchronized void pausePresentation() { presented = -1; since = 0; }
    synchronized void restrict(boolean blocked) { restricted = blocked; }

    synchronized boolean state(String sid, String kind, String token, long seq) {
        if (!matches(sid)) return false;
        // A repeated ready state for the current capture and floor changes nothing.
        if ("ready".equals(kind) && retiredFrames.contains(token)) return false;
        // Only a 64-hex token with a sequence in the unsigned 32-bit range starts a capture; any
        // other state drops the current one.
        if ("ready".equals(kind) && TOKEN.matcher(token).matches() && seq >= 0 && seq <= 0xffff_ffffL) {
            if (capture.equals(token) && floor == seq) return false;
            clear(); capture = token; floor = seq; return true;
        }
        clear(); return true;
    }

    synchronized boolean frame(String sid, String desktop, String token, long seq) {
        // Sequences must rise strictly and stay at or above the floor; with floor 10 and last 12,
        // seq 12 fails and 13 passes. During a hold the frame is still recorded but reported as
        // not to be shown.
        if (!matches(sid) || !"normal".equals(desktop) || capture.isEmpty() || !capture.equals(token) || seq < floor || seq <= last || seq > 0xffff_ffffL) return false;
        last = seq; return !customerHold;
    }

    synchronized boolean show(String token, long seq, long now) {
        if (!active || customerHold || seq <= displayAfter || capture.isEmpty() || !capture.equals(token) || seq <= presented || seq > last || seq < floor) return false;
        presented = seq; since = now; return true;
    }

    /**
     * Input passes for 7000 ms after the last show, so a frame shown at 1000 allows input until
     * now is 7999; pausing sets presented to -1, which fails the floor check.
     */
    synchronized boolean canInput(String token, long now) { return active && !restricted && !customerHold && !capture.isEmpty() && capture.equals(token)
        && presented >= floor && now >= since && now - since < 7000L; }

    /**
     * Scales p into a cell from 0 to max-1, or returns -1 outside the span; p 50, origin 0, extent
     * 100 and max 1920 give 960.
     */
    static int map(float p, float origin, float extent, int max) {
        if (extent > 0 && p >= origin && p < origin + extent && max > 0) return Math.min(max - 1, (int) (((p - origin) * max) / extent));
        return -1;
    }

    static final class Lines {
        private final InputStream in; private final byte[] block = new byte[16 * 1024]; private int start, limit;
        Lines(InputStream in) { this.in = in; }
        String next() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream(512);
            while (true) {
                // Reaching the end of the stream throws EOFException and drops any partial line.
                if (start == limit) { limit = in.read(block); start = 0; if (limit < 0) throw new EOFException(); }
                int p = start; while (p < limit && block[p] != '\n') p++;
                if (out.size() + p - start > 5 * 1024 * 1024) throw new IOException("line limit");
                out.write(block, start, p - start); if (p < limit) { start = p + 1; return out.toString(StandardCharsets.UTF_8.name()); }
                start = p;
            }
        }
    }
}
