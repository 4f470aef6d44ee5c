package ata.crayfish.casino.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ata.core.util.Utility;

import itembox.crayfish.x.R;

/**
 *  A dialog prompting the user to buy a particular product. Can be dismissable or not dismissable.
 */
public class FeaturedProductDialog extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener {

    public static final String TAG = FeaturedProductDialog.class.getCanonicalName();

    private String message;
    private String label;


    private FeaturedProductDialogListener listener;

    /**
     * Controls back and outside-touch cancelling, and whether the buy button also closes the
     * dialog.
     */
    private boolean dismissable = true;
    private boolean preventCancelMessage = false;

    public FeaturedProductDialog(Context context, FeaturedProductDialogListener listener, int chipsAmount, int pointsAmount, int percentOff, String price) {
        super(context, R.style.AppTheme_ProfileModal);

        this.listener = listener;

        // percentOff only switches the "Sale!" prefix; its value is never shown. When pointsAmount
        // is 0 the middle part is a single space, giving "Buy <chips> chips for <price>!".
        message = (percentOff>0 ? "Sale! Buy " : "Buy ") // if there is a percentage off (not 0), say On Sale!
                + Utility.formatDecimal(chipsAmount, false) + " chips" // buy the chips
                +(pointsAmount>0 ? (" and " + Utility.formatDecimal(pointsAmount, false) + " diamonds ") : " ") // conditionally add " and <diamonds>"
                + "for " + price +"!"; // add the price

        label = "Buy now!";


    }


    /**
     * A simple interface for getting the status of the dialog
     */
    public interface FeaturedProductDialogListener{
        /**
         * onButtonClicked receives the current dismissable flag. onCancel is always passed false.
         */
        public void onButtonClicked(boolean setOn);
        public void onCancel(boolean setOn);
    }

    public void setListener(FeaturedProductDialogListener featuredProductDialogListener){
        listener = featuredProductDialogListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_featured_product);

        ((TextView) findViewById(R.id.tv_message)).setText(message);

        Button button = (Button)findViewById(R.id.btn_buy);
        button.setText(label);
        button.setOnClickListener(this);
        button.setVisibility(View.VISIBLE);


        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                cancel();
            }
        });

        // Reapplies the flag here, so setDismissable works whether it is called before or after
        // the dialog is shown.
        setCancelable(dismissable);
        setCanceledOnTouchOutside(dismissable);
        setOnCancelListener(this);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btn_buy){
            if(listener != null){
                listener.onButtonClicked(dismissable);
            }

            if(dismissable) { // if it is dismissable, also close the dialog
                preventCancelMessage = true; // onCancel will also be called if we cancel the dialog this way, but we don't want to go through logic twice, so prevent it
                cancel();
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if ( listener!=null && !preventCancelMessage) {
            // Not reached after a buy click on a dismissable dialog or after forceDismiss, because
            // both set preventCancelMessage.
            listener.onCancel(false);
        }
    }

    // ---- convenience methods ---- //

    /**
     * Allows a dialog to be dismissed without doing anything.
     */
    public void setDismissable(boolean dismissable){
        this.dismissable = dismissable;
        setCancelable(dismissable);
        setCanceledOnTouchOutside(dismissable);
    }

    /**
     * Call this if you don't want to worry about running logic for the case where the user hit the
     * back button. This will dismiss the dialog and explicitly not run any listeners
     */
    public void forceDismiss(){
        // After this call the dialog stays dismissable, even though it was not before.
        if(!dismissable){ // first set to dismissable so it doesn't bypass logic...
            setDismissable(true);
        }
        preventCancelMessage = true; // ... then say we don't care about the results of that logic
        // dismiss() does not trigger the cancel listener, so onCancel is not called on this path.
        this.dismiss();
    }
}
