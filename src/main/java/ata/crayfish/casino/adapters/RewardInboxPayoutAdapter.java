/*
 * Binds reward inbox entries to rows of a paginated list, showing each entry's title, description,
 * amount with a chips or diamonds icon, elapsed time and an icon picked by reward type, plus a
 * collect button. getView asks the base adapter whether to fetch the next page, reuses row views
 * through a holder kept in the view tag, and gives the collect button a callback that updates the
 * row when the server answers. The callback compares the button's tag with its own reward, so a
 * row since rebound to another reward is not changed. reset and loadNextPage move the page
 * counter, and loadPage turns it into an offset for the delegate.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.widget.CustomFontButton;
import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.crayfish.casino.managers.RewardInboxManager;
import ata.crayfish.casino.models.RewardInbox;

import itembox.crayfish.x.R;

import java.util.List;

import org.json.JSONException;

public class RewardInboxPayoutAdapter extends PaginatedAdapter<RewardInbox>
{
	private static final String TAG = RewardInboxPayoutAdapter.class.getCanonicalName();
	/**
	 * Used with the page counter to form the request offset, e.g. page 2 gives offset 20.
	 */
	private static final int PAGE_SIZE = 10;

	// Inner class ViewHolder
	protected static class RewardInboxPayoutCellViewHolder
	{
		/**
		 * Looked up once per inflated row and reused each time the row is recycled, avoiding
		 * repeated findViewById calls.
		 */
		TextView title;
		TextView text;
		TextView timeText;
		ImageView icon;
		ImageView coinPop;
		ProgressBar loadingIndicator;
		CustomFontButton collectButton;
		RelativeLayout payoutCell;
		ImageView balanceIcon;
		TextView balance;
		TextView collected;
		ImageView checkmark;
		ImageView leaderboardBadge;
	}

	public RewardInboxPayoutAdapter(Context context, List<RewardInbox> rewards, PaginatedAdapter.PaginatedListDelegate paginationInterface)
	{
		super(context, R.layout.cell_reward_payout, rewards, PAGE_SIZE, paginationInterface);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// Paging is driven from binding: each bound position is checked, and the next request goes
		// out while the list scrolls.
		if(shouldLoadNextPage(position))
		{
			loadNextPage();
		}

		// Set up variables for the cell view
		final RewardInbox rewardInbox = getItem(position);
		RewardInboxPayoutCellViewHolder holder;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A null convertView means no recycled row, so one is inflated and its holder stored in
		// the tag; otherwise the tag already holds that holder.
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.cell_reward_payout, parent, false);

			holder = new RewardInboxPayoutCellViewHolder();
			holder.icon = (ImageView)convertView.findViewById(R.id.iv_icon);
			holder.title = (TextView)convertView.findViewById(R.id.tv_payout_title);
			holder.text = (TextView)convertView.findViewById(R.id.tv_payout_text);
			holder.timeText = (TextView)convertView.findViewById(R.id.tv_payout_time_text);
			holder.collectButton = (CustomFontButton)convertView.findViewById(R.id.btn_collect);
			holder.coinPop = (ImageView)convertView.findViewById(R.id.iv_coin_pop);
			holder.loadingIndicator = (ProgressBar)convertView.findViewById(R.id.pb_loading_indicator);
			holder.payoutCell = (RelativeLayout)convertView.findViewById(R.id.rl_payout_cell);
			holder.balanceIcon = (ImageView)convertView.findViewById(R.id.iv_balance_icon);
			holder.balance = (TextView)convertView.findViewById(R.id.tv_balance);
			holder.collected = (TextView)convertView.findViewById(R.id.tv_collected);
			holder.checkmark = (ImageView)convertView.findViewById(R.id.iv_checkmark_icon);
			holder.leaderboardBadge = (ImageView)convertView.findViewById(R.id.iv_leaderboard_badge);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (RewardInboxPayoutCellViewHolder)convertView.getTag();
		}
		
		// Set on every bind because a recycled row keeps its previous background; even positions
		// are clear and odd ones use the alternate color.
		if (position % 2 == 0)
		{
			holder.payoutCell.setBackgroundResource(R.color.clear);
		}
		else
		{
			holder.payoutCell.setBackgroundResource(R.color.alternate_cell_bg);
		}

		holder.title.setText(rewardInbox.title);
		holder.text.setText(rewardInbox.description);

		// Set balance icon
		if (rewardInbox.points > 0)
		{
			// Diamonds are shown only when points is positive; otherwise the chip balance is
			// shown, including when both are zero.
			holder.balance.setText(Utility.formatDecimal(rewardInbox.points, true));
			holder.balanceIcon.setImageResource(R.drawable.diamond_ic_small);
		}
		else
		{
			holder.balance.setText(Utility.formatDecimal(rewardInbox.balance, true));
			holder.balanceIcon.setImageResource(R.drawable.chips_ic_small);
		}
		
		// set time text
		holder.timeText.setText(Utility.formatFuzzyTimeSince(rewardInbox.awardDate));

		// Set icon based on reward type
		holder.leaderboardBadge.setVisibility(View.GONE);
		// The badge was hidden just above so a recycled row from a leaderboard reward does not
		// keep it; only leaderboard ranks 1 to 3 show it again.
		switch(rewardInbox.rewardType)
		{
			case RewardInboxManager.REWARD_TYPE_GIFT:
				int itemId = 0;
				try 
				{
					// The asset name is built from the item id, e.g. item_id 42 gives "item_42",
					// with the gift box as fallback; if item_id cannot be read the gift box is set
					// directly.
					itemId = rewardInbox.data.getInt("item_id");
					core.assetManager.setDrawable(holder.icon, "item_"+itemId, R.drawable.gift_box_large);
				} 
				catch (JSONException e) 
				{
					Log.d(TAG, "Unable to parse gift reward: "+e.getMessage());
					holder.icon.setImageResource(R.drawable.gift_box_large);
				}
				break;
			case RewardInboxManager.REWARD_TYPE_TOURNAMENT:
				int rank = 0;
				try 
				{
					rank = rewardInbox.data.getInt("rank");
				} 
				catch (JSONException e) 
				{
					Log.d(TAG, "Unable to parse tournament reward: "+e.getMessage());
				}
				// Ranks other than 1 to 3, including 0 after a parse failure, show the default
				// reward icon.
				switch(rank)
				{
					case 1:
						holder.icon.setImageResource(R.drawable.icon_trophy_1);
						break;

					case 2:
						holder.icon.setImageResource(R.drawable.icon_trophy_2);
						break;

					case 3:
						holder.icon.setImageResource(R.drawable.icon_trophy_3);
						break;

					default:
						holder.icon.setImageResource(R.drawable.bonus_tile4);
						break;
				}
				break;
			case RewardInboxManager.REWARD_TYPE_LEADERBOARD:
				// Reuses the rank variable declared in the tournament case, since all cases share
				// one switch scope. If rank parses but slot_machine_id fails, rank keeps its value
				// and the icon falls back to "lobby_icon_0".
				rank = 0;
				int slotMachineId = 0;
				try 
				{
					rank = rewardInbox.data.getInt("rank");
					slotMachineId = rewardInbox.data.getInt("slot_machine_id");
				} 
				catch (JSONException e) 
				{
					Log.d(TAG, "Unable to parse leaderboard reward: "+e.getMessage());
				}
				// No default branch: ranks outside 1 to 3 leave the badge hidden.
				switch(rank)
				{
					case 1:
						holder.leaderboardBadge.setImageResource(R.drawable.icon_leaderboard_1);
						holder.leaderboardBadge.setVisibility(View.VISIBLE);
						break;
					case 2:
						holder.leaderboardBadge.setImageResource(R.drawable.icon_leaderboard_2);
						holder.leaderboardBadge.setVisibility(View.VISIBLE);
						break;
					case 3:
						holder.leaderboardBadge.setImageResource(R.drawable.icon_leaderboard_3);
						holder.leaderboardBadge.setVisibility(View.VISIBLE);
						break;
				}
				// E.g. slot machine 7 requests "lobby_icon_7", with the default lobby icon as
				// fallback.
				core.assetManager.setDrawable(holder.icon, 
					"lobby_icon_" + slotMachineId, 
					R.drawable.default_lobby_icon);
				break;
			case RewardInboxManager.REWARD_TYPE_GROUP_PURCHASE_BONUS:
				holder.icon.setImageResource(R.drawable.ic_group_bonus_reward);
				break;
			case RewardInboxManager.REWARD_TYPE_GROUP_SHARED_JACKPOT:
				holder.icon.setImageResource(R.drawable.ic_group_jackpot_reward);
				break;
			default:
				 holder.icon.setImageResource(R.drawable.bonus_tile4);
				break;
		}

		// Enable/disable collect button based on rewardInbox status
		if(rewardInbox.collected)
		{
			// INVISIBLE rather than GONE keeps the button's space in the layout while the
			// collected label and checkmark show.
			holder.collectButton.setVisibility(View.INVISIBLE);
			holder.collectButton.setEnabled(false);
			holder.collected.setVisibility(View.VISIBLE);
			holder.checkmark.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.collectButton.setVisibility(View.VISIBLE);
			holder.collectButton.setEnabled(true);
			holder.collected.setVisibility(View.GONE);
			holder.checkmark.setVisibility(View.INVISIBLE);
		}
		// Reset on every bind, so a recycled row shows no spinner even if an earlier request for
		// its old reward is still pending.
		holder.loadingIndicator.setVisibility(View.GONE);

		// This tag is what the callback's isStillBound compares against, so it must be set on
		// every bind.
		holder.collectButton.setTag(rewardInbox);
		final CollectPayoutCallback callback = new CollectPayoutCallback(rewardInbox, holder.collectButton, holder.coinPop, holder.loadingIndicator, holder.collected, holder.checkmark);
		holder.collectButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The spinner shows and the button is disabled before the request to block repeat
				// taps; only a failure while still bound enables it again.
				holder.loadingIndicator.setVisibility(View.VISIBLE);
				holder.collectButton.setEnabled(false);

				core.rewardInboxManager.collectReward(rewardInbox.id, callback);
			}
		});

		return convertView;
	}
	
	/**
	 * Callback class for collecting reward inbox payouts.
	 */
	private class CollectPayoutCallback implements RemoteClient.Callback<Void>
	{
		/**
		 * These views belong to the row as it was bound; by the time the response arrives the row
		 * may show a different reward.
		 */
		private RewardInbox rewardInbox;
		private CustomFontButton button;
		private ImageView coinPop;
		private View loading;
		private TextView collected;
		private ImageView checkmark;

		public CollectPayoutCallback(RewardInbox payout, CustomFontButton button, ImageView coinPop, View loading, TextView collected, ImageView checkmark)
		{
			rewardInbox = payout;
			this.button = button;
			this.coinPop = coinPop;
			this.loading = loading;
			this.collected = collected;
			this.checkmark = checkmark;
		}

		/**
		 * Identity check: true only while the button's tag is this very RewardInbox object. A
		 * later bind of the row to another reward retags the button and makes this false.
		 */
		private boolean isStillBound()
		{
			return button != null && button.getTag() == rewardInbox;
		}

		@Override
		public void onSuccess(Void result) throws RemoteClient.FriendlyException
		{
			DebugLog.d(TAG, "Successfully collected reward inbox payout :"+rewardInbox.balance+" chips and "+rewardInbox.points+" diamonds.");
			// Marked on the model whether or not the row is still bound, so the next getView for
			// this reward draws the collected state.
			rewardInbox.collected = true;
			core.mediaManager.startEventOneShot("FreebieCollect");
			core.noticeManager.rewardInboxCollected();

			if(loading != null && isStillBound())
			{
				loading.setVisibility(View.GONE);
			}
			// Trigger coin pop animation
			if(button != null && coinPop != null && isStillBound())
			{
				coinPop.setImageResource(-1);
				coinPop.setImageResource(R.drawable.animation_coin_pop);
				((AnimationDrawable)coinPop.getDrawable()).start();
				// Mirrors the collected branch in getView so the row matches what a fresh bind
				// would show.
				button.setVisibility(View.INVISIBLE);
				collected.setVisibility(View.VISIBLE);
				checkmark.setVisibility(View.VISIBLE);
			}

		}

		@Override
		public void onFailure(RemoteClient.Failure failure)
		{
			DebugLog.e(TAG, "Failed to collect payout: "+failure.friendlyMessage);
			// The toast is shown even when the row has been rebound, so the user still learns the
			// collect failed.
			Toast.makeText(getContext(), "Failed to collect payout: "+failure.friendlyMessage, Toast.LENGTH_SHORT).show();
			if(loading != null && isStillBound())
			{
				loading.setVisibility(View.GONE);
			}
			if(isStillBound())
			{
				// Only re-enabled when still bound; otherwise getView has already set the button
				// for the reward now in the row.
				button.setEnabled(true);
			}
		}
	}


	/**
	 * Clears the list and reloads the first page with the cache cleared.
	 */
	@Override
	public void reset()
	{
		// The list is cleared only when the backing list exists.
		if (objects != null)
		{
			clear();
		}

		this.page = initialPage;
		this.loadingNextPage = true;
		// Resetting noMorePages lets paging resume after an earlier end of data.
		this.noMorePages = false;

		// Notifies before requesting, so the list shows empty until the first page arrives.
		notifyDataSetChanged();
		// Passing true asks the delegate to clear its cache, unlike loadNextPage which passes
		// false.
		loadPage(true);
	}

	/**
	 * Requests the next page of objects. The page number is incremented
	 * beforehand since the page variable no longer refers to the page currently
	 * displayed, but rather to the page to be loaded.
	 */
	@Override
	protected void loadNextPage()
	{
		// E.g. moving from page 0 to page 1 requests offset 10 with the page size of 10.
		this.page++;
		this.loadingNextPage = true;
		loadPage(false);
	}


	/**
	 * Calls the data delegate to retrieve the page to be loaded based on the instance's
	 * pageSize and page variables.  The cache will be cleared if parameter is true.
	 * @param cache whether the cache should be cleared
	 */
	private void loadPage(boolean cache)
	{
		// Offset counts items, not pages: page 3 with pageSize 10 asks for items starting at 30.
		int offset = this.page*this.pageSize;
		paginatedListDelegate.getPage(offset, this.pageSize, cache);
	}



}
