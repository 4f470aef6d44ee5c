package ata.core.cache;

/**
 * A cache that keeps the most recently used entries up to a maximum size (by default one per
 * entry).
 */
public class LruCache<K, V> extends androidx.collection.LruCache<K, V> {

	public LruCache(int maxSize) {
		super(maxSize);
	}
}
