/*
 * Lays a remote screen view under two toolbars and a small draggable floating strip, and collapses
 * the toolbars after idle time. The constructor adds the screen, the top and bottom bars and the
 * compact strip in that order, so later children draw above earlier ones and get touches first.
 * Mode, pinning and the strip's resting edge and height fraction live in a DeskState. Every change
 * goes through render(), which shows either the bars or the strip, places the strip and rearms the
 * 4-second idle timer. configure() applies orientation at construction and on each configuration
 * change, and immersive mode follows attach, focus and orientation.
 */
package kr.beldanex.efg.assist.review;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

final class DesktopPane extends FrameLayout {
    private final RemoteScreen screen;
    private final LinearLayout top;
    private final LinearLayout bottom;
    private final LinearLayout compact;
    private final Button pin;
    private final Button fold;

    private final Activity activity;
    /**
     * System UI flags of the decor view at construction; before Android R, turning immersive mode
     * off restores them.
     */
    private final int oldUi;
    private final int margin;
    /**
     * Height in pixels of each toolbar, also the space kept free above and below the screen in
     * portrait.
     */
    private final int bar;
    /**
     * Distance in pixels a finger must move before a press on the tab counts as a drag;
     * DeskState.tap compares the offset against it.
     */
    private final int slop;
    private final DeskState state = new DeskState();
    /**
     * Raw finger position and strip translation captured on ACTION_DOWN; later events measure
     * movement from these.
     */
    private float startX;
    private float startY;
    private float left;
    private float topPos;
    /**
     * dragging is set once movement leaves the slop. cancelTap is set by a second pointer, a
     * cancel, a resize, a configuration change or lost focus, and turns the release into a plain
     * reposition with neither click nor snap.
     */
    private boolean dragging;
    private boolean cancelTap;
    /**
     * True between a down and an up or cancel anywhere in the pane, which holds off the idle
     * timer.
     */
    private boolean touching;
    private boolean attached;
    /**
     * Runs 4 seconds after schedule() and asks state whether to collapse, given readiness, lost
     * focus, ongoing activity and touch exploration. On true, render() applies the change and
     * rearms. On false it rearms only while touch exploration is off, so with it on the timer
     * stays stopped until the next schedule() call.
     */
    private final Runnable idle = new Runnable() {
        @Override public void run() {
            AccessibilityManager access = activity.getSystemService(AccessibilityManager.class);
            boolean talking = access != null && access.isTouchExplorationEnabled();
            if (state.timeout(attached && screen.ready(), !hasWindowFocus(), touching || screen.busy(), talking))
                render();
            else if (!talking)
                schedule();
        }
    };

    DesktopPane(Activity activity, RemoteScreen screen, LinearLayout top,
                LinearLayout bottom, Button pin, Button fold, Button tab,
                Button end) {
        super(activity);
        this.activity = activity;
        this.screen = screen;
        this.top = top;
        this.bottom = bottom;
        this.pin = pin;
        this.fold = fold;
        oldUi = activity.getWindow().getDecorView().getSystemUiVisibility();
        margin = dp(12);
        bar = dp(52);
        slop = ViewConfiguration.get(activity).getScaledTouchSlop();

        // Keeps a second finger from being split off to another child while the first is held.
        setMotionEventSplittingEnabled(false);
        addView(screen, new LayoutParams(-1, -1));
        top.setBackgroundColor(0xF209182B);
        bottom.setBackgroundColor(0xF209182B);
        // Bars are clickable and swallow hover and generic motion, so none of these fall through
        // to the remote screen drawn beneath them.
        for (LinearLayout bar : new LinearLayout[] {top, bottom}) {
            bar.setMotionEventSplittingEnabled(false);
            bar.setClickable(true);
            bar.setOnGenericMotionListener((view, event) -> true);
            bar.setOnHoverListener((view, event) -> true);
        }
        addView(top, new LayoutParams(-1, bar, Gravity.TOP));
        addView(bottom, new LayoutParams(-1, bar, Gravity.BOTTOM));

        compact = new LinearLayout(activity);
        compact.setOrientation(LinearLayout.HORIZONTAL);
        compact.setMotionEventSplittingEnabled(false);
        compact.setBackgroundColor(0xE309182B);
        compact.setClickable(true);
        compact.setOnGenericMotionListener((view, event) -> true);
        compact.setOnHoverListener((view, event) -> true);
        compact.addView(tab, dp(62), dp(48));
        compact.addView(end, dp(56), dp(48));
        // 118x48 dp matches the two buttons' widths, 62 plus 56, and rangeX and rangeY subtract
        // exactly this size.
        addView(compact, new LayoutParams(dp(118), dp(48), Gravity.TOP | Gravity.LEFT));

        tab.setContentDescription("도구 열기. 끌어서 위치 이동");
        tab.setOnClickListener(click -> reveal());
        // The touch listener consumes every event, so a tap reaches reveal() only through
        // performClick() in handle().
        tab.setOnTouchListener(this::handle);
        pin.setOnClickListener(click -> {
            state.pin();
            render();
        });
        fold.setOnClickListener(click -> {
            state.fold();
            render();
        });
        configure();
    }

    /**
     * Converts density-independent pixels to rounded pixels; at density 2.625, dp(12) is 31.5,
     * rounded to 32.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private boolean wide() {
        return getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Releases anything held on the remote screen and lets state adjust to the current
     * orientation. It then reserves the bar height above and below the screen in portrait only, so
     * in landscape the bars overlay it. Pin and fold appear only in landscape.
     */
    private void configure() {
        screen.releaseAll();
        state.rotate(wide());
        FrameLayout.LayoutParams screenLayout =
                (FrameLayout.LayoutParams) screen.getLayoutParams();
        screenLayout.topMargin = screenLayout.bottomMargin = state.landscape ? 0 : bar;
        screen.setLayoutParams(screenLayout);
        pin.setVisibility(state.landscape ? VISIBLE : GONE);
        fold.setVisibility(state.landscape ? VISIBLE : GONE);
        render();
        if (attached) immersive(state.landscape);
    }

