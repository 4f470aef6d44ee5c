/*
 * Shows one offer: its thumbnail, its title, the required actions with the payout time, and the
 * payout amount on a button. Tapping the button passes the offer to the listener and closes the
 * dialog; the exit button and an outside touch just cancel.
 */
package ata.crayfish.casino.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import ata.common.widget.CustomFontButton;
import ata.core.util.Utility;
import ata.crayfish.casino.models.sponsorpay.Offer;

import com.loopj.android.image.SmartImageView;

import itembox.crayfish.x.R;

public class OfferDialog extends Dialog {
    private SmartImageView thumbnail;
    private TextView title;
    private TextView actions;
    private CustomFontButton chipsBtn;
    private Offer offer;
    private OfferDialogListener listener;

    public OfferDialog(Context context, Offer offer, OfferDialogListener listener) {
        super(context, R.style.AppTheme_ProfileModal);

        this.offer = offer;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_offer);

        thumbnail = (SmartImageView) findViewById(R.id.iv_offer_thumbnail);
        title = (TextView) findViewById(R.id.tv_offer_title);
        actions = (TextView) findViewById(R.id.tv_offer_actions);
        chipsBtn = (CustomFontButton) findViewById(R.id.btn_offer_chips);

        findViewById(R.id.btn_offer_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OfferDialog.this.cancel();
            }
        });
        setCanceledOnTouchOutside(true);

        // SmartImageView loads the high-resolution thumbnail from its URL.
        thumbnail.setImageUrl(offer.thumbnail.hires);
        title.setText(offer.title);
        // For example, required actions "Install and open" with a readable time of "24 hours" give
        // "Install and open (Payout in 24 hours)".
        actions.setText(offer.requiredActions + " (Payout in " + offer.timeToPayout.readable + ")");
        chipsBtn.setText(Utility.formatDecimal(offer.payout, false));

        chipsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel() is inside this check, so with no listener a tap on the button neither
                // reports the offer nor closes the dialog.
                if (listener != null) {
                    listener.offerSelected(offer);
                    OfferDialog.this.cancel();
                }
            }
        });
    }

    public interface OfferDialogListener {
        public void offerSelected(Offer offer);
    }
}
