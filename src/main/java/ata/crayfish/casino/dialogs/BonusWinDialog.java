/*
 * Shows the result screen after a bonus game: a start line, an animated balance, an end line, a
 * header bar with the bonus bet, round, multiplier and score, and a Back button plus an optional
 * paid Replay button. The long constructor carries all the data. Only startText, endText and
 * balance go into the saved-instance Bundle and are read back, so after re-creation the header
 * values, replay cost, sound and listeners keep their field defaults. onCreateView binds the
 * views, plays the end sound and starts the pop-in animations. Back, by button or by key, runs
 * onBackPressed.
 */
package ata.crayfish.casino.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.common.widget.AnimatedTextView;
import ata.common.widget.BaseDialogFragment;
import ata.common.widget.CustomFontButton;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.listeners.ModalListener;
import ata.crayfish.casino.widgets.BonusHeaderBar;

import itembox.crayfish.x.R;

public class BonusWinDialog extends BaseDialogFragment implements MainActivity.BackPressable {
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; the two must use the same strings
     * for the values to come back.
     */
    private static final String START_TEXT = "START_TEXT";
    private static final String END_TEXT = "END_TEXT";
    private static final String BALANCE = "BALANCE";
    private static final String TAG = BonusWinDialog.class.getCanonicalName();

    //Model Views
    private ImageView dialogTop;
    private RelativeLayout dialogBottom;
    private CustomFontButton btnBack;
    private LinearLayout btnReplay;
    private TextView txtStartText;
    private AnimatedTextView txtBalance;
    private TextView txtEndText;
    private BonusHeaderBar bonusHeaderBar;

    //Model Data
    private String startText;
    private long balance;
    /**
     * Zero removes the replay row from the layout; any other value is shown as the replay price.
     */
    private long replayCost;
    private String endText;
    /**
     * When null, the replay button is made invisible in onCreateView.
     */
    private ReplayBonusListener listener;
    private ModalListener modalListener;
    private String gameBet;
    private long gameScore;
    private long gameMultiplier;
    private String gameRound;
    /**
     * Event name played when the view is built; null falls back to GeneralLevelUp.
     */
    private String endModalSound;

    public BonusWinDialog(String startText, long balance, long replayCost
                          , String endText, String gameBet, long gameScore, long gameMultiplier, String gameRound, String sound
                          , ReplayBonusListener listener, ModalListener modalListener) {
        this.startText = startText;
        this.balance = balance;
        this.replayCost = replayCost;
        this.endText = endText;
        this.listener = listener;
        this.modalListener = modalListener;
        this.gameBet = gameBet;
        this.gameScore = gameScore;
        this.gameMultiplier = gameMultiplier;
        this.gameRound = gameRound;
        this.endModalSound = sound;
    }

    /**
     * Used when the fragment is instantiated without data; fields not set here keep Java defaults,
     * so replayCost is 0 and the replay row is removed.
     */
    public BonusWinDialog() {
        this.startText = "";
        this.balance = 0;
        this.replayCost = 0;
        this.endText = "";
        this.listener = null;
    }


