/*
 * Runs the page viewers against the stub content server, which is started before and stopped after
 * each test. The tests cover the landscape spread viewer and its page across a rotation, a
 * one-image viewer opened straight from an intent, and a UGC workset loaded under both viewer
 * types. The viewer type is written through ViewerTest.setting before HomeActivity is built. Pages
 * load after setup, so each check polls with TestServer.waitFor on page count and page status.
 */
package jp.brabemex.android.estarap1.base.paid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.brabemex.android.estarap1.base.paid.activity.HomeActivity;
import jp.brabemex.android.estarap1.base.paid.activity.PageScrollActivity;
import jp.brabemex.android.estarap1.base.paid.activity.PageScrollActivityL;
import jp.brabemex.android.estarap1.base.paid.model.WorkType;
import jp.brabemex.android.estarap1.base.paid.view.PageScrollView;
import jp.brabemex.android.estarap1.base.paid.view.PageScrollView3;
import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class MoreViewersTest {
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    @Test
    public void landscapeViewerShowsASpreadAndKeepsThePageOnRotation() throws Exception {
        // Choosing ViewerType2 before the activity is built makes the viewer a PageScrollView3, as
        // asserted below.
        ViewerTest.setting("viewer_type", "ViewerType2");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent intent = ViewerTest.command(home, "pageview?pro=1&ws=7&w=101&page=0&continue=0");
        // Redirects the command intent to PageScrollActivityL so that activity is the one under
        // test.
        intent.setClass(RuntimeEnvironment.getApplication(), PageScrollActivityL.class);
        ActivityController<PageScrollActivityL> c =
                Robolectric.buildActivity(PageScrollActivityL.class, intent).setup().windowFocusChanged(true);
        PageScrollView view = ViewerTest.view(c.get());
        assertTrue(view instanceof PageScrollView3);
        // Waits until all seven pages of work 101 are known and page 1 has loaded before changing
        // the page.
        TestServer.waitFor(() -> view.getCurrentPageCount() == 7 && "LOADED".equals(ViewerTest.pageStatus(view, 1)));

        view.setCurrentPageIndex(2);
        // Copies the current configuration and changes only its orientation. configurationChange
        // recreates the activity, so the view is fetched again from c.get() and must come back on
        // index 2.
        Configuration landscape = new Configuration(c.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        c.configurationChange(landscape);
        PageScrollView after = ViewerTest.view(c.get());
        TestServer.waitFor(() -> after.getCurrentPageCount() == 7);
        assertEquals(2, after.getCurrentPageIndex());
    }

    @Test
    public void singleImageIsFetchedAndShown() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageScrollActivity.class);
        intent.putExtra("is_prowork", 0);
        intent.putExtra("work_id", 302);
        intent.putExtra("work_type_name", "illust");
        // The image URL is built from the estar.host property and encoded with Uri.encode before
        // it is passed as an extra.
        intent.putExtra("image_url", Uri.encode("http://" + System.getProperty("estar.host") + "/api/android_p?cmd=image&w=302&p=5"));
        PageScrollActivity viewer = Robolectric.buildActivity(PageScrollActivity.class, intent).setup().windowFocusChanged(true).get();
        PageScrollView view = ViewerTest.view(viewer);
        // A single image gives a one-page viewer, and page 0 must reach LOADED.
        TestServer.waitFor(() -> view.getCurrentPageCount() == 1 && "LOADED".equals(ViewerTest.pageStatus(view, 0)));
    }

    private void workSetPages(String viewerType) throws Exception {
        ViewerTest.setting("viewer_type", viewerType);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Opens UGC work 301 first. Waiting for its page 3 makes sure that content has finished
        // before setContentUgcWorkSet replaces it.
        PageScrollActivity viewer = new ViewerTest().open(home, "pageview?pro=0&ws=0&w=301&page=0&continue=0");
        PageScrollView view = ViewerTest.view(viewer);
        TestServer.waitFor(() -> "LOADED".equals(ViewerTest.pageStatus(view, 3)));
        // Replaces the content with UGC workset 9 as a comic, which must show three pages.
        view.setContentUgcWorkSet(9, 0, WorkType.COMIC);
        TestServer.waitFor(() -> view.getCurrentPageCount() == 3 && "LOADED".equals(ViewerTest.pageStatus(view, 2)));
    }

    @Test
    public void ugcWorksetPagesLoadInBothViewers() throws Exception {
        // Runs the same flow under each viewer type; the setting is overwritten on each call.
        workSetPages("ViewerType1");
        workSetPages("ViewerType2");
    }
}
