/*
 * Shows one group in a GroupView, with the group id taken from the arguments. onCreateView binds
 * the views and gives the GroupView a listener that drives the loading indicator and back
 * navigation. onLoadView then shows the indicator and asks groupManager for the group, resetting
 * the view on success or showing a toast on failure.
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
import ata.crayfish.casino.widgets.GroupView;

import itembox.crayfish.x.R;

public class GroupFragment extends BaseFragment {

    public static final String GROUP_ID_KEY = "group_id";
    public static final String FROM_LOBBY_KEY = "from_group_lobby";
    private static final String TAG = GroupFragment.class.getCanonicalName();
    private int groupId;

    private ImageView background;
    private ProgressBar loadingIndicator;
    private GroupView groupView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_group, container, false);
        background = (ImageView) rootView.findViewById(R.id.iv_background);
        groupView = (GroupView) rootView.findViewById(R.id.group_view);

        // back() leaves the screen only when it was opened from the group lobby; otherwise it does
        // nothing.
        final boolean fromGroupLobby = getArguments().getBoolean(FROM_LOBBY_KEY);

        // getInt gives 0 when the key is missing.
        groupId = getArguments().getInt(GROUP_ID_KEY);
        loadingIndicator = (ProgressBar) rootView.findViewById(R.id.pb_loading_indicator);
        GroupFragmentListener groupListener = new GroupFragmentListener() {

            @Override
            public void back() {
                if (fromGroupLobby) {
                    getActivity().onBackPressed();
                }
            }

            @Override
            public void setLoadingIndicatorVisibility(final int visibility)
            {
                loadingIndicator.setVisibility(visibility);
            }
        };
        groupView.setProgressBarListener(groupListener);

        // If the background runs out of memory, the image is cleared instead of crashing.
        try {
            background.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.default_bg));
        } catch (OutOfMemoryError e) {
            background.setImageResource(0);
        }

        return rootView;
    }

    @Override
    public void onLoadView() {

        // Skips loading when the fragment is detached.
        if (getActivity() == null)
            return;

        loadingIndicator.setVisibility(View.VISIBLE);

        core.groupManager.getGroup(groupId, new RemoteClient.Callback<GroupInfo>() {
            @Override
            public void onSuccess(GroupInfo groupInfo) throws RemoteClient.FriendlyException {
                groupView.reset(groupInfo);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                // The toast uses core as its Context instead of the activity.
                Toast.makeText(core, failure.friendlyMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Adds back navigation to the ProgressBarListener callbacks that GroupView uses.
     */
    public interface GroupFragmentListener extends ProgressBarListener
    {
        // Called when the view wants to go back
        public void back();
    }


}
