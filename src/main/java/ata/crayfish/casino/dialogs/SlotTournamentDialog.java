/*
 * Shows a slot tournament's details in a modal dialog: its description, up to three prize amounts,
 * header art and a countdown to the tournament's end. onCreate looks up the tournament machine's
 * rule set. If the current user already holds that machine's unlock achievement, onCreate wires
 * the Leaderboard and Play buttons through showRegularButtons. Otherwise it shows an unlock panel
 * whose buy button purchases the machine. The purchase result arrives in unlockCallback, which
 * records the returned achievements and swaps in the regular buttons, while a CountDownTimer
 * refreshes the remaining time every second until onCancel stops it.
 */
package ata.crayfish.casino.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.fragments.SlotsFragment;
import ata.crayfish.casino.managers.LeaderboardManager;
import ata.crayfish.casino.managers.SlotsManager;
import ata.crayfish.casino.models.PurchaseMachinePacket;
import ata.crayfish.casino.models.leaderboard.Leaderboard;
import ata.crayfish.casino.models.leaderboard.SlotTournament;
import ata.crayfish.casino.models.slots.SlotRoomView;
import ata.crayfish.casino.models.slots.SlotRuleSet;
import ata.crayfish.casino.utility.ViewUtils;
import ata.crayfish.models.UserAchievement;

