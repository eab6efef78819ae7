package kr.beldanex.efg.assist.review;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules and error paths that the jobs rest on. */
public class RulesTest {
    static final String R = "a".repeat(32), SID = "b".repeat(32), TOKEN = "c".repeat(64);

    static JSONObject json(String text) throws Exception { return new JSONObject(text); }

    @Test public void sessionAcceptsIdsAndStepsOnlyInOrder() {
        assertTrue(Session.valid("0123456789abcdef0123456789abcdef"));
        assertFalse(Session.valid("A".repeat(32)));
        assertFalse(Session.valid("a".repeat(31)));
        assertFalse(Session.valid(null));
        Session s = new Session();
        assertFalse(s.waitFor(R, SID));
        assertFalse(s.start(R, SID));
        assertFalse(s.choose("bad"));
        assertTrue(s.choose(R));
        assertFalse(s.choose("d".repeat(32)));
        assertFalse(s.waitFor("d".repeat(32), SID));
        assertFalse(s.waitFor(R, "bad"));
        assertTrue(s.waitFor(R, SID));
        assertFalse(s.start(R, "d".repeat(32)));
        assertTrue(s.start(R, SID));
        assertTrue(s.matches(SID));
        s.end();
        assertFalse(s.matches(SID));
        assertFalse(s.idle());
        assertFalse(s.choose(R));
    }

    @Test public void sessionShowsRisingFramesAndAllowsInputSoonAfter() {
        Session s = new Session();
        assertTrue(s.choose(R) && s.waitFor(R, SID) && s.start(R, SID));
        assertFalse(s.state(SID, "ready", "short", 10) && s.frame(SID, "normal", "short", 11));
        assertTrue(s.state(SID, "ready", TOKEN, 10));
        assertFalse(s.state(SID, "ready", TOKEN, 10));
        assertFalse(s.frame(SID, "normal", TOKEN, 9));
        assertFalse(s.frame(SID, "secure", TOKEN, 11));
        assertTrue(s.frame(SID, "normal", TOKEN, 11));
        assertFalse(s.frame(SID, "normal", TOKEN, 11));
        assertFalse(s.show(TOKEN, 12, 1000));
        assertTrue(s.show(TOKEN, 11, 1000));
        assertTrue(s.canInput(TOKEN, 7999));
        assertFalse(s.canInput(TOKEN, 8000));
        s.restrict(true);
        assertFalse(s.canInput(TOKEN, 2000));
        assertFalse(s.refreshable(TOKEN));
        s.restrict(false);
        s.hold(true);
        assertFalse(s.frame(SID, "normal", TOKEN, 12));
        assertFalse(s.canInput(TOKEN, 2000));
        s.hold(false);
        assertFalse(s.show(TOKEN, 12, 3000));
        assertTrue(s.frame(SID, "normal", TOKEN, 13));
        assertTrue(s.show(TOKEN, 13, 3000));
        assertTrue(s.retireFrame(TOKEN));
        assertFalse(s.canInput(TOKEN, 3000));
        assertFalse(s.state(SID, "ready", TOKEN, 20));
        assertEquals(960, Session.map(50, 0, 100, 1920));
        assertEquals(1919, Session.map(99.99f, 0, 100, 1920));
        assertEquals(-1, Session.map(100, 0, 100, 1920));
    }

    @Test public void linesDropAPartialLastLine() throws Exception {
        Session.Lines lines = new Session.Lines(new ByteArrayInputStream("첫 줄\nrest".getBytes(StandardCharsets.UTF_8)));
        assertEquals("첫 줄", lines.next());
        assertThrows(EOFException.class, lines::next);
    }

    @Test public void framePumpShowsTheNewestAndCountsTheRest() {
        List<String> shown = new ArrayList<>(), dropped = new ArrayList<>();
        List<Runnable> posted = new ArrayList<>();
        FramePump<String, String> pump = new FramePump<>(Runnable::run, posted::add, frame -> {
            if (frame.equals("boom")) throw new IllegalStateException();
            return frame.equals("bad") ? null : frame.toUpperCase();
        }, shown::add, dropped::add);
        pump.offer("a"); pump.offer("b");
        assertEquals(1, posted.size());
        assertEquals(List.of("A"), dropped);
        posted.get(0).run();
        assertEquals(List.of("B"), shown);
        pump.offer("bad"); pump.offer("boom");
        assertEquals(3, pump.takeSkipped());
        assertEquals(0, pump.takeSkipped());
        pump.offer("c"); pump.reset();
        assertEquals(List.of("A", "C"), dropped);
        posted.get(1).run();
        pump.close(); pump.offer("d");
        assertEquals(List.of("B"), shown);
        assertEquals(2, posted.size());
    }

