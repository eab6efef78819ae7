package kr.beldanex.efg.assist.review;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Runs the stand-in relay from stubs/ once per test JVM and talks to it as the customer. */
final class Customer {
    private static Process process;
    private static OutputStream input;
    private static final LinkedBlockingQueue<String> output = new LinkedBlockingQueue<>();
    private static final List<String> seen = new ArrayList<>();

    static synchronized void start() throws Exception {
        if (process != null) return;
        process = new ProcessBuilder("java", "-cp", System.getProperty("relay.classpath"),
                "stubs/Relay.java", "target/relay/trust.p12").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        input = process.getOutputStream();
        new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = lines.readLine()) != null; ) output.add(line);
            } catch (Exception ignored) {}
        }).start();
        expect("ready");
    }

    static void say(String line) throws Exception {
        input.write((line + "\n").getBytes(StandardCharsets.UTF_8)); input.flush();
    }

    /**
     * Waits for the first line the stand-in printed, since the last forget, that starts with the
     * first part and contains the others; that line is used up, and earlier ones stay.
     */
    static String expect(String... parts) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            synchronized (seen) {
                for (String line : seen)
                    if (line.startsWith(parts[0]) && Arrays.stream(parts).allMatch(line::contains)) {
                        seen.remove(line); return line;
                    }
            }
            String line = output.poll(100, TimeUnit.MILLISECONDS);
            if (line != null) synchronized (seen) { seen.add(line); }
        }
        throw new AssertionError("stand-in did not print " + Arrays.toString(parts) + " but " + seen);
    }

    /** Whether the stand-in has printed, without waiting, a line that starts with start. */
    static boolean printed(String start) {
        synchronized (seen) { output.drainTo(seen); return seen.stream().anyMatch(line -> line.startsWith(start)); }
    }

    static void forget() { output.clear(); synchronized (seen) { seen.clear(); } }
}
