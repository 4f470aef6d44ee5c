/*
 * Shows a modal announcing a slot machine unlocked by a user achievement, letting the player join
 * that machine's room or dismiss the modal. The achievement is matched to a SlotRuleSet in init,
 * either from the constructor or, after the fragment is recreated, from the JSON that
 * onSaveInstanceState stored. onCreateView then fills the layout from that rule set and wires the
 * buttons. Closing pops the back stack through the static fm and core shared via BaseFragment,
 * then tells the listener, which a restored instance lacks.
 */
package ata.crayfish.casino.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.fragments.BaseFragment;
import ata.crayfish.casino.fragments.SlotsFragment;
import ata.crayfish.casino.listeners.ModalListener;
import ata.crayfish.casino.managers.SlotsManager;
import ata.crayfish.casino.models.slots.SlotRoomView;
import ata.crayfish.casino.models.slots.SlotRuleSet;
import ata.crayfish.models.UserAchievement;

import itembox.crayfish.x.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UnlockMachineModal extends BaseFragment implements MainActivity.BackPressable {
    private static final String TAG = UnlockMachineModal.class.getCanonicalName();
    private ModalListener modalListener;
    private UserAchievement userAchievement;
    /**
     * Rule set matched in init; stays null when no rule set matches, and onCreateView then shows
     * the layout without slot details.
     */
    private SlotRuleSet slot;

    /**
     * Used when the system recreates the fragment; the achievement is then rebuilt from the saved
     * bundle in onCreateView.
     */
    public UnlockMachineModal() {
    }

    public UnlockMachineModal(UserAchievement userAchievement, ModalListener modalListener) {
        init(userAchievement, modalListener);
    }

    /**
     * Scans the tech tree's rule sets and keeps the first whose unlock achievement id equals the
     * achievement's id; if the achievement, core or tech tree is null, slot is left as it was.
     */
    private void init(UserAchievement userAchievement, ModalListener modalListener) {
        this.modalListener = modalListener;
        this.userAchievement = userAchievement;

        if (userAchievement != null && core != null && core.techTree != null) {
            for (SlotRuleSet ruleSet : core.techTree.getSlotRuleSets()) {
                if (ruleSet.getUnlockAchievementId() == userAchievement.id) {
                    this.slot = ruleSet;
                    break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Restores only when no achievement came through the constructor; a parse failure leaves
        // userAchievement null so init finds no slot, and the null listener means closing notifies
        // no one.
        if (userAchievement == null && savedInstanceState != null) {
            String wonAchievementJson = savedInstanceState.getString("user_achievement");
            if (wonAchievementJson != null) {
                try {
                    userAchievement = Model.create(UserAchievement.class, new JSONObject(wonAchievementJson));
                } catch (ModelException e) {
                    DebugLog.e("Could not deserialize model", e);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            init(userAchievement, null);
        }

        View v = inflater.inflate(R.layout.dialog_unlock_machine, container, false);
        RelativeLayout rlBonusWin = (RelativeLayout) v.findViewById(R.id.rl_bonus_win);
        ImageView ivTopDecor = (ImageView) v.findViewById(R.id.iv_top_decor);
        ImageView ivBottomDecor = (ImageView) v.findViewById(R.id.iv_bottom_decor);
        // If decoding the decorative drawables runs out of memory, resource 0 clears all three so
        // the modal still opens without them.
        try {
            rlBonusWin.setBackgroundResource(R.drawable.achievement_bg);
            ivTopDecor.setImageResource(R.drawable.achievement_decor);
            ivBottomDecor.setImageResource(R.drawable.achievement_decor_flip);
        } catch (OutOfMemoryError e) {
            rlBonusWin.setBackgroundResource(0);
            ivTopDecor.setImageResource(0);
            ivBottomDecor.setImageResource(0);
        }

        View continueButton = v.findViewById(R.id.btn_continue);
        ImageView ivSlotHeader = (ImageView) v.findViewById(R.id.iv_slot_header);
        ImageView ivSlotIcon = (ImageView) v.findViewById(R.id.iv_slot_icon);
        View llLabelsContainer = v.findViewById(R.id.ll_labels_container);
        ImageView ivCoinIcon = (ImageView) v.findViewById(R.id.iv_min_bet_icon);
        TextView tvMinBet = (TextView) v.findViewById(R.id.tv_min_bet);
        TextView tvLines = (TextView) v.findViewById(R.id.tv_lines);
        View rlJackpotContainer = v.findViewById(R.id.rl_jackpot_container);
        ImageView ivJackpot = (ImageView) v.findViewById(R.id.iv_jackpot);
        View btnPlayNow = v.findViewById(R.id.btn_play_now);

        //Show all

        ivSlotHeader.setVisibility(View.VISIBLE);
        ivSlotIcon.setVisibility(View.VISIBLE);
        llLabelsContainer.setVisibility(View.VISIBLE);
        btnPlayNow.setVisibility(View.VISIBLE);

        //Listeners
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Without a matched slot only the continue button is wired; slot fields keep their layout
        // defaults and Play Now gets no click listener.
        if (slot == null) {
            return v;
        }

        core.assetManager.setDrawable(ivSlotIcon, "lobby_icon_" + slot.getId(), R.drawable.default_lobby_icon);
        core.assetManager.setDrawable(ivSlotHeader, "slot_logos/slot_logo_" + slot.getId(), R.drawable.loading_header);
        // Shows the cheapest total bet, the per-line minimum times the minimum line count; for
        // example, 50 per line with 10 lines shows 500.
        tvMinBet.setText(String.valueOf(slot.getMinBet() * slot.getMinLines()));
        tvLines.setText(String.valueOf(slot.getMaxLines()));

        //Bet currency icon

        ivCoinIcon.setVisibility(View.VISIBLE);
        if (slot.isPointOperated()) {
            ivCoinIcon.setImageResource(R.drawable.diamond_ic);
        } else {
            ivCoinIcon.setImageResource(R.drawable.chips_ic);
        }

        //Hide or show jackpot
        if (slot.getJackpotType() == 0) {
            rlJackpotContainer.setVisibility(View.GONE);
        } else {
            rlJackpotContainer.setVisibility(View.VISIBLE);
            if (slot.getJackpotType() == 1 || slot.getJackpotType() == 3) {
                ivJackpot.setImageResource(R.drawable.jackpot_cell);
            } else {
                ivJackpot.setImageResource(R.drawable.jackpot_diamond_cell);
            }
        }

        btnPlayNow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SlotsManager.SlotsCallback callback = new SlotsManager.SlotsCallback() {
                    @Override
                    public void onSuccess(final SlotRoomView slotRoom) throws RemoteClient.FriendlyException {
                        DebugLog.d(TAG, "Successfully joined slot room " + slotRoom.toString());
                        // Only switch screens while this modal is still in front
                        if (isResumed() && getActivity() != null) {
                            ((MainActivity) getActivity()).replaceMainFragmentAndClearTop(new SlotsFragment(slotRoom, slot), 203);
                            MainActivity act = (MainActivity) getActivity();
                        }
                    }

                    @Override
                    public void onFailure(RemoteClient.Failure failure) {
                        // Any failure, whatever its reason, is shown to the player as a full room.
                        DebugLog.e(TAG, String.format("Failed to join slot room (%d): %s", slot.getId(), failure.friendlyMessage));
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "The slot room you are going to join is full. Please try other rooms.", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                };
                // The join result arrives through the callback above, so the screen change happens
                // only on success.
                core.slotsManager.joinRoom(getActivity(), slot, null, null, callback);
            }
        });


        // Plays only when a slot was matched, since the early return skips it.
        core.mediaManager.startEventOneShot("GeneralLevelUp");
        return v;
    }

    @Override
    public boolean onBackPressed() {
        // Pops the top back stack entry and returns true so the activity treats the back press as
        // handled.
        fm.popBackStack();
        if (modalListener != null) {
            modalListener.onModalClosed();
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the achievement under the key read back in onCreateView; a model error is only
        // logged, and the restored modal then has no slot.
        try {
            if (userAchievement != null) {
                outState.putString("user_achievement", userAchievement.convertToJSON().toString());
            }
        } catch (ModelException e) {
            DebugLog.e("Could not store model", e);
        }
    }


}
