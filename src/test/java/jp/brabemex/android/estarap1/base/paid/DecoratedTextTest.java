/*
 * Robolectric tests that check MyUtil's parse, layout and hit-test steps directly, then
 * EmojiTextView drawing and hit-testing, then the pro text viewer opened through HomeActivity's
 * pageview command. The tests that use the network start a stub ContentServer through TestServer,
 * and stop it in finally. Images download asynchronously, so those tests poll with
 * TestServer.waitFor until the bitmaps appear.
 */
package jp.brabemex.android.estarap1.base.paid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import jp.brabemex.android.estarap1.base.paid.activity.PageScrollActivity;
import jp.brabemex.android.estarap1.base.paid.util.EmojiDownloader;
import jp.brabemex.android.estarap1.base.paid.util.GaijiDownloader;
import jp.brabemex.android.estarap1.base.paid.util.MyUtil;
import jp.brabemex.android.estarap1.base.paid.util.MyUtil.DecoratedString;
import jp.brabemex.android.estarap1.base.paid.util.MyUtil.TextDecorationItem;
import jp.brabemex.android.estarap1.base.paid.util.MyUtil.TextDecorationItemType;
import jp.brabemex.android.estarap1.base.paid.view.EmojiTextView;
import jp.brabemex.android.estarap1.base.paid.view.PageScrollView;
import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DecoratedTextTest {

    @Test
    public void markupBecomesTextAndDecorationsInOffsetOrder() {
        DecoratedString s = MyUtil.parseDecoratedString(
                "a[dot]bc[/dot][emoji:d:f89f]x[link:_w?w=1]go[/link][gaiji:g001][dot]open", true);
        // Trace: "a", then dot "bc" at [1,3), emoji space at [3,4), "x", link "go" at [5,7), gaiji
        // space at [7,8). The unclosed [dot]open is left as it is.
        assertEquals("abc\u3000xgo\u3000[dot]open", s.text);
        assertEquals(4, s.decos.size());
        int[][] spans = {{1, 3}, {3, 4}, {5, 7}, {7, 8}};
        TextDecorationItemType[] types = {TextDecorationItemType.DOT_SPAN, TextDecorationItemType.EMOJI,
                TextDecorationItemType.PAGE_LINK, TextDecorationItemType.GAIJI};
        String[] codes = {null, "d:f89f", "_w?w=1", "g001"};
        for (int i = 0; i < 4; i++) {
            TextDecorationItem e = s.decos.get(i);
            assertEquals(types[i], e.type);
            assertEquals(spans[i][0], e.offsetStart);
            assertEquals(spans[i][1], e.offsetEnd);
            assertEquals(codes[i], e.code);
        }

        // With processDecoSpan false, the dot text stays but no item is recorded.
        DecoratedString noDots = MyUtil.parseDecoratedString("a[dot]bc[/dot]", false);
        assertEquals("abc", noDots.text);
        assertEquals(0, noDots.decos.size());
        assertEquals("", MyUtil.parseDecoratedString(null, true).text);
    }

    @Test
    public void layoutBoxesTheEmojiAndHitTestFindsTheLink() {
        DecoratedString s = MyUtil.parseDecoratedString("[emoji:d:f89f][link:t]link[/link]", false);
        TextPaint paint = new TextPaint();
        paint.setTextSize(20);
        // A width of 300 keeps the short text on one line at text size 20.
        Layout layout = new StaticLayout(s.text, paint, 300, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, true);
        MyUtil.layoutDecoratedString(s, layout);
        TextDecorationItem emoji = s.decos.get(0);
        assertEquals(0, emoji.left, 0.01);
        // The emoji box is as wide as the text size, 20, rather than the width of the space.
        assertEquals(20, emoji.right - emoji.left, 0.01);
        // The link label occupies offsets 1 to 5, so just right of offset 2 is inside the link. y
        // = 5 is on the only line.
        float linkX = layout.getPrimaryHorizontal(2);
        assertSame(s.decos.get(1), MyUtil.hitTestDecoratedString(s, layout, s.text.length(), (int) linkX + 1, 5));
        assertSame(emoji, MyUtil.hitTestDecoratedString(s, layout, s.text.length(), 5, (int) emoji.top + 2));
        // With limitOffset 1, the link, which starts at offset 1, is never reached, so nothing is
        // found at the link's position.
        assertNull(MyUtil.hitTestDecoratedString(s, layout, 1, (int) linkX + 1, 5));
    }

    @Test
    public void emojiTextViewDrawsServerImagesAndHitsItsLink() throws Exception {
        ContentServer server = TestServer.start();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            AttributeSet attrs = Robolectric.buildAttributeSet()
                    .addAttribute(jp.brabemex.android.estarap1.paid.base.R.attr.textSize, "30px")
                    .addAttribute(jp.brabemex.android.estarap1.paid.base.R.attr.textAlign, "center").build();
            EmojiTextView view = new EmojiTextView(activity, attrs);
            view.setText("[emoji:d:f89f][gaiji:g001][link:_app_comic_book_w?w=201]link[/link]");
            view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, 300, view.getMeasuredHeight());
            // The view is drawn once, then the test polls until bitmaps at size 30, matching the
            // 30px text size, exist for both codes.
            view.draw(new Canvas(Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888)));
            TestServer.waitFor(() -> EmojiDownloader.getEmojiBitmap("d:f89f", 30) != null
                    && GaijiDownloader.getGaijiBitmap("g001", 30) != null);
            assertEquals(30, EmojiDownloader.getEmojiBitmap("d:f89f", 30).getWidth());

            int[] loc = new int[2];
            view.getLocationOnScreen(loc);
            TextDecorationItem hit = null;
            // Centre alignment makes the link's x position unknown, so the row is scanned in 4px
            // steps until a PAGE_LINK is hit.
            for (int x = 0; x < 300 && hit == null; x += 4) {
                TextDecorationItem e = view.hitTest(loc[0] + x, loc[1] + 5);
                hit = (e != null && e.type == TextDecorationItemType.PAGE_LINK) ? e : null;
            }
            assertNotNull(hit);
            assertEquals("_app_comic_book_w?w=201", hit.code);
        } finally {
            TestServer.stop(server);
        }
    }

    @Test
    public void emojiTextViewShowsItsXmlTextAndFollowsNewColorAndSize() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(jp.brabemex.android.estarap1.paid.base.R.attr.text, "MWM")
                .addAttribute(jp.brabemex.android.estarap1.paid.base.R.attr.textSize, "40px").build();
        EmojiTextView view = new EmojiTextView(activity, attrs);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, 300, view.getMeasuredHeight());
        // The color is changed after layout. Counting exactly red pixels shows that the new color
        // reaches drawing.
        view.setTextColor(0xffff0000);
        Bitmap bmp = Bitmap.createBitmap(300, view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        int red = 0;
        for (int x = 0; x < bmp.getWidth(); x++) {
            for (int y = 0; y < bmp.getHeight(); y++) {
                red += bmp.getPixel(x, y) == 0xffff0000 ? 1 : 0;
            }
        }
        assertTrue(red > 0);

        // A size change must request a new layout.
        view.setTextSize(60);
        assertTrue(view.isLayoutRequested());
    }

    @Test
    public void proTextPageFetchesItsEmojiAndGaiji() throws Exception {
        ContentServer server = TestServer.start();
        try {
            ViewerTest viewerTest = new ViewerTest();
            // Uses the same command string that HomeActivity.onHandleMessage parses: a pro work in
            // workset 8, work 201, page 0, not continued.
            PageScrollActivity viewer = viewerTest.open(
                    Robolectric.buildActivity(jp.brabemex.android.estarap1.base.paid.activity.HomeActivity.class).setup().get(),
                    "pageview?pro=1&ws=8&w=201&page=0&continue=0");
            PageScrollView view = ViewerTest.view(viewer);
            // The test moves to page 1 and waits until that page reports LOADED before checking
            // its images.
            view.setCurrentPageIndex(1);
            TestServer.waitFor(() -> "LOADED".equals(ViewerTest.pageStatus(view, 1)));
            TestServer.waitFor(() -> {
                view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
                boolean emoji = false;
                boolean gaiji = false;
                // The image size depends on the page's text layout, so every size from 1 to 29 is
                // checked, and the view is redrawn on each poll.
                for (int size = 1; size < 30; size++) {
                    emoji |= EmojiDownloader.getEmojiBitmap("d:f89f", size) != null;
                    gaiji |= GaijiDownloader.getGaijiBitmap("g001", size) != null;
                }
                return emoji && gaiji;
            });
        } finally {
            TestServer.stop(server);
        }
    }
}