    @Test public void monitorListTakesOnlyAWhollyValidList() throws Exception {
        MonitorList list = MonitorList.parse(json("{\"selected\":1,\"monitors\":[{\"index\":0,\"width\":800,\"height\":450," +
                "\"primary\":true},{\"index\":1,\"width\":640,\"height\":480,\"primary\":\"true\"}]}"));
        assertEquals(2, list.size());
        assertEquals("모니터 1 · 주 화면   800 × 450", list.item(0).label());
        assertEquals("모니터 2   640 × 480", list.item(1).label());
        assertEquals(1, list.slot(1));
        assertEquals(-1, list.slot(5));
        for (String bad : new String[]{
                "{\"selected\":0,\"monitors\":[{\"index\":0,\"width\":8,\"height\":4},{\"index\":0,\"width\":8,\"height\":4}]}",
                "{\"selected\":1,\"monitors\":[{\"index\":0,\"width\":8,\"height\":4},{\"index\":2,\"width\":8,\"height\":4}]}",
                "{\"selected\":0,\"monitors\":[{\"index\":0,\"width\":\"8\",\"height\":4}]}",
                "{\"selected\":0,\"monitors\":[{\"index\":0,\"width\":8.5,\"height\":4}]}",
                "{\"selected\":0,\"monitors\":[{\"index\":0,\"width\":20000,\"height\":4}]}",
                "{\"selected\":16,\"monitors\":[{\"index\":16,\"width\":8,\"height\":4}]}",
                "{\"selected\":0,\"monitors\":[]}"})
            assertNull(bad, MonitorList.parse(json(bad)));
    }

    @Test public void tuningPresetsAndAutomaticSteps() {
        Tuning t = new Tuning();
        assertEquals(0, t.select(0)); assertEquals(8, t.fps()); assertFalse(t.auto());
        assertEquals(2, t.select(3)); assertEquals(12, t.fps());
        assertEquals(0, t.select(4)); assertEquals(20, t.fps());
        assertEquals(0, t.update(500, 0));
        assertEquals(20, t.fps());
        assertEquals(1, t.select(-1)); assertTrue(t.auto());
        t.update(500, 0); assertEquals(20, t.fps());
        t.update(500, 1000); assertEquals(16, t.fps());
        t.update(500, 2000); t.update(500, 3000); assertEquals(16, t.fps());
        for (int i = 0; i < 5; i++) t.frame(i == 0, 10);
        t.update(20, 10_000); assertEquals(12, t.fps());
        for (long now = 20_000; now <= 22_000; now += 1000) { t.frame(false, 10); t.update(50, now); }
        assertEquals(16, t.fps());
        t.frame(false, 10); t.update(50, 23_000); t.frame(false, 10); t.update(50, 24_000);
        assertEquals(16, t.fps());
        t.update(800, 40_000); t.update(800, 41_000); t.update(800, 50_000);
        assertEquals(12, t.fps()); assertEquals(1, t.mode());
        t.update(800, 59_000);
        assertEquals(0, t.mode()); assertEquals(8, t.fps());
    }

    @Test public void keysMapToWindowsCodesAndScanCodes() {
        assertEquals(65, Tuning.key(29)); assertEquals(90, Tuning.key(54));
        assertEquals(48, Tuning.key(7)); assertEquals(112, Tuning.key(131)); assertEquals(123, Tuning.key(142));
        assertEquals(13, Tuning.key(160)); assertEquals(8, Tuning.key(67)); assertEquals(0, Tuning.key(1000));
        assertNull(KeyPad.external(0, true, false));
        assertArrayEquals(new int[]{17, 16, 65}, KeyPad.external(65, true, true).keys);
        assertArrayEquals(new int[]{16, 65}, KeyPad.external(65, false, true).keys);
        assertArrayEquals(new int[]{123}, KeyPad.GROUPS[3][11].keys);
        assertEquals(0x3E, KeyPad.scan(115)); assertEquals(0x44, KeyPad.scan(121));
        assertEquals(0x57, KeyPad.scan(122)); assertEquals(0, KeyPad.scan(66));
        assertTrue(KeyPad.extended(33) && KeyPad.extended(40) && KeyPad.extended(46) && KeyPad.extended(93));
        assertFalse(KeyPad.extended(41) || KeyPad.extended(13));
    }

