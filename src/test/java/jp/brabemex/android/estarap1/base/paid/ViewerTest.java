/*
 * Exercises the viewers end to end: each test gets a fresh local content server from TestServer
 * and a HomeActivity, opens works by invoking the WebView's estar bridge the way a TOC link does,
 * and feeds the Intent that starts into a Robolectric-built PageScrollActivity. Helpers read
 * private viewer state by reflection and wait on BookshelfData history by running the main looper.
 * Preferences written before a viewer opens pick its type and font size, and page counts, subjects
 * and messages come from the catalogue file the server loads.
 */
package jp.brabemex.android.estarap1.base.paid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.lang.reflect.Method;

import jp.brabemex.android.estarap1.base.paid.activity.HomeActivity;
import jp.brabemex.android.estarap1.base.paid.activity.PageScrollActivity;
import jp.brabemex.android.estarap1.base.paid.model.BookshelfData;
import jp.brabemex.android.estarap1.base.paid.view.PageScrollView;
import jp.brabemex.android.estarap1.base.paid.view.PageScrollView2;
import jp.brabemex.android.estarap1.base.paid.view.PageScrollView3;
import jp.brabemex.android.estarap1.paid.base.R;
import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    private ContentServer server;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        // TestServer.start sets the estar.host property, clears EstarActivity's static ping fields
        // and registers the layout callback, so it has to run before any activity is built.
        server = TestServer.start();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Clearing estar.host here keeps the next test from pointing at this server's closed port.
        TestServer.stop(server);
    }

    static void setting(String key, String value) {
        RuntimeEnvironment.getApplication().getSharedPreferences("estarap1", Context.MODE_PRIVATE)
                .edit().putString(key, value).commit();
    }

    /** Runs a command as the TOC page's link does, through the WebView's estar bridge. */
    static Intent command(HomeActivity home, String cmd) throws Exception {
        Object bridge = shadowOf((WebView) home.findViewById(R.id.webview_activity_webview)).getJavascriptInterface("estar");
        Method m = bridge.getClass().getMethod("command", String.class, String.class, String.class);
        m.setAccessible(true);
        // The two empty strings match the extra arguments the TOC page's links pass to
        // estar.command.
        m.invoke(bridge, cmd, "", "");
        // Polls up to 100 rounds of 20 ms, stopping early once an activity starts or any dialog
        // exists; error answers give a dialog and no start. A dialog left from an earlier command
        // ends the loop at once, so tests reset ShadowAlertDialog between commands.
        for (int i = 0; i < 100 && shadowOf(home).peekNextStartedActivity() == null
                && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Removes and returns the started Intent, or null when the command only showed a dialog or
        // nothing started in time.
        return shadowOf(home).getNextStartedActivity();
    }

    static PageScrollView view(PageScrollActivity viewer) {
        View v1 = viewer.findViewById(R.id.page_scroll_view1);
        return (PageScrollView) (v1.getVisibility() == View.VISIBLE ? v1 : viewer.findViewById(R.id.page_scroll_view2));
    }

    private ActivityController<PageScrollActivity> last;

    /** Opens the viewer a TOC command starts (closing the one before), and waits until its current page is open. */
    PageScrollActivity open(HomeActivity home, String cmd) throws Exception {
        if (last != null) {
            // Pausing, stopping and destroying in order leaves only one viewer alive at a time.
            last.pause().stop().destroy();
        }
        ActivityController<PageScrollActivity> c = last =
                Robolectric.buildActivity(PageScrollActivity.class, command(home, cmd)).setup().windowFocusChanged(true);
        PageScrollView view = view(c.get());
        // waitFor runs up to 400 rounds of 50 ms looper time and fails the test if the current
        // page list stays empty.
        TestServer.waitFor(() -> view.getCurrentPageCount() > 0);
        return c.get();
    }

    /**
     * Pro works are checked by workset with work 0 and UGC works by work id with workset 0, as the
     * callers pass them; the wait ends only when a record exists and its read_page_idx equals
     * page.
     */
    static void awaitHistory(Context c, boolean pro, int ws, int w, int page) throws InterruptedException {
        TestServer.waitFor(() -> BookshelfData.getHistoryInfo(c, pro, ws, w) != null
                && BookshelfData.getHistoryInfo(c, pro, ws, w).getInt("read_page_idx") == page);
    }

    static String pageStatus(PageScrollView view, int index) {
        try {
            // getDeclaredField sees only fields a class declares itself, so for PageScrollView3
            // the mPages field is looked up on PageScrollView2.
            Class<?> k = view.getClass() == PageScrollView3.class ? PageScrollView2.class : view.getClass();
            Field f = k.getDeclaredField("mPages");
            f.setAccessible(true);
            Object page = ((java.util.List<?>) f.get(view)).get(index);
            Method m = page.getClass().getMethod("getLoadStatus");
            m.setAccessible(true);
            return String.valueOf(m.invoke(page));
        } catch (ReflectiveOperationException | IndexOutOfBoundsException e) {
            return "";
        }
    }

    static float fontSize(PageScrollView view) throws Exception {
        Field f = view.getClass().getDeclaredField("mFontSize");
        f.setAccessible(true);
        return f.getFloat(view);
    }

    /**
     * Opens four works in turn, each closing the viewer before it: a pro comic, a pro text work, a
     * UGC text work and a UGC comic.
     */
    private void readsEveryKind() throws Exception {
        PageScrollActivity comic = open(home, "pageview?pro=1&ws=7&w=102&page=0&continue=0");
        assertEquals(7, view(comic).getCurrentPageCount());
        assertEquals(3, view(comic).getCurrentPageIndex());
        awaitHistory(comic, true, 7, 0, 3);
        TextView num = (TextView) comic.findViewById(R.id.page_scroll_activity_pagenum_vscroll_layer_page_num_text);
        // Index 3 is shown one-based over the 7 pages, hence 4/7.
        TestServer.waitFor(() -> "4/7".equals(num.getText().toString()));

        PageScrollActivity text = open(home, "pageview?pro=1&ws=8&w=201&page=0&continue=0");
        assertEquals(3, view(text).getCurrentPageCount());
        awaitHistory(text, true, 8, 0, 0);
        // The LARGE font preference set by the callers must come out as the large body text
        // dimension, within 0.01.
        assertEquals(text.getResources().getDimension(R.dimen.pageview_body_large_text_size), fontSize(view(text)), 0.01);
        assertEquals("\u6eba\u308c\u308b\u604b \u5c0f\u8aac\u7248",
                ((TextView) text.findViewById(R.id.page_scroll_activity_subject_text)).getText().toString());

        PageScrollActivity ugcText = open(home, "pageview?pro=0&ws=0&w=302&page=0&continue=0");
        assertEquals(2, view(ugcText).getCurrentPageCount());
        awaitHistory(ugcText, false, 0, 302, 0);

        PageScrollActivity ugcComic = open(home, "pageview?pro=0&ws=0&w=301&page=0&continue=0");
        assertEquals(4, view(ugcComic).getCurrentPageCount());
        awaitHistory(ugcComic, false, 0, 301, 0);
        assertTrue(view(ugcComic).canChangeViewerMode());
        // The switch is made only once the fourth page, index 3, reports LOADED.
        TestServer.waitFor(() -> "LOADED".equals(pageStatus(view(ugcComic), 3)));
        ugcComic.onClickChangeViewerMode(null);
        // The mode change asks for confirmation in a dialog; pressing its positive button accepts
        // it, and idle runs the click's posted work.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // For a switchable UGC comic the server's page list follows the requested viewer mode, so
        // the count goes from four pages to two.
        TestServer.waitFor(() -> view(ugcComic).getCurrentPageCount() == 2);
    }

    @Test
    public void scrollViewerReadsEveryKindOfWork() throws Exception {
        setting("novel_font_size", "LARGE");
        readsEveryKind();
    }

    @Test
    public void pageViewerReadsEveryKindOfWork() throws Exception {
        // ViewerType2 makes the app use PageScrollView2, checked below, before the same four works
        // are read.
        setting("viewer_type", "ViewerType2");
        setting("novel_font_size", "LARGE");
        PageScrollActivity viewer = open(home, "pageview?pro=1&ws=7&w=101&page=0&continue=0");
        assertTrue(view(viewer) instanceof PageScrollView2);
        readsEveryKind();
    }

    @Test
    public void serverErrorsShowAMessageAndWorksetZeroOpensNothing() throws Exception {
        assertNull(command(home, "pageview?pro=1&ws=66&w=0&page=0&continue=0"));
        assertEquals("\u3053\u306e\u4f5c\u54c1\u306f\u516c\u958b\u3092\u7d42\u4e86\u3057\u307e\u3057\u305f\u3002",
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
        // Reset so the next command's poll does not stop at once on this dialog and the next
        // lookup finds only a new one.
        ShadowAlertDialog.reset();
        assertNull(command(home, "pageview?pro=0&ws=0&w=304&page=0&continue=0"));
        assertEquals("\u3053\u306e\u4f5c\u54c1\u306f\u975e\u516c\u958b\u3067\u3059\u3002",
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowAlertDialog.reset();
        assertNull(command(home, "pageview?pro=1&ws=0&w=101&page=0&continue=0"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void ugcComicThatCannotSwitchSaysSo() throws Exception {
        PageScrollActivity viewer = open(home, "pageview?pro=0&ws=0&w=303&page=0&continue=0");
        viewer.onClickChangeViewerMode(null);
        assertEquals("\u3053\u306e\u4f5c\u54c1\u306f\u5168\u4f53\u8868\u793a\u306b\u5bfe\u5fdc\u3057\u3066\u3044\u307e\u305b\u3093",
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void textArrivingBeforeTheViewIsLaidOutStillLoads() throws Exception {
        // Built directly and never attached, so the layout callback TestServer registers for
        // activities never sizes it; the page must still reach LOADED.
        PageScrollView2 unlaid = new PageScrollView2(home);
        unlaid.setContentUgcEssayNovel(302, 0);
        TestServer.waitFor(() -> "LOADED".equals(pageStatus(unlaid, 0)));
    }

    @Test
    public void movingThroughAWork() throws Exception {
        home.startArrowAnimation(true, 0, 0, 60);
        PageScrollActivity viewer = open(home, "pageview?pro=1&ws=7&w=101&page=0&continue=0");
        PageScrollView view = view(viewer);
        View menu = viewer.findViewById(R.id.page_scroll_activity_menu);
        // MENU shows the menu; BACK while it is shown hides it again without finishing the viewer.
        viewer.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(View.VISIBLE, menu.getVisibility());
        viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.INVISIBLE, menu.getVisibility());
        assertTrue(!viewer.isFinishing());

        view.setCurrentPageIndex(4, true);
        assertEquals(4, view.getCurrentPageIndex());
        // Requests for index 5 and 6 leave the view on 4, and the work page for work 101 is
        // started instead, with no_page=1 in its URL.
        view.setCurrentPageIndex(5, true);
        assertEquals(4, view.getCurrentPageIndex());
        view.setCurrentPageIndex(6, true);
        assertEquals(4, view.getCurrentPageIndex());
        Intent workPage = shadowOf(viewer).getNextStartedActivity();
        assertEquals("_app_comic_book_w?w=101&key=oboreru1_1&no_page=1", workPage.getStringExtra("url"));

        viewer.onClickToc(null);
        assertEquals("_app_comic_book_toc?key=oboreru1_1", shadowOf(viewer).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void swipingOntoTheLastPageShowsTheLastPageToast() throws Exception {
        PageScrollActivity viewer = open(home, "pageview?pro=0&ws=0&w=303&page=0&continue=0");
        PageScrollView view = view(viewer);
        TestServer.waitFor(() -> "LOADED".equals(pageStatus(view, 1)));
        long t = SystemClock.uptimeMillis();
        // A drag to the right from x 0 to 360 at y 200, 20 ms apart in event time, with 50 ms of
        // looper time after each move.
        float[] xs = {0, 100, 200, 300, 360};
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], 200, 0));
        for (int i = 1; i < xs.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, xs[i], 200, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 360, 200, 0));
        // The view stays on index 1 and the last-page toast appears.
        assertEquals(1, view.getCurrentPageIndex());
        assertEquals("最終ページです", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void continueReopensAtTheSavedPage() throws Exception {
        PageScrollActivity viewer = open(home, "pageview?pro=1&ws=7&w=102&page=0&continue=0");
        awaitHistory(viewer, true, 7, 0, 3);
        // continue=1 reopens at the saved index 3 even though the command names work 101.
        PageScrollActivity again = open(home, "pageview?pro=1&ws=7&w=101&page=0&continue=1");
        assertEquals(3, view(again).getCurrentPageIndex());
        PageScrollActivity.startActivityContinue(home, true, 7, 102);
        // Polled because the continue start may come after the call returns.
        TestServer.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent second = shadowOf(home).getNextStartedActivity();
        assertEquals(102, second.getIntExtra("work_id", 0));
        assertEquals(3, second.getIntExtra("page_idx", 0));
        PageScrollActivity fresh = open(home, "pageview?pro=1&ws=7&w=101&page=0&continue=0");
        // With continue=0 the same command opens at index 0, so the saved page only applies when
        // continuing.
        assertEquals(0, view(fresh).getCurrentPageIndex());
    }
}
