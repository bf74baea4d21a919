package jp.brabemex.android.estarap1.base.paid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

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
        // network is slower than a frame: the viewers size their pages from the view. An
        // activity's first answers may already wait in the looper when its window is shown, so
        // its views are laid out as soon as it is created.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new LayOutOnCreate());
        return server;
    }

    private static final class LayOutOnCreate implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityPostCreated(Activity activity, Bundle state) {
            DisplayMetrics screen = activity.getResources().getDisplayMetrics();
            View content = activity.findViewById(android.R.id.content);
            content.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
            content.layout(0, 0, screen.widthPixels, screen.heightPixels);
        }

        @Override public void onActivityCreated(Activity activity, Bundle state) {}
        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityResumed(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
        @Override public void onActivityDestroyed(Activity activity) {}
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
