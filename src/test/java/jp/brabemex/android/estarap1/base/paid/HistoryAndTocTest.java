/*
 * Checks the reading history kept by BookshelfData and the table of contents for a pro workset.
 * The history test adds, trims, orders, filters, deletes and clears rows through BookshelfData's
 * static methods on the shared application context. The TOC test turns a command into an intent
 * through HomeActivity, opens ProWorkTocActivity against the stub content server, and stops that
 * server in finally so a failed assertion cannot leave it running.
 */
package jp.brabemex.android.estarap1.base.paid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.brabemex.android.estarap1.base.paid.activity.HomeActivity;
import jp.brabemex.android.estarap1.base.paid.activity.ProWorkTocActivity;
import jp.brabemex.android.estarap1.base.paid.model.BookshelfData;
import jp.brabemex.android.estarap1.base.paid.util.StringMap;
import jp.brabemex.android.estarap1.base.paid.util.StringMapArray;
import jp.brabemex.android.estarap1.paid.base.R;
import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class HistoryAndTocTest {

    /**
     * Builds one history row. Pro works are keyed by workset_id and other works by work_id, with
     * is_prowork set to "1" or "0"; for example, work(true, 8, "novel", "novel") gives
     * is_prowork=1 and workset_id=8.
     */
    private static StringMap work(boolean pro, int id, String type, String genre) {
        StringMap m = new StringMap();
        m.put("is_prowork", pro ? "1" : "0");
        m.put(pro ? "workset_id" : "work_id", String.valueOf(id));
        m.put("work_type_name", type);
        m.put("work_genre_name", genre);
        return m;
    }

    @Test
    public void historyKeeps300RowsNewestFirstAndFiltersDeletesAndClears() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Adds 302 rows with distinct work ids. The list must stop at 300 rows even when 1000 are
        // asked for.
        for (int id = 1; id <= 302; id++) {
            BookshelfData.addHistoryWork(app, work(false, id, "comic", ""), 0);
        }
        assertEquals(300, BookshelfData.getHistoryWorkList(app, 0, 1000).size());
        BookshelfData.clearHistoryWorkList(app);
        assertEquals(0, BookshelfData.getHistoryWorkList(app, 0, 1000).size());

        BookshelfData.addHistoryWork(app, work(true, 8, "novel", "novel"), 1);
        // Waits more than a second between the two inserts so the rows differ in insert time. That
        // lets the newest-first order put workset 7 ahead of workset 8.
        Thread.sleep(1100);
        BookshelfData.addHistoryWork(app, work(true, 7, "comic", ""), 2);
        StringMapArray list = BookshelfData.getHistoryWorkList(app, 0, 10);
        assertEquals(7, list.get(0).getInt("workset_id"));
        assertEquals(8, list.get(1).getInt("workset_id"));
        // The four-argument form filters by type name, so only the row added as "novel" is
        // returned.
        StringMapArray novels = BookshelfData.getHistoryWorkList(app, 0, 10, "novel");
        assertEquals(1, novels.size());
        assertEquals(8, novels.get(0).getInt("workset_id"));

        // Deleting with (true, 0, 8) removes the pro row for workset 8 and leaves only workset 7.
        BookshelfData.deleteHistoryWork(app, true, 0, 8);
        assertEquals(1, BookshelfData.getHistoryWorkList(app, 0, 10).size());
    }

    @Test
    public void worksetTocShowsAButtonPerWorkAndOpensIt() throws Exception {
        ContentServer server = TestServer.start();
        try {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            // ViewerTest.command yields the intent HomeActivity would start for the command; ws=7
            // arrives as the workset_id extra.
            Intent intent = ViewerTest.command(home, "prowork_toc?ws=7");
            assertEquals(7, intent.getIntExtra("workset_id", 0));
            ProWorkTocActivity toc = Robolectric.buildActivity(ProWorkTocActivity.class, intent)
                    .setup().windowFocusChanged(true).get();
            LinearLayout list = (LinearLayout) toc.findViewById(R.id.pro_work_toc_list);
            // The TOC buttons are filled in from the server after setup, so the test waits until
            // both chapter buttons exist.
            TestServer.waitFor(() -> list.getChildCount() == 2);
            assertEquals("\u7b2c2\u8a71", ((Button) list.getChildAt(1)).getText().toString());
            // Clicking the second button must start the viewer with that chapter's work id and
            // type name, as the server reported them.
            list.getChildAt(1).performClick();
            Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(102, viewer.getIntExtra("work_id", 0));
            assertEquals("comic", viewer.getStringExtra("work_type_name"));
        } finally {
            TestServer.stop(server);
        }
    }
}
