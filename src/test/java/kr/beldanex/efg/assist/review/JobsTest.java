package kr.beldanex.efg.assist.review;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** One test per job of the app, driving Viewer against the stand-in relay. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private ActivityController<Viewer> controller;
    private Viewer viewer;
    /** Set while the operator's socket is open, so close waits for the stand-in to see it shut. */
    private boolean connected;

    @Before public void launch() throws Exception {
        Customer.start();
        Customer.forget();
        controller = Robolectric.buildActivity(Viewer.class).setup();
        viewer = controller.get();
    }

    @After public void close() throws Exception {
        controller.pause().stop().destroy();
        if (connected) Customer.expect("offline");
    }

    static View search(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = search(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static String texts(View view) {
        if (!view.isShown()) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + " | ";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    View find(String text) { return search(viewer.getWindow().getDecorView(), text); }

    void click(String text) {
        View view = find(text); assertNotNull(text, view); view.performClick(); idle();
    }

    void idle() { ShadowLooper.idleMainLooper(); }

    void until(String what, BooleanSupplier done) throws Exception {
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
        if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) return found;
            }
        return null;
    }

    void type(String hint, String value) { field(viewer.getWindow().getDecorView(), hint).setText(value); }

    void login(String id, String password) {
        type("아이디", id); type("비밀번호", password); click("지원 요청 확인");
    }

    void lobby() throws Exception {
        login("operator", "support-1234"); untilShown("김상담"); connected = true;
    }

    String request() throws Exception {
        Customer.say("request");
        return Customer.expect("request").split(" ")[1];
    }

    void desktop() throws Exception {
        lobby(); String ticket = request(); untilShown(ticket);
        click("지원 시작"); dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("frame", () -> find("800 × 450") != null);
    }

    @Test public void logIn() throws Exception {
        click("지원 요청 확인");
        assertNotNull(find("아이디와 비밀번호를 입력하세요."));
        login("operator", "wrong");
        untilShown("계정 정보와 상담원 승인을 확인하세요.");
        lobby();
        assertNotNull(find("지원 가능"));
    }

    @Test public void frames() throws Exception {
        desktop();
    }
}