    /**
     * On R and later this hides or shows the system bars through the insets controller, returning
     * quietly if it is null. Earlier releases set sticky immersive flags or restore oldUi.
     * requestApplyInsets makes the layout pick up the new insets.
     */
    private void immersive(boolean on) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController control = window.getInsetsController();
            if (control == null) return;
            if (on) {
                control.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                control.hide(WindowInsets.Type.systemBars());
            } else {
                control.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_BARS_BY_SWIPE);
                control.show(WindowInsets.Type.systemBars());
            }
        } else {
            window.getDecorView().setSystemUiVisibility(on
                    ? SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | SYSTEM_UI_FLAG_FULLSCREEN
                    | SYSTEM_UI_FLAG_HIDE_NAVIGATION : oldUi);
        }
        window.getDecorView().requestApplyInsets();
    }

    /**
     * Compact mode hides both bars and shows the floating strip, otherwise the reverse; each call
     * also re-places the strip and restarts the idle countdown.
     */
    private void render() {
        pin.setText(state.pinned ? "고정 해제" : "고정");
        top.setVisibility(state.compact ? GONE : VISIBLE);
        bottom.setVisibility(state.compact ? GONE : VISIBLE);
        compact.setVisibility(state.compact ? VISIBLE : GONE);
        position();
        schedule();
    }

    void reveal() {
        state.open();
        render();
    }

    /**
     * Always cancels a pending idle run first, so at most one is queued. It rearms only while
     * attached, focused and untouched, and only when state says the current mode is timed.
     */
    private void schedule() {
        removeCallbacks(idle);
        if (attached && state.timed() && !touching && hasWindowFocus())
            postDelayed(idle, DeskState.IDLE_MS);
    }

    /**
     * Free horizontal travel of the strip inside both margins, never below 0; at width 400 px and
     * density 1 it is 400 - 118 - 24 = 258.
     */
    private int rangeX() {
        return Math.max(0, getWidth() - dp(118) - margin * 2);
    }

    private int rangeY() {
        return Math.max(0, getHeight() - dp(48) - margin * 2);
    }

    /**
     * Places the strip from state alone: at the left or right edge, and vertically at fraction
     * along of rangeY. At height 800 px and density 1, rangeY is 728, so along 0.5 gives 12 + 364
     * = 376.
     */
    private void position() {
        compact.setTranslationX(margin + (state.right ? rangeX() : 0));
        compact.setTranslationY(margin + state.along * rangeY());
    }

    private boolean handle(View view, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            startX = event.getRawX();
            startY = event.getRawY();
            left = compact.getTranslationX();
            topPos = compact.getTranslationY();
            dragging = cancelTap = false;
            view.setPressed(true);
            return true;
        }
        // Offsets from the down point use raw screen coordinates, so moving the strip itself does
        // not shift the reference.
        float x = event.getRawX() - startX;
        float y = event.getRawY() - startY;
        if (event.getPointerCount() > 1 || action == MotionEvent.ACTION_CANCEL)
            cancelTap = true;
        if (!DeskState.tap(x, y, slop)) dragging = true;
        if (dragging || cancelTap) view.setPressed(false);
        // Translation minus margin is the offset inside the travel range; clamp bounds it by
        // rangeX or rangeY before the margin is added back.
        if (action == MotionEvent.ACTION_MOVE && dragging && !cancelTap) {
            compact.setTranslationX(margin + DeskState.clamp(
                    left + x - margin, rangeX()));
            compact.setTranslationY(margin + DeskState.clamp(
                    topPos + y - margin, rangeY()));
        }
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            view.setPressed(false);
            // A finished drag snaps to the spot state picks from the final offset. A cancelled one
            // is re-placed at the saved position, undoing any partial drag. Only a press that
            // stayed within slop clicks.
            if (cancelTap || dragging) {
                if (!cancelTap) state.snap(left + x - margin,
                        topPos + y - margin, rangeX(), rangeY());
                position();
            } else {
                view.performClick();
            }
        }
        return true;
    }

    /**
     * Sees every touch in the pane before the children do. A down stops the idle timer and an up
     * or cancel restarts it, so the bars never collapse mid-gesture.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
            removeCallbacks(idle);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            schedule();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        cancelTap = true;
        position();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Resets touch state, since the current gesture may not end normally, then reapplies the
        // orientation layout.
        super.onConfigurationChanged(newConfig);
        cancelTap = true;
        touching = false;
        configure();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Regaining focus reapplies immersive mode in landscape and restarts the timer; losing it
        // ends any gesture and stops the timer.
        super.onWindowFocusChanged(hasFocus);
        if (!attached) return;
        if (hasFocus) {
            if (state.landscape) immersive(true);
            schedule();
        } else {
            touching = false;
            cancelTap = true;
            removeCallbacks(idle);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        immersive(state.landscape);
        schedule();
    }

    @Override
    protected void onDetachedFromWindow() {
        // attached is cleared first so schedule() cannot rearm during teardown. System bars are
        // restored unless the activity is already destroyed.
        attached = false;
        removeCallbacks(idle);
        if (!activity.isDestroyed()) immersive(false);
        super.onDetachedFromWindow();
    }
}
