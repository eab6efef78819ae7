/*
 * Draws the latest remote frame scaled into the view and turns touches and a physical mouse into
 * JSON mouse events sent through the Input link under the frame's token. layoutImage derives the
 * dst rectangle from the frame size rw×rh, zoom and the dx/dy offsets, and every screen-to-remote
 * mapping goes through dst. A gesture captures the token when it starts, and valid() drops its
 * events once a different token is shown. Touch modes are direct (tap clicks, move drags), pad
 * (finger moves a cursor relatively) and precision (a lens aims, release clicks). cancel() ends
 * every gesture and releases any held button.
 */
package kr.beldanex.efg.assist.review;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import org.json.JSONObject;

final class RemoteScreen extends View {
    /**
     * Screen rectangle the frame is drawn into; while it is empty nothing is drawn and touch
     * gestures are cancelled.
     */
    private final RectF dst = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Input link; private final float density;
    private final int slop;
    /**
     * Package-visible so callers can record frames; statsLine only reads it.
     */
    final ScreenStats stats = new ScreenStats();
    /**
     * token is the stream id of the shown frame; gesture is the token captured at gesture start,
     * and "" means no gesture.
     */
    private Bitmap image; private String token = "", gesture = "";
    /**
     * rw×rh is the remote frame size that input coordinates use, which can differ from the
     * bitmap's own size; restoring makes the next display keep zoom and offsets.
     */
    private int rw, rh; private boolean precision, pad, restoring;
    /**
     * mx/my is the pointer in remote pixels; ox/oy the first finger's down point; lx/ly the last
     * finger point or two-finger midpoint; span the current finger distance.
     */
    private float mx, my, zoom = 1, dx, dy, ox, oy, lx, ly, tapX, tapY, startX2, startY2, startCx, startCy, span;
    /**
     * lastHint of -1 means the locked-input toast has not been shown yet.
     */
    private long lastTap, secondDown, lastMove, sent, lastHint = -1;
    private int fingers;
    private boolean drag, right, aiming, margin, moved, twoTap, pinching, nativeSize;
    /**
     * 0 while DeskState.twoFinger is undecided; after that only a pinch result (2) may replace the
     * chosen mode.
     */
    private int twoMode;
    /**
     * Button held by a physical mouse, "left" or "right", or null.
     */
    private String heldButton;
    private final MotionMath.Wheel wheel = new MotionMath.Wheel();
    private final RectF lens = new RectF();
    /**
     * Long-press action; setting right makes any later event of this gesture cancel it, so no drag
     * follows the right click.
     */
    private final Runnable hold = () -> {
        if (fingers != 1 || moved || drag || !valid()) return;
        click("right"); right = true; performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    };
    RemoteScreen(Context context, Input input) {
        super(context);
        link = input;
        density = getResources().getDisplayMetrics().density;
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        setBackgroundColor(0xFF030B15);
        setContentDescription("고객 화면. 한 번 터치로 클릭, 길게 눌러 우클릭, 두 손가락으로 확대 또는 스크롤");
    }

    String statsLine() {
        if (image == null) return "화면 대기 중";
        return image.getWidth() + " × " + image.getHeight() + "  ·  "
                + stats.summary(Link.now());
    }

    boolean holding() { return drag || heldButton != null; }
    boolean busy() { return fingers != 0 || heldButton != null; }

    /**
     * Adapts a Link; refreshing needs both the link and its session to allow it.
     */
    RemoteScreen(Context context, Link target) { this(context, new Input() {
        @Override public boolean ready(String streamId) { return target.ready(streamId); }
        @Override public void input(String streamId, JSONObject event) { target.input(streamId, event); }
        @Override public boolean refreshable(String streamId) {
            return target.screenRefreshAvailable() && target.session.refreshable(streamId);
        }
    }); }

    String stamp() { return token; }
    boolean ready() { return image != null && link.ready(token); }
    boolean precise() { return precision; }
    /**
     * Precision and pad modes exclude each other; held buttons are released before either
     * switches.
     */
    boolean precisionToggle() {
        releaseAll(); pad = false; precision = !precision; invalidate(); return precision;
    }

