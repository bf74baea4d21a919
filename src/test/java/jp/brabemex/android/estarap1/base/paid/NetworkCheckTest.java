/*
 * Covers what HomeActivity does after its window gains focus and it checks in with the server. A
 * newer app version, an expired volume and an unreachable host each raise their own dialog. Each
 * test either starts the stub server with settings or points estar.host at a closed port. tearDown
 * stops any server and clears the property. focusedHome calls TestServer.pingAgain before each
 * build. awaitDialog polls because the dialog appears only some time after focus.
 */
package jp.brabemex.android.estarap1.base.paid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;

import jp.brabemex.android.estarap1.base.paid.activity.HomeActivity;
import jp.brabemex.android.estarap1.base.paid.util.MyUtil;
import jp.brabemex.android.estarap1.paid.base.R;
import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkCheckTest {
    private ContentServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        System.clearProperty("estar.host");
    }

    private static HomeActivity focusedHome() throws Exception {
        TestServer.pingAgain();
        // Window focus is granted after setup; the dialog tests wait for their dialogs only after
        // this.
        return Robolectric.buildActivity(HomeActivity.class).setup().windowFocusChanged(true).get();
    }

    private static AlertDialog awaitDialog() throws InterruptedException {
        TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog d) {
        // Reads the dialog's message through its standard message TextView, because AlertDialog
        // offers no getter for the message.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void launcherShowsTheServersTocWithItsCommands() throws Exception {
        server = TestServer.start();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String url = shadowOf((WebView) home.findViewById(R.id.webview_activity_webview)).getLastLoadedUrl();
        // The launch URL must point at the stub server's port, which shows the host is taken from
        // the property the server setup provides.
        assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getPort() + "/_app_comic_book_toc?key=oboreru1_1"));
        String page = MyUtil.getStringFromHttpGet(url);
        // The served page must carry the commands HomeActivity handles, with ampersands
        // HTML-escaped as they appear in the markup.
        assertTrue(page.contains("estar.command('pageview?pro=1&amp;ws=7&amp;w=101&amp;page=0&amp;continue=0','','')"));
        assertTrue(page.contains("estar.command('prowork_toc?ws=7','','')"));
    }

    @Test
    public void newerVersionIsAnnouncedOnce() throws Exception {
        // The server reports version 99, above the installed version, so an update dialog is
        // expected.
        server = TestServer.start("app.version=99");
        HomeActivity home = focusedHome();
        AlertDialog update = awaitDialog();
        assertTrue(message(update).startsWith("\u65b0\u3057\u3044\u30d0\u30fc\u30b8\u30e7\u30f3"));
        // The positive button starts a browser intent for the update page. idle runs the click's
        // posted work before the intent is read.
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals("http://market.example/update", browser.getDataString());

        ShadowAlertDialog.reset();
        // A second focused instance in the same test shows no dialog, so the update notice is
        // shown once. The sleep and idle give a late dialog time to appear before the null check.
        focusedHome();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void expiredDataShowsExpiryDialog() throws Exception {
        // An expiry date in the past brings up the expiry dialog.
        server = TestServer.start("app.expire_date=2000-01-01");
        HomeActivity home = focusedHome();
        AlertDialog expired = awaitDialog();
        assertTrue(message(expired).startsWith("\u3053\u306e\u5dfb\u306e\u516c\u958b\u671f\u9593"));
        // The positive button opens the expiry page and keeps the activity open. On a second
        // instance the negative button finishes it, and the expiry dialog appears again, unlike
        // the update notice.
        expired.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://market.example/expired", shadowOf(home).getNextStartedActivity().getDataString());
        assertFalse(home.isFinishing());

        ShadowAlertDialog.reset();
        HomeActivity second = focusedHome();
        awaitDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isFinishing());
    }

    @Test
    public void unreachableServerOffersRetryThatReloads() throws Exception {
        // Resets the ping state and takes a port from a socket that is closed at once, so the host
        // refuses connections.
        TestServer.resetPing();
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("estar.host", "127.0.0.1:" + closed.getLocalPort());
        }
        HomeActivity home = focusedHome();
        AlertDialog error = awaitDialog();
        assertEquals("\u901a\u4fe1\u30a8\u30e9\u30fc", shadowOf(error).getTitle().toString());
        // The retry button must reload the WebView exactly once.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf((WebView) home.findViewById(R.id.webview_activity_webview)).getReloadInvocations());
    }
}
