/*
 * The optional listener is set after construction. Each click handler reads the field when tapped,
 * so setListener may be called any time before a tap.
 */
package ata.crayfish.casino.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import itembox.crayfish.x.R;

/**
 * Asks the player to rate the game. Rating and feedback go to the listener and close the dialog;
 * the close button and a tap outside cancel it.
 */
public class RateDialog extends Dialog {
    private Listener listener;

    public RateDialog(Context context) {
        super(context, R.style.AppTheme_ProfileModal);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_rate);

        findViewById(R.id.btn_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the button still closes the dialog but does nothing else.
                if (listener != null) {
                    listener.onRate(v);
                }
                // dismiss() does not run a cancel listener, so a cancel listener attached to this
                // dialog hears only the exit button and outside taps.
                dismiss();
            }
        });

        findViewById(R.id.btn_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Receives the tapped view, just as onRate does.
                    listener.onFeedback(v);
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
        setCanceledOnTouchOutside(true);
    }

    public interface Listener {
        public void onRate(View v);

        public void onFeedback(View v);
    }
}
