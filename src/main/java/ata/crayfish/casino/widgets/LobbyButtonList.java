/*
 * Shows a horizontal row of lobby buttons and keeps count badges on four of them in step with
 * collectable achievements, followers, unread conversations and rewards. The constructor inflates
 * the row, looks up buttons and badges, and fills the badges when a user is logged in. When hosted
 * by MainActivity, each click calls core.mediaManager.playClick and then the matching show method
 * on MainActivity. While attached with a user logged in, the view listens to the notice manager
 * and the current user, and each callback refreshes only the badge it concerns.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.listeners.NotificationListener;
import ata.crayfish.models.LoginUser;
import ata.crayfish.models.Notice;
import ata.crayfish.models.TransientNotice;
import ata.crayfish.models.UserAchievement;

import itembox.crayfish.x.R;

import java.util.List;

public class LobbyButtonList extends LinearLayout implements NotificationListener, LoginUser.UserAchievementListener{
	private ImageButton leaderboardButton;
	private ImageButton achievementsButton;
	private ImageButton friendsButton;
	private ImageButton messagesButton;
	private ImageButton rewardsButton;
	
	private ImageView achievementsBadge;
	private TextView achievementsCount;
	private ImageView friendsBadge;
	private TextView friendsCount;
	private ImageView messagesBadge;
	private TextView messagesCount;
	private ImageView rewardsBadge;
	private TextView rewardsCount;
	
	/**
	 * Set in the constructor from the application's shared instance. It stays null in edit mode,
	 * which onAttachedToWindow checks before touching it.
	 */
	private CasinoApplication core;
	
	private static final String TAG = LobbyButtonList.class.getCanonicalName();
	
	public LobbyButtonList(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!isInEditMode()){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.widget_lobby_button_list, this, true);
			
			this.setOrientation(HORIZONTAL);
			this.setGravity(Gravity.CENTER_VERTICAL);
			
	        leaderboardButton = (ImageButton)this.findViewById(R.id.btn_leaderboard);
	        achievementsButton = (ImageButton)this.findViewById(R.id.btn_achievement);
	        friendsButton = (ImageButton)this.findViewById(R.id.btn_friends);
	        messagesButton = (ImageButton)this.findViewById(R.id.btn_messages);
	        rewardsButton = (ImageButton)this.findViewById(R.id.btn_rewards);
			
			achievementsBadge = (ImageView)this.findViewById(R.id.iv_achievement_notification_badge);
			achievementsCount = (TextView)this.findViewById(R.id.tv_achievement_notification_count);
			friendsBadge = (ImageView)this.findViewById(R.id.iv_friend_notification_badge);
			friendsCount = (TextView)this.findViewById(R.id.tv_friend_notification_count);
			messagesBadge = (ImageView)this.findViewById(R.id.iv_message_notification_badge);
			messagesCount = (TextView)this.findViewById(R.id.tv_message_notification_count);
			rewardsBadge = (ImageView) findViewById(R.id.iv_rewards_notification_badge);
			rewardsCount = (TextView) findViewById(R.id.tv_rewards_notification_count);
			this.core = CasinoApplication.sharedApplication;
			if(this.core.isLoggedIn()){
				this.updateButtons();
			}
			// With any other host context the buttons are inflated but get no click listeners.
			if(this.getContext() instanceof MainActivity){
				final MainActivity mainActivity = (MainActivity)(this.getContext());
				this.leaderboardButton.setOnClickListener(new OnClickListener(){
		
					@Override
					public void onClick(View v) {
						core.mediaManager.playClick();
						mainActivity.showLeaderboardPreviews();
					}
					
				});
				
				this.achievementsButton.setOnClickListener(new OnClickListener(){
	
					@Override
					public void onClick(View v) {
						core.mediaManager.playClick();
						mainActivity.showAchievement();
					}
					
				});
				
				this.friendsButton.setOnClickListener(new OnClickListener(){
	
					@Override
					public void onClick(View v) {
						core.mediaManager.playClick();
						mainActivity.showFriendsList();
					}
					
				});
				
				this.messagesButton.setOnClickListener(new OnClickListener(){
	
					@Override
					public void onClick(View v) {
						core.mediaManager.playClick();
						mainActivity.showInbox();
					}
					
				});
				
				this.rewardsButton.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						core.mediaManager.playClick();
						mainActivity.showRewardsInbox();
					}
					
				});
			}
		}
	}
	
	/**
	 * Re-reads all four counts from their sources at once. It runs at construction and on each
	 * attach, since counts can change while no listener is registered.
	 */
	private void updateButtons(){
		this.updateAchievementsButton();
		this.updateFriendsButton();
		this.updateRewardsButton();
		this.updateMessagesButton();
	}
	
	private void updateAchievementsButton(){
		this.updateButton(this.achievementsBadge, this.achievementsCount, this.core.currentUser.getCollectableAchievementsCount());
	}
	
	private void updateFriendsButton(){
		this.updateButton(this.friendsBadge, this.friendsCount, this.core.noticeManager.getFollowersCount());
	}
	
	private void updateMessagesButton(){
		this.updateMessagesButton(this.core.noticeManager.getUnreadConversationCount());
	}
	
	/**
	 * Takes the count directly, so the unread-conversation callback can apply the value it was
	 * given without asking the notice manager again.
	 */
	private void updateMessagesButton(int unreadCount){
		this.updateButton(this.messagesBadge, this.messagesCount, unreadCount);
	}
	
	/**
	 * The rewards badge shows free chips plus reward-inbox items. For example, 3 + 0 shows "3" on
	 * the regular badge, and 3 + 2 shows "5" on the reward badge, which is chosen whenever the
	 * inbox count is positive.
	 */
	private void updateRewardsButton(){
		int freeChipsCount = this.core.noticeManager.getFreeChipsCount();
		int rewardInboxCount = this.core.noticeManager.getRewardInboxCount();
		int sumCount = freeChipsCount + rewardInboxCount;
		this.updateButton(this.rewardsBadge, this.rewardsCount, sumCount);
		if (rewardInboxCount > 0) {
			this.rewardsBadge.setImageResource(R.drawable.notification_badge_reward);
		} else {
			this.rewardsBadge.setImageResource(R.drawable.notification_badge_regular);
		}
	}
	
	/**
	 * Counts over 99 read "99+". Zero or a negative count hides both the badge and its label,
	 * though the text is still set. The update is skipped when either view was not found in the
	 * inflated layout.
	 */
	private void updateButton(ImageView badge, TextView countLabel, int count){
		if(badge != null && countLabel != null){
			countLabel.setText(count > 99 ? "99+" : String.valueOf(count));
			if(count > 0){
				badge.setVisibility(View.VISIBLE);
				countLabel.setVisibility(View.VISIBLE);
			} else {
				badge.setVisibility(View.GONE);
				countLabel.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(this.isInEditMode()){
			return;
		}
		
		// Listeners are added only when a user is logged in. The badges are refreshed first so
		// they match current counts before any callback arrives.
		if(this.core.isLoggedIn()){
			this.updateButtons();
			this.core.noticeManager.addNotificationListener(this);
			this.core.currentUser.addUserAchievementListener(this);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Removes the same two listeners added on attach, so the notice manager and user stop
		// calling back into a detached view.
		if(this.core.isLoggedIn()){
			this.core.noticeManager.removeNotificationListener(this);
			this.core.currentUser.removeUserAchievementListener(this);
		}
	}
	
	/**
	 * Transient notices, general notices, notice unread counts and group join requests have no
	 * badge here, so their callbacks do nothing.
	 */
	@Override
	public void onTransientNoticeReceived(List<TransientNotice> notices) {	}

	@Override
	public void onFollowersCountChanged(int count) {
		this.updateFriendsButton();
	}

	@Override
	public void onNoticeReceived(Notice notice) {}

	@Override
	public void onNoticeUnreadCountChanged(int count) {}

	@Override
	public void onGroupJoinRequestCountChanged(int count) {}

	@Override
	public void onUnreadConversationCountChanged(int count) {
		this.updateMessagesButton(count);
	}

	@Override
	public void onFreeChipsCountChanged(int freeChipsCount) {
		this.updateRewardsButton();
	}

	@Override
	public void onRewardInboxCountChanged(int inboxCount) {
		this.updateRewardsButton();
	}

	@Override
	public void userAchievementUpdated(UserAchievement userAchievement, UserAchievement oldUserAchievement) {
		this.updateAchievementsButton();
	}
}
