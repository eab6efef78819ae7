/*
 * Runs the agent side of a remote support client as a single Activity that swaps whole pages into
 * one root layout: login, a lobby of pending requests, a live remote desktop, a waiting room after
 * a dropped session, and an offline practice surface. Each login attempt creates an Events object
 * that owns a Link, a single decoder thread and a FramePump. Link callbacks are posted to the UI
 * thread and dropped once the Activity is destroyed or `current` points at a different link.
 * Frames are decoded off the UI thread and presented on the next animation tick. Most remote
 * actions capture the screen stamp and link revision when a dialog opens, then recheck them
 * through `live` or `stamp.equals` before sending anything.
 */
package kr.beldanex.efg.assist.review;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns all page building and dialog handling directly; `root` is the only content view and `page`
 * replaces its single child.
 */
public final class Viewer extends Activity {
/**
 * Colour constants shared by every widget helper; `button` gives INK text on MINT backgrounds and
 * WHITE text on any other.
 */
private static final int INK = 0xFF09182B, CARD = 0xFF172C44;
private static final int MINT = 0xFF63F5CD, SOFT = 0xFFB3C9DD;
private static final int WHITE = 0xFFF3F8FF, RED = 0xFF98374A;

    /**
     * Handles the file to send and the received file; its `blocked`, `selected` and `received`
     * results gate login, practice and the end-of-session prompt.
     */
    private final Documents docs = new Documents(this);
    /**
     * Non-null from the login tap until `ended` clears it; `Events.ui` compares against it, so
     * callbacks from a replaced link are ignored.
     */
    private Link current;
    /**
     * Finished and replaced when practice restarts, finished when practice is left, and finished
     * again in `onDestroy`.
     */
    private Practice exercise;
    /**
     * Set only in `desktop` and nulled by `login` and `waitingRoom`; most guards treat a null
     * screen as "no live session".
     */
    private RemoteScreen screen;
    /**
     * Started by `watch` when the lobby appears and ended by `unwatch` on logout or on return to
     * the login page.
     */
    private RouteWatch watcher;
    private DesktopPane pane;
    private FrameLayout root;
    private LinearLayout rows;
    /**
     * Each page builder except practice reassigns `status`, so messages land on the status line of
     * the page being shown.
     */
    private TextView status, elapsedLabel, totalTime, rttText, permissionText;
    /**
     * Created only by `showMetrics` and refreshed by `tick` while the metrics dialog is showing.
     */
    private TextView monitorText, detailText;
    /**
     * Overlay added over the pane while the customer confirms ending; `page` nulls it because
     * `removeAllViews` drops it from `root`.
     */
    private View holdLayer;
    private Button inputMode;
    private Button chatButton;
    private ChatPanel panel;
    /**
     * Chat `received` count at the moment the panel was last read; the badge shows `received -
     * lastRead` as unread.
     */
    private long lastRead;
    /**
     * A new Tuning is built for every desktop, so adaptive quality state does not carry over
     * between sessions.
     */
    private Tuning tune;
    /**
     * When true, hardware key presses are forwarded to the customer PC by `dispatchKeyEvent`.
     */
    private boolean destroyed, visible, keyboard;
    /**
     * Last quality mode and fps accepted by `current.input`; -1 makes `applyQuality` send again on
     * its next call.
     */
    private int sentMode = -1, sentRate = -1;
    /**
     * -1 means automatic, 0 to 4 follow the quality menu rows minus one; volatile because `decode`
     * reads it on the decoder thread.
     */
    private volatile int manual = -1;
    /**
     * `dialog` tracks the most recently shown dialog so guards can avoid stacking dialogs and
     * `page` can dismiss it; `metrics` is the status dialog that `tick` refreshes.
     */
    private AlertDialog dialog, metrics;
    /**
     * Labels indexed by `tune.mode()`; presets 3 and 4 of `manual` have their own labels instead.
     */
    private final String[] modes = {"절약", "균형", "선명"};

