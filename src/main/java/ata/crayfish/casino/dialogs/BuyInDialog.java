/*
 * Lets a player pick a poker buy-in between the rule set's minimum and maximum, in steps of 50,
 * with a slider, and reports either the chosen amount or a cancel to a BuyinListener. create
 * stores the PokerRuleSet as JSON in the arguments Bundle and onCreateView parses it back, so the
 * rule set survives re-creation. The listener is set separately, so it does not survive. Every
 * displayed amount goes through setBuyIn, which updates the label and disables OK when the amount
 * exceeds the current user's bank balance.
 */
package ata.crayfish.casino.dialogs;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import ata.common.widget.BaseDialogFragment;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.models.PokerRuleSet;

import itembox.crayfish.x.R;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyInDialog extends BaseDialogFragment {
    private static final String TAG = BuyInDialog.class.getCanonicalName();
    private static final String RULESET_KEY = "poker_rule_set";
    private BuyinListener mListener;
    private PokerRuleSet pokerRuleSet;

    private Button btn_ok;

    private SeekBar buy_in_slider;
    private TextView buy_in_amount;
    private TextView buyin_min;
    private TextView buyin_max;
    /**
     * Slider step in currency units; slider position p maps to minBuyIn + p * 50.
     */
    private int increment = 50;

    private int soundBetChips;

    /**
     * A rule set that cannot be converted to JSON makes creation fail with an unchecked exception
     * instead of failing later when the dialog is shown.
     */
    public static BuyInDialog create(PokerRuleSet pokerRuleSet) {
        Bundle args = new Bundle();

        try {
            args.putString(RULESET_KEY, pokerRuleSet.convertToJSON().toString());
        } catch (ModelException e) {
            throw new RuntimeException(e);
        }

        BuyInDialog fragment = new BuyInDialog();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Not stored in the arguments; a re-created instance has a null listener until this is called
     * again, and its buttons then only dismiss.
     */
    public void setOnBuyInListener(BuyinListener listener) {
        this.mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View mView = inflater.inflate(R.layout.dialog_buy_in, container, false);

        try {
            // Parse failures are rethrown unchecked, so the view is never built with a missing
            // rule set.
            pokerRuleSet = Model.create(PokerRuleSet.class,
                            new JSONObject(getArguments().getString(RULESET_KEY)));
        } catch (ModelException e) {
            throw new RuntimeException(e);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        getDialog().getWindow().setBackgroundDrawable(new
                ColorDrawable(android.graphics.Color.TRANSPARENT));

        // An outside touch cancels the dialog, which reaches onCancel below and the listener's
        // onCancel.
        setCanceledOnTouchOutside(true);

        btn_ok = (Button)mView.findViewById(R.id.btn_ok);
        Button btn_cancel = (Button)mView.findViewById(R.id.btn_cancel);
        buy_in_slider = (SeekBar)mView.findViewById(R.id.sb_buy_in_slider);
        buy_in_amount = (TextView)mView.findViewById(R.id.tv_buy_in_amount);
        buyin_min = (TextView)mView.findViewById(R.id.tv_buyin_min);
        buyin_max = (TextView)mView.findViewById(R.id.tv_buyin_max);

        // With a fixed buy-in, the range labels and slider are hidden and the slider max becomes
        // 0, so OK yields exactly minBuyIn.
        if(pokerRuleSet.minBuyIn == pokerRuleSet.maxBuyIn) {
            buyin_min.setVisibility(View.GONE);
            buyin_max.setVisibility(View.GONE);
            buy_in_slider.setVisibility(View.GONE);
        }

        buyin_min.setText(String.format("$%s", pokerRuleSet.minBuyIn));
        buyin_max.setText(String.format("$%s", pokerRuleSet.maxBuyIn));

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same mapping as the slider listener; e.g. min 100 and progress 9 give 100 + 9 *
                // 50 = 550.
                long buyin = (buy_in_slider.getProgress() * increment) + (int) pokerRuleSet.minBuyIn;

                if (mListener != null) {
                    mListener.onBuyInSelected(buyin);
                }

                CasinoApplication.sharedApplication.mediaManager.startEventOneShot("BetFinal");
                dismiss();
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onCancel();
                }
                CasinoApplication.sharedApplication.mediaManager.playClick();
                dismiss();
            }
        });

        // First label pass, which the slider-based value two lines down then replaces.
        setBuyIn((int) (pokerRuleSet.maxBuyIn - pokerRuleSet.minBuyIn) / 2);

        // Integer division sets the range: min 100 and max 1000 give 18 steps, a start at progress
        // 9 and a label of 550; a max of 1020 also gives 18, so the top reachable amount is 1000.
        buy_in_slider.setMax((int) (pokerRuleSet.maxBuyIn - pokerRuleSet.minBuyIn) / increment);
        buy_in_slider.setProgress(buy_in_slider.getMax() / 2);
        setBuyIn((buy_in_slider.getProgress() * increment) + (int) pokerRuleSet.minBuyIn);

        buy_in_slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // The listener is registered after the initial setProgress, so the starting
                // position neither reaches this code nor plays BuyIn; every later change does.
                setBuyIn(((progress * increment) + (int) pokerRuleSet.minBuyIn));
                CasinoApplication.sharedApplication.mediaManager.startEventOneShot("BuyIn");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        return mView;
    }

    /**
     * Amounts above the user's bank balance turn the label grey and disable OK; equal or lower
     * amounts turn it white and enable OK. Example: balance 500 and buy-in 550 disable OK.
     */
    private void setBuyIn(int buyin) {
        buy_in_amount.setText(Integer.toString(buyin));
        if(buyin > ((CasinoApplication)core).currentUser.bankAccount.balance) {
            buy_in_amount.setTextColor(getResources().getColor(R.color.light_gray));
            btn_ok.setEnabled(false);
        } else {
            buy_in_amount.setTextColor(getResources().getColor(android.R.color.white));
            btn_ok.setEnabled(true);
        }
    }

    /**
     * Handles the back key and outside-touch cancels; the Cancel button calls the listener itself
     * and then dismisses, and dismissing does not invoke this callback.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.onCancel();
        }
    }

    public static abstract class BuyinListener {
        public abstract void onBuyInSelected(long buyIn);
        public abstract void onCancel();
    }
}
