/*
 * Announces a jackpot win by showing the formatted amount with either diamond or chips artwork,
 * and tells the listener when the user closes the dialog. The close button, the back key and an
 * outside touch all end in onCancel. The preventCancelMessage flag makes the listener fire exactly
 * once on whichever of these paths is taken.
 */
package ata.crayfish.casino.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import ata.core.util.Utility;

import itembox.crayfish.x.R;

public class JackpotDialog extends Dialog implements DialogInterface.OnCancelListener {
    private static final String TAG = JackpotDialog.class.getCanonicalName();

    private long winnings;
    /**
     * true selects the diamond icon and header, false selects the chips ones.
     */
    private boolean pointOperated;
    private JackpotDialogListener listener;
    /**
     * Set by the close button so that the onCancel caused by its own cancel() does not call the
     * listener a second time.
     */
    private boolean preventCancelMessage;


    public JackpotDialog(Context context, long winnings, boolean pointOperated, JackpotDialogListener listener) {
        super(context, R.style.AppTheme_ProfileModal);

        this.winnings = winnings;
        this.pointOperated = pointOperated;
        this.listener = listener;
        this.preventCancelMessage = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_jackpot);

        TextView winningsLabel = (TextView) findViewById(R.id.tv_jackpot_winnings);
        winningsLabel.setText((Utility.formatDecimal(winnings, true, false)));

        if (pointOperated) {
            ((ImageView) findViewById(R.id.iv_currency_icon)).setImageResource(R.drawable.diamond_ic);
            ((ImageView) findViewById(R.id.jackpot_header)).setImageResource(R.drawable.jackpot_diamond_logo);
        } else {
            ((ImageView) findViewById(R.id.iv_currency_icon)).setImageResource(R.drawable.chips_ic);
            ((ImageView) findViewById(R.id.jackpot_header)).setImageResource(R.drawable.jackpot_logo);
        }


        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag must be set before cancel(), because cancel() leads to onCancel, which
                // reads it.
                preventCancelMessage = true;
                if (listener != null) {
                    listener.onClick();
                }
                JackpotDialog.this.cancel();
            }
        });
        // Registering this dialog as its own cancel listener sends back-key and outside-touch
        // cancels to onCancel, so the listener still learns of a close that skipped the button.
        setOnCancelListener(this);
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (!preventCancelMessage && listener != null) {
            listener.onClick();
        }
    }

    public interface JackpotDialogListener {
        public void onClick();
    }
}