    /**
     * FLAG_SECURE keeps the window out of screenshots and non-secure displays before any content
     * is shown.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        root = new FrameLayout(this); root.setBackgroundColor(INK);
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            // `WindowInsets.Type` exists from API 30; on older releases no inset padding is
            // applied and the insets pass through unchanged.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets value = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(value.left, value.top, value.right, value.bottom);
            }
            return insets;
        });
        setContentView(root);
        // From API 33 back gestures go through BackApi33 to `handleBack`; older releases reach it
        // through `onBackPressed`.
        if (Build.VERSION.SDK_INT >= 33) BackApi33.register(this, this::handleBack);
        // An empty message starts the login page with a blank status line.
        login("");
    }

/**
 * Tears down every session-bound piece (chat, network watcher, keep-screen-on, remote screen,
 * lobby rows) before rebuilding the login card; `current` itself is left for `ended` to clear.
 */
private void login(String message) {
        clearChat(); unwatch(); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Only `screen.clear()` depends on the null check; the following assignments run
        // unconditionally.
        if (screen != null) screen.clear(); screen = null; pane = null; inputMode = null; rows = null; keyboard = false;
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        FrameLayout center = new FrameLayout(this);
        LinearLayout card = box(true); card.setPadding(dp(22), dp(22), dp(22), dp(22));
        card.addView(label("예시운영사 원격지원 업체용   ·   1.0.0", 14, MINT));
        card.addView(label("상담원 로그인", 28, WHITE));
        card.addView(label("support.example에서 승인된 상담원 계정을 사용하세요.\nPC 뷰어가 켜져 있으면 먼저 로그아웃하세요.", 14, SOFT));
        EditText id = field("아이디", false), pw = field("비밀번호", true);
        card.addView(id, -1, dp(58)); card.addView(pw, -1, dp(58));
        status = label(message, 14, 0xFFFFD79B);
        card.addView(button("지원 요청 확인", MINT, view -> {
            // Ignores taps while a login attempt or session already exists.
            if (current != null) return;
            if (docs.blocked()) { status.setText("파일 확인 또는 저장을 먼저 마쳐 주세요."); return; }
            // The password length comes from the field itself, so the characters are copied into a
            // char array and the field is emptied without building a String here.
            String user = id.getText().toString().trim(); int count = pw.length();
            if (user.isEmpty() || count == 0) { status.setText("아이디와 비밀번호를 입력하세요."); return; }
            char[] secret = new char[count]; pw.getText().getChars(0, count, secret, 0); pw.setText("");
            getSystemService(InputMethodManager.class).hideSoftInputFromWindow(view.getWindowToken(), 0);
            // Fields and button stay disabled; this page is replaced when `ended` calls `login`
            // again.
            id.setEnabled(false); pw.setEnabled(false); view.setEnabled(false);
            // `current` is assigned before `start` so that `Events.ui` accepts the first callbacks
            // from this link.
            status.setText("계정과 상담원 권한 확인 중…"); current = new Events().link;
            current.start(user, secret);
        }), -1, dp(58));
        card.addView(status);
        card.addView(button("고객 연결 없이 조작 연습", CARD, ignored -> {
            if (current != null) return;
            pw.setText(""); id.setText("");
            beginPractice();
        }), -1, -2);
        // Both buttons start with empty text and are handed to `docs.attach`; their actions only
        // run while no link exists.
        Button choose = button("", CARD, ignored -> { if (current == null) docs.choose(); });
        Button save = button("", MINT, ignored -> { if (current == null) docs.save(); });
        card.addView(choose); card.addView(save); docs.attach(choose, save);
        card.addView(label("고객의 요청과 동의 후에만 연결하세요.\n앱이 백그라운드로 전환되면 연결이 종료됩니다.", 13, SOFT));
        card.addView(button("개인정보 처리 안내", CARD, ignored -> showPolicy()), -1, -2);
        card.addView(label("개발·배포   예시개발사   02-0000-0000", 13, SOFT));
        center.addView(card, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        // 넓은 화면에서는 카드 폭을 480dp로 맞춰 가운데에 둔다.
        center.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Centres the card at 480dp on wide screens: at density 2 with a 1080px width, dp(480)
            // is 960, so each side gets (1080 - 960) / 2 = 60px; narrower widths give 0.
            int margin = Math.max(0, (right - left - dp(480)) / 2);
            // Padding is only set when it changes, so this listener does not keep re-triggering
            // layout.
            if (view.getPaddingLeft() != margin) view.setPadding(margin, 0, margin, 0);
        });
        scroll.addView(center); page(scroll);
    }

    /**
     * Shown from `online`; `rows` becomes the container that `list` fills with pending requests.
     */
    private void lobby(String name) {
        LinearLayout layout = box(true); layout.setPadding(dp(12), dp(18), dp(12), dp(12));
        layout.addView(label("●  " + name + "  ·  지원 가능", 14, MINT));
        LinearLayout top = box(false); fill(top, label("지원 요청", 23, WHITE));
        top.addView(button("새로고침", CARD, ignored -> {
            if (current != null) current.refresh();
        }));
        top.addView(button("로그아웃", CARD, ignored -> stop())); layout.addView(top, -1, -2);
        layout.addView(status = label("고객이 호스트에서 상담원 이름을 선택하면 여기에 표시됩니다.", 14, SOFT));
        ScrollView scroll = new ScrollView(this); scroll.addView(rows = box(true));
        fill(layout, scroll); page(layout);
    }

    private void list(JSONArray items) {
        // Requests are drawn only while the lobby is showing and the session is idle; the session
        // is captured so that taps on stale rows can be detected.
        if (rows == null || current == null || !current.session.idle()) return;
        Session session = current.session; rows.removeAllViews();
        for (int i = 0; i < items.length(); i++) {
            // 형식이 맞는 대기 중 요청만 표시한다.
            JSONObject item = items.optJSONObject(i); if (item == null ||
                    !"pending".equals(item.optString("state"))) continue;
            // A row needs a request id accepted by `Session.valid`, a four-digit ticket such as
            // 1234 and a support id such as 123-456; a ticket like 12a4 skips the row.
            final String token = item.optString("requestId"),
                    ticket = item.optString("ticket"), support = item.optString("supportId");
            if (!Session.valid(token) || !ticket.matches("[0-9]{4}") ||
                    !support.matches("[0-9]{3}-[0-9]{3}")) continue;
            LinearLayout row = box(false); fill(row, label("요청  " + ticket + "\nPC  " + support, 15, WHITE));
            // Rejecting passes the captured session so that the link can tell which list the row
            // came from.
            row.addView(button("거절", CARD, ignored -> { if (current != null) current.reject(token, session); }));
            row.addView(button("지원 시작", MINT, ignored -> {
                // Rechecks that the same session is still current and idle, because the row may
                // have been drawn before the state changed.
                if (current == null || current.session != session || !session.idle()) return;
                dialog = new AlertDialog.Builder(this).setTitle("요청 " + ticket + " 연결")
                        .setMessage("PC " + support + " 고객과 같은 화면을 보며 마우스와 키보드를 조작합니다. " +
                                "고객의 동의와 요청 번호를 확인하셨나요?")
                        .setNegativeButton("취소", null).setPositiveButton("연결", (ignoredAgain, which) -> {
                            // Rows are cleared and the waiting text is shown only when `accept`
                            // reports that the request was taken.
                            if (current != null && rows != null && current.accept(token, session)) {
                                rows.removeAllViews(); status.setText("고객 PC의 연결 응답을 기다리는 중…");
                            }
                        }).show();
            })); rows.addView(row, -1, -2);
        }
        // Also covers lists in which every entry failed the checks above.
        if (rows.getChildCount() == 0)
            rows.addView(label("대기 중인 요청이 없습니다.", 16, SOFT));
    }

/**
 * Removing any pending tick before running one keeps exactly one one-second chain alive.
 */
private void updateClock() {
        root.removeCallbacks(tick); tick.run();
    }

    /**
     * Returns without rescheduling when any guard fails; `updateClock` from `onResume`, `desktop`
     * or `showMetrics` restarts the chain.
     */
    private final Runnable tick = new Runnable(){@Override public void run(){
        if (destroyed || !visible || screen == null || current == null || elapsedLabel == null) return;
        String time = Visit.clock(current.duration());
        elapsedLabel.setText("●  " + time + "  ›");
        if (metrics != null && metrics.isShowing()) {
            totalTime.setText(time);
            long rtt = current.roundTrip();
            // A negative round trip means no measurement yet.
            rttText.setText(rtt < 0 ? "측정 대기 중" : rtt + " ms");
            String input = current.controlState(screen.stamp());
            // Only the exact input-allowed text from `controlState` is coloured MINT; any other
            // state is shown in amber.
            permissionText.setText(input); permissionText.setTextColor("입력 가능".equals(input) ? MINT : 0xFFFFCE66);
            MonitorList list = current.monitors();
            // `selected` is zero-based, so selected 0 on a two-monitor list shows as monitor 1 of
            // 2.
            monitorText.setText(list == null ? "확인 중" : (list.selected + 1) + "번 · 총 " + list.size() + "대");
            detailText.setText(screen.statsLine() + "\n" +
                    (manual == 3 ? "문서 선명" : manual == 4 ? "빠른 스크롤" : modes[tune.mode()]) +
                    (tune.auto() ? " (자동)" : "") + "  ·  요청 상한 " + tune.fps() + " fps");
        }
        root.postDelayed(this, 1000);
    }};

    /**
     * Adds a title/value row and returns the value view so `tick` can update it later.
     */
    private TextView metric(LinearLayout layout, String name) {
        LinearLayout row = box(false);
        TextView title = label(name, 14, SOFT), value = label("—", 15, WHITE);
        value.setGravity(Gravity.END); value.setTypeface(Typeface.DEFAULT_BOLD);
        row.addView(title, -2, -2); fill(row, value);
        layout.addView(row, -1, -2);
        return value;
    }

    /**
     * Not shown while the session is holding or the screen is busy; `releaseAll` is called first
     * so that no pointer or key stays held behind the dialog.
     */
    private void showMetrics() {
        if (!visible || screen == null || current == null || current.session.holding() || screen.busy()) return;
        screen.releaseAll();
        LinearLayout layout = box(true); layout.setPadding(dp(10), dp(12), dp(10), dp(8));
        layout.setBackgroundColor(INK);
        layout.addView(label("지원 연결 상태", 21, WHITE));
        totalTime = metric(layout, "지원 시간"); totalTime.setTextColor(MINT);
        rttText = metric(layout, "중계 서버 왕복");
        permissionText = metric(layout, "입력 상태");
        monitorText = metric(layout, "고객 모니터");
        detailText = label("", 14, WHITE); detailText.setBackgroundColor(CARD);
        layout.addView(detailText, -1, -2);
        layout.addView(label("왕복 시간은 휴대폰과 중계 서버 사이의 측정값입니다. 화면 처리는 휴대폰에서 측정합니다.", 12, SOFT));
        ScrollView scroll = new ScrollView(this); scroll.addView(layout);
        AlertDialog shown = new AlertDialog.Builder(this).setView(scroll).setPositiveButton("닫기", null).create();
        // Clears `metrics` only if it still refers to this dialog, so a newer metrics dialog is
        // not lost.
        shown.setOnDismissListener(ignored -> { if (metrics == shown) metrics = null; });
        metrics = shown; dialog = shown;
        // Dialogs have their own window, so FLAG_SECURE is added again here.
        shown.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        shown.show();
        // Fills the values at once instead of waiting up to a second for the next tick.
        updateClock();
    }

    /**
     * Weight 1 along the box orientation: in a vertical box the view takes the remaining height,
     * in a horizontal box the remaining width.
     */
    private void fill(LinearLayout row, View view) {
        row.addView(view, row.getOrientation() == LinearLayout.VERTICAL
                ? new LinearLayout.LayoutParams(-1, 0, 1)
                : new LinearLayout.LayoutParams(0, -2, 1));
    }

