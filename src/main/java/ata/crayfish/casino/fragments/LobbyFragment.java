/*
 * Runs the casino lobby screen. It inflates the lobby layout and wires four navigation buttons,
 * then fills up to three fixed promo cells, plus any overflow cells, with promotions fetched from
 * the promo manager. When no promotion applies, it falls back to one "play now" slot machine: the
 * last played machine, or else the cheapest unlocked one. Jackpot values fetched once in
 * onCreateView are extrapolated every second by a task that onShow schedules and onHide cancels.
 * Listeners added in onCreateView are removed in onDestroyView, and those added in onShow are
 * removed in onHide. Each button tap disables all buttons and re-enables them after a delay, only
 * if the fragment is still resumed.
 */
package ata.crayfish.casino.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.listeners.SlotJoinListener;
import ata.crayfish.casino.managers.SlotsManager;
import ata.crayfish.casino.models.Promo;
import ata.crayfish.casino.models.Sale;
import ata.crayfish.casino.models.leaderboard.Leaderboard;
import ata.crayfish.casino.models.leaderboard.LeaderboardPreview;
import ata.crayfish.casino.models.slots.Jackpot;
import ata.crayfish.casino.models.slots.SlotRoomView;
import ata.crayfish.casino.models.slots.SlotRuleSet;
import ata.crayfish.casino.utility.Appirater;
import ata.crayfish.casino.widgets.FreebieView;
import ata.crayfish.casino.widgets.SlotPromoCell;
import ata.crayfish.models.CrayfishProduct;
import ata.crayfish.models.Freebie;
import ata.crayfish.models.LoginUser;

import com.google.common.collect.ImmutableList;

import itembox.crayfish.x.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Lobby fragment that acts as the listener for freebie, sale, promo product and group changes, and
 * as the delegate that supplies callbacks to its slot promo cells.
 */
public class LobbyFragment extends BaseFragment implements Freebie.FreebieListener, Sale.SaleListener, CrayfishProduct.PromoListener, LoginUser.GroupUpdateListener, SlotPromoCell.SlotPromoCellDelegate {
    public static final String TAG = LobbyFragment.class.getCanonicalName();

    private ImageView background;
    private ImageView headerLights;
    private ImageView footerLights;
    private ImageButton buttonGroup;
    private ImageButton buttonSlots;
    private ImageButton buttonStore;
    private ImageButton buttonDiamondSlots;
    private ProgressBar loadingIndicator;
    private FreebieView freebieView;
    private TextView happyHourText;

    /**
     * Flattened promotions from the last promo request, in server order; null until the request
     * succeeds, and set back to null when it fails.
     */
    private List<Promo.PromoModel> promos;

    /**
     * Jackpots keyed by integer id, replaced wholesale by slotDetailsCallback and then grown in
     * place by updateJackpots.
     */
    private Map<Integer, Jackpot> jackpots = new HashMap<Integer, Jackpot>();
    /**
     * Server time of the last jackpot extrapolation, in the same units as
     * core.getCurrentServerTime(); the difference to the current server time is the elapsed
     * interval that gets multiplied by each rate.
     */
    private int lastUpdateTimestamp        = 0;
    /**
     * Guards updateJackpots: it stays false until slot details arrive, so the updater never
     * extrapolates from an empty or cleared map.
     */
    private boolean finishedJackpotSetup   = false;
    /**
     * Loaded from preferences in onCreateView; 0 when nothing was stored.
     */
    private long lastVideoPopupTime        = 0;
    private SlotPromoCell slotPromoCell1;
    private SlotPromoCell slotPromoCell2;
    private SlotPromoCell slotPromoCell3;
    private LinearLayout extraSlotPromoCells;

    /**
     * Store button states passed to changeStoreButton; STORE_SALE and STORE_PROMO currently show
     * the same animated image.
     */
    private static final int STORE_NORMAL     = 0;
    private static final int STORE_SALE       = 1;
    private static final int STORE_PROMO      = 2;

