/*
 * Loads gaiji images from the web host, scales them to a requested width and caches up to ten
 * under a code-plus-size key. startDownload renders a cached bitmap at once, or else starts one
 * download per key. That download's callback resizes, caches and renders the image, then clears
 * the in-flight mark. getGaijiBitmap reads the cache only. Entries are soft references, so a
 * cleared one reads as a miss and a later startDownload fetches it again.
 */
package jp.brabemex.android.estarap1.base.paid.util;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GaijiDownloader {
	private static final String CLASSTAG = "estarap1" + "." + GaijiDownloader.class.getSimpleName();
	
	private static ConcurrentLinkedQueue<CacheEntry> sBmpCache = new ConcurrentLinkedQueue<CacheEntry>();
	/**
	 * Holds the in-flight keys. A call for a key already here returns without rendering, so only
	 * the first caller's renderer receives the result.
	 */
	private static HashMap<String, Integer> sLoadingUrl = new HashMap<String, Integer>();

	public interface Renderer {
		void render(String code, int size, Bitmap bmp);
	}

	public static Bitmap getGaijiBitmap(String code, int size) {
		return getCachedBitmap(code, size);
	}
	
	public static void startDownload(
			final String code,
			final int size,
			final Renderer renderer
	) {
		Bitmap bmp = getCachedBitmap(code, size);
		if (bmp != null) {
			if (renderer != null) {
				renderer.render(code, size, bmp);
			}
		}
		else {
			// The key is the code, a dot and the size; code 12ab at size 24 gives 12ab.24, so one
			// code is cached separately per size.
			String k = code + "." + String.valueOf(size);
			if (!sLoadingUrl.containsKey(k)) {
				sLoadingUrl.put(k, 1);
				// The code goes into the file name unchanged. The _16 image is always fetched and
				// then scaled to the requested size.
				final String url = "http://" + MyUtil.getWebHostName() +
						                       "/i/magazine/gaiji/" + code + "_16.png";

				class DownloadBitmapRenderer implements EstarAPI.DownloadBitmap.Renderer {
					private String mCode;
					private int mWidth;
					private Renderer mRenderer;
					
					public DownloadBitmapRenderer(String code, int width, Renderer renderer) {
						mCode = code;
						mWidth = width;
						mRenderer = renderer;
					}
					
					@Override
					public void render(Object obj, String url, int reserved1, int reserved2, Bitmap bmp) {
						if (bmp != null) {
				    		//リサイズ
							Bitmap bmpDest = MyUtil.makeZoomedBitmap(
									bmp,
									(float)mWidth / (float)bmp.getWidth());
							// The scale is the requested width over the downloaded width, so a 16
							// px image at size 24 gets 1.5. The downloaded bitmap is recycled once
							// the scaled copy exists.
							bmp.recycle();

							if (bmpDest != null) {
					    		//キャッシュに登録
								setCachedBitmap(mCode, mWidth, bmpDest);
							}
							
							// Not reached when the download fails; after a failed resize the
							// renderer gets null.
							if (mRenderer != null) {

								mRenderer.render(
										/*code=*/mCode,
										/*size=*/mWidth,
										/*bmp=*/bmpDest);
							}
						}
						// Removed even after a failed download, so the key can be retried.
						String k = mCode + "." + String.valueOf(mWidth);
						sLoadingUrl.remove(k);
					}
				}

				EstarAPI.DownloadBitmap.execute(
						/*session_id=*/"",
						/*client_data=*/null,
						/*url=*/url,
						/*width=*/0,
						/*max_width=*/0,
						new DownloadBitmapRenderer(code, size, renderer));
			}
		}
	}

	private static Bitmap getCachedBitmap(String code, int size) {

		String k = code + "." + String.valueOf(size);
		Bitmap b = null;
		for (CacheEntry e : sBmpCache) {
			if (e.key.equals(k)) {
				b = e.bmp.get();
				break;
			}
		}
		return b;
	}

	private static void setCachedBitmap(String code, int size, Bitmap bmp){
				
		String k = code + "." + String.valueOf(size);
		SoftReference<Bitmap> ref = new SoftReference<Bitmap>(bmp);

		boolean done = false;
		
		// Updates every entry with this key rather than stopping at the first one.
		for (CacheEntry e : sBmpCache) {

			if (e.key.equals(k)) {

				e.bmp = ref;
				done = true;
			}
		}
		
		if(!done){
			//消す
			while(sBmpCache.size() >= 10){
				sBmpCache.poll();
			}
			sBmpCache.add(new CacheEntry(k, ref));
		}
	}

	//キャッシュ
	private static class CacheEntry {
		public String key;
		public SoftReference<Bitmap> bmp;

		public CacheEntry(String k, SoftReference<Bitmap> b) {
			key = k;
			bmp = b;
		}
	}
}
