/*
 * Renders leaderboard entries as list rows, using a divider layout for entries whose username is
 * null and a user layout for all others. A user row shows the rank text, a medal icon for ranks 1
 * to 3, the avatar, the name and the formatted value. The current user's row is highlighted, and
 * other rows alternate backgrounds by position. A view holder stored in the tag caches child
 * lookups for user rows only.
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
import ata.crayfish.casino.models.leaderboard.LeaderboardUser;
import ata.crayfish.casino.widgets.UserAvatar;

import itembox.crayfish.x.R;

import java.util.List;

public class LeaderboardUserAdapter extends BaseAdapter<LeaderboardUser> {
    /**
     * Caches the five child views of a user cell so that recycled rows skip the findViewById
     * calls.
     */
    private static class ViewHolder {
        TextView userRankLabel;
        ImageView userRankIcon;
        UserAvatar userAvatar;
        TextView usernameLabel;
        TextView userValueLabel;
    }
    
    private static final String TAG = LeaderboardUserAdapter.class.getCanonicalName();
    
    /**
     * These type ids must stay below the 2 returned by getViewTypeCount, because the list uses
     * them to pick which pool of recycled views to draw from.
     */
    private static final int CELL_USER = 0;
    private static final int CELL_DIVIDER = 1;
    
    private CasinoApplication core = CasinoApplication.sharedApplication;

    public LeaderboardUserAdapter(Context context, List<LeaderboardUser> objects) {
        super(context, R.layout.cell_leaderboard_user, objects);
    }
    
    @Override
    public int getViewTypeCount() {
        return 2;
        
    }
    
    @Override
    public int getItemViewType(int position) {
        // A null username marks a divider entry, and anything else renders as a user row.
        if(getItem(position).username == null) {
            return CELL_DIVIDER;
        } else {
            return CELL_USER;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        
        // The list recycles views by type, so a non-null convertView here always has the layout of
        // this type; a reused divider needs no binding.
        if(getItemViewType(position) == CELL_DIVIDER) {
            if(v == null) {
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = layoutInflater.inflate(R.layout.cell_leaderboard_divider, parent, false);
            }
        } else {
            if(v == null) {
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = layoutInflater.inflate(R.layout.cell_leaderboard_user, parent, false);
                
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.userRankLabel = (TextView) v.findViewById(R.id.tv_user_rank);
                viewHolder.userRankIcon = (ImageView) v.findViewById(R.id.iv_user_rank);
                viewHolder.userAvatar = (UserAvatar) v.findViewById(R.id.ua_avatar);
                viewHolder.usernameLabel = (TextView) v.findViewById(R.id.tv_username);
                viewHolder.userValueLabel = (TextView) v.findViewById(R.id.tv_user_value);
                
                v.setTag(viewHolder);
            }
            
            ViewHolder viewHolder = (ViewHolder) v.getTag();
            LeaderboardUser leaderboardUser = getItem(position);
           
            // Each branch sets the background and all three text colours, because a recycled row
            // may still carry the highlight or colours of another user's row.
            if(leaderboardUser.userId == core.currentUser.userId) {
                v.setBackgroundResource(R.color.leaderboard_title);
                viewHolder.usernameLabel.setTextColor(context.getResources().getColor(R.color.black_overlay));
                viewHolder.userValueLabel.setTextColor(context.getResources().getColor(R.color.black_overlay));
                viewHolder.userRankLabel.setTextColor(context.getResources().getColor(R.color.black_overlay));
            } else {
                viewHolder.usernameLabel.setTextColor(context.getResources().getColor(R.color.white));
                viewHolder.userValueLabel.setTextColor(context.getResources().getColor(R.color.white));
                viewHolder.userRankLabel.setTextColor(context.getResources().getColor(R.color.white));
                if(position % 2 == 0) {
                    v.setBackgroundResource(R.color.clear);
                } else {
                    v.setBackgroundResource(R.color.alternate_cell_bg);
                }
            }
            // A null rank is treated as 0, which shows "N/A"; unboxing a null in the switch would
            // throw. For example, rank 2 shows "2" with the second-place icon, while rank 7 shows
            // "7" and resource 0 clears any medal left on a recycled row.
            Integer rank = leaderboardUser.rank;
            if(rank == null) {
                rank = 0;
            }
            viewHolder.userRankLabel.setText(rank==0 ? "N/A" : String.valueOf(rank));
            switch (rank) {
            
            case 1:
                viewHolder.userRankIcon.setImageResource(R.drawable.leaderboard_1_icon);
                break;
            case 2:
                viewHolder.userRankIcon.setImageResource(R.drawable.leaderboard_2_icon);
                break;
            case 3:
                viewHolder.userRankIcon.setImageResource(R.drawable.leaderboard_3_icon);
                break;
            default:
                viewHolder.userRankIcon.setImageResource(0);
                break;
            }
            viewHolder.userAvatar.setUser(leaderboardUser.userId);
            viewHolder.usernameLabel.setText(leaderboardUser.username);
            // longValue drops any fractional part of the value before it is formatted.
            viewHolder.userValueLabel.setText(Utility.formatDecimal(leaderboardUser.value.longValue(), false));
        }
        return v;
    }

}