    boolean toggle() {
        releaseAll(); precision = false; pad = !pad;
        // Scrolls the zoomed frame so the pad cursor is on screen.
        if (pad && !dst.isEmpty()) follow();
        invalidate();
        return pad;
    }

    void fit() {
        cancel(); nativeSize = false; zoom = 1; dx = dy = 0; layoutImage();
    }

    /**
     * The small margin keeps float error after a pinch back to 1 from counting as zoomed.
     */
    boolean enlarged() { return zoom > 1.001f; }

    /** One image pixel per phone pixel. */
    void original() {
        if (image == null || dst.isEmpty()) return;
        cancel();
        float nativeZoom = MotionMath.nativeZoom(getWidth(), getHeight(),
                image.getWidth(), image.getHeight());
        // In pad mode the cursor's screen point anchors the zoom, otherwise the view centre.
        float focusX = pad ? dst.left + mx * dst.width() / rw : getWidth() / 2f;
        float focusY = pad ? dst.top + my * dst.height() / rh : getHeight() / 2f;
        // Set before transform so layoutImage recomputes the native zoom on every later layout,
        // such as a rotation.
        nativeSize = true;
        transform(focusX, focusY, getWidth() / 2f, getHeight() / 2f, nativeZoom);
    }

    void suspend(boolean warm) {
        cancel(); stats.clear(); lastTap = 0;
        token = ""; image = null; dst.setEmpty(); invalidate();
        // A warm suspend keeps size, zoom and offsets only when a frame size is known, so the next
        // frame can reuse the view.
        restoring = warm && rw > 0 && rh > 0;
        if (!restoring) { rw = rh = 0; nativeSize = false; zoom = 1; dy = dx = 0; }
    }
    void clear() { suspend(false); }

    void display(Bitmap frame, int width, int height, String newToken) {
        // After a warm suspend a new token alone does not reset; a size change always does.
        // Example: zoomed at 1920×1080, warm suspend, then a 1920×1080 frame keeps the zoom, but a
        // 1280×720 frame resets it.
        boolean reset = (!restoring && !newToken.equals(token)) || width != rw || height != rh;
        restoring = false;
        if (reset) {
            cancel(); nativeSize = false; lastTap = 0; mx = width / 2f; my = height / 2f; zoom = 1; dy = dx = 0;
        }
        token = newToken; rw = width; rh = height; image = frame;
        // Restored zoom and offsets are clamped against the new frame.
        layoutImage();
    }

    /** Keeps the injected absolute point visible after trackpad motion. */
    private void follow() {
        // Shifts the offsets by what MotionMath.keepVisible returns for the cursor's screen point,
        // with a 26 dp margin.
        dx += MotionMath.keepVisible(dst.left + mx * dst.width() / rw, getWidth(), density * 26f);
        dy += MotionMath.keepVisible(dst.top + my * dst.height() / rh, getHeight(), density * 26f);
        layoutImage();
    }

    private void layoutImage() {
        // Nothing to lay out until both a frame and a measured view exist.
        if (image == null || rw == 0 || getWidth() == 0 || getHeight() == 0) return;
        if (nativeSize) {
            zoom = MotionMath.nativeZoom(getWidth(), getHeight(), image.getWidth(), image.getHeight());
        }
        // Fit scale times zoom. Example: view 1080×2000, frame 1920×1080 gives min(0.5625, 1.85) =
        // 0.5625; at zoom 2 the frame is 2160×1215.
        float base = Math.min((float) getWidth() / rw, (float) getHeight() / rh) * zoom;
        float width = rw * base, height = rh * base;
        // The offset limit is half the overflow: (2160 − 1080) / 2 = 540 in that example, and 0
        // where the frame fits.
        dx = MotionMath.clamp(dx, Math.max(0, (width - getWidth()) / 2f));
        dy = MotionMath.clamp(dy, Math.max(0, (height - getHeight()) / 2f));
        dst.set((getWidth() - width) / 2f + dx, (getHeight() - height) / 2f + dy,
                (getWidth() + width) / 2f + dx, (getHeight() + height) / 2f + dy);
        // When the native zoom is not above 1, the bitmap is not larger than the fitted frame, so
        // the scaled path is used.
        if (nativeSize && enlarged()) {
            // Draw the bitmap at its own pixel size, aligned to whole screen pixels.
            float left = Math.round(dst.left), top = Math.round(dst.top);
            dst.set(left, top, left + image.getWidth(), top + image.getHeight());
        } else {
            // Snap the edges to whole pixels so the scaled frame is not blurred by fractional edges.
            float left = Math.round(dst.left), top = Math.round(dst.top);
            // At least one pixel, because an empty dst stops drawing and cancels input.
            dst.set(left, top, left + Math.max(1, Math.round(width)), top + Math.max(1, Math.round(height)));
        }
        invalidate();
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Screen coordinates change with the size, so gestures in progress are ended first.
        releaseAll(); layoutImage();
    }

