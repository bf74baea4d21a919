/*
 * Takes a downloaded bitmap for one block of a PageScrollView1 page and stores it at scale 1 with
 * its caption, then updates nearby page positions and redraws. If the page is no longer LOADING or
 * LOADED by the time the image arrives, the bitmap is recycled instead.
 */
package jp.brabemex.android.estarap1.base.paid.view;

import android.graphics.Bitmap;

import jp.brabemex.android.estarap1.base.paid.util.EstarAPI;

class PageScrollView1ProBitmapRenderer implements EstarAPI.DownloadBitmap.Renderer {
  final PageScrollView1 pageScrollView;

  PageScrollView1ProBitmapRenderer(PageScrollView1 _pageScrollView) {
    pageScrollView = _pageScrollView;
  }

  @Override
  public void render(Object object,
      String imageURL, 
      int pageInWorkset, int blockIndex, Bitmap bmp) {
      // The caption passed as the download's extra object comes back here and must be a String.
      String caption = (String) object;
      pageScrollView.ensurePage(pageInWorkset);
      if (bmp != null) {
        // Text block i uses slot 2*i and its image uses slot 2*i+1, so the image of block 3 goes
        // to slot 7.
        if (pageScrollView.mPages.get(pageInWorkset).getLoadStatus() == PageScrollView1.PageLoadStatus.LOADING
          || pageScrollView.mPages.get(pageInWorkset).getLoadStatus() == PageScrollView1.PageLoadStatus.LOADED) {
          //画像ブロックは対応するテキストブロックの直後
          pageScrollView.mPages.get(pageInWorkset).setBitmap(blockIndex * 2 + 1, bmp, 1.0f , caption, 0.0f);
          pageScrollView.updateNearPagePos();
          pageScrollView.invalidate();
        } else {
          //読み込み対象外になった頁の画像は解放
          bmp.recycle();
        }
      }
  }
}
