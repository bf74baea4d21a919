/*
 * Caches drawables by resource ID in a static concurrent map, so each ID is loaded from the
 * Context's resources once and later calls return that same Drawable instance.
 */
package jp.brabemex.android.estarap1.base.paid.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.concurrent.ConcurrentHashMap;

public class ResourceLoader {
	/**
	 * Entries are never removed here, so a cached Drawable lives as long as the class.
	 */
	private static ConcurrentHashMap<Integer, Drawable> sDrawableCache = new ConcurrentHashMap<Integer, Drawable>();
	
	/**
	 * 
	 * result cached
	 * @param context 
	 * @param id resourceID 
	 * @return drawable instance
	 */
	public static Drawable getDrawable(Context context, int id) {
		Drawable ret = sDrawableCache.get(id);
		if (ret == null) {
			ret = context.getResources().getDrawable(id);
			sDrawableCache.put(id, ret);
		}
		return ret;
	}
}