    @Test public void touchMaths() {
        assertEquals(2f, MotionMath.nativeZoom(960, 600, 1920, 1080), 0);
        assertEquals(8f, MotionMath.nativeZoom(100, 100, 1920, 1080), 0);
        assertEquals(1f, MotionMath.nativeZoom(1920, 1080, 800, 450), 0);
        assertEquals(1f, MotionMath.nativeZoom(0, 600, 800, 450), 0);
        assertEquals(1.75f, MotionMath.gain(300, 200), 0);
        assertEquals(.38f, MotionMath.gain(0, 0), 1e-6);
        assertEquals(-100f, MotionMath.keepVisible(700, 900, 1000), 1e-3);
        assertEquals(-5f, MotionMath.clamp(-9, 5), 0);
        MotionMath.Wheel wheel = new MotionMath.Wheel();
        assertEquals(240, wheel.add(50));
        assertEquals(120, wheel.add(22));
        assertEquals(-120, wheel.add(-30));
        assertEquals(960, wheel.add(1000));
        DeskState desk = new DeskState();
        desk.pin(); desk.fold();
        assertFalse(desk.pinned || desk.compact || desk.timed());
        desk.rotate(true);
        assertFalse(desk.timeout(true, true, false, false));
        assertTrue(desk.timeout(true, false, false, false));
        assertFalse(desk.timed());
        desk.open(); desk.pin();
        assertFalse(desk.timeout(true, false, false, false));
        desk.snap(100, 300, 400, 1000);
        assertFalse(desk.right); assertEquals(.3f, desk.along, 1e-6);
        desk.snap(300, 300, 400, 0);
        assertTrue(desk.right); assertEquals(.5f, desk.along, 0);
        assertEquals(690f, DeskState.lensTop(800, 1000, 100, 10), 0);
        assertEquals(110f, DeskState.lensTop(100, 1000, 100, 10), 0);
        assertEquals(2, DeskState.twoFinger(0, 50, 0, 0, 30));
        assertEquals(0, DeskState.twoFinger(0, 5, 3, 4, 5));
        assertEquals(1, DeskState.twoFinger(0, 5, 6, 0, 5));
    }

    @Test public void practiceMovesOnlyOnAPressThenARightPressInTheCard() {
        PracticeState p = new PracticeState();
        assertFalse(p.touch(960, 0, false));
        assertTrue(p.touch(10, 10, false));
        assertEquals("밝은 카드 안을 한 번 눌러 보세요.", p.note());
        p.touch(480, 300, true);
        assertEquals(0, p.step());
        p.touch(480, 300, false);
        assertEquals(1, p.step());
        p.touch(10, 10, true);
        assertEquals("밝은 카드 안을 길게 눌러 보세요.", p.note());
        p.touch(480, 300, true);
        assertEquals(2, p.step());
        p.finish();
        assertFalse(p.touch(480, 300, false));
    }

    static JSONObject chat(String operation, String id, String text) throws Exception {
        JSONObject body = new JSONObject().put("version", 1).put("operation", operation)
                .put("requestId", R).put("sessionId", SID).put("id", id);
        if (text != null) body.put("text", text);
        return new JSONObject().put("kind", "screen.options.applied").put("chat211", body);
    }

    static String id(JSONObject packet) { return packet.optJSONObject("chat211").optString("id"); }

