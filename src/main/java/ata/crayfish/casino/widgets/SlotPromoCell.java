/*
 * Shows one lobby promo and keeps its detail line current. configure stores the promo and
 * delegate, picks the images from the promo's slot machine id, seeds the jackpot state from the
 * promo and the server clock, and wires the tap. Each later updateView call extends the jackpot by
 * its rate for the server seconds since the previous call, or recomputes the tournament countdown.
 * configure must run before updateView has any effect; after reset, updateView returns at once
 * until the next configure.
 */
package ata.crayfish.casino.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.managers.SlotsManager;
import ata.crayfish.casino.models.Promo;
import ata.crayfish.casino.models.leaderboard.Leaderboard;
import ata.crayfish.casino.models.leaderboard.LeaderboardPreview;
import ata.crayfish.casino.models.slots.SlotRuleSet;

import itembox.crayfish.x.R;

/**
 * One lobby promo tile: a slot machine (with its running jackpot), a slot tournament (with its
 * countdown) or a leaderboard. Tapping a machine or tournament joins a room of that machine;
 * tapping a leaderboard opens its details. The delegate supplies the callbacks and is told when a
 * shown tournament ends.
 */
public class SlotPromoCell extends RelativeLayout {
    /** Scope of the leaderboards that promos show. */
    private static final int LEADERBOARD_SCOPE_GLOBAL = 2;

    /**
     * Set before the edit-mode return, so it is non-null even when the views below stay null.
     */
    private final CasinoApplication core;

    private ImageView slotBackground;
    private ImageView slotLogo;
    private TextView titleLabel;
    private TextView detailLabel;

    private Promo.PromoModel promo;
    private SlotPromoCellDelegate delegate;

    /**
     * Running jackpot shown on the tile: jackpotRate is added per server second, and
     * jackpotTimestamp is the server time already counted in jackpotValue.
     */
    private long jackpotValue;
    private long jackpotRate;
    private int jackpotTimestamp;
    /**
     * Limits delegate.resetPromos to one call per configure, though later updates keep seeing the
     * tournament as over.
     */
    private boolean tournamentEnded;

    public SlotPromoCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        core = CasinoApplication.sharedApplication;
        // The layout preview gets no inflated views, which is why reset and updateView check the
        // labels for null.
        if (isInEditMode()) return;

