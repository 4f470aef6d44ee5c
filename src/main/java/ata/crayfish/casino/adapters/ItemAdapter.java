/*
 * Lists store items for sale, keeping only items whose sortType is between 1 and 5. The
 * constructor filters the incoming list into a new list and keeps its order. addObjects appends
 * new items that pass the same filter, then sorts the whole list by sortType and then sortIndex.
 * Each row shows the item's icon, its upper-cased name and description, and a price in either
 * points or chips.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.models.Item;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import itembox.crayfish.x.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ItemAdapter extends BaseAdapter<Item> implements ListAdapter {
    private static final String TAG = ItemAdapter.class.getCanonicalName();
    /**
     * An item is shown only when its sortType is in the inclusive range 1 to 5. An item with
     * sortType 0 or 6 is left out, both in the constructor and in addObjects.
     */
    private static Predicate<Item> displayedItems = new Predicate<Item>() {
        @Override
        public boolean apply(Item i) {
            return i.sortType >= 1 && i.sortType <= 5;
        }
    };
    private CasinoApplication core;

    public ItemAdapter(Context context, List<Item> objects) {
        // Lists.newArrayList copies the filtered view into a new ArrayList, so addObjects can add
        // to it and the caller's list is not changed.
        super(context, R.layout.cell_item, Lists.newArrayList(Iterables.filter(objects, displayedItems)));

        core = CasinoApplication.sharedApplication;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // On first inflation the child views are looked up once and stored in the tag, so later
        // binds of a recycled row skip findViewById.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = vi.inflate(R.layout.cell_item, parent, false);

            holder = new ViewHolder();
            holder.itemIcon = (ImageView) convertView.findViewById(R.id.iv_item_icon);
            holder.nameLabel = (TextView) convertView.findViewById(R.id.tv_item_name);
            holder.descLabel = (TextView) convertView.findViewById(R.id.tv_item_desc);
            holder.currencyIcon = (ImageView) convertView.findViewById(R.id.iv_currency_icon);
            holder.priceLabel = (TextView) convertView.findViewById(R.id.tv_price);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Item item = getItem(position);

        // The icon asset is looked up under the key "item_" plus the item id, and gift_box_large
        // is passed as the drawable to use in its place.
        core.assetManager.setDrawable(holder.itemIcon, "item_" + item.id, R.drawable.gift_box_large);
        holder.nameLabel.setText(item.name.toUpperCase());
        holder.descLabel.setText(item.description.toUpperCase());
        // A positive pointsCost means the item is priced in points, shown with the diamond icon.
        // Otherwise the chip cost is shown with the chips icon. An item with pointsCost 0 and cost
        // 500 shows chips and 500.
        if (item.pointsCost > 0) {
            holder.currencyIcon.setImageResource(R.drawable.diamond_ic);
            holder.priceLabel.setText(Utility.formatDecimal(item.pointsCost, true, true));
        } else {
            holder.currencyIcon.setImageResource(R.drawable.chips_ic);
            holder.priceLabel.setText(Utility.formatDecimal(item.cost, true, true));
        }

        return convertView;
    }

    @Override
    public void addObjects(List<Item> objectsToAdd) {
        boolean changed = false;
        for (Item i : objectsToAdd) {
            // New items are skipped if the list already contains them or if the display filter
            // rejects them. Sorting and the refresh happen only if at least one item was added.
            if (!objects.contains(i) && displayedItems.apply(i)) {
                objects.add(i);
                changed = true;
            }
        }

        if (changed) {
            Collections.sort(objects, new Comparator<Item>() {
                @Override
                public int compare(Item i1, Item i2) {
                    int st1 = i1.sortType;
                    int st2 = i2.sortType;

                    // Items are ordered by sortType first and then by sortIndex. (2, 7) comes
                    // before (3, 0), and (2, 1) comes before (2, 7).
                    if (st1 < st2) {
                        return -1;
                    } else if (st1 > st2) {
                        return 1;
                    }

                    return Integer.valueOf(i1.sortIndex).compareTo(i2.sortIndex);
                }
            });

            notifyDataSetChanged();
        }
    }

    /**
     * Caches the child views of one cell_item row, and is stored as that row's tag.
     */
    private static class ViewHolder {
        ImageView itemIcon;
        TextView nameLabel;
        TextView descLabel;

        ImageView currencyIcon;
        TextView priceLabel;
    }
}
