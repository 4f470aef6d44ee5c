/*
 * Builds the form for creating a group, with a name, a description, a request-to-join toggle and
 * the point cost of creating one. Typing in the description recounts its bytes, turns the counter
 * red and disables the create button once the byte limit from groupManager is exceeded. The create
 * button checks the name, then the user's points, then shows the loading indicator and calls
 * groupManager.createGroup with createGroupCallback. On success the callback resets the form; on
 * failure it shows the message and hides the indicator. The view sets itself up only inside
 * MainActivity.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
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
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.listeners.ProgressBarListener;

import itembox.crayfish.x.R;

public class CreateGroupView extends RelativeLayout
{
    private static final String TAG = CreateGroupView.class.getCanonicalName();

    private CasinoApplication core;
    private ImageView background;
    private EditText name;
    private EditText description;
    private ToggleButton requestToJoinBtn;
    private Button createButton;
    private TextView error;
    private TextView createCost;
    private TextView groupDescriptionCount;
    private TextView groupDescriptionMaxCount;

    private ProgressBarListener listener;

    public CreateGroupView(final Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Any other context, such as the layout editor, leaves the view empty, with core and every
        // child field null.
        if (!(context instanceof MainActivity))
        {
            return;
        }

        core = CasinoApplication.sharedApplication;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated layout as children of this view, so findViewById
        // below finds them.
        inflater.inflate(R.layout.widget_create_group, this, true);

        background = (ImageView) findViewById(R.id.iv_background);
        name = (EditText) findViewById(R.id.et_group_name);
        description = (EditText) findViewById(R.id.et_group_description);
        requestToJoinBtn = (ToggleButton) findViewById(R.id.tb_request_to_join);
        createButton = (Button) findViewById(R.id.btn_create_group);
        error = (TextView) findViewById(R.id.tv_group_name_error);
        createCost = (TextView) findViewById(R.id.tv_create_group_cost);
        groupDescriptionCount = (TextView) findViewById(R.id.tv_group_description_count);
        groupDescriptionMaxCount = (TextView) findViewById(R.id.tv_group_description_max_count);

        // The counter starts at zero and the limit is shown after a slash, e.g. a limit of 200
        // reads "0" and "/200".
        groupDescriptionCount.setText("0");
        groupDescriptionMaxCount.setText("/" + core.groupManager.getGroupDescriptionMaxLength());
        // Unchecked means the group is public.
        requestToJoinBtn.setChecked(false);

        description.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Every edit recounts the full text, not just the changed range.
                updateGroupDescriptionCount(s.toString());
            }
            
            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        createCost.setText(Utility.formatDecimal(core.groupManager.getGroupCreatePointCost(), false));

        createButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String groupName = name.getText().toString();
                // Only an exactly empty name counts as blank; a name of spaces passes this check.
                if ("".equals(groupName))
                {
                    error.setText("Party name must not be blank.");
                    return;
                }
                else if (groupName.getBytes().length > core.groupManager.getGroupNameMaxLength())
                {
                    // The limit is in bytes of the default charset, UTF-8 on Android. With a limit
                    // of 20, eleven two-byte characters give 22 bytes and are rejected, although
                    // they are only 11 characters.
                    error.setText("Party name is too long.");
                    return;
                }

                // A previous name error is cleared once the name passes both checks.
                error.setText("");

                // Points are checked before any remote call; a shortfall shows a toast and does
                // not start loading.
                if (core.currentUser.bankAccount.points < core.groupManager.getGroupCreatePointCost())
                {
                    Toast.makeText(context, "Not enough diamonds.", Toast.LENGTH_LONG).show();
                    return;
                }

                if (listener != null)
                {
                    listener.setLoadingIndicatorVisibility(View.VISIBLE);
                }

                String groupDescription = description.getText().toString();
                // The toggle means "request to join", so a public group is its inverse: checked
                // sends false.
                boolean isGroupPublic = !requestToJoinBtn.isChecked();
                core.groupManager.createGroup(groupName, groupDescription, isGroupPublic, createGroupCallback);
            }
        });

        try
        {
            // An OutOfMemoryError while loading the background is caught, and the image resource
            // is reset to 0 so the view still builds.
            background.setImageDrawable(context.getResources().getDrawable(R.drawable.default_bg));
        }
        catch (OutOfMemoryError e)
        {
            background.setImageResource(0);
        }
    }

    public void setProgressBarListener(ProgressBarListener listener)
    {
        this.listener = listener;
    }

    private void updateGroupDescriptionCount(String text)
    {
        // The count is in bytes, like the name check, e.g. "café" counts 5 in UTF-8.
        int bytesCount = text.getBytes().length;
        groupDescriptionCount.setText(String.valueOf(bytesCount));

        // Only an excess of description bytes disables the button; the name is checked only on
        // click. Going back to the limit or below enables it again.
        if (bytesCount > core.groupManager.getGroupDescriptionMaxLength())
        {
            groupDescriptionCount.setTextColor(getResources().getColor(R.color.red));
            createButton.setEnabled(false);
        }
        else
        {
            groupDescriptionCount.setTextColor(getResources().getColor(R.color.light_gray));
            createButton.setEnabled(true);
        }
    }

    private RemoteClient.Callback<Void> createGroupCallback = new RemoteClient.Callback<Void>()
    {
        @Override
        public void onSuccess(Void input) throws RemoteClient.FriendlyException
        {
            // The inputs and the toggle are reset for the next group.
            name.setText("");
            description.setText("");
            requestToJoinBtn.setChecked(false);
        }

        @Override
        public void onFailure(RemoteClient.Failure failure)
        {
            Log.e(TAG, failure.friendlyMessage.toString());

            // The server's message is shown in the name error field, and the indicator is hidden
            // so the form can be used again.
            error.setText(failure.friendlyMessage);

            if (listener != null)
            {
                listener.setLoadingIndicatorVisibility(View.GONE);
            }
        }
    };
}
