/*
 * Full-screen fragment that announces a community bonus. It shows a congratulations title, a
 * description and the winnings as an animated "BONUS" label, and offers Continue plus an optional
 * share button that advertises an extra reward. Closing runs onBackPressed, which pops the back
 * stack via fm and notifies the modal listener. The share button closes the modal and then calls
 * the share listener with the logged-in flag. Only winnings is kept in the saved instance state,
 * and an instance made by the no-argument constructor pops itself off the back stack in onCreate.
 */
package ata.crayfish.casino.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.common.widget.AnimatedTextView;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.fragments.BaseFragment;
import ata.crayfish.casino.listeners.ModalListener;
import ata.crayfish.casino.models.ShareReward;
import ata.crayfish.casino.widgets.FacebookShareDialog;

import itembox.crayfish.x.R;

public class CommunityBonusModal extends BaseFragment implements MainActivity.BackPressable {
    /**
     * Bundle key for winnings, used by both onSaveInstanceState and the restore paths.
     */
    public static final String WINNINGS = "winnings";
    private static final String TAG = CommunityBonusModal.class.getCanonicalName();
    private long winnings;

    private ModalListener modalListener;
    private FacebookShareDialog.FacebookShareDialogListener listener;
    private ShareReward shareReward;
    private boolean loggedIn;
    private TextView congrats;
    private TextView description;
    private TextView bonus;
    private View btnContinue;
    private View btnShare;
    /**
     * True only for the no-argument constructor, whose instance has no listeners or reward data.
     */
    private boolean dismissOnCreate;

    /**
     * The framework uses this constructor when it re-creates the fragment; such an instance
     * removes itself instead of showing without its data.
     */
    public CommunityBonusModal() {
        dismissOnCreate = true;
    }

    public CommunityBonusModal(long winnings, FacebookShareDialog.FacebookShareDialogListener listener, ShareReward shareReward, boolean loggedIn, ModalListener modalListener) {
        this.winnings = winnings;
        this.listener = listener;
        this.shareReward = shareReward;
        this.loggedIn = loggedIn;
        this.modalListener = modalListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null) {
            winnings = savedInstanceState.getLong(WINNINGS);
        }

        // Skips the pop when no fragment manager is available.
        if(dismissOnCreate && getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View dialogView = inflater.inflate(R.layout.dialog_community_bonus, container, false);

        // Reads winnings again with a default of 0, matching the value onCreate restored.
        if(savedInstanceState != null) {
            winnings = savedInstanceState.getLong(WINNINGS, 0);
        }

        RelativeLayout dialogContainer = (RelativeLayout) dialogView.findViewById(R.id.rl_bonus_win);
        ImageView topDecor = (ImageView) dialogView.findViewById(R.id.iv_top_decor);
        ImageView bottomDecor = (ImageView) dialogView.findViewById(R.id.iv_bottom_decor);

        // The decoration drawables can be large; on OutOfMemoryError all three are cleared with
        // resource 0 and the modal still shows without them.
        try {
            dialogContainer.setBackgroundResource(R.drawable.default_bg);

            topDecor.setImageResource(R.drawable.achievement_decor);
            bottomDecor.setImageResource(R.drawable.achievement_decor_flip);
        } catch(OutOfMemoryError e) {
            dialogContainer.setBackgroundResource(0);
            topDecor.setImageResource(0);
            bottomDecor.setImageResource(0);
        }

        congrats = (TextView) dialogView.findViewById(R.id.tv_achievement_congrats);
        description = (TextView) dialogView.findViewById(R.id.tv_achievement_description);
        bonus = (TextView) dialogView.findViewById(R.id.tv_achievement_bonus);

        btnContinue = dialogView.findViewById(R.id.btn_continue);
        btnShare = dialogView.findViewById(R.id.btn_fb_share);

        congrats.setVisibility(View.GONE);
        dialogView.findViewById(R.id.achievement_amount).setVisibility(View.GONE);
        dialogView.findViewById(R.id.iv_achievement_share_message_bounding_box).setVisibility(View.GONE);
        description.setVisibility(View.GONE);
        btnShare.setVisibility(View.GONE);

        // After the hide pass and this show pass, the title, description, share button, amount and
        // share-message box all end visible; the share check below can hide the button and box
        // again.
        congrats.setVisibility(View.VISIBLE);
        description.setVisibility(View.VISIBLE);
        btnShare.setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.achievement_amount).setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.iv_achievement_share_message_bounding_box).setVisibility(View.VISIBLE);

        congrats.setText(getActivity().getResources().getString(R.string.achievement_congrats));
        description.setText(getActivity().getResources().getString(R.string.achievement_community_bonus_description));
        ((AnimatedTextView) bonus).setLabel(winnings, 1, " BONUS");

        // The share offer needs a listener, a reward and a positive rewardBalance; e.g.
        // rewardBalance 0 disables and hides the button and hides its message box.
        if(listener != null && shareReward != null && shareReward.rewardBalance > 0) {
            ((TextView) dialogView.findViewById(R.id.tv_achievement_share_message)).setText("Share and get".toUpperCase());
            ((AnimatedTextView) dialogView.findViewById(R.id.tv_achievement_share_bonus)).setLabel(shareReward.rewardBalance,30," more!",false);

            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the modal first, so the share listener runs after the pop has been
                    // requested.
                    onBackPressed();
                    listener.onShare(loggedIn);
                }
            });
        } else {
            btnShare.setEnabled(false);
            dialogView.findViewById(R.id.iv_achievement_share_message_bounding_box).setVisibility(View.GONE);
            btnShare.setVisibility(View.GONE);
        }

        // Plays the same level-up event used as the default in the bonus win dialog.
        core.mediaManager.startEventOneShot("GeneralLevelUp");

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        return dialogView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong(WINNINGS, winnings);
    }

    /**
     * Pops the back stack via fm, notifies the modal listener if one is set, and always returns
     * true.
     */
    @Override
    public boolean onBackPressed() {
        fm.popBackStack();

        if(modalListener != null) {
            modalListener.onModalClosed();
        }

        return true;
    }
}
