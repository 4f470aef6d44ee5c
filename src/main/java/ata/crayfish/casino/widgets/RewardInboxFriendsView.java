/*
 * Lists the user's friends for the reward inbox as a paginated list, using the relationships
 * layout it inherits. The adapter requests each page through its delegate, which asks the
 * relationship manager for friends in the default sort order. The reply goes to
 * getFriendsCallback, which appends rows and works out whether another page may exist. It also
 * toggles the list, empty-state background, retry button and spinner. reset() restores the
 * inherited state and then resets the adapter.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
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

public class RewardInboxFriendsView extends RelationshipsView {
    private final static String TAG = RewardInboxFriendsView.class.getCanonicalName();

    private FriendsListAdapter friends;

    public RewardInboxFriendsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        // The styled attributes are obtained and recycled at once, without any value being read.
        context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.ProfileInfo,
                0,
                0
        ).recycle();

        final RelationshipSortType sortType =
                RelationshipSortType.RELATIONSHIP_SORT_TYPE_DEFAULT;

        // Views built outside a MainActivity stop here without creating the friends adapter.
        if( !( context instanceof MainActivity ) )
            return;

        friends = new FriendsListAdapter( context, new ArrayList<>(),
                new PaginatedAdapter.PaginatedListDelegate() {
                    @Override
                    public void getPage(Integer start, Integer count, boolean reset) {
                        // The count, start offset, fixed default sort type and the adapter's reset
                        // flag all go to the manager.
                        core.relationshipManager.getFriendsPacket(
                                count, start, sortType, reset, getFriendsCallback
                        );
                    }
                }, 1
        );

        relationshipList.setAdapter(friends);

        noRelationItemText.setText(getResources().getString(R.string.no_friend));
    }

    /**
     * Reset view elements and the friends adapter
     */
    @Override
    public void reset() {
        super.reset();
        friends.reset();
    }

    /**
     * Get friends callback implementation
     */
    RemoteClient.Callback<PacketFriendPoll> getFriendsCallback = new RemoteClient.Callback<PacketFriendPoll>() {
        @Override
        public void onSuccess(PacketFriendPoll result) throws RemoteClient.FriendlyException {
            if (result.array != null && result.array.size() > 0) {
                friends.addObjects(result.array);

                // Request more pages according to the returned result
                boolean areMorePages = (result.array.size() >= friends.getPageSize());
                // With a page size of 20, a reply of 20 friends allows another page and 15 stops
                // paging.
                friends.setAreMorePages(areMorePages);

                relationshipList.setVisibility(View.VISIBLE);
            } else {
                friends.setAreMorePages(false);
                noRelationBkg.setVisibility(VISIBLE);
            }
            loadingIndicator.setVisibility(View.GONE);
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            DebugLog.e(TAG, "Failed to retrieve friends: " + failure.friendlyMessage);
            // A toast and the retry button appear only while the list is empty; in every case the
            // spinner is hidden and the adapter is told of the failure.
            if (friends.isEmpty()) {
                Toast.makeText(context, "Failed to retrieve friends", Toast.LENGTH_LONG).show();
                btnRetry.setVisibility(VISIBLE);
            }
            loadingIndicator.setVisibility(View.GONE);
            friends.onFailure(failure);
        }
    };
}
