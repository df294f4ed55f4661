/*
 * Loads images by URL and hands them back as drawables. RequestProcessor, which the thread field
 * wraps, drains pendingRequests in order, checks a soft-reference cache before loading through
 * BitmapUtils, stores new bitmaps and posts each result to handler, so callbacks run on the thread
 * that created the loader.
 */
package com.mivorio.dev19570.app221280;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class ImageLoader {

	/**
	 * Bound to the looper of the thread that constructs the loader.
	 */
	private final Handler handler = new Handler();
	final ImageCache cache;
	final ArrayList<ImageRequest> pendingRequests;

	final RequestProcessor requestProcessor = new RequestProcessor();

	Thread thread = new Thread(requestProcessor);

	private ImageLoader(ImageCache cache) {
		this.cache = cache;
		pendingRequests = new ArrayList<>();
	}

	public static ImageLoader create() {
		return new ImageLoader(new BitmapMemoryCache());
	}

	private static final String TAG = "ImageLoader";

	public interface DrawableCallback {
		void onDrawableLoaded(Drawable drawable);
	}

	protected interface ImageCache {
		Bitmap get(String url);
		void put(String url, Bitmap bitmap);
		boolean contains(String url);
	}

	protected static final class BitmapMemoryCache implements ImageCache {

		/**
		 * Soft references let the garbage collector clear bitmaps under memory pressure, so a key
		 * can stay present while its bitmap is gone.
		 */
		private final HashMap<String, SoftReference<Bitmap>> bitmaps = new HashMap<>();

		@Override
		public synchronized Bitmap get(String url) {
			return bitmaps.get(url).get();
		}

		@Override
		public synchronized void put(String url, Bitmap bitmap) {
			bitmaps.put(url, new SoftReference<>(bitmap));
		}

		@Override
		public synchronized boolean contains(String url) {
			return bitmaps.containsKey(url);
		}
	}

	final class RequestProcessor implements Runnable {

		@Override
		public void run() {
			// Holds the processor's lock for the whole drain.
			synchronized (this) {
				while (pendingRequests.size() > 0) {
					final ImageRequest request = pendingRequests.remove(0);
					// Both checks are needed because a cleared soft reference leaves its key in
					// the map.
					if (cache.contains(request.url) && cache.get(request.url) != null) {
						handler.post(new Runnable() {
							@Override public void run() {
								if (request.callback != null) {
									// Read again on the handler thread; the bitmap may have been
									// cleared since the check, hence the null test.
									Bitmap bitmap = cache.get(request.url);
									if (bitmap != null) {
										request.callback.onDrawableLoaded(new BitmapDrawable(bitmap));
									}
								}
							}
						});
					} else {
						final Bitmap bitmap = BitmapUtils.loadBitmap(request.url);
						// A failed load posts nothing, so the callback is never called for that
						// request.
						if (bitmap != null) {
							cache.put(request.url, bitmap);
							handler.post(new Runnable() {
								@Override public void run() {
									if (request.callback != null) {
										request.callback.onDrawableLoaded(new BitmapDrawable(bitmap));
									}
								}
							});
						}
					}
				}
			}
		}
	}

	final class ImageRequest {
		public DrawableCallback callback;
		public String url;
	}
}
