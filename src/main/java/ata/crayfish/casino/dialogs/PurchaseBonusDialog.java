/*
 * onCreate reads level 1's choice map and pick count from the BonusGameData. It lays out one "?"
 * button per choice in rows of three and records picks in a BonusGameResult. Each pick reveals
 * that prize and adds it to a running total. When picks run out, or there was nothing to pick,
 * finishGame disables every button, computes the win and sends it to slotsManager.verifyBonusGame.
 * Only that reply, success or failure, calls allowClose, which makes the dialog cancellable and
 * shows the collect button.
 */
package ata.crayfish.casino.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.interfaces.BonusGameResult;
import ata.crayfish.casino.models.slots.BonusGameData;
import ata.crayfish.casino.models.slots.BonusGameVerifyResult;

import itembox.crayfish.x.R;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Bonus pick game offered after a purchase. The player picks from the first level's hidden prizes
 * as many times as the game allows; the picks are verified with the server, and then the dialog
 * can be closed. Closing tells the cancel listener, if there is one.
 */
public class PurchaseBonusDialog extends Dialog {
    /**
     * Row width of the choice grid. For example, 7 choices fill rows of 3, 3 and 1.
     */
    private static final int CHOICES_PER_ROW = 3;

    private final CasinoApplication core;
    private final BonusGameData data;
    private final long productBalance;
    private final long maxBonus;
    private final DialogInterface.OnCancelListener listener;

    /**
     * Sent to the server for verification. Its choiceId list also serves as the record of which
     * choices have already been picked.
     */
    private final BonusGameResult result = new BonusGameResult();
    private final List<Button> choiceButtons = new ArrayList<Button>();
    private ImmutableMap<Integer, BonusGameData.BonusGameChoiceImpl> choices;
    private int picksRemaining;
    /**
     * Sum of the raw prize amounts before the multiplier; finishGame stores it as the score.
     */
    private long pickedTotal;

    private TextView picksLabel;
    private TextView resultLabel;
    private View collectButton;
    private View loadingIndicator;

    public PurchaseBonusDialog(Context context, BonusGameData data, long productBalance, long maxBonus,
            DialogInterface.OnCancelListener listener) {
        super(context, R.style.AppTheme_ProfileModal);
        this.core = CasinoApplication.sharedApplication;
        this.data = data;
        this.productBalance = productBalance;
        this.maxBonus = maxBonus;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_purchase_bonus);
        // The game has to be played out before the dialog can close.
        setCancelable(false);
        // The listener is registered only when given, so cancelling without one just closes the
        // dialog.
        if (listener != null) {
            setOnCancelListener(listener);
        }

