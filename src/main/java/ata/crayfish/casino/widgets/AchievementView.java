/*
 * A profile widget holding a list of reward achievements. Its empty-state text view shows whenever
 * the list's adapter is empty, and appended achievements and the user id are forwarded to that
 * adapter.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.crayfish.casino.adapters.AchievementAdapter;
import ata.crayfish.casino.models.RewardAchievement;

import itembox.crayfish.x.R;

import java.util.ArrayList;
import java.util.List;

public class AchievementView extends RelativeLayout {
    public static String TAG = AchievementView.class.getCanonicalName();

    private ListView achievementList;
    private AchievementAdapter achievementAdapter;
    private TextView emptyView;

    public AchievementView(Context context) {
        this(context, null);
    }

    public AchievementView(Context context, AttributeSet attrs) {
        super (context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so v is this layout itself and the lookups below search its
        // inflated children.
        View v = inflater.inflate(R.layout.widget_achievement_profile, this, true);

        achievementList = (ListView) v.findViewById(R.id.lv_achievement_list);
        emptyView = (TextView) v.findViewById(R.id.tv_no_achievements);
        achievementList.setEmptyView(emptyView);

        // The adapter starts with an empty list, so the empty view shows until addAchievements
        // supplies items.
        achievementAdapter = new AchievementAdapter(getContext(), new ArrayList<RewardAchievement>());
        achievementList.setAdapter(achievementAdapter);
    }

    public void addAchievements(List<RewardAchievement> rewardAchievements) {
        achievementAdapter.addObjects(rewardAchievements);
    }

    /**
     * Forwarded as-is to the adapter; this view keeps no copy of the id.
     */
    public void setUserId(int user_id) {
        achievementAdapter.setUserId(user_id);
    }
}
