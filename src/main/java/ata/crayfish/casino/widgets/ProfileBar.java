/*
 * Shows the logged-in user's avatar, name and slot level, with a bar for progress through the
 * current level, and opens that user's profile on tap. The constructor fills the views and
 * registers a data-change listener and a membership listener on the current user. Those listeners
 * keep the name, level, progress and plus mode current, and they are removed on detach. Progress
 * is also recomputed on every layout pass.
 */
package ata.crayfish.casino.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.models.LoginUser;

import itembox.crayfish.x.R;

public class ProfileBar extends RelativeLayout implements LoginUser.MembershipUpdateListener {
	private final static String TAG = ProfileBar.class.getCanonicalName();
	private CasinoApplication core;
	private UserAvatar avatar;

	private TextView usernameText;
	private CustomProgressBar levelProgress;
	private TextView vipLevelText;
	private Context context;

	public ProfileBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (!isInEditMode()) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.widget_profile_bar, this, true);
			
			core = CasinoApplication.sharedApplication;
			this.context = context;
			avatar = (UserAvatar) findViewById(R.id.avatar);
			usernameText = (TextView) findViewById(R.id.tv_username);
			vipLevelText = (TextView) findViewById(R.id.tv_level);
			levelProgress = (CustomProgressBar) findViewById(R.id.pb_achievement);

			if (getContext() instanceof MainActivity) {
				final MainActivity mainActivity = (MainActivity) getContext();

				setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						core.mediaManager.playClick();
						mainActivity.showUserProfile(core.currentUser.userId);
					}
				});
			}
			
			// Listeners are registered only if the user is logged in when the bar is built; in
			// this class a later login does not attach them.
			if (core.isLoggedIn()) {
				avatar.setUser(core.currentUser);
				// Outside the prod realm the user id is appended, so a user with id 42 reads as
				// NAME (42).
				if (core.metaData.realm().equals("prod")) {
					usernameText.setText(core.currentUser.username);
				} else {
					usernameText.setText(core.currentUser.username + " (" + core.currentUser.userId + ")");
				}
				core.currentUser.addOnDataChangeListener(userDataListener);
				levelProgress.setPlusMode(core.currentUser.isMembershipActive());
				core.currentUser.addOnDataChangeListener(userDataListener);
				core.currentUser.addMembershipUpdateListener(this);
			}
			
			Resources resources = context.getResources();
			if (resources.getBoolean(R.bool.show_lobby)) {
				findViewById(R.id.widget_freebie).setVisibility(View.GONE);
			} else {
				findViewById(R.id.widget_freebie).setVisibility(View.VISIBLE);
			}
		}
	}

	private LoginUser.OnDataChangeListener userDataListener = new LoginUser.OnDataChangeListener() {
		@Override
		public void onChange(LoginUser user) {
			updateExperience();
			// On a data change the plain username is shown, without the id suffix that non-prod
			// realms get at construction.
			usernameText.setText(user.username);
		}
	};

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		// Layout can run often, and each pass posts another progress update.
		if (!isInEditMode() && CasinoApplication.sharedApplication.isLoggedIn()) {
			updateExperience();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		if (core.isLoggedIn()) {
			core.currentUser.removeOnDataChangeListener(userDataListener);
			core.currentUser.removeMembershipUpdateListener(this);
		}

		super.onDetachedFromWindow();
	}

	/**
	 * Posts the work to the main looper so the views are touched on that thread. The fraction is
	 * (exp - start) / (end - start), so 1500 experience in a level running from 1000 to 3000 gives
	 * 0.25.
	 */
	public void updateExperience() {
		Handler handler = new Handler(getContext().getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				float experiencePercent = ((float) (core.currentUser.slotExperience - core.currentUser.slotLevelStartExperience))
						/ ((float) (core.currentUser.slotLevelEndExperience - core.currentUser.slotLevelStartExperience));

				vipLevelText.setText(String.valueOf(core.currentUser.slotLevel));
				levelProgress.setProgress(experiencePercent, false);
			}
		});
	}
	
	@Override
	public void onMembershipUpdate() {
		// The plus mode is set through runOnUiThread; with a non-Activity context the update is
		// dropped.
		if (context instanceof Activity) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					levelProgress.setPlusMode(core.currentUser.isMembershipActive());
				}
			});			
		}
	}
}
