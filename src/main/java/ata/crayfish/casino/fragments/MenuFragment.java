/*
 * Builds the slide-out menu, whose buttons open the app's main screens through MainActivity and
 * whose badges show pending counts. onCreateView wires the buttons, registers the fragment as a
 * listener on the notice manager, the current user and the slots manager, and fills the badges
 * from current counts. Listener callbacks then redraw single badges, and onDestroyView unregisters
 * the same four listeners. The Now Playing button depends on slotMachine, which setSlotMachine or
 * the slot join listener keeps pointing at the current room's rule set.
 */
package ata.crayfish.casino.fragments;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.listeners.SlotJoinListener;
import ata.crayfish.casino.managers.SlotsManager;
import ata.crayfish.casino.models.slots.SlotRoomView;
import ata.crayfish.casino.models.slots.SlotRuleSet;
import ata.crayfish.listeners.NotificationListener;
import ata.crayfish.models.LoginUser;
import ata.crayfish.models.Notice;
import ata.crayfish.models.TransientNotice;
import ata.crayfish.models.UserAchievement;

import itembox.crayfish.x.R;

import java.util.List;

public class MenuFragment extends BaseFragment implements NotificationListener, LoginUser.UserAchievementListener, LoginUser.GroupUpdateListener{
	
	private static final String TAG = MenuFragment.class.getCanonicalName();
	private ImageView imageVideo;
	private TextView newNotificationNumTextView, newAchievementsNumTextView, newFriendsNumTextView, newMessagesTextView, newGroupsNumTextView, newCollectChipsNumTextView;
	private View newNotificationView, newAchievementsView, newFriendsView, newMessagesView, newGroupsView, newCollectChipsView;
	private View buttonVideo, buttonNotification, buttonCollectChips, 
		buttonMessages, buttonFriends, buttonAchievements, loadingIndicator, 
		buttonNowPlaying, buttonLeaderboard, buttonGroups;
	private TextView buttonGroupsName;
	private ImageView newCollectChipsBadge;
	/**
	 * Rule set of the slot room the user is in; while null, tapping Now Playing does nothing.
	 */
	private SlotRuleSet slotMachine;
	private CasinoApplication core;
	/**
	 * Kept in a field so onDestroyView can remove this exact instance from the slots manager.
	 */
	private SlotJoinListener joinListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		core = CasinoApplication.sharedApplication;
		View rootView = inflater.inflate(R.layout.fragment_menu, container, false);
		
		// The icon's drawable must be an AnimationDrawable, or this cast throws when the view is
		// created.
		imageVideo = (ImageView) rootView.findViewById(R.id.iv_video_icon);
		((AnimationDrawable)imageVideo.getDrawable()).start();
		
		buttonVideo = rootView.findViewById(R.id.btn_menu_video);
		buttonNotification = rootView.findViewById(R.id.btn_menu_notification);
		newNotificationView = rootView.findViewById(R.id.rl_new_notifications);
		newCollectChipsBadge = (ImageView) rootView.findViewById(R.id.iv_collect_chips_badge);
		newNotificationNumTextView = (TextView) rootView.findViewById(R.id.tv_num_notifications);
		
		buttonCollectChips = rootView.findViewById(R.id.btn_menu_collect_chips);
		newCollectChipsView = rootView.findViewById(R.id.rl_new_collect_chips);
		newCollectChipsNumTextView = (TextView) rootView.findViewById(R.id.tv_num_collect_chips);
		
		buttonMessages = rootView.findViewById(R.id.btn_menu_messages);
		newMessagesView = rootView.findViewById(R.id.rl_new_messages);
		newMessagesTextView = (TextView) rootView.findViewById(R.id.tv_new_messages);
		
		buttonFriends = rootView.findViewById(R.id.btn_menu_friends);
		newFriendsView = rootView.findViewById(R.id.rl_new_friends);
		newFriendsNumTextView = (TextView) rootView.findViewById(R.id.tv_num_friends);
		
		buttonGroups = rootView.findViewById(R.id.btn_menu_groups);
		buttonGroupsName = (TextView) rootView.findViewById(R.id.tv_menu_groups_description);
		newGroupsView = rootView.findViewById(R.id.rl_new_groups);
		newGroupsNumTextView = (TextView) rootView.findViewById(R.id.tv_num_groups);

		buttonAchievements = rootView.findViewById(R.id.btn_menu_achievement);
		newAchievementsView = rootView.findViewById(R.id.rl_new_achievements);
		newAchievementsNumTextView = (TextView) rootView.findViewById(R.id.tv_num_achievements);
		
		buttonLeaderboard = rootView.findViewById(R.id.btn_menu_leaderboard);
		
		buttonNowPlaying = rootView.findViewById(R.id.btn_menu_now_playing);
		loadingIndicator = rootView.findViewById(R.id.pb_loading_indicator);
		
		// These registrations are paired with the removals in onDestroyView, so badges update only
		// while the view exists.
		core.noticeManager.addNotificationListener(this);
		core.currentUser.addUserAchievementListener(this);
		core.currentUser.addGroupUpdateListener(this);
		
