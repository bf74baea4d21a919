/*
 * Scales a downloaded image to fit inside the visible area of a PageScrollView2 and stores it with
 * its caption and a vertical offset in the given block slot, then redraws. Pages that are neither
 * LOADING nor LOADED get the bitmap recycled. On an exact PageScrollView3 only half of getWidthC
 * is used as the width.
 */
package jp.brabemex.android.estarap1.base.paid.view;

import android.graphics.Bitmap;

import jp.brabemex.android.estarap1.base.paid.util.EstarAPI;

class PageScrollView2ProBitmapRenderer implements EstarAPI.DownloadBitmap.Renderer {
  final PageScrollView2 pageScrollView;

  PageScrollView2ProBitmapRenderer(PageScrollView2 _pageScrollView) {
    pageScrollView = _pageScrollView;
  }

  @Override
  public void render(Object object,
      String imageURL, 
      int pageInWorkset, int blockIndex, Bitmap bmp) {
      String caption = (String) object;
      pageScrollView.ensurePage(pageInWorkset);
      if (bmp != null) {
        if (pageScrollView.mPages.get(pageInWorkset).getLoadStatus() == PageScrollView2.PageLoadStatus.LOADING
          || pageScrollView.mPages.get(pageInWorkset).getLoadStatus() == PageScrollView2.PageLoadStatus.LOADED) {
          float virtualWides = pageScrollView.getWidthC();
          // An exact class comparison, so a subclass of PageScrollView3 gets the full width.
          if (pageScrollView.getClass() == PageScrollView3.class) {
            virtualWides = pageScrollView.getWidthC() * 0.5f;
          }
          float virtualHeight = pageScrollView.getHeight();
          //画面内に収まる倍率で、縦に余る分は上下中央寄せ
          float zoom = Math.min(virtualWides / bmp.getWidth(),
            virtualHeight / bmp.getHeight());
          float y = 0;
          // Example: in an 800 by 1200 area, a 400 by 400 bitmap gets zoom = min(2, 3) = 2 and a
          // drawn height of 800, so y = (1200 - 800) / 2 = 200.
          if (bmp.getHeight() * zoom < virtualHeight)  {
            y = (int)((virtualHeight - bmp.getHeight() * zoom) / 2);
          }
          // The offset was truncated to whole pixels above and is passed with the zoom so the page
          // can draw the image centred.
          pageScrollView.mPages.get(pageInWorkset).setBitmap(blockIndex, bmp, zoom, caption, y);
          pageScrollView.updateNearPagePos();
          pageScrollView.invalidate();
        } else {
          //読み込み対象外になった頁の画像は解放
          bmp.recycle();
        }
      }
  }
}
