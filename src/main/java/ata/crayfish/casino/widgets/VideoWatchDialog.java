/*
 * Shows a modal dialog that offers a reward for watching a video, with the formatted reward amount
 * and a frame animation, and reports the user's choice to an ActionListener. The listener gets
 * onConfirm from the confirm button, and onCancel from the cancel button, a back press or a touch
 * outside.
 */
package ata.crayfish.casino.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import ata.core.util.Utility;

import itembox.crayfish.x.R;

public class VideoWatchDialog extends Dialog implements DialogInterface.OnCancelListener, View.OnClickListener {

    public interface ActionListener {
        void onConfirm();
        void onCancel();
    }

    /**
     * May be null; every callback checks it before calling.
     */
    private final ActionListener listener;

    private View confirmButton;
    private View cancelButton;

    private ImageView animationView;
    private TextView rewardView;

    private String rewardStr;

    public VideoWatchDialog(Context context, int reward, ActionListener listener) {
        super(context, R.style.AppTheme_ProfileModal);
        this.listener = listener;
        // The amount is formatted here but only put into its TextView in onCreate, once the layout
        // exists.
        rewardStr = Utility.formatDecimal(reward, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_watch_video);

        confirmButton = findViewById(R.id.btn_confirm);
        cancelButton = findViewById(R.id.btn_cancel);
        animationView = (ImageView) findViewById(R.id.collect_animation);
        rewardView = (TextView) findViewById(R.id.reward_amount);
        rewardView.setText(rewardStr);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // Back presses and outside touches reach the listener through onCancel below.
        setOnCancelListener(this);
        setCanceledOnTouchOutside(true);

        // Start the collect animation
        AnimationDrawable frameAnimation = (AnimationDrawable) animationView.getDrawable();
        // The cast requires the ImageView's drawable in the layout to be an AnimationDrawable.
        frameAnimation.start();
    }

    @Override
    public void onClick(View v) {
        // Clearing the cancel listener before cancel() means this click reports to the listener
        // exactly once, rather than also firing onCancel.
        setOnCancelListener(null);
        if (listener != null) {
            if (v == confirmButton) {
                listener.onConfirm();
            } else {
                listener.onCancel();
            }
        }
        cancel();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null) {
            listener.onCancel();
        }
    }
}
