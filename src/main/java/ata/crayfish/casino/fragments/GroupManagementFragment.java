/*
 * Shows a group's settings and two member lists, and writes saved settings back into the
 * fragment's arguments. onCreateView parses the group JSON once. It hands it to the settings view
 * and to two list adapters, which all share one listener. onLoadView then asks the group manager
 * for join requests and members, and each answer replaces its adapter's rows and hides the shared
 * loading indicator. The listener both switches that indicator and applies saved settings to
 * groupInfo. It then re-encodes the group into the "group" argument, so readGroup sees the new
 * values when the screen is built again.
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
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.crayfish.casino.adapters.GroupMembersListAdapter;
import ata.crayfish.casino.listeners.ProgressBarListener;
import ata.crayfish.casino.models.GroupInfo;
import ata.crayfish.casino.models.GroupUser;
import ata.crayfish.casino.widgets.GroupSettingsView;

import itembox.crayfish.x.R;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the group's owner edit the description and the join-request setting, or disband the
 * group, and accept or reject join requests and drop members from the two lists below. The group
 * arrives as JSON in the "group" argument; saved changes are written back into
 * it, so a recreated screen shows the saved values.
 */
public class GroupManagementFragment extends BaseFragment {
    /**
     * Argument key read by readGroup and rewritten by the listener's update, so the stored JSON
     * follows the last saved settings.
     */
    public static final String GROUP_KEY = "group";
    private static final String TAG = GroupManagementFragment.class.getCanonicalName();

    /**
     * Null when the arguments lack the group or hold bad JSON; the lists are then never built and
     * onLoadView does nothing.
     */
    private GroupInfo groupInfo;

    private ProgressBar loadingIndicator;
    private GroupSettingsView groupSettingsView;
    private GroupMembersListAdapter joinRequestsAdapter;
    private GroupMembersListAdapter membersAdapter;

    public GroupManagementFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_group_management, container, false);
        ImageView background = (ImageView) rootView.findViewById(R.id.iv_background);
        loadingIndicator = (ProgressBar) rootView.findViewById(R.id.pb_loading_indicator);
        groupSettingsView = (GroupSettingsView) rootView.findViewById(R.id.group_settings_view);

        // One listener serves the settings view and both adapters (as a ProgressBarListener), so
        // every part of the screen drives the same loading indicator.
        GroupManagementFragmentListener listener = new GroupManagementFragmentListener() {
            @Override
            public void setLoadingIndicatorVisibility(int visibility) {
                loadingIndicator.setVisibility(visibility);
            }

            @Override
            public void update(String description, boolean autoAcceptJoin) {
                // A save reported before the group was read has nothing to apply to and is
                // dropped.
                if (groupInfo == null) {
                    return;
                }
                groupInfo.group.description = description;
                groupInfo.group.autoAcceptJoin = autoAcceptJoin;
                try {
                    // Re-encoding the whole model keeps the argument in step with groupInfo; if
                    // encoding fails the old JSON stays and only the in-memory group changes.
                    getArguments().putString(GROUP_KEY, groupInfo.convertToJSON().toString());
                } catch (ModelException e) {
                    DebugLog.e("Could not store model", e);
                }
            }
        };
        groupSettingsView.setListener(listener);

        // If decoding the background runs out of memory, the image is cleared and the screen still
        // loads.
        try {
            background.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.default_bg));
        } catch (OutOfMemoryError e) {
            background.setImageResource(0);
        }

        // The group is read after the listener exists, because the adapters built below need both
        // the group and the listener.
        groupInfo = readGroup();
        // With no group the settings view keeps its defaults and both adapters stay null, which
        // onLoadView's guard relies on.
        if (groupInfo != null && groupInfo.group != null) {
            groupSettingsView.setView(groupInfo.group.id, groupInfo.group.name,
                    groupInfo.group.description, groupInfo.group.autoAcceptJoin);
            joinRequestsAdapter = memberList(rootView, R.id.lv_join_requests,
                    GroupMembersListAdapter.VIEW_TYPE_JOIN_REQUESTS, listener);
            membersAdapter = memberList(rootView, R.id.lv_group_members,
                    GroupMembersListAdapter.VIEW_TYPE_MANAGE_CURRENT_MEMBERS, listener);
        }
        return rootView;
    }

    /**
     * Builds an adapter that starts empty, gives it the group and the shared listener, and binds
     * it to the ListView with the given id; the caller keeps the adapter so fill can later replace
     * its rows.
     */
    private GroupMembersListAdapter memberList(View rootView, int listId, int viewType, ProgressBarListener listener) {
        GroupMembersListAdapter adapter = new GroupMembersListAdapter(getActivity(), new ArrayList<GroupUser>(),
                groupInfo, viewType, null);
        adapter.setProgressBarListener(listener);
        ((ListView) rootView.findViewById(listId)).setAdapter(adapter);
        return adapter;
    }

    @Override
    public void onLoadView() {
        // The same null checks as onCreateView ensure both adapters exist before their callbacks
        // are built.
        if (getActivity() == null || groupInfo == null || groupInfo.group == null) {
            return;
        }
        // Both requests run at the same time; each callback made by fill hides the indicator when
        // its own answer arrives.
        loadingIndicator.setVisibility(View.VISIBLE);
        core.groupManager.getJoinRequests(groupInfo.group.id, fill(joinRequestsAdapter));
        core.groupManager.getMembers(groupInfo.group.id, fill(membersAdapter));
    }

    /** Replaces the list's rows with the server's. */
    private RemoteClient.Callback<ImmutableList<GroupUser>> fill(final GroupMembersListAdapter adapter) {
        // clear before addObjects means a repeated load shows the latest rows only, never the old
        // ones plus the new ones.
        return new RemoteClient.Callback<ImmutableList<GroupUser>>() {
            @Override
            public void onSuccess(ImmutableList<GroupUser> users) throws RemoteClient.FriendlyException {
                adapter.clear();
                adapter.addObjects(users);
                loadingIndicator.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                loadingIndicator.setVisibility(View.GONE);
                Toast.makeText(core, failure.friendlyMessage, Toast.LENGTH_LONG).show();
            }
        };
    }

    /**
     * Returns null, rather than throwing, when there are no arguments, no group key, malformed
     * JSON or a model that cannot be built; the two parse errors are logged.
     */
    private GroupInfo readGroup() {
        String json = getArguments() == null ? null : getArguments().getString(GROUP_KEY);
        if (json == null) {
            return null;
        }
        try {
            return Model.create(GroupInfo.class, new JSONObject(json));
        } catch (ModelException e) {
            DebugLog.e("Could not deserialize model", e);
        } catch (JSONException e) {
            DebugLog.e(TAG, "Bad group JSON: " + e.getMessage());
        }
        return null;
    }

    /**
     * GroupSettingsView reports loading and the values it saved through this listener.
     */
    public interface GroupManagementFragmentListener extends ProgressBarListener {
        /**
         * Receives the description and join setting the settings view just saved; the fragment
         * copies them into groupInfo and its arguments.
         */
        public void update(String description, boolean autoAcceptJoin);
    }
}
