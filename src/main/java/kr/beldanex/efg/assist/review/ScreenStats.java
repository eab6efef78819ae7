/*
 * Keeps the arrival time and handling time of the last 64 frames in a ring buffer and summarises
 * those from the last two seconds.
 */
package kr.beldanex.efg.assist.review;

final class ScreenStats {
    private final long[] at = new long[64];
    private final long[] duration = new long[64];
    private int count;
    private int next;

    /** Forgets all recorded frames. */
    void clear() {
        count = 0;
        next = 0;
    }

    void accepted(long time, long handled) {
        at[next] = time;
        duration[next] = handled;
        next = (next + 1) % at.length;
        if (count < at.length) count++;
    }

    String summary(long now) {
        long total = 0;
        int frames = 0;
        for (int index = 0; index < count; index++)
            if (now >= at[index] && now - at[index] < 2000) { total += duration[index]; frames++; }
        if (frames == 0) return "최근 2초간 새 화면 없음";
        // Rounded average: a total of 25 ms over 2 frames gives (25 + 1) / 2 = 13.
        return "최근 2초 " + frames + "장 · 평균 처리 " + ((total + frames / 2) / frames) + " ms";
    }
}
