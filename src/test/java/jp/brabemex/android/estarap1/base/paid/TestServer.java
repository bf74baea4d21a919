package jp.brabemex.android.estarap1.base.paid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowChoreographer;

import jp.brabemex.android.estarap1.base.paid.activity.EstarActivity;
import stubs.ContentServer;

/** Starts the content server stand-in on its catalogue (plus overriding lines) and points the app at it. */
public final class TestServer {
    private TestServer() {}

    public static ContentServer start(String... overrides) throws Exception {
        File dir = Files.createTempDirectory("catalogue").toFile();
        String catalogue = new String(Files.readAllBytes(Paths.get("stubs/data/catalogue.properties")), StandardCharsets.UTF_8);
        Files.write(new File(dir, "catalogue.properties").toPath(),
                (catalogue + "\n" + String.join("\n", overrides) + "\n").getBytes(StandardCharsets.UTF_8));
        ContentServer server = ContentServer.start(0, dir);
        System.setProperty("estar.host", "127.0.0.1:" + server.getPort());
        resetPing();
        // Lay views out before answers from the server are handled, as on a device, where the
        // network is slower than a frame: the viewers size their pages from the view.
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        return server;
    }

    /** Stops the stand-in and points the app back at its own host. */
    public static void stop(ContentServer server) {
        server.stop();
        System.clearProperty("estar.host");
    }

    /** The ping state is static in EstarActivity and outlives one test in the shared sandbox. */
    public static void resetPing() throws Exception {
        for (String name : new String[] {"mVersionCheckDone", "mPingCheckRunning"}) {
            Field f = EstarActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setBoolean(null, false);
        }
        pingAgain();
    }

    /** Lets the next screen update ping at once instead of ten seconds after the last ping. */
    public static void pingAgain() throws Exception {
        Field checked = EstarActivity.class.getDeclaredField("mPingCheckedTime");
        checked.setAccessible(true);
        checked.setLong(null, 0L);
    }

    /** Runs the main looper (its clock on by 50 ms a round) while background downloads finish, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("condition not reached");
    }
}
