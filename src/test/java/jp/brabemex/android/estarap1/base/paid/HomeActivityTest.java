/*
 * Checks which page HomeActivity's WebView loads at launch and for incoming intents, and when the
 * next-volume prompt appears. The URL is read from the WebView shadow after each launch or
 * newIntent. Some state carries from one activity instance to the next within a test: the
 * first-start flag and the dismissed prompt both depend on it. SequelHomeActivity supplies
 * resources with a non-empty next-volume URL, so the prompt path can run.
 */
package jp.brabemex.android.estarap1.base.paid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.brabemex.android.estarap1.base.paid.activity.HomeActivity;
import jp.brabemex.android.estarap1.paid.base.R;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Returns the URL last passed to the WebView's load call, as the Robolectric shadow recorded
     * it; nothing is rendered.
     */
    private static String loadedUrl(HomeActivity activity) {
        WebView webView = (WebView) activity.findViewById(R.id.webview_activity_webview);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void launcherOpensTocWithNewFlagOnlyOnFirstStart() {
        // The first launch adds new=1 to the table-of-contents URL. A second instance in the same
        // test leaves it out, so the first start is remembered between instances.
        HomeActivity first = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("http://service.example/_app_comic_book_toc?key=oboreru1_1&new=1", loadedUrl(first));

        HomeActivity second = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("http://service.example/_app_comic_book_toc?key=oboreru1_1", loadedUrl(second));
    }

    @Test
    public void startUrlResolvesRelativeAbsoluteAndNoUrl() {
        Application app = RuntimeEnvironment.getApplication();
        // startUrl starts an intent with FLAG_ACTIVITY_NEW_TASK, which is needed when starting
        // from an application context. The relative path is resolved against the service host when
        // the activity loads it.
        HomeActivity.startUrl(app, "_app_comic_book_w?w=3&key=k&no_page=1");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        assertEquals("http://service.example/_app_comic_book_w?w=3&key=k&no_page=1", loadedUrl(controller.get()));

        // A new intent on the live activity loads its URL, and an absolute URL is loaded
        // unchanged.
        controller.newIntent(HomeActivity.getIntent(app, "http://other.example/x.html"));
        assertEquals("http://other.example/x.html", loadedUrl(controller.get()));

        // A null URL gives an intent with no url extra. The activity then falls back to its
        // table-of-contents start page, which here still carries new=1.
        Intent none = HomeActivity.getIntent(app, null);
        assertNull(none.getStringExtra("url"));
        controller.newIntent(none);
        assertEquals("http://service.example/_app_comic_book_toc?key=oboreru1_1&new=1", loadedUrl(controller.get()));
    }

    /** The next-volume URL set in the resources, as a build for a volume with a sequel has it. */
    public static class SequelHomeActivity extends HomeActivity {
        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            // The wrapper shares the base assets, display metrics and configuration and overrides
            // getText only for next_app_dl_url. Every other string resolves as before.
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public CharSequence getText(int id) {
                    return id == R.string.next_app_dl_url ? "http://market.example/next" : super.getText(id);
                }
            };
        }
    }

    @Test
    public void nextVolumePromptShowsUntilAButtonIsPressed() {
        // Without a next-volume URL in the resources, no dialog is shown.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Robolectric.buildActivity(SequelHomeActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Pressing the negative button is remembered, so the third launch shows no prompt. idle
        // runs the work the click posted. The reset clears the recorded dialog, so the null check
        // below sees only dialogs shown after it.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.reset();

        Robolectric.buildActivity(SequelHomeActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
