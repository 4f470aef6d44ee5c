/*
 * Base for lists filled page by page through a delegate. Subclasses call shouldLoadNextPage while
 * binding rows, and loadNextPage asks the delegate for the next page. The caller returns results
 * to addObjects, or reports errors through onFailure or setAreMorePages, and each of these clears
 * the loading flag. reset clears the list and requests the initial page with purge set.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;

import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;

import java.util.List;

public abstract class PaginatedAdapter<T> extends BaseAdapter<T> {
	/**
	 * The base class passes a page number here; subclasses may pass a row offset in the same
	 * parameter.
	 */
	public interface PaginatedListDelegate {
		public void getPage(Integer page, Integer pageSize, boolean purge);
	}

	private static final String TAG = PaginatedAdapter.class.getCanonicalName();

	protected int pageSize = 0;
	protected PaginatedListDelegate paginatedListDelegate = null;
	protected int initialPage = 0;
	public int page = 0;
	protected boolean noMorePages = false;
	protected boolean loadingNextPage = false;
	protected int sizeOfLastAddition = 0;

	public PaginatedAdapter(Context context, int cellResourceId, List<T> objs, Integer pageSize,
			PaginatedListDelegate paginationInterface) {
		super(context, cellResourceId, objs);

		this.pageSize = pageSize;
		this.paginatedListDelegate = paginationInterface;
	}

	protected boolean shouldLoadNextPage(int position) {

		// Triggers once the position passes the halfway point of the last batch. Example: 40 rows
		// with a last batch of 20 triggers from position 31. A zero-size last batch, as before the
		// first addObjects, sets the threshold to getCount, which no valid position exceeds.
		if (position > getCount() - (sizeOfLastAddition / 2.0) && !noMorePages && !loadingNextPage) {
			return true;

		}
		return false;
	}

	protected void loadNextPage() {

		page++;
		loadingNextPage = true;
		paginatedListDelegate.getPage(page, pageSize, false);

	}

	/**
	 * True only for the last row while a page is loading, which lets a subclass show a progress
	 * cell there.
	 */
	protected boolean isLoadingCell(int position) {
		if (position == getCount() - 1 && loadingNextPage) {
			return true;
		}

		return false;
	}

	/**
	 * Skips items already present by equals, and always clears the loading flag even when nothing
	 * new was added.
	 */
	public void addObjects(List<T> items) {

		boolean dirty = false;
		sizeOfLastAddition = 0;
		for (T obj : items) {
			if (!objects.contains(obj)) {
				objects.add(obj);
				sizeOfLastAddition++;
				dirty = true;
			}
		}
		loadingNextPage = false;

		if (dirty) {
			notifyDataSetChanged();
		}
	}

	public int getPageSize() {
		return pageSize;
	}

	/**
	 * A failure stops further paging, and no refresh happens on the first page.
	 */
	public void onFailure(RemoteClient.Failure failure) {
		DebugLog.e(TAG, "Failed to load page " + page);
		setAreMorePages(false);
		if (page != 0) {
			notifyDataSetChanged();
		}
	}

	public void setAreMorePages(boolean areMoreEvents) {

		loadingNextPage = false;
		noMorePages = !areMoreEvents;
	}

	public void reset() {

		if (objects != null) {
			clear();
		}

		page = initialPage;
		// Setting the flag blocks shouldLoadNextPage until the first page arrives.
		loadingNextPage = true;
		noMorePages = false;
		notifyDataSetChanged();

		paginatedListDelegate.getPage(initialPage, pageSize, true);

	}

}
