/*
 * Shows exactly three slot reward amounts in fixed text views of the inflated layout, filled by
 * setRewards from a list of integers.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.core.util.Utility;

import itembox.crayfish.x.R;

import java.util.List;

/**
 * This displays 3 rewards for slots.
 */
public class SlotMachineRewards extends LinearLayout {

    private static final int NUM_REWARDS = 3;

    TextView[] rewardTextViews;

    public SlotMachineRewards(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root attaches the layout, so the three amount views are found
        // as children.
        inflater.inflate(R.layout.widget_slot_machine_rewards, this);

        rewardTextViews = new TextView[NUM_REWARDS];
        rewardTextViews[0] = (TextView)findViewById(R.id.tv_reward_amount_1);
        rewardTextViews[1] = (TextView)findViewById(R.id.tv_reward_amount_2);
        rewardTextViews[2] = (TextView)findViewById(R.id.tv_reward_amount_3);
    }

    public void setRewards(List<Integer> rewards) {
        for( int i = 0; i < NUM_REWARDS; i++ ) {
            // A null list, or one shorter than three, shows "0" in the remaining slots, and
            // entries beyond the third are ignored; [5, 10] formats the first two and shows 0 in
            // the third.
            if( rewards != null && i < rewards.size() ) {
                rewardTextViews[i].setText(Utility.formatDecimal(rewards.get(i), true, 5, 2));
            } else {
                rewardTextViews[i].setText("0");
            }
        }
    }
}
