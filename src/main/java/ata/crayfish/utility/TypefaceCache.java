package ata.crayfish.utility;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces loaded from assets/fonts/, one per file name. A name that cannot be loaded gives null,
 * and callers then keep the default font.
 */
public class TypefaceCache {
	private final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

	public synchronized Typeface getTypeface(AssetManager assets, String name) {
		if (name == null) {
			return null;
		}
		if (!typefaces.containsKey(name)) {
			Typeface typeface = null;
			try {
				typeface = Typeface.createFromAsset(assets, "fonts/" + name);
			} catch (RuntimeException e) {
				// Missing or unreadable font file: remembered as null so it is not retried.
			}
			typefaces.put(name, typeface);
		}
		return typefaces.get(name);
	}
}