/**
 * Does the same teardown as `login` but keeps `current` and the network watcher, so the link can
 * recover from here.
 */
private void waitingRoom(String message) {
        clearChat(); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (screen != null) screen.clear(); screen = null; pane = null; inputMode = null; rows = null; keyboard = false;
        LinearLayout layout = box(true); layout.setPadding(dp(22), dp(12), dp(22), dp(12));
        layout.setGravity(Gravity.CENTER);
        layout.addView(label("대기실 연결 복구", 22, WHITE));
        layout.addView(status = label(message, 15, MINT));
        layout.addView(label("이전 원격제어가 종료됐습니다. 연결이 복구되면 고객에게 새 지원 요청을 받아 주세요.", 14, SOFT));
        layout.addView(button("재연결 취소 · 로그아웃", CARD, ignored -> stop()));
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.addView(layout);
        page(scroll);
    }

    /**
     * Runs on `joined`; the screen stays on for the whole remote session until `login` or
     * `waitingRoom` clears the flag.
     */
    private void desktop() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LinearLayout topRow = box(false), bottomRow = box(false);
        status = label("고객 화면 수신 중", 13, MINT);
        LinearLayout info = box(true);
        elapsedLabel = label("", 13, MINT); elapsedLabel.setTypeface(Typeface.DEFAULT_BOLD); elapsedLabel.setPadding(dp(7), 0, dp(3), 0);
        elapsedLabel.setMaxLines(1); elapsedLabel.setAutoSizeTextTypeUniformWithConfiguration(9, 14, 1, TypedValue.COMPLEX_UNIT_SP);
        status.setPadding(dp(7), 0, dp(2), 0); status.setTextSize(11); status.setTextColor(SOFT);
        status.setMaxLines(1); status.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(elapsedLabel, -1, dp(23)); info.addView(status, -1, dp(21));
        info.setOnClickListener(ignored -> showMetrics());
        info.setContentDescription("지원 시간 및 연결 상태 열기");
        fill(topRow, info);
        // Created with no click action and handed to DesktopPane together with the other two
        // buttons below.
        Button pin = button("고정", CARD, null), fold = button("접기", CARD, null);
        topRow.addView(pin, dp(86), dp(48)); topRow.addView(fold, dp(62), dp(48));
        topRow.addView(button("지원 종료", RED, ignored -> confirmEnd()), dp(94), dp(48));
        // Resetting `sentMode` makes the first ready frame push the fresh Tuning's mode and fps to
        // the host.
        sentMode = -1; manual = -1; tune = new Tuning();
        screen = new RemoteScreen(this, current);
        inputMode = tool(bottomRow, "직접 터치", CARD, view -> {
            // `toggle` returns the new pad state, which picks both the button text and the hint.
            boolean pad = screen.toggle(); ((Button) view).setText(pad ? "터치패드" : "직접 터치");
            status.setText(pad ? "밀어서 이동 · 탭으로 클릭" : "한 번 터치로 클릭 · 길게 우클릭");
        });
        tool(bottomRow, "확대 / 맞춤", CARD, ignored -> {
            // Switches between fit-to-view and received size depending on the current state.
            if (screen.enlarged()) screen.fit(); else screen.original();
            status.setText(screen.enlarged() ? "수신 크기 · 두 손가락으로 이동" : "화면 맞춤 · 두 손가락으로 스크롤");
        });
        tool(bottomRow, "문자 입력", MINT, ignored -> textDialog());
        tool(bottomRow, "단축키", CARD, ignored -> keyMenu());
        chatButton = tool(bottomRow, "채팅", CARD, ignored -> openChat());
        // Hides the chat button when the link has no conversation.
        chatBadge(current.conversation());
        tool(bottomRow, "더보기", CARD, ignored -> options());
        Button more = button("도구", CARD, null);
        Button end = button("종료", RED, ignored -> confirmEnd());
        for (Button button : new Button[]{pin, fold, more, end}) {
            button.setPadding(dp(2), 0, dp(2), 0);
            button.setMaxLines(1); button.setAutoSizeTextTypeUniformWithConfiguration(10, 14, 1, TypedValue.COMPLEX_UNIT_SP);
        }
        end.setContentDescription("원격지원 종료");
        // `page` keeps `elapsedLabel` because the view being shown is the pane; `updateClock` then
        // starts the timer for this page.
        page(pane = new DesktopPane(this, screen, topRow, bottomRow, pin, fold, more, end));
        updateClock();
    }

    /**
     * `&&` binds tighter than `||`, so this returns when there is no session or a tracked dialog
     * is already showing.
     */
    private void confirmEnd() {
        if (current == null || screen == null || dialog != null && dialog.isShowing()) return;
        // Releases held input before the dialog takes focus.
        screen.releaseAll();
        dialog = new AlertDialog.Builder(this).setTitle("원격지원을 종료할까요?")
                .setMessage(docs.received() ? "연결을 끊고 로그인 화면에서 받은 파일을 저장하세요." :
                        "고객 PC와 연결을 끊고 로그아웃합니다.")
                .setNegativeButton("계속 지원", null).setPositiveButton("종료", (ignored, which) -> stop()).show();
    }

/**
 * Width 0 with weight 1 splits a row evenly among its tool buttons.
 */
private Button tool(LinearLayout row, String text, int color, View.OnClickListener action) {
        Button button = button(text, color, action); button.setMaxLines(1);
        button.setHorizontallyScrolling(false);
        button.setPadding(dp(2), 0, dp(2), 0);
        button.setAutoSizeTextTypeUniformWithConfiguration(10, 14, 1, TypedValue.COMPLEX_UNIT_SP);
        row.addView(button, new LinearLayout.LayoutParams(0, dp(52), 1));
        return button;
    }

/**
 * Row index maps to `manual = index - 1`: automatic (row 0) becomes -1 and document clarity (row
 * 4) becomes 3; `sentMode = -1` forces `applyQuality` to resend.
 */
private void qualityMenu() {
        dialog = new AlertDialog.Builder(this).setTitle("전송 화질 · 요청 상한 " + tune.fps() + " fps")
                .setSingleChoiceItems(new String[]{"자동 · 연결 상태에 맞춤", "데이터 절약 · 최대 720p",
                        "균형 · 1080p / 20 fps", "선명 · 1080p / 20 fps",
                        "문서 선명 · 1080p / 12 fps", "빠른 스크롤 · 720p / 20 fps"}, manual + 1,
                (which, index) -> { manual = index - 1; tune.select(manual); sentMode = -1; applyQuality(); which.dismiss(); })
                .show();
    }

/**
 * Stamp and revision are captured when the menu opens, so a pick made after the screen or list
 * changes is refused.
 */