    private void drawLens(Canvas canvas) {
        // The .5 aims at the centre of the remote pixel, not its corner.
        float rawX = dst.left + (mx + .5f) * dst.width() / rw;
        float rawY = dst.top + (my + .5f) * dst.height() / rh;
        // Magnifier box placed above the pointer.
        float width = Math.min(80 * density, getWidth() * .25f);
        float height = Math.max(40 * density, Math.min(86 * density, getHeight() * .5f - 95 * density));
        // width is a half-width; clamping x keeps the whole box inside the view.
        float x = Math.max(width, Math.min(getWidth() - width, rawX));
        float y = DeskState.lensTop(rawY, getHeight(), height, 39f * density);
        lens.set(x - width, y, x + width, y + height);
        int save = canvas.save();
        canvas.clipRect(lens);
        canvas.drawColor(0xFF081A2C);
        canvas.translate(x, lens.centerY());
        canvas.scale(2.6f, 2.6f);
        // Translate, scale, translate back: the pointer's screen point lands at the lens centre
        // magnified 2.6 times.
        canvas.translate(-rawX, -rawY);
        canvas.drawBitmap(image, null, dst, paint);
        canvas.restoreToCount(save);
        paint.setStyle(Paint.Style.STROKE);
        // Pass 0 draws a dark wide outline, pass 1 a thin bright one on top, so the marks show on
        // any background.
        for (int pass = 0; pass < 2; pass++) {
            paint.setColor(pass == 0 ? 0xFF071421 : 0xFF53FCD6);
            paint.setStrokeWidth(density * (pass == 0 ? 4f : 1.6f));
            canvas.drawRect(lens, paint);
            float cy = lens.centerY();
            canvas.drawLine(x - 11 * density, cy, x - 2 * density, cy, paint);
            canvas.drawLine(x + 2 * density, cy, x + 11 * density, cy, paint);
            canvas.drawLine(x, cy - 11 * density, x, cy - 2 * density, paint);
            canvas.drawLine(x, cy + 2 * density, x, cy + 11 * density, paint);
            canvas.drawCircle(rawX, rawY, 8 * density, paint);
        }
        // The paint is shared with onDraw, which expects fill style.
        paint.setStyle(Paint.Style.FILL); paint.setColor(Color.WHITE);
    }

    @Override protected void onDraw(Canvas canvas) {
        if (image == null || dst.isEmpty()) return;
        // Bitmap filtering only when scaling; a 1:1 native draw stays sharp.
        paint.setFilterBitmap(dst.width() != image.getWidth() || dst.height() != image.getHeight());
        canvas.drawBitmap(image, null, dst, paint);
        if (aiming) drawLens(canvas);
        if (pad) {
            // Pad cursor: mx/my mapped back to screen coordinates.
            float x = dst.left + mx * dst.width() / rw, y = dst.top + my * dst.height() / rh;
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(4 * density);
            paint.setColor(0xFF092038); canvas.drawCircle(x, y, 9 * density, paint);
            paint.setColor(0xFF55FFDF); paint.setStrokeWidth(2 * density);
            canvas.drawCircle(x, y, 9 * density, paint);
            paint.setStyle(Paint.Style.FILL); canvas.drawCircle(x, y, 2 * density, paint);
        }
    }