    /**
     * Writes only the texts and balance; every other field is lost when the fragment is
     * re-created.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(START_TEXT, startText);
        outState.putString(END_TEXT, endText);
        outState.putLong(BALANCE, balance);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null Bundle means re-creation, so the saved values replace whatever the
        // constructor set.
        if(savedInstanceState != null) {
            startText = savedInstanceState.getString(START_TEXT);
            endText = savedInstanceState.getString(END_TEXT);
            balance = savedInstanceState.getLong(BALANCE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View dialogView = inflater.inflate(R.layout.dialog_bonus_win, container, false);

        final ProgressBar loadingIndicator = (ProgressBar) dialogView.findViewById(R.id.pb_loading_indicator);
        // The spinner starts hidden and is shown only while a replay request is pending.
        loadingIndicator.setVisibility(View.GONE);

        dialogTop = (ImageView) dialogView.findViewById(R.id.iv_bonus_win);
        dialogBottom = (RelativeLayout) dialogView.findViewById(R.id.rl_bonus_win_panel);
        btnBack = (ata.common.widget.CustomFontButton) dialogView.findViewById(R.id.btn_back);
        btnReplay = (LinearLayout) dialogView.findViewById(R.id.ll_btn_replay);
        // INVISIBLE keeps the button's layout space; the replayCost check below can still switch
        // the row to GONE.
        if(listener == null) {
            btnReplay.setVisibility(View.INVISIBLE);
        }

        txtStartText = (TextView) dialogView.findViewById(R.id.tv_modal_start_text);
        txtBalance = (AnimatedTextView) dialogView.findViewById(R.id.tv_modal_balance);
        txtEndText = (TextView) dialogView.findViewById(R.id.tv_modal_end_text);

        txtStartText.setText(startText);
        txtBalance.setLabel(balance,30,"",false);
        txtEndText.setText(endText);

        //Setup Bonus Header Bar
        bonusHeaderBar = (BonusHeaderBar)dialogView.findViewById(R.id.bonus_header_bar);
        bonusHeaderBar.setBonusGameBet(gameBet);
        bonusHeaderBar.setBonusGameRound(gameRound);
        bonusHeaderBar.setBonusGameMultiplier(gameMultiplier);
        bonusHeaderBar.setBonusGameScore(gameScore);

        // The on-screen Back button takes the same path as the hardware back key, so both close
        // the dialog the same way.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView txtPrice = (TextView)dialogView.findViewById(R.id.tv_price);
        ImageView ivCurrencyIcon = (ImageView)dialogView.findViewById(R.id.iv_currency_icon);

        // Example: replayCost 0 removes the replay row; replayCost 250 shows "250" in the price
        // label and wires the click handler.
        if(replayCost == 0) {
            dialogView.findViewById(R.id.ll_btn_replay).setVisibility(View.GONE);
        } else {
            txtPrice.setText(String.valueOf(replayCost));

            btnReplay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows the spinner and disables both buttons so a second tap cannot start
                    // another replay while the first is pending.
                    loadingIndicator.setVisibility(View.VISIBLE);
                    btnReplay.setEnabled(false);
                    btnBack.setEnabled(false);

                    // The completion callback calls popBackStack only if the fragment is still
                    // added, because it may run after the dialog has already gone.
                    listener.onReplayBonus(new Runnable() {
                        @Override
                        public void run() {
                            if(isAdded()) fm.popBackStack();
                        }
                    });

                    //Re-enable the buttons and hide the spinner after a short delay
                    getView().getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The 500 ms timer runs whether or not the replay has finished; the
                            // isAdded guard skips view updates once the fragment is detached.
                            if(!isAdded()) return;
                            btnReplay.setEnabled(true);
                            btnBack.setEnabled(true);
                            loadingIndicator.setVisibility(View.GONE);
                        }
                    }, 500);
                }
            });
        }

        // The top image and bottom panel get separate pop-in animations and start them after the
        // sound.
        Animation animTop = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.modal_pop_in_top);
        Animation animBottom = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.modal_pop_in_bottom);

        CasinoApplication.sharedApplication.mediaManager.startEventOneShot(endModalSound != null ? endModalSound : "GeneralLevelUp");

        dialogTop.startAnimation(animTop);
        dialogBottom.startAnimation(animBottom);

        return dialogView;


    }

    /**
     * Calls popBackStack on fm, notifies the modal listener if one is set, plays a click and
     * always returns true.
     */
    @Override
    public boolean onBackPressed() {
        fm.popBackStack();
        if(modalListener != null) {
            modalListener.onModalClosed();
        }

        CasinoApplication.sharedApplication.mediaManager.playClick();
        return true;
    }

    /**
     * The replay click closes this dialog only when the implementation runs onCompletion.
     */
    public interface ReplayBonusListener {
        void onReplayBonus(Runnable onCompletion);
    }
}
