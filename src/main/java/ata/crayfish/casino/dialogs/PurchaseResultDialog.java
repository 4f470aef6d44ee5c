/*
 * Receives three amounts and an optional cancel listener at construction and only renders them in
 * onCreate; the dialog keeps no other state.
 */
package ata.crayfish.casino.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import ata.core.util.Utility;

import itembox.crayfish.x.R;

/**
 * Sums up a purchase: the chips bought, any bonus, and the new balance. OK, the close button and a
 * tap outside all cancel it, which tells the cancel listener if there is one.
 */
public class PurchaseResultDialog extends Dialog {
    private final long newBalance;
    private final long purchasedAmount;
    private final long bonusAmount;
    private final DialogInterface.OnCancelListener listener;

    public PurchaseResultDialog(Context context, long newBalance, long purchasedAmount, long bonusAmount,
            DialogInterface.OnCancelListener listener) {
        super(context, R.style.AppTheme_ProfileModal);
        this.newBalance = newBalance;
        this.purchasedAmount = purchasedAmount;
        this.bonusAmount = bonusAmount;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_purchase_result);

        ((TextView) findViewById(R.id.tv_purchase_amount)).setText(Utility.formatDecimal(purchasedAmount, false));
        TextView bonusLabel = (TextView) findViewById(R.id.tv_bonus_amount);
        // A bonus of 0 or less hides the line entirely. A positive bonus shows "+", the formatted
        // amount and " BONUS".
        if (bonusAmount > 0) {
            bonusLabel.setText("+" + Utility.formatDecimal(bonusAmount, false) + " BONUS");
            bonusLabel.setVisibility(View.VISIBLE);
        } else {
            bonusLabel.setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.tv_new_balance)).setText(Utility.formatDecimal(newBalance, false));

        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() rather than dismiss(), so every close path reaches the cancel listener
                // registered below.
                cancel();
            }
        };
        findViewById(R.id.btn_ok).setOnClickListener(close);
        findViewById(R.id.btn_exit).setOnClickListener(close);
        // Registered only when given; a null listener leaves the dialog without one.
        if (listener != null) {
            setOnCancelListener(listener);
        }
        // Outside taps also cancel, so they reach the listener like the OK and close buttons.
        setCanceledOnTouchOutside(true);
    }
}
