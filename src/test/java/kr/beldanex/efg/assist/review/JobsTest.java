/*
 * Drives the Viewer activity under Robolectric against the relay process that Customer runs, one
 * test per job of the app. The relay and its buffer of printed lines live for the whole JVM, while
 * each test gets a fresh activity; forget clears old lines so that expect only matches output from
 * the current test. Helpers find views by shown text, click buttons, type into fields found by
 * hint and pump the main looper. until polls with real sleeps because relay replies arrive on
 * other threads. lobby, request and desktop build on each other to reach the logged-in lobby, a
 * pending ticket and a live remote desktop.
 */
package kr.beldanex.efg.assist.review;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

/** One test per job of the app, driving Viewer against the stand-in relay. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Rebuilt in launch before each test; close takes it through pause, stop and destroy.
     */
    private ActivityController<Viewer> controller;
    private Viewer viewer;
    /** Set while the operator's socket is open, so close waits for the stand-in to see it shut. */
    private boolean connected;

    /**
     * start returns at once after its first call, so the relay is spawned only once. forget must
     * run before setup so that lines left by the previous test cannot satisfy this test's expect
     * calls.
     */
    @Before public void launch() throws Exception {
        Customer.start();
        Customer.forget();
        controller = Robolectric.buildActivity(Viewer.class).setup();
        viewer = controller.get();
    }

    /**
     * Destroying the activity closes the operator socket. Tests that end the session themselves
     * consume the offline line and clear connected. Otherwise this expect would wait its full 20
     * seconds for a line that was already used up, and then fail.
     */
    @After public void close() throws Exception {
        controller.pause().stop().destroy();
        if (connected) Customer.expect("offline");
    }

    /** The first view under view, in layout order, that matches. */
    static View first(View view, Predicate<View> match) {
        // Depth-first and preorder: a view is tested before its children, so a matching parent is
        // returned ahead of any matching descendant, and earlier siblings win over later ones.
        if (match.test(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        return null;
    }

    static View search(View view, String text) {
        // Matches a substring of the shown text, so find("1234") also finds a row that reads "요청
        // 1234". Hidden views are skipped even when their text matches.
        return first(view, v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text));
    }

    static String texts(View view) {
        // A hidden view cuts off its whole subtree. A TextView, Buttons included, ends the descent
        // and contributes its text followed by " | ". The dump is only used in failure messages.
        if (!view.isShown()) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + " | ";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    /**
     * Searches only the activity's window. Dialogs have their own decor view, which is why
     * inDialog exists.
     */
    View find(String text) { return search(viewer.getWindow().getDecorView(), text); }

    /** Clicks the shown button whose label starts with text. */
    void click(String text) {
        // Buttons are matched by label prefix rather than by substring. The assertion message
        // names the label that was missing, and idle runs whatever the click posted.
        View view = button(viewer.getWindow().getDecorView(), text);
        assertNotNull(text, view); view.performClick(); idle();
    }

    static View button(View view, String text) {
        return first(view, v -> v instanceof Button && v.isShown() && ((Button) v).getText().toString().startsWith(text));
    }

    /** Runs what is due on the main looper, a layout pass included. */
    void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); }

    /** Gives the window the focus that a shown window has on a device. */
    static void focus(Window window) {
        ((ShadowViewRootImpl) Shadow.extract(window.getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        // Idling after the focus callback lets any work posted on focus gain run before the test
        // sends keys or reads the dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void until(String what, BooleanSupplier done) throws Exception {
        // Each of up to 1000 passes advances the looper clock by 16 ms and sleeps 15 ms of real
        // time. That allows roughly 15 seconds of wall time and 16 seconds of looper time. The
        // sleep lets socket threads deliver replies, and the idle runs what they post. On timeout,
        // the message lists every shown text.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (done.getAsBoolean()) return;
            Thread.sleep(15);
        }
        throw new AssertionError("waited for " + what + " on " + texts(viewer.getWindow().getDecorView()));
    }

    void untilShown(String text) throws Exception { until(text, () -> find(text) != null); }

    AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    static EditText field(View view, String hint) {
        // Matches the hint exactly and ignores visibility. When no field has that hint, the cast
        // yields null and type fails on setText.
        return (EditText) first(view, v -> v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint())));
    }

    void type(String hint, String value) { field(viewer.getWindow().getDecorView(), hint).setText(value); }

    void login(String id, String password) {
        // The result arrives asynchronously, so callers wait with untilShown rather than asserting
        // right away.
        type("아이디", id); type("비밀번호", password); click("지원 요청 확인");
    }

    void lobby() throws Exception {
        // The operator's display name appearing marks a finished login. Only then is connected
        // set, so close waits for offline.
        login("operator", "support-1234"); untilShown("김상담"); connected = true;
    }

    String request() throws Exception {
        Customer.say("request");
        // The relay prints "request <ticket>". For "request 1234", split gives "1234".
        return Customer.expect("request").split(" ")[1];
    }

    void desktop() throws Exception {
        // Accepts the ticket, confirms the connection dialog, then waits for the 800 × 450 size
        // label. That is the size the relay's first screen reports; the monitors test sees 640 ×
        // 480 on the second.
        lobby(); String ticket = request(); untilShown(ticket);
        click("지원 시작"); yes();
        until("frame", () -> find("800 × 450") != null);
    }

    /** Looks in the latest dialog's window, which is not part of the activity's views. */
    View inDialog(String text) { return search(dialog().getWindow().getDecorView(), text); }

    /** Picks a row of the latest list dialog by the start of its label. */
    void pick(String item) {
        // Clicks the first row whose label starts with item. On failure it lists every row, and
        // idle runs the click's handler.
        CharSequence[] items = shadowOf(dialog()).getItems();
        for (int i = 0; i < items.length; i++)
            if (items[i].toString().startsWith(item)) { shadowOf(dialog()).clickOnItem(i); idle(); return; }
        throw new AssertionError(item + " not in " + java.util.Arrays.toString(items));
    }

    void yes() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(); }

    /**
     * The first RemoteScreen in the activity, or null outside the desktop and practice views.
     */
    RemoteScreen screen() { return (RemoteScreen) first(viewer.getWindow().getDecorView(), v -> v instanceof RemoteScreen); }

    /** Touches the screen at a share of its size and lifts after held milliseconds. */
    void touch(RemoteScreen view, float x, float y, long held) {
        long down = SystemClock.uptimeMillis();
        // The position is a fraction of the view size: .5f on a view 1000 pixels wide gives 500.
        // When held is positive, the looper clock moves on by that many milliseconds between down
        // and up, so long-press timers fire. The up event's time is read after that move, so the
        // gesture lasts exactly held.
        float px = view.getWidth() * x, py = view.getHeight() * y;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, px, py, 0));
        if (held > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(held));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, px, py, 0));
        idle();
    }

    /** Sends text to the customer PC through the text input dialog. */
    void sendText(String text) {
        // Opens the text dialog, fills its field inside the dialog window, then confirms with the
        // positive button.
        click("문자 입력");
        field(dialog().getWindow().getDecorView(), "입력하거나 길게 눌러 붙여넣기").setText(text);
        yes();
    }

    /** Opens the session time and connection status dialog from the desktop's info row. */
    void openStatus() { ((View) find("›").getParent()).performClick(); idle(); }

    /** Opens the desktop's more menu and picks a row. */
    void more(String item) { click("더보기"); pick(item); }

    /** Picks the given content as the document to send, through the picker the app asks for. */
    void choose(String name, byte[] data) {
        click("보낼 파일 미리 선택");
        // The click must start an ACTION_OPEN_DOCUMENT picker. The resolver is given a cursor and
        // a stream for a made-up content URI before the result is delivered, because the app reads
        // the name and bytes on receipt.
        Intent asked = shadowOf(viewer).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        Uri uri = Uri.parse("content://documents/" + name);
        shadowOf(viewer.getContentResolver()).setCursor(uri, new Named(name));
        // A ByteArrayInputStream can be read through only once, so each choose call supplies fresh
        // bytes.
        shadowOf(viewer.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(data));
        shadowOf(viewer).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** The picker's one row: the display name of the chosen document. */
    static final class Named extends BaseCursor {
        /**
         * Every column index is 0 and every getString returns the name, so any column the app
         * looks up yields the display name. moveToFirst always succeeds, giving exactly one row.
         */
        final String name;
        Named(String name) { this.name = name; }
        @Override public boolean moveToFirst() { return true; }
        @Override public int getColumnIndexOrThrow(String column) { return 0; }
        @Override public String getString(int column) { return name; }
        @Override public void close() {}
    }

    @Test public void logIn() throws Exception {
        // An empty submit shows a local message at once with no wait. A wrong password and a
        // pending account each produce a server refusal before the successful lobby login.
        click("지원 요청 확인");
        assertNotNull(find("아이디와 비밀번호를 입력하세요."));
        login("operator", "wrong");
        untilShown("계정 정보와 상담원 승인을 확인하세요.");
        login("pending", "support-0000");
        untilShown("홈페이지에서 상담원 권한과 종료일을 확인하세요.");
        lobby();
        assertNotNull(find("지원 가능"));
    }

    @Test public void documents() throws Exception {
        // Opening the picker before logging in leaves a picker pending, and the login attempt is
        // then turned away with a message. Cancelling that picker clears it, so the later choose
        // can start a new one. A chosen file also blocks practice until the selection is cleared.
        click("보낼 파일 미리 선택");
        login("operator", "support-1234");
        assertNotNull(find("파일 확인 또는 저장을 먼저 마쳐 주세요."));
        shadowOf(viewer).receiveResult(shadowOf(viewer).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        choose("안내.txt", "원격지원 안내".getBytes(StandardCharsets.UTF_8));
        untilShown("선택 해제  ·  안내.txt");
        click("고객 연결 없이 조작 연습");
        assertNotNull(find("파일 선택을 해제하거나 저장을 마친 후 연습하세요."));
        click("선택 해제");
        assertNotNull(find("보낼 파일 미리 선택"));
    }

    @Test public void practice() throws Exception {
        click("고객 연결 없이 조작 연습");
        RemoteScreen surface = screen();
        // A short tap in the centre moves to the long-press step. Holding for 1000 ms counts as
        // the right click that completes the exercise.
        touch(surface, .5f, .5f, 0);
        assertNotNull(find("이제 같은 곳을 길게 눌러 우클릭하세요."));
        touch(surface, .5f, .5f, 1000);
        assertNotNull(find("성공!"));
        click("화면 맞춤");
        click("다시 연습");
        assertNotNull(find("가운데 인쇄 대기열을 눌러 보세요."));
        click("연습 종료");
        assertNotNull(find("상담원 로그인"));
    }

    @Test public void policy() {
        // Works without logging in. The body text is searched in the dialog's own window.
        click("개인정보 처리 안내");
        assertEquals("개인정보 처리 안내", shadowOf(dialog()).getTitle().toString());
        assertNotNull(inDialog("열람·정정·삭제 문의"));
    }

    @Test public void requestList() throws Exception {
        lobby();
        untilShown("대기 중인 요청이 없습니다.");
        String first = request(); untilShown(first);
        String second = request(); untilShown(second);
        // The customer's cancel has to remove the first row by push, since the refresh is only
        // clicked afterwards.
        Customer.say("cancel " + first);
        until("cancel", () -> find(first) == null);
        click("새로고침");
        assertNotNull(find(second));
    }

    @Test public void reject() throws Exception {
        lobby(); String ticket = request(); untilShown(ticket);
        // The relay prints rejected, and the list returns to its empty-state text.
        click("거절");
        Customer.expect("rejected");
        untilShown("대기 중인 요청이 없습니다.");
    }

    @Test public void accept() throws Exception {
        lobby(); String ticket = request(); untilShown(ticket);
        click("지원 시작");
        // The confirmation dialog's title carries the ticket number.
        assertEquals("요청 " + ticket + " 연결", shadowOf(dialog()).getTitle().toString());
        yes();
        Customer.expect("accepted");
        untilShown("지원 종료");
    }

    @Test public void logOut() throws Exception {
        lobby();
        click("로그아웃");
        assertEquals("logout operator", Customer.expect("logout"));
        untilShown("로그아웃했습니다.");

    }

    @Test public void reconnect() throws Exception {
        lobby();
        // drop makes the relay cut the lobby connection. The first wait is a substring of the
        // second message, so either can satisfy it.
        Customer.say("drop");
        untilShown("대기실 연결 복구");
        untilShown("대기실 연결 복구 완료");
        assertNotNull(find("김상담"));
        // A second activity logging in with the same account is refused while the first is online.
        // viewer is swapped so that the helpers act on the new activity, then restored so that
        // close tears down the original.
        ActivityController<Viewer> other = Robolectric.buildActivity(Viewer.class).setup();
        Viewer first = viewer; viewer = other.get();
        login("operator", "support-1234");
        untilShown("다른 뷰어에서 로그아웃한 뒤 다시 연결하세요.");
        other.pause().stop().destroy(); viewer = first;
    }

    @Test public void frames() throws Exception {
        desktop();
        assertTrue(screen().ready());
        assertTrue(screen().statsLine().startsWith("800 × 450"));
        // Rotation goes through the qualifiers and configurationChange. assertSame proves the
        // activity was kept, and the missing offline line shows the session stayed open.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        idle();
        assertSame(viewer, controller.get());
        assertTrue(!Customer.printed("offline"));
        assertNotNull(button(viewer.getWindow().getDecorView(), "접기"));
    }

    @Test public void mouse() throws Exception {
        desktop();
        touch(screen(), .5f, .5f, 0);
        // Each expect also requires the JSON fragment, so a short tap must send a left button and
        // a 1000 ms hold a right button.
        Customer.expect("mouse.down", "\"button\":\"left\"");
        Customer.expect("mouse.up");
        touch(screen(), .5f, .5f, 1000);
        Customer.expect("mouse.down", "\"button\":\"right\"");
        click("직접 터치");
        assertNotNull(find("터치패드"));
        click("확대 / 맞춤");
        assertTrue(screen().enlarged());
        more("정밀 터치 켜기");
        assertNotNull(find("정밀 터치"));
    }

    @Test public void paste() throws Exception {
        desktop();
        sendText("hello");
        Customer.expect("clipboard.paste", "hello");
        untilShown("텍스트 전송 완료");
        click("문자 입력");
        yes();
        // Confirming with an empty field is refused with the length rule.
        untilShown("일반 텍스트를 1~4,096자로 입력하세요.");
    }

    @Test public void keys() throws Exception {
        desktop();
        click("단축키");
        inDialog("Enter").performClick(); idle();
        // Windows virtual-key code 13 is Enter.
        Customer.expect("key.down", "\"vk\":13");
        Customer.expect("key.up");
        more("외장 키보드 켜기");
        // The arguments are down and event time 0, key B with no repeat, Ctrl in the meta state,
        // device id 7, scan code 0, no flags and a keyboard source. The shadow device registered
        // under the same id lets the app look up a keyboard device for that id.
        KeyEvent key = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B, 0, KeyEvent.META_CTRL_ON, 7, 0, 0, InputDevice.SOURCE_KEYBOARD);
        shadowOf(key).setDevice(InputDeviceBuilder.newBuilder().setId(7).setSources(InputDevice.SOURCE_KEYBOARD).build());
        // The key is dispatched only after the window has been given focus, and dispatchKeyEvent
        // must report it as handled.
        focus(viewer.getWindow());
        assertTrue(viewer.dispatchKeyEvent(key));
        // Ctrl (17) is sent before B (66).
        Customer.expect("key.down", "\"vk\":17"); Customer.expect("key.down", "\"vk\":66");
    }

    @Test public void monitors() throws Exception {
        desktop();
        more("모니터");
        pick("모니터 2");
        // Picking the second monitor sends monitor.select, and the desktop then shows that
        // monitor's 640 × 480 size.
        Customer.expect("monitor.select");
        until("monitor 2", () -> find("640 × 480") != null);
        assertNotNull(find("모니터 2"));
    }

    @Test public void quality() throws Exception {
        desktop();
        more("화질");
        pick("선명");
        // The quality choice is sent as qualityMode 2.
        Customer.expect("screen.options", "\"qualityMode\":2");
    }

    @Test public void refresh() throws Exception {
        desktop();
        more("화면 다시 받기");
        Customer.expect("screen.options", "\"refresh\":true");
        until("refresh", () -> screen().ready());
        // A real two-second pause comes before the next options request.
        Thread.sleep(2000);
        more("RDP 포인터 보완 켜기");
        Customer.expect("screen.options", "\"rdpPointer\":true");
        untilShown("RDP 포인터 보완 요청");
    }

    @Test public void status() throws Exception {
        desktop();
        openStatus();
        assertNotNull(inDialog("지원 연결 상태"));
        assertNotNull(inDialog("입력 가능"));
        // The dialog states the current monitor and the number of monitors the relay reports.
        assertNotNull(inDialog("1번 · 총 2대"));
    }

    @Test public void chat() throws Exception {
        desktop();
        Customer.say("chat 안녕하세요");
        // A customer message shows up as an unread count on the chat button before the dialog is
        // opened.
        untilShown("채팅 1");
        click("채팅 1"); focus(dialog().getWindow());
        until("chat ready", () -> inDialog("고객과 채팅") != null);
        assertNotNull(inDialog("안녕하세요"));
        field(dialog().getWindow().getDecorView(), "메시지 입력").setText("확인했습니다");
        inDialog("보내기").performClick(); idle();
        // The relay echoes the operator's message as "chat <text>", and the line then turns to its
        // delivered state.
        assertEquals("chat 확인했습니다", Customer.expect("chat"));
        until("delivered", () -> inDialog("나 · 전달됨") != null);
    }

    @Test public void files() throws Exception {
        // The file is chosen before any session starts and sent later from the more menu; the
        // relay prints received once it has the file.
        choose("안내.txt", "원격지원 안내".getBytes(StandardCharsets.UTF_8));
        untilShown("선택 해제  ·  안내.txt");
        desktop();
        more("파일 주고받기");
        yes();
        Customer.expect("received 안내.txt");
        untilShown("고객 PC 저장 및 SHA-256 확인 완료");
        // createDirectories returns the path whether or not it already existed. The relay is told
        // to offer this file to the operator.
        Path offered = Files.createDirectories(Path.of("target/relay/offer")).resolve("메모.txt");
        Files.write(offered, "고객 메모".getBytes(StandardCharsets.UTF_8));
        Customer.say("offer " + offered);
        untilShown("파일 도착");
        more("파일 주고받기");
        assertNotNull(inDialog("메모.txt"));
        yes();
        Customer.expect("delivered");
        click("지원 종료"); yes();
        // After support ends, the received file waits on the login screen to be saved.
        untilShown("받은 파일 저장  ·  메모.txt");
        click("받은 파일 저장");
        yes();
        // Saving must start ACTION_CREATE_DOCUMENT. The in-memory stream registered for the
        // returned URI collects what the app writes, and it is checked once the toast appears.
        Intent asked = shadowOf(viewer).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.getAction());
        Uri uri = Uri.parse("content://documents/saved");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(viewer.getContentResolver()).registerOutputStream(uri, saved);
        shadowOf(viewer).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
        until("saved", () -> ShadowToast.showedToast("저장을 완료했습니다."));
        assertEquals("고객 메모", saved.toString(StandardCharsets.UTF_8));
    }

    @Test public void pull() throws Exception {
        desktop();
        sendText("memo 42");
        untilShown("텍스트 전송 완료");
        more("단축키");
        inDialog("전체 선택").performClick(); idle();
        // Select-all sends key code 65 before the selected text is pulled from the customer PC.
        Customer.expect("key.down", "\"vk\":65");
        more("고객 PC에서 선택한 글 가져오기");
        yes();
        Customer.expect("clipboard.copy");
        until("preview", () -> inDialog("복사할 내용 확인") != null);
        yes();
        ClipboardManager clipboard = viewer.getSystemService(ClipboardManager.class);
        // After the preview is confirmed, the phone's clipboard holds the text sent earlier.
        assertEquals("memo 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertNotNull(find("휴대폰에 복사했습니다."));
    }

    @Test public void endConfirmation() throws Exception {
        desktop();
        Customer.say("confirm open");
        untilShown("고객이 지원 종료를");
        // While the customer's end prompt is open, a tap must not reach the PC; printed checks at
        // the end, without waiting, that no mouse.down has arrived.
        touch(screen(), .5f, .5f, 0);
        click("내 연결 종료");
        assertEquals("원격지원을 종료할까요?", shadowOf(dialog()).getTitle().toString());
        // The negative button cancels the operator's own end, so the session stays open for the
        // closed-prompt message.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); idle();
        Customer.say("confirm closed");
        untilShown("종료 확인창 닫힘");
        assertTrue(!Customer.printed("mouse.down"));
    }

    @Test public void restrict() throws Exception {
        desktop();
        Customer.say("restrict");
        // The status dialog reflects the restriction, and free brings the input-allowed label
        // back.
        untilShown("고객 PC에서 입력이 제한됐습니다.");
        openStatus();
        assertNotNull(inDialog("고객 PC에서 입력 제한"));
        dialog().dismiss();
        Customer.say("free");
        untilShown("입력 가능");
    }

    @Test public void endSupport() throws Exception {
        desktop();
        click("지원 종료");
        yes();
        // The elapsed-time text matches any session under ten seconds. The offline line is
        // consumed here and connected cleared; the next desktop call sets it again, and the
        // relay's end returns the app to the login screen.
        untilShown("로그아웃했습니다.  ·  지원 시간 00:0");
        Customer.expect("offline"); connected = false;
        desktop();
        Customer.say("end");
        untilShown("지원이 종료됐습니다.");
        assertNotNull(find("상담원 로그인"));
    }

    /** Presses and releases the device's back key. */
    void pressBack() {
        // A down and an up are both sent, since handlers may act on either.
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)); idle();
    }

    @Test public void backButton() throws Exception {
        // Back leaves practice for the login screen without a dialog. On the desktop it asks for
        // confirmation, and on the login screen it finishes the activity.
        click("고객 연결 없이 조작 연습");
        pressBack();
        assertNotNull(find("상담원 로그인"));
        desktop();
        pressBack();
        assertEquals("원격지원을 종료할까요?", shadowOf(dialog()).getTitle().toString());
        yes();
        untilShown("상담원 로그인");
        Customer.expect("offline"); connected = false;
        pressBack();
        assertTrue(viewer.isFinishing());
    }

    @Test public void background() throws Exception {
        desktop();
        // Stopping the activity ends the session, and coming back shows the logged-out message
        // instead of the desktop.
        controller.pause().stop();
        Customer.expect("offline"); connected = false;
        controller.restart().resume();
        untilShown("로그아웃했습니다.");
    }

    static JSONObject row(String id, String ticket, String support, String state) throws Exception {
        // One request row in the shape that the private list method reads.
        return new JSONObject().put("requestId", id).put("ticket", ticket).put("supportId", support).put("state", state);
    }

    @Test public void rowsShowOnlyValidPendingRequests() throws Exception {
        lobby(); untilShown("대기 중인 요청이 없습니다.");
        String id = "0123456789abcdef0123456789abcdef";
        // Only the first row is valid. The others carry a letter in the ticket, a state other than
        // pending, an upper-case id, a malformed support id, or are not objects at all. A lone
        // five-digit ticket leaves the list empty.
        JSONArray rows = new JSONArray().put(row(id, "1234", "123-456", "pending")).put(row(id, "12a4", "123-456", "pending"))
                .put(row(id, "5678", "123-456", "accepted")).put(row(id.toUpperCase(), "9012", "123-456", "pending"))
                .put(row(id, "3456", "12-3456", "pending")).put("not a row");
        // list is private, so it is called through reflection, and idle lets the rows be drawn.
        Method list = Viewer.class.getDeclaredMethod("list", JSONArray.class); list.setAccessible(true);
        list.invoke(viewer, rows); idle();
        assertNotNull(find("요청  1234"));
        for (String hidden : new String[]{"12a4", "5678", "9012", "3456"}) assertNull(hidden, find(hidden));
        list.invoke(viewer, new JSONArray().put(row(id, "12345", "123-456", "pending"))); idle();
        assertNotNull(find("대기 중인 요청이 없습니다."));
    }
}
