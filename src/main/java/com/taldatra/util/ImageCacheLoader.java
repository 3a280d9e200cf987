/*
 * Loads images through a Volley ImageLoader backed by three stores: a memory cache, a 10 MiB disk
 * cache in the app cache directory, and PNG copies saved beside each book. The memory cache stores
 * only keys for local file paths. Remote images reach it through CoverImageListener, which saves
 * the bitmap to a file on a new thread. It then, on the main thread, points the book's cover at
 * that file and caches the bitmap under buildSizedKey of the file path. A later lookup of that key
 * decodes the file again if the entry was evicted.
 */
package com.taldatra.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView.ScaleType;

import app.download2.AppConstants;
import app.download2.StoragePaths;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.bookshelf.BookshelfController;
import com.tordenex.main.mediator.OpenPageFacade;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * A custom volley request extension to cache book cover images, user profile image etc in persistent storage. It maintains the cover image association
 * with the book object in the bookshelf when the book cover is received.
 * 
 */
public class ImageCacheLoader {
	private static ImageCacheLoader instance;

	private final ImageLoader imageLoader;

	private static Context appContext;

	private RequestQueue requestQueue;

	private BookshelfController libraryProxy;

	/**
	 * LruCache counts each entry as 1 by default, so this holds at most 30 bitmaps whatever their
	 * size. It is static and survives reset.
	 */
	public static LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(30);

