/*
 * Fills a PageScrollView2 page from a user-content page info map using sequential slots, where
 * setText and setDummy return the next slot index. On page 0, an exact PageScrollView3 gets a
 * leading dummy unless opened at page 0 element 0, and the cover image is requested when one is
 * set. Then come the subject, the content, up to three images, and for PageScrollView3 a trailing
 * dummy on the readable end page. Only a LOADING page is filled; it then becomes LOADED and the
 * listener fires for the current page.
 */
package jp.brabemex.android.estarap1.base.paid.view;

import android.text.Layout;

import jp.brabemex.android.estarap1.base.paid.util.EstarAPI;
import jp.brabemex.android.estarap1.base.paid.util.MyUtil;
import jp.brabemex.android.estarap1.base.paid.util.StringMap;

class PageScrollView2UgcEssayNovelPageInfoRenderer implements EstarAPI.GetUgcEssayNovelPageInfo.Renderer {
  final PageScrollView2 pageScrollView;
  PageScrollView2UgcEssayNovelPageInfoRenderer(PageScrollView2 _pageScrollView) {
    pageScrollView = _pageScrollView;
  }

  @Override
  public void render(Object param, int workId, int pageIndex, StringMap pageInfo) {
    pageScrollView.ensurePage(pageIndex);

    if (pageInfo.size() > 0) {
      if (pageScrollView.mPages.get(pageIndex).getLoadStatus()
        == PageScrollView2.PageLoadStatus.LOADING) {
        
      {
        PageScrollView2.Page p = pageScrollView.mPages.get(pageIndex);
        int blockIndex = 0;

        p.setPageViewableType(MyUtil.parseInt(pageInfo.get("page_viewable_type")));
        p.setNovelPageId(MyUtil.parseInt(pageInfo.get("novel_page_id")));
        // Only page 0 can receive the leading dummy and the cover image.
        if (pageIndex == 0) {

          // The dummy is skipped only when both the page index and the element index are 0.
          if (pageScrollView.getClass() == PageScrollView3.class) {
            if (pageScrollView.mPageIndex != 0 
              || pageScrollView.mPageElementIndex != 0) {
              blockIndex = p.setDummy(blockIndex);
            }
          }
        
        // The cover slot is reserved now, so the subject and content that follow start after it.
        if (pageScrollView.mCoverImageURL != null) {
          EstarAPI.DownloadBitmap.execute("",
            null,
            pageScrollView.mCoverImageURL,
            pageIndex, blockIndex, new PageScrollView2UgcBitmapRenderer(pageScrollView));
          ++blockIndex;
          }
        }
          
        // Having a subject sets the capture-page flag; its absence clears it.
        if (pageInfo.containsKey("subject") && pageInfo.get("subject").length() > 0) {
          String s = pageInfo.get("subject");
          blockIndex = p.setText(blockIndex, "\n\n" + s + "\n\n", true,
            Layout.Alignment.ALIGN_CENTER, false);
          p.setIsCapturePage(true);
        } else {
          p.setIsCapturePage(false);
        }
        if (pageInfo.containsKey("content") && pageInfo.get("content").length() > 0) {
          String s = pageInfo.get("content");
          blockIndex = p.setText(blockIndex, s + "\n\n", 
            false, Layout.Alignment.ALIGN_NORMAL, false);
        }
        // Keys image_url1 to image_url3 are checked in order; a missing or empty key uses no slot.
        for (int i = 1; i <= 3; ++i) {
          if (pageInfo.containsKey("image_url" + String.valueOf(i))
            && pageInfo.get("image_url" + String.valueOf(i)).length() > 0) {
          EstarAPI.DownloadBitmap.execute("",
            null,
            pageInfo.get("image_url" + String.valueOf(i)),
            pageIndex, blockIndex, new PageScrollView2UgcBitmapRenderer(pageScrollView));
            ++blockIndex;
          }
        }
        // The trailing dummy comes after all images, before the page is marked LOADED.
        if (pageIndex == pageScrollView.mReadablePageNo
          && pageScrollView.getClass() == PageScrollView3.class) {
          //ダミーを設置する事になるので１プラス、しないとブロック配列要素数が狂う。
          p.setDummy(blockIndex);
          blockIndex += 1;
        }
        pageScrollView.updateNearPagePos();
        pageScrollView.invalidate();
        // Set after downloads start; the bitmap renderer accepts LOADED, so late images still land
        // in their reserved slots.
        pageScrollView.mPages.get(pageIndex).setLoadStatus(PageScrollView2.PageLoadStatus.LOADED);
        if (pageIndex == pageScrollView.mPageIndex
          && pageScrollView.mPageOpenedListener != null) {
          pageScrollView.mPageOpenedListener.onPageOpened(pageScrollView.mPageIndex, pageScrollView.mViewerMode);
        }
      }

      }
    } else {
      // An empty map leaves the page unfilled and resets its status.
      pageScrollView.mPages.get(pageIndex).setLoadStatus(PageScrollView2.PageLoadStatus.UNLOADED);
    }
  }
}
