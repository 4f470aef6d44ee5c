/*
 * Shows an achievement notice with the achievement's icon and a cancel button that asks the NavBar
 * to close the notice; tapping the notice itself opens the achievement screen when it sits in
 * MainActivity. The constructor inflates the layout, and setUpView must be called afterwards to
 * wire the buttons and load the icon.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.models.UserAchievement;

import itembox.crayfish.x.R;

public class UserAchievementNoticeView extends RelativeLayout {

    @SuppressWarnings("unused")
    private static final String TAG = UserAchievementNoticeView.class.getCanonicalName();

    private ImageView icon;
    private ImageButton cancelButton;

    public UserAchievementNoticeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor nothing is inflated, so icon and cancelButton stay null.
        if(!isInEditMode()) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.widget_user_achievement_notice, this, true);

            icon = (ImageView) findViewById(R.id.iv_icon);
            cancelButton = (ImageButton) findViewById(R.id.btn_cancel_notice);
        }
    }

    public UserAchievementNoticeView setUpView(UserAchievement userAchievement, final NavBar delegate) {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.cancelNotice();
            }
        });
        // The asset key joins the achievement id with collectedLevel plus 2, so id 5 at level 1
        // gives achievement_5_3; the chips icon is the fallback resource.
        CasinoApplication.sharedApplication.assetManager.setDrawable(this.icon,
                "achievement_"+userAchievement.id+"_"+(userAchievement.collectedLevel+2),
                R.drawable.chips_ic);
        // The whole view only becomes clickable when its context is MainActivity; otherwise
        // tapping it does nothing.
        if(getContext() instanceof MainActivity) {
            final MainActivity mainActivity = (MainActivity) getContext();
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActivity.showAchievement();
                }
            });
        }
        // Returning this lets the call be chained right after creating the view.
        return this;
    }
}