	private ImageCacheLoader(Context appContext) {
		// The library proxy is fetched only when registered; updateCoverImage repeats the lookup
		// later.
		if (OpenPageFacade.getInstance().hasProxy("LIBRARY_PROXY")) {
			if (libraryProxy == null) {
				libraryProxy = (BookshelfController) OpenPageFacade.getInstance().retrieveProxy("LIBRARY_PROXY");
			}
		}

		// appContext is set before getRequestQueue because that method reads its cache directory.
		ImageCacheLoader.appContext = appContext;
		requestQueue = getRequestQueue();

		imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
			/**
			 * Retrieve the image stored in bitmap cache
			 * @param url
			 * @return Bitmap or null of not available
			 */
			@Override
			public Bitmap getBitmap(String url) {
				// Check in bitmap cache, if not there then decode from disk into bitmap if exists
				if (bitmapCache.get(url) == null && url.indexOf("http://") == -1 && url.indexOf("https://") == -1) {
					// A local key is buildSizedKey output whose prefix holds no slash, so cutting
					// at the first slash recovers the absolute path. For example, "#W0#H0#S" plus
					// the ordinal plus "/books/1/c.png" yields "/books/1/c.png". A local key with
					// no slash makes substring throw.
					Bitmap bitmap = BitmapFactory.decodeFile(url.substring(url.indexOf("/")));
					if (bitmap != null) {
						bitmapCache.put(url, bitmap);
					}
					return bitmap;
				} else {
					return bitmapCache.get(url);
				}
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				// Add to bitmap cache
				if (url.indexOf("http://") == -1 && url.indexOf("https://") == -1) {
					bitmapCache.put(url, bitmap);
				}
			}
		}) {
			@Override
			public ImageContainer get(final String requestUrl, ImageListener listener, int maxWidth, int maxHeight, ScaleType scaleType) {
				// Always request the image at its full size
				maxWidth = 0;
				maxHeight = 0;
				// Zero sizes also make Volley's cache key match buildSizedKey for CENTER_INSIDE
				// requests.
				return super.get(requestUrl, listener, maxWidth, maxHeight, scaleType);
			}

			@Override
			protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight, ScaleType scaleType, final String cacheKey) {
				// Decodes as RGB_565, two bytes per pixel with no alpha.
				Request<Bitmap> request = new ImageRequest(requestUrl, new Response.Listener<Bitmap>() {
					@Override
					public void onResponse(Bitmap response) {
						onGetImageSuccess(cacheKey, response);
					}
				}, maxWidth, maxHeight, scaleType, Bitmap.Config.RGB_565, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						onGetImageError(cacheKey, error);
					}
				}) {
					@Override
					public Map<String, String> getHeaders() {
						// Without both flags the header map is empty.
						Map<String, String> headers = new HashMap<String, String>();
						if (appContext.getResources().getBoolean(R.bool.ENABLE_MEDIA_PROXY)) {
							if (appContext.getResources().getBoolean(R.bool.addRefererHeader)) {
								headers.put(AppConstants.refererHeader, "http://qa-ebooks.example");
							}
						}
						return headers;
					}

				};
				// Uses a 5000 ms timeout and one retry. With multiplier 1, the retry waits 5000 +
				// 5000 × 1 = 10000 ms.
				request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1));
				return request;
			}
		};

	}

	/**
	 * Reproduces the key that Volley's ImageLoader builds for a full-size CENTER_INSIDE request:
	 * "#W0#H0#S", the ordinal, then the path. Bitmaps put under it are therefore hits for later
	 * get calls on that path.
	 */
	public static String buildSizedKey(String path) {
		int width = 0, height = 0, scaleType = ScaleType.CENTER_INSIDE.ordinal();

		StringBuilder builder = new StringBuilder(path.length() + 12);
		builder.append("#W").append(width).append("#H").append(height).append("#S").append(scaleType).append(path);
		return builder.toString();
	}

	/**
	 * Returns null until getInstance has run, and again after reset.
	 */
	public static ImageCacheLoader getExistingInstance() {
		return instance;
	}

	public static synchronized ImageCacheLoader getInstance(Context appContext) {
		if (instance == null) {
			instance = new ImageCacheLoader(appContext);
		}
		return instance;
	}

	/**
	 * Reset the loader and clear the queue
	 */
	public void reset() {
		// Clears Volley's disk cache and stops its dispatchers. bitmapCache is left as is, and
		// this object's imageLoader still points at the stopped queue.
		requestQueue.getCache().clear();
		requestQueue.stop();
		instance = null;
	}

	private File getCacheFile(String url) {
		// The file is named by the given string plus the PNG extension, inside the directory
		// StoragePaths returns for that string; the directory is created first.
		String bookDir = StoragePaths.getInstance().getBookDirectory(url);
		String fileName = url + AppConstants.pngExtension;
		File file = new File(bookDir);
		file.mkdirs();
		file = new File(file, fileName);
		return file;
	}

	/**
	 * url serves as a book id: it names the saved file and selects the book whose cover is
	 * updated.
	 */
	public ImageListener createImageListener(NetworkImageView netImageView, int defaultImageResId, int errorImageResId, String url) {
		return new CoverImageListener(netImageView, defaultImageResId, errorImageResId, url);
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	public RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			// Created once and started immediately; 10 * 1024 * 1024 is a 10 MiB byte limit.
			Cache cache = new DiskBasedCache(appContext.getCacheDir(), 10 * 1024 * 1024);
			Network network = new BasicNetwork(new HurlStack());
			requestQueue = new RequestQueue(cache, network);
			requestQueue.start();
		}
		return requestQueue;
	}

	/**
	 * Writes a lossless PNG, and the quality value 100 has no effect for PNG. A null bitmap writes
	 * nothing, and errors are only printed.
	 */
	private void saveBitmap(Bitmap output, File file) {
		if (output != null) {
			FileOutputStream fOut = null;
			try {
				fOut = new FileOutputStream(file);
				output.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fOut != null) {
					try {
						fOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

	private String updateCoverImage(String imageUrl, String bookId, String remoteUrl) {
		if (OpenPageFacade.getInstance().hasProxy("LIBRARY_PROXY")) {
			if (libraryProxy == null) {
				libraryProxy = (BookshelfController) OpenPageFacade.getInstance().retrieveProxy("LIBRARY_PROXY");
			}
		}

		// libraryProxy must be set by here, because findBookById is called on it without a null
		// check.
		Book book = libraryProxy.findBookById(bookId);
		if (imageUrl != null) {
			// Update the cover image path of the book
			if (book != null) {
				book.setCover(imageUrl);
				book.notifyChange("coverImageDownloaded", null);
			}
			// Returns the key under which the caller caches the bitmap. A missing book still gets
			// the key, just no cover update.
			return buildSizedKey(imageUrl);
		}
		// With a null path, the remote URL serves as the key.
		return remoteUrl;
	}

	class CoverImageListener implements ImageListener {

		private final NetworkImageView view;
		private final int defaultResId;
		private final int errorResId;
		private final String url;

		public CoverImageListener(NetworkImageView view, int defaultImageResId, int errorImageResId, String url) {
			this.view = view;
			this.defaultResId = defaultImageResId;
			this.errorResId = errorImageResId;
			this.url = url;
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			// A zero resource id leaves the view untouched.
			if (errorResId != 0) {
				view.setErrorImageResId(errorResId);
				view.invalidate();
			}
		}

		@Override
		public void onResponse(ImageContainer response, boolean isImmediate) {
			final Bitmap bitmap = response.getBitmap();

			if (bitmap != null) {
				// The tag check skips views that now show another url.
				if (view.getTag() == null || view.getTag().equals(url)) {
					view.setImageBitmap(bitmap);
				}
				// Bitmap did not originate from disk cache
				final String imageUrl = response.getRequestUrl();
				if (imageUrl != null) {
					// Only bitmaps fetched over HTTP(S) are saved; those decoded from local keys
					// already exist on disk.
					if (imageUrl.indexOf("http://") != -1 || imageUrl.indexOf("https://") != -1) {
						final File file = getOuter().getCacheFile(url);
						// The PNG write runs off the main thread. The book update and cache put
						// are posted back to the main looper, so both run after the write attempt.
						new Thread(new Runnable() {
							public void run() {
								saveBitmap(bitmap, file);
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									public void run() {
										String key = updateCoverImage(file.getPath(), url, imageUrl);
										bitmapCache.put(key, bitmap);
									}
								});
							}
						}).start();
					}
				}

			} else if (defaultResId != 0) {
				view.setDefaultImageResId(defaultResId);
			}
		}

		final ImageCacheLoader getOuter() {
			return ImageCacheLoader.this;
		}
	}
}