    @Test public void chatHandshakeLimitsAndDelivery() throws Exception {
        List<JSONObject> sent = new ArrayList<>(); boolean[] open = {true};
        Chat.Port port = new Chat.Port() {
            public boolean offer(JSONObject packet) { if (open[0]) sent.add(packet); return open[0]; }
            public void changed(boolean incoming) {}
        };
        assertThrows(IllegalArgumentException.class, () -> new Chat("x", SID, port));
        Chat chat = new Chat(R, SID, port);
        assertEquals("고객 PC 채팅 연결을 확인하세요.", chat.submit("안녕", 0));
        chat.tick(3000); chat.tick(6000); chat.tick(9000);
        assertEquals(3, sent.size());
        assertEquals(id(sent.get(0)), id(sent.get(2)));
        assertTrue(chat.snapshot().unavailable);
        chat.route(); chat.tick(10_000);
        String greeting = id(sent.get(3));
        chat.receive(chat("ready", id(sent.get(0)), null), 10_000);
        assertFalse(chat.snapshot().ready);
        chat.receive(chat("ready", greeting, null), 10_000);
        assertTrue(chat.snapshot().ready);
        assertEquals("일반 텍스트를 1~1,000자로 입력하세요.", chat.submit(" ", 10_000));
        assertEquals("일반 텍스트를 1~1,000자로 입력하세요.", chat.submit("가".repeat(1001), 10_000));
        assertEquals("", chat.submit("안녕하세요", 10_000));
        assertEquals("잠시 후 다시 보내세요.", chat.submit("또", 10_100));
        chat.receive(chat("ack", id(sent.get(sent.size() - 1)), null), 10_200);
        assertEquals("", chat.submit("또", 10_400));
        chat.tick(25_400);
        List<Chat.Line> lines = chat.snapshot().lines;
        assertEquals(Chat.Delivery.DELIVERED, lines.get(0).state);
        assertEquals(Chat.Delivery.UNCONFIRMED, lines.get(1).state);
        String customer = "e".repeat(32);
        chat.receive(chat("text", customer, "고객입니다"), 26_000);
        chat.receive(chat("text", customer, "고객입니다"), 26_100);
        chat.receive(chat("text", "f".repeat(32), "너무 빠름"), 26_200);
        chat.receive(chat("text", id(sent.get(4)), "내 글"), 27_000);
        Chat.View view = chat.snapshot();
        assertEquals(1, view.received);
        assertEquals(3, view.lines.size());
        assertEquals(Chat.Delivery.CUSTOMER, view.lines.get(2).state);
        assertEquals(2, sent.stream().filter(p -> customer.equals(id(p))).count());
        open[0] = false;
        assertEquals("연결이 지연되고 있습니다. 잠시 후 다시 보내세요.", chat.submit("끝", 30_000));
    }

    /** Records what an Exchange sends, prompts, delivers and notes. */
    static final class Files implements Exchange.Port {
        final List<JSONObject> sent = new ArrayList<>(); final List<String> notes = new ArrayList<>();
        String prompted; Exchange.Item item;
        public void send(JSONObject message) { sent.add(message); }
        public void prompt(String id) { prompted = id; }
        public void received(Exchange.Item value) { item = value; }
        public void note(String message) { notes.add(message); }
        JSONObject last() { return sent.get(sent.size() - 1); }
        String kind() { return last().optString("kind"); }
    }

    static JSONObject file(String kind, String id) throws Exception {
        return new JSONObject().put("kind", kind).put("session", SID).put("id", id);
    }

