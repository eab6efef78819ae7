package kr.beldanex.efg.assist.review;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Runs the stand-in relay from stubs/ once per test JVM and talks to it as the customer. */
final class Customer {
    private static Process process;
    private static OutputStream input;
    private static final LinkedBlockingQueue<String> output = new LinkedBlockingQueue<>();

    static synchronized void start() throws Exception {
        if (process != null) return;
        process = new ProcessBuilder("java", "-cp", System.getProperty("relay.classpath"),
                "stubs/Relay.java", "target/relay/trust.p12").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        input = process.getOutputStream();
        new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = lines.readLine()) != null; ) { output.add(line); System.err.println("RELAY " + line); }
            } catch (Exception ignored) {}
        }).start();
        expect("ready");
    }

    static void say(String line) throws Exception {
        input.write((line + "\n").getBytes(StandardCharsets.UTF_8)); input.flush();
    }

    /** Waits for the stand-in to print a line starting with prefix, skipping earlier lines. */
    static String expect(String prefix) throws Exception {
        for (;;) {
            String line = output.poll(20, TimeUnit.SECONDS);
            if (line == null) throw new AssertionError("stand-in did not print " + prefix);
            if (line.startsWith(prefix)) return line;
        }
    }

    static void forget() { output.clear(); }
}
