/*
 * Binds store items to cells that show the item icon, a currency icon and a price. Items with a
 * positive pointsCost are priced in points with the diamond icon; all others show cost with the
 * chips icon. Each row's tag is set to the item id.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.models.Item;

import itembox.crayfish.x.R;

import java.util.List;

public class PopularItemAdapter extends BaseAdapter<Item> {

    private static final String TAG = PopularItemAdapter.class.getCanonicalName();
    
    private CasinoApplication core = CasinoApplication.sharedApplication;

    public PopularItemAdapter(final Context context, final List<Item> objects) {
        super(context, R.layout.cell_popular_item, objects);
    }

    @Override
    public View getView(final int position, View v, final ViewGroup parent) {
        // The tag holds the item id rather than a view holder, so every bind repeats the
        // findViewById lookups.
        if (v == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = layoutInflater.inflate(R.layout.cell_popular_item, parent, false);
        }
        
        ImageView itemIconImageView = (ImageView) v.findViewById(R.id.iv_item_icon);
        ImageView currencyIconImageView = (ImageView) v.findViewById(R.id.iv_currency_icon);
        TextView priceLabel = (TextView) v.findViewById(R.id.tv_price);
        
        Item i = getItem(position);
        
        // The icon is looked up under "item_" plus the id, so item 12 uses "item_12", and the
        // gift_box drawable is passed along with it.
        core.assetManager.setDrawable(itemIconImageView, "item_" + i.id, R.drawable.gift_box);
        
        // Example: pointsCost 0 and cost 500 show the chips icon with 500 formatted; a pointsCost
        // of 5 would show the diamond icon instead.
        if (i.pointsCost > 0) {
            currencyIconImageView.setImageResource(R.drawable.diamond_ic);
            priceLabel.setText(Utility.formatDecimal(i.pointsCost, true, true));
        } else {
            currencyIconImageView.setImageResource(R.drawable.chips_ic);
            priceLabel.setText(Utility.formatDecimal(i.cost, true, true));
        }
        
        v.setTag(i.id);
        
        return v;
    }

}
