/*
 * Caches search results per query string and answers a longer query by filtering the results
 * cached for its prefixes with a SearchCacheComparator, storing each filtered list so later
 * lookups hit directly.
 */
package ata.crayfish.casino.utility;

import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SearchCache<T> {
	private static final String TAG = SearchCache.class.getName();
	
	public static interface SearchCacheComparator<U> {
		public boolean matchesSearch(U item, String query);
	}
	
	private int maxSearchResults;
	private Hashtable<String, List<T>> cache;
	private SearchCacheComparator<T> delegate;
	
	public SearchCache(int maxSearchResults, SearchCacheComparator<T> delegate) {
		this.cache = new Hashtable<String, List<T>>();
		this.maxSearchResults = maxSearchResults;
		this.delegate = delegate;
	}
	
	public void addToCache(String query, List<T> matches) {
		Log.d(TAG, "Added to cache: " + query);
		// Hashtable rejects null keys and values, so a null query or list throws
		// NullPointerException.
		this.cache.put(query, matches);
	}
	
	public List<T> findInCache(String query) {
		Log.d(TAG, "Searching for: " + query);
		// The empty query ends the prefix recursion, so it never hits the cache.
		if (query == null || query.equals(""))
			return null;
		
		if (this.cache.containsKey(query)) {
			Log.d(TAG, "Found in cache: " + query);
			return this.cache.get(query);
		} else {
			// Narrow down the results cached for the query without its last character
			String subQuery = query.substring(0, query.length()-1);
			
			List<T> lowerLevel = this.findInCache(subQuery);
			if (lowerLevel == null) {
				Log.d(TAG, "Can't find results in lower level: " + query);
				return null;
			}
			
			// A parent list holding maxSearchResults or more items isn't narrowed, and null is
			// returned.
			if (lowerLevel.size() >= this.maxSearchResults) {
				Log.d(TAG, "Cached results too big: " + subQuery + " when searching for " + query);
				return null;
			}

			List<T> newSet = new ArrayList<T>();
			// Example: with "ab" cached as [abc, abd], the query "abc" keeps the items for which
			// matchesSearch(item, "abc") holds, such as [abc], and caches them under "abc".
			for(T item : lowerLevel) {
				if (this.delegate.matchesSearch(item, query))
					newSet.add(item);
			}

			Log.d(TAG, "Filtered results in cache for search: "+query);
			this.cache.put(query, newSet);

			return newSet;
		}
	}
	
	public void clearCache(){
		Log.d(TAG, "Cache cleared");
		cache.clear();
	}
	
}
