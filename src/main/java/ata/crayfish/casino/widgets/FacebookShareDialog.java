/*
 * Prompts the user to post on Facebook, showing any chip and diamond reward, and for reward type 1
 * also offers to send a free champagne item to the user ids passed in. The share section and the
 * gift section are finished separately, and whichever is done second closes the dialog. When there
 * is no gift section, a share closes it at once. Sharing sets preventCancelMessage, so the close
 * that follows reports onShare to the listener but not onCancel, while closing any other way
 * reports onCancel. Gift sending goes through the item manager, and sendGiftsCallback updates the
 * views when the request returns.
 */
package ata.crayfish.casino.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.models.ShareReward;
import ata.crayfish.models.packets.PacketSendGifts;

import itembox.crayfish.x.R;

import java.util.ArrayList;

public class FacebookShareDialog extends Dialog implements DialogInterface.OnCancelListener {
    private static final String TAG = FacebookShareDialog.class.getCanonicalName();

    private String message;
    private ShareReward shareReward;
    private boolean loggedIn;

    public ImageButton shareButton;
    public View exitButton;

    private FacebookShareDialogListener listener;

    private LinearLayout shareLayout;
    private LinearLayout shareButtonLayout;
    private ImageView starsLine;
    private ProgressBar loadingIndicator;;
    private LinearLayout freeGiftsLayout;
    private Button sendGiftsButton;
    private ArrayList<Integer> localActivityUserIds;
    private Context context;

    private CasinoApplication core;

    private boolean preventCancelMessage;


    public FacebookShareDialog(Context context, FacebookShareDialogListener listener, String message, ShareReward shareReward, boolean loggedIn, ArrayList<Integer> localActivityUserIds) {
        super(context, R.style.AppTheme_ProfileModal);

        this.context = context;
        this.listener = listener;
        this.message = message;
        this.shareReward = shareReward;
        this.loggedIn = loggedIn;
        this.preventCancelMessage = false;
        this.localActivityUserIds = localActivityUserIds;

        core = CasinoApplication.sharedApplication;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_facebook_share);
        // Set before the null check below so that the cancel there still reaches the listener's
        // onCancel.
        setOnCancelListener(this);

        final TextView postMessage = (TextView)findViewById(R.id.tv_post_message);
        postMessage.setText("Post on Facebook and get an extra:");