    @Test public void exchangeChecksNamesAndContent() throws Exception {
        assertTrue(Exchange.safe("보고서 1.pdf"));
        for (String bad : new String[]{"Com1.notes.txt", "../a.txt", ".a.txt", " a.txt", "a.exe", "a..txt"})
            assertFalse(bad, Exchange.safe(bad));
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A};
        assertFalse(Exchange.valid("a.png", png));
        assertTrue(Exchange.valid("a.png", Arrays.copyOf(png, 9)));
        assertTrue(Exchange.valid("a.JPEG", new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0}));
        assertFalse(Exchange.valid("a.pdf", "%PDX-1".getBytes(StandardCharsets.US_ASCII)));
        assertFalse(Exchange.valid("a.txt", new byte[]{'a', 0}));
        assertFalse(Exchange.valid("a.txt", new byte[]{(byte) 0xC3}));
        assertThrows(IOException.class, () -> Exchange.read("a.txt", new ByteArrayInputStream(new byte[Exchange.MAX + 1])));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                Exchange.hash("abc".getBytes(StandardCharsets.US_ASCII)));
        assertTrue(Exchange.compatible(json("{\"fileRelayVersion\":1,\"fileRelayBps\":262144}")));
        assertFalse(Exchange.compatible(json("{\"fileRelayVersion\":1.0,\"fileRelayBps\":262144}")));
        assertFalse(Exchange.compatible(json("{\"fileRelayVersion\":1,\"fileRelayBps\":262144,\"rebootId\":\"x\"}")));
        assertFalse(Exchange.compatible(json("{\"fileRelayVersion\":1,\"fileRelayBps\":262144,\"directTransport\":true}")));
    }

    @Test public void exchangeSendsInBlocksAndWaitsForTheDigest() throws Exception {
        Files port = new Files(); Exchange out = new Exchange(SID, port);
        byte[] data = "a".repeat(20_000).getBytes(StandardCharsets.US_ASCII);
        assertFalse(out.begin(new Exchange.Item("a.exe", data), 0));
        assertTrue(out.begin(new Exchange.Item("안내.txt", data), 0));
        assertEquals(20_000, port.last().getInt("size"));
        String id = out.active();
        out.tick(1, true);
        assertEquals(1, port.sent.size());
        out.receive(file("file.accept", id).put("flowVersion", 1), 2);
        assertEquals("file.cancel", port.kind());
        assertTrue(out.begin(new Exchange.Item("안내.txt", data), 3));
        id = out.active();
        out.receive(file("file.accept", id), 4);
        out.tick(5, false);
        assertEquals("file.offer", port.kind());
        out.tick(6, true);
        assertEquals(0, port.last().getInt("offset"));
        out.tick(7, true);
        assertEquals(12_288, port.last().getInt("offset"));
        assertEquals(7712, java.util.Base64.getDecoder().decode(port.last().getString("data")).length);
        out.tick(8, true);
        assertEquals(Exchange.hash(data), port.last().getString("sha256"));
        out.receive(file("file.verifying", id), 60_000);
        out.tick(60_001, true);
        assertTrue(out.busy());
        out.receive(file("file.complete", id).put("sha256", Exchange.hash(data)), 60_002);
        assertFalse(out.busy());
        assertEquals("고객 PC 저장 및 SHA-256 확인 완료", port.notes.get(port.notes.size() - 1));
        assertTrue(out.begin(new Exchange.Item("안내.txt", data), 70_000));
        out.tick(130_000, true);
        assertEquals("응답 시간이 지나 파일 전송을 취소했습니다.", port.notes.get(port.notes.size() - 1));
    }

    @Test public void exchangeReceivesInOrderOnceOnly() throws Exception {
        Files port = new Files(); Exchange in = new Exchange(SID, port);
        byte[] png = Arrays.copyOf(new byte[]{(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A}, 40);
        String bad = "1".repeat(32), late = "2".repeat(32), gap = "3".repeat(32), good = "4".repeat(32);
        in.receive(file("file.offer", bad).put("name", "a.exe").put("size", 40), 0);
        assertEquals("file.cancel", port.kind());
        assertEquals("받을 수 없는 파일입니다. PDF·JPG·PNG·TXT, 최대 4 MB", port.notes.get(0));
        in.receive(file("file.offer", late).put("name", "사진.png").put("size", 40), 0);
        assertEquals(late, port.prompted);
        in.answer(late, true, 60_000);
        assertEquals("파일을 받지 않았습니다.", port.notes.get(1));
        in.receive(file("file.offer", gap).put("name", "사진.png").put("size", 40), 70_000);
        in.answer(gap, true, 70_001);
        assertEquals("file.accept", port.kind());
        in.receive(file("file.chunk", gap).put("offset", 8).put("data", "AAAA"), 70_002);
        assertEquals("file.cancel", port.kind());
        in.receive(file("file.offer", good).put("name", "사진.png").put("size", 40), 80_000);
        in.answer(good, true, 80_001);
        in.receive(file("file.chunk", good).put("offset", 0).put("data", java.util.Base64.getEncoder().encodeToString(png)), 80_002);
        in.receive(file("file.finish", good).put("sha256", Exchange.hash(png)), 80_003);
        assertEquals("사진.png", port.item.name);
        assertEquals("file.complete", port.kind());
        in.receive(file("file.offer", "5".repeat(32)).put("name", "b.png").put("size", 40), 80_004);
        assertEquals("file.cancel", port.kind());
    }

    static JSONObject prompt(String phase, String id, String session) throws Exception {
        return new JSONObject().put("kind", "screen.options.applied").put("supportEndConfirmation209",
                new JSONObject().put("requestId", R).put("sessionId", session).put("promptId", id).put("phase", phase));
    }

    @Test public void visitFollowsEndConfirmationAndTime() throws Exception {
        assertEquals("1:02:05", Visit.clock(3_725_000));
        assertEquals("01:05", Visit.clock(65_000));
        assertEquals("--:--", Visit.clock(-1));
        String first = "1".repeat(32), second = "2".repeat(32);
        JSONObject caps = json("{\"supportEndConfirm209\":true}");
        Visit v = new Visit();
        v.advertise(caps, true);
        assertFalse(v.observe(prompt("open", first, SID), R, SID));
        v.start(0); v.advertise(caps, true);
        assertFalse(v.observe(prompt("open", first, "d".repeat(32)), R, SID));
        assertFalse(v.observe(prompt("open", first, SID).put("extra", 1), R, SID));
        assertTrue(v.observe(prompt("open", first, SID), R, SID));
        assertFalse(v.observe(prompt("open", first, SID), R, SID));
        assertFalse(v.observe(prompt("open", second, SID), R, SID));
        assertFalse(v.observe(prompt("closed", first, SID), R, SID));
        assertTrue(v.open());
        assertTrue(v.observe(prompt("closed", second, SID), R, SID));
        assertFalse(v.open());
        assertFalse(v.observe(prompt("open", second, SID), R, SID));
        v.pong(120, 1000);
        assertEquals(120, v.latency(15_999));
        assertEquals(-1, v.latency(16_000));
        assertEquals(5000, v.elapsed(5000));
    }

    @Test public void networkChecksRoutesAndBacksOff() {
        NetworkState n = new NetworkState();
        n.online(0); long revision = n.revision();
        assertTrue(n.valid(revision));
        assertTrue(n.ping(100)); assertFalse(n.ping(200));
        assertEquals(50, n.pong(150));
        n.route(true, 1000);
        assertFalse(n.valid(revision)); assertFalse(n.open());
        assertEquals(-1, n.pong(1050));
        assertTrue(n.ping(1100)); assertEquals(100, n.pong(1200));
        assertTrue(n.open());
        assertFalse(n.expired(21_199)); assertTrue(n.expired(21_200));
        n.ping(29_000); n.pong(29_500); n.route(true, 30_000);
        assertFalse(n.expired(35_999)); assertTrue(n.expired(36_000));
        n.route(false, 40_000);
        assertFalse(n.ping(40_001));
        NetworkState retry = new NetworkState();
        assertEquals(1000, retry.retryDelay(0)); assertEquals(3000, retry.retryDelay(0));
        retry.online(0);
        assertEquals(8000, retry.retryDelay(59_999)); assertEquals(-1, retry.retryDelay(60_000));
        retry.online(0);
        assertEquals(1000, retry.retryDelay(60_000));
        DefaultPath<String> path = new DefaultPath<>();
        assertFalse(path.available(null));
        assertTrue(path.available("wifi")); assertFalse(path.available("wifi"));
        assertFalse(path.lost("cell"));
        assertTrue(path.lost("wifi")); assertFalse(path.lost("wifi"));
    }

    static String refusal(Link link, JSONObject message) throws Exception {
        Method read = Link.class.getDeclaredMethod("read", JSONObject.class); read.setAccessible(true);
        try { read.invoke(link, message); return ""; }
        catch (InvocationTargetException error) { return error.getCause().getMessage(); }
    }

    @Test public void linkRefusesErrorsAndOtherAccounts() throws Exception {
        Link link = new Link(new Link.Events() {
            public void online(String account) {} public void joined() {}
            public void requests(JSONArray requests) {} public void frame(JSONObject message) {}
            public void note(String message) {} public void reset(String message) {} public void ended(String message) {}
        });
        assertEquals("다른 뷰어에서 로그아웃한 뒤 다시 연결하세요.", refusal(link, json("{\"type\":\"error\",\"code\":\"ACCOUNT_ALREADY_ONLINE\"}")));
        assertEquals("서버 접속 정원이 찼습니다.", refusal(link, json("{\"type\":\"error\",\"code\":\"CAPACITY_FULL\"}")));
        assertEquals("상담원 인증과 유효기간을 확인하세요.", refusal(link, json("{\"type\":\"error\",\"code\":\"AUTH_EXPIRED\"}")));
        assertEquals("지원 요청을 처리할 수 없습니다. 다시 로그인하세요.", refusal(link, json("{\"type\":\"error\",\"code\":\"ODD\"}")));
        assertEquals("상담원 계정 확인 실패", refusal(link, json("{\"type\":\"viewer.logged_in\",\"id\":\"someone\",\"name\":\"x\"}")));
        assertTrue(Link.plain("줄\n바꿈\t탭"));
        assertFalse(Link.plain(""));
        assertFalse(Link.plain("a\u0007"));
        assertFalse(Link.plain("a\u202eb"));
        assertFalse(Link.plain("\ud800"));
        assertFalse(Link.plain("a".repeat(4097)));
    }
}
