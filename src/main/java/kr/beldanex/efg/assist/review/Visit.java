/*
 * Tracks one visit's duration, latency and end-confirmation prompt. pong keeps the newest
 * round-trip sample, which latency reports only while it is under 15 s old; once advertise sees
 * the peer's support, observe follows prompt open and close messages for one request and session.
 */
package kr.beldanex.efg.assist.review;

import java.util.HashSet;

import org.json.JSONObject;

final class Visit {
    private boolean announced; private String open = ""; private final HashSet<String> retired = new HashSet<>(); private long start = -1, rtt = -1, lastPong = -1;

    void start(long at) { reset(); start = at; }
    void reset() { announced = false; open = ""; retired.clear(); start = -1; clearLatency(); }
    void clearLatency() { rtt = lastPong = -1; }
    void pong(long t, long at) { if (start >= 0 && t >= 0 && at >= start && at >= lastPong) { lastPong = at; rtt = t; } }
    long latency(long now) { return lastPong >= 0 && now >= lastPong && now - lastPong < 15_000 ? rtt : -1; }
    long elapsed(long now) { return start >= 0 && now >= start ? now - start : -1; }
    static String clock(long ms) {
        if (ms < 0) return "--:--"; long s = ms / 1000;
        // Hours appear only from one hour up and are not padded; 3,725,000 ms gives 1:02:05 and
        // 65,000 gives 01:05.
        return (s >= 3600 ? s / 3600 + ":" : "") + pair((s / 60) % 60) + ":" + pair(s % 60);
    }
    private static String pair(long n) { return n < 10 ? "0" + n : Long.toString(n); }

    boolean open() { return !open.isEmpty(); }
    void advertise(JSONObject capabilities, boolean opened) { if (start >= 0 && opened && Boolean.TRUE.equals(capabilities.opt("supportEndConfirm209"))) announced = true; }
    boolean observe(JSONObject p, String request, String session) {
        // The message must hold exactly two keys, and its confirmation object exactly four.
        if (!announced || p.length() != 2 || !"screen.options.applied".equals(p.opt("kind"))) return false;
        JSONObject c = p.optJSONObject("supportEndConfirmation209");
        if (c == null || c.length() != 4 || !request.equals(c.opt("requestId")) || !session.equals(c.opt("sessionId"))
                || !(c.opt("promptId") instanceof String) || !Session.valid(c.optString("promptId"))) return false;
        String id = c.optString("promptId");
        // A closed id is remembered even if it was never open, so it cannot open later; true means
        // the open prompt has closed.
        if ("closed".equals(c.opt("phase"))) { if (retired.size() < 64) retired.add(id); if (!id.equals(open)) return false; open = ""; return true; }
        if (!"open".equals(c.opt("phase")) || retired.contains(id) || id.equals(open) || retired.size() >= 64) return false;
        // Returns true only when no prompt was open; otherwise the newer prompt replaces the old
        // one, retires it and returns false.
        boolean show = !open(); if (!show) retired.add(open); open = id; return show;
    }
}
