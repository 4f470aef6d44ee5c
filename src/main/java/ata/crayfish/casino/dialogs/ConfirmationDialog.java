/*
 * Plain Android Dialog that asks the user to confirm an action. It shows a message and an OK
 * button labelled with the action text, and reports the outcome to an optional
 * ConfirmationListener. OK calls onConfirm and Cancel calls onCancel, and each then dismisses the
 * dialog. The back key or an outside touch reaches the same onCancel through the dialog's cancel
 * listener.
 */
package ata.crayfish.casino.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import itembox.crayfish.x.R;

public class ConfirmationDialog extends Dialog implements DialogInterface.OnCancelListener {
    private static final String TAG = ConfirmationDialog.class.getCanonicalName();

    private final String message;
    private final String action;

    private ConfirmationListener mListener;

    /**
     * The message and button label are fixed at construction; the theme comes from the app's
     * profile modal style.
     */
    public ConfirmationDialog(Context context, String message, String action) {
        super(context, R.style.AppTheme_ProfileModal);

        this.message = message;
        this.action = action;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView, or the window rejects the
        // feature.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);

        setCanceledOnTouchOutside(true);

        TextView tv_message = (TextView) findViewById(R.id.tv_message);
        Button btn_ok = (Button) findViewById(R.id.btn_confirm);
        Button btn_cancel = (Button) findViewById(R.id.btn_cancel);

        tv_message.setText(message);
        btn_ok.setText(action);

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onConfirm();
                }

                dismiss();
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onCancel();
                }

                // dismiss does not fire the cancel listener, so pressing Cancel reports onCancel
                // only once.
                dismiss();
            }
        });

        // Registers this class as the cancel listener, so back-key and outside-touch cancels go
        // through onCancel below.
        setOnCancelListener(this);
    }

    public void setConfirmationListener(ConfirmationListener listener) {
        mListener = listener;
    }

    /**
     * Runs only for real cancels; the listener is optional and may be set any time before the
     * dialog is cancelled.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (mListener != null) {
            mListener.onCancel();
        }
    }

    public static abstract class ConfirmationListener {
        public abstract void onConfirm();
        public abstract void onCancel();
    }
}
