/*
 * Tests the update-notice service, starting at boot, the read-history maximum and the
 * install-referrer receiver against the stub server. setUp installs a ProxySelector that records
 * every thread opening a connection, since the JDK's HTTP connections consult the default
 * selector; tearDown restores the previous one. requestsOnTheMainThread waits for a given number
 * of requests, joins the threads that made them, and reports whether the test thread made any.
 * Notifications and alarms are read through Robolectric shadows.
 */
package jp.brabemex.android.estarap1.base.paid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.brabemex.android.estarap1.base.paid.activity.HomeActivity;
import jp.brabemex.android.estarap1.base.paid.model.BookshelfData;
import jp.brabemex.android.estarap1.base.paid.residentservice.ResidentServiceStarter;
import jp.brabemex.android.estarap1.base.paid.service.UpdateNoticeService;
import jp.brabemex.android.estarap1.base.paid.util.InstallBroadcastReceiver;
import jp.brabemex.android.estarap1.base.paid.util.MyUtil;
import jp.brabemex.android.estarap1.base.paid.util.StringMap;
import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class PushNoticeTest {
    private ContentServer server;
    private Application app;
    /**
     * Captured when the test instance is built, so tearDown can restore the JVM-wide default for
     * later tests.
     */
    private final ProxySelector proxies = ProxySelector.getDefault();
    /** The threads that opened a connection: a network request on the main thread freezes the screen. */
    private final List<Thread> connecting = Collections.synchronizedList(new ArrayList<Thread>());

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        app = RuntimeEnvironment.getApplication();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Records the calling thread, then returns NO_PROXY so the connection goes
                // straight to the stub server.
                connecting.add(Thread.currentThread());
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {}
        });
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(proxies);
        TestServer.stop(server);
    }

    private void runService(String action) {
        // Builds the service for the given action, then create and startCommand(0, 1) run one
        // start as the system would.
        Robolectric.buildService(UpdateNoticeService.class, new Intent(action)).create().startCommand(0, 1);
    }

    /** Waits until count requests have been made and have ended; says whether any ran on the main thread. */
    private boolean requestsOnTheMainThread(int count) throws Exception {
        // Counts connection attempts only. Joining the recording threads afterwards waits until
        // those requests and their follow-up work have ended. The test thread is skipped, because
        // joining itself would never return.
        TestServer.waitFor(() -> connecting.size() == count);
        for (Thread thread : new ArrayList<Thread>(connecting)) {
            if (thread != Thread.currentThread()) {
                thread.join();
            }
        }
        return connecting.contains(Thread.currentThread());
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void newInfoEntriesBecomeNotificationsAndTheAlarmIsSetAgain() throws Exception {
        // START_ACTION polls once, making exactly one request, and that request must not run on
        // the main thread.
        runService(UpdateNoticeService.START_ACTION);
        long started = SystemClock.elapsedRealtime();
        assertFalse(requestsOnTheMainThread(1));
        assertEquals(2, shadowOf(notifications()).size());
        // Notification ids are computed here as index * 3 + 2, so the two info entries are 5 and
        // 8.
        Notification first = shadowOf(notifications()).getNotification(1 * 3 + 2);
        assertEquals("\u65b0\u3057\u3044\u8a71\u304c\u516c\u958b\u3055\u308c\u307e\u3057\u305f",
                shadowOf(first).getContentTitle().toString());
        // Tapping the first notification starts HomeActivity with the entry's url. The second
        // entry's intent carries no url.
        Intent tap = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("_app_comic_book_w?w=102", tap.getStringExtra("url"));
        assertNull(shadowOf(shadowOf(notifications()).getNotification(2 * 3 + 2).contentIntent).getSavedIntent().getStringExtra("url"));

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The next poll is set three hours after the start on the elapsed-realtime clock: 3 * 60 *
        // 60 * 1000 = 10,800,000 ms.
        assertEquals(started + 3 * 60 * 60 * 1000L,
                shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);

        // Clears what is shown, then polls on the interval action. The second request posts
        // nothing, so entries already announced are not posted again, and an alarm stays
        // scheduled.
        notifications().cancelAll();
        runService(UpdateNoticeService.INTERVAL_ACTION);
        requestsOnTheMainThread(2);
        assertEquals(0, shadowOf(notifications()).size());
        assertTrue(shadowOf(alarms).getNextScheduledAlarm() != null);

        // STOP_ACTION cancels the alarm, leaving none scheduled.
        runService(UpdateNoticeService.STOP_ACTION);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void pushNoticesOffPollsNothingAndBootStartsNothing() {
        // With push notices off, boot starts no service and a start posts nothing.
        ViewerTest.setting("push_notice", "OFF");
        new ResidentServiceStarter().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
        runService(UpdateNoticeService.START_ACTION);
        assertEquals(0, shadowOf(notifications()).size());

        ViewerTest.setting("push_notice", "ON");
        // With push notices on, boot starts UpdateNoticeService with START_ACTION.
        new ResidentServiceStarter().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UpdateNoticeService.class.getName(), started.getComponent().getClassName());
        assertEquals(UpdateNoticeService.START_ACTION, started.getAction());
    }

    @Test
    public void maxReadWorkIdComesFromTheHistory() {
        // An empty history gives 0. Otherwise the result is the highest work_id read, whatever the
        // insert order: 303 from 301, 303 and 302.
        assertEquals(0, MyUtil.getMaxReadWorkId(app));
        for (int id : new int[] {301, 303, 302}) {
            StringMap m = new StringMap();
            m.put("is_prowork", "0");
            m.put("work_id", String.valueOf(id));
            BookshelfData.addHistoryWork(app, m, 0);
        }
        assertEquals(303, MyUtil.getMaxReadWorkId(app));
    }

    @Test
    public void installReferrerReachesTheServerShiftJisEncoded() throws Exception {
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER");
        // The referrer holds non-ASCII characters, which the server must receive and record
        // unchanged after decoding.
        referrer.putExtra("referrer", "utm_source=\u30c6\u30b9\u30c8&x=1");
        new InstallBroadcastReceiver().onReceive(app, referrer);
        assertFalse(requestsOnTheMainThread(1));
        // An intent without a referrer extra still makes a request, with an empty referrer.
        // server.referrers keeps arrival order, which the final assertion depends on.
        Intent empty = new Intent("com.android.vending.INSTALL_REFERRER");
        empty.putExtra("other", 1);
        new InstallBroadcastReceiver().onReceive(app, empty);
        requestsOnTheMainThread(2);
        assertEquals(Arrays.asList("utm_source=\u30c6\u30b9\u30c8&x=1", ""), server.referrers);
    }
}
