/*
 * The constructor supplies the payout figures, and the saved-instance bundle carries them across
 * recreation. onCreateView builds the whole view from them: the decor images, the machine logo,
 * the item picture and two text lines. It also plays a reward sound. Closing always goes through
 * onBackPressed, which pops the fragment manager's back stack and then tells the optional
 * ModalListener.
 */
package ata.crayfish.casino.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.core.util.Utility;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.fragments.BaseFragment;
import ata.crayfish.casino.listeners.ModalListener;

import itembox.crayfish.x.R;

/**
 * Full-screen modal shown when the items collected on a slot machine pay out: how many items,
 * which item, and the chips won. Continue and the back key close it the same way.
 */
public class ItemRewardModal extends BaseFragment implements MainActivity.BackPressable {
    /**
     * Bundle keys shared by onSaveInstanceState, which writes the values, and onCreateView, which
     * reads them back.
     */
    private static final String NUM_GIFTS = "num_gifts";
    private static final String GIFT_PAYOUT = "gift_payout";
    private static final String ITEM_NAME = "item_name";
    private static final String ITEM_MODEL = "item_model";
    private static final String MACHINE_ID = "machine_id";

    private int numGifts;
    private long giftPayout;
    private String itemName;
    private String itemModel;
    private int machineId;
    private ModalListener modalListener;

    /**
     * Fragments need a public no-argument constructor to be recreated; here every field keeps its
     * default until onCreateView restores it from the bundle.
     */
    public ItemRewardModal() {
    }

    /**
     * itemModel names the item's picture asset; machineId is the slot machine whose logo heads the
     * modal.
     */
    public ItemRewardModal(int numGifts, long giftPayout, String itemName, String itemModel, int machineId, ModalListener modalListener) {
        this.numGifts = numGifts;
        this.giftPayout = giftPayout;
        this.itemName = itemName;
        this.itemModel = itemModel;
        this.machineId = machineId;
        this.modalListener = modalListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // A recreated modal gets its values back from the saved state; the listener is lost.
        if (savedInstanceState != null && savedInstanceState.containsKey(NUM_GIFTS)) {
            numGifts = savedInstanceState.getInt(NUM_GIFTS);
            giftPayout = savedInstanceState.getLong(GIFT_PAYOUT);
            itemName = savedInstanceState.getString(ITEM_NAME);
            itemModel = savedInstanceState.getString(ITEM_MODEL);
            machineId = savedInstanceState.getInt(MACHINE_ID);
        }

        View v = inflater.inflate(R.layout.dialog_item_reward, container, false);
        RelativeLayout rlBonusWin = (RelativeLayout) v.findViewById(R.id.rl_bonus_win);
        ImageView ivTopDecor = (ImageView) v.findViewById(R.id.iv_top_decor);
        ImageView ivBottomDecor = (ImageView) v.findViewById(R.id.iv_bottom_decor);
        // Large decor drawables can run out of memory while decoding; the modal then shows without
        // them.
        try {
            rlBonusWin.setBackgroundResource(R.drawable.achievement_bg);
            ivTopDecor.setImageResource(R.drawable.achievement_decor);
            ivBottomDecor.setImageResource(R.drawable.achievement_decor_flip);
        } catch (OutOfMemoryError e) {
            // Resource id 0 clears the background and images, so no half-loaded decor stays on
            // screen.
            rlBonusWin.setBackgroundResource(0);
            ivTopDecor.setImageResource(0);
            ivBottomDecor.setImageResource(0);
        }

        ImageView ivSlotHeader = (ImageView) v.findViewById(R.id.iv_slot_header);
        ImageView ivItem = (ImageView) v.findViewById(R.id.iv_item);
        TextView tvItemCount = (TextView) v.findViewById(R.id.tv_item_count);
        TextView tvPayout = (TextView) v.findViewById(R.id.tv_item_payout);

        // The asset path is built from the machine id, for example machine 7 gives
        // "slot_logos/slot_logo_7"; loading_header is passed as the default drawable.
        core.assetManager.setDrawable(ivSlotHeader, "slot_logos/slot_logo_" + machineId, R.drawable.loading_header);
        // A null or empty model skips the asset lookup and shows the generic large gift box
        // directly.
        if (itemModel != null && itemModel.length() > 0) {
            core.assetManager.setDrawable(ivItem, itemModel, R.drawable.gift_box_large);
        } else {
            ivItem.setImageResource(R.drawable.gift_box_large);
        }
        // For example numGifts 5 and itemName "pearl" give "YOU COLLECTED 5 PEARL!"; a null name
        // gives "YOU COLLECTED 5 ITEMS!".
        String name = itemName == null ? "ITEMS" : itemName.toUpperCase();
        tvItemCount.setText("YOU COLLECTED " + numGifts + " " + name + "!");
        tvPayout.setText(Utility.formatDecimal(giftPayout, false) + " CHIPS");

        v.findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Runs each time the view is created, so the sound also plays again after the modal is
        // recreated.
        core.mediaManager.startEventOneShot("RewardCollect");
        return v;
    }

    @Override
    public boolean onBackPressed() {
        // popBackStack only queues the removal, so the listener runs while the modal may still be
        // on screen. The method always returns true.
        fm.popBackStack();
        if (modalListener != null) {
            modalListener.onModalClosed();
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(NUM_GIFTS, numGifts);
        outState.putLong(GIFT_PAYOUT, giftPayout);
        outState.putString(ITEM_NAME, itemName);
        outState.putString(ITEM_MODEL, itemModel);
        outState.putInt(MACHINE_ID, machineId);
    }
}
