package com.dramemex;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * Memory cache of decoded images for the Volley ImageLoader. Sizes are counted in kilobytes.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageCache {

	/**
	 * An eighth of the heap the process may use, in kilobytes.
	 */
	public static int getDefaultLruCacheSize() {
		// Bytes to kilobytes, the unit sizeOf counts in.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		return maxMemory / 8;
	}

	public BitmapLruCache(int maxSize) {
		super(maxSize);
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		// Kilobytes to match maxSize, rounded down: a 100 x 100 ARGB_8888 bitmap has 400 row
		// bytes, so 40000 / 1024 gives 39.
		return value.getRowBytes() * value.getHeight() / 1024;
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}
}
