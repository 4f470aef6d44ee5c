/*
 * Feeds a list view with leaderboard previews followed by category names, using three row types:
 * weekly leaderboards (those with a slotMachineId), overall leaderboards and categories. Positions
 * below leaderboards.size() map to leaderboards and the rest map to categories, and getItem,
 * getItemViewType and getView all rely on that split. ListAdapter is implemented directly, and
 * observers are managed through a DataSetObservable that addLeaderboards and addCategories fire
 * only when they add a new entry. Category rows show a reward looked up in rewardMap.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import ata.common.widget.CustomFontTextView;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.models.leaderboard.LeaderboardPreview;
import ata.crayfish.casino.models.leaderboard.LeaderboardUser;
import ata.crayfish.casino.utility.ActivityUtils;
import ata.crayfish.casino.widgets.UserAvatar;

import itembox.crayfish.x.R;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class LeaderboardPreviewAdapter implements ListAdapter {

    /**
     * These values are the row types returned by getItemViewType. They must stay within 0 to
     * getViewTypeCount() - 1.
     */
    public static final int LEADERBOARD_CELL = 0;
    public static final int CATEGORY_CELL = 1;
    public static final int WEEKLY_CELL = 2;

    private static final String TAG = LeaderboardPreviewAdapter.class.getCanonicalName();

    private CasinoApplication core;

    /**
     * Maps an upper-cased category name to its reward. Callers fill it, and getViewCategory looks
     * it up with the upper-cased name.
     */
    public HashMap<String, Integer> rewardMap = new HashMap<String, Integer>();

    private List<LeaderboardPreview> leaderboards;
    private List<String> categories;
    /**
     * Observers registered by the list are stored here. Only notifyChanged is ever fired, from the
     * two add methods.
     */
    private final DataSetObservable dataSetObservable = new DataSetObservable();

    private final Context context;

    public LeaderboardPreviewAdapter(Context context, List<LeaderboardPreview> leaderboards, List<String> categories)
    {
        this.context = context;

        // The lists are kept by reference and the add methods append to them, so they must be
        // mutable and are shared with the caller.
        this.leaderboards = leaderboards;
        this.categories = categories;

        core = CasinoApplication.sharedApplication;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        dataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        dataSetObservable.unregisterObserver(observer);
    }

    @Override
    public int getCount() {
        return leaderboards.size() + categories.size();
    }

    @Override
    public Object getItem(int position) {
        // With 3 leaderboards and 2 categories, position 2 returns leaderboards.get(2) and
        // position 4 returns categories.get(1).
        if (leaderboards.size() > position) {
            return leaderboards.get(position);
        }
        return categories.get(position - leaderboards.size());
    }

    @Override
    public long getItemId(int position) {
        // The ids are positions, which change when leaderboards are added before categories, so
        // hasStableIds reports false.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // There are three view types, one per cell constant, so the list only hands back a
        // recycled row of the same type. Weekly and overall rows must not share recycled views,
        // because their layouts and holder fields differ.
        return 3;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return leaderboards.size() + categories.size() == 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < leaderboards.size()) {
            // weekly and overall leaderboards use different layouts
            return leaderboards.get(position).slotMachineId != null ? WEEKLY_CELL : LEADERBOARD_CELL;
        } else {
            return CATEGORY_CELL;
        }

    }

    public void addLeaderboards(Collection<LeaderboardPreview> leaderboards) {
        boolean changed = false;

        for (LeaderboardPreview lb : leaderboards) {
            // Entries already present, based on contains, are skipped. Observers are notified once
            // and only if at least one entry was added.
            if (!this.leaderboards.contains(lb)) {
                this.leaderboards.add(lb);
                changed = true;
            }
        }

        if (changed) {
            dataSetObservable.notifyChanged();
        }
    }

    /**
     * Category names are compared exactly here, while rewardMap lookups upper-case them.
     */
    public void addCategories(Collection<String> categories) {
        boolean changed = false;

        for (String sl : categories) {
            if (!this.categories.contains(sl)) {
                this.categories.add(sl);
                changed = true;
            }
        }

        if (changed) {
            dataSetObservable.notifyChanged();
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Both leaderboard types go through getViewLeaderboard, which picks the layout from
        // slotMachineId.
        if (getItemViewType(position) != CATEGORY_CELL) {
            return getViewLeaderboard(position, convertView, parent);
        } else {
            return getViewCategory(position, convertView, parent);
        }
    }

    public View getViewLeaderboard(int position, View convertView, ViewGroup parent)
    {
        LeaderboardPreview item = (LeaderboardPreview)getItem(position);
        LeaderboardViewHolder holder;

        View v = convertView;
        // Which holder fields are filled depends on the layout. Weekly rows get the slot, banner
        // and reward views, while overall rows get only title. Rank, avatars and badges are filled
        // for both.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new LeaderboardViewHolder();

            if (item.slotMachineId != null) { // Leaderboard for a category is WEEKLY

                v = vi.inflate(R.layout.cell_leaderboard_preview_weekly, parent, false);

                holder.slotBackground = (ImageView)v.findViewById(R.id.iv_slot_background);
                holder.slotLogo = (ImageView)v.findViewById(R.id.iv_slot_logo);
                holder.tournamentBanner = (ImageView)v.findViewById(R.id.iv_tournament_banner);

                holder.rewards[0] = (CustomFontTextView) v.findViewById(R.id.tv_reward_1);
                holder.rewards[1] = (CustomFontTextView) v.findViewById(R.id.tv_reward_2);
                holder.rewards[2] = (CustomFontTextView) v.findViewById(R.id.tv_reward_3);

                holder.rewardViews[0] = v.findViewById(R.id.rl_reward_1);
                holder.rewardViews[1] = v.findViewById(R.id.rl_reward_2);
                holder.rewardViews[2] = v.findViewById(R.id.rl_reward_3);

            } else { // Leaderboard is OVERALL
                v = vi.inflate(R.layout.cell_leaderboard_preview, parent, false);

                holder.title = (TextView)v.findViewById(R.id.tv_title);
            }

            holder.rank = (TextView)v.findViewById(R.id.tv_user_rank);
            holder.rankLabel = (TextView)v.findViewById(R.id.tv_user_rank_label);

            holder.currentUser = (UserAvatar)v.findViewById(R.id.ua_current_user);

            holder.users[0] = (UserAvatar)v.findViewById(R.id.ua_user_1);
            holder.users[1] = (UserAvatar)v.findViewById(R.id.ua_user_2);
            holder.users[2] = (UserAvatar)v.findViewById(R.id.ua_user_3);

            holder.badges[0] = (ImageView)v.findViewById(R.id.iv_badge_1);
            holder.badges[1] = (ImageView)v.findViewById(R.id.iv_badge_2);
            holder.badges[2] = (ImageView)v.findViewById(R.id.iv_badge_3);

            v.setTag(holder);
        } else {
            holder = (LeaderboardViewHolder)v.getTag();
        }

        // The title is null in weekly rows, so only overall rows show an upper-cased title.
        if (holder.title != null) {
            holder.title.setText(item.title.toUpperCase());
        }

        // RANK
        if (item.userRank == null || item.userRank == 0) {
            holder.rank.setText("N/A");
        } else {
            holder.rank.setText(String.valueOf(item.userRank));
        }

        // PROFILE IMAGES

        holder.currentUser.setUser(core.currentUser.userId);

        int userSize = item.leaderboardUsers.size();

        // There are always three avatar slots. A slot past the end of leaderboardUsers is made
        // INVISIBLE rather than GONE, so the slots keep their positions. With two users, slot 3 is
        // hidden.
        for (int i = 0; i < 3; i++) {
            if (i < userSize) {
                LeaderboardUser lbUser = item.leaderboardUsers.get(i);
                holder.users[i].setVisibility(View.VISIBLE);
                holder.badges[i].setVisibility(View.VISIBLE);
                holder.users[i].setUser(lbUser.userId);
            } else {
                holder.users[i].setVisibility(View.INVISIBLE);
                holder.badges[i].setVisibility(View.INVISIBLE);
            }
        }

        if (item.slotMachineId != null) {
            holder.slotBackground.setVisibility(View.VISIBLE);
            core.assetManager.setDrawable(holder.slotBackground, "slot_logos/slot_logo_bg_" + item.slotMachineId, R.drawable.bg_loading);

            // A weekly leaderboard that has a category shows the slot logo. One without a category
            // shows the tournament banner instead.
            if (item.leaderboardCategory != null) {
                holder.slotLogo.setVisibility(View.VISIBLE);
                core.assetManager.setDrawable(holder.slotLogo, "slot_logos/slot_logo_" + item.slotMachineId);
                holder.tournamentBanner.setVisibility(View.GONE);
            } else {
                holder.slotLogo.setVisibility(View.GONE);
                holder.tournamentBanner.setVisibility(View.VISIBLE);
            }
        } else {
            // These views are null in overall rows, so they are hidden only where they exist.
            if (holder.slotLogo != null) {
                holder.slotLogo.setVisibility(View.GONE);
            }
            if (holder.slotBackground != null) {
                holder.slotBackground.setVisibility(View.GONE);
            }
            if (holder.tournamentBanner != null) {
                holder.tournamentBanner.setVisibility(View.GONE);
            }
        }

        if (item.slotMachineId != null) {
            // Up to three rewards are shown, one per slot. Slots with no reward and every slot
            // when rewardMap-style rewards are null are set to GONE, so the row collapses around
            // them.
            if (item.leaderboardRewards != null) {
                for (int i = 0; i < 3; i++) {
                    if (i < item.leaderboardRewards.size()) {
                        holder.rewards[i].setText(Utility.formatDecimal(item.leaderboardRewards.get(i), true, 5, 2));
                        holder.rewards[i].setVisibility(View.VISIBLE);
                        holder.rewardViews[i].setVisibility(View.VISIBLE);
                    } else {
                        holder.rewards[i].setVisibility(View.GONE);
                        holder.rewardViews[i].setVisibility(View.GONE);
                    }
                }
            } else {
                for (int i = 0; i < 3; i++) {
                    holder.rewards[i].setVisibility(View.GONE);
                    holder.rewardViews[i].setVisibility(View.GONE);
                }
            }
        }

        return v;
    }

    public View getViewCategory(int position, View convertView, ViewGroup parent) {
        String sl = (String)getItem(position);
        CategoryViewHolder holder;

        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.cell_leaderboard_category, parent, false);
            holder = new CategoryViewHolder();

            holder.title = (CustomFontTextView) v.findViewById(R.id.tv_title);

            holder.description = (CustomFontTextView) v.findViewById(R.id.tv_description);

            holder.rewardText = (CustomFontTextView) v.findViewById(R.id.tv_reward);
            holder.rewardContainer = v.findViewById(R.id.rl_reward_container);

            v.setTag(holder);
        } else {
            holder = (CategoryViewHolder)v.getTag();
        }

        holder.title.setText(sl.toUpperCase());

        // With no reward, or a reward of 0 or less, the reward container is hidden and the
        // description stays fully opaque. With a positive reward, the description is drawn at half
        // alpha.
        Integer reward = rewardMap.get(sl.toUpperCase());
        if (reward != null && reward > 0) {
            holder.rewardContainer.setVisibility(View.VISIBLE);

            holder.rewardText.setText(Utility.formatDecimal(reward, true, 7, 2));

            ActivityUtils.setAssetAlpha(holder.description, 0.5f);
        } else {
            holder.rewardContainer.setVisibility(View.GONE);
            ActivityUtils.setAssetAlpha(holder.description, 1.0f);
        }

        return v;
    }

    /**
     * Holds one leaderboard row's views. The three-element arrays match the three avatar, badge
     * and reward slots filled in getViewLeaderboard.
     */
    private static class LeaderboardViewHolder {
        TextView title;
        ImageView slotBackground;
        ImageView slotLogo;
        ImageView tournamentBanner;

        TextView rank;
        TextView rankLabel;

        UserAvatar currentUser;
        UserAvatar[] users = new UserAvatar[3];
        ImageView[] badges = new ImageView[3];

        // Weekly Only
        View[] rewardViews = new View[3];
        CustomFontTextView[] rewards = new CustomFontTextView[3];

    }

    /**
     * Holds one category row's views. The description is only changed in alpha and is never given
     * text here.
     */
    private static class CategoryViewHolder {

        CustomFontTextView title;
        CustomFontTextView description;

        View rewardContainer;
        CustomFontTextView rewardText;
    }
}
