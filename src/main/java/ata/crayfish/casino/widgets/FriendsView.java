/*
 * Lists the user's friends, paged through a FriendsListAdapter whose delegate requests pages from
 * the relationship manager sorted by online status, with optional filtering from an attached
 * search bar. Page results arrive in getFriendsCallback, which appends them and decides whether
 * more pages remain. Search results arrive in searchFriendsCallback, which replaces the list and
 * turns paging off. The list, empty-state, loading and retry views are fields set up by
 * RelationshipsView.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.adapters.FriendsListAdapter;
import ata.crayfish.casino.adapters.PaginatedAdapter;
import ata.crayfish.models.packets.PacketFriendPoll;
import ata.crayfish.models.private_message.RelationshipSortType;

import itembox.crayfish.x.R;

import java.util.ArrayList;

public class FriendsView extends RelationshipsView {

	private static final String TAG = FriendsView.class.getCanonicalName();

	/**
	 * Created only when the view is hosted in a MainActivity; the callbacks, the search watcher
	 * and reset all use it without a null check.
	 */
	private FriendsListAdapter friends;

	RemoteClient.Callback<PacketFriendPoll> getFriendsCallback = new RemoteClient.Callback<PacketFriendPoll>() {

		@Override
		public void onSuccess(PacketFriendPoll response) throws RemoteClient.FriendlyException {
			if (response.array != null && response.array.size() > 0) {
				friends.addObjects(response.array);

				// A full page means another may follow, e.g. with a page size of 20, 20 results
				// keep paging on and 12 end it.
				boolean areMorePages = response.array.size() >= friends.getPageSize();
				friends.setAreMorePages(areMorePages);
				relationshipList.setVisibility(View.VISIBLE);
			} else {
				// An empty page ends paging and shows the no-friends message.
				friends.setAreMorePages(false);
				noRelationItemText.setText(getResources().getString(R.string.no_friend));
				noRelationBkg.setVisibility(View.VISIBLE);
			}
			loadingIndicator.setVisibility(View.GONE);
		}

		@Override
		public void onFailure(RemoteClient.Failure failure) {
			DebugLog.e(TAG, "Failed to retrieve friends: " + failure.friendlyMessage);
			// The toast and retry button appear only when nothing is listed; otherwise existing
			// rows stay and the adapter is told of the failure.
			if (friends.isEmpty()) {
				Toast.makeText(context, "Failed to retrieve friends", Toast.LENGTH_LONG).show();
				btnRetry.setVisibility(View.VISIBLE);
			}

			loadingIndicator.setVisibility(View.GONE);
			friends.onFailure(failure);

		}
	};

	RemoteClient.Callback<PacketFriendPoll> searchFriendsCallback = new RemoteClient.Callback<PacketFriendPoll>() {
		@Override
		public void onSuccess(PacketFriendPoll result) throws RemoteClient.FriendlyException {
			// Search results replace the list rather than appending to it.
			friends.removeAllObjects();
			if (result.array != null && result.array.size() > 0) {
				friends.addObjects(result.array);
				relationshipList.setVisibility(View.VISIBLE);
			} else {
				noRelationItemText.setText(getResources().getString(R.string.no_friend_search_result));
				noRelationBkg.setVisibility(View.VISIBLE);
			}
			// Search results are delivered in one response, so paging is always turned off.
			friends.setAreMorePages(false);
			loadingIndicator.setVisibility(View.GONE);
		}

		@Override
		public void onFailure(RemoteClient.Failure failure) {
			DebugLog.e(TAG, "Failed to search friends: " + failure.friendlyMessage);
			if (friends.isEmpty()) {
				Toast.makeText(context, "Failed to search friends", Toast.LENGTH_LONG).show();
				btnRetry.setVisibility(View.VISIBLE);
			}
			loadingIndicator.setVisibility(View.GONE);
			friends.onFailure(failure);
		}
	};

	private EditText searchBar;

	public FriendsView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.ProfileInfo, 0, 0).recycle();
		final RelationshipSortType sortType = RelationshipSortType.RELATIONSHIP_SORT_TYPE_ONLINE;

		if(context instanceof MainActivity) {
			friends = new FriendsListAdapter(context, new ArrayList<>(), new PaginatedAdapter.PaginatedListDelegate() {
				@Override
				public void getPage(Integer offset, Integer limit, boolean wipeCache) {
					// The manager takes limit before offset, the reverse of the delegate's
					// parameter order.
					core.relationshipManager.getFriendsPacket(limit, offset, sortType, wipeCache, getFriendsCallback);
				}
			}, 0);
			relationshipList.setAdapter(friends);
		}
	}

	public void setSearchBar(EditText bar, ImageView clearSearchButton) {
		searchBar = bar;
		clearSearchButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				searchBar.setText("");
			}
		});
		// Clears any cached search results each time a search bar is attached.
		core.relationshipManager.clearSearchFriendsCache();
		searchBar.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Ignores a change event that left the text empty without altering anything, such
				// as setting an already empty bar to "".
				if (s.length() == 0 && start == 0 && before == 0 && count == 0)
					return;
				loadingIndicator.setVisibility(View.VISIBLE);
				// Each non-empty edit starts a new search; clearing the text resets the adapter
				// instead.
				if (s.length() > 0) {
					core.relationshipManager.searchFriends(s.toString(), searchFriendsCallback);
				} else {
					friends.reset();
				}
			}
		});
	}

	/**
	 * When the search bar held text, clearing it here also fires onTextChanged, which calls
	 * friends.reset a second time.
	 */
	public void reset() {
		super.reset();
		friends.reset();
		if (searchBar != null) {
			searchBar.setText("");
		}
	}
}
