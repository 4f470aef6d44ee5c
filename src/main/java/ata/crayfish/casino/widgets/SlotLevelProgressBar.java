/*
 * Shows the logged-in user's slot level and how far they have progressed through it. When
 * experience grows, a "+N" gain label floats up and fades. The constructor inflates the layout,
 * stores the starting experience, builds the gain animation and subscribes to user data and
 * membership changes. The first layout posts one updateExperience(false) to set the bar without
 * animation. Later data changes call updateExperience(true) only when experience differs from
 * previousExperience, which each update refreshes. Membership changes switch the bar's plus mode,
 * and detaching removes both listeners.
 */
package ata.crayfish.casino.widgets;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.models.LoginUser;

import itembox.crayfish.x.R;

public class SlotLevelProgressBar extends RelativeLayout implements LoginUser.MembershipUpdateListener {
    private static final String TAG = SlotLevelProgressBar.class.getCanonicalName();

    private TextView vipLevelText;
    private CustomProgressBar levelProgress;
    private TextView experienceGainText;
    private Context context;

    /**
     * Experience at the last update, used both to detect changes and to compute the gain shown in
     * the label.
     */
    private int previousExperience;

    /**
     * Set inside the posted runnable on the first layout, so later layout passes don't
     * reinitialise the bar.
     */
    private boolean initialized;
    private AnimationSet showExpGain;
    private CasinoApplication core;

    public SlotLevelProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In the layout editor nothing is inflated or subscribed.
        if (this.isInEditMode())
            return;

        initialized = false;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_level_progress_bar, this, true);

        this.context = context;

        vipLevelText = (TextView)findViewById(R.id.tv_level);
        levelProgress = (CustomProgressBar)findViewById(R.id.pb_achievement);
        experienceGainText = (TextView)findViewById(R.id.tv_experience_gain);

        core = CasinoApplication.sharedApplication;

        // When logged out the views exist but no animation or listeners are set up, and onLayout
        // also skips the first update.
        if( !core.isLoggedIn() )
            return;

        previousExperience = CasinoApplication.sharedApplication.currentUser.slotExperience;
        levelProgress.setPlusMode(core.currentUser.isMembershipActive());

        showExpGain = new AnimationSet(true);
        showExpGain.addAnimation(new AlphaAnimation(1, 0));
        // Moves the label up by 1.2 times its own height while it fades from opaque to
        // transparent, both over one second.
        showExpGain.addAnimation(new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF,
                0f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, -1.2f));
        showExpGain.setDuration(1000);

        showExpGain.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // INVISIBLE rather than GONE keeps the label's place in the layout for the next
                // gain.
                experienceGainText.setVisibility(View.INVISIBLE);
            }
        });

        core.currentUser.addOnDataChangeListener(userDataListener);
        core.currentUser.addMembershipUpdateListener(this);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if( isInEditMode() || initialized || !CasinoApplication.sharedApplication.isLoggedIn() )
            return;

        // Posting to the main looper runs the first update after this layout pass; initialized
        // turns true only when the runnable runs.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                initialized = true;
                updateExperience(false);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        // Listeners are removed only while logged in, matching the constructor, which subscribes
        // only in that state.
        if( core.isLoggedIn() ) {
            core.currentUser.removeOnDataChangeListener(userDataListener);
            core.currentUser.removeMembershipUpdateListener(this);
        }

        super.onDetachedFromWindow();
    }

    private LoginUser.OnDataChangeListener userDataListener = new LoginUser.OnDataChangeListener() {
        @Override
        public void onChange(LoginUser user) {
            // Other user data changes that leave experience unchanged don't touch the bar.
            if (core.currentUser.slotExperience != previousExperience) {
                updateExperience(true);
            }
        }
    };

    /**
     * Update experience.
     *
     * @param animate : Animate the exp gain or not (true / false)
     */
    public void updateExperience(boolean animate) {
        int baseExp = CasinoApplication.sharedApplication.currentUser.slotLevelStartExperience;
        int goalExp = CasinoApplication.sharedApplication.currentUser.slotLevelEndExperience;
        int gainedExp = CasinoApplication.sharedApplication.currentUser.slotExperience;

        // Fraction of the level completed: a base of 100, goal of 300 and 150 gained gives 50/200
        // = 0.25. Float division means a goal equal to the base yields Infinity or NaN instead of
        // throwing.
        float progressPercentage = (float)((gainedExp - baseExp))/(goalExp - baseExp);

        String level = String.valueOf(CasinoApplication.sharedApplication.currentUser.slotLevel);
        vipLevelText.setText(level);
        levelProgress.setProgress(progressPercentage, animate);

        if (animate) {
            // The gain is measured from the last update: 180 now after 150 before shows "+30".
            String expGainString = "+" + String.valueOf(CasinoApplication.sharedApplication.currentUser.slotExperience - previousExperience);
            experienceGainText.setText(expGainString);
            runExperienceAnimation();
        }
        // Updating previousExperience after building the label keeps the next gain relative to
        // this update.
        previousExperience = CasinoApplication.sharedApplication.currentUser.slotExperience;
    }

    public void runExperienceAnimation() {
        experienceGainText.setVisibility(View.VISIBLE);
        experienceGainText.startAnimation(showExpGain);
    }

    @Override
    public void onMembershipUpdate() {
        // The bar is changed on the activity's UI thread; with a non-activity context the update
        // is dropped.
        if( context instanceof Activity )
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    levelProgress.setPlusMode(core.currentUser.isMembershipActive());
                }
            });
    }
}