    /**
     * A gesture started under an older token stays void even after a new frame arrives.
     */
    private boolean valid() { return ready() && !dst.isEmpty() && token.equals(gesture); }

    /**
     * In pad mode a touch never moves the cursor. Otherwise a negative result from Session.map
     * means the point is off the frame and the pointer stays put.
     */
    private boolean point(float x, float y) {
        if (pad) return true;
        int sx = Session.map(x, dst.left, dst.width(), rw);
        int sy = Session.map(y, dst.top, dst.height(), rh);
        if (sx < 0 || sy < 0) return false;
        mx = sx; my = sy; return true;
    }

    /**
     * Events are silently dropped while the gesture is not valid; coordinates are truncated remote
     * pixels.
     */
    private void mouse(String kind, String button) {
        if (valid()) link.input(gesture, Link.obj("kind", "mouse." + kind, "button",
                button, "x", (int) mx, "y", (int) my));
    }
    private void click(String button) { mouse("down", button); mouse("up", button); }

    void releaseAll() { cancel(); lastTap = 0; }

    /** Releases a button held by a physical mouse. */
    private void releaseMouse() {
        if (heldButton != null) { mouse("up", heldButton); heldButton = null; }
    }

    /**
     * Button releases must come before gesture is cleared, because mouse() sends only while
     * gesture matches the token.
     */
    private void cancel() {
        if (aiming) { aiming = false; invalidate(); }
        releaseMouse(); removeCallbacks(hold);
        if (drag) mouse("up", "left");
        drag = false; fingers = 0; gesture = "";
    }

    private void transform(float focusX, float focusY, float targetX, float targetY, float targetZoom) {
        // targetZoom is clamped to 1–8; the offsets are rescaled by the ratio actually applied, so
        // the image point under the focus lands on the target.
        float before = zoom; zoom = Math.max(1, Math.min(8, targetZoom));
        dx = MotionMath.offset(dx, focusX, targetX, getWidth() / 2f, zoom / before);
        dy = MotionMath.offset(dy, focusY, targetY, getHeight() / 2f, zoom / before);
        layoutImage();
    }

    /**
     * MotionMath.gain gets the step length in dp and the ms since the last step.
     */
    private void movePad(float x, float y, long time) {
        float gain = MotionMath.gain((float) Math.hypot(x - lx, y - ly) / density,
                time - lastMove);
        // Screen delta is converted to remote pixels and clamped to the frame. Example: dst 1080
        // wide, rw 1920, a 10 px step at gain 1 moves about 17.8 remote pixels.
        mx = Math.max(0, Math.min(rw - 1, mx + (x - lx) * gain * rw / dst.width()));
        my = Math.max(0, Math.min(rh - 1, my + (y - ly) * gain * rh / dst.height()));
        lastMove = time; follow();
    }

