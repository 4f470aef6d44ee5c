/*
 * Offers a diamond-slots button. Pressing it calls onDiamondMachine, while any other close (the
 * exit button, the back key or an outside touch) calls onDiamondCancel. The preventCancelMessage
 * flag stops the cancel caused by the diamond button from also reporting onDiamondCancel.
 */
package ata.crayfish.casino.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import ata.crayfish.casino.listeners.OutOfChipsDialogListener;

import itembox.crayfish.x.R;

public class OutOfChipsDiamondDialog extends Dialog implements DialogInterface.OnCancelListener {
    public static final String TAG = OutOfChipsDiamondDialog.class.getCanonicalName();

    private OutOfChipsDialogListener listener;
    /**
     * Stays false unless the diamond button is pressed, and is read only in onCancel.
     */
    private boolean preventCancelMessage;



    public OutOfChipsDiamondDialog(Context context, OutOfChipsDialogListener listener) {
        super(context, R.style.AppTheme_ProfileModal);

        this.listener = listener;
        this.preventCancelMessage = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_out_of_chips_diamond);

        findViewById(R.id.btn_diamond_slots).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before cancel(), which runs onCancel, so the listener receives only
                // onDiamondMachine and not onDiamondCancel as well.
                preventCancelMessage = true;
                if (listener != null) {
                    listener.onDiamondMachine();
                }
                OutOfChipsDiamondDialog.this.cancel();
            }
        });

        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves the flag false, so the onCancel that follows reports onDiamondCancel.
                OutOfChipsDiamondDialog.this.cancel();
            }
        });

        setOnCancelListener(this);
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (listener != null && !preventCancelMessage) {
            listener.onDiamondCancel();
        }
    }
}
