/*
 * Renders one reward achievement per list row, either for the signed-in player or for another
 * player, and lets the signed-in player collect pending level rewards. getView recycles rows
 * through a view holder and passes each one to fillView. fillView derives the shown level, badge
 * tier, progress fraction and button state from the achievement and from the userId set by
 * setUserId. Tapping collect puts the row into a loading state and sends the request to the
 * achievement manager. The callback restores the row and reloads the adapter's list from the tech
 * tree; on success it slides the row out, rebinds it with the updated achievement and slides it
 * back in.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.crayfish.casino.models.AchievementPacket;
import ata.crayfish.casino.models.RewardAchievement;
import ata.crayfish.casino.widgets.CustomProgressBar;

import itembox.crayfish.x.R;

import java.util.List;

public class AchievementAdapter extends BaseAdapter<RewardAchievement> {

    private static final String TAG = AchievementAdapter.class.getSimpleName();

    /**
     * Six badges, indexed by scaleLevel's result, which stays within 0 to 5 as long as the level
     * passed in is no greater than maxLevel.
     */
    private static final int[] BADGE_ICONS = {R.drawable.achievement_default_1,
                                               R.drawable.achievement_default_2,
                                               R.drawable.achievement_default_3,
                                               R.drawable.achievement_default_4,
                                               R.drawable.achievement_default_5,
                                               R.drawable.achievement_default_6};

    /**
     * Indexed the same way as BADGE_ICONS; the asset name built in fillView uses the index plus
     * one.
     */
    private static final int[] SMALL_BADGE_ICONS = {R.drawable.achievement_sm_1,
                                                    R.drawable.achievement_sm_2,
                                                    R.drawable.achievement_sm_3,
                                                    R.drawable.achievement_sm_4,
                                                    R.drawable.achievement_sm_5,
                                                    R.drawable.achievement_sm_6};

    /**
     * Number of badge tiers above zero that scaleLevel spreads an achievement's levels over.
     */
    private static final int MAX_SCALED_LEVEL = 5;

    /**
     * Compared with the current user's id in fillView to decide whether these are the viewer's own
     * achievements; it is 0 until setUserId is called, so call setUserId before the list is shown.
     */
    private int userId;

    public AchievementAdapter(Context context, List<RewardAchievement> objects) {
        super(context, R.layout.cell_achievement, objects);
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        final AchievementViewHolder holder;
        // A fresh view gets a new holder stored in its tag. A recycled view brings back the holder
        // made for it, whose boundAchievementId still names the last achievement it showed until
        // fillView overwrites it.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.cell_achievement, parent, false);
            holder = new AchievementViewHolder(convertView);
            convertView.setTag(holder);
        }

        else {
            holder = (AchievementViewHolder) convertView.getTag();
        }

        final RewardAchievement rewardAchievement = getItem(position);

        fillView(holder, convertView, rewardAchievement);

        return convertView;
    }

    /**
     * Binds a row from scratch, setting every visibility, text and listener on each call so that a
     * recycled row keeps no state from the achievement it showed before. The collect callback
     * calls it again once the slide-out animation ends.
     */
    public void fillView(final AchievementViewHolder holder, final View view, final RewardAchievement rewardAchievement){
        final boolean ownAchievements = userId == core.currentUser.getUserId();
        // A reward is pending when the player has reached a level whose reward has not been
        // collected yet; only the viewer's own achievements can have one.
        final boolean hasPendingReward = ownAchievements && rewardAchievement.collectedLevel < rewardAchievement.level;
        // True when levelRequirements holds no entry for the level after the collected one.
        final boolean hasNextReward = rewardAchievement.levelRequirements.get(rewardAchievement.collectedLevel + 1) == null;
        // The reward row shows for the viewer's own achievements that either have a requirement
        // for the next level or have a reward waiting.
        final boolean hasNextLevel = ownAchievements && (!hasNextReward || hasPendingReward);
        // Own achievements show the next level to collect, while others show their reached level
        // (at least 1); both are capped at maxLevel. Example: collectedLevel 2 of maxLevel 5 shows
        // level 3, and collectedLevel 5 still shows 5.
        final int displayLevel = Math.min(rewardAchievement.maxLevel, ownAchievements ? rewardAchievement.collectedLevel + 1 : Math.max(rewardAchievement.level, 1));
        final int collectedLevel = Math.min(rewardAchievement.maxLevel, ownAchievements ? rewardAchievement.collectedLevel : rewardAchievement.level);
        // Both tiers index the badge tables, and capping the levels at maxLevel above keeps them
        // within 0 to 5.
        final int availableReward = scaleLevel(displayLevel, rewardAchievement.maxLevel);
        final int collectedReward = scaleLevel(collectedLevel, rewardAchievement.maxLevel);
        final int badgeVisibility = hasNextLevel ? View.VISIBLE : View.GONE;
        final int rewardVisibility = hasNextLevel ? View.VISIBLE : View.GONE;

        holder.achievementLoader.setVisibility(View.GONE);
        holder.collectButton.setVisibility(rewardVisibility);
        holder.collectLabel.setVisibility(rewardVisibility);
        holder.reward.setVisibility(rewardVisibility);
        holder.rewardIcon.setVisibility(rewardVisibility);
        holder.progressLabel.setVisibility(rewardVisibility);
        holder.achievementProgress.setVisibility(rewardVisibility);
        holder.smallBadge.setVisibility(badgeVisibility);

        // Records which achievement this holder now shows, so the collect callback can tell
        // whether the row was recycled for another achievement while the request was running.
        holder.boundAchievementId = rewardAchievement.id;
        holder.name.setText(rewardAchievement.name);
        holder.caption.setText(rewardAchievement.levelDescriptions.get(displayLevel));

        // The badge follows collectedLevel (the reached level for other players), while the
        // caption, progress and reward follow displayLevel. levelClientData must have an entry for
        // collectedLevel.
        String iconImageName = rewardAchievement.levelClientData.get(collectedLevel).imageName;

        if (iconImageName != null) {

            iconImageName = "achievement_" + iconImageName;

            // The downloaded image is named from the achievement's client data, and the bundled
            // badge for the collected tier is passed along with it.
            core.assetManager.setDrawable(holder.badge, iconImageName, BADGE_ICONS[collectedReward]);

        }

        else {

            holder.badge.setImageResource(BADGE_ICONS[collectedReward]);

        }

        // requiredAmount is unboxed below, so levelRequirements must have an entry for
        // displayLevel.
        final Long requiredAmount      = rewardAchievement.levelRequirements.get(displayLevel);
        float      completedMinAmount  = Math.min(rewardAchievement.progress, requiredAmount);
        float      completedPercentage = rewardAchievement.progress;
        float      progressRange       = requiredAmount;

        // VIP progress is measured from the previous level's requirement
        if(rewardAchievement.name.equals("VIP Level")){
            // Example: previous requirement 100, requirement 300 and progress 150 give (150 - 100)
            // / (300 - 100) = 0.25 instead of 0.5. When the level below has no requirement, the
            // plain ratio is kept.
            final Long nextRequiredAmount = rewardAchievement.levelRequirements.get(displayLevel - 1);

            if(nextRequiredAmount != null){
                completedPercentage -= nextRequiredAmount;
                progressRange       -= nextRequiredAmount;
            }
        }

        // The completed fraction is capped at 1. Any positive value below 0.05 is raised to 0.05,
        // while zero or negative values stay as they are. Example: progress 1 of 100 gives 0.01,
        // which is shown as 0.05; progress 30 of 100 gives 0.3.
        completedPercentage /= progressRange;
        completedPercentage  = Math.min(1, completedPercentage);
        completedPercentage  = completedPercentage > 0 ? Math.max(0.05f, completedPercentage) : completedPercentage;

        // Copied into a final local because the anonymous Runnable below can only capture final
        // variables.
        final float finalPercentage = completedPercentage;

        // The progress bar update is posted to the view, so it runs on the UI thread after the
        // current binding pass returns rather than inside it.
        view.post(new Runnable() {
            @Override
            public void run() {

                holder.achievementProgress.setProgress(finalPercentage, false);
                // Completed-progress images are numbered from 1, so tier 0 uses the first image.
                holder.achievementProgress.setMainProgressImage("achievement_progress_completed_" + Math.max(availableReward, 1));
                holder.achievementProgress.setIncompleteProgressImage("achievement_progress_incomplete");
            }
        });

        // The numerator is capped at the requirement, so progress past the goal reads 100/100
        // rather than 150/100.
        holder.progressLabel.setText(Utility.formatDecimal(completedMinAmount, true, 2) + "/" + Utility.formatDecimal(requiredAmount, true, 2));

        // Only a pending reward makes the button clickable; otherwise the button stays visible but
        // disabled, with the REWARD label.
        holder.collectButton.setEnabled(hasPendingReward);
        holder.collectButton.setBackgroundResource(R.drawable.button_achievement_reward);
        holder.collectLabel.setText(hasPendingReward ? "COLLECT" : "REWARD");

        // The listener is replaced on every bind because the holder and its button are reused
        // across rows.
        holder.collectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Puts the row into its loading state; both outcomes of CollectRewardCallback undo
                // these four visibility changes.
                holder.achievementLoader.setVisibility(View.VISIBLE);
                holder.collectLabel.setVisibility(View.GONE);
                holder.reward.setVisibility(View.GONE);
                holder.rewardIcon.setVisibility(View.GONE);
                core.achievementManager.collectReward(rewardAchievement.id, new CollectRewardCallback(view, holder, rewardAchievement.id));
            }
        });

        // The reward amount shown is the one for displayLevel, which for own achievements is the
        // next level to collect.
        final Integer rewardPoints = rewardAchievement.levelRewards.get(displayLevel);

        holder.reward.setText(Utility.formatDecimal(rewardPoints, false));

        // Small badge assets are numbered 1 to 6, while the tier index runs from 0 to 5.
        final String smallBadgeImageName = "achievement_sm_" + (availableReward + 1);

        core.assetManager.setDrawable(holder.smallBadge, smallBadgeImageName, SMALL_BADGE_ICONS[availableReward]);

        // When the reward row is hidden, the name gets 10 dp of top padding converted to pixels:
        // at density 2.0 that is 20.5, truncated to 20 px. When the row is shown, the padding is
        // reset to 0, which matters for recycled rows.
        final int noRewardSize = 10;
        final int nameMargin   = hasNextLevel ? 0 : (int) (noRewardSize * getContext().getResources().getDisplayMetrics().density + 0.5f);

        holder.name.setPadding(0, nameMargin, 0, 0);
    }

    /**
     * Splits maxLevel into at most five tiers of ceil(maxLevel / 5) levels each and returns the
     * tier that level falls in. Example: maxLevel 12 gives a tier size of 3, so level 7 maps to 2
     * and level 12 to 4; maxLevel 10 gives a size of 2, so level 10 maps to 5. maxLevel must be
     * positive, or the divisor is zero.
     */
    private static int scaleLevel(int level, int maxLevel) {

        return level / (maxLevel / MAX_SCALED_LEVEL + ( maxLevel % MAX_SCALED_LEVEL != 0 ? 1 : 0));
    }

   /**
    * Per-request callback that captures the row view, its holder and the id of the achievement
    * being collected, because the holder may be rebound to another achievement before the reply
    * arrives.
    */
   private class CollectRewardCallback implements RemoteClient.Callback<AchievementPacket> {

        private View                    view;
        private int                     achievementID;
        private AchievementViewHolder   holder;

        public CollectRewardCallback(View view, AchievementViewHolder holder, int achievementID) {

            this.view          = view;
            this.achievementID = achievementID;
            this.holder        = holder;
        }

        @Override
        public void onSuccess(AchievementPacket result) throws RemoteClient.FriendlyException {

            // Restores the visibilities hidden by the click handler first, whether or not the
            // achievement is found again.
            DebugLog.d(TAG, "Successfully collected reward: " + result.toString());

            holder.achievementLoader.setVisibility(View.GONE);
            holder.collectLabel.setVisibility(View.VISIBLE);
            holder.reward.setVisibility(View.VISIBLE);
            holder.rewardIcon.setVisibility(View.VISIBLE);

            // Get new list of achievements and check if we should animate
            objects = core.techTree.getRewardAchievements();

            // Looks up the refreshed copy of the collected achievement by id in the reloaded list;
            // if it is absent, the row is left as it is and no animation runs.
            RewardAchievement updatedAchievement = null;

            for (RewardAchievement rewardAchievement : objects) {

               if (achievementID == rewardAchievement.id) {

                   updatedAchievement = rewardAchievement;
                   break;
               }
            }

            // The sound plays on every successful collect, before the animation starts.
            core.mediaManager.startEventOneShot("FreebieCollect");

            if (updatedAchievement != null) {

                final View                    cellView           = view;
                final RewardAchievement       finalAchievement   = updatedAchievement;
                final Animation               slideOutAnimation  = AnimationUtils.loadAnimation(view.getContext(), R.anim.slide_out_left);

                if (slideOutAnimation != null) {

                    slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            // The row is rebound only while its holder still shows the collected
                            // achievement; if the list recycled it for another row in the
                            // meantime, only the slide-in runs.
                            if (holder.boundAchievementId == achievementID) {
                                fillView(holder, view, finalAchievement);
                            }

                            final Animation slideInAnimation = AnimationUtils.loadAnimation(view.getContext(), R.anim.slide_in_right);

                            cellView.startAnimation(slideInAnimation);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    // The slide-out runs first, and rebinding waits for it to end, so the new
                    // state appears as the row slides back in.
                    view.startAnimation(slideOutAnimation);
                }
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {

            // On failure the loading state is undone and the server's friendly message is shown as
            // a long toast; the row is not rebound, so the collect button stays as it was.
            DebugLog.e(TAG, "Failed to collect reward: " + failure.friendlyMessage);

            holder.achievementLoader.setVisibility(View.GONE);
            holder.collectLabel.setVisibility(View.VISIBLE);
            holder.reward.setVisibility(View.VISIBLE);
            holder.rewardIcon.setVisibility(View.VISIBLE);

            Toast.makeText(context, failure.friendlyMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Holds the looked-up child views of one row so that each bind skips findViewById;
     * boundAchievementId is its only mutable field, and fillView sets it.
     */
    private static class AchievementViewHolder {

        final TextView              name;
        final TextView              caption;
        final TextView              reward;
        final CustomProgressBar     achievementProgress;
        final ImageButton           collectButton;
        final TextView              collectLabel;
        final TextView              progressLabel;
        final ImageView             badge;
        final ImageView             smallBadge;
        final ProgressBar           achievementLoader;
        final ImageView             rewardIcon;
        int                         boundAchievementId;

        public AchievementViewHolder(View view) {

            name                =  (TextView)          view.findViewById(R.id.tv_achievement_name               );
            caption             =  (TextView)          view.findViewById(R.id.tv_achievement_caption            );
            reward              =  (TextView)          view.findViewById(R.id.tv_achievement_reward             );
            achievementProgress =  (CustomProgressBar) view.findViewById(R.id.pb_achievement                   );
            collectButton       =  (ImageButton)       view.findViewById(R.id.btn_achievement_collect           );
            collectLabel        =  (TextView)          view.findViewById(R.id.tv_achievement_collect_label      );
            progressLabel       =  (TextView)          view.findViewById(R.id.achievement_progress_text         );
            badge               =  (ImageView)         view.findViewById(R.id.iv_achievement_badge              );
            smallBadge          =  (ImageView)         view.findViewById(R.id.iv_achievement_small_badge        );
            achievementLoader   =  (ProgressBar)       view.findViewById(R.id.pb_achievement_loading            );
            rewardIcon          =  (ImageView)         view.findViewById(R.id.iv_achievement_reward             );
        }
    }
}
