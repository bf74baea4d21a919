/*
 * Tests reusable views and helpers on a plain Activity whose content is the LinearLayout built in
 * setUp. It covers HttpImageView sizing per image type, HorizontalBarButton colours, InfoItem
 * buttons, ButtonSelectorMap selection, CreaWork history rows and three EstarAPI calls answered by
 * the stub server. Native graphics mode makes bitmaps real, so their sizes and pixels can be read.
 * The server is started before each test and stopped after it.
 */
package jp.brabemex.android.estarap1.base.paid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import jp.brabemex.android.estarap1.base.paid.model.BookshelfData;
import jp.brabemex.android.estarap1.base.paid.model.CreaWork;
import jp.brabemex.android.estarap1.base.paid.model.InfoItem;
import jp.brabemex.android.estarap1.base.paid.model.WorkType;
import jp.brabemex.android.estarap1.base.paid.util.ButtonSelectorMap;
import jp.brabemex.android.estarap1.base.paid.util.EstarAPI;
import jp.brabemex.android.estarap1.base.paid.util.StringMap;
import jp.brabemex.android.estarap1.base.paid.util.StringMapArray;
import jp.brabemex.android.estarap1.base.paid.view.HorizontalBarButton;
import jp.brabemex.android.estarap1.base.paid.view.HttpImageView;
import jp.brabemex.android.estarap1.base.paid.view.HttpImageView.ImageType;
import jp.brabemex.android.estarap1.paid.base.R;
import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReusableViewsTest {
    private ContentServer server;
    private ActivityController<Activity> controller;
    private Activity activity;
    private LinearLayout layout;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        // A bare Activity gives the views a context and a window without running any app screen.
        // Setting the layout as content makes the views added to it attached.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        layout = new LinearLayout(activity);
        activity.setContentView(layout);
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    /**
     * Each call adds a new HttpImageView with forced loading. Toggling window focus off and on is
     * used to start the load, and waitFor blocks until a drawable is set.
     */
    private Bitmap loadedImage(String path, ImageType type) throws Exception {
        HttpImageView view = new HttpImageView(activity);
        view.setImageType(type);
        view.setUrl("http://" + System.getProperty("estar.host") + path);
        view.setForceLoad(true);
        layout.addView(view);
        controller.windowFocusChanged(false).windowFocusChanged(true);
        TestServer.waitFor(() -> view.getDrawable() != null);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void httpImageViewLoadsAndShapesEachImageType() throws Exception {
        String page = "/api/android_p?cmd=image&w=101&p=1";
        // Raw and work-icon images keep the source width of 360.
        assertEquals(360, loadedImage(page, ImageType.IMAGE_RAW).getWidth());
        assertEquals(360, loadedImage(page, ImageType.IMAGE_WORK_ICON).getWidth());
        // List thumbnails are scaled to 84 by 126, both for a page image and for a novel cover.
        Bitmap thumb = loadedImage(page, ImageType.IMAGE_UGCWORK_LIST_THUMBNAIL);
        assertEquals(84, thumb.getWidth());
        assertEquals(126, thumb.getHeight());
        Bitmap cover = loadedImage("/i/item90/b_301.png", ImageType.IMAGE_UGCWORK_LIST_THUMBNAIL_NOVELDESIGN);
        assertEquals(84, cover.getWidth());
        assertEquals(126, cover.getHeight());
        // The UGC cover width comes from a dimension resource, and its height keeps a 78:108
        // ratio. For a width of 156 px the height is round(108 * 156 / 78) = 216.
        int ugcWidth = activity.getResources().getDimensionPixelSize(R.dimen.worktop_image_ugc_width);
        Bitmap ugcCover = loadedImage("/i/item90/301.png", ImageType.IMAGE_UGCWORK_THUMBNAIL_NOVELDESIGN);
        assertEquals(ugcWidth, ugcCover.getWidth());
        assertEquals(Math.round(108f * ugcWidth / 78), ugcCover.getHeight());
        // Title-ad images take the width of the ad image dimension.
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.horiz_workadlist_view_item_adimage_width),
                loadedImage(page, ImageType.IMAGE_TITLE_AD).getWidth());
    }

    private static int arrowPixel(HorizontalBarButton button) {
        // Lays the button out at 300 by 60 and draws it into a bitmap. The pixel is sampled 14 dp
        // from the right edge, halfway down; at density 2 that is x = 300 - 20 - 8 = 272, y = 30.
        button.layout(0, 0, 300, 60);
        Bitmap bmp = Bitmap.createBitmap(300, 60, Bitmap.Config.ARGB_8888);
        button.draw(new Canvas(bmp));
        float density = button.getResources().getDisplayMetrics().density;
        return bmp.getPixel(300 - Math.round(10 * density) - Math.round(4 * density), 30);
    }

    @Test
    public void sectionButtonsTakeTheirDesignFromResources() {
        HorizontalBarButton plain = new HorizontalBarButton(activity);
        HorizontalBarButton second = new HorizontalBarButton(activity, 1);
        // The default style has dark text and style 1 has white text, both read from resources.
        assertEquals(0xff212121, plain.getTextColors().getDefaultColor());
        assertEquals(0xffffffff, second.getTextColors().getDefaultColor());
        assertEquals(0xff616161, arrowPixel(plain));
        // The pressed state turns both the text and the arrow white.
        plain.setPressed(true);
        assertEquals(0xffffffff, plain.getTextColors().getColorForState(plain.getDrawableState(), 0));
        assertEquals(0xffffffff, arrowPixel(plain));
    }

    @Test
    public void infoButtonSelectorGroupAndWorkMap() {
        // An item with a url gives a button that, when clicked, starts an activity carrying that
        // url as an extra.
        Button info = new InfoItem("info", "_app_comic_book_w?w=102").getButton(activity, layout,
                R.drawable.common_greybtn_selector, 0xff000000);
        info.performClick();
        assertEquals("_app_comic_book_w?w=102", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
        // A blank url gives a button with no click listener.
        assertFalse(new InfoItem("none", " ").getButton(activity, layout, R.drawable.common_greybtn_selector, 0).hasOnClickListeners());

        List<String> clicked = new ArrayList<String>();
        Button a = new Button(activity);
        Button b = new Button(activity);
        a.setId(View.generateViewId());
        b.setId(View.generateViewId());
        layout.addView(a);
        layout.addView(b);
        // The group is keyed by view id. A click selects that button, deselects the other, and
        // passes the key to the listener, so the listener sees keys in click order.
        ButtonSelectorMap<String> group = new ButtonSelectorMap<String>(activity);
        group.addButton(a.getId(), "new");
        group.addButton(b.getId(), "popular");
        group.setOnClickListener((view, key) -> clicked.add(key));
        b.performClick();
        assertTrue(b.isSelected());
        assertFalse(a.isSelected());
        assertEquals("popular", group.getSelection());
        a.performClick();
        assertTrue(a.isSelected() && !b.isSelected());
        assertEquals(List.of("popular", "new"), clicked);

        // A CreaWork's StringMap is accepted as a history row. The read page index 1 is stored
        // with it, and the type name is "comic".
        CreaWork work = new CreaWork(301, 0, false, WorkType.COMIC);
        BookshelfData.addHistoryWork(activity, work.getStringMap(), 1);
        StringMap row = BookshelfData.getHistoryInfo(activity, false, 0, 301);
        assertEquals("comic", row.get("work_type_name"));
        assertEquals(1, row.getInt("read_page_idx"));
    }

    @Test
    public void remainingServerCallsReturnWhatTheServerComputed() throws Exception {
        List<Object> results = new ArrayList<Object>();
        // The three calls finish in no fixed order, each callback adding one list. The loop below
        // therefore identifies each list by its contents.
        EstarAPI.GetUgcCreatorWorkList.execute("", null, 5, 1, 2,
                (object, userId, startIdx, length, works) -> results.add(works));
        StringMapArray ids = new StringMapArray();
        StringMap ugc = new StringMap();
        ugc.put("work_id", "302");
        StringMap pro = new StringMap();
        pro.put("work_id", "0");
        pro.put("workset_id", "7");
        ids.add(ugc);
        ids.add(pro);
        EstarAPI.GetWorkListFromIdList.execute("", null, ids, "new", (object, works) -> results.add(works));
        EstarAPI.GetUgcWorkSetInfo.execute("", null, 9,
                (object, worksetId, info, chapters, related) -> results.add(chapters));
        TestServer.waitFor(() -> results.size() == 3);

        for (Object r : results) {
            StringMapArray list = (StringMapArray) r;
            // A two-item list headed by 302 must continue with 303. A list headed by a pro work
            // must carry workset 7. Any other list must be 301 followed by 303.
            if (list.size() == 2 && list.get(0).getInt("work_id") == 302) {
                assertEquals(303, list.get(1).getInt("work_id"));
            } else if (list.get(0).getInt("is_prowork") == 1) {
                assertEquals(7, list.get(0).getInt("workset_id"));
            } else {
                assertEquals(301, list.get(0).getInt("work_id"));
                assertEquals(303, list.get(1).getInt("work_id"));
            }
        }
    }
}