		// Sets the initial badges.
		updateButtons();
		// Shows "my group" or "join group" according to the user's current membership.
		updateGroupsButtonText();
		
		buttonNotification.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Runs before navigating so the click sound plays and a non-interruptible screen
				// on top is popped first.
				generalButtonClick();
				((MainActivity)getActivity()).openNotificationView();
			}
		});
		
		buttonCollectChips.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				generalButtonClick();
				((MainActivity)getActivity()).showRewardsInbox();
			}
		});
		
		buttonMessages.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				generalButtonClick();
				((MainActivity)getActivity()).showInbox();
			}
		});
	
		buttonFriends.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				generalButtonClick();
				((MainActivity)getActivity()).showFriendsList();
			}
		});
		
		buttonGroups.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				generalButtonClick();
				((MainActivity)getActivity()).showGroupLobby();
			}
		});
		
		buttonAchievements.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				generalButtonClick();
				((MainActivity)getActivity()).showAchievement();
			}
		});
		
		buttonLeaderboard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				generalButtonClick();

				((MainActivity)getActivity()).showLeaderboardPreviews();
			}
		});

		buttonNowPlaying.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// With no known machine the tap is ignored, so no room is joined.
				if(slotMachine != null) {
					//check if we are already in a slot fragment.
					for(int i=0; i < fm.getBackStackEntryCount(); i++) {
						// A back-stack entry named after SlotsFragment means a slot screen is
						// already open, so the code returns to it instead of joining again.
						if(SlotsFragment.class.getCanonicalName().equals(fm.getBackStackEntryAt(i).getName())) {
							((MainActivity)getActivity()).popToSlotMachine();
							((MainActivity)getActivity()).closeMenuView();
							return;
						}
					}

					// The join runs asynchronously and shows loadingIndicator; the menu is popped
					// straight away, and the callback opens the slot screen only if this fragment
					// is still resumed.
					core.slotsManager.joinRoom(getActivity(), slotMachine, null, loadingIndicator, getJoinSlotRoomCallback(slotMachine));

					((MainActivity)getActivity()).popFragmentAsBackPress();
				}
			}
		});
	
		joinListener = new SlotJoinListener() {
			@Override
			public void slotRoomJoined(int slotID) {
				// Logged out or without a tech tree there is no lookup to do, so slotMachine keeps
				// its old value.
				if(!core.isLoggedIn() || core.techTree == null) { return; }

				// A slotID of -1 clears the machine; any other ID is resolved to its rule set
				// through the tech tree.
				slotMachine = slotID == -1 ? null : core.techTree.getSlotRuleSet(slotID);
			}
		};
		core.slotsManager.addJoinListener(joinListener);
		
		return rootView;
	}
	
	public void setSlotMachine(SlotRuleSet machine) {
		slotMachine = machine;
	}
	
	/**
	 * When the activity is not interruptible, this sets it back to interruptible and pops the top
	 * fragment as a back press.
	 */
	private void generalButtonClick() {
		core.mediaManager.playClick();
		if(((MainActivity)getActivity()).interruptible == false) {
			((MainActivity)getActivity()).interruptible = true;
			((MainActivity)getActivity()).popFragmentAsBackPress();
		}
	}
	
	/**
	 * Reads every count fresh from the managers; called on create and on resume so badges match
	 * state changed while hidden.
	 */
	private void updateButtons() {
		updateNoticeButton(core.noticeManager.getNoticesUnreadCount());
		updateFriendButton(core.noticeManager.getFollowersCount());
		updateChipsButton();
		updateAchievementsButton(core.currentUser.getCollectableAchievementsCount());
		updateGroupsButton(core.noticeManager.getGroupJoinRequestCount());
		updateMessagesButton(core.noticeManager.getUnreadConversationCount());
	}
	
	private void updateNoticeButton(int count) {
		// The notice count is capped at 50 before display, so 120 unread shows "50" and this badge
		// never reaches the "99+" form.
		count = count > 50 ? 50 : count;
		updateButton(newNotificationView, newNotificationNumTextView, count);	
	}
	
	private void updateFriendButton(int count) {
		updateButton(newFriendsView, newFriendsNumTextView, count);	
	}

	private void updateGroupsButton(int count) {
		updateButton(newGroupsView, newGroupsNumTextView, count);
	}
	
	/**
	 * One badge covers free chips and reward payouts: 3 free chips plus 2 payouts shows 5 with the
	 * reward badge image, while 4 free chips and no payouts shows 4 with the regular image.
	 */
	private void updateChipsButton() {
		int payoutCount = core.noticeManager.getRewardInboxCount();
		
		int chipsCount = core.noticeManager.getFreeChipsCount() 
				+ payoutCount;
		
		updateButton(newCollectChipsView, newCollectChipsNumTextView, chipsCount);
		
		if(payoutCount > 0){
			newCollectChipsBadge.setImageResource(R.drawable.notification_badge_reward);
		}else{
			newCollectChipsBadge.setImageResource(R.drawable.notification_badge_regular);
		}
	}
	
	private void updateAchievementsButton(int count) {
		updateButton(newAchievementsView, newAchievementsNumTextView, count);
	}
	
	/**
	 * A count of zero or less hides the badge; above 99 the text becomes "99+", so 150 shows "99+"
	 * and 7 shows "7".
	 */
	private void updateButton(View badge, TextView numText, int count) {
		if(count > 0) {
			String countString = count > 99 ? "99+" : String.valueOf(count);

			badge.setVisibility(View.VISIBLE);
			numText.setText(countString);
		}
		else {
			badge.setVisibility(View.GONE);
		}
	}

	/**
	 * Follows the same show, hide and "99+" rules as updateButton, using the messages badge views.
	 */
	private void updateMessagesButton(int count) {
		
		if(count > 0) {
			String countString = count > 99 ? "99+" : String.valueOf(count);

			newMessagesView.setVisibility(View.VISIBLE);
			newMessagesTextView.setText(countString);
		}
		else {
			
			newMessagesView.setVisibility(View.GONE);
		}
	}
	
	private void updateGroupsButtonText() {
		buttonGroupsName.setText(core.currentUser.isNonPendingMemberOfUserGroup() ? R.string.my_group : R.string.join_group);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Counts are refreshed only when the notice manager exists.
		if(core.noticeManager != null) {
			updateButtons();
		}
	}

	@Override
	public void onDestroyView() {
		core.noticeManager.removeNotificationListener(this);
		core.currentUser.removeUserAchievementListener(this);
		core.currentUser.removeGroupUpdateListener(this);
		core.slotsManager.removeJoinListener(joinListener);
		super.onDestroyView();
	}

	@Override
	public void onNoticeReceived(Notice notice) { }

	/**
	 * The count argument is ignored because the chips badge sums two counters; updateChipsButton
	 * re-reads both.
	 */
	@Override
	public void onRewardInboxCountChanged(int count) {
		updateChipsButton();
	}

	@Override
	public void onFreeChipsCountChanged(int count) {
		updateChipsButton();
	}

	@Override
	public void onNoticeUnreadCountChanged(int count) {
		updateNoticeButton(count);
	}

	@Override
	public void onTransientNoticeReceived(List<TransientNotice> mostRecentNotices) { }

	@Override
	public void userAchievementUpdated(UserAchievement newUserAchievement, UserAchievement oldUserAchievement) {
		// The changed achievements are not inspected; the badge is recounted from the user's
		// collectable achievements.
		updateAchievementsButton(core.currentUser.getCollectableAchievementsCount());
	}
	
	@Override
	public void onFollowersCountChanged(int count) {
		updateFriendButton(count);
		
	}
	@Override
	public void onUnreadConversationCountChanged(int count) {
		updateMessagesButton(count);		
	}

	@Override
	public void onGroupJoinRequestCountChanged(int count) {
		updateGroupsButton(count);
	}
	
	/**
	 * Builds the join callback for one rule set, which is passed on to showSlots on success.
	 */
	SlotsManager.SlotsCallback getJoinSlotRoomCallback(final SlotRuleSet slotRuleSet) {
		return new SlotsManager.SlotsCallback() {
			
			@Override
			public void onSuccess(SlotRoomView slotResult) throws RemoteClient.FriendlyException {
				DebugLog.d(TAG, "Successfully joined slot room " + slotResult.toString());
				
	  	  		// UI work is skipped unless the fragment is resumed and attached to a
	  	  		// MainActivity, because the menu may already be popped when the reply arrives.
	  	  		if(isResumed()) {
	  	  			if(getActivity() instanceof MainActivity) {
		  	  			((MainActivity) getActivity()).showSlots(slotResult, slotRuleSet);
	  	  			}
	  	  		}
			}
			
			@Override
			public void onFailure(RemoteClient.Failure wrapper) {
				DebugLog.e(TAG, "Failed to join slot room " + wrapper.friendlyMessage);
				
				// The failure message is shown as a toast only while resumed; it is always logged.
				if(isResumed()) {
					Toast.makeText(getActivity(), wrapper.friendlyMessage, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onCancel() {
				
			}
		};
	}
	
	/**
	 * Adds up all badge sources using the same 50 cap on notices, while the other counts are not
	 * capped; 70 unread notices plus 2 followers with everything else zero gives 52.
	 */
	public Integer getTotalBadgeCount() {
		return (
				Math.min(50, core.noticeManager.getNoticesUnreadCount()) +
				core.noticeManager.getFollowersCount() + 
				core.noticeManager.getFreeChipsCount() + 
				core.noticeManager.getRewardInboxCount() +
		 		core.noticeManager.getGroupJoinRequestCount() + 
				core.currentUser.getCollectableAchievementsCount() +
				core.noticeManager.getUnreadConversationCount()
				);
	}

	@Override
	public void notifyUserHappyPeriodUpdated() {
	}

	@Override
	public void notifyUserGroupUpdated() {
		// Group membership may have changed, so the button label is recomputed.
		updateGroupsButtonText();
	}

}
