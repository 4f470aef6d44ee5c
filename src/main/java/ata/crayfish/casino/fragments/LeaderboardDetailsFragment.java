/*
 * Shows one leaderboard: its title, optional reward amounts and a linked slot-machine header, a
 * pinned row for the current user, and a scrolling list of top users plus the user's neighbours.
 * The title and leaderboard arrive through setLeaderboard before the view is built. After
 * recreation they are rebuilt from the JSON string saved in onSaveInstanceState. onCreateView
 * picks a layout and fills the pinned row. onLoadView attaches the adapter, whose list building
 * sets userPosition and displayDivider. onScroll then uses those two values to hide the pinned row
 * and the divider once their list rows come on screen.
 */
package ata.crayfish.casino.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.adapters.LeaderboardUserAdapter;
import ata.crayfish.casino.managers.SlotsManager;
import ata.crayfish.casino.models.GameChoice;
import ata.crayfish.casino.models.leaderboard.Leaderboard;
import ata.crayfish.casino.models.leaderboard.LeaderboardUser;
import ata.crayfish.casino.models.slots.SlotRoomView;
import ata.crayfish.casino.models.slots.SlotRuleSet;
import ata.crayfish.casino.widgets.UserAvatar;

import com.google.common.collect.ImmutableList;

import itembox.crayfish.x.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardDetailsFragment extends BaseFragment implements AbsListView.OnScrollListener{

	private static final String TAG = LeaderboardDetailsFragment.class.getCanonicalName();
	private static final String STATE_TITLE = "leaderboardTitle";
	private static final String STATE_LEADERBOARD = "leaderboardJSON";
	/**
	 * Reward slots filled in onCreateView; showRewards requires at least this many rewards, so
	 * get(0..2) stays in range.
	 */
	private static final int NUM_REWARDS = 3;

	private TextView leaderboardTitle;
	private Leaderboard leaderboard;
	private TextView userRankText;
	private TextView userRankLabel;
	private UserAvatar userAvatar;
	private TextView usernameLabel;
	private TextView userValueLabel;
	private CasinoApplication core;
	private ListView userList;
	private String title;
	private TextView[] rewardAmounts;
	private ImageView userRankIcon;
	private ImageView background;
	private TextView rewardMessage;
	private RelativeLayout userRankContainer;
	private TextView leaderboardDivider;
	/**
	 * Set by getDisplayedUserList when it inserts a blank divider row; read by onLoadView and
	 * onScroll.
	 */
	private boolean displayDivider = false;
	/**
	 * Index of the current user's row in the displayed list, or the list size when no row matches.
	 */
	private int userPosition;
	private View rewardList;
	private View header;
	private View loadingIndicator;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		core = CasinoApplication.sharedApplication;

		// The leaderboard round-trips as the string from leaderboard.toString(); parse or model
		// errors are only printed, leaving leaderboard unset.
		if (savedInstanceState != null) {
			title = savedInstanceState.getString(STATE_TITLE);
			try {
				leaderboard = Model.create(Leaderboard.class, new JSONObject(savedInstanceState.getString(STATE_LEADERBOARD)));
			} catch (ModelException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns this so it can be chained; it must run before onCreateView, which reads leaderboard
	 * without a null check.
	 */
	public LeaderboardDetailsFragment setLeaderboard(String title, Leaderboard leaderboard) {
		this.title = title;
		this.leaderboard = leaderboard;

		return this;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View view;

		// The rewards layout also serves a slot-only leaderboard, where the reward list is hidden
		// and the group message is shown instead.
		if (showRewards() || showSlotMachine()) {
			view = inflater.inflate(R.layout.fragment_leaderboard_details_rewards, container, false);
			rewardMessage = (TextView)view.findViewById(R.id.tv_rewards_message);
			rewardList = view.findViewById(R.id.ll_rewards_list);

			if (showRewards()) {
				rewardAmounts = new TextView[]{
						(TextView)view.findViewById(R.id.tv_rewards_amount_1),
						(TextView)view.findViewById(R.id.tv_rewards_amount_2),
						(TextView)view.findViewById(R.id.tv_rewards_amount_3)
				};

				rewardMessage.setText(leaderboard.rewardsMessage);

				rewardList.setVisibility(View.VISIBLE);

				for (int i = 0; i < NUM_REWARDS; i++) {
					rewardAmounts[i].setText(Utility.formatDecimal(leaderboard.leaderboardRewards.get(i).intValue(), false));
				}
			} else {
				rewardAmounts = null;

				rewardMessage.setText(R.string.leaderboard_group_message);
				rewardList.setVisibility(View.GONE);
			}
			if (showSlotMachine()) {
				final View rootView = view;
				// The slot header is filled only once the application's login has run, using the
				// inflated view captured in rootView.
				core.runAfterLogin(new Runnable() {
					@Override
					public void run() {
						loadSlotMachine(rootView);
					}
				});
			}

		} else {
			view = inflater.inflate(R.layout.fragment_leaderboard_details, container, false);
			rewardAmounts = null;
			rewardMessage = null;
			rewardList = null;
		}

		background = (ImageView)view.findViewById(R.id.iv_background);
		leaderboardTitle = (TextView)view.findViewById(R.id.tv_title);
		userRankText = (TextView)view.findViewById(R.id.tv_user_rank);
		userList = (ListView)view.findViewById(R.id.lv_user_list);
		leaderboardDivider = (TextView)view.findViewById(R.id.tv_leaderboard_divider);
		userRankContainer = (RelativeLayout)view.findViewById(R.id.rl_user_rank_container);

		// A standalone copy of a list cell, inflated without a parent and pinned into
		// userRankContainer to show the current user.
		View userRow = inflater.inflate(R.layout.cell_leaderboard_user, null, false);

		userRankLabel = (TextView)userRow.findViewById(R.id.tv_user_rank);
		userRankIcon = (ImageView)userRow.findViewById(R.id.iv_user_rank);
		userAvatar = (UserAvatar)userRow.findViewById(R.id.ua_avatar);
		usernameLabel = (TextView)userRow.findViewById(R.id.tv_username);
		userValueLabel = (TextView)userRow.findViewById(R.id.tv_user_value);

		// A null or zero rank shows "N/A"; ranks 1 to 3 get a medal icon, and any other rank
		// clears the icon.
		int rank = leaderboard.userRank == null ? 0 : leaderboard.userRank;
		userRankLabel.setText(rank == 0 ? "N/A" : String.valueOf(rank));

		switch (rank) {
		case 1:
			userRankIcon.setImageResource(R.drawable.leaderboard_1_icon);
			break;
		case 2:
			userRankIcon.setImageResource(R.drawable.leaderboard_2_icon);
			break;
		case 3:
			userRankIcon.setImageResource(R.drawable.leaderboard_3_icon);
			break;
		default:
			userRankIcon.setImageDrawable(null);
			break;
		}

		userAvatar.setUser(core.currentUser.userId);

		usernameLabel.setText(core.currentUser.username);
		usernameLabel.setTextColor(getResources().getColor(R.color.black_overlay));
		userValueLabel.setTextColor(getResources().getColor(R.color.black_overlay));
		userRankLabel.setTextColor(getResources().getColor(R.color.black_overlay));


		userRankContainer.addView(userRow);

		// If decoding the default background runs out of memory, the background resource is
		// cleared instead of failing the view.
		try{
			background.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.default_bg));
		} catch(OutOfMemoryError oom){
			background.setBackgroundResource(0);
		}
		userList.setEmptyView(view.findViewById(R.id.tv_no_user));

		userList.setOnScrollListener(this);

		if (title != null) {
			leaderboardTitle.setText(title.toUpperCase());
		}


		return view;
	}

    /**
     * Targets one row past userPosition, the same offset onScroll uses; it does nothing unless
     * neighbours exist.
     */
    private void scrollToSelf() {
        if (leaderboard.userNeighbors != null) {
            userList.smoothScrollToPosition(userPosition + 1);
        }
    }

	/**
	 * Header and arrow start disabled and hidden, and become active only for a playable machine.
	 * The icon loads from the asset "lobby_icon_<id>", falling back to icon_diamonds.
	 */
	private void loadSlotMachine(View view) {
		final SlotRuleSet slotMachine = core.techTree.getSlotRuleSet(leaderboard.slotMachineId);

		header = view.findViewById(R.id.rl_lb_header);
		ImageView machineIcon = (ImageView) view.findViewById(R.id.iv_machine_icon);
		View arrow = view.findViewById(R.id.iv_arrow);
		loadingIndicator = view.findViewById(R.id.pb_loading_indicator);
		arrow.setVisibility(View.GONE);
		header.setEnabled(false);
		
		if (slotMachine != null) {
			core.assetManager.setDrawable(machineIcon, "lobby_icon_" + slotMachine.getId(), R.drawable.icon_diamonds);

			if (isPlayableMachine(slotMachine)) {
				header.setEnabled(true);
				header.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Disabled while joining so repeated taps send no second join; each
						// callback path re-enables it.
						header.setEnabled(false);
						core.slotsManager.joinRoom(getActivity(), slotMachine, null, loadingIndicator, getJoinSlotRoomCallback(slotMachine));
					}
				});
				arrow.setVisibility(View.VISIBLE);
			}
		}
	}

	// Top users, then (if the user ranks below them) an optional divider, the neighbors above,
	// the current user and the neighbors below. Also records the current user's list position.
	private ImmutableList<LeaderboardUser> getDisplayedUserList() {
		ImmutableList.Builder<LeaderboardUser> builder = new ImmutableList.Builder<LeaderboardUser>();

		builder.addAll(leaderboard.leaderboardUsers);

		if (leaderboard.userNeighbors != null) {
		    // Only when the user ranks below the last top user are the user and neighbours merged;
		    // otherwise the neighbours are appended unchanged.
		    if (leaderboard.userRank > leaderboard.leaderboardUsers.get(leaderboard.leaderboardUsers.size() - 1).rank) {
                // A gap row is added only if both the user and the first neighbour sit past the
                // rank just after the top list. Example: 10 top users, userRank 50, first
                // neighbour rank 48 gives 48 > 11, so a divider is added; a first neighbour at
                // rank 11 adds none.
                if (leaderboard.userRank > leaderboard.leaderboardUsers.size() + 1
                        && leaderboard.userNeighbors.get(0).rank > leaderboard.leaderboardUsers.size() + 1) {
                    builder.add(new LeaderboardUser());
                    displayDivider = true;
                }

                // Counts the neighbours ranked above the user, e.g. 50 - 48 = 2, so the user row
                // goes after the first two neighbours. A negative count is clamped to 0.
                int aboveIndex = leaderboard.userRank - leaderboard.userNeighbors.get(0).rank;
                aboveIndex = aboveIndex < 0 ? 0 : aboveIndex;

                builder.addAll(leaderboard.userNeighbors.subList(0, aboveIndex));

                // The user's row is built from the leaderboard's rank and value plus the current
                // user's id and name.
                LeaderboardUser user = new LeaderboardUser();
                user.rank = leaderboard.userRank;
                user.value = leaderboard.userValue;
                user.userId = core.currentUser.userId;
                user.username = core.currentUser.username;

                builder.add(user);

                builder.addAll(leaderboard.userNeighbors.subList(aboveIndex, leaderboard.userNeighbors.size()));
            } else {
                builder.addAll(leaderboard.userNeighbors);
            }
		}

		ImmutableList<LeaderboardUser> userList = builder.build();
        // The list size is kept as a "not found" marker when no row carries the current user's id.
        userPosition = userList.size();

		for (int i = 0; i < userList.size(); i++) {
			// The first match wins, so a top-list entry for the user comes before the inserted
			// row.
			if (userList.get(i).userId == core.currentUser.userId) {
                userPosition = i;
				break;
			}
		}

		return userList;
	}

	@Override
	public void onLoadView() {
		super.onLoadView();

		if (leaderboard != null) {
			// The value label is filled only for a nonzero rank with a value present.
			if (leaderboard.userRank != null && leaderboard.userRank != 0) {
				if (leaderboard.userValue != null) {
					userValueLabel.setText(Utility.formatDecimal(leaderboard.userValue, false));
				}
			}

			userList.setAdapter(new LeaderboardUserAdapter(getActivity(), getDisplayedUserList()));
			userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(final AdapterView<?> adapterView, final View view, int position, long id) {
					LeaderboardUser user = ((LeaderboardUserAdapter)adapterView.getAdapter()).getItem(position);

					// Rows without a username do nothing when tapped; the divider row is a bare
					// new LeaderboardUser.
					if (user.username != null) {
						core.mediaManager.playClick();

						((MainActivity)getActivity()).showUserProfile(user.userId);
					}
				}
			});
            // Tapping the pinned row or the divider scrolls the list to the user's own row.
            View.OnClickListener onUserClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scrollToSelf();
                }
            };
            userRankContainer.setOnClickListener(onUserClickListener);
			leaderboardDivider.setOnClickListener(onUserClickListener);
            leaderboardDivider.setVisibility(displayDivider ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Playable means the machine is active, not marked coming soon, and unlocked per GameChoice.
	 */
	private boolean isPlayableMachine(SlotRuleSet ruleSet) {
		if (ruleSet == null) {
			return false;
		}

		if (!ruleSet.isActive() || ruleSet.isComingSoon()) {
			return false;
		}
		if (!GameChoice.unlocked(ruleSet)) {
			return false;
		}

		return true;
	}
	
	/**
	 * Each outcome re-enables the header only while the fragment is resumed. Success opens the
	 * slot room when hosted by MainActivity, and failure shows the server's friendly message.
	 */
	SlotsManager.SlotsCallback getJoinSlotRoomCallback(final SlotRuleSet ruleSet) {
		return new SlotsManager.SlotsCallback() {
			@Override
			public void onSuccess(SlotRoomView result) throws RemoteClient.FriendlyException {
				DebugLog.d(TAG, "Successfully joined slot room " + result.toString());
                if (isResumed()) {
                    header.setEnabled(true);

                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).showSlots(result, ruleSet);
                    }
                }
			}
			
			@Override
			public void onFailure(RemoteClient.Failure failure) {
				DebugLog.e(TAG, "Failed to join slot room " + failure.friendlyMessage);
                if (isResumed()) {
                    header.setEnabled(true);

                    Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_SHORT).show();
                }
			}
			
			@Override
			public void onCancel() {
                if (isResumed()) {
                    header.setEnabled(true);
                }
			}
		};
	}

	private boolean showRewards() {
		if (leaderboard != null) {
			if (leaderboard.leaderboardRewards != null && leaderboard.leaderboardRewards.size() >= 3) {
				return true;
			}
		}

		return false;
	}
	
	private boolean showSlotMachine() {
		// Ids above zero mean a slot machine is linked to this leaderboard.
		return leaderboard != null && leaderboard.slotMachineId > 0;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(STATE_TITLE, title);

		if (leaderboard != null) {
			// Saved as the model's string form, which onCreate parses back as a JSONObject.
			outState.putString(STATE_LEADERBOARD, leaderboard.toString());
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Hides the pinned row once the list shows the row past userPosition. Example: first 0, 12
		// visible, userPosition 10 gives 12 > 11, so it is hidden. With a divider, the threshold
		// becomes top count plus 2, e.g. 12 for 10 top users.
		int dividerPosition = leaderboard.leaderboardUsers.size() + 1;

		if (visibleItemCount > 0) {
			userRankContainer.setVisibility(firstVisibleItem + visibleItemCount > userPosition + 1
				? View.GONE : View.VISIBLE);

			if (displayDivider) {
                dividerPosition++;
                leaderboardDivider.setVisibility(firstVisibleItem + visibleItemCount > dividerPosition
                    ? View.GONE : View.VISIBLE);
            }
		}

	}

	/**
	 * Required by OnScrollListener; scroll state changes need no handling.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) { }
}