private void monitorMenu() {
        if (screen == null || current == null || !screen.ready() || screen.busy()) {
            status.setText("고객 화면 수신 후 다시 선택하세요."); return;
        }
        MonitorList list = current.monitors(); if (list == null) {
            status.setText("고객 호스트의 모니터 목록을 기다리고 있습니다."); return;
        }
        String[] labels = new String[list.size()]; for (int i = 0; i < labels.length; i++) labels[i] = list.item(i).label();
        String stamp = screen.stamp(); long revision = current.revision();
        dialog = new AlertDialog.Builder(this).setTitle("고객 PC 모니터 · " + labels.length + "대")
                .setSingleChoiceItems(labels, list.slot(list.selected), (which, index) -> {
                    which.dismiss();
                    if (screen == null || current == null || index < 0 || index >= labels.length) return;
                    // Rows are positions in the list, while `index` is the host's own monitor
                    // number.
                    int source = list.item(index).index;
                    if (source == list.selected) return;
                    // Any mismatch or a refusal from `selectMonitor` shows a retry hint instead of
                    // switching monitors.
                    if (!stamp.equals(screen.stamp()) || screen.busy() ||
                            !current.selectMonitor(stamp, revision, list, source))
                        status.setText("화면 또는 목록이 바뀌었습니다. 다시 선택하세요.");
                }).setNegativeButton("닫기", null).show();
    }

/**
 * Builds a grid of key buttons from KeyPad groups; every button rechecks the stamp and session
 * captured when the menu opened.
 */
private void keyMenu() {
        if (screen == null || current == null || !screen.ready() || screen.busy()) {
            status.setText("고객 화면이 준비된 뒤 사용하세요.");
            return;
        }
        String stamp = screen.stamp(); long revision = current.revision(); Session session = current.session;
        ScrollView scroll = new ScrollView(this); LinearLayout body = box(true);
        body.setPadding(dp(10), dp(2), dp(10), dp(6)); body.setBackgroundColor(INK);
        for (int group = 0; group < KeyPad.GROUPS.length; group++) {
            body.addView(label(KeyPad.HEAD[group], 13, MINT));
            // 한 줄에 키 네 개씩 배치한다.
            int number = 0; LinearLayout row = null;
            for (KeyPad pad : KeyPad.GROUPS[group]) {
                // A new row starts at keys 0, 4, 8 and so on, giving four keys per row.
                if (number++ % 4 == 0) { row = box(false); body.addView(row, -1, -2); }
                Button key = tool(row, pad.label, CARD, ignored -> {
                    // The key dialog closes before sending, even when the send is then refused.
                    if (dialog != null) dialog.dismiss();
                    if (screen == null || current == null || current.session != session) return;
                    if (!screen.stamp().equals(stamp) || screen.busy() ||
                            !current.shortcut(stamp, revision, pad))
                        status.setText("화면이 바뀌어 입력하지 않았습니다.");
                    else status.setText("키 입력 요청 · " + pad.label);
                });
                // A pad that sends only key code 0x08 gets an explicit spoken name.
                if (pad.keys.length == 1 && pad.keys[0] == 0x08)
                    key.setContentDescription("Backspace");
            }
        }
        scroll.addView(body);
        dialog = new AlertDialog.Builder(this).setTitle("고객 PC에 키 보내기").setView(scroll)
                .setNegativeButton("닫기", null).show();
    }

    /**
     * Closes the chat window and forgets the unread baseline along with the button that shows it.
     */
    private void clearChat() {
        if (panel != null) panel.window.dismiss();
        panel = null; chatButton = null; lastRead = 0;
    }
    /**
     * Passed to ChatPanel; while the panel is showing it moves `lastRead` up to the received count
     * and refreshes the badge.
     */
    private void markRead() {
        if (current == null || panel == null || !panel.window.isShowing()) return;
        Chat.View view = current.conversation(); if (view != null) { lastRead = view.received; chatBadge(view); }
    }
/**
 * Example: 12 received with `lastRead` 2 gives 10 unread, shown as "9+"; `Math.max` keeps the
 * count at 0 if `lastRead` is ahead.
 */
private void chatBadge(Chat.View view) {
        if (chatButton == null) return; boolean visible = view != null;
        chatButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        long unread = visible ? Math.max(0, view.received - lastRead) : 0;
        chatButton.setText(unread > 0 ? "채팅 " + (unread > 9 ? "9+" : unread) : "채팅");
        chatButton.setTextColor(unread > 0 ? INK : WHITE);
        chatButton.setBackgroundTintList(ColorStateList.valueOf(unread > 0 ? 0xFFFFCE66 : CARD));
        chatButton.setContentDescription(unread > 0 ? "채팅 · 새 메시지 " + unread + "개" : "고객과 채팅");
    }
    /**
     * Only one panel exists at a time; the close callback clears `panel`, and `dialog` if it
     * points at the panel window, once the window is no longer showing.
     */
    private void openChat() {
        if (!visible || current == null || screen == null || screen.busy() || panel != null) return;
        if (current.conversation() == null) { status.setText("고객 PC 채팅 연결을 확인하세요."); return; }
        screen.releaseAll(); panel = new ChatPanel(this, current, this::markRead, () -> {
            if (this.panel != null && !this.panel.window.isShowing()) { if (dialog == this.panel.window) dialog = null; this.panel = null; }
        }); dialog = panel.window; panel.show();
    }

/**
 * Builds a variable menu: row 0 is the status dialog, optional rows 1 and 2 are screen refresh and
 * pointer assist, then the eight fixed entries follow.
 */
private void options() {
        MonitorList list = current.monitors();
        CharSequence[] menu = {
                list == null ? "모니터 · 목록 대기 중"
                        : "모니터 · " + (list.selected + 1) + "번 사용 중 (" + list.size() + "대)",
                "화질 · " + (manual == 3 ? "문서 선명" :
                        manual == 4 ? "빠른 스크롤" : modes[tune.mode()]) + (tune.auto() ? " (자동)" : ""),
                screen.precise() ? "정밀 터치 끄기" : "정밀 터치 켜기",
                keyboard ? "외장 키보드 끄기" : "외장 키보드 켜기", "단축키와 특수키", "조작 안내",
                "파일 주고받기", "고객 PC에서 선택한 글 가져오기"};
        // Local copies snapshot the link, stamp and revision so the click handler can tell if
        // anything changed since the menu opened.
        Link current = this.current; String stamp = screen.stamp(); long revision = current.revision();
        boolean requested = current.pointerRequested();
        // 화면 다시 받기와 RDP 포인터 항목은 지원하는 호스트에서만 앞에 붙인다.
        int refreshRows = current.screenRefreshAvailable() ? 2 : 0;
        CharSequence[] items = new CharSequence[menu.length + refreshRows + 1];
        items[0] = "지원 시간 및 연결 상태";
        if (refreshRows > 0) {
            items[1] = "화면 다시 받기";
            items[2] = requested ? "RDP 포인터 보완 끄기" : "RDP 포인터 보완 켜기";
        }
        System.arraycopy(menu, 0, items, refreshRows + 1, menu.length);
        LinearLayout head = box(true); head.addView(label("지원 도구", 18, WHITE));
        head.addView(label(screen.statsLine(), 12, MINT)); head.setBackgroundColor(CARD);
        dialog = new AlertDialog.Builder(this).setCustomTitle(head).setItems(items, (ignored, which) -> {
            // Drops the pick if the Activity is hidden, the session ended or was replaced, or the
            // session is holding.
            if (!visible || screen == null || this.current != current || current.session.holding()) return;
            if (which == 0) { showMetrics(); return; }
            int index = which - 1;
            if (index < refreshRows) {
                if (screen.busy() || !stamp.equals(screen.stamp())) {
                    status.setText("화면이 변경되었습니다. 다시 선택하세요."); return;
                }
                // The refresh row keeps the current pointer request and the pointer row inverts
                // it; a non-empty `reason` means the request was refused.
                String reason = current.renew(stamp, revision, tune.mode(), tune.fps(),
                        index == 0 ? requested : !requested);
                if (!reason.isEmpty()) { status.setText(reason); Toast.makeText(this, reason, Toast.LENGTH_SHORT).show(); }
                return;
            }
            int action = index - refreshRows;
            // Action numbers follow the positions in `menu` above, so reordering that array
            // requires changing these branches too.
            if (action == 0) monitorMenu();
            else if (action == 1) qualityMenu();
            else if (action == 4) keyMenu();
            else if (action == 6) files();
            else if (action == 7) pull();
            else if (action == 3) {
                keyboard = !keyboard; status.setText(keyboard
                        ? "외장 키보드 켜짐 · 한글은 문자 입력" : "외장 키보드 꺼짐");
            } else if (action == 2) {
                // `inputMode` is set in `desktop`, which must have run for this menu to exist.
                boolean precise = screen.precisionToggle(); inputMode.setText(precise ? "정밀 터치" : "직접 터치");
                status.setText(precise ? "확대창으로 맞춘 뒤 손을 떼면 클릭" : "직접 터치 · 길게 누르면 우클릭");
            } else if (action == 5) {
                dialog = new AlertDialog.Builder(this).setTitle("터치 조작")
                        .setMessage("한 번 누르면 클릭, 길게 누르면 우클릭합니다.\n\n" +
                                "두 손가락을 벌려 확대하고, 확대한 상태에서 두 손가락으로 화면을 옮기세요. 화면 맞춤에서는 두 손가락으로 스크롤합니다.\n\n" +
                                "터치패드에서는 손가락을 밀어 포인터를 움직입니다. 한 번 탭하고 다시 누른 채 밀면 드래그합니다.\n\n" +
                                "정밀 터치에서는 확대창의 십자선을 맞추고 손을 떼면 클릭합니다. 두 번째 손가락을 대면 클릭을 취소합니다.\n\n" +
                                "가로 화면의 도구모음은 4초 후 접힙니다. 도구를 누르면 열리고, 끌면 위치가 바뀝니다.\n\n" +
                                "화면이 멈추면 더보기에서 ‘화면 다시 받기’를 누르세요. 원격 데스크톱에서 고객 마우스가 잘 안 보이면 ‘RDP 포인터 보완 켜기’를 선택하세요. 지원하는 호스트에서만 표시됩니다.\n\n" +
                                "더보기에서 모니터를 선택하세요. 단축키의 복사 및 붙여넣기는 고객 PC 안에서만 동작합니다.")
                        .setPositiveButton("닫기", null).show();
            }
        }).show();
    }

