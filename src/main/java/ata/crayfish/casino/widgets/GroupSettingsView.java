/*
 * Builds the settings panel for a group, where the user can edit the description, toggle whether
 * joining needs approval, save the changes, or disband the group. setView must be called after
 * construction; it records the server values as a baseline, fills the views and wires the
 * listeners. Edits are compared against that baseline to enable the save button and to choose one
 * of three groupManager update calls. Both server callbacks hide the listener's loading indicator.
 * A successful update replaces the baseline, and a successful disband leaves the screen through
 * MainActivity.onBackPressed.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import ata.core.clients.RemoteClient;
import ata.core.dialogs.WebDialog;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.fragments.GroupManagementFragment;
import ata.crayfish.casino.models.Group;

import itembox.crayfish.x.R;

public class GroupSettingsView extends RelativeLayout {

    @SuppressWarnings("unused")
    private static final String TAG = GroupSettingsView.class.getCanonicalName();

    private Context context;

    private CasinoApplication core;

    private GroupManagementFragment.GroupManagementFragmentListener listener;

    private ImageView background;

    private TextView name;

    private EditText description;

    private ToggleButton requestToJoinBtn;

    private Button saveGroup;

    private Button disbandGroup;

    private TextView groupDescriptionCount;

    private TextView groupDescriptionMaxCount;

    private String groupDescription;

    private boolean groupAutoAcceptJoin;

    /**
     * On success this notifies the notice manager, hides the loading indicator and then goes back.
     * The cast to MainActivity matches the constructor, which only sets up the view inside a
     * MainActivity.
     */
    private RemoteClient.Callback<Void> disbandGroupCallback = new RemoteClient.Callback<Void>() {
        @Override
        public void onSuccess(Void result) throws RemoteClient.FriendlyException {

            Toast.makeText(core, "Party disbanded successfully.", Toast.LENGTH_SHORT)
                    .show();

            core.noticeManager.groupDeleted();

            if(listener != null){
                listener.setLoadingIndicatorVisibility(View.GONE);
            }

            ((MainActivity) context).onBackPressed();
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {

            Toast.makeText(core, failure.friendlyMessage,
                    Toast.LENGTH_LONG).show();

            if(listener != null){
                listener.setLoadingIndicatorVisibility(View.GONE);
            }
        }
    };


    /**
     * The group returned by the server becomes the new baseline before the save button is
     * re-evaluated. The edits then match the baseline, so save turns disabled again, and the
     * listener gets the saved values.
     */
    private RemoteClient.Callback<Group> updateGroupCallback = new RemoteClient.Callback<Group>() {
        @Override
        public void onSuccess(Group group) throws RemoteClient.FriendlyException {

            groupDescription = group.description;
            groupAutoAcceptJoin = group.autoAcceptJoin;
            updateGroupDescriptionCountAndSaveButton();

            Toast.makeText(core, "Party details changed successfully.", Toast.LENGTH_SHORT)
                    .show();

            if(listener != null){
                listener.setLoadingIndicatorVisibility(View.GONE);
                listener.update(group.description, group.autoAcceptJoin);
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {

            Toast.makeText(core, failure.friendlyMessage,
                    Toast.LENGTH_LONG).show();

            if(listener != null){
                listener.setLoadingIndicatorVisibility(View.GONE);
            }
        }
    };

    /**
     * Views are inflated and core is set only when the context is a MainActivity. Otherwise every
     * view field stays null, so setView and both callbacks depend on the view being created inside
     * a MainActivity.
     */
    public GroupSettingsView(final Context context, AttributeSet attrs) {

        super(context, attrs);

        this.context = context;

        if (context instanceof MainActivity) {

            core = CasinoApplication.sharedApplication;

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.widget_group_settings, this, true);

            background = (ImageView) findViewById(R.id.iv_background);
            name = (TextView) findViewById(R.id.tv_group_name);
            description = (EditText) findViewById(R.id.et_group_description);
            requestToJoinBtn = (ToggleButton) findViewById(R.id.tb_request_to_join);
            saveGroup = (Button) findViewById(R.id.btn_save);
            disbandGroup = (Button) findViewById(R.id.btn_disband_group);
            groupDescriptionCount = (TextView) findViewById(R.id.tv_group_description_count);
            groupDescriptionMaxCount = (TextView) findViewById(R.id.tv_group_description_max_count);

            // If decoding the default background runs out of memory, setImageResource(0) leaves
            // the ImageView with no image instead of crashing.
            try {

                background.setImageDrawable(context.getResources()
                        .getDrawable(R.drawable.default_bg));
            } catch (OutOfMemoryError e) {

                background.setImageResource(0);
            }
        }
    }

    public void setListener(GroupManagementFragment.GroupManagementFragmentListener listener){

        this.listener = listener;
    }

    /**
     * The count is the byte length in the platform default charset, not a character count. With
     * UTF-8, for example, "café" counts as 5. Save is enabled only when the count is within the
     * limit and either the text or the toggle differs from the baseline.
     */
    private void updateGroupDescriptionCountAndSaveButton() {
        int count = description.getText().toString().getBytes().length;
        groupDescriptionCount.setText(String.valueOf(count));

        // For example, with a maximum of 200, a 201-byte description turns the counter red and
        // disables save, whatever else has changed.
        if (count > core.groupManager.getGroupDescriptionMaxLength()) {
            groupDescriptionCount.setTextColor(this.getResources().getColor(R.color.red));
            saveGroup.setEnabled(false);
        } else {
            groupDescriptionCount.setTextColor(this.getResources().getColor(R.color.light_gray));

            // The toggle shows the inverse of autoAcceptJoin, so "unchanged" means isChecked
            // equals !groupAutoAcceptJoin.
            if (description.getText().toString().equals(groupDescription) &&
                    requestToJoinBtn.isChecked() == !groupAutoAcceptJoin) {
                saveGroup.setEnabled(false);
            } else {
                saveGroup.setEnabled(true);
            }
        }
    }

    /**
     * groupId and groupDescription are final so that the anonymous listeners below can capture
     * them. Inside those listeners the baseline is read through GroupSettingsView.this, because
     * the parameter of the same name would go stale after a save.
     */
    public void setView(final int groupId, String groupName, final String groupDescription, boolean groupAutoAcceptJoin) {

        this.groupDescription = groupDescription;
        this.groupAutoAcceptJoin = groupAutoAcceptJoin;

        name.setText(groupName);

        // The text watcher is attached only after this setText, so on the first call this line
        // does not trigger an update. That is why the state is updated explicitly just below.
        description.setText(groupDescription);
        requestToJoinBtn.setChecked(!groupAutoAcceptJoin);

        groupDescriptionMaxCount.setText("/" + core.groupManager.getGroupDescriptionMaxLength());
        // Right after setup the text and toggle equal the baseline, so save starts disabled unless
        // the stored description is already over the limit.
        updateGroupDescriptionCountAndSaveButton();

        requestToJoinBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                updateGroupDescriptionCountAndSaveButton();
            }
        });

        description.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                updateGroupDescriptionCountAndSaveButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The click sends only what changed: the toggle alone, the description alone, or both in
        // one call. If nothing changed it returns before any request is made or the loading
        // indicator is shown.
        saveGroup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                if (description.getText().toString().equals(GroupSettingsView.this.groupDescription)) {
                    if (requestToJoinBtn.isChecked() == !GroupSettingsView.this.groupAutoAcceptJoin) {
                        return;
                    }

                    // The value sent is the inverse of the toggle, so a checked toggle sends
                    // autoAcceptJoin as false.
                    core.groupManager.setAutoAcceptJoinGroup(groupId, !requestToJoinBtn.isChecked(),
                            updateGroupCallback);
                } else {
                    if (requestToJoinBtn.isChecked() == !GroupSettingsView.this.groupAutoAcceptJoin) {
                        core.groupManager.setDescription(groupId, description.getText().toString(),
                                updateGroupCallback);
                    } else {
                        core.groupManager.setDescriptionAndAutoAcceptJoin(groupId,
                                description.getText().toString(), !requestToJoinBtn.isChecked(),
                                updateGroupCallback);
                    }
                }

                // The indicator is shown after the request is dispatched, and updateGroupCallback
                // hides it on either outcome.
                if(listener != null){
                    listener.setLoadingIndicatorVisibility(View.VISIBLE);
                }
            }
        });

        disbandGroup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // This local variable hides the listener field, which is why the field is reached
                // through GroupSettingsView.this.listener below.
                WebDialog.WebDialogListener listener = new WebDialog.WebDialogListener() {
                    @Override
                    public void onRightButton(boolean dismissOnClick) {

                        core.groupManager.deleteGroup(groupId, disbandGroupCallback);

                        if(GroupSettingsView.this.listener != null){
                            GroupSettingsView.this.listener.setLoadingIndicatorVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onBottomButton(boolean dismissOnClick) {
                    }

                    @Override
                    public void onCancel(boolean dismissOnClick) {
                    }

                    @Override
                    public void onLeftButton(boolean dismissOnClick) {
                    }
                };
                // Only onRightButton deletes the group. The other buttons and cancel do nothing,
                // so the group is kept.
                new CrayfishMessageDialog(getContext(), listener, "Disband Party", "Are you sure you want to disband this party? You won't be able to access it again." , "NO", "YES").show();
            }
        });
    }
}
