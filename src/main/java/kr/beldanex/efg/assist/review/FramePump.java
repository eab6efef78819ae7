/*
 * Decodes frames on a worker executor and shows them on a display executor, holding at most one
 * pending request and one decoded result. offer replaces any pending request, and a single drain
 * loop runs while requests keep arriving, decoding outside the lock so new offers can land
 * meanwhile. A decoded frame replaces any unshown one, and present is posted only when none is
 * already posted. reset and close bump epoch so in-flight results are dropped, and each frame
 * dropped rather than shown goes to discard.
 */
package kr.beldanex.efg.assist.review;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;
import java.util.function.Function;

/** Runs frame decode on one worker at a time, keeps only the newest decoded frame, and posts at most one pending display update. */
final class FramePump<P, F> {
    private final Executor worker, display;
    private final Function<P, F> decode;
    private final Consumer<F> show, discard;
    private P waiting;
    private F ready;
    private boolean decoding, posted, closed;
    private long epoch;
    private int skipped;

    FramePump(Executor worker, Executor display, Function<P, F> decode,
              Consumer<F> show, Consumer<F> discard) {
        this.worker = worker;
        this.display = display;
        this.decode = decode;
        this.show = show;
        this.discard = discard;
    }

    void offer(P frame) {
        synchronized (this) {
            if (closed) return;
            // Overwriting a request that was never taken counts as a skipped frame.
            if (waiting != null) skipped++;
            waiting = frame;
            // A drain loop is already running and will pick up this request.
            if (decoding) return;
            decoding = true;
        }
        try {
            worker.execute(this::drain);
        } catch (RejectedExecutionException busyExecutor) {
            close();
        }
    }

    /**
     * Returns the skipped count since the last call and zeroes it.
     */
    synchronized int takeSkipped() {
        int count = skipped;
        skipped = 0;
        return count;
    }

    void reset() { clear(false); }
    void close() { clear(true); }

    private void clear(boolean shutdown) {
        F stale;
        synchronized (this) {
            closed |= shutdown;
            // A decode already running sees the changed epoch when it finishes and discards its
            // result instead of showing it.
            epoch++;
            waiting = null;
            skipped = 0;
            stale = ready;
            ready = null;
        }
        // discard runs outside the lock so it cannot stall offer or drain.
        if (stale != null) discard.accept(stale);
    }

    private void drain() {
        while (true) {
            P request;
            F decoded;
            long activeEpoch;
            synchronized (this) {
                if (closed || waiting == null) {
                    decoding = false;
                    return;
                }
                request = waiting;
                waiting = null;
                activeEpoch = epoch;
            }

            F staleDecoded = null;
            try {
                decoded = decode.apply(request);
            } catch (RuntimeException broken) {
                // A failed decode is handled like a null result and counted as skipped.
                decoded = null;
            }

            boolean notify = false;
            synchronized (this) {
                if (closed || activeEpoch != epoch) {
                    staleDecoded = decoded;
                } else if (decoded == null) {
                    skipped++;
                } else {
                    // The replaced frame was decoded but never shown, so it is discarded and
                    // counted.
                    staleDecoded = ready;
                    ready = decoded;
                    if (staleDecoded != null) skipped++;
                    if (!posted) {
                        posted = true;
                        notify = true;
                    }
                }
            }
            if (staleDecoded != null) discard.accept(staleDecoded);
            if (notify) {
                try {
                    display.execute(this::present);
                } catch (RejectedExecutionException shutdown) {
                    close();
                    return;
                }
            }
        }
    }

    private void present() {
        F latest;
        synchronized (this) {
            // Cleared before taking ready, so a frame stored after this point triggers a fresh
            // post.
            posted = false;
            latest = ready;
            ready = null;
        }
        if (latest != null) show.accept(latest);
    }
}
