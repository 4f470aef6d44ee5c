/*
 * Builds the help screen for one slot machine. An int id is read from the arguments and used both
 * to look up the rule set and to load the machine's config and reel image. The pay table is sorted
 * by symbol id, and each entry becomes a special-rule cell with text lines, a numeric cell in a
 * two-column grid, or both. Each cell's tile image is cut from a single reel bitmap, using a
 * running offset that pairs the n-th sorted payout with the n-th tile from the top. If no rule set
 * is found or the user is not logged in, only a fallback description is shown and no pay table is
 * built.
 */
package ata.crayfish.casino.fragments;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.core.meta.ModelException;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.interfaces.slots.SlotRuleSet;
import ata.crayfish.casino.models.slots.Payout;
import ata.crayfish.casino.models.slots.SlotMachineConfig;

import itembox.crayfish.x.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONException;

public class HelpFragment extends BaseFragment {
    private static final String TAG = HelpFragment.class.getCanonicalName();

    /**
     * Argument key for the int id. onCreateView passes the value to getSlotRuleSet and also to
     * initPayTables, which uses it as the asset id.
     */
    public static String KEY_SLOT_RULE_SET = "slot_rule_set";

    private ImageView background;
    private ImageView helpHeader;
    private TextView helpDescription;
    private LinearLayout replayBonus;
    private LinearLayout specialRules;
    private TextView payoutDescription;
    private RelativeLayout payoutGrid;
    private Bitmap reel;
    /**
     * Pay table sorted by ascending symbolId, or null when no rule set was found for the id.
     */
    private ArrayList<Payout> payout;

    /**
     * Number of cells already placed in payoutGrid. It is reset at the start of initPayTables and
     * advanced only by addRegularDescription, which uses it to pick the cell's row and column.
     */
    private int numLastPayoutChild = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Bundle arguments = getArguments();
        // Bundle.getInt returns 0 when the key is absent.
        int slot_id = arguments.getInt(KEY_SLOT_RULE_SET);

        SlotRuleSet ruleSet = core.techTree.getSlotRuleSet(slot_id);
        View view = inflater.inflate(R.layout.fragment_help, container, false);

        background = (ImageView) view.findViewById(R.id.iv_background);
        helpHeader = (ImageView) view.findViewById(R.id.iv_header_image);
        helpDescription = (TextView) view.findViewById(R.id.tv_description);
        replayBonus = (LinearLayout) view.findViewById(R.id.ll_replay_description);

