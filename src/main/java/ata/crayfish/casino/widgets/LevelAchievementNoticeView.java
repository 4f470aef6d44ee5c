/*
 * Fills a notice panel's bonus and level labels and forwards taps on its cancel button. Outside
 * edit mode the constructor inflates the layout into this view and looks up the three children
 * that setUpView later uses.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import itembox.crayfish.x.R;

public class LevelAchievementNoticeView extends RelativeLayout {
	
	private TextView bonusLabel;
	private TextView levelLabel;
	private ImageButton cancelButton;
	
	private static final String TAG = LevelAchievementNoticeView.class.getCanonicalName();

	public LevelAchievementNoticeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor nothing is inflated and the three fields stay null.
		if(!isInEditMode()){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.widget_level_achievement_notice, this, true);
			
			this.bonusLabel = (TextView)this.findViewById(R.id.tv_bonus_amount);
			this.levelLabel = (TextView)this.findViewById(R.id.tv_vip_level);
			this.cancelButton = (ImageButton)this.findViewById(R.id.btn_cancel_notice);
		}
	}
	
	/**
	 * Formats each number into its string resource, the level with a leading space. Cancel is
	 * wired to delegate.cancelNotice, and this is returned for chaining.
	 */
	public LevelAchievementNoticeView setUpView(int bonus, int level, final NavBar delegate){
		this.bonusLabel.setText(String.format(getResources().getString(R.string.achievement_bonus), bonus));
		this.levelLabel.setText(String.format(" " + getResources().getString(R.string.achievement_level), level));
		this.cancelButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				delegate.cancelNotice();
			}
		});
		return this;
	}
}