/**
 * Picker results go to `docs` only while no link exists, matching the choose and save buttons on
 * the login page.
 */
@Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (current == null) docs.result(code, result, data);
    }

    /**
     * True only if the Activity is visible, the same link is current with the same revision, the
     * screen is idle with the same stamp, and the link reports the stamp ready.
     */
    private boolean live(Link expected, String stamp, long revision) {
        return visible && expected == current && screen != null && !screen.busy() &&
                expected.revision() == revision && stamp.equals(screen.stamp()) && expected.ready(stamp);
    }
    /**
     * Three cases: no file view means unsupported; a non-empty key is a pending transfer to
     * accept, reject or cancel; an empty key shows the panel for sending the selected file.
     */
    private void files() {
        Link current = this.current;
        if (screen == null || current == null) return;
        Link.FileView request = current.fileView(); String stamp = screen.stamp();
        long revision = current.revision();
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setNegativeButton("닫기", null);
        if (request == null) builder.setTitle("파일 전송 미지원")
                .setMessage("고객 호스트와 중계 서버에서 파일 전송을 지원해야 합니다.");
        else if (!request.key.isEmpty()) {
            builder.setTitle(request.title).setMessage(request.label + (request.ask
                            ? "\n\n고객이 직접 보낸 파일인지 확인하세요. 앱 메모리에 한 개만 받고, 지원 종료 후 저장할 수 있습니다."
                            : "")).setNegativeButton(request.ask ? "거절" : "전송 취소",
                            (ignored, which) -> current.answerFile(request.key, stamp, revision, false));
            if (request.ask) builder.setPositiveButton("받기", (ignored, which) -> {
                // Accepting requires the session to be unchanged since the dialog opened and
                // `answerFile` to agree.
                if (!live(current, stamp, revision) ||
                        !current.answerFile(request.key, stamp, revision, true))
                    status.setText("고객 화면이 준비되면 더보기 → 파일을 다시 확인하세요.");
            });
            else builder.setPositiveButton("닫기", null);
        } else {
            Exchange.Item selected = docs.selected();
            String note = docs.received() ? "받은 파일 한 개가 있습니다. 지원 종료 후 바로 저장하세요."
                    : "받으려면 고객이 호스트에서 파일을 보내고, 여기서 받기를 선택하세요.";
            builder.setTitle(request.title).setMessage((selected == null ?
                    "보낼 파일은 로그인 전에 선택하세요." :
                    selected.label() + "\n고객 PC 다운로드 폴더에 자동 저장될 수 있습니다. 고객 동의를 먼저 확인하세요.") +
                    "\n\n" + note + "\n\nPDF · JPG · PNG · UTF-8 TXT 한 개, 최대 4 MB");
            // The send option exists only when a file was chosen before login; the selection is
            // cleared only after `sendFile` accepts it.
            if (selected != null) builder.setPositiveButton("동의 확인 후 보내기", (ignored, which) -> {
                if (!live(current, stamp, revision) || !current.sendFile(stamp, revision, selected)) {
                    status.setText("화면 또는 전송 상태가 바뀌었습니다. 다시 확인하세요."); return;
                }
                docs.clearSelection();
            });
        }
        dialog = builder.show(); dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

/**
 * Sends a clip request with null text, unlike `textDialog`; the text the host returns arrives
 * through `preview` and is shown by `showCopy`.
 */
private void pull() {
        Link current = this.current;
        if (screen == null || current == null) return; String stamp = screen.stamp(); long revision = current.revision();
        dialog = new AlertDialog.Builder(this).setTitle("고객 PC에서 선택한 글 가져오기")
                .setMessage("고객 동의를 받은 후 선택한 글만 복사하세요. PC의 복사 내용이 바뀝니다. " +
                        "암호와 개인정보는 제외하세요.\n\n휴대폰에 복사하기 전에 내용을 확인할 수 있습니다.")
                .setNegativeButton("취소", null).setPositiveButton("동의 확인 후 가져오기", (ignored, which) -> {
                    if (live(current, stamp, revision)) current.clip(stamp, revision, null);
                    else status.setText("화면이 바뀌어 요청하지 않았습니다.");
                }).show();
    }
    /**
     * Skipped when the session changed or another tracked dialog is showing, so the returned text
     * is never stacked over other prompts.
     */
    private void showCopy(Link link, String stamp, long revision, String text) {
        if (!live(link, stamp, revision) || dialog != null && dialog.isShowing()) return;
        AlertDialog copied = new AlertDialog.Builder(this).setTitle("복사할 내용 확인").setMessage(text)
                .setNegativeButton("취소", null).setPositiveButton("휴대폰에 복사", (ignored, which) -> {
                    // Checks again at tap time, because the session may change while the dialog is
                    // open.
                    if (live(link, stamp, revision)) {
                        ClipData clip = ClipData.newPlainText("Support", text); PersistableBundle extra = new PersistableBundle();
                        // Marks the clip as sensitive so that the system can hide its content in
                        // clipboard previews.
                        extra.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
                        clip.getDescription().setExtras(extra);
                        try { getSystemService(ClipboardManager.class).setPrimaryClip(clip);
                            status.setText("휴대폰에 복사했습니다."); }
                        catch (RuntimeException ignoredCopy) {
                            status.setText("휴대폰에 복사하지 못했습니다."); }
                    }
                }).create();
        dialog = copied; copied.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); copied.show();
        // 확인창은 30초 뒤 자동으로 닫는다.
        root.postDelayed(() -> { if (copied.isShowing()) copied.dismiss(); }, 30_000);
    }

