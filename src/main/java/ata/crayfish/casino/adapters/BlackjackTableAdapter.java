/*
 * Lists blackjack tables, one per active rule set, showing the minimum bet as the chip label and
 * as text, the minimum and maximum buy-in, and a chip icon looked up by the rule set's id.
 * addObjects overrides the base version, so BaseAdapter's final add also goes through it. As a
 * result, inactive and already-listed rule sets are skipped, and the list is kept in ascending id
 * order.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ata.core.util.Utility;
import ata.crayfish.casino.models.blackjack.BlackjackRuleSet;

import itembox.crayfish.x.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BlackjackTableAdapter extends BaseAdapter<BlackjackRuleSet> {

    private Context context;

    public BlackjackTableAdapter(Context context, List<BlackjackRuleSet> object){

        super(context, R.layout.cell_card_game, object);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        // The poker chip labels are hidden only when a row is inflated, since recycled rows come
        // from this adapter and already have them hidden.
        if(view == null){

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
           view =  inflater.inflate(R.layout.cell_card_game,parent, false);
           view.findViewById(R.id.tv_poker_chip_value_big).setVisibility(View.GONE);
           view.findViewById(R.id.tv_poker_chip_value_small).setVisibility(View.GONE);

        }

        BlackjackRuleSet blackjackRuleSet = getItem(position);

        TextView blackjackChipValue = (TextView)view.findViewById(R.id.tv_blackjack_chip_value);

        // The chip label uses the same text as the minimum bet line, but upper-cased.
        String minBet = "$" + Utility.formatDecimal(blackjackRuleSet.getMinBet(),true,true).toUpperCase();
        blackjackChipValue.setText(minBet);

        TextView minBuyIn = (TextView)view.findViewById(R.id.tv_min_bet);
        minBet = "$" + Utility.formatDecimal(blackjackRuleSet.getMinBet(),true,true);
        minBuyIn.setText(minBet);

       TextView minBet1 = (TextView)view.findViewById(R.id.tv_min_buyin);
        minBet = "$" + Utility.formatDecimal(blackjackRuleSet.getMinBuyIn(),true,true);
        minBet1.setText(minBet);

        TextView maxBuyIn = (TextView)view.findViewById(R.id.tv_max_buyin);
        minBet = "$" + Utility.formatDecimal(blackjackRuleSet.getMaxBuyIn(),true,true);
        maxBuyIn.setText(minBet);

        ImageView icon = (ImageView) view.findViewById(R.id.iv_icon);

        // The drawable is found by name at run time, so id 3 looks up bj_chip3; getIdentifier
        // returns 0 when no such drawable exists.
        String imageName = "bj_chip" + blackjackRuleSet.getId();
        Resources resources = context.getResources();

        final int resourceId = resources.getIdentifier(imageName, "drawable", context.getPackageName());

        icon.setImageResource(resourceId);



        return view;
    }

    public void addObjects(List<BlackjackRuleSet> items) {
        // A null list is ignored, and sorting and notifying happen only when at least one rule set
        // was appended.
        if (items == null) return;

        boolean dirty = false;
        for (BlackjackRuleSet item : items){
            if (!objects.contains(item) && item.isActive()) {
                objects.add(item);
                dirty = true;
            }
        }

        if (dirty) {
            // Re-sorts the whole list by id in ascending order; Collections.sort is stable, so
            // rule sets with equal ids keep their relative order.
            Collections.sort(objects, new Comparator<BlackjackRuleSet>() {
                @Override
                public int compare(BlackjackRuleSet blackjackRuleSet, BlackjackRuleSet blackjackRuleSet2) {
                    if(blackjackRuleSet.getId() < blackjackRuleSet2.getId()){
                        return -1;
                    }
                    else if(blackjackRuleSet.getId() == blackjackRuleSet2.getId()){
                        return 0;
                    }
                    else{
                        return 1;
                    }
                }
            });
            notifyDataSetChanged();
        }
    }
}
