/*
 * Offers to unlock a slot machine for diamonds before it is reached by level, then enters it once
 * bought. The constructor looks up the unlock level and price for the rule set from the tech tree,
 * and onCreate shows them. Buy checks the required version, then the balance, then starts the
 * purchase and downloads the machine assets at the same time. A successful purchase merges the
 * returned achievements into the cached user and joins the slot room. The join callback closes the
 * dialog and opens the slots screen only while the fragment is resumed.
 */
package ata.crayfish.casino.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.managers.SlotsManager;
import ata.crayfish.casino.models.AchievementSet;
import ata.crayfish.casino.models.PurchaseMachinePacket;
import ata.crayfish.casino.models.slots.SlotRoomView;
import ata.crayfish.casino.models.slots.SlotRuleSet;
import ata.crayfish.casino.utility.ViewUtils;
import ata.crayfish.models.LoginUser;
import ata.crayfish.models.UserAchievement;

import itembox.crayfish.x.R;

public class PurchaseSlotMachineDialog extends Dialog {
    public static final String TAG = PurchaseSlotMachineDialog.class.getCanonicalName();
    private CasinoApplication core = CasinoApplication.sharedApplication;
    /**
     * Taken once from core at construction, which works only because core is declared and set
     * above it.
     */
    private LoginUser currentUser = this.core.currentUser;
    private ProgressBar loadingIndicator;
    private SlotRuleSet slotRuleSet;
    private Fragment fragment;
    private Context context;
    private int purchase_price;
    private int unlock_level;

    public PurchaseSlotMachineDialog(Context context, SlotRuleSet slotRuleSet, Fragment fragment) {
        super(context, R.style.AppTheme_ProfileModal);
        this.fragment = fragment;
        this.slotRuleSet = slotRuleSet;
        this.context = context;
        // The unlock level and price are both looked up by the rule set's unlock achievement
        // level, within the set chosen by its unlock achievement id. They stay fixed while the
        // dialog exists.
        AchievementSet achievementSet = core.techTree.getAchievementSet(slotRuleSet.getUnlockAchievementId());
        unlock_level = achievementSet.getUnlockSlotLevel(slotRuleSet.getUnlockAchievementLevel());
        purchase_price = achievementSet.getPurchasePrice(slotRuleSet.getUnlockAchievementLevel());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_purchase_slot_machine);
        loadingIndicator = (ProgressBar) findViewById(R.id.pb_loading_indicator);
        loadingIndicator.setVisibility(View.GONE);

        findViewById(R.id.btn_buy)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the price worked out in the constructor, the same value shown in
                        // tv_diamond_value.
                        onBuyNow(purchase_price);
                    }
                });

        ((TextView) findViewById(R.id.tv_title)).setText(String.format("UNLOCKED AT\nVIP LEVEL %d",  unlock_level));
        ((TextView) findViewById(R.id.ll_purchase_message)).setText("THIS MACHINE CAN BE UNLOCKED\nNOW WITH DIAMONDS");
        ((TextView) findViewById(R.id.tv_diamond_value)).setText(Utility.formatDecimal(purchase_price, false));
        findViewById(R.id.iv_icon_diamonds).setVisibility(View.VISIBLE);

        findViewById(R.id.btn_exit)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancel();
                    }
                });

        // Touching outside the dialog cancels it, the same as the Exit button.
        setCanceledOnTouchOutside(true);
    }

    public void onBuyNow(int purchase_price) {
        // The version check comes first. Rule sets requiring more than 256 show the update message
        // and close the dialog, with no balance check and no request.
        if(slotRuleSet.getRequiredAndroidVersion() > 256) {
            CrayfishMessageDialog dialog = new CrayfishMessageDialog(fragment.getActivity(), true,
                    ViewUtils.getUpdateAppListener(getOwnerActivity()),
                    "Update Needed!", "This machine will be available soon! Check the Play Store for an update!",
                    "Okay", "View");
            dialog.show();
            cancel();
        } else if (currentUser.bankAccount.points >= purchase_price) {
            loadingIndicator.setVisibility(View.VISIBLE);

            // The purchase request and the asset download run at the same time. The spinner stays
            // visible until one of the callbacks hides it.
            core.slotsManager.purchaseSlotMachine(slotRuleSet.getId(), purchaseCallback);
            // Download the machine assets while the purchase is running
            core.assetManager.downloadMachine(slotRuleSet, null);
        } else {
            // Without enough points the dialog closes first, and the out-of-chips dialog is then
            // given the price as the amount needed.
            cancel();
            ViewUtils.showOutOfChipsDialog(fragment, core, null, 0L, (long) purchase_price);
        }
    }

    RemoteClient.Callback<PurchaseMachinePacket> purchaseCallback = new RemoteClient.Callback<PurchaseMachinePacket>() {
        @Override
        public void onSuccess(PurchaseMachinePacket result) throws RemoteClient.FriendlyException {
            Log.d(TAG, "Successfully purchased slot machine " + result.toString());
            // Returned achievements overwrite cached entries with the same id, so the unlock is
            // recorded locally before the room is joined.
            for (UserAchievement userAchievement : result.userAchievements) {
                currentUser.userAchievements.put(userAchievement.id, userAchievement);
            }
            FragmentActivity activity = fragment.getActivity();
            // The same spinner is handed to joinRoom, so it stays visible while the room loads.
            core.slotsManager.joinRoom(activity, slotRuleSet, null, loadingIndicator, getJoinSlotRoomCallback(slotRuleSet));
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            loadingIndicator.setVisibility(View.GONE);
            Log.d(TAG, "Failed to purchase " + failure.reason);
            Toast.makeText(context, failure.friendlyMessage, Toast.LENGTH_SHORT).show();
            cancel();
        }
    };


    SlotsManager.SlotsCallback getJoinSlotRoomCallback(final SlotRuleSet ruleSet) {
        return new SlotsManager.SlotsCallback() {
            @Override
            public void onSuccess(SlotRoomView result) throws RemoteClient.FriendlyException {
                DebugLog.d(TAG, "Successfully joined slot room " + result.toString());
                // The dialog closes at once. The spinner is hidden 2000 ms later, and only if the
                // fragment is still resumed then.
                cancel();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (fragment.isResumed()) {
                            loadingIndicator.setVisibility(View.GONE);
                        }
                    }
                }, 2000);

                // The slots screen opens only if the fragment is resumed and its activity is a
                // MainActivity; otherwise the joined room is not shown.
                if (fragment.isResumed()) {
                    if (fragment.getActivity() instanceof MainActivity) {
                        ((MainActivity) fragment.getActivity()).showSlots(result, ruleSet);
                    }
                }
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                DebugLog.e(TAG, "Failed to join slot room " + failure.friendlyMessage);
                cancel();

                if (fragment.isResumed()) {
                    loadingIndicator.setVisibility(View.GONE);
                    Toast.makeText(fragment.getActivity(), failure.friendlyMessage, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancel() {
                // A cancelled join only closes the dialog and leaves the spinner untouched.
                cancel();
            }
        };
    }
}
