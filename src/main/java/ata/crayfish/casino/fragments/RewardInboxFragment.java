/*
 * Shows the reward inbox as two tabs, friends and payouts, each with a count badge. onCreateView
 * reads the starting tab from the arguments, finds the views and registers for notice updates,
 * which onDestroyView removes. onLoadView attaches the tab click handlers, opens the chosen tab
 * and fills both badges from the notice manager's counts. Each tab's content view is reset only
 * the first time it is shown per view creation.
 */
package ata.crayfish.casino.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ata.common.widget.CustomFontTextView;
import ata.crayfish.casino.widgets.RewardInboxFriendsView;
import ata.crayfish.casino.widgets.RewardInboxPayoutView;
import ata.crayfish.casino.widgets.TabButton;
import ata.crayfish.listeners.NotificationListener;
import ata.crayfish.models.Notice;
import ata.crayfish.models.TransientNotice;

import itembox.crayfish.x.R;

import java.util.List;

public class RewardInboxFragment extends BaseFragment implements NotificationListener {

	private static final String TAG = RewardInboxFragment.class.getCanonicalName();

	/**
	 * Tab IDs stored in the arguments under KEY_SHOWING_TAB.
	 */
	public static final int FRIENDS = 0;
	public static final int PAYOUT = 1;

	public static String KEY_SHOWING_TAB = "showing_tab";

	private int showingTab = FRIENDS;

	private ImageView background;
	private TabButton btnFriends, btnPayout;
	/**
	 * Both flags are cleared in onCreateView, so a recreated view loads each tab again on first
	 * show.
	 */
	private boolean friendsViewLoaded, payoutViewLoaded;
	private RewardInboxFriendsView friendsView;
	private RewardInboxPayoutView payoutView;
	private View chipsBadge, payoutBadge;
	private CustomFontTextView numChips, numPayouts;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_reward_inbox, container, false);

		Bundle args = getArguments();
		// The arguments bundle must be set; a missing key reads as 0, which is FRIENDS.
		showingTab = args.getInt(KEY_SHOWING_TAB);

		// Pings the open-rewards metrics event through pingEventOnce.
		core.metricsManager.pingEventOnce(R.string.metrics_progress_open_rewards);

		background = (ImageView) view.findViewById(R.id.iv_background);
		btnFriends = (TabButton) view.findViewById(R.id.btn_friends);
		btnPayout = (TabButton) view.findViewById(R.id.btn_payout);

		friendsViewLoaded = false;
		payoutViewLoaded = false;

		friendsView = (RewardInboxFriendsView) view.findViewById(R.id.friends_view);
		payoutView = (RewardInboxPayoutView) view.findViewById(R.id.payout_view);

		chipsBadge = view.findViewById(R.id.rl_chips_badge);
		numChips = (CustomFontTextView) view.findViewById(R.id.tv_chips);
		payoutBadge = view.findViewById(R.id.rl_payout_badge);
		numPayouts = (CustomFontTextView) view.findViewById(R.id.tv_payout);
		
		// Registered here and removed in onDestroyView, so badge updates follow the view's
		// lifetime.
		core.noticeManager.addNotificationListener(this);
		
		try {
			background.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.default_bg));
		} catch (OutOfMemoryError e) {
			background.setBackgroundResource(0);
		}

		return view;
	}

	@Override
	public void onLoadView() {

		// Without an attached activity nothing is set up, and tabs and badges keep their layout
		// state.
		if (getActivity() == null) {
			return;
		}

		btnFriends.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showFriendsView();
				core.mediaManager.playClick();
			}
		});

		btnPayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPayoutsView();
				core.mediaManager.playClick();
			}
		});
		
		// Opens the tab chosen by the arguments.
		switch (showingTab) {
			case FRIENDS: {
				showFriendsView();
				break;
			}

			case PAYOUT: {
				showPayoutsView();
				break;
			}

			// Any other value changes neither view's visibility, so both stay as the layout
			// declares them.
			default: { }
		}
		
		// Calls the listener methods directly so the badges show current counts before any change
		// event arrives.
		onRewardInboxCountChanged(core.noticeManager.getRewardInboxCount());
		onFreeChipsCountChanged(core.noticeManager.getFreeChipsCount());
	}

	private void showFriendsView() {

		friendsView.setVisibility(View.VISIBLE);
		payoutView.setVisibility(View.GONE);

		// The tab being shown is disabled and the other is enabled.
		btnFriends.setEnabled(false);
		btnPayout.setEnabled(true);

		if (friendsViewLoaded == false) {

			// Only load the view once.
			friendsViewLoaded = true;
			friendsView.reset();
		}
	}

	private void showPayoutsView() {

		friendsView.setVisibility(View.GONE);
		payoutView.setVisibility(View.VISIBLE);

		btnFriends.setEnabled(true);
		btnPayout.setEnabled(false);

		if (payoutViewLoaded == false) {

			// Only load the view once.
			payoutViewLoaded = true;
			payoutView.reset();
		}
	}
	
	@Override
	public void onRewardInboxCountChanged(int count) {
		updatePayoutsButton(count);
	}

	@Override
	public void onFreeChipsCountChanged(int count) {
		updateChipsButton(count);
		
	}
	
	/**
	 * No payouts hides the badge; above 99 the text is "99+", so 250 payouts show "99+".
	 */
	private void updatePayoutsButton(int numPayoutNotices) {
		
		if(numPayoutNotices > 0) {
			
			String countString = numPayoutNotices > 99 ? "99+" : String.valueOf(numPayoutNotices);
			
			payoutBadge.setVisibility(View.VISIBLE);
			numPayouts.setText(countString);
		} 
		else {
			
			payoutBadge.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Uses the same rules for the free-chips badge, so 0 hides it and 12 shows "12".
	 */
	private void updateChipsButton(int freeChips) {
		if(freeChips > 0) {
			String countString = freeChips > 99 ? "99+" : String.valueOf(freeChips);

			chipsBadge.setVisibility(View.VISIBLE);
			numChips.setText(countString);
		} else {
			chipsBadge.setVisibility(View.GONE);
		}
	}

	@Override
	public void onNoticeReceived(Notice notice) { }

	@Override
	public void onNoticeUnreadCountChanged(int count) { }

	@Override
	public void onTransientNoticeReceived(List<TransientNotice> mostRecentNotices) { }
	
	@Override
	public void onFollowersCountChanged(int count) {
		
	}

	@Override
	public void onUnreadConversationCountChanged(int count) {
		
	}

	@Override
	public void onGroupJoinRequestCountChanged(int count) {

	}

	@Override
	public void onDestroyView() {
		// Removes this listener from the notice manager.
		core.noticeManager.removeNotificationListener(this);
		super.onDestroyView();
	}
}