        ((TextView) findViewById(R.id.tv_purchase_amount)).setText(
                "YOU BOUGHT " + Utility.formatDecimal(productBalance, false) + " CHIPS");
        ((TextView) findViewById(R.id.tv_max_bonus)).setText(
                "PICK TO WIN UP TO " + Utility.formatDecimal(maxBonus, false) + " BONUS CHIPS!");
        picksLabel = (TextView) findViewById(R.id.tv_picks_left);
        resultLabel = (TextView) findViewById(R.id.tv_result);
        loadingIndicator = findViewById(R.id.pb_loading_indicator);
        collectButton = findViewById(R.id.btn_collect);
        collectButton.setVisibility(View.GONE);
        collectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() rather than dismiss(), so the cancel listener learns that the player
                // collected.
                cancel();
            }
        });

        result.bonusGameId = data.id;
        result.choiceId = new ArrayList<Integer>();

        // Choices and pick counts are keyed by level, and only level 1 is read. A missing map
        // leaves choices null and creates no buttons.
        choices = data.choices == null ? null : data.choices.get(1);
        Integer numChoices = data.numChoices == null ? null : data.numChoices.get(1);
        // With no pick count for level 1, the player gets one pick.
        picksRemaining = numChoices == null ? 1 : numChoices;

        LinearLayout choicesContainer = (LinearLayout) findViewById(R.id.ll_choices);
        LinearLayout row = null;
        if (choices != null) {
            // Choice ids are the server's keys, shown in ascending order.
            for (final Integer choiceId : new TreeSet<Integer>(choices.keySet())) {
                // Starts a new row when there is none yet or the current row already holds
                // CHOICES_PER_ROW buttons.
                if (row == null || row.getChildCount() == CHOICES_PER_ROW) {
                    row = new LinearLayout(getContext());
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    choicesContainer.addView(row, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
                final Button button = new Button(getContext());
                button.setText("?");
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pick(choiceId, button);
                    }
                });
                // Zero width with weight 1 splits each row evenly between its buttons, so a lone
                // button in the last row fills that row.
                row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                choiceButtons.add(button);
            }
        }
        // With no buttons there is nothing to pick, so the game finishes at once with a total of 0
        // and is still sent for verification.
        if (choiceButtons.isEmpty()) {
            picksRemaining = 0;
        }
        updatePicksLabel();
        if (picksRemaining <= 0) {
            finishGame();
        }
    }

    private void updatePicksLabel() {
        // Clamped so the label never shows a negative count.
        picksLabel.setText("PICKS LEFT: " + Math.max(picksRemaining, 0));
    }

    private void pick(int choiceId, Button button) {
        // Ignores taps once picks are exhausted and any repeat of an already picked choice.
        // choices is non-null here because buttons exist only when it was set.
        if (picksRemaining <= 0 || result.choiceId.contains(choiceId)) {
            return;
        }
        core.mediaManager.playClick();
        long winAmount = choices.get(choiceId).getWinAmount();
        pickedTotal += winAmount;
        result.choiceId.add(choiceId);
        button.setText(Utility.formatDecimal(winAmount, true));
        // The revealed button is disabled so it cannot be picked again.
        button.setEnabled(false);
        picksRemaining--;
        updatePicksLabel();
        if (picksRemaining <= 0) {
            finishGame();
        }
    }

    /**
     * The win is the sum of the picked prizes times the game's multiplier (when it has one); it is
     * sent for verification before the player can collect.
     */
    private void finishGame() {
        for (Button b : choiceButtons) {
            b.setEnabled(false);
        }
        // A multiplier of 0 or less counts as 1. For example, picks of 500 and 1500 give
        // pickedTotal 2000; with multiplier 3 the win is 6000, and with multiplier 0 it is 2000.
        long multiplier = data.multiplier > 0 ? data.multiplier : 1;
        result.totalWinAmount = pickedTotal * multiplier;
        result.score = pickedTotal;
        result.multiplier = multiplier;

        loadingIndicator.setVisibility(View.VISIBLE);
        // The game data's original JSON goes with the result, so the server verifies against the
        // game as it was delivered.
        core.slotsManager.verifyBonusGame(result, data.getOriginalJson(), new RemoteClient.Callback<BonusGameVerifyResult>() {
            @Override
            public void onSuccess(BonusGameVerifyResult verifyResult) throws RemoteClient.FriendlyException {
                loadingIndicator.setVisibility(View.GONE);
                resultLabel.setText("YOU WON " + Utility.formatDecimal(result.totalWinAmount, false) + " BONUS CHIPS!");
                core.mediaManager.startEventOneShot("RewardCollect");
                // Both the success and failure paths end in allowClose, so the dialog becomes
                // closable whatever the server answers.
                allowClose();
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                loadingIndicator.setVisibility(View.GONE);
                // On failure the message replaces the win line, and no win amount is shown.
                resultLabel.setText(failure.friendlyMessage);
                Toast.makeText(getContext(), failure.friendlyMessage, Toast.LENGTH_LONG).show();
                allowClose();
            }
        });
    }

    private void allowClose() {
        // Lifts the setCancelable(false) from onCreate, so back and the collect button can now
        // close the dialog.
        setCancelable(true);
        collectButton.setVisibility(View.VISIBLE);
    }
}
