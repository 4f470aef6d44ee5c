/*
 * Shows groups as list rows and pulls more of them a page at a time through a pagination delegate.
 * Each getView call may first ask for the next page, then fills a cached holder with the group's
 * name, member count, winnings and an optional rank badge. Rows are striped by comparing the row
 * position with a settable parity. Tapping a row either calls the listener or opens the group in
 * MainActivity. Paging state (page, loadingNextPage, noMorePages) is shared with the base class,
 * and both reset and loadNextPage build a skip offset from it.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.core.util.Utility;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.fragments.GroupLobbyFragment;
import ata.crayfish.casino.models.SimpleGroup;

import itembox.crayfish.x.R;

import java.util.List;

public class GroupsListAdapter extends PaginatedAdapter<SimpleGroup> implements NestedAdapter.AlternatingBackgroundAdapter {
	private static final int PAGE_SIZE = 10;
	private static final String TAG = GroupsListAdapter.class.getCanonicalName();

	/**
	 * Decides which rows get the plain background; with parity 1, rows 1 and 3 are clear and rows
	 * 0 and 2 are shaded.
	 */
	private int parity = 0;
	private boolean showRank;
	private GroupLobbyFragment.GroupLobbyFragmentListener listener;
	
	public GroupsListAdapter(Context context, List<SimpleGroup> objects, PaginatedListDelegate paginationInterface, boolean showRank) {
		super(context, R.layout.cell_group, objects, PAGE_SIZE, paginationInterface);
		this.showRank = showRank;
	}
	
	@Override
	public void setParity(int parity) {
		this.parity = parity;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// The page request is sent before this row is bound, so scrolling toward the end fetches
		// more groups.
		if (shouldLoadNextPage(position)) {
			loadNextPage();
		}
		
		final SimpleGroup group = this.getItem(position);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// A recycled view is reused only when its tag holds this adapter's holder; any other view
		// is replaced by a freshly inflated cell.
		if (v == null || !(v.getTag() instanceof GroupCellViewHolder)) {
			v = inflater.inflate(R.layout.cell_group, parent, false);
	        GroupCellViewHolder holder = new GroupCellViewHolder();
	        holder.cell = (RelativeLayout)v.findViewById(R.id.rl_group_cell);
			holder.groupRankContainer = (RelativeLayout)v.findViewById(R.id.rl_group_rank_container);
			holder.groupTopRank = (ImageView)v.findViewById(R.id.iv_group_rank);
			holder.groupRank = (TextView)v.findViewById(R.id.tv_group_rank);
			holder.groupName = (TextView)v.findViewById(R.id.tv_group_name);
			holder.groupMemberCount = (TextView)v.findViewById(R.id.tv_group_member_count);
			holder.groupWinnings = (TextView)v.findViewById(R.id.tv_group_winnings);
	        v.setTag(holder);
		}
		
		GroupCellViewHolder holder = (GroupCellViewHolder)v.getTag();
		
		if (position % 2 == parity) {
			holder.cell.setBackgroundResource(R.color.clear);
		} else {
			holder.cell.setBackgroundResource(R.color.alternate_cell_bg);
		}
		
		// Non-pending members go to the group tab through the listener, which does nothing until
		// setListener is called; everyone else opens the group page, which needs the context to be
		// a MainActivity.
		if (core.currentUser.isNonPendingMemberOfGroup(group.id)) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.showGroupTab();
					}
				}
			});
		} else {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MainActivity)context).showGroup(group.id, true);
				}
			});
		}
		
		if (this.showRank) {
			// A rank of 0 or less hides the badge but keeps its space; ranks 1 to 3 show an icon
			// with blank text; rank 7 hides the icon and shows "7".
			if (group.rank <= 0) {
				holder.groupRankContainer.setVisibility(View.INVISIBLE);
			} else {
				if (group.rank <= 3) {
					switch (group.rank) {
						case 1:
							holder.groupTopRank.setImageResource(R.drawable.leaderboard_1_icon);
							break;
						case 2:
							holder.groupTopRank.setImageResource(R.drawable.leaderboard_2_icon);
							break;
						case 3:
							holder.groupTopRank.setImageResource(R.drawable.leaderboard_3_icon);
							break;
					}
					holder.groupTopRank.setVisibility(View.VISIBLE);
					holder.groupRank.setText("");
					holder.groupRankContainer.setVisibility(View.VISIBLE);
				} else {
					holder.groupTopRank.setVisibility(View.GONE);
					holder.groupRank.setText(String.valueOf(group.rank));
					holder.groupRankContainer.setVisibility(View.VISIBLE);
				}
				
			}
		} else {
			// Without ranks the container is GONE, so it takes no space in the row.
			holder.groupRankContainer.setVisibility(View.GONE);
		}

		holder.groupName.setText(group.name);
		holder.groupMemberCount.setText(String.valueOf(group.memberCount));
		holder.groupWinnings.setText(Utility.formatDecimal(group.winnings, false));
		
		return v;
	}
	
	protected static class GroupCellViewHolder {
		RelativeLayout cell;
		RelativeLayout groupRankContainer;
		ImageView groupTopRank;
		TextView groupRank;
		TextView groupName;
		TextView groupMemberCount;
		TextView groupWinnings;
	}

	public void setListener(GroupLobbyFragment.GroupLobbyFragmentListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Empties the list without asking for any page, unlike reset.
	 */
	public void removeAllObjects() {
		clear();
		this.notifyDataSetChanged();
	}

	/*
	 * in this method, we clear the adapter if it had data previously inserted (case we are refreshing)
	 * and reset the page counter
	 */
	@Override
	public void reset() {
		// The page counter goes back to initialPage and loadingNextPage is set before the request,
		// and the cache is invalidated so fresh data is fetched.
		if (objects != null) {
			clear();
		}
		page = initialPage;
		loadingNextPage = true;
		noMorePages = false;
		this.notifyDataSetChanged();
		loadPage(true);
	}
	
	@Override
	protected void loadNextPage() {
		// The counter moves forward before the request, so the offset points at the next unseen
		// page.
		page++;
		loadingNextPage = true;
		loadPage(false);
	}

	private void loadPage(boolean invalidatePageCache) {
		// With pageSize 10 and page 2 this skips 20 groups and asks for the next 10.
		int skip = page * pageSize;
		paginatedListDelegate.getPage(skip, pageSize, invalidatePageCache);
	}
}
