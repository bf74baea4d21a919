/*
 * Fills one PageScrollView2 page from a fetched block list. Slots are sequential, and setText
 * returns the next slot index, so one text can use several slots. An exact PageScrollView3 gets a
 * leading dummy on page 0 when not opened at page 0, and a trailing dummy on the readable end
 * page. The cover image goes first on the work's first page. Only a LOADING page is filled. It
 * then becomes LOADED and the opened-page listener may fire. An empty list marks the page
 * UNLOADED.
 */
package jp.brabemex.android.estarap1.base.paid.view;

import android.text.Layout;

import jp.brabemex.android.estarap1.base.paid.util.EstarAPI;
import jp.brabemex.android.estarap1.base.paid.util.MyUtil;
import jp.brabemex.android.estarap1.base.paid.util.StringMap;
import jp.brabemex.android.estarap1.base.paid.util.StringMapArray;

/**
 * 取得した頁情報のブロックを頁に設定するオブジェクト。
 */
class PageScrollView2ProEssayNovelPageInfoRenderer implements EstarAPI.GetProEssayNovelPageInfo.Renderer {
  final PageScrollView2 pageScrollView;

  /**
   * 設定対象の頁のワークセット内の位置。
   */
  private int mPageInWorkset;

  public PageScrollView2ProEssayNovelPageInfoRenderer(PageScrollView2 _pageScrollView,
    int pageInWorkset) {
    pageScrollView = _pageScrollView;
    mPageInWorkset = pageInWorkset;
  }

  @Override
  public void render(Object param, int workId, int pageIndexLocal, StringMapArray blockList,
    StringMap pageInfo) {
    pageScrollView.ensurePage(mPageInWorkset);
    
    // The viewable type is stored even when the block list is empty or the page is not LOADING.
    int pageViewableType = MyUtil.parseInt(pageInfo.get("page_viewable_type"));
    pageScrollView.mPages.get(mPageInWorkset).setPageViewableType(pageViewableType);
    
    if (blockList.size() > 0) {
      if (pageScrollView.mPages.get(mPageInWorkset).getLoadStatus()
        == PageScrollView2.PageLoadStatus.LOADING) {

        {
          //テキスト設定！
          PageScrollView2.Page p = pageScrollView.mPages.get(mPageInWorkset);
          int blockIndex = 0;
          // The return value of setDummy is ignored here and the slot is advanced by exactly one.
          if (mPageInWorkset == 0
            && pageScrollView.getClass() == PageScrollView3.class
            && pageScrollView.mPageIndex != 0) {
            p.setDummy(blockIndex);
            ++blockIndex;
          }
          // The cover is placed only on page 0 whose show_order and page_no are both 0. It takes
          // slot 0, or slot 1 after a dummy, reserved before the download completes.
          if (mPageInWorkset == 0
            && pageInfo.getInt("show_order") == 0
            && pageInfo.getInt("page_no") == 0
            && pageScrollView.mCoverImageURL != null) {
            EstarAPI.DownloadBitmap.execute("",
              "", pageScrollView.mCoverImageURL, mPageInWorkset, blockIndex, new PageScrollView2ProBitmapRenderer(pageScrollView));
            ++blockIndex;
          }
          // A negative local page index centres each block between blank lines and starts no image
          // downloads.
          if (pageIndexLocal < 0) {
            for (StringMap m
             : blockList) {
              if (m.containsKey("content") && m.get("content").length() > 0) {
                // The return value becomes the next free slot, so the following block starts after
                // all slots this text used.
                blockIndex = p.setText(blockIndex, "\n" + m.get("content") + "\n", 
                  true, Layout.Alignment.ALIGN_CENTER, true);
              }
            }
          } else {
            for (StringMap m
             : blockList) {
              if (m.containsKey("content") && m.get("content").length() > 0) {
                blockIndex = p.setText(blockIndex, m.get("content"), 
                  false, Layout.Alignment.ALIGN_NORMAL, true);
              }
              if (m.containsKey("original_image_url") && m.get("original_image_url").length() > 0) {
                // The image takes the slot right after its block's text; blockIndex advances only
                // when an image is actually requested.
                EstarAPI.DownloadBitmap.execute("",
                  m.get("caption"),
                  m.get("original_image_url"),
                  mPageInWorkset, blockIndex, new PageScrollView2ProBitmapRenderer(pageScrollView));
                ++blockIndex;
              }
            }
          }
          pageScrollView.updateNearPagePos();
          pageScrollView.invalidate();
          // Set after downloads start; the bitmap renderer accepts LOADED too, so late images are
          // still placed.
          pageScrollView.mPages.get(mPageInWorkset).setLoadStatus(PageScrollView2.PageLoadStatus.LOADED);
          if (mPageInWorkset == pageScrollView.mPageIndex
            && pageScrollView.mPageOpenedListener != null) {
            pageScrollView.mPageOpenedListener.onPageOpened(pageScrollView.mPageIndex, pageScrollView.mViewerMode);
          }

          // The trailing dummy is added after LOADED is set and after the listener has run.
          if (mPageInWorkset == pageScrollView.mReadablePageNo
            && pageScrollView.getClass() == PageScrollView3.class) {
            //ダミーを設置する事になるので１プラス、しないとブロック配列要素数が狂う。
            p.setDummy(blockIndex);
            blockIndex += 1;
          }
        }

      }
    } else {
      pageScrollView.mPages.get(mPageInWorkset).setLoadStatus(PageScrollView2.PageLoadStatus.UNLOADED);
    }
  }
}
