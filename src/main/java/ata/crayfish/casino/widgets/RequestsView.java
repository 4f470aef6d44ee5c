/*
 * Shows incoming follower requests inside the inherited relationships layout and fetches them from
 * the relationship manager one page at a time. The adapter asks for each page through its
 * delegate, and the answer comes back through getRequestsCallback. That callback appends the rows
 * and decides whether another page may exist. It then switches between the list, the empty-state
 * background, the retry button and the loading spinner. reset() restores the inherited view state
 * and resets the adapter so paging starts over.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.adapters.PaginatedAdapter;
import ata.crayfish.casino.adapters.RequestsListAdapter;
import ata.crayfish.models.packets.PacketFriendPoll;

import itembox.crayfish.x.R;

import java.util.ArrayList;

public class RequestsView extends RelationshipsView{
    private final static String TAG = FriendsView.class.getCanonicalName();
    private RequestsListAdapter requests;

    public RequestsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        // Outside a MainActivity the constructor stops here, so the adapter is never created and
        // the list gets no adapter.
        if( !( context instanceof MainActivity ) )
            return;

        requests = new RequestsListAdapter(context, new ArrayList<>(),
                new PaginatedAdapter.PaginatedListDelegate() {
                    @Override
                    public void getPage(Integer start, Integer count, boolean reset) {
                        // The followers query gets false as its first argument, plus the count and
                        // start offset; the adapter's reset flag is not passed on.
                        core.relationshipManager.getFollowersPacket(false, count, start, getRequestsCallback);
                    }
                });
        noRelationItemText.setText(getResources().getString(R.string.no_follower));
        relationshipList.setAdapter(requests);
    }

    /**
     * Reset view elements and the requests adapter
     */
    @Override
    public void reset() {
        super.reset();
        requests.reset();
    }

    /**
     * Get friendRequests Callback
     */
    RemoteClient.Callback<PacketFriendPoll> getRequestsCallback = new RemoteClient.Callback<PacketFriendPoll>() {
        @Override
        public void onSuccess(PacketFriendPoll result) throws RemoteClient.FriendlyException {
            // Received requests successfully, add requests to adapter
            DebugLog.d(TAG, "Successfully retrieved requests: " + result.toString());

            // A null or empty array ends paging and shows the empty-state background, even when
            // earlier pages have already filled the list.
            if (result.array != null && result.array.size() > 0) {
                requests.addObjects(result.array);

                // Request more pages according to the returned result
                boolean areMorePages = (result.array.size() >= requests.getPageSize());
                // A full page means more may follow: with a page size of 20, a reply of 20
                // requests keeps paging on and 12 stops it.
                requests.setAreMorePages(areMorePages);

                relationshipList.setVisibility(View.VISIBLE);
            } else {
                requests.setAreMorePages(false);
                noRelationBkg.setVisibility(VISIBLE);
            }
            loadingIndicator.setVisibility(View.GONE);
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            DebugLog.e(TAG, "Failed to retrieve requests: " + failure.friendlyMessage);
            // A toast and the retry button appear only while no rows are loaded; otherwise the
            // failure is just logged and the spinner hidden.
            if (requests.isEmpty()) {
                Toast.makeText(context, "Failed to retrieve requests", Toast.LENGTH_LONG).show();
                btnRetry.setVisibility(VISIBLE);
            }
            loadingIndicator.setVisibility(View.GONE);
        }
    };
}
