/*
 * Finds the launcher class through the package manager's launch intent instead of naming it,
 * brings it up with setup plus window focus, then pumps the main looper for about three seconds of
 * both wall and emulated time so background work and delayed messages settle before printing.
 */
package jp.brabemex.android.estarap1.base.paid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.brabemex.android.estarap1.paid.base.R;

/**
 * The host's part of a start: Robolectric starts the manifest's launcher activity, lets it run
 * a moment, and prints the page its WebView shows and any dialog. Run as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // A null launch intent, as when no launcher is declared, fails here with a
        // NullPointerException, and asSubclass throws if the named class is not an Activity.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().windowFocusChanged(true).get();
        // Thirty rounds of 100 ms: Thread.sleep gives real threads time, SystemClock.sleep moves
        // Robolectric's clock so delayed posts fall due, and idle runs them.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            SystemClock.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        WebView webView = (WebView) activity.findViewById(R.id.webview_activity_webview);
        System.out.println("Started " + launcher.getName());
        System.out.println("WebView shows: " + shadowOf(webView).getLastLoadedUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView message = (TextView) dialog.findViewById(android.R.id.message);
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + message.getText());
        }
    }
}