    /** Forwards a real mouse pointer: move, button press and release, and wheel. */
    private boolean physical(MotionEvent event) {
        if (!ready() || dst.isEmpty()) { cancel(); return true; }
        float x = event.getX(), y = event.getY();
        int sx = Session.map(x, dst.left, dst.width(), rw), sy = Session.map(y, dst.top, dst.height(), rh);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL) { cancel(); return true; }
        // Leaving the frame releases a held button so it cannot stay down remotely.
        if (sx < 0 || sy < 0) { releaseMouse(); return true; }
        // A mouse event ends any touch gesture in progress.
        if (fingers != 0) cancel();
        gesture = token; mx = sx; my = sy;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_BUTTON_RELEASE) {
            releaseMouse();
        } else if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_BUTTON_PRESS)
                && heldButton == null) {
            // On a button press the action button names the button, so it is merged with the
            // state.
            int state = event.getButtonState() | event.getActionButton();
            heldButton = (state & MotionEvent.BUTTON_SECONDARY) != 0 ? "right" : "left";
            mouse("down", heldButton);
        } else if (action == MotionEvent.ACTION_SCROLL) {
            // A wheel notch of 1.0 becomes 120; the clamp limits one event to 8 notches.
            int delta = Math.round(event.getAxisValue(MotionEvent.AXIS_VSCROLL) * 120f);
            if (delta != 0) {
                // Scroll goes to the point under the pointer. Relocate without inventing a click.
                mouse("move", "left");
                link.input(gesture, Link.obj("kind", "mouse.wheel",
                        "delta", Math.max(-960, Math.min(delta, 960))));
            }
        } else if ((action == MotionEvent.ACTION_HOVER_MOVE || action == MotionEvent.ACTION_MOVE)
                && Link.now() - sent >= 16) {
            mouse("move", "left"); sent = Link.now();
        }
        // The pad cursor follows mx/my, which just changed.
        if (pad) invalidate();
        return true;
    }

    @Override public boolean onHoverEvent(MotionEvent event) {
        return event.isFromSource(InputDevice.SOURCE_MOUSE) ? physical(event) : super.onHoverEvent(event);
    }
    @Override public boolean onGenericMotionEvent(MotionEvent event) {
        return event.isFromSource(InputDevice.SOURCE_MOUSE) ? physical(event) : super.onGenericMotionEvent(event);
    }
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) releaseAll();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // A frozen frame must not turn a touch into a click; consume it and hint how to refresh.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && image != null && !ready()
                && link.refreshable(token)) {
            long now = Link.now();
            // The toast appears at most once every 3.5 s while the frame stays locked.
            if (lastHint < 0 || now - lastHint >= 3500) {
                lastHint = now;
                Toast.makeText(getContext(), "입력 잠김 · 더보기 → 화면 다시 받기",
                        Toast.LENGTH_SHORT).show();
            }
            cancel();
            return true;
        }
        // Mouse-source touches use the physical path.
        if (event.isFromSource(InputDevice.SOURCE_MOUSE)) return physical(event);
        int action = event.getActionMasked();
        float x = event.getX(), y = event.getY();
        if (action == MotionEvent.ACTION_CANCEL || !ready() || dst.isEmpty()) { cancel(); return true; }
        if (action == MotionEvent.ACTION_DOWN) {
            // margin marks a touch that began off the frame; it can still pinch or pan with two
            // fingers but never clicks.
            cancel(); margin = !point(x, y); lastMove = event.getEventTime();
            gesture = token; fingers = 1; lx = ox = x; ly = oy = y; moved = right = false;
            if (margin) { lastTap = 0; return true; }
            if (precision) { aiming = true; invalidate(); return true; }
            // Pad double-tap-and-drag: a second touch within the double-tap timeout and three
            // slops of the last tap holds the left button.
            if (pad && lastTap > 0 && event.getEventTime() - lastTap < ViewConfiguration.getDoubleTapTimeout()
                    && Math.hypot(x - tapX, y - tapY) < slop * 3) {
                lastTap = 0; drag = moved = true; mouse("down", "left");
            } else postDelayed(hold, ViewConfiguration.getLongPressTimeout());
            return true;
        }
        // Every later event needs a live gesture on the current stream.
        if (fingers == 0 || !valid()) { cancel(); return true; }

        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            removeCallbacks(hold);
            // A second finger during a drag or after a right click, or any third finger, ends the
            // gesture.
            if (drag || event.getPointerCount() != 2 || right) { cancel(); return true; }
            if (aiming) { aiming = false; invalidate(); }
            // A two-finger tap is only possible if the first finger had not moved.
            twoMode = 0; secondDown = event.getEventTime(); twoTap = !precision && !margin && !moved;
            startX2 = event.getX(1); startY2 = event.getY(1); lastTap = 0; fingers = 2;
            // Floor of 1 keeps the pinch ratio nextSpan / span finite.
            span = Math.max(1, (float) Math.hypot(event.getX(1) - x, event.getY(1) - y));
            startCx = lx = (x + event.getX(1)) / 2f; startCy = ly = (y + event.getY(1)) / 2f;
            wheel.reset(); pinching = false;
            return true;
        }
        if (action == MotionEvent.ACTION_POINTER_UP) {
            // Two-finger tap: no pinch, both fingers within slop of their starts, released within
            // 250 ms of the second touch.
            if (fingers == 2 && twoTap && !pinching && event.getPointerCount() == 2
                    && Math.hypot(x - ox, y - oy) <= slop
                    && Math.hypot(event.getX(1) - startX2, event.getY(1) - startY2) <= slop
                    && event.getEventTime() - secondDown < 250) click("right");
            cancel(); return true;
        }
        if (fingers == 2 && event.getPointerCount() == 2 && action == MotionEvent.ACTION_MOVE) {
            float cx = (event.getX(1) + x) / 2f, cy = (event.getY(1) + y) / 2f;
            float nextSpan = Math.max(1, (float) Math.hypot(x - event.getX(1), y - event.getY(1)));
            int decided = DeskState.twoFinger(span, nextSpan, cx - startCx, cy - startCy, slop);
            // A pan or scroll decision sticks, but a later pinch decision overrides it.
            if (decided == 2 || twoMode == 0) twoMode = decided;
            pinching = twoMode == 2;
            if (pinching || Math.hypot(x - ox, y - oy) > slop
                    || Math.hypot(cx - startCx, cy - startCy) > slop
                    || Math.hypot(event.getX(1) - startX2, event.getY(1) - startY2) > slop)
                twoTap = false;
            if (twoMode == 0) return true;
            if (precision) twoTap = false;
            if (pinching) {
                nativeSize = false;
                // Zoom scales by the span ratio. Example: span 200 to 220 at zoom 1.5 gives 1.65,
                // then clamped to 1–8.
                transform(lx, ly, cx, cy, zoom * nextSpan / span);
                span = nextSpan;
            } else if (enlarged()) { dx += cx - lx; dy += cy - ly; layoutImage(); }
            else if (!margin && !precision) {
                // wheel accumulates vertical dp and yields a delta only when nonzero; the move
                // first aims the scroll at the pointer.
                int delta = wheel.add((cy - ly) / density);
                if (delta != 0) { mouse("move", "left"); link.input(gesture, Link.obj("kind", "mouse.wheel", "delta", delta)); twoTap = false; }
            }
            lx = cx; ly = cy; return true;
        }
        // Single-finger moves that began off the frame are swallowed.
        if (fingers == 1 && margin && action == MotionEvent.ACTION_MOVE) return true;
        if (fingers != 1 || right || margin) { cancel(); return true; }
        if (precision) {
            // aiming turns false off the frame, so a release there sends no click.
            if (action == MotionEvent.ACTION_MOVE) { aiming = point(x, y); invalidate(); }
            else if (action == MotionEvent.ACTION_UP) {
                if (aiming && point(x, y)) click("left");
                cancel();
            }
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // Moves inside the slop keep the long press pending.
            if (!moved && Math.hypot(x - ox, y - oy) < slop) return true;
            removeCallbacks(hold); moved = true; lastTap = 0;
            if (pad) movePad(x, y, event.getEventTime());
            else {
                // The button goes down at the down point set by point() on ACTION_DOWN, before the
                // pointer moves.
                if (!drag) { mouse("down", "left"); drag = true; }
                point(x, y);
            }
            // Send at most one move every 16 ms.
            if (Link.now() - sent >= 16) { mouse("move", "left"); sent = Link.now(); }
            lx = x; ly = y;
        } else if (action == MotionEvent.ACTION_UP) {
            // A tap records time and place for the pad double-tap-and-drag.
            if (!moved && Math.hypot(x - ox, y - oy) <= slop && point(x, y)) {
                click("left"); lastTap = event.getEventTime(); tapX = x; tapY = y;
            } else if (moved) {
                if (pad) movePad(x, y, event.getEventTime()); else point(x, y);
                // Sends the final position, which the 16 ms limit may have skipped.
                mouse("move", "left");
            }
            // cancel() also sends the left-button release that ends a drag.
            cancel();
        }
        return true;
    }

    @Override protected void onDetachedFromWindow() { cancel(); super.onDetachedFromWindow(); }

    /**
     * Abstracts the sink for events; every call names the stream id they belong to.
     */
    interface Input {
        boolean ready(String streamId);
        void input(String streamId, JSONObject event);
        boolean refreshable(String streamId);
    }
}
