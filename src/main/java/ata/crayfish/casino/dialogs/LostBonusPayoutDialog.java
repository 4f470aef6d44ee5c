/*
 * Shows a given message and a formatted amount with an OK button that dismisses the dialog;
 * touching outside it also closes it.
 */
package ata.crayfish.casino.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ata.core.util.Utility;

import itembox.crayfish.x.R;

public class LostBonusPayoutDialog extends Dialog {
    private static final String TAG = LostBonusPayoutDialog.class.getCanonicalName();

    private final String message;
    private final Integer winAmount;

    public LostBonusPayoutDialog(Context context, String message, Integer winAmount) {
        super(context, R.style.AppTheme_ProfileModal);
        this.message = message;
        this.winAmount = winAmount;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_lost_bonus_payout);
        // An outside touch cancels the dialog while the OK button uses dismiss(); no cancel
        // listener is set, so both paths simply close it.
        setCanceledOnTouchOutside(true);

        TextView tvMsg = (TextView) findViewById(R.id.tv_message);
        TextView tvAmt = (TextView) findViewById(R.id.tv_amount);
        Button btnOk = (Button) findViewById(R.id.btn_ok);

        tvMsg.setText(message);
        // The Integer is unboxed or passed as given to formatDecimal with grouping flag false; the
        // caller supplies the amount ready to display.
        tvAmt.setText(Utility.formatDecimal(winAmount, false));

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LostBonusPayoutDialog.this.dismiss();
            }
        });
    }
}