        try {
            // Decoding the full-screen background can run out of memory; the screen then goes
            // without a background instead of crashing.
            background.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.default_bg));
        } catch (OutOfMemoryError e) {
            background.setBackgroundResource(0);
        }

        if (ruleSet == null) {
            payout = null;
        } else {
            payout = core.techTree.getSlotPayTableForMachine(ruleSet.getId());
            // The comparator subtracts ids to sort in ascending order. initPayTables accumulates
            // the reel slice offsets in this order.
            Collections.sort(payout, new Comparator<Payout>() {
                @Override
                public int compare(Payout lhs, Payout rhs) {
                    return lhs.symbolId - rhs.symbolId;
                }
            });
        }
        // This early return skips the lookup of specialRules, payoutDescription and payoutGrid, so
        // initPayTables must not run on this path.
        if (payout == null || !core.isLoggedIn()) {
            helpDescription.setText(getResources().getString(R.string.help_header_broken_description));
            return view;
        }
        core.assetManager.setDrawable(helpHeader, "slot_logos/slot_logo_" + ruleSet.getId());
        helpDescription.setText(ruleSet.getPayTableDescription());

        // The replay-bonus section is kept only for rule sets whose bonus can be replayed.
        if (!ruleSet.isBonusReplayable()) {
            replayBonus.setVisibility(View.GONE);
        }
        specialRules = (LinearLayout) view.findViewById(R.id.ll_special_rules);
        payoutDescription = (TextView) view.findViewById(R.id.tv_payout_description);
        payoutGrid = (RelativeLayout) view.findViewById(R.id.rl_payout_grid);

        // The pay tables use the argument id, not ruleSet.getId().
        initPayTables(slot_id);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Notification swipe is disabled while this screen is in front and re-enabled in onPause,
        // so the two calls stay paired.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).enableNotificationSwipe(false);
        }
    }

    @Override
    public void onPause() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).enableNotificationSwipe(true);
        }
        super.onPause();
    }

    /**
     * Loads the machine config and reel image for slot_id, then builds one or two cells for each
     * payout entry. It needs payout to be non-null and the payout views to be found first.
     */
    private void initPayTables(int slot_id) {
        SlotMachineConfig slotMachine;
        try {
            slotMachine = core.assetManager.getAssetModel(
                    String.format(Locale.US, "slot_machine_%d", slot_id),
                    slot_id,
                    SlotMachineConfig.class
            );
        } catch (IOException | JSONException | ModelException e) {
            // Any load or parse failure becomes an unchecked exception that propagates out of
            // onCreateView.
            throw new RuntimeException(
                    "Unable to load slot machine config for " + slot_id
            );
        }

        payoutDescription.setText(getResources().getString(R.string.help_rule_description));

        Drawable reelDrawable = core.assetManager.getAssetDrawable(
                String.format(Locale.US, "slots_tiles_%d.png", slot_id),
                slot_id
        );

        // With no reel image, reel stays unset and cells are built without tile images.
        if (reelDrawable != null) {
            reel = drawableToBitmap(reelDrawable);
        }

        // Tiles are stacked vertically in the reel image; long tiles are three squares tall
        int y = 0;
        numLastPayoutChild = 0;
        for (Payout item : payout) {
            Bitmap tile = null;
            if (reel != null) {
                // Tiles are as tall as the reel is wide. For example, with a reel 100 px wide and
                // sorted symbols 1 (normal), 2 (long) and 3 (normal), the slices are y 0–100,
                // 100–400 and 400–500. Bitmap.createBitmap throws if a slice runs past the reel's
                // height.
                int tileHeight = reel.getWidth();
                if (slotMachine.getLongTiles().contains(item.symbolId)) {
                    tileHeight *= 3;
                }
                tile = Bitmap.createBitmap(reel, 0, y, reel.getWidth(), tileHeight);
                y += tileHeight;
            }
            // An entry that has a symbolDescription but no payout_05Description gets both a
            // special cell and a regular cell.
            if (item.symbolDescription != null) {
                addSpecialDescription(item, tile);
            }
            if (item.payout_05Description == null) {
                addRegularDescription(item, tile);
            }
        }
    }

    /**
     * Inflates one special-rule cell and appends it to specialRules. Each payout text line is
     * filled and made visible only when its description is non-null; the other lines keep the
     * visibility set in the layout.
     */
    private void addSpecialDescription(Payout info, Bitmap tile) {
        //Add special description
        View specialRule = View.inflate(
                getActivity().getApplicationContext(),
                R.layout.cell_special_rule,
                null
        );
        ImageView ivTile = (ImageView) specialRule.findViewById(R.id.iv_tile);
        TextView tvTileDescription = (TextView) specialRule.findViewById(R.id.tv_tile_description);

        TextView tvPayout_05 = (TextView) specialRule.findViewById(R.id.tv_payout_05_description);
        TextView tvPayout_04 = (TextView) specialRule.findViewById(R.id.tv_payout_04_description);
        TextView tvPayout_03 = (TextView) specialRule.findViewById(R.id.tv_payout_03_description);
        TextView tvPayout_02 = (TextView) specialRule.findViewById(R.id.tv_payout_02_description);
        TextView tvPayout_01 = (TextView) specialRule.findViewById(R.id.tv_payout_01_description);

        if (tile != null) {
            ivTile.setImageDrawable(new BitmapDrawable(getResources(), tile));
        }
        tvTileDescription.setText(info.symbolDescription);
        if (info.payout_05Description != null) {
            tvPayout_05.setText(info.payout_05Description);
            tvPayout_05.setVisibility(View.VISIBLE);
        }
        if (info.payout_04Description != null) {
            tvPayout_04.setText(info.payout_04Description);
            tvPayout_04.setVisibility(View.VISIBLE);
        }
        if (info.payout_03Description != null) {
            tvPayout_03.setText(info.payout_03Description);
            tvPayout_03.setVisibility(View.VISIBLE);
        }
        if (info.payout_02Description != null) {
            tvPayout_02.setText(info.payout_02Description);
            tvPayout_02.setVisibility(View.VISIBLE);
        }
        if (info.payout_01Description != null) {
            tvPayout_01.setText(info.payout_01Description);
            tvPayout_01.setVisibility(View.VISIBLE);
        }

        specialRules.addView(specialRule);
    }

    private void addRegularDescription(Payout info, Bitmap tile) {
        // Entries whose payouts sum to zero or less get no cell and do not advance
        // numLastPayoutChild, so the grid has no gaps.
        if (info.payout_01 + info.payout_02 + info.payout_03 + info.payout_04 + info.payout_05 <= 0) return;

        View regularRule = View.inflate(
                getActivity().getApplicationContext(),
                R.layout.cell_regular_rules,
                null
        );

        RelativeLayout container = (RelativeLayout) regularRule.findViewById(R.id.rl_rule_container);

        ImageView ivTile = (ImageView) regularRule.findViewById(R.id.iv_tile);
        TextView tvPayout_05 = (TextView) regularRule.findViewById(R.id.tv_payout_05);
        TextView tvPayout_04 = (TextView) regularRule.findViewById(R.id.tv_payout_04);
        TextView tvPayout_03 = (TextView) regularRule.findViewById(R.id.tv_payout_03);
        TextView tvPayout_02 = (TextView) regularRule.findViewById(R.id.tv_payout_02);
        TextView tvPayout_01 = (TextView) regularRule.findViewById(R.id.tv_payout_01);

        // Lay the cells out in a two-column grid
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
        // Cell size comes from the container's fixed layout width and height. For example, the
        // fourth cell (count 3) goes to row 1 with topMargin = height, and to the right column
        // because 3 is odd, with leftMargin = width.
        int vert = numLastPayoutChild / 2;
        int height = params.height;
        params.topMargin = vert * height;
        params.leftMargin = numLastPayoutChild % 2 == 0 ? 0 : params.width;

        container.setLayoutParams(params);

        if (tile != null) {
            ivTile.setImageDrawable(new BitmapDrawable(getResources(), tile));
        }

        // Only non-zero payouts are shown, each labelled with its match count, such as "5: 200".
        if (info.payout_05 != 0) {
            tvPayout_05.setText("5: " + String.valueOf(info.payout_05));
            tvPayout_05.setVisibility(View.VISIBLE);
        }
        if (info.payout_04 != 0) {
            tvPayout_04.setText("4: " + String.valueOf(info.payout_04));
            tvPayout_04.setVisibility(View.VISIBLE);
        }
        if (info.payout_03 != 0) {
            tvPayout_03.setText("3: " + String.valueOf(info.payout_03));
            tvPayout_03.setVisibility(View.VISIBLE);
        }
        if (info.payout_02 != 0) {
            tvPayout_02.setText("2: " + String.valueOf(info.payout_02));
            tvPayout_02.setVisibility(View.VISIBLE);
        }
        if (info.payout_01 != 0) {
            tvPayout_01.setText("1: " + String.valueOf(info.payout_01));
            tvPayout_01.setVisibility(View.VISIBLE);
        }
        payoutGrid.addView(regularRule);

        // The counter is advanced after the cell is added, so the next cell takes the next grid
        // slot.
        numLastPayoutChild++;
    }

    /**
     * Returns the backing bitmap of a BitmapDrawable directly. Any other drawable is drawn onto a
     * new ARGB_8888 bitmap at its intrinsic size; Bitmap.createBitmap throws if that width or
     * height is not positive.
     */
    private Bitmap drawableToBitmap (Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }
}
