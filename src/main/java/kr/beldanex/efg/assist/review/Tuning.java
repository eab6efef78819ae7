/*
 * Chooses a stream's quality mode and frame rate. frame and skipped count frames for one interval,
 * which update classifies and then resets; select fixes a manual choice or resumes automatic
 * tuning, and key translates key codes for input.
 */
package kr.beldanex.efg.assist.review;

final class Tuning {
    private static final long STABLE_MS = 9_000, SEVERE_MS = 350; private int choice = -1, current = 1, slow, good, bad, total, skipped, rate = 20;
    private long last = -1;

    void frame(boolean skip, long ms) { total++; if (skip) skipped++; if (ms >= 125) slow++; }
    void skipped(int n) { total += n; skipped += n; }
    private void clear() { slow = total = skipped = 0; }
    /**
     * A negative request resumes automatic mode at mode 1 and 20 fps; 0 gives mode 0 at 8 fps, 3
     * gives mode 2 at 12, 4 gives mode 0 at 20, and any other value keeps its own mode at 20.
     */
    int select(int requested) { clear(); good = bad = 0; last = -1; choice = requested; current = requested == 3 ? 2 : requested == 4 ? 0 : requested < 0 ? 1 : requested; rate = requested == 0 ? 8 : requested == 3 ? 12 : 20; return current; }
    boolean auto() { return choice < 0; } int mode() { return current; } int fps() { return rate; }
    // In automatic mode, steps mode and frame rate after sustained bad or good samples,
    // at most once per stable window.
    int update(long rtt, long now) {
        // Severe means rtt over 350 ms or, from five frames on, a fifth skipped or a quarter slow
        // (125 ms or more); for example, 2 skipped of 10 is severe. An unknown rtt of -1 still
        // counts as under 140.
        boolean severe = rtt > SEVERE_MS || (total >= 5 && (skipped * 5 >= total || slow * 4 >= total)), healthy = rtt < 140 && slow == 0 && skipped == 0 && total > 0;
        clear(); if (!auto()) return current;
        good = healthy ? good + 1 : 0; bad = severe ? bad + 1 : 0;
        if (last >= 0 && now - last < STABLE_MS) return current;
        int oldMode = current, oldRate = rate;
        // Down steps run from 20 to 16 to 12 fps, then mode 2 to 1, then mode 1 to 0 at 8 fps; up
        // steps reverse this order.
        if (bad >= 2) {
            if (rate > 12) rate = rate == 20 ? 16 : 12;
            else if (current == 2) current = 1;
            else if (current == 1) { current = 0; rate = 8; }
        } else if (good >= 3) {
            if (current == 0) { current = 1; rate = 12; }
            else if (rate < 20) rate = rate == 12 ? 16 : 20;
            else current = 2;
        }
        if (current != oldMode || rate != oldRate) { last = now; good = bad = 0; }
        return current;
    }

    // Maps an Android key code to a browser key code; 0 when unmapped.
    static int key(int code) {
        // Android letter codes 29 to 54 become 65 to 90 (29 gives 65), digits 7 to 16 become 48 to
        // 57, and F1 to F12 at 131 to 142 become 112 to 123.
        if (code >= 29 && code <= 54) return code + 36;
        if (code >= 7 && code <= 16) return code + 41;
        if (code >= 131 && code <= 142) return code - 19;
        switch (code) {
            case 66: case 160: return 13;
            case 67: return 8;
            case 61: return 9;
            case 62: return 32;
            case 111: return 27;
            case 92: return 33;
            case 93: return 34;
            case 123: return 35;
            case 122: return 36;
            case 21: return 37;
            case 19: return 38;
            case 22: return 39;
            case 20: return 40;
            case 124: return 45;
            case 112: return 46;
            case 55: return 188;
            case 69: return 189;
            case 56: return 190;
            case 74: return 186;
            case 76: return 191;
            case 71: return 219;
            case 73: return 220;
            case 72: return 221;
            case 75: return 222;
            case 68: return 192;
            case 70: return 187;
            default: return 0;
        }
    }
}
