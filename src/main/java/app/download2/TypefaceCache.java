package app.download2;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Typefaces loaded from the app's assets, created once per asset path.
 */
public class TypefaceCache {

	private static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

	/**
	 * Returns the typeface for an asset path such as "fonts/Roboto-Regular.ttf", or null when the
	 * asset cannot be loaded (a null typeface leaves a view's default font in place).
	 */
	public static Typeface getTypeface(Context context, String assetPath) {
		synchronized (cache) {
			Typeface typeface = cache.get(assetPath);
			if (typeface == null) {
				try {
					typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
					cache.put(assetPath, typeface);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
			return typeface;
		}
	}
}
