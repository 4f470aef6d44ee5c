/*
 * Shows a modal telling the user which referrer invited them, with that referrer's avatar and the
 * balance and points rewards read from the shared application's referral data. Every way of
 * closing it goes through cancel, whether by the two buttons, a touch outside or back. So the
 * listener's onClick fires whenever the dialog is closed.
 */
package ata.crayfish.casino.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;

import itembox.crayfish.x.R;

public class FacebookReferralDialog extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener {
    private static final String TAG = FacebookReferralDialog.class.getCanonicalName();

    private CasinoApplication core;
    private FacebookReferralDialogListener listener;
    private int referrerUserId;
    private String referrerUsername;

    public FacebookReferralDialog(Context context, FacebookReferralDialogListener listener, int referrerUserId, String referrerUsername, String referralCode) {
        super(context, R.style.AppTheme_ProfileModal);
        this.listener = listener;
        this.referrerUserId = referrerUserId;
        this.referrerUsername = referrerUsername;
        this.core = CasinoApplication.sharedApplication;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_facebook_referral);

        String message = "Looks like " + referrerUsername + " invited you here!";

        ((TextView)findViewById(R.id.tv_referral_balance_bonus)).setText(Utility.formatDecimal(core.referral.referralBalanceReward, false));
        ((TextView)findViewById(R.id.tv_referral_points_bonus)).setText(Utility.formatDecimal(core.referral.referralPointsReward, false));
        ((TextView)findViewById(R.id.tv_message)).setText(message);

        // The submit and exit buttons behave alike: both cancel, and neither triggers any other
        // action here.
        findViewById(R.id.btn_submit).setOnClickListener(this);
        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });

        setCanceledOnTouchOutside(true);
        // Routes cancel from the buttons, outside touches and back to onCancel below.
        setOnCancelListener(this);

        // Loads the referrer's avatar, looked up by user id, into the profile image view.
        core.avatarManager.getAvatarImage(getContext().getResources(), referrerUserId, false, false,
                false,(ImageView)findViewById(R.id.tv_profile_pic));
    }

    @Override
    public void onClick(View view) {
        cancel();
    }

    /**
     * Skipped when no listener was given; the callback carries no result, only that the dialog
     * closed.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (listener != null)
            listener.onClick();
    }

    public interface FacebookReferralDialogListener {
        void onClick();
    }
}
