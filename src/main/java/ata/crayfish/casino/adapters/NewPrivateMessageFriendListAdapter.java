/*
 * Lists friends as tappable cells with avatar and username, fetched in pages of 25 through the
 * delegate. Binding a row near the end of the loaded data requests the next page. Unlike the base
 * class, it hands the delegate a row offset (page times page size) instead of a page number.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.crayfish.casino.widgets.UserAvatar;
import ata.crayfish.models.Friend;
import ata.crayfish.models.SimpleUser;

import itembox.crayfish.x.R;

import java.util.List;

public class NewPrivateMessageFriendListAdapter extends PaginatedAdapter<Friend> {
	@SuppressWarnings("unused")
	private static final String TAG = NewPrivateMessageFriendListAdapter.class.getCanonicalName();
	private static final int PAGE_SIZE = 25;

	public NewPrivateMessageFriendListAdapter(Context context, List<Friend> objects, PaginatedListDelegate paginationInterface) {
		super(context, R.layout.cell_relationship, objects, PAGE_SIZE, paginationInterface);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// The check runs before binding so the next request starts while the user is still
		// scrolling; loadingNextPage stops repeat requests.
		if (shouldLoadNextPage(position)) {
			loadNextPage();
		}
		if (view == null) {
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(R.layout.cell_new_private_message, parent, false);
		}

		// The background is set on every bind because a recycled view keeps its previous colour.
		if (position % 2 == 0) {
			view.setBackgroundResource(R.color.clear);
		} else {
			view.setBackgroundResource(R.color.alternate_cell_bg);
		}

		UserAvatar avatar = (UserAvatar) view.findViewById(R.id.avatar);
		TextView nameLabel = (TextView) view.findViewById(R.id.tv_name);

		@SuppressWarnings("unused")
		RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.rl_new_pm_cell);

		SimpleUser relationship = getItem(position);

		nameLabel.setText(relationship.username);
		avatar.setUser(relationship.userId);

		return view;
	}

	/**
	 * Same steps as the base reset, but the first request goes through loadPage, so it uses offset
	 * initialPage * 25 with purge set.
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
	 * Example: page 2 gives offset 50 with a page size of 25.
	 */
	private void loadPage(boolean purge) {
		int offset = page * pageSize;
		paginatedListDelegate.getPage(offset, pageSize, purge);
	}
}
