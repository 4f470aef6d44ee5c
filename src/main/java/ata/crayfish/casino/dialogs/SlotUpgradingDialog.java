/*
 * Modal dialog with a progress bar for a slot machine's upgrade; the bar flashes once progress
 * reaches completion, and the OK button, back, and touches outside all cancel the dialog.
 */
package ata.crayfish.casino.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import ata.crayfish.casino.widgets.CustomProgressBar;

import itembox.crayfish.x.R;

public class SlotUpgradingDialog extends Dialog {

    public final static String TAG = SlotUpgradingDialog.class.getCanonicalName();

    private boolean shouldNotifyCancel = true;
    private CustomProgressBar progressBar;

    public SlotUpgradingDialog(Context context) {
        super(context, R.style.AppTheme_StartupNotice);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_slot_upgrading);
        findViewById(R.id.btn_okay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
        this.setCanceledOnTouchOutside(true);
        // Assigned only here, so updateProgress must not be called before the dialog has been
        // created.
        progressBar = (CustomProgressBar)findViewById(R.id.pb_progress);
        this.setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Values above 0.999 count as complete: 1.0 starts the flash and 0.99 does not, and the
     * isFlashing check keeps repeated calls at 1.0 from restarting it.
     */
    public void updateProgress(float percentProgress) {
        progressBar.setProgress(percentProgress, false);
        if (percentProgress > 0.999f && !progressBar.isFlashing())
            progressBar.startFlash();
    }
}
