/*
 * Shows a startup notice from dialog_startup_notice: a title, a message and up to two optional
 * buttons, using the AppTheme_StartupNotice style. Every constructor ends in the seven-argument
 * form. Shorter forms without labels let the caller choose dismissable or fix it to false, and
 * forms with a cancel label fix it to true. onCreate fills the text, hides buttons whose label is
 * null and makes back-press and outside-touch cancelling follow the dismissible flag. Both buttons
 * cancel only a dismissible dialog. They leave preventCancelMessage in opposite states, and only
 * the second button calls the listener. The title, message, labels, listener and flags are fields
 * inherited from TextDialog.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ata.core.dialogs.TextDialog;
import ata.core.dialogs.WebDialog;

import itembox.crayfish.x.R;

public class CrayfishStartupNoticeDialog extends TextDialog implements View.OnClickListener,
        DialogInterface.OnCancelListener
{
    public static final String TAG = CrayfishStartupNoticeDialog.class.getCanonicalName();

    /**
     * Not dismissable and without buttons, so no back press, outside touch or button closes the
     * dialog through this class.
     */
    public CrayfishStartupNoticeDialog(Context context, String title, String message)
    {
        this(context, false, null, title, message, null, null);
    }

    public CrayfishStartupNoticeDialog(Context context, boolean dismissable, WebDialog.WebDialogListener listener,
            String title, String message)
    {
        this(context, dismissable, listener, title, message, null, null);
    }

    /**
     * Supplying a cancel label also makes the dialog dismissable.
     */
    public CrayfishStartupNoticeDialog(Context context, String title, String message, String cancelLabel)
    {
        this(context, true, null, title, message, cancelLabel, null);
    }

    public CrayfishStartupNoticeDialog(Context context, WebDialog.WebDialogListener listener, String title,
            String message, String cancelLabel)
    {
        this(context, true, listener, title, message, cancelLabel, null);
    }

    public CrayfishStartupNoticeDialog(Context context, WebDialog.WebDialogListener listener, String title,
            String message, String cancelLabel, String otherLabel)
    {
        this(context, true, listener, title, message, cancelLabel, otherLabel);
    }

    /**
     * All other constructors delegate here, so every instance uses the same theme.
     */
    public CrayfishStartupNoticeDialog(Context context, boolean dismissable, WebDialog.WebDialogListener listener,
            String title, String message, String cancelLabel, String otherLabel)
    {
        super(context, dismissable, listener, title, message, cancelLabel, otherLabel,
                R.style.AppTheme_StartupNotice);
    }

    @Override
    public void setListener(WebDialog.WebDialogListener listener)
    {
        // Replaces the listener after construction; the second button reads it at click time.
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, or Android rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_startup_notice);

        ((TextView) findViewById(R.id.tv_title)).setText(title);
        ((TextView) findViewById(R.id.tv_message)).setText(message);
        Button cancel = (Button) findViewById(R.id.btn_cancel);
        // A null label hides the button completely and leaves it without a click handler.
        if (cancelLabel != null)
        {
            cancel.setText(cancelLabel);
            cancel.setOnClickListener(this);
            cancel.setVisibility(View.VISIBLE);
        }
        else
        {
            cancel.setVisibility(View.GONE);
        }
        Button other = (Button) findViewById(R.id.btn_other);
        if (otherLabel != null)
        {
            other.setText(otherLabel);
            other.setOnClickListener(this);
            other.setVisibility(View.VISIBLE);
        }
        else
        {
            other.setVisibility(View.GONE);
        }

        // Cancelling by back press or outside touch follows dismissible, and each cancel reaches
        // the inherited onCancel.
        setCancelable(dismissible);
        setCanceledOnTouchOutside(dismissible);
        setOnCancelListener(this);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
        case R.id.btn_cancel:

            // On a non-dismissible dialog the cancel button does nothing.
            if (dismissible)
            {
                // The cancel button clears the flag before cancel(), so onCancel sees false here
                // and true after the other button.
                this.preventCancelMessage = false;
                this.cancel();
            }

            break;
        case R.id.btn_other:

            if (listener != null)
            {
                // The listener gets the dismissible value and is called before any cancel, whether
                // or not the dialog is dismissible.
                listener.onRightButton(dismissible);
            }
            if (dismissible)
            {
                this.preventCancelMessage = true;
                this.cancel();
            }

            break;
        }
    }
}
