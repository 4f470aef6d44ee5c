/*
 * onCreateView finds the tab buttons and the four content views, gives them one shared listener,
 * hides all four and registers for group updates, which onDestroyView undoes. onLoadView wires the
 * tabs and opens the own-group tab for a non-pending member, otherwise the join tab. setTab alone
 * records showingTab and decides which view is visible; each show method calls it and then
 * refreshes its view. Group updates and the reload flag redraw only while the own-group tab is
 * current.
 */
package ata.crayfish.casino.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.crayfish.casino.listeners.ProgressBarListener;
import ata.crayfish.casino.models.GroupInfo;
import ata.crayfish.casino.widgets.CreateGroupView;
import ata.crayfish.casino.widgets.GroupLobbyView;
import ata.crayfish.casino.widgets.GroupView;
import ata.crayfish.casino.widgets.TabButton;
import ata.crayfish.models.LoginUser;

import itembox.crayfish.x.R;

/**
 * The groups screen, with three tabs: the player's own group (or the form to create one when the
 * player is in none), suggested groups to join with a search, and the top groups. The selected
 * tab's button is disabled.
 */
public class GroupLobbyFragment extends BaseFragment implements LoginUser.GroupUpdateListener {
    private static final String TAG = GroupLobbyFragment.class.getCanonicalName();

    private static final int TAB_MY_GROUP = 0;
    private static final int TAB_JOIN = 1;
    private static final int TAB_TOP = 2;

    /**
     * -1 matches no tab, so onShow and group notifications redraw nothing until a tab has been
     * shown.
     */
    private int showingTab = -1;
    /**
     * Set through the listener and read by onShow. It causes a reload only if the own-group tab is
     * current when the screen shows again.
     */
    private boolean reloadGroupOnView;

    private ProgressBar loadingIndicator;
    private TabButton btnMyGroup;
    private TabButton btnJoinGroups;
    private TabButton btnTopGroups;
    private GroupView groupView;
    private CreateGroupView createGroupView;
    private GroupLobbyView joinGroupsView;
    private GroupLobbyView topGroupsView;

    /**
     * One instance shared by the group, create-group and both lobby views, so all of them drive
     * the same loading indicator and tab switch.
     */
    private final GroupLobbyFragmentListener listener = new GroupLobbyFragmentListener() {
        @Override
        public void setLoadingIndicatorVisibility(int visibility) {
            // Null-checked because a child view could call this before onCreateView has found the
            // indicator.
            if (loadingIndicator != null) {
                loadingIndicator.setVisibility(visibility);
            }
        }

        @Override
        public void showGroupTab() {
            showMyGroup();
        }

        @Override
        public void setReloadGroupOnView() {
            reloadGroupOnView = true;
        }
    };

