/*
 * Abstract paginated friend list that binds each row through RelationshipAdapter.getViewCommon.
 * Like the private-message friend list, it requests pages from the delegate by row offset, page
 * times page size, instead of by page number.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ata.crayfish.models.Friend;

import itembox.crayfish.x.R;

import java.util.List;

public abstract class PaginatedRelationshipAdapter extends PaginatedAdapter<Friend> {

	@SuppressWarnings("unused")
	private static final String TAG = PaginatedRelationshipAdapter.class.getCanonicalName();

	public PaginatedRelationshipAdapter(Context context, List<Friend> objs, Integer pageSize,
			PaginatedListDelegate paginationInterface) {
		super(context, R.layout.cell_relationship, objs, pageSize, paginationInterface);

	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// The check runs before binding, so scrolling near the end starts the next request.
		if (shouldLoadNextPage(position)) {
			loadNextPage();
		}

		Friend object = getItem(position);

		return RelationshipAdapter.getViewCommon(context, position, view, parent, object);
	}

	/**
	 * Same steps as the base reset, but the first page is requested as an offset with purge set.
	 */
	@Override
	public void reset() {
		if (objects != null) {
			clear();
		}

		page = initialPage;
		loadingNextPage = true;
		noMorePages = false;
		notifyDataSetChanged();

		loadPage(true);
	}

	@Override
	protected void loadNextPage() {
		page++;
		loadingNextPage = true;
		loadPage(false);
	}

	/**
	 * Example: page size 20 and page 3 give offset 60.
	 */
	private void loadPage(boolean purge) {
		int offset = page * pageSize;
		paginatedListDelegate.getPage(offset, pageSize, purge);
	}

}
