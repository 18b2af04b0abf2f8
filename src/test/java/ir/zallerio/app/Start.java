package ir.zallerio.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here (start.sh): launches MainActivity under Robolectric through {@link Host} and
 * plays the web page's part. Each line of standard input is posted unchanged to the bridge's
 * androidBridge interface, as the page's script posts it, and, like a page awaiting the call, the
 * next line waits for its answer; {@code restart} launches the app anew on the same app data.
 * Prints what the WebView loads at each launch and every answer sent to it. The app's clock runs
 * with the wall clock.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static final String END = "\0end";
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>");

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) failure.getException().printStackTrace();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final Host host = new Host();
    private long clock = System.nanoTime();
    private int printed;

    @Test
    public void run() throws Exception {
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            } finally {
                lines.add(END);
            }
        });
        reader.setDaemon(true);
        reader.start();

        host.launch();
        print();
        for (String line; (line = next()) != END; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equals("restart")) {
                host.launch();
                print();
                continue;
            }
            try {
                host.answer(line, this::tick);
            } catch (JSONException e) {
                // Not a message the page would send: posted all the same, and no answer awaited.
            }
        }
        print();
    }

    /** The next line of input, while the clock runs and what the WebView gets is printed. */
    private String next() throws Exception {
        String line;
        while ((line = lines.poll(100, TimeUnit.MILLISECONDS)) == null) tick();
        return line;
    }

    /** Moves the app's clock on by the time that passed, and prints what the WebView got. */
    private void tick() {
        long now = System.nanoTime();
        Host.advance(Duration.ofNanos(now - clock));
        clock = now;
        print();
    }

    private void print() {
        while (printed < Host.seen.size()) {
            String event = Host.seen.get(printed++);
            if (event.startsWith("load ")) {
                String from = host.servedFrom();
                Matcher title = TITLE.matcher(host.page());
                System.out.println(event + " serving " + ("public".equals(from) ? "the built-in bundle" : from)
                    + (title.find() ? " (page \"" + title.group(1) + "\")" : ""));
            } else {
                System.out.println("eval " + event);
            }
        }
    }
}
