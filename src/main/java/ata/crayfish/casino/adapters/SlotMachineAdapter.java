/*
 * Shows slot machines in a list, one recycled cell per SlotRuleSet, with lock state, bet info, a
 * live jackpot meter, a tournament countdown and a happy-hour frame. getView binds a new or
 * recycled cell and hands the time-dependent parts to updateContent. updateViews calls
 * updateContent again for the visible rows only, after advancing jackpots and tournament clocks.
 * Jackpot values arrive asynchronously through setupJackpotInfo; until its callback succeeds,
 * finishedJackpotSetup stays false and no jackpot is drawn. Tournament countdowns need
 * setupTournamentTimes to fill tournamentTimes before updateTournaments can refresh them, and
 * addObjects keeps the list filtered and ordered.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.models.AchievementSet;
import ata.crayfish.casino.models.BetLevel;
import ata.crayfish.casino.models.GameChoice;
import ata.crayfish.casino.models.leaderboard.SlotTournament;
import ata.crayfish.casino.models.slots.Jackpot;
import ata.crayfish.casino.models.slots.SlotRuleSet;

import itembox.crayfish.x.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SlotMachineAdapter extends BaseAdapter<SlotRuleSet>
{
	/**
	 * Jackpot per slot id; the server result replaces it wholesale, and updateJackpots advances it
	 * locally between fetches.
	 */
	private Map<Integer, Jackpot> jackpots = new HashMap<Integer, Jackpot>();
	/**
	 * Countdown state per slot machine id, filled by setupTournamentTimes and refreshed by
	 * updateTournaments.
	 */
	private Map<Integer, Times> tournamentTimes = new HashMap<Integer, Times>();
	/**
	 * Server time at which jackpot values were last advanced; the next advance adds rate times the
	 * gap since this moment.
	 */
	private int lastUpdateTimestamp = 0;
	/**
	 * Gate for all jackpot drawing and advancing; it is false while a fetch is pending or after
	 * one fails.
	 */
	private boolean finishedJackpotSetup = false;
	private static final String TAG = SlotMachineAdapter.class.getCanonicalName();
	private CasinoApplication core;

	public SlotMachineAdapter(Context context, List<SlotRuleSet> objects)
	{
		super(context, R.layout.cell_slot_machine, objects);
		this.context = context;
		// Shared application instance supplying the asset, slot and tech-tree managers, the
		// current user and the server time.
		core = CasinoApplication.sharedApplication;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A non-null convertView is a recycled cell whose ViewHolder is already in its tag, so
		// only new cells are inflated and looked up.
		View cell = convertView;
		ViewHolder viewHolder;
		
		if(cell == null)
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			cell = inflater.inflate(R.layout.cell_slot_machine, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.background = (ImageView) cell.findViewById(R.id.iv_background);
			viewHolder.slotBackground = (ImageView) cell.findViewById(R.id.iv_slot_background);
			viewHolder.slotLogo = (ImageView) cell.findViewById(R.id.iv_slot_logo);
			viewHolder.currencyIcon = (ImageView) cell.findViewById(R.id.iv_min_bet_icon);
			viewHolder.minBetLabel = (TextView) cell.findViewById(R.id.tv_min_bet);
			viewHolder.minBetDescLabel = (TextView) cell.findViewById(R.id.tv_min_bet_desc);
			viewHolder.lineLabel = (TextView)cell.findViewById(R.id.tv_lines);
			viewHolder.labelsContainer = cell.findViewById(R.id.ll_labels_container);
			viewHolder.currentPlaying = (ImageView) cell.findViewById(R.id.iv_now_playing);
			viewHolder.jackpotContainer = cell.findViewById(R.id.rl_jackpot_container);
			viewHolder.jackpotImage = (ImageView)cell.findViewById(R.id.iv_jackpot);
			viewHolder.jackpotLabel = (TextView)cell.findViewById(R.id.tv_jackpot);
			viewHolder.lockedContainer = cell.findViewById(R.id.ll_locked_container);
			viewHolder.lockedIcon = (ImageView)cell.findViewById(R.id.iv_locked_icon);
			viewHolder.unlockLevelLabel = (TextView)cell.findViewById(R.id.tv_unlock_level);
			viewHolder.diamondPurchaseIcon = (ImageView) cell.findViewById(R.id.iv_diamond_purchase_icon);
			viewHolder.slotPriceLabel = (TextView) cell.findViewById(R.id.tv_slot_price);
			viewHolder.slotPriceContainer = cell.findViewById(R.id.rl_slot_price_container);
			viewHolder.orText = (TextView) cell.findViewById(R.id.tv_or_text);
			viewHolder.loadingIcon = (ImageView) cell.findViewById(R.id.iv_loading_icon);
			viewHolder.frameBackground = (ImageView) cell.findViewById(R.id.iv_frame_background);
			viewHolder.tournamentContainer = cell.findViewById(R.id.rl_tournament_container);
			viewHolder.tournamentTimeTitle = (TextView)cell.findViewById(R.id.tv_tournament_time_title);
			viewHolder.tournamentTimeText = (TextView)cell.findViewById(R.id.tv_tournament_time_text);
			viewHolder.tournamentRewardTitle = (TextView)cell.findViewById(R.id.tv_tournament_reward_title);
			viewHolder.tournamentRewardIcon = (ImageView)cell.findViewById(R.id.iv_tournament_reward_icon);
			viewHolder.tournamentRewardText = (TextView)cell.findViewById(R.id.tv_tournament_reward_text);
			viewHolder.happyHourContainer = cell.findViewById(R.id.ll_happy_hour_container);
			viewHolder.happyHourTimerText = (TextView)cell.findViewById(R.id.tv_happy_hour_timer);
			cell.setTag(viewHolder);
		}
		SlotRuleSet slot = getItem(position);
		ViewHolder holder = (ViewHolder) cell.getTag();
		final boolean unlocked;
		
			// Recycled cells keep whatever state the previous slot left, so every toggled view is
			// reset to its default before this slot's state is applied.
			holder.currentPlaying.setVisibility(View.GONE);
			holder.lockedIcon.setVisibility(View.GONE);
			holder.lockedContainer.setVisibility(View.GONE);
			holder.loadingIcon.setVisibility(View.GONE);
			holder.slotLogo.setVisibility(View.VISIBLE);
			holder.slotLogo.setAlpha(0xFF);
			holder.slotBackground.setAlpha(0xFF);
			unlocked = GameChoice.unlocked(slot);
		
		// Work out what elements should be showing on this slot machine
			if (slot.isComingSoon())
			{
				// Coming-soon slots show only a placeholder background: the labels, currency icon
				// and logo are hidden and their text is cleared so recycled values don't linger.
				holder.labelsContainer.setVisibility(View.GONE);
				holder.currencyIcon.setVisibility(View.INVISIBLE);
				holder.minBetLabel.setText("");
				holder.lineLabel.setText("");
				holder.unlockLevelLabel.setText("");
				holder.slotBackground.setImageResource(R.drawable.bg_comingsoon);
				holder.slotLogo.setVisibility(View.GONE);
			}
			else
			{
				holder.labelsContainer.setVisibility(View.VISIBLE);
				holder.currencyIcon.setVisibility(View.VISIBLE); 
				// Point-operated slots show the diamond icon with the label BET; the others show
				// chips with MIN BET.
				if(slot.isPointOperated())
				{
					holder.currencyIcon.setImageResource(R.drawable.diamond_ic);
					holder.minBetDescLabel.setText("BET");
				}
				else
				{
					holder.currencyIcon.setImageResource(R.drawable.chips_ic);
					holder.minBetDescLabel.setText("MIN BET");
				}
				holder.minBetLabel.setText(String.valueOf(slot.getMinBet()));
				holder.lineLabel.setText(String.valueOf(slot.getMaxLines()));
				// Both images load by slot id through the asset manager, with the given resource
				// passed as the fallback drawable.
				core.assetManager.setDrawable(holder.slotBackground, "slot_logos/slot_logo_bg_" + slot.getId(), R.drawable.bg_loading);
				core.assetManager.setDrawable(holder.slotLogo, "slot_logos/slot_logo_" + slot.getId(), R.drawable.blank_img);
			
		}
			
			//Jackpot logic
			if (slot.getJackpotType() != 0 && finishedJackpotSetup && !slot.isComingSoon() && jackpots.get(slot.getId()) != null)
			{
				// The jackpot is shown only when the slot has a jackpot type, is not coming soon,
				// setup has finished and the fetched map holds this slot's id; types 1 and 3 use
				// the chip artwork and the others use the diamond one.
				holder.jackpotContainer.setVisibility(View.VISIBLE);
				holder.jackpotLabel.setText(Utility.formatDecimal(jackpots.get(slot.getId()).value, false));
				if (slot.getJackpotType() == 1 || slot.getJackpotType() == 3)
				{
					holder.jackpotImage.setImageResource(R.drawable.jackpot_cell);
				}
				else
				{
					holder.jackpotImage.setImageResource(R.drawable.jackpot_diamond_cell);
				}
			}
			else
			{
				holder.jackpotContainer.setVisibility(View.GONE);
			}
				//Tournament logic
			SlotTournament tournament = core.getActiveTournament(slot.getId());
			// Remaining time counts only if the slot has both an active tournament and a cached
			// countdown; otherwise it is 0, which later selects the non-tournament frame.
			Times tournamentTime = tournamentTimes.get(slot.getId());
			final long tournamentTimeLeft;
			
			if(tournamentTime != null && tournament != null)
			{
				tournamentTimeLeft = tournamentTime.getRemainingTime();
			}
			else
			{
				tournamentTimeLeft = 0;
			}
			
			if (tournamentTimeLeft > 0)
			{
				holder.tournamentTimeTitle.setText("TIME LEFT");
				// The first reward entry is shown as the headline reward; an empty reward list
				// leaves the previous text in place.
				if (tournament.rewards.size() > 0)
				{
					holder.tournamentRewardText.setText(Utility.formatDecimal(tournament.rewards.get(0), true, 5, 2));
				}
			}
			
			// The jackpot image is then set to an animation drawable chosen by type, with type 2
			// getting the diamond one. The drawable is cached so updateContent can start or stop
			// it on later refreshes.
			if (slot.getJackpotType() == 2)
				holder.jackpotImage.setImageResource(R.drawable.animation_slot_diamond_jackpot_background);
			else
				holder.jackpotImage.setImageResource(R.drawable.animation_slot_jackpot_background);
			holder.jackpotImageAnimation = (AnimationDrawable)holder.jackpotImage.getDrawable();
		
			// Same jackpot selection rule that updateView uses, so the first binding and periodic
			// refreshes agree; null hides the meter.
			final Jackpot jackpot = (slot.getJackpotType() != 0 && !slot.isComingSoon() && finishedJackpotSetup) ? jackpots.get(slot.getId()) : null;
			updateContent(holder, tournamentTimeLeft, slot, jackpot, unlocked);
			
		
		return cell;
	}
	
	@Override
	public void addObjects(List<SlotRuleSet> newObjects)
	{
		boolean modified = false;
		if(newObjects == null){
			return;
		}
		
		// A slot is added only if it is not already present, is active and passes the
		// required-version check; "present" means whatever SlotRuleSet.equals defines.
		for(SlotRuleSet slot : newObjects)
		{
			if(!objects.contains(slot))
			{
				if (slot.isActive() && slot.getRequiredAndroidVersion() <= 256)
				{
					objects.add(slot);
					modified = true;
				}
			}
		}
		
		// The list is sorted and notified only when something was added, which avoids needless
		// list rebuilds.
		if(modified)
		{
			// Order: slots with an active tournament come first, then point-operated slots while
			// happy hour is active, then ascending sortIndex. Example: A (tournament, sortIndex 9)
			// precedes B (no tournament, sortIndex 1).
			Collections.sort(objects, new Comparator<SlotRuleSet>() 
			{

				@Override
				public int compare(SlotRuleSet lhs, SlotRuleSet rhs)
				{
					SlotTournament lhsTournament = core.getActiveTournament(lhs.getId());
					SlotTournament rhsTournament = core.getActiveTournament(rhs.getId());

					if (lhsTournament != null && rhsTournament == null)
						return -1;
					if (rhsTournament != null && lhsTournament == null)
						return 1;
					
					
					boolean isHappyHour1 = core.currentUser.isHappyHourActive() && lhs.isPointOperated();
					boolean isHappyHour2 = core.currentUser.isHappyHourActive() && rhs.isPointOperated();
					
					if (isHappyHour1 && !isHappyHour2)
						return -1;
					if (!isHappyHour1 && isHappyHour2)
						return 1;
					
					int lhsIndex = lhs.sortIndex;
					int rhsIndex = rhs.sortIndex;
					if(lhsIndex < rhsIndex)
						return -1;
					if(lhsIndex == rhsIndex)
						return 0;
					return 1;
				}
			});
			notifyDataSetChanged();
		}
	}
	
	public void setupJackpotInfo()
	{
		// Clearing the map and lowering the gate first hides every jackpot until the new result
		// arrives.
		finishedJackpotSetup = false;
		jackpots.clear();
		core.slotsManager.getSlotDetails(slotDetailsCallback);
	}
	
	private RemoteClient.Callback<Map<Integer, Jackpot>> slotDetailsCallback = new RemoteClient.Callback<Map<Integer, Jackpot>>()
	{

		@Override
		public void onSuccess(Map<Integer, Jackpot> result) throws RemoteClient.FriendlyException
		{
			Log.d(TAG, "Successfully got slot details.");
			// The result map replaces the old one, and the timestamp becomes the base for local
			// accrual.
			jackpots = result;
			lastUpdateTimestamp = core.getCurrentServerTime();
			finishedJackpotSetup = true;
		}

		@Override
		public void onFailure(RemoteClient.Failure failure)
		{
			// On failure the gate stays false, so jackpots remain hidden until setupJackpotInfo is
			// called again.
			Log.d(TAG, "Failed to get slot details: " + failure.friendlyMessage );
		}
		
	};
	
	public void setupTournamentTimes()
	{
		for(SlotTournament tournament : core.slotTournaments)
		{
			// The initial remaining time is not clamped; updateTournaments floors it at 0 later. A
			// later tournament for the same slot id overwrites an earlier one.
			long remaining = tournament.endDate - core.getCurrentServerTime();
			tournamentTimes.put(tournament.slotMachineId, new Times(tournament.endDate, remaining));
		}
	}
	
	
	private void updateJackpots()
	{
		if(!finishedJackpotSetup)
			return;
		
		// Example: rate 3 with 10 server-time units elapsed adds 30 to the value; the cast makes
		// the multiplication use long arithmetic.
		int timePassed = core.getCurrentServerTime() - lastUpdateTimestamp;
		
		for(Map.Entry<Integer, Jackpot> jackpotEntry : jackpots.entrySet())
		{
			jackpotEntry.getValue().value += (long) jackpotEntry.getValue().rate * timePassed;
		}
		
		lastUpdateTimestamp = core.getCurrentServerTime();
	}
	
	public void updateViews(ListView listView)
	{
		// The clocks are advanced before the rows are redrawn, so each visible row shows current
		// values.
		updateJackpots();
		updateTournaments();
		
		int start = listView.getFirstVisiblePosition();
		int end = listView.getLastVisiblePosition();
		
		// Only visible rows are refreshed; off-screen rows get current values when getView binds
		// them.
		for(int i = start; i <= end; i++)
		{
			updateView(i, listView);
		}
		
	}
	
	private void updateView(int index, ListView listView)
	{
		// Adapter positions map to child indexes by subtracting the first visible position; for
		// example, first visible 5 and position 7 give child 2.
		View cell = listView.getChildAt(index - listView.getFirstVisiblePosition());
		if(cell == null)
			return;
		
		final SlotRuleSet slot = getItem(index);
		ViewHolder holder = (ViewHolder) cell.getTag();
		SlotTournament tournament;
		Times tournamentTime;
		final long remainingTime;
		// A row with a missing item or no ViewHolder tag is skipped.
		if(slot == null || holder == null)
			return;
		
		tournament = core.getActiveTournament(slot.getId());
        tournamentTime = tournamentTimes.get(slot.getId());
        remainingTime = tournamentTime != null && tournament != null ? tournamentTime.getRemainingTime() : 0;
		
		// Values are computed now and captured as finals, while the UI change runs later through
		// post on the cell's message queue.
		final Jackpot jackpot = (slot.getJackpotType() != 0 && !slot.isComingSoon() && finishedJackpotSetup) ? jackpots.get(slot.getId()) : null;
		final boolean unlocked = GameChoice.unlocked(slot);
		
		cell.post(new Runnable()
		{

			@Override
			public void run()
			{
				updateContent(holder, remainingTime, slot, jackpot, unlocked); 
			}
			
		});
		
	}

	/**
	 * Applies the time- and lock-dependent parts of a cell: the frame and tournament panel, the
	 * locked overlay or playable state, and the jackpot meter. getView calls it directly and
	 * updateView calls it through post, so it reads only the holder's cached views.
	 */
	private void updateContent(ViewHolder holder, long tournamentRemainingTime, SlotRuleSet slot, Jackpot jackpot, boolean unlocked)
	{
		// Frame priority: a running tournament beats happy hour, which applies only to playable
		// point-operated slots; otherwise the frame is hidden and its animation stopped.
		if(tournamentRemainingTime > 0)
		{
			holder.background.setVisibility(View.GONE);
			holder.tournamentContainer.setVisibility(View.VISIBLE);
			holder.tournamentTimeText.setText(Utility.formatHHMMSS(tournamentRemainingTime));
			holder.frameBackground.setVisibility(View.VISIBLE);
			holder.frameBackground.setImageResource(R.drawable.animation_slot_tournament_background);
			((AnimationDrawable)holder.frameBackground.getDrawable()).start();
		}
		else if(!slot.isComingSoon() && slot.isPointOperated() && core.currentUser.isHappyHourActive())
		{
			holder.background.setVisibility(View.VISIBLE);
			holder.tournamentContainer.setVisibility(View.GONE);
			holder.frameBackground.setVisibility(View.VISIBLE);
			holder.frameBackground.setImageResource(R.drawable.animation_happy_hour_frame);
			((AnimationDrawable)holder.frameBackground.getDrawable()).start();
		}
		else
		{
			holder.background.setVisibility(View.VISIBLE);
			holder.tournamentContainer.setVisibility(View.GONE);
			holder.frameBackground.setVisibility(View.GONE);
			((AnimationDrawable)holder.frameBackground.getDrawable()).stop();
		}


	//Slot locked logic
		if (slot.isComingSoon())
		{
			holder.happyHourContainer.setVisibility(View.GONE);
		}
		else if (!unlocked && !core.currentUser.hasUserAchievement(slot.getUnlockAchievementId()))
		{
			// A slot counts as locked only if GameChoice reports it locked and the user lacks its
			// unlock achievement. The achievement set then supplies the required level and an
			// optional diamond price.
			AchievementSet set = core.techTree.getAchievementSet(slot.getUnlockAchievementId());
			
			Integer scUnlockLevel = set.getUnlockSlotLevel(slot.getUnlockAchievementLevel());
			Integer dmdPurchaseRequired = set.getPurchasePrice(slot.getUnlockAchievementLevel());
			
			holder.lockedIcon.setVisibility(View.VISIBLE);
			holder.lockedContainer.setVisibility(View.VISIBLE);
			holder.happyHourContainer.setVisibility(View.GONE);
			
			// A null price hides the price panel; otherwise the amount is shown as a plain
			// integer.
			if (dmdPurchaseRequired != null)
			{
				holder.slotPriceContainer.setVisibility(View.VISIBLE);
				holder.slotPriceLabel.setText(String.format("%d", dmdPurchaseRequired));
			}
			else
			{
				holder.slotPriceContainer.setVisibility(View.GONE);
			}
			
			holder.unlockLevelLabel.setText(String.format("LV%d", scUnlockLevel));
			// Locked art is drawn at alpha 0x66, which is 102 of 255, about 40 percent opacity.
			holder.slotBackground.setAlpha(0x66);
			holder.slotLogo.setAlpha(0x66);				
		}
		else
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// The last played machine id is read from default preferences, or -1 when absent; a
			// match marks this cell as now playing.
			int currentGame = preferences.getInt("last_machine", -1);
		
			if(currentGame == slot.getId())
			{
				holder.currentPlaying.setVisibility(View.VISIBLE);	
			}
		
			holder.slotLogo.setAlpha(0xFF);
			holder.slotBackground.setAlpha(0xFF);
		
			// The loading icon flags slots whose machine assets are not yet downloaded.
			if(!core.assetManager.isMachineDownloaded(slot))
				holder.loadingIcon.setVisibility(View.VISIBLE);
				
			holder.lockedIcon.setVisibility(View.GONE);
			holder.lockedContainer.setVisibility(View.GONE);
			
			if (slot.isPointOperated() && core.currentUser.isHappyHourActive())
			{
				holder.happyHourContainer.setVisibility(View.VISIBLE);
				holder.happyHourTimerText.setText(Utility.formatHHMMSS(core.currentUser.happyPeriod.remainingTime()));
			}
			else
			{
				holder.happyHourContainer.setVisibility(View.GONE);
			}
		}
		
		if(jackpot != null)
		{
			 long meterValue;
			// Type 3 scales the meter by the user's best bet: lowestBet starts at 1 and rises to
			// the highest unlocked bet level within minBet..maxBet. Example: value 1,000,000, best
			// unlocked bet 500 and maxBet 2,000 give 1,000,000 × 500 / 2,000 = 250,000. With no
			// unlocked level the meter shows value / maxBet.
			if (slot.getJackpotType() == 3)
			{
				long lowestBet = 1;
				for (BetLevel level : core.techTree.getBetLevels())
				// Find the highest unlocked bet level within this slot's bet range
				{
					int betAmount = level.betAmount;
					if (betAmount >= slot.minBet && betAmount <= slot.maxBet)
					{
						if (core.currentUser.hasUserAchievement(level.unlockAchievementId, level.unlockAchievementLevel) && betAmount > lowestBet)
							lowestBet = level.betAmount;
					}
				}
				
				meterValue = (jackpot.value * lowestBet) / slot.maxBet;
			}
			else
				meterValue = jackpot.value;
			
			holder.jackpotLabel.setText(Utility.formatDecimal(meterValue, false));
			holder.jackpotContainer.setVisibility(View.VISIBLE);
			// The animation runs only while the meter is shown and is stopped when it is hidden.
			holder.jackpotImageAnimation.start();
		}
		else
		{
			holder.jackpotContainer.setVisibility(View.GONE);
			holder.jackpotImageAnimation.stop();
		}
	}
	
	public void updateTournaments()
	{
		long currentTime = core.getCurrentServerTime();
		// Remaining time is recomputed from the stored end time on each pass and floored at 0, so
		// expired tournaments read 0 and fall back to the non-tournament frame.
		for(Map.Entry<Integer, Times> entry : tournamentTimes.entrySet())
		{
			Times times = tournamentTimes.get(entry.getKey());

			Long remainingTime = times.getEndTime() - currentTime;
			remainingTime = remainingTime < 0 ? 0 : remainingTime;
			
			entry.getValue().setRemainingTime(remainingTime);
		}
	}
	
	@Override
	public int getViewTypeCount()
	{
		// All rows use one layout, so any recycled cell fits any position.
		return 1;
	}
	
	/**
	 * Caches the cell's view lookups in its tag so findViewById runs once per inflated cell.
	 */
	private static class ViewHolder
	{
		public ImageView background;
		public ImageView slotLogo;
		public ImageView slotBackground;
		public ImageView frameBackground;
		public TextView minBetLabel;
		public TextView minBetDescLabel;
		public TextView lineLabel;
		public View labelsContainer;
		public ImageView currencyIcon;
		public ImageView currentPlaying;
		public TextView jackpotLabel;
		public TextView slotPriceLabel;
		public ImageView diamondPurchaseIcon;
		public TextView unlockLevelLabel;
		public ImageView lockedIcon;
		public View lockedContainer;
		public View jackpotContainer;
		public ImageView  jackpotImage;
		public View slotPriceContainer;
		public TextView orText;
		public ImageView loadingIcon;
		/**
		 * Set in getView from jackpotImage's drawable, then started or stopped by updateContent.
		 */
		private AnimationDrawable jackpotImageAnimation;
		public TextView tournamentTimeTitle;
		public TextView tournamentTimeText;
		public TextView tournamentRewardTitle;
		public TextView tournamentRewardText;
		public ImageView tournamentRewardIcon;
		public View tournamentContainer;
		public View happyHourContainer;
		public TextView happyHourTimerText;
	}

}