        // With no reward the dialog cancels itself during onCreate; returning avoids reading
        // fields of the null reward.
        if (shareReward == null) {
            cancel();
            return;
        }
        // Shows only the reward parts above zero. With just chips, the diamond part and plus sign
        // are hidden, and the reverse for just diamonds. With neither, the whole reward row goes
        // and the text asks for a plain share.
        if (shareReward.rewardBalance > 0 && shareReward.rewardPoints > 0) {
            ((TextView)findViewById(R.id.tv_post_gift_chip)).setText(Utility.formatDecimal(shareReward.rewardBalance, false));
            ((TextView)findViewById(R.id.tv_post_gift_diamond)).setText(Utility.formatDecimal(shareReward.rewardPoints, false));
        } else if (shareReward.rewardBalance > 0) {
            ((TextView)findViewById(R.id.tv_post_gift_chip)).setText(Utility.formatDecimal(shareReward.rewardBalance, false));
            findViewById(R.id.tv_post_gift_diamond_layout).setVisibility(View.GONE);
            findViewById(R.id.tv_post_gift_plus).setVisibility(View.GONE);
        } else if (shareReward.rewardPoints > 0) {
            ((TextView)findViewById(R.id.tv_post_gift_diamond)).setText(Utility.formatDecimal(shareReward.rewardPoints, false));
            findViewById(R.id.tv_post_gift_chip_layout).setVisibility(View.GONE);
            findViewById(R.id.tv_post_gift_plus).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ll_share_reward).setVisibility(View.GONE);
            postMessage.setText("Share your win on Facebook!");
        }

        loadingIndicator = (ProgressBar)findViewById(R.id.pb_loading_indicator);
        shareLayout = (LinearLayout)findViewById(R.id.ll_share_reward);
        shareButtonLayout = (LinearLayout)findViewById(R.id.ll_share_button);
        starsLine = (ImageView)findViewById(R.id.iv_stars_line);
        // The spinner stays hidden until a gift request is in flight.
        loadingIndicator.setVisibility(View.GONE);

        shareButton = (ImageButton) findViewById(R.id.btn_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before the listener runs so the cancel that may follow is not reported as
                // onCancel.
                preventCancelMessage = true;
                if (listener != null) {
                    listener.onShare(loggedIn);
                }
                // The gift section is assigned further down in onCreate and is read only on a
                // click. If it is hidden, because the reward is not type 1 or gifts were already
                // sent, the dialog closes. Otherwise only the share parts are hidden and the gift
                // section remains.
                if(freeGiftsLayout.getVisibility() == View.GONE) {
                    cancel();
                } else {
                    shareLayout.setVisibility(View.GONE);
                    shareButtonLayout.setVisibility(View.GONE);
                    postMessage.setVisibility(View.GONE);
                    starsLine.setVisibility(View.GONE);
                }

            }
        });

        exitButton = findViewById(R.id.btn_exit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });


        TextView textView = (TextView)findViewById(R.id.tv_message);
        textView.setText(message);

        freeGiftsLayout = (LinearLayout)findViewById(R.id.ll_free_gifts);
        sendGiftsButton = (Button)findViewById(R.id.btn_send_free_gifts);

        sendGiftsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The item id comes from an integer resource; disabling the button until the
                // callback returns keeps a second tap from sending another request.
                core.itemManager.sendItems(context.getResources().getInteger(R.integer.free_champagne_item_id), localActivityUserIds, sendGiftsCallback);
                sendGiftsButton.setEnabled(false);
                loadingIndicator.setVisibility(View.VISIBLE);
            }
        });

        // reward type 1 is the champagne reward
        if (shareReward.rewardType == 1) {
            ((ImageView)findViewById(R.id.iv_icon)).setImageResource(R.drawable.champagne_ic);
            ((ImageView)findViewById(R.id.iv_congrats)).setVisibility(View.VISIBLE);
        } else {
            // Without the champagne reward the gift section is hidden, which makes a share click
            // close the dialog.
            freeGiftsLayout.setVisibility(View.GONE);
        }

        setCanceledOnTouchOutside(true);
    }

    /**
     * Touches views that exist only after onCreate. On success, a hidden share row means nothing
     * is left and the dialog closes; that row is hidden after an earlier share or for a zero
     * reward. Otherwise only the gift section is hidden. On failure the button is re-enabled so
     * the user can retry.
     */
    private RemoteClient.Callback<PacketSendGifts> sendGiftsCallback = new RemoteClient.Callback<PacketSendGifts>() {
        @Override
        public void onSuccess(PacketSendGifts packet) throws RemoteClient.FriendlyException {
            if (shareLayout.getVisibility() == View.GONE) {
                cancel();
            } else {
                freeGiftsLayout.setVisibility(View.GONE);
            }
            loadingIndicator.setVisibility(View.GONE);
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            sendGiftsButton.setEnabled(true);
            String failureMessage = "Failed to send winner's champagne.";
            Toast.makeText(context, failureMessage, Toast.LENGTH_LONG).show();
            loadingIndicator.setVisibility(View.GONE);

        }
    };



    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Reports only closes that did not follow a share.
        if (listener != null && !preventCancelMessage)
            listener.onCancel();
    }

    public interface FacebookShareDialogListener {
        /**
         * Receives the loggedIn flag given to the constructor, unchanged.
         */
        public void onShare(boolean loggedIn);
        public void onCancel();
    }
}
