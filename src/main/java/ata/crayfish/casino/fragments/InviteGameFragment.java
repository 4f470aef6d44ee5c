/*
 * Lists the user's friends, sorted by the online sort type, so one can be invited to a game.
 * Friends load page by page. The adapter asks for each page through a delegate, which calls the
 * relationship manager, and every reply goes to one shared callback. That callback appends the
 * rows, decides whether more pages may follow, and hides the spinner. The adapter is created only
 * when core reports a logged-in user.
 */
package ata.crayfish.casino.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.casino.adapters.InviteListAdapter;
import ata.crayfish.casino.adapters.PaginatedAdapter;
import ata.crayfish.casino.widgets.NavBar;
import ata.crayfish.models.packets.PacketFriendPoll;
import ata.crayfish.models.private_message.RelationshipSortType;

import itembox.crayfish.x.R;

import java.util.ArrayList;

public class InviteGameFragment extends BaseFragment {

    private static final String TAG = InviteGameFragment.class.getCanonicalName();

    private ImageView background;

    private NavBar navBar;

    private ListView list;

    private ProgressBar loadingIndicator;

    private InviteListAdapter adapter;

    /**
     * Each success appends rather than replacing. A page at least as large as the adapter's page
     * size means more may follow. For example, with a page size of 20, a reply of 20 friends keeps
     * paging on, while 13 friends turns it off. A null or empty array also turns it off.
     */
    private RemoteClient.Callback<PacketFriendPoll> getFriendsCallback = new RemoteClient.Callback<PacketFriendPoll>() {
        @Override
        public void onSuccess(PacketFriendPoll result) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, "Successfully retrieved friends: " + result.toString());
            boolean hasResults = result.array != null && result.array.size() > 0;
            if(hasResults){
                adapter.addObjects(result.array);
                boolean areMorePages =  result.array.size() >= adapter.getPageSize();
                adapter.setAreMorePages(areMorePages);
                list.setVisibility(View.VISIBLE);
            }else{
                adapter.setAreMorePages(false);
            }
            loadingIndicator.setVisibility(View.GONE);
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            DebugLog.e(TAG, "Failed to retrieve friends: " + failure.friendlyMessage);
            // The toast appears only when nothing has loaded yet, so a failed later page does not
            // interrupt a list that is already showing.
            if(adapter.isEmpty()){
                Toast.makeText(getActivity(), "Failed to retrieve friends", Toast.LENGTH_LONG).show();
            }
            loadingIndicator.setVisibility(View.GONE);
            adapter.onFailure(failure);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invite, container, false);

        background = (ImageView)view.findViewById(R.id.iv_background);
        navBar = (NavBar)view.findViewById(R.id.nav_bar);
        list = (ListView)view.findViewById(R.id.lv_invite);
        loadingIndicator = (ProgressBar)view.findViewById(R.id.pb_loading_indicator);
        list.setEmptyView(view.findViewById(R.id.rl_no_invite_item));

        try{
            background.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.default_bg));
        }catch(OutOfMemoryError e){
            background.setBackgroundResource(0);
        }
        return view;
    }

    @Override
    public void onLoadView() {
        // When not logged in, no adapter is set, so the list keeps showing its empty view.
        if(core.isLoggedIn()){
            final RelationshipSortType sortType = RelationshipSortType.RELATIONSHIP_SORT_TYPE_ONLINE;
            adapter = new InviteListAdapter(getActivity(), new ArrayList<ata.crayfish.models.Friend>(),
                new PaginatedAdapter.PaginatedListDelegate() {
                    @Override
                    public void getPage(Integer offset, Integer limitPerPage, boolean ignoreCache) {
                        // The manager takes the limit before the offset, which is the reverse of
                        // the delegate's parameter order.
                        core.relationshipManager.getFriendsPacket(limitPerPage, offset, sortType, ignoreCache, getFriendsCallback);
                    }
            });
            list.setAdapter(adapter);
            adapter.reset();
        }
    }

}
