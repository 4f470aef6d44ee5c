/*
 * When the dialog opens, the profile card is hidden and a spinner shows while the profile for
 * userId is requested on behalf of the current user. A successful reply fills ProfileInfo. A
 * failure shows the message as a toast and closes the dialog. Both callbacks first check
 * isShowing(), so a reply that arrives after the dialog has closed touches no views.
 */
package ata.crayfish.casino.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.widgets.ProfileInfo;
import ata.crayfish.models.Profile;

import itembox.crayfish.x.R;

import java.util.List;

/**
 * A small profile card for one user, loaded when the dialog opens. Gifts sent from it chain to
 * this dialog as their parent. "View profile" and "Message" go to the listener and close the
 * dialog; without a listener both buttons are hidden.
 */
public class ProfilePreviewDialog extends Dialog {
    /**
     * The shared application object, taken once at construction. It supplies the profile manager
     * and the current user's id.
     */
    private final CasinoApplication core;
    private final int userId;
    private final ProfilePreviewDialogListener listener;
    private final List<Integer> localActivityUsers;
    private final int statusLength;

    private ProfileInfo profileInfo;
    private View loadingIndicator;

    /**
     * localActivityUsers may be null; statusLength is handed to ProfileInfo.setProfile (0 shows
     * the full status block).
     */
    public ProfilePreviewDialog(Context context, int userId, ProfilePreviewDialogListener listener,
            List<Integer> localActivityUsers, int statusLength) {
        super(context, R.style.AppTheme_ProfileModal);
        this.core = CasinoApplication.sharedApplication;
        this.userId = userId;
        this.listener = listener;
        this.localActivityUsers = localActivityUsers;
        this.statusLength = statusLength;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_profile_preview);

        profileInfo = (ProfileInfo) findViewById(R.id.profile_info);
        loadingIndicator = findViewById(R.id.pb_loading_indicator);
        View viewProfileButton = findViewById(R.id.btn_view_profile);
        View sendMessageButton = findViewById(R.id.btn_send_message);

        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        setCanceledOnTouchOutside(true);

        // GONE rather than INVISIBLE, so the hidden buttons take up no space in the layout.
        if (listener == null) {
            viewProfileButton.setVisibility(View.GONE);
            sendMessageButton.setVisibility(View.GONE);
        } else {
            viewProfileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is called before dismiss(). dismiss() does not run a cancel
                    // listener, so these two paths differ from the exit button and an outside tap,
                    // which both cancel.
                    listener.onViewProfile(userId);
                    dismiss();
                }
            });
            sendMessageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onSendMessage(userId);
                    dismiss();
                }
            });
        }

        // INVISIBLE keeps the card's layout space reserved while the spinner shows, so the dialog
        // keeps its size when the card appears.
        profileInfo.setVisibility(View.INVISIBLE);
        loadingIndicator.setVisibility(View.VISIBLE);
        core.profileManager.getProfile(core.currentUser.userId, userId, false, new RemoteClient.Callback<Profile>() {
            @Override
            public void onSuccess(Profile profile) throws RemoteClient.FriendlyException {
                if (!isShowing()) {
                    return;
                }
                loadingIndicator.setVisibility(View.GONE);
                // The local activity users are handed over before setProfile, which receives this
                // dialog along with the profile and statusLength.
                profileInfo.setLocalActivityUsers(localActivityUsers);
                profileInfo.setProfile(profile, ProfilePreviewDialog.this, statusLength);
                profileInfo.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                if (!isShowing()) {
                    return;
                }
                loadingIndicator.setVisibility(View.GONE);
                Toast.makeText(getContext(), failure.friendlyMessage, Toast.LENGTH_LONG).show();
                // A failed load leaves nothing to show, so the dialog closes after the toast.
                dismiss();
            }
        });
    }

    /**
     * Both callbacks receive the userId this dialog was opened for.
     */
    public interface ProfilePreviewDialogListener {
        public void onViewProfile(int userId);

        public void onSendMessage(int userId);
    }
}
