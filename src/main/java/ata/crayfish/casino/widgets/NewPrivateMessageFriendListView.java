/*
 * Lists the user's friends in alphabetical order inside the list that RelationshipsView provides,
 * loading them a page at a time. The adapter's page requests go to the relationship manager, and
 * the replies arrive in getFriendsCallback. That callback appends rows, decides whether more pages
 * exist, and toggles the list, empty-state, retry and loading views.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.adapters.NewPrivateMessageFriendListAdapter;
import ata.crayfish.casino.adapters.PaginatedAdapter;
import ata.crayfish.models.packets.PacketFriendPoll;
import ata.crayfish.models.private_message.RelationshipSortType;

import itembox.crayfish.x.R;

import java.util.ArrayList;

public class NewPrivateMessageFriendListView extends RelationshipsView {
	private final static String TAG = NewPrivateMessageFriendListView.class.getCanonicalName();	
	private NewPrivateMessageFriendListAdapter friends;

	public NewPrivateMessageFriendListView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Stored in the inherited field that the failure callback uses for its toast.
		this.context = context;
		
		final RelationshipSortType sortType = RelationshipSortType.RELATIONSHIP_SORT_TYPE_ALPHABETICAL;

		// The adapter is created only under a MainActivity; elsewhere friends stays null.
		if (context instanceof MainActivity) {
			friends = new NewPrivateMessageFriendListAdapter(context, new ArrayList<>(), 
					new PaginatedAdapter.PaginatedListDelegate() {
				@Override
				public void getPage(Integer offset, Integer limitPerPage, boolean clearCache) {
					// The adapter supplies offset, page size and the cache flag. The result goes
					// to getFriendsCallback rather than being returned.
					core.relationshipManager.getFriendsPacket(limitPerPage, offset, sortType, Boolean.valueOf(clearCache), getFriendsCallback);
				}
			});
			relationshipList.setAdapter(friends);
			noRelationItemText.setText(getResources().getString(R.string.no_friend));
		}

	}
	
	public NewPrivateMessageFriendListAdapter getAdapter() {
		return friends;
	}

    @Override
	public void reset() {
    	super.reset();
		friends.reset();
	}
    
    /**
     * Assigned after super() returns and before the constructor body runs, so it already exists
     * when the adapter's delegate is built.
     */
    RemoteClient.Callback<PacketFriendPoll> getFriendsCallback = new RemoteClient.Callback<PacketFriendPoll>() {
		@Override
		public void onSuccess(PacketFriendPoll result) throws RemoteClient.FriendlyException {
			if (result.array != null && result.array.size() > 0) {
				friends.addObjects(result.array);
				
				// A full page means more may follow. With page size 20, a reply of 20 rows allows
				// another request, while 12 rows ends paging.
				final boolean areMorePages = result.array.size() >= friends.getPageSize();
				friends.setAreMorePages(areMorePages);
				relationshipList.setVisibility(View.VISIBLE);
			} else {
				// An empty reply ends paging and shows the empty-state background instead of the
				// list.
				friends.setAreMorePages(false);
				noRelationBkg.setVisibility(View.VISIBLE);
			}
			
			loadingIndicator.setVisibility(View.GONE);
		}

		@Override
		public void onFailure(RemoteClient.Failure failure) {
			DebugLog.e(TAG, "Failed to retrieve friends: " + failure.friendlyMessage);

			// The toast and retry button appear only when nothing has loaded yet; if a later page
			// fails, the rows already shown stay.
			if (friends.isEmpty()) {
				Toast.makeText(context, "Failed to retrieve friends", Toast.LENGTH_LONG).show();
				btnRetry.setVisibility(View.VISIBLE);
			}
			loadingIndicator.setVisibility(View.GONE);	
			
			// The adapter is told of the failure after the loading indicator is hidden.
			friends.onFailure(failure);
		}
	};
}
