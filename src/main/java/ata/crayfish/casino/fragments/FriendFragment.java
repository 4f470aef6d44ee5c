/*
 * Tabbed screen that switches among a friends list with a search bar, a requests list and an
 * invite view, showing one of them at a time. The view lookups happen when the view is created,
 * and all three panels start hidden. The click listeners and the starting tab are set up later in
 * onLoadView. The fragment is registered as a notice listener from view creation to view
 * destruction, and it only uses the follower count callback, to keep the requests badge current.
 */
package ata.crayfish.casino.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ata.common.widget.CustomFontTextView;
import ata.crayfish.casino.widgets.FriendsView;
import ata.crayfish.casino.widgets.InviteFriendsView;
import ata.crayfish.casino.widgets.RequestsView;
import ata.crayfish.casino.widgets.TabButton;
import ata.crayfish.listeners.NotificationListener;
import ata.crayfish.models.Notice;
import ata.crayfish.models.TransientNotice;

import itembox.crayfish.x.R;

import java.util.List;

public class FriendFragment extends BaseFragment implements NotificationListener {

    private static final String TAG = FriendFragment.class.getCanonicalName();

    /**
     * Tab values matched by the switch in onLoadView; showingTab defaults to FRIENDS, and any
     * other value leaves every panel hidden.
     */
    public static final int FRIENDS = 0;
    public static final int REQUESTS = 1;
    public static final int INVITE = 2;
    private int showingTab = 0;

    private ImageView background;

    private TabButton btnFriends;
    private TabButton btnRequests;
    private TabButton btnInvite;
    private FriendsView friendsView;
    private RequestsView requestsView;
    private InviteFriendsView inviteView;
    private View requestsBadge;
    private CustomFontTextView numRequests;

    private EditText friendsSearch;
    private ImageView friendsSearchCancel;

    private LinearLayout friendsViewWrapper;

    public FriendFragment() {
    }

    /**
     * The starting tab is kept in a field rather than in the arguments, so it is not part of what
     * Android keeps when it recreates the fragment through the no-argument constructor.
     */
    public FriendFragment(int tab) {
        showingTab = tab;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_relationships, container, false);
        core.metricsManager.pingEventOnce(R.string.metrics_progress_open_followers);

        background = (ImageView) v.findViewById(R.id.iv_background);

        btnFriends = (TabButton) v.findViewById(R.id.btn_friends);
        btnRequests = (TabButton) v.findViewById(R.id.btn_requests);
        btnInvite = (TabButton) v.findViewById(R.id.btn_invite);
        friendsView = (FriendsView) v.findViewById(R.id.friends_view);
        requestsView = (RequestsView) v.findViewById(R.id.requests_view);
        inviteView = (InviteFriendsView) v.findViewById(R.id.rl_invite_container);

        // All three panels start hidden, and onLoadView makes exactly one of them visible.
        friendsView.setVisibility(View.GONE);
        requestsView.setVisibility(View.GONE);
        inviteView.setVisibility(View.GONE);

        // For friends view
        friendsSearch = (EditText) v.findViewById(R.id.et_friends_search);
        friendsSearchCancel = (ImageView) v.findViewById(R.id.iv_cancel_icon);
        // The friends view is given the search field and its cancel icon to drive filtering of its
        // list.
        friendsView.setSearchBar(friendsSearch, friendsSearchCancel);

        requestsBadge = v.findViewById(R.id.rl_requests_badge);
        numRequests = (CustomFontTextView) v.findViewById(R.id.tv_requests);

        friendsViewWrapper = (LinearLayout) v.findViewById(R.id.ll_friends_view);

        // Registered here and removed in onDestroyView, so counts are only delivered while the
        // view exists.
        core.noticeManager.addNotificationListener(this);

        // NOTE: Do not remove this. An OutOfMemory error may be thrown.
        // This error is handled by simply not drawing the background.
        try {
            background.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.default_bg));
        } catch (OutOfMemoryError e) {
            background.setBackgroundResource(0);
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        core.noticeManager.removeNotificationListener(this);
        super.onDestroyView();
    }

    @Override
    public void onLoadView() {
        // The fragment may already be detached when this runs; returning early avoids wiring
        // listeners for a view that is gone.
        if (getActivity() == null)
            return;

        btnFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                core.mediaManager.playClick();
                showFriends();
            }
        });

        btnRequests.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                core.mediaManager.playClick();
                showRequests();
            }
        });

        btnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                core.mediaManager.playClick();
                showInvite();
            }
        });

        switch (showingTab) {
            case FRIENDS:
                showFriends();
                break;
            case REQUESTS:
                showRequests();
                break;
            case INVITE:
                showInvite();
                break;
        }
        // Seeds the badge with the current count, so it is right before any change is reported.
        onFollowersCountChanged(core.noticeManager.getFollowersCount());
    }

    /**
     * Each show method makes exactly one panel visible and disables its own tab button, so tapping
     * the active tab does nothing. The search wrapper is visible only on the friends tab.
     */
    private void showFriends() {
        // Always reset to ensure that the friends list is up to date.
        friendsView.setVisibility(View.VISIBLE);
        requestsView.setVisibility(View.GONE);
        inviteView.setVisibility(View.GONE);
        friendsViewWrapper.setVisibility(View.VISIBLE);
        btnRequests.setEnabled(true);
        btnFriends.setEnabled(false);
        btnInvite.setEnabled(true);
        friendsView.reset();
    }
    private void showRequests() {
        // Always reset to ensure that the requests list is up to date.
        friendsView.setVisibility(View.GONE);
        requestsView.setVisibility(View.VISIBLE);
        inviteView.setVisibility(View.GONE);
        friendsViewWrapper.setVisibility(View.GONE);
        btnRequests.setEnabled(false);
        btnFriends.setEnabled(true);
        btnInvite.setEnabled(true);
        // Reloads the requests list on each switch to this tab.
        requestsView.reset();
    }

    /**
     * Unlike the other two tabs, the invite tab reloads nothing.
     */
    private void showInvite() {
        friendsView.setVisibility(View.GONE);
        requestsView.setVisibility(View.GONE);
        inviteView.setVisibility(View.VISIBLE);
        friendsViewWrapper.setVisibility(View.GONE);
        btnRequests.setEnabled(true);
        btnFriends.setEnabled(true);
        btnInvite.setEnabled(false);
    }

    @Override
    public void onFollowersCountChanged(int count) {
        if (count > 0) {
            // The badge caps its text at three characters: 7 shows "7", and 150 shows "99+".
            String followerCount = count > 99 ? "99+" : String.valueOf(count);
            requestsBadge.setVisibility(View.VISIBLE);
            numRequests.setText(followerCount);
        } else {
            requestsBadge.setVisibility(View.GONE);
        }
    }

    /**
     * The remaining notice callbacks are required by the listener and have no effect here.
     */
    @Override
    public void onNoticeReceived(Notice notice) {

    }

    @Override
    public void onTransientNoticeReceived(List<TransientNotice> notices) {

    }

    @Override
    public void onUnreadConversationCountChanged(int count) {

    }

    @Override
    public void onFreeChipsCountChanged(int amount) {

    }

    @Override
    public void onRewardInboxCountChanged(int count) {

    }

    @Override
    public void onGroupJoinRequestCountChanged(int count) {

    }

    @Override
    public void onNoticeUnreadCountChanged(int count) {

    }
}