/**
 * Sends typed or pasted text to the customer PC using the stamp and revision captured when the
 * dialog opens.
 */
private void textDialog() {
        if (screen == null || !screen.ready()) { status.setText("화면 수신을 기다려 주세요."); return; }
        Link current = this.current;
        long revision = current.revision(); String stamp = screen.stamp();
        EditText value = field("입력하거나 길게 눌러 붙여넣기", false);
        value.setSingleLine(false); value.setMaxLines(5); value.setTextColor(WHITE);
        value.setHintTextColor(SOFT); value.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // 4,096자를 넘기는 입력은 받아들이지 않는다.
        value.setFilters(new InputFilter[]{(source, start, end, target, targetStart, targetEnd) -> {
            // Example: 4,090 chars present, nothing replaced, 10 inserted gives 4,100, which is
            // over the limit; returning the replaced span leaves the field unchanged.
            if (target.length() - (targetEnd - targetStart) + (end - start) <= 4_096) return null;
            Toast.makeText(Viewer.this, "4,096자를 초과해 입력하지 않았습니다.",
                    Toast.LENGTH_SHORT).show();
            return target.subSequence(targetStart, targetEnd);
        }});
        dialog = new AlertDialog.Builder(this).setTitle("고객 PC에 붙여넣기")
                .setMessage("고객 동의 후 PC 입력란을 선택하세요. 최대 4,096자이며 줄바꿈도 전송됩니다. PC 클립보드가 바뀝니다. 암호는 보내지 마세요.")
                .setView(value).setNegativeButton("취소", null).setPositiveButton("전송", (ignored, which) -> {
                    // `value.setText("")` is a separate statement, so the field is emptied whether
                    // or not the text was sent.
                    if (live(current, stamp, revision)) current.clip(stamp, revision, value.getText().toString());
                    else status.setText("화면 상태가 바뀌었습니다."); value.setText("");
                }).show();
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Stops network watching first so a late route change cannot reach a link that is finishing.
     */
    private void stop() {
        unwatch();
        if (current != null) current.finish("로그아웃했습니다.");
    }
    /**
     * Any move to the background ends the session and lets `docs` react as well.
     */
    @Override protected void onStop() { stop(); docs.background(); super.onStop(); }
    @Override protected void onDestroy() {
        // Set first so that callbacks posted through `Events.ui` are dropped during teardown.
        destroyed = true;
        if (exercise != null) exercise.finish();
        if (root != null) root.removeCallbacks(tick);
        clearChat(); stop();
        super.onDestroy();
    }
    @Override protected void onPause() {
        // Clearing `visible` stops the timer and makes `live` and the dialog guards refuse actions
        // until resume.
        visible = false;
        if (root != null) root.removeCallbacks(tick);
        super.onPause();
    }
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        AlertDialog open = dialog;
        // Forwards only physical keyboard keys while no tracked dialog is showing; Alt and Meta
        // combinations go to the system instead.
        if (keyboard && current != null && screen != null && hasWindowFocus() && visible &&
                (open == null || !open.isShowing()) && event.getDevice() != null &&
                !event.getDevice().isVirtual() && event.isFromSource(InputDevice.SOURCE_KEYBOARD) &&
                !event.isAltPressed() && !event.isMetaPressed()) {
            // A zero code means the key has no mapping and falls through to normal handling.
            int code = Tuning.key(event.getKeyCode());
            if (code != 0) {
                // Mapped keys are consumed for both down and up, but only the down event is sent,
                // and only when the screen is ready.
                if (event.getAction() == KeyEvent.ACTION_DOWN && screen.ready())
                    current.shortcut(screen.stamp(), current.revision(),
                            KeyPad.external(code, event.isCtrlPressed(), event.isShiftPressed()));
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
    @Override protected void onResume() {
        super.onResume();
        visible = true;
        // Restarts the one-second tick that `onPause` removed.
        if (root != null) updateClock();
    }

/**
 * The callback captures the link that existed when watching began and is ignored once `current`
 * changes or the Activity is destroyed.
 */
private void watch() {
        if (watcher != null || current == null || destroyed) return;
        Link expected = current;
        watcher = new RouteWatch(this,
                available -> { if (current == expected && !destroyed) expected.networkChanged(available, screen != null && screen.holding()); });
        watcher.begin();
    }
    private void unwatch() { if (watcher != null) watcher.end(); watcher = null; }

/**
 * Pauses the screen in both cases; with `pause` it covers the pane with a hold overlay, otherwise
 * it removes the overlay and shows the pane again.
 */
private void customerHold(boolean pause, boolean outboundFile) {
        if (current == null || screen == null) return;
        if (pane == null) return;
        // Any open dialog is dismissed so that no prompt stays over the hold state.
        if (dialog != null) dialog.dismiss(); screen.suspend(true);
        if (pause) {
            // A second pause while the overlay exists adds nothing.
            if (holdLayer != null) return;
            ScrollView view = new ScrollView(this); view.setFillViewport(true); view.setBackgroundColor(INK); view.setClickable(true);
            LinearLayout panel = box(true); panel.setGravity(Gravity.CENTER); panel.setPadding(dp(20), dp(18), dp(20), dp(18));
            panel.addView(label("●  입력 일시 중지", 14, 0xFFFFCE66));
            TextView text = label("고객이 지원 종료를\n확인하고 있습니다", 23, WHITE);
            text.setGravity(Gravity.CENTER); text.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            panel.addView(text);
            TextView detail = label("고객이 계속 지원을 선택하면 새 화면을 받은 뒤 조작할 수 있습니다." +
                    (outboundFile ? "\n진행 중인 파일 전송은 취소했습니다." : ""), 15, SOFT);
            detail.setGravity(Gravity.CENTER);
            panel.addView(detail);
            panel.addView(button("내 연결 종료", RED, ignored -> confirmEnd()),
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(52));
            // The pane is made invisible rather than removed, so its state is kept for when the
            // hold ends.
            view.addView(panel); holdLayer = view; pane.setVisibility(View.INVISIBLE); root.addView(view, -1, -1);
            return;
        }
        // Only the overlay removal depends on the null check; the pane is shown again in every
        // case.
        if (holdLayer != null) root.removeView(holdLayer); holdLayer = null; pane.setVisibility(View.VISIBLE);
        pane.reveal(); status.setText("종료 확인창 닫힘 · 새 화면 대기 중");
    }

/**
 * Available only before login, so it never covers a live session.
 */
private void showPolicy() {
        if (current != null) return;
        ScrollView scroll = new ScrollView(this); TextView view = label(
                "예시운영사 원격지원 업체용  ·  1.0.0\n" +
                "서비스 운영   예시운영사\n개발·배포   예시개발사   02-0000-0000\n\n" +
                "로그인과 상담 권한\n아이디와 비밀번호를 support.example에 암호화해 보내 상담 권한을 확인합니다. 앱은 비밀번호를 파일로 저장하지 않습니다. 오프라인 연습에는 로그인이나 고객 연결이 필요 없습니다.\n\n" +
                "고객의 요청과 동의\n상담원이 지원 요청을 수락하면 고객 PC 화면을 보고 마우스와 키보드를 제어할 수 있습니다. 요청 번호와 고객 동의를 확인한 뒤 연결하세요. 고객에게 민감한 창을 닫아 달라고 요청하세요.\n\n" +
                "전송 항목과 이용 목적\n화면과 조작 정보는 원격지원에 사용됩니다. 채팅, 선택한 글, 선택한 파일은 해당 기능을 사용할 때 중계 서버를 통해 전송됩니다. 파일이나 글을 전송하기 전에 동의를 받고 비밀번호와 개인정보를 제외하세요. 네트워크 상태는 연결 복구에 사용합니다.\n\n" +
                "연결 종료와 기록\n지원 종료를 누르거나 앱이 백그라운드로 전환되면 연결을 종료합니다. 예시운영사는 지원 이력 관리에 상담원 식별 정보, PC 이름, 지원 시작·종료 시각과 종료 사유를 사용합니다. 접속 주소와 연결 결과는 보안 기록에 포함될 수 있습니다. 받은 파일을 저장하거나 복사한 글은 기기에 남을 수 있습니다. 필요하지 않은 사본은 직접 삭제하세요.\n\n" +
                "열람·정정·삭제 문의\n계정과 지원 이력에 관한 요청은 예시운영사에서 처리합니다. 앱 사용 문의는 예시개발사 02-0000-0000로 연락해 주세요. 비밀번호나 인증번호를 알려주지 마세요.",
                15, WHITE);
        view.setLineSpacing(dp(4), 1); view.setPadding(dp(22), dp(8), dp(22), dp(14));
        scroll.addView(view);
        dialog = new AlertDialog.Builder(this).setTitle("개인정보 처리 안내").setView(scroll)
                .setPositiveButton("닫기", null).show();
    }

/**
 * Refuses while connected, destroyed, or while `docs` holds a selection or unfinished work; the
 * restart button calls this again, which first finishes the running exercise.
 */
private void beginPractice() {
        if (current != null || destroyed || docs.blocked() || docs.selected() != null) {
            status.setText("파일 선택을 해제하거나 저장을 마친 후 연습하세요."); return;
        }
        if (exercise != null) exercise.finish();
        LinearLayout page = box(true); LinearLayout bar = box(false), tools = box(false);
        fill(bar, label("오프라인 연습", 17, MINT)); bar.addView(button("연습 종료", CARD,
                ignored -> leavePractice())); page.addView(bar);
        // A polite live region makes screen readers announce each practice result.
        TextView result = label("", 14, WHITE); result.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        Practice practice = new Practice(this, result); exercise = practice; fill(page, practice.surface());
        page.addView(result); fill(tools, button("화면 맞춤", CARD, ignored -> practice.surface().fit()));
        fill(tools, button("다시 연습", CARD, ignored -> beginPractice())); page.addView(tools);
        page(page);
    }
    /**
     * Returns to a fresh login page after finishing the exercise.
     */
    private void leavePractice() { if (exercise == null) return; exercise.finish(); exercise = null; login(""); }
    /**
     * Every page switch goes through here: the tracked dialog is dismissed, the timer stops,
     * metrics and hold references are dropped, and `elapsedLabel` survives only when the desktop
     * pane is shown.
     */
    private void page(View view) {
        if (dialog != null) { dialog.dismiss(); dialog = null; }
        root.removeCallbacks(tick); metrics = null; holdLayer = null; if (view != pane) elapsedLabel = null;
        root.removeAllViews(); root.addView(view, -1, -1);
    }
    @Override public void onBackPressed() { handleBack(); }
    /**
     * Back has priority order: leave practice, confirm ending a remote session, log out from the
     * lobby or waiting room, otherwise close the Activity.
     */
    private void handleBack() {
        if (exercise != null) leavePractice(); else if (screen != null) confirmEnd(); else if (current != null) stop(); else finish();
    }

    /**
     * Example: at density 2.625, dp(48) = round(126.0) = 126 pixels.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private LinearLayout box(boolean vertical) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL); return row;
    }
    private TextView label(String value, int size, int color) {
        TextView text = new TextView(this); text.setText(value); text.setTextSize(size);
        text.setTextColor(color); text.setPadding(dp(10), dp(7), dp(10), dp(7));
        // Sizes of 18 or more are treated as headings and set bold.
        if (size >= 18) text.setTypeface(Typeface.DEFAULT_BOLD); return text;
    }
    private Button button(String text, int color, View.OnClickListener action) {
        Button button = new Button(this); button.setText(text); button.setAllCaps(false);
        button.setTextSize(14); button.setTextColor(color == MINT ? INK : WHITE);
        button.setTypeface(Typeface.DEFAULT_BOLD); button.setBackgroundTintList(ColorStateList.valueOf(color));
        // Minimum sizes of 56dp by 48dp keep each button a usable touch target.
        button.setMinWidth(dp(56)); button.setMinimumWidth(dp(56)); button.setMinHeight(dp(48)); button.setMinimumHeight(dp(48));
        button.setPadding(dp(12), 0, dp(12), 0); button.setOnClickListener(action); return button;
    }
    private EditText field(String hint, boolean password) {
        EditText field = new EditText(this); field.setHint(hint); field.setTextColor(WHITE);
        // Disabling saved state means typed values are not restored after recreation.
        field.setHintTextColor(SOFT); field.setSingleLine(true); field.setSaveEnabled(false);
        field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        field.setInputType((password ? InputType.TYPE_TEXT_VARIATION_PASSWORD :
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) | InputType.TYPE_CLASS_TEXT);
        field.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        // Limits input to 1,024 characters for passwords and 64 for other fields.
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(password ? 1024 : 64)});
        return field;
    }

    /**
     * One instance per login attempt; it owns the Link and the decoding pipeline and turns Link
     * callbacks into UI changes.
     */
    private final class Events implements Link.Events {
        final Link link = new Link(this);
        final ExecutorService decoder = Executors.newSingleThreadExecutor();
        /**
         * The pump decodes on the single `decoder` thread, posts presentation to the next
         * animation frame of `root`, and is given a recycler that frees a picture's bitmap.
         */
        final FramePump<Packet, Picture> pump = new FramePump<>(decoder,
                runnable -> root.postOnAnimation(runnable), this::decode, this::present,
                picture -> picture.bitmap.recycle());

/**
 * Entering the lobby also starts network watching for this link.
 */
@Override public void online(String label) { ui(() -> { lobby(label); watch(); }); }
        @Override public void requests(JSONArray value) { ui(() -> list(value)); }
        @Override public void reset(String message) {
            // The pump is reset on the calling thread at once, while the UI updates wait for the
            // main thread.
            pump.reset();
            ui(() -> {
            if (dialog != null) dialog.dismiss(); if (rows != null) rows.removeAllViews();
            // `suspend` gets true only for the receiving, refreshing, network and disconnect
            // messages; other messages pass false.
            if (screen != null) screen.suspend("화면 수신 중".equals(message) ||
                    "화면 다시 받는 중…".equals(message) ||
                    message.startsWith("네트워크") || message.startsWith("연결 끊김"));
            // The plain receiving message keeps the pane as it is; any other message reveals it.
            if (pane != null && !"화면 수신 중".equals(message)) pane.reveal();
            status.setText(message);
            });
        }
        @Override public void waiting(String message) {
            pump.reset();
            ui(() -> {
            docs.clearSelection();
            // A held received file ends the link instead, so the user lands on the login page
            // where the file can be saved.
            if (docs.received()) { link.finish("연결이 끊겼습니다. 받은 파일을 저장하세요."); return; }
            waitingRoom(message);
            });
        }
        @Override public void customerPrompt(boolean stopped, boolean outboundFile) {
            pump.reset();
            ui(() -> customerHold(stopped, outboundFile));
        }
        @Override public void note(String message) {
            ui(() -> { status.setText(message); if (pane != null) pane.reveal(); });
        }

        @Override public void joined() {
            ui(Viewer.this::desktop);
        }
        @Override public void ended(String message) {
            // Stops decoding off the UI thread; after `current` is set to null inside the
            // runnable, later callbacks from this link are dropped.
            pump.close(); decoder.shutdownNow();
            ui(() -> { current = null; docs.clearSelection(); login(message); });
        }

        @Override public void frame(JSONObject message) {
            // The packet stores the arrival time and the link revision, which `decode` and
            // `present` use to discard late frames.
            pump.offer(new Packet(message, link.revision()));
        }

        @Override public void received(Exchange.Item item) { ui(() -> docs.received(item)); }
        @Override public void latency(long value) {
            ui(() -> {
                if (screen == null) return;
                // Skipped-frame counts from the pump and the new latency feed Tuning before
                // quality is reapplied.
                tune.skipped(pump.takeSkipped()); tune.update(value, Link.now()); applyQuality();
                // Latency above 1,200 ms is shown on the status line.
                if (value > 1_200) status.setText("연결 지연 · " + value + " ms");
            });
        }
        @Override public void chatChanged(boolean arrived) {
            ui(() -> {
                if (screen == null) return; Chat.View view = link.conversation();
                // A missing conversation resets the read baseline so that a new one starts
                // counting from zero.
                if (view == null) lastRead = 0;
                chatBadge(view);
                // With the panel open it refreshes; otherwise a new message reveals the pane and a
                // hint.
                if (panel != null) panel.refresh(arrived);
                else if (arrived && pane != null) { pane.reveal(); status.setText("새 메시지 · 채팅에서 확인하세요."); }
            });
        }
@Override public void preview(String stamp, long revision, String text) {
            ui(() -> showCopy(link, stamp, revision, text));
        }
@Override public void offer(String key) {
            ui(() -> { Link.FileView file = link.fileView();
                // Notifies only if the link's current file view is still an incoming offer with
                // this key.
                if (file != null && file.ask && file.key.equals(key)) {
                    Toast.makeText(Viewer.this,
                            "파일 도착 · 더보기 → 파일 주고받기에서 60초 안에 확인하세요.",
                            Toast.LENGTH_LONG).show();
                    status.setText("파일 도착 · 더보기 → 파일 주고받기");
                    if (pane != null) pane.reveal();
                } });
        }

        void ui(Runnable action) {
            // Runs the action on the main thread only if the Activity is alive and this link is
            // still current.
            runOnUiThread(() -> { if (!destroyed && current == link) action.run(); });
        }
        Picture decode(Packet packet) {
            // 오래된 프레임과 크기·형식이 맞지 않는 프레임은 디코딩 전에 버린다.
            JSONObject message = packet.body; long age = Link.now() - packet.at;
            // Frames older than 1,700 ms from arrival are dropped before any decoding.
            if (age > 1_700) return null;
            int originalWidth = message.optInt("originalWidth"), originalHeight = message.optInt("originalHeight");
            int width = message.optInt("frameWidth"), height = message.optInt("frameHeight");
            // Example: 4096 × 2160 = 8,847,360 pixels passes, while 8192 × 2048 = 16,777,216
            // exceeds the 10,000,000 cap.
            if (originalWidth < 1 || originalHeight < 1 || originalWidth > 16_384 || originalHeight > 16_384 ||
                    width < 1 || height < 1 || width > 8_192 || height > 8_192 ||
                    (long) width * height > 10_000_000) return null;
            String encoding = message.optString("encoding");
            if (!encoding.equals("jpeg") && !encoding.equals("jpeg-hq") && !encoding.equals("png")) return null;
            long sequence = message.optLong("sequence", -1);
            String stamp = message.optString("captureToken");
            // The `jpegBase64` field also carries PNG data when the encoding is png.
            byte[] data = Base64.decode(message.optString("jpegBase64"), Base64.DEFAULT);
            BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            // A header-only decode checks that the real image size and type match the declared
            // frame before any pixels are allocated.
            if (bounds.outWidth != width || bounds.outHeight != height ||
                    !"image/png".equals(bounds.outMimeType) && !"image/jpeg".equals(bounds.outMimeType)) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            // Frames above 4,000,000 pixels decode at half size: 3840 × 2160 becomes 1920 × 1080,
            // while 2560 × 1440 (3,686,400) stays full.
            options.inSampleSize = (long) width * height > 4_000_000 ? 2 : 1;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (bitmap == null) return null;
            // Mipmaps are added for the document preset or any encoding other than plain jpeg, up
            // to 2,200,000 pixels; 1920 × 1080 (2,073,600) qualifies.
            if ((manual == 3 || !encoding.equals("jpeg")) && (long) width * height <= 2_200_000)
                bitmap.setHasMipMap(true);
            // Done on the decoder thread so that the first draw on the UI thread has less work to
            // do.
            bitmap.prepareToDraw();
            return new Picture(bitmap, originalWidth, originalHeight, stamp, sequence,
                    packet.at, packet.revision);
        }
        /**
         * Runs on the UI thread; `picture.w` and `picture.h` are the original capture size, not
         * the possibly half-size bitmap.
         */
        void present(Picture picture) {
            long age = Link.now() - picture.time;
            // Late or orphaned pictures free their bitmap; they count as late frames for Tuning
            // only while this link still owns a screen.
            if (destroyed || current != link || screen == null || age > 1_700) {
                picture.bitmap.recycle();
                if (!destroyed && current == link && screen != null) tune.frame(true, age);
                return;
            }
            // The link may refuse an out-of-order or stale frame, which is freed without being
            // shown.
            if (!link.present(picture.stamp, picture.sequence, picture.time, picture.revision)) {
                picture.bitmap.recycle(); return;
            }
            // A new stamp means a different capture, so the status line is rewritten with the
            // monitor and size.
            if (!picture.stamp.equals(screen.stamp())) {
                MonitorList list = link.monitors();
                status.setText((list != null && list.size() > 1
                        ? "모니터 " + (list.selected + 1) + "  ·  " : "● 연결됨  ·  ")
                        + picture.bitmap.getWidth() + " × " + picture.bitmap.getHeight() +
                        (link.pointerRequested() ? "  ·  RDP 포인터 보완 요청" : ""));
            }
            screen.display(picture.bitmap, picture.w, picture.h, picture.stamp);
            // Each shown frame updates screen stats and Tuning, which may change the quality that
            // `applyQuality` sends.
            screen.stats.accepted(Link.now(), age); tune.frame(false, age); applyQuality();
        }
    }

    /**
     * Sends the mode and fps only when they differ from what was last accepted, and only while the
     * screen is ready and idle.
     */
    private void applyQuality() {
        if (screen != null && screen.ready() && !screen.busy() &&
                (tune.mode() != sentMode || tune.fps() != sentRate)) {
            // If `input` refuses, the sent values stay unchanged, so the next call tries again.
            if (!current.input(screen.stamp(), Link.obj("kind", "screen.options",
                    "qualityMode", tune.mode(), "fps", tune.fps()))) return;
            sentMode = tune.mode(); sentRate = tune.fps();
        }
    }

    /**
     * Decoded frame plus the capture metadata `present` needs; `time` is the packet arrival time,
     * not the decode time.
     */
    private static final class Picture {
        final Bitmap bitmap; final String stamp; final long sequence, time, revision; final int w, h;
        Picture(Bitmap bitmap, int w, int h, String stamp, long sequence, long time, long revision) {
            this.bitmap = bitmap; this.w = w; this.h = h; this.stamp = stamp;
            this.sequence = sequence; this.time = time; this.revision = revision;
        }
    }
    private static final class Packet {
        /**
         * `at` is taken when the packet is built in `frame`, before it is queued for decoding.
         */
        final JSONObject body; final long at = Link.now(), revision;
        Packet(JSONObject body, long revision) { this.body = body; this.revision = revision; }
    }
}
