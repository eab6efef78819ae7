/*
 * Holds landscape desk placement and fold flags plus pure geometry helpers; pinning and folding
 * are ignored outside landscape, and only an unpinned, unfolded landscape desk times out.
 */
package kr.beldanex.efg.assist.review;

/** Placement, pinning and folding state for the landscape desk. */
final class DeskState {
    static final int IDLE_MS = 4_000;
    boolean landscape, pinned, compact;
    float along = 0.48f;
    boolean right = true;

    void rotate(boolean value) { landscape = value; compact = false; }
    void pin() { if (landscape) { pinned = !pinned; compact = false; } }
    void open() { compact = false; }
    void fold() { if (landscape) { pinned = false; compact = true; } }
    boolean timed() { return landscape && !pinned && !compact; }
    boolean timeout(boolean ready, boolean unfocused, boolean busy, boolean exploring) {
        if (!timed() || !ready || unfocused || busy || exploring) return false;
        compact = true; return true;
    }
    static float clamp(float value, float extent) { return Math.max(0, Math.min(value, Math.max(0, extent))); }
    /**
     * Example: y=300 with height=1000 stores along=0.3; a zero height falls back to 0.5.
     */
    void snap(float x, float y, float width, float height) { right = x >= width / 2f; along = height > 0 ? clamp(y, height) / height : .5f; }
    static float lensTop(float bubbleY, float height, float graphic, float gap) {
        // In the lower half the graphic goes above the bubble, otherwise below it, then it is
        // clamped to fit on screen.
        float y = bubbleY >= height / 2f ? bubbleY - gap - graphic : bubbleY + gap;
        return clamp(y, height - graphic);
    }

    /**
     * Returns 2 for a finger-span change over 1.45 slops, 0 for a tap, and 1 otherwise.
     */
    static int twoFinger(float startSpan, float currentSpan, float dx, float dy, int slop) {
        if (Math.abs(currentSpan - startSpan) > slop * 1.45f) return 2;
        return tap(dx, dy, slop) ? 0 : 1;
    }

    static boolean tap(float dx, float dy, int slop) { return dx * dx + dy * dy <= (float) slop * slop; }
}