    public GroupLobbyFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_group_lobby, container, false);
        ImageView background = (ImageView) v.findViewById(R.id.iv_background);
        loadingIndicator = (ProgressBar) v.findViewById(R.id.pb_loading_indicator);

        btnMyGroup = (TabButton) v.findViewById(R.id.btn_my_group);
        btnJoinGroups = (TabButton) v.findViewById(R.id.btn_join_groups);
        btnTopGroups = (TabButton) v.findViewById(R.id.btn_top_groups);

        groupView = (GroupView) v.findViewById(R.id.group_view);
        createGroupView = (CreateGroupView) v.findViewById(R.id.create_group_view);
        joinGroupsView = (GroupLobbyView) v.findViewById(R.id.group_lobby_join);
        topGroupsView = (GroupLobbyView) v.findViewById(R.id.group_lobby_top);

        groupView.setProgressBarListener(listener);
        createGroupView.setProgressBarListener(listener);
        joinGroupsView.setListener(listener);
        topGroupsView.setListener(listener);

        // The lobby lists offer a "create" button that leads to the own-group tab, where the
        // create form is shown to players without a group.
        View.OnClickListener createClicked = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                core.mediaManager.playClick();
                showMyGroup();
            }
        };
        // Both lobby views are searched for a create button, and a lobby without one is skipped.
        for (GroupLobbyView lobbyView : new GroupLobbyView[] {joinGroupsView, topGroupsView}) {
            View createButton = lobbyView.findViewById(R.id.btn_create_group);
            if (createButton != null) {
                createButton.setOnClickListener(createClicked);
            }
        }

        groupView.setVisibility(View.GONE);
        createGroupView.setVisibility(View.GONE);
        joinGroupsView.setVisibility(View.GONE);
        topGroupsView.setVisibility(View.GONE);

        // Each view creation adds exactly one registration, and onDestroyView removes it, so the
        // registrations stay balanced.
        core.currentUser.addGroupUpdateListener(this);

        // NOTE: Do not remove this. An OutOfMemory error may be thrown.
        try {
            background.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.default_bg));
        } catch (OutOfMemoryError e) {
            // Resource id 0 leaves the background empty instead of failing the whole screen.
            background.setImageResource(0);
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        core.currentUser.removeGroupUpdateListener(this);
        super.onDestroyView();
    }

    @Override
    public void onLoadView() {
        // A detached fragment has no activity, so the tab wiring is skipped.
        if (getActivity() == null)
            return;

        btnMyGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                core.mediaManager.playClick();
                showMyGroup();
            }
        });
        btnJoinGroups.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                core.mediaManager.playClick();
                showJoinGroups();
            }
        });
        btnTopGroups.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                core.mediaManager.playClick();
                showTopGroups();
            }
        });

        // Non-pending members land on their own group; everyone else, pending members included,
        // starts on the join tab.
        if (core.currentUser.isNonPendingMemberOfUserGroup()) {
            showMyGroup();
        } else {
            showJoinGroups();
        }
    }

    @Override
    protected void onShow() {
        super.onShow();
        // Coming back from group management: the group may have changed there.
        if (reloadGroupOnView) {
            // The flag is cleared even when another tab is current. Nothing is lost, because
            // showMyGroup fetches the group again whenever that tab is chosen.
            reloadGroupOnView = false;
            if (showingTab == TAB_MY_GROUP) {
                showMyGroup();
            }
        }
    }

    private void setTab(int tab) {
        showingTab = tab;
        // The current tab's button is disabled and the other two are enabled.
        btnMyGroup.setEnabled(tab != TAB_MY_GROUP);
        btnJoinGroups.setEnabled(tab != TAB_JOIN);
        btnTopGroups.setEnabled(tab != TAB_TOP);
        boolean member = core.currentUser.isNonPendingMemberOfUserGroup();
        // Membership is checked each time. For example, a non-member on the own-group tab sees the
        // create form and never the group view.
        groupView.setVisibility(tab == TAB_MY_GROUP && member ? View.VISIBLE : View.GONE);
        createGroupView.setVisibility(tab == TAB_MY_GROUP && !member ? View.VISIBLE : View.GONE);
        joinGroupsView.setVisibility(tab == TAB_JOIN ? View.VISIBLE : View.GONE);
        topGroupsView.setVisibility(tab == TAB_TOP ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the player's group, fetched again each time, or the create form when the player is in
     * no group.
     */
    private void showMyGroup() {
        if (getActivity() == null) {
            return;
        }
        setTab(TAB_MY_GROUP);
        // A player with no group only needs the create form, so no fetch is made and the spinner
        // is hidden.
        if (!core.currentUser.isNonPendingMemberOfUserGroup()) {
            loadingIndicator.setVisibility(View.GONE);
            return;
        }
        loadingIndicator.setVisibility(View.VISIBLE);
        // Fetches the group by the id stored in the current user's groupInfo. Only non-pending
        // members reach this call.
        core.groupManager.getGroup(core.currentUser.groupInfo.groupId, new RemoteClient.Callback<GroupInfo>() {
            @Override
            public void onSuccess(GroupInfo groupInfo) throws RemoteClient.FriendlyException {
                // A reply that arrives after the fragment has detached is dropped.
                if (getActivity() == null) {
                    return;
                }
                // GroupView hides the loading indicator.
                groupView.reset(groupInfo);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                if (loadingIndicator != null) {
                    loadingIndicator.setVisibility(View.GONE);
                }
                // Uses the application as context, so the toast can still show if the activity is
                // gone.
                Toast.makeText(core, failure.friendlyMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showJoinGroups() {
        setTab(TAB_JOIN);
        joinGroupsView.reset();
    }

    private void showTopGroups() {
        setTab(TAB_TOP);
        topGroupsView.reset();
    }

    @Override
    public void notifyUserGroupUpdated() {
        // Creating, joining or leaving a group changes what the own-group tab shows.
        if (getActivity() == null) {
            return;
        }
        // Posted to the UI thread because showMyGroup changes views. Inside the Runnable the
        // activity and current tab are checked again, since either may have changed before it
        // runs.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && showingTab == TAB_MY_GROUP) {
                    showMyGroup();
                }
            }
        });
    }

    @Override
    public void notifyUserHappyPeriodUpdated() {
        // GroupView follows happy periods itself.
    }

    /**
     * Lets the lobby's views toggle the loading indicator, switch to the own-group tab and ask for
     * the group to be reloaded when this screen shows again.
     */
    public interface GroupLobbyFragmentListener extends ProgressBarListener {
        /**
         * Switches this fragment to its own-group tab, which also fetches the group again.
         */
        public void showGroupTab();

        /**
         * Sets a flag only; the reload happens on the next onShow, and only if the own-group tab
         * is current then.
         */
        public void setReloadGroupOnView();
    }
}