    /**
     * Handle of the once-per-second updater task; kept so onShow does not schedule a second copy
     * and onHide can cancel it.
     */
    private ScheduledFuture<?> pollFuture;
    /**
     * Machine used as the fallback promo and given to the activity menu; null when no logged-in
     * user, tech tree or qualifying machine is available.
     */
    private SlotRuleSet playNowSlotMachine;
    /**
     * Happy hour countdown; any previous instance is cancelled before a new one starts, so two
     * timers never write the label at once.
     */
    private CountDownTimer happyHourTimer;
    /**
     * Kept in a field so onDestroyView can remove the same instance that onCreateView registered.
     */
    private SlotJoinListener joinListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_lobby, container, false);

        background = (ImageView) v.findViewById(R.id.iv_background);
        headerLights = (ImageView) v.findViewById(R.id.iv_top_lights);
        footerLights = (ImageView) v.findViewById(R.id.iv_bottom_lights);
        buttonGroup = (ImageButton) v.findViewById(R.id.btn_group);
        buttonSlots = (ImageButton) v.findViewById(R.id.btn_slots);
        buttonStore = (ImageButton) v.findViewById(R.id.btn_store);
        buttonDiamondSlots = (ImageButton) v.findViewById(R.id.btn_diamond_slots);
        loadingIndicator = (ProgressBar) v.findViewById(R.id.pb_loading_indicator);
        freebieView = (FreebieView) v.findViewById(R.id.widget_freebie);
        happyHourText = (TextView) v.findViewById(R.id.tv_happy_hour_timer);

        slotPromoCell1 = (SlotPromoCell) v.findViewById(R.id.slot_promo_cell_1);
        slotPromoCell2 = (SlotPromoCell) v.findViewById(R.id.slot_promo_cell_2);
        slotPromoCell3 = (SlotPromoCell) v.findViewById(R.id.slot_promo_cell_3);
        extraSlotPromoCells = (LinearLayout) v.findViewById(R.id.ll_extra_slot_promo_cells);

        final MainActivity mainActivity = (MainActivity)getActivity();

        // Decoding the large lobby background can exhaust memory; the screen then continues with
        // no background instead of crashing.
        try {
            background.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.bg_slot_lobby));
        } catch (OutOfMemoryError e) {
            background.setImageDrawable(null);
        }
        // These casts assume the resources are animation lists; setting the image first is what
        // makes getDrawable() return an AnimationDrawable to start.
        headerLights.setImageResource(R.drawable.animation_header_lights);
        footerLights.setImageResource(R.drawable.animation_footer_lights);
        ((AnimationDrawable) headerLights.getDrawable()).start();
        ((AnimationDrawable) footerLights.getDrawable()).start();
        ((AnimationDrawable) buttonSlots.getDrawable()).start();

        buttonGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling everything first blocks a second tap while the navigation runs; the
                // delayed re-enable is skipped if the fragment is no longer resumed, and onResume
                // restores the buttons instead.
                setButtonsEnabled(false);
                core.mediaManager.playClick();
                mainActivity.showGroupLobby();
                setButtonsEnabledAfterDelay(true, 1000);
            }
        });

        buttonSlots.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setButtonsEnabled(false);
                core.mediaManager.playClick();
                mainActivity.showGameLobby(2);
                setButtonsEnabledAfterDelay(true, 1000);
            }
        });

        buttonStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setButtonsEnabled(false);
                core.mediaManager.playClick();
                ((MainActivity)getActivity()).showIAPStore("lobby", 1);
                setButtonsEnabledAfterDelay(true, 1000);
            }
        });

        buttonDiamondSlots.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setButtonsEnabled(false);
                core.mediaManager.playClick();
                mainActivity.showDiamondMachines();
                setButtonsEnabledAfterDelay(true, 1000);
            }
        });

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // -1 is the "no machine remembered" value that updatePlayNowMachine treats as a request
        // for the fallback search.
        int lastMachineId = prefs.getInt("last_machine", -1);

        // The flag and the map are reset before the new request so the updater cannot extrapolate
        // stale jackpots from an earlier view.
        finishedJackpotSetup = false;
        jackpots.clear();
        core.slotsManager.getSlotDetails(slotDetailsCallback);
        // The promo reply can arrive after updatePlayNowMachine below has run, and showPromos
        // reads playNowSlotMachine when it builds the fallback cell.
        core.promoManager.getPromos(promoCallback);
        
        updatePlayNowMachine(lastMachineId);

        ((MainActivity)getActivity()).setMenuSlotMachine(playNowSlotMachine);

        // if we join a slot, update the play now machine 2 seconds later
        joinListener = new SlotJoinListener() {
            @Override
            public void slotRoomJoined(final int slotId) {

                // Waits two seconds before recomputing, and does nothing if the lobby is no longer
                // visible by then; the joined id becomes the new candidate.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isResumed()) { // check whether the fragment is currently visible
                            updatePlayNowMachine(slotId);
                        }
                    }
                }, 2000);
            }
        };
        core.slotsManager.addJoinListener(joinListener);

        if (core.sale != null)
            core.sale.addSaleListener(this);

        // Stored in preferences as a long; the default 0 applies when no value was saved.
        lastVideoPopupTime = prefs.getLong("video_dialog_popup_time", 0);

        return v;
    }

    @Override
    public void onDestroyView() {
        // Mirrors the registrations made in onCreateView so the slots manager and sale do not keep
        // calling into a destroyed view.
        core.slotsManager.removeJoinListener(joinListener);
        if (core.sale != null)
            core.sale.removeSaleListener(this);
        super.onDestroyView();
    }

    /**
     * Leaves playNowSlotMachine untouched when no user is logged in or the tech tree is missing.
     * Otherwise it keeps the given machine if it exists, is active and is not "coming soon".
     * Failing that, it picks the unlocked, active, released, non-point-operated machine with the
     * smallest minBet. Example: unlocked machines with minBet 500, 100 and 100 give the first 100
     * machine in iteration order, because the strict less-than keeps it on a tie. If no machine
     * qualifies, the field stays null.
     */
    private void updatePlayNowMachine(int lastMachineId) {
        // find last played slot, or default to lowest minimum bet slot the user can play
        if (core.isLoggedIn() && core.techTree != null) {
            playNowSlotMachine = (lastMachineId == -1) ? null : core.techTree.getSlotRuleSet(lastMachineId);
            // make sure last played is playable
            if (playNowSlotMachine == null || !playNowSlotMachine.active || playNowSlotMachine.isComingSoon()) {
                // Resetting the id routes an unplayable remembered machine into the fallback
                // search below.
                lastMachineId = -1;
                playNowSlotMachine = null;
            }
            if (lastMachineId == -1) {
                // Long.MAX_VALUE makes the first qualifying machine always win the first
                // comparison.
                long lowestBet = Long.MAX_VALUE;
                for (SlotRuleSet slot : core.techTree.getSlotRuleSets()) {
                    if (core.currentUser.hasUserAchievement(slot.unlockAchievementId, slot.unlockAchievementLevel)
                            && slot.isActive() && !slot.isComingSoon() && !slot.isPointOperated()
                            && slot.minBet < lowestBet) {
                        playNowSlotMachine = slot;
                        lowestBet = slot.minBet;
                    }
                }
            }
        }
    }

    /**
     * The null check runs before any field is read. Unlike the fallback search, this test does not
     * exclude point-operated machines.
     */
    private boolean isPlayable(SlotRuleSet slot) {
        return (slot != null && core.currentUser.hasUserAchievement(slot.unlockAchievementId, slot.unlockAchievementLevel))
                && slot.isActive() && !slot.isComingSoon();
    }



    @Override
    public void onResume() {
        super.onResume();
        // Restores the buttons when delayed re-enables were skipped because the fragment was not
        // resumed.
        setButtonsEnabled(true);
    }

    @Override
    protected void onShow() {
        super.onShow();
        if (ATAApplication.WORKERS != null) {
            Appirater.significantEvent(getActivity());
            // A new schedule is created only when none exists or the last one was cancelled, so
            // repeated onShow calls do not stack pollers; the initial delay of 0 runs the first
            // update at once.
            if (pollFuture == null || pollFuture.isCancelled())
                pollFuture = ATAApplication.WORKERS.scheduleAtFixedRate(updater, 0, 1, TimeUnit.SECONDS);
        }
        core.freebie.addFreebieListener(this);
        core.currentUser.addGroupUpdateListener(this);
        // Both icons are refreshed here because the listeners registered in this method miss any
        // changes made while the lobby was hidden.
        updateStoreIconState();
        updateGroupIconState();
        if (core.androidStoreManager.getCachedPromoProduct() != null)
            core.androidStoreManager.getCachedPromoProduct().addPromoListener(this);
    }

    @Override
    protected void onHide() {
        super.onHide();
        // cancel(true) also interrupts a run in progress. A later onShow sees the cancelled future
        // and schedules a fresh one.
        if (ATAApplication.WORKERS != null && pollFuture != null && !pollFuture.isCancelled())
            pollFuture.cancel(true);
        freebieView.stop();
        if (happyHourTimer != null) {
            // Nulling the timer lets the next onShow, through updateGroupIconState, start a new
            // countdown from the current remaining time.
            happyHourTimer.cancel();
            happyHourTimer = null;
        }
        core.freebie.removeFreebieListener(this);
        core.currentUser.removeGroupUpdateListener(this);
        if (core.androidStoreManager.getCachedPromoProduct() != null)
            core.androidStoreManager.getCachedPromoProduct().removePromoListener(this);
    }

    @Override
    public SlotsManager.SlotsCallback getJoinSlotRoomCallback(final SlotRuleSet ruleSet) {
        return new SlotsManager.SlotsCallback() {
            @Override
            public void onSuccess(SlotRoomView info) throws RemoteClient.FriendlyException {
                DebugLog.d(TAG, "Successfully joined slot room " + info.toString());
                // re-enable the buttons after 2 seconds
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isResumed()) // check whether the fragment is currently visible
                            setButtonsEnabled(true);
                    }
                }, 2000);
                if (isResumed() && getActivity() instanceof MainActivity)
                    ((MainActivity)getActivity()).showSlots(info, ruleSet);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                DebugLog.e(TAG, "Failed to join slot room " + failure.friendlyMessage);
                if (isResumed())
                    Toast.makeText(getActivity(), failure.friendlyMessage, 0).show();
                setButtonsEnabled(true);
            }

            @Override
            public void onCancel() {
                setButtonsEnabled(true);
            }
        };
    }

    @Override
    public void resetPromos() {
        showPromos();
    }

    @Override
    public RemoteClient.Callback<Leaderboard> getLeaderboardCallback(final LeaderboardPreview preview) {
        return new RemoteClient.Callback<Leaderboard>() {
            @Override
            public void onSuccess(Leaderboard leaderboard) throws RemoteClient.FriendlyException {
                DebugLog.d(TAG, "Successfully get leaderboard details: " + leaderboard.toString());
                if (isResumed()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isResumed()) {
                                loadingIndicator.setVisibility(View.GONE);
                                setButtonsEnabled(true);
                            }
                        }
                    }, 1000);
                    ((MainActivity)getActivity()).showLeaderboardDetails(preview.title, leaderboard);
                }
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                DebugLog.e(TAG, "Failed to get leaderboard details: " + failure.friendlyMessage);
                if (isResumed()) {
                    loadingIndicator.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_LONG).show();
                }
                setButtonsEnabled(true);
            }
        };
    }

    /**
     * Flattens each Promo into its per-model entries by type, so one Promo can yield several
     * cells. Types other than the three handled add nothing. A failure clears the list, so
     * showPromos falls back to the play-now machine.
     */
    RemoteClient.Callback<ImmutableList<Promo>> promoCallback = new RemoteClient.Callback<ImmutableList<Promo>>() {
        @Override
        public void onSuccess(ImmutableList<Promo> implList) throws RemoteClient.FriendlyException {
            List<Promo.PromoModel> models = new ArrayList<Promo.PromoModel>();
            for (Promo promo : implList) {
                switch (promo.type) {
                    case Promo.PromoType.SLOT_MACHINE:
                        models.addAll(promo.getSlotMachines());
                        break;
                    case Promo.PromoType.LEADERBOARD:
                        models.addAll(promo.getLeaderboards());
                        break;
                    case Promo.PromoType.SLOT_TOURNAMENT:
                        models.addAll(promo.getSlotTournaments());
                        break;
                }
            }
            promos = models;
            showPromos();
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            Log.e(TAG, "Failed: " + failure.friendlyMessage);
            promos = null;
            showPromos();
        }
    };

    /**
     * Builds the cell list by walking promos in order. It drops finished tournaments and models
     * without a slot id, then keeps only the first promo for each playable slot id. Example: a
     * leaderboard for slot 4, a live tournament for slot 4 and a machine promo for slot 7 give two
     * cells, leaderboard 4 and machine 7, so cell 3 and the extra row are hidden. With no cells,
     * the play-now machine becomes one synthetic machine promo.
     */
    private void showPromos() {

        List<Promo.PromoModel> promoCells = new ArrayList<Promo.PromoModel>();
        Set<Integer> slots = new HashSet<Integer>();
        if (promos != null) {
            // keep one promo per playable slot machine
            for (Promo.PromoModel promo : promos) {
                Integer slotId = null;
                if (promo instanceof Promo.PromoSlotTournament) {
                    // ignore finished tournaments
                    if (((Promo.PromoSlotTournament)promo).endDate < core.getCurrentServerTime())
                        continue;
                    slotId = ((Promo.PromoSlotTournament) promo).slotMachineId;
                } else if (promo instanceof Promo.PromoLeaderboard)
                    slotId = ((Promo.PromoLeaderboard)promo).slotMachineId;
                else if (promo instanceof Promo.PromoSlotMachine)
                    slotId = ((Promo.PromoSlotMachine)promo).id;
                // The set makes the first promo for a slot win; later promos for the same slot are
                // skipped even when they are a different type.
                if (slotId != null && !slots.contains(slotId) && isPlayable(core.techTree.getSlotRuleSet(slotId))) {
                    slots.add(slotId);
                    promoCells.add(promo);
                }
            }
        }

        if (promoCells.size() <= 0) {
            // Only computed here when nothing chose it earlier; passing -1 forces the
            // cheapest-unlocked search.
            if (playNowSlotMachine == null)
                updatePlayNowMachine(-1);
            if (playNowSlotMachine != null) {
                Promo.PromoSlotMachine machinePromo = new Promo.PromoSlotMachine();
                machinePromo.id = playNowSlotMachine.id;
                machinePromo.title = playNowSlotMachine.title;
                promoCells.add(machinePromo);
            }
        }

        // The first three cells are fixed in the layout; cells that are not needed are hidden and
        // reset so they do not keep an earlier promo.
        if (promoCells.size() > 0) {
            slotPromoCell1.setVisibility(View.VISIBLE);
            slotPromoCell1.configure(getActivity(), promoCells.get(0), this, loadingIndicator);
        } else {
            slotPromoCell1.setVisibility(View.GONE);
            slotPromoCell1.reset();
        }

        if (promoCells.size() > 1) {
            slotPromoCell2.setVisibility(View.VISIBLE);
            slotPromoCell2.configure(getActivity(), promoCells.get(1), this, loadingIndicator);
        } else {
            slotPromoCell2.setVisibility(View.GONE);
            slotPromoCell2.reset();
        }

        if (promoCells.size() > 2) {
            slotPromoCell3.setVisibility(View.VISIBLE);
            slotPromoCell3.configure(getActivity(), promoCells.get(2), this, loadingIndicator);
        } else {
            slotPromoCell3.setVisibility(View.GONE);
            slotPromoCell3.reset();
        }

        if (promoCells.size() > 3) {
            extraSlotPromoCells.setVisibility(View.VISIBLE);
            // Overflow cells are rebuilt from scratch each time, starting at index 3. They are
            // created only while attached to an activity, because the constructor needs a context.
            extraSlotPromoCells.removeAllViews();
            if (getActivity() != null) {
                for (int i = 3; i < promoCells.size(); i++) {
                    Promo.PromoModel promo = promoCells.get(i);
                    SlotPromoCell promoCell = new SlotPromoCell(getActivity(), null);
                    promoCell.configure(getActivity(), promo, this, loadingIndicator);
                    extraSlotPromoCells.addView(promoCell);
                }
            }
        } else {
            extraSlotPromoCells.setVisibility(View.GONE);
            extraSlotPromoCells.removeAllViews();
        }
    }

    /**
     * A success replaces the jackpot map, stamps the current server time and enables
     * extrapolation. A failure leaves finishedJackpotSetup false, so jackpots never tick for this
     * view.
     */
    private RemoteClient.Callback<Map<Integer, Jackpot>> slotDetailsCallback = new RemoteClient.Callback<Map<Integer, Jackpot>>() {
        @Override
        public void onSuccess(Map<Integer, Jackpot> result) throws RemoteClient.FriendlyException {
            Log.d(TAG, "Successfully got slot details.");
            jackpots = result;
            lastUpdateTimestamp = core.getCurrentServerTime();
            finishedJackpotSetup = true;
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            Log.d(TAG, "Failed to get slot details: " + failure.friendlyMessage);
        }
    };

    /**
     * Runs on the WORKERS scheduler once per second while shown. Jackpot math runs on that thread,
     * and cell refreshes are posted to the UI thread.
     */
    private Runnable updater = new Runnable() {
        @Override
        public void run() {
            if (isResumed()) { // check whether the fragment is currently visible
                updateJackpots();
                Activity activity = getActivity();
                // The fragment can lose its activity between the resumed check and here; returning
                // avoids posting to nothing.
                if (activity == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        slotPromoCell1.updateView();
                        slotPromoCell2.updateView();
                        slotPromoCell3.updateView();
                        for (int i = 0; i < extraSlotPromoCells.getChildCount(); i++) {
                            ((SlotPromoCell)extraSlotPromoCells.getChildAt(i)).updateView();
                        }
                    }
                });
            }
        }
    };

    /**
     * Adds rate times the elapsed time to each jackpot, then moves the timestamp forward, so each
     * interval is counted once. Example: a rate of 5 and 3 elapsed units add 15 to the value. The
     * cast to long keeps the product from overflowing int arithmetic.
     */
    public void updateJackpots() {
        if (!finishedJackpotSetup)
            return;

        int timeSinceLast = core.getCurrentServerTime() - lastUpdateTimestamp;
        Iterator<Map.Entry<Integer, Jackpot>> jackpotEntries = jackpots.entrySet().iterator();

        while (jackpotEntries.hasNext()) {
            Jackpot jackpot = jackpotEntries.next().getValue();
            jackpot.value += ((long) jackpot.rate * timeSinceLast);
        }

        lastUpdateTimestamp = core.getCurrentServerTime();
    }

    /**
     * Formats a count of seconds as [h:]mm:ss; hours appear only above 3600 and are not padded.
     * Example: 3725 gives 1 hour with 125 left, and then "1:02:05". Exactly 3600 stays in the
     * minutes path and gives "60:00".
     */
    public String getTimeLeftString(int timeLeft) {
        String timeLeftString = "";
        if (timeLeft > 3600) { // more than an hour
            int hours = timeLeft / 3600;
            timeLeftString += hours + ":";
            timeLeft = timeLeft % 3600;
        }
        String mins = String.valueOf(timeLeft / 60);
        timeLeftString += mins.length() < 2 ? "0" + mins : mins;
        timeLeftString += ":";
        String secs = String.valueOf(timeLeft % 60);
        timeLeftString += secs.length() < 2 ? "0" + secs : secs;
        return timeLeftString;
    }

    // region UI update methods
    private void updateGroupIconState() {
        // There are three states: a non-member sees the join icon, a member outside happy hour
        // sees the group icon, and a member in happy hour sees an animated icon with a visible
        // countdown.
        if (core.currentUser.isNonPendingMemberOfUserGroup()) {
            if (core.currentUser.isHappyHourActive()) {
                buttonGroup.setImageResource(R.drawable.animation_btn_lobby_group_happy_hour);
                ((AnimationDrawable) buttonGroup.getDrawable()).start();
                happyHourText.setVisibility(View.VISIBLE);
                if (happyHourTimer != null)
                    happyHourTimer.cancel();
                // Remaining time is treated as seconds and scaled to milliseconds, with one tick
                // per second. Each tick reads remainingTime() again rather than using the timer's
                // own countdown, so the label follows the user's happy period.
                happyHourTimer = new CountDownTimer(core.currentUser.happyPeriod.remainingTime() * 1000, 1000) {

                    @Override
                    public void onTick(long timeLeft) {
                        // getView() is null once the view is gone, and its handler is null while
                        // detached; in either case the tick is dropped.
                        Handler mainHandler = getView() == null ? null : getView().getHandler();
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The unqualified cancel() resolves to the enclosing
                                    // CountDownTimer, so further ticks stop once happy hour is no
                                    // longer active.
                                    if (core.currentUser.isHappyHourActive())
                                        happyHourText.setText(getTimeLeftString(core.currentUser.happyPeriod.remainingTime()));
                                    else
                                        cancel();
                                }
                            });
                        }
                    }
                    @Override
                    public void onFinish() {
                        // Clearing the field first means a later updateGroupIconState finds no
                        // timer to cancel.
                        happyHourTimer = null;
                        Handler mainHandler = getView() == null ? null : getView().getHandler();
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    happyHourText.setText("---");
                                }
                            });
                        }
                    }
                }.start();
            } else {
                buttonGroup.setImageResource(R.drawable.button_lobby_my_group);
                happyHourText.setVisibility(View.GONE);
                if (happyHourTimer != null) {
                    happyHourTimer.cancel();
                    happyHourTimer = null;
                }
            }
        } else {
            buttonGroup.setImageResource(R.drawable.button_lobby_group_join);
            happyHourText.setVisibility(View.GONE);
            if (happyHourTimer != null) {
                happyHourTimer.cancel();
                happyHourTimer = null;
            }
        }
    }

    @Override
    public void updateFreebie() {
        // Freebie listener callback; the freebie widget refreshes its own regeneration state.
        freebieView.updateRegenState();
    }

    /**
     * Every control that can start navigation is toggled together, so a click in flight blocks
     * them all.
     */
    public void setButtonsEnabled(boolean enable) {
        buttonGroup.setEnabled(enable);
        buttonSlots.setEnabled(enable);
        buttonStore.setEnabled(enable);
        freebieView.setEnabled(enable);
        buttonDiamondSlots.setEnabled(enable);
        slotPromoCell1.setEnabled(enable);
        slotPromoCell2.setEnabled(enable);
        slotPromoCell3.setEnabled(enable);
        extraSlotPromoCells.setEnabled(enable);
    }

    /**
     * The resumed check keeps a delayed re-enable from touching the buttons of a hidden lobby.
     */
    private void setButtonsEnabledAfterDelay(final boolean enable, int delay) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isResumed()) // check whether the fragment is currently visible
                    setButtonsEnabled(enable);
            }
        }, delay);
    }

    /**
     * Per-tick sale and promo updates are ignored; only start and end events change the store
     * icon.
     */
    @Override
    public void onSaleTick(long timeLeft) {
    }
    @Override
    public void onPromoTick(long timeLeft) {
    }
    @Override
    public void onPromoStarted() {
        updateStoreIconState();
    }
    @Override
    public void onPromoEnded() {
        updateStoreIconState();
    }
    @Override
    public void onSaleStarted() {
        updateStoreIconState();
    }
    @Override
    public void onSaleEnded() {
        updateStoreIconState();
    }
    /**
     * A running sale takes priority. Failing that, a cached promo product gives STORE_PROMO when
     * its promoEndTime is 0 and STORE_SALE otherwise. With neither, the plain store icon is shown.
     */
    private void updateStoreIconState() {
        if (core.sale != null && core.sale.isOnSale())
            changeStoreButton(STORE_SALE);
        else if (core.androidStoreManager.getCachedPromoProduct() != null)
            if (core.androidStoreManager.getCachedPromoProduct().promoEndTime == 0)
                changeStoreButton(STORE_PROMO);
            else
                changeStoreButton(STORE_SALE);
        else
            changeStoreButton(STORE_NORMAL);
    }
    /**
     * The animated image must be set before getDrawable() can be cast and started; the plain icon
     * needs no start.
     */
    private void changeStoreButton(int buttonType) {
        switch (buttonType) {
            case STORE_PROMO:
            case STORE_SALE:
                buttonStore.setImageResource(R.drawable.animation_btn_lobby_store_sale);
                ((AnimationDrawable) buttonStore.getDrawable()).start();
                break;
            case STORE_NORMAL:
                buttonStore.setImageResource(R.drawable.button_lobby_store);
                break;
        }
    }

    @Override
    public void notifyUserGroupUpdated() {
        updateGroupIconState();
    }

    @Override
    public void notifyUserHappyPeriodUpdated() {
        updateGroupIconState();
    }
    // endregion

}
