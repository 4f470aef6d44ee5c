package ata.crayfish.casino.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.crayfish.casino.listeners.ProgressBarListener;
import ata.crayfish.casino.models.GroupInfo;
import ata.crayfish.casino.widgets.GroupSettingsView;

import itembox.crayfish.x.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the group's owner edit the description and the join-request setting, or disband the
 * group. The group arrives as JSON in the "group" argument; saved changes are written back into
 * it, so a recreated screen shows the saved values.
 */
public class GroupManagementFragment extends BaseFragment {
    public static final String GROUP_KEY = "group";
    private static final String TAG = GroupManagementFragment.class.getCanonicalName();

    private GroupInfo groupInfo;

    private ProgressBar loadingIndicator;
    private GroupSettingsView groupSettingsView;

    public GroupManagementFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_group_management, container, false);
        ImageView background = (ImageView) rootView.findViewById(R.id.iv_background);
        loadingIndicator = (ProgressBar) rootView.findViewById(R.id.pb_loading_indicator);
        groupSettingsView = (GroupSettingsView) rootView.findViewById(R.id.group_settings_view);

        groupSettingsView.setListener(new GroupManagementFragmentListener() {
            @Override
            public void setLoadingIndicatorVisibility(int visibility) {
                loadingIndicator.setVisibility(visibility);
            }

            @Override
            public void update(String description, boolean autoAcceptJoin) {
                if (groupInfo == null) {
                    return;
                }
                groupInfo.group.description = description;
                groupInfo.group.autoAcceptJoin = autoAcceptJoin;
                try {
                    getArguments().putString(GROUP_KEY, groupInfo.convertToJSON().toString());
                } catch (ModelException e) {
                    DebugLog.e("Could not store model", e);
                }
            }
        });

        // If decoding the background runs out of memory, the image is cleared and the screen still
        // loads.
        try {
            background.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.default_bg));
        } catch (OutOfMemoryError e) {
            background.setImageResource(0);
        }

        groupInfo = readGroup();
        if (groupInfo != null && groupInfo.group != null) {
            groupSettingsView.setView(groupInfo.group.id, groupInfo.group.name,
                    groupInfo.group.description, groupInfo.group.autoAcceptJoin);
        }
        return rootView;
    }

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
        public void update(String description, boolean autoAcceptJoin);
    }
}
