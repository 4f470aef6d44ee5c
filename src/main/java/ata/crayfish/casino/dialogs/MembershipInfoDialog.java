/*
 * Shows the current user's membership status. While the membership is active, the remaining-time
 * text is refreshed once a second; otherwise the privileges text becomes a promotional string and
 * the time is hidden. The goToStore constructor makes the main button open the store when the
 * context is a MainActivity. The listener constructor makes it a plain OK and reports each cancel
 * to the listener. A Timer started in onStart posts each tick to the owning activity's UI thread,
 * and onStop, onCancel and an expired membership all cancel it.
 */
package ata.crayfish.casino.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;

import itembox.crayfish.x.R;

import java.util.Timer;
import java.util.TimerTask;

public class MembershipInfoDialog extends Dialog implements DialogInterface.OnCancelListener {
    private static final String TAG = MembershipInfoDialog.class.getCanonicalName();

    public Button storeButton;
    public View exitButton;
    public TextView infoText;
    public TextView remainingTimeText;

    private CasinoApplication core;
    private Context context;

    /**
     * Created in onStart only when none exists and the membership is active; it is set back to
     * null in onStop and when updateMembership finds the membership over.
     */
    private Timer membershipTimer;

    private boolean goToStore;

    private MembershipInfoDialogListener listener;

    public MembershipInfoDialog(Context context, boolean goToStore) {
        super(context, R.style.AppTheme_ProfileModal);

        this.context = context;
        this.goToStore = goToStore;
        this.listener = null;
        this.core = CasinoApplication.sharedApplication;
    }

    public MembershipInfoDialog(Context context, MembershipInfoDialogListener listener) {
        super(context, R.style.AppTheme_ProfileModal);

        this.context = context;
        this.goToStore = false;
        this.listener = listener;
        this.core = CasinoApplication.sharedApplication;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_membership_info);

        storeButton = (Button) findViewById(R.id.btn_store);
        exitButton = findViewById(R.id.btn_exit);
        remainingTimeText = (TextView) findViewById(R.id.tv_membership_remaining_time);
        infoText = (TextView) findViewById(R.id.tv_membership_privileges);

        storeButton.setText(goToStore ? "Go to Store" : "OK");
        // Background level 0 goes with the store label and level 1 with OK; the drawable decides
        // what each level looks like.
        storeButton.getBackground().setLevel(goToStore ? 0 : 1);

        storeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The store opens only when the flag is set and the context is a MainActivity; in
                // every other case the button just cancels.
                if (context instanceof MainActivity && goToStore) {
                    ((MainActivity) context).showIAPStore(context.getString(R.string.metrics_membership_no_access_store),
                            1);
                }
                // cancel() is used rather than dismiss() so that onCancel runs, which stops the
                // timer and notifies the listener.
                MembershipInfoDialog.this.cancel();
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MembershipInfoDialog.this.cancel();
            }
        });

        setOnCancelListener(this);
        setCanceledOnTouchOutside(true);

        // The first fill happens here, so the text is correct before the first timer tick arrives
        // a second later.
        updateMembership();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The null check stops a second timer being created if onStart runs again before onStop
        // has cleared the first.
        if (membershipTimer == null && core.currentUser.isMembershipActive()) {
            membershipTimer = new Timer();
            // TimerTask runs on the timer's own thread, so view updates are posted through
            // runOnUiThread; if no activity can be found, because there is no owner and the
            // context is not an Activity, the tick does nothing.
            membershipTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Activity parentActivity = null;
                    if (getOwnerActivity() != null) {
                        parentActivity = getOwnerActivity();
                    } else if (context instanceof Activity) {
                        parentActivity = (Activity) context;
                    }

                    if (parentActivity != null) {
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateMembership();
                            }
                        });
                    }
                }
            }, 1000, 1000);
        }


    }

    @Override
    protected void onStop() {
        super.onStop();
        if (membershipTimer != null) {
            membershipTimer.cancel();
            membershipTimer = null;
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Stops the timer as soon as the dialog is cancelled.
        if (membershipTimer != null) {
            membershipTimer.cancel();
        }
        if (listener != null) {
            listener.onMembershipDialogClose();
        }
    }

    private void updateMembership() {
        // This check runs on every tick, so a membership that expires while the dialog is open
        // switches the view to the promo text within about a second, and the timer then stops
        // itself.
        if (core.currentUser.isMembershipActive()) {
            remainingTimeText.setText(core.currentUser.membershipExpireTimeString());
        } else {
            infoText.setText(R.string.plus_promo_text);
            remainingTimeText.setVisibility(View.GONE);
            if (membershipTimer != null) {
                membershipTimer.cancel();
                membershipTimer = null;
            }
        }
    }

    public interface MembershipInfoDialogListener {
        public void onMembershipDialogClose();
    }
}