import itembox.crayfish.x.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SlotTournamentDialog extends Dialog implements DialogInterface.OnCancelListener {

    private static final String TAG = SlotTournamentDialog.class.getCanonicalName();

    /**
     * Shared application object read at construction; it supplies the tech tree, the current user,
     * the asset, slots and leaderboard managers, and the server clock.
     */
    private final CasinoApplication core;
    private final MainActivity activity;
    private final SlotTournament tournament;
    /**
     * Created and started in onCreate, then cancelled and set to null in onCancel.
     */
    private CountDownTimer timeRemaining;

    private ProgressBar loadingIndicator;

    public SlotTournamentDialog(MainActivity act, SlotTournament st) {
        super(act, R.style.AppTheme_ProfileModal);
        this.core = CasinoApplication.sharedApplication;
        this.activity = act;
        tournament = st;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_slot_tournament);
        setOnCancelListener(this);
        // Looked up by the tournament's slotMachineId; its unlock achievement id and level decide
        // below whether the play buttons or the unlock panel appear.
        final SlotRuleSet ruleSet = core.techTree.getSlotRuleSet(tournament.slotMachineId);
        final boolean hasUserAchievement = core.currentUser.hasUserAchievement(ruleSet
                .unlockAchievementId, ruleSet.unlockAchievementLevel);
        loadingIndicator = (ProgressBar) findViewById(R.id.pb_loading);

        // endDate holds seconds since the epoch, so it is scaled to milliseconds for Date.
        Date endTime = new Date(tournament.endDate * 1000L);
        SimpleDateFormat sdf = new SimpleDateFormat("h a");
        String d = sdf.format(endTime).toUpperCase();

        TextView desc = (TextView) findViewById(R.id.tv_desc);
        desc.setText(tournament.description.toUpperCase());

        // Runs for the time left until endDate, in milliseconds, and ticks every second; for
        // example, 90 seconds left gives a 90000 ms timer with about 90 ticks.
        timeRemaining = new CountDownTimer((tournament.endDate - core.getCurrentServerTime())
                * 1000L, 1000L) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Each tick recomputes the remaining time from the server clock instead of using
                // millisUntilFinished.
                updateTimer();
            }

            @Override
            public void onFinish() {
                // Final refresh; because updateTimer clamps at zero, the label ends at zero even
                // if the server clock has passed endDate.
                updateTimer();
            }

        }.start();

        final TextView[] places = new TextView[3];
        places[0] = (TextView) findViewById(R.id.tv_place_1);
        places[1] = (TextView) findViewById(R.id.tv_place_2);
        places[2] = (TextView) findViewById(R.id.tv_place_3);
        final View[] places_container = new View[3];
        places_container[0] = findViewById(R.id.ll_place_1);
        places_container[1] = findViewById(R.id.ll_place_2);
        places_container[2] = findViewById(R.id.ll_place_3);

        // Places without a reward are hidden; with two rewards, places 1 and 2 show their amounts
        // and place 3 is GONE.
        for (int i = 0; i < 3; i++) {
            if (tournament.rewards.size() > i) {
                places[i].setText(Utility.formatDecimal(tournament.rewards.get(i).intValue(), true, 5, 2));
                places_container[i].setVisibility(View.VISIBLE);
            } else {
                places_container[i].setVisibility(View.GONE);
            }
        }
        // Both images are looked up by names built from the tournament's slotMachineId.
        core.assetManager.setDrawable((ImageView) findViewById(R.id.iv_tournament_header),
                "tournament_header_" + tournament.slotMachineId, 0);

        core.assetManager.setDrawable((ImageView) findViewById(R.id.iv_slot_header),
                "slot_logos/slot_logo_" + tournament.slotMachineId, 0);

        // The title image's drawable must be an AnimationDrawable, or this cast throws a
        // ClassCastException.
        AnimationDrawable anim = (AnimationDrawable) ((ImageView) findViewById(
                R.id.iv_tournament_title)).getDrawable();
        anim.start();

        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling, rather than only dismissing, runs onCancel, which stops the
                // countdown.
                cancel();
            }
        });

        if (hasUserAchievement) {
            showRegularButtons();
        } else {
            // Locked machine: the play buttons are hidden and the unlock panel is shown in their
            // place.
            View btnContainer = findViewById(R.id.ll_button_container);
            btnContainer.setVisibility(View.GONE);
            View btnContainer_unlock = findViewById(R.id.fl_unlock);
            btnContainer_unlock.setVisibility(View.VISIBLE);

            // Price of the unlock achievement at the required level; when it is null, the purchase
            // message is hidden and btn_buy gets no click listener.
            final Integer purchasePrice = core.techTree.getAchievementSet(ruleSet
                    .unlockAchievementId).getPurchasePrice(
                    ruleSet.unlockAchievementLevel);

            TextView sub_message = (TextView) findViewById(R.id.btn_message);
            if (purchasePrice != null) {
                sub_message.setText("PLAY NOW FOR " + purchasePrice);
                findViewById(R.id.btn_buy).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The purchase starts only when the user's points cover the price, and the
                        // loading indicator stays visible until unlockCallback hides it.
                        if (core.currentUser.bankAccount.points >= purchasePrice) {
                            loadingIndicator.setVisibility(View.VISIBLE);
                            core.slotsManager.purchaseSlotMachine(ruleSet.getId(), unlockCallback);
                        } else {
                            ViewUtils.showOutOfChipsDialog(activity, core, null, 0L, purchasePrice);
                        }
                    }
                });
            } else {
                findViewById(R.id.ll_purchase_message).setVisibility(View.GONE);
            }
        }

        // Touching outside also goes through cancel, so the countdown is stopped on that path too.
        this.setCanceledOnTouchOutside(true);
    }

    /**
     * Shows the seconds left until endDate by the server clock; an end time already past shows
     * zero instead of a negative value.
     */
    private void updateTimer() {
        long tt = tournament.endDate - core.getCurrentServerTime();
        if (tt < 0)
            tt = 0;
        ((TextView) findViewById(R.id.tv_tournament_time_text)).setText(Utility.formatHHMMSS(tt));
    }

    /**
     * Replaces the unlock panel with the Leaderboard and Play buttons and wires them; it is called
     * from onCreate for unlocked machines and from unlockCallback after a successful purchase.
     */
    private void showRegularButtons() {
        View btnContainer = findViewById(R.id.ll_button_container);
        btnContainer.setVisibility(View.VISIBLE);
        View btnContainer_unlock = findViewById(R.id.fl_unlock);
        btnContainer_unlock.setVisibility(View.GONE);
        findViewById(R.id.btn_leaderboard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests the global leaderboard for the tournament's leaderboard type; the
                // dialog is cancelled right after the request, so the result or the failure toast
                // is shown through the activity.
                core.leaderboardManager.getLeaderboard(LeaderboardManager.LEADERBOARD_SCOPE_GLOBAL,
                        tournament.leaderboardType, new RemoteClient.Callback<Leaderboard>() {

                            @Override
                            public void onSuccess(Leaderboard result)
                                    throws RemoteClient.FriendlyException {
                                activity.showLeaderboardDetails(tournament.title, result);
                            }

                            @Override
                            public void onFailure(RemoteClient.Failure failure) {
                                Toast.makeText(activity, failure.friendlyMessage,
                                        Toast.LENGTH_SHORT)
                                        .show();
                            }
                        });
                cancel();
            }
        });

        findViewById(R.id.btn_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rule set is looked up again at click time and is used both for joining the
                // room and for the new SlotsFragment.
                final SlotRuleSet ruleSet = core.techTree.getSlotRuleSet(tournament
                        .slotMachineId);
                core.slotsManager.joinRoom(activity, ruleSet, null, null,
                        new SlotsManager.SlotsCallback() {

                            @Override
                            public void onSuccess(SlotRoomView result)
                                    throws RemoteClient.FriendlyException {
                                activity.replaceMainFragmentAndClearTop(new SlotsFragment(
                                        result, ruleSet), 203);

                            }

                            @Override
                            public void onFailure(RemoteClient.Failure failure) {
                                Toast.makeText(activity, failure.friendlyMessage,
                                        Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onCancel() {
                                // do nothing
                            }
                        });
                // Closes the dialog without waiting for the join; the callback works only through
                // the activity.
                cancel();
            }
        });
    }

    /**
     * Built when the dialog is constructed; it uses loadingIndicator, which is set only in
     * onCreate.
     */
    RemoteClient.Callback<PurchaseMachinePacket> unlockCallback = new RemoteClient.Callback<PurchaseMachinePacket>() {

        @Override
        public void onSuccess(PurchaseMachinePacket result) throws RemoteClient.FriendlyException {
            Log.d(TAG, "Successfully purchased slot machine " + result.toString());
            loadingIndicator.setVisibility(View.GONE);
            // Stores each returned achievement in the current user's map under its id, replacing
            // any entry with the same id.
            for (UserAchievement ua : result.userAchievements) {
                core.currentUser.userAchievements.put(ua.id, ua);
            }
            showRegularButtons();
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            loadingIndicator.setVisibility(View.GONE);
            Log.d(TAG, "Failed to purchase " + failure.reason);
            Toast.makeText(getContext(), failure.friendlyMessage, Toast.LENGTH_SHORT).show();
            // After a failed purchase the dialog closes, and cancel also stops the countdown.
            cancel();
        }
    };

    @Override
    public void onCancel(DialogInterface dialog) {
        // Stops the countdown so that it no longer updates this dialog's views.
        timeRemaining.cancel();
        timeRemaining = null;
    }

}
