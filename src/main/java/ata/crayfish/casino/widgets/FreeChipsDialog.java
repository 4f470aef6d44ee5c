package ata.crayfish.casino.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import itembox.crayfish.x.R;

/**
 * Offers free chips for doing something outside the game. The main button (btn_store) hands the
 * action to the listener; closing the dialog any other way tells the listener it was declined.
 * Subclasses fill in the description and relabel the button after calling onCreate.
 */
public class FreeChipsDialog extends Dialog implements DialogInterface.OnCancelListener {
    private final FreeChipsDialogListener listener;

    public FreeChipsDialog(Context context, FreeChipsDialogListener listener) {
        super(context, R.style.AppTheme_ProfileModal);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_free_chips);

        findViewById(R.id.btn_store).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onStore();
                }
                dismiss();
            }
        });
        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        setOnCancelListener(this);
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null) {
            listener.onCancel();
        }
    }

    public interface FreeChipsDialogListener {
        public void onStore();

        public void onCancel();
    }
}