        LayoutInflater.from(context).inflate(R.layout.widget_slot_promo_cell, this, true);
        slotBackground = (ImageView) findViewById(R.id.iv_slot_background);
        slotLogo = (ImageView) findViewById(R.id.iv_slot_logo);
        titleLabel = (TextView) findViewById(R.id.tv_promo_title);
        detailLabel = (TextView) findViewById(R.id.tv_promo_detail);
    }

    /**
     * Shows the promo and makes the tile tappable. loadingIndicator is shown while a room is
     * joined or a leaderboard loads.
     */
    public void configure(final Activity activity, final Promo.PromoModel promo, final SlotPromoCellDelegate delegate,
            final View loadingIndicator) {
        this.promo = promo;
        this.delegate = delegate;
        // Cleared so that a reused cell showing a new tournament can notify the delegate again.
        this.tournamentEnded = false;

        int slotId = promo.getSlotMachineId();
        // A negative id means the promo has no machine, so only the bundled placeholder images are
        // shown.
        if (slotId >= 0) {
            core.assetManager.setDrawable(slotBackground, "slot_logos/slot_logo_bg_" + slotId, R.drawable.bg_loading);
            core.assetManager.setDrawable(slotLogo, "slot_logos/slot_logo_" + slotId, R.drawable.blank_img);
        } else {
            slotBackground.setImageResource(R.drawable.bg_loading);
            slotLogo.setImageResource(R.drawable.blank_img);
        }

        if (promo instanceof Promo.PromoSlotMachine) {
            Promo.PromoSlotMachine machine = (Promo.PromoSlotMachine) promo;
            titleLabel.setText(machine.isNew ? "NEW! " + String.valueOf(machine.title) : String.valueOf(machine.title));
            // A missing jackpot field reads as 0; a value of 0 makes updateView show PLAY NOW
            // instead of a jackpot.
            jackpotValue = machine.jackpotValue == null ? 0 : machine.jackpotValue;
            jackpotRate = machine.jackpotRate == null ? 0 : machine.jackpotRate;
            jackpotTimestamp = core.getCurrentServerTime();
        } else if (promo instanceof Promo.PromoSlotTournament) {
            titleLabel.setText(String.valueOf(((Promo.PromoSlotTournament) promo).title));
        } else if (promo instanceof Promo.PromoLeaderboard) {
            titleLabel.setText(String.valueOf(((Promo.PromoLeaderboard) promo).title));
        } else {
            titleLabel.setText("");
        }
        // Fills the detail label now rather than waiting for the next update.
        updateView();

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                core.mediaManager.playClick();
                // The listener reads the promo, delegate and activity passed to this configure
                // call, not the fields, so a later configure replaces it with a new listener.
                if (promo instanceof Promo.PromoLeaderboard) {
                    LeaderboardPreview preview = (LeaderboardPreview) promo;
                    if (loadingIndicator != null) {
                        loadingIndicator.setVisibility(View.VISIBLE);
                    }
                    core.leaderboardManager.getLeaderboard(LEADERBOARD_SCOPE_GLOBAL, preview.leaderboardType,
                            delegate.getLeaderboardCallback(preview));
                } else {
                    SlotRuleSet ruleSet = core.techTree.getSlotRuleSet(promo.getSlotMachineId());
                    // An unknown machine id has no rule set, so the tap only plays the click
                    // sound.
                    if (ruleSet != null) {
                        core.slotsManager.joinRoom(activity, ruleSet, null, loadingIndicator,
                                delegate.getJoinSlotRoomCallback(ruleSet));
                    }
                }
            }
        });
    }

    /**
     * Clears the tile so a hidden cell holds no promo and reacts to nothing.
     */
    public void reset() {
        promo = null;
        delegate = null;
        setOnClickListener(null);
        // Passing a null listener can leave the view clickable, so clickability is switched off
        // explicitly.
        setClickable(false);
        if (titleLabel != null) {
            titleLabel.setText("");
            detailLabel.setText("");
        }
    }

    /**
     * Called every second on the UI thread: advances the jackpot and the tournament countdown.
     * When a tournament runs out, the delegate rebuilds the promos once.
     */
    public void updateView() {
        // True after reset, before configure, or in the layout preview.
        if (promo == null || detailLabel == null) {
            return;
        }
        if (promo instanceof Promo.PromoSlotMachine) {
            if (jackpotValue > 0) {
                int now = core.getCurrentServerTime();
                // For example, a value of 1000 at rate 5 with 3 server seconds elapsed becomes
                // 1015, and the timestamp moves to now so those seconds are not added twice.
                jackpotValue += jackpotRate * (now - jackpotTimestamp);
                jackpotTimestamp = now;
                detailLabel.setText("JACKPOT " + Utility.formatDecimal(jackpotValue, false));
            } else {
                detailLabel.setText("PLAY NOW");
            }
        } else if (promo instanceof Promo.PromoSlotTournament) {
            // endDate is on the same server-seconds clock as getCurrentServerTime.
            int timeLeft = ((Promo.PromoSlotTournament) promo).endDate - core.getCurrentServerTime();
            if (timeLeft > 0) {
                detailLabel.setText("TOURNAMENT ENDS IN " + formatTimeLeft(timeLeft));
            } else {
                detailLabel.setText("TOURNAMENT ENDED");
                if (!tournamentEnded && delegate != null) {
                    tournamentEnded = true;
                    delegate.resetPromos();
                }
            }
        } else if (promo instanceof Promo.PromoLeaderboard) {
            detailLabel.setText("VIEW LEADERBOARD");
        }
    }

    /**
     * Seconds as [h:]mm:ss, e.g. 3725 gives "1:02:05".
     */
    private static String formatTimeLeft(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        // Below one hour the hours are dropped: 125 seconds gives 0 hours, 2 minutes and 5
        // seconds, so "02:05".
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format("%02d:%02d", minutes, secs);
    }

    /**
     * Supplies the callbacks that a tap passes on, and rebuilds the promos when a shown tournament
     * has ended.
     */
    public interface SlotPromoCellDelegate {
        public SlotsManager.SlotsCallback getJoinSlotRoomCallback(SlotRuleSet ruleSet);

        public void resetPromos();

        public RemoteClient.Callback<Leaderboard> getLeaderboardCallback(LeaderboardPreview preview);
    }
}
