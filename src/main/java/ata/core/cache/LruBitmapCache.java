package ata.core.cache;

import android.graphics.Bitmap;

/**
 * An LRU cache of bitmaps whose size is counted in bytes.
 */
public class LruBitmapCache<K> extends LruCache<K, Bitmap> {

	public LruBitmapCache(int maxBytes) {
		super(maxBytes);
	}

	@Override
	protected int sizeOf(K key, Bitmap value) {
		return value.getByteCount();
	}
}
