/*
 * Shows a store promotion: the product's chip and diamond amounts next to their pre-sale values,
 * the sale multiplier, any membership days it grants, its price, and a countdown while the
 * promotion runs. The price button is forwarded to the StorePromoDialogListener. The later button,
 * the two cancel areas, back and touches outside all cancel the dialog, and cancelling reports
 * onCancel to that listener. The dialog registers itself on the product as a PromoListener, so the
 * product drives the timer text and closes the dialog when the promotion ends; the registration is
 * removed again on cancel and on dismiss.
 */
package ata.crayfish.casino.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.models.CrayfishProduct;

import itembox.crayfish.x.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class StorePromoDialog extends Dialog implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener, CrayfishProduct.PromoListener{

	/**
	 * Supplied by the caller: onButtonClicked receives the price button's view, and onCancel runs
	 * when the dialog is cancelled.
	 */
	public static interface StorePromoDialogListener {
		public void onButtonClicked(View v);
		public void onCancel();
	}
	
	public static final String TAG = StorePromoDialog.class.getCanonicalName();

	private StorePromoDialogListener listener;
	
	private TextView chipOldValueText;
	private TextView diamondOldValueText;
	private TextView chipValueText;
	private TextView diamondValueText;
	
	private TextView chipsMultiplier;
	private TextView diamondsMultiplier;
	
	private View membershipArea;
	private TextView membershipText;
	private TextView promoPrice;
	private Button promoButton;
	private TextView promoTimer;
	private TextView laterButton;
	
	private ImageView background;
	
	/**
	 * Price text from the caller, shown exactly as given.
	 */
	private String price;
	
	private CrayfishProduct promo;
	
	private CasinoApplication core;
	
	/**
	 * While true, cancelling does not notify the listener and leaves the removal of the product
	 * listener to onDismiss.
	 */
	private boolean preventCancelMessage = false;
	private Activity activity;
	
	public StorePromoDialog(Activity context, StorePromoDialogListener listener, CrayfishProduct promo, String price) {
		super(context, R.style.AppTheme_ProfileModal);
		this.activity = context;
		this.listener = listener;
		
		this.promo = promo;
		this.price = price;
		
		this.core = CasinoApplication.sharedApplication;
		
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.dialog_store_promo);
		
		background = (ImageView) findViewById(R.id.iv_background);
		chipOldValueText = (TextView) findViewById(R.id.tv_chip_value_old);
		diamondOldValueText = (TextView) findViewById(R.id.tv_diamond_value_old);
		
		chipsMultiplier = (TextView)findViewById(R.id.tv_chip_multiplier);
		diamondsMultiplier = (TextView)findViewById(R.id.tv_diamond_multiplier);
		
		chipValueText = (TextView) findViewById(R.id.tv_chip_value);
		diamondValueText = (TextView) findViewById(R.id.tv_diamond_value);
		
		membershipArea = findViewById(R.id.rl_membership_area);
		membershipText = (TextView) findViewById(R.id.tv_membership_text);
		
		promoButton = (Button) findViewById(R.id.btn_promo_price);
		promoTimer = (TextView) findViewById(R.id.tv_promo_timer);
		promoPrice = (TextView)findViewById(R.id.tv_promo_price);
		laterButton = (TextView)findViewById(R.id.tv_later);
		
		core.assetManager.setDrawable(background, "promos/" + promo.promoPopupImage, R.drawable.popup_container);
		
		// Removes the sale bonus, because the current amounts include salePercent extra; for
		// example, 3000 chips at 50 percent give 3000 * 100 / 150 = 2000 before the sale.
		long oldBalance = promo.productBalance * 100L / (promo.salePercent + 100);
		long oldPoints = promo.productPoints * 100L / (promo.salePercent + 100);
		
		// Shown on both rows, and the float result is truncated: 100 percent gives 2X, 150 percent
		// gives 2X, and 50 percent gives 1X.
		int chipMulti = (int) (promo.salePercent / 100f) + 1;
		String multiText = String.format("%dX", chipMulti);
		
		chipsMultiplier.setText(multiText);
		diamondsMultiplier.setText(multiText);
		
		chipOldValueText.setText(Utility.formatDecimal(oldBalance, false));
		diamondOldValueText.setText(Utility.formatDecimal(oldPoints, false));
		
		chipValueText.setText(Utility.formatDecimal(promo.productBalance, false));
		diamondValueText.setText(Utility.formatDecimal(promo.productPoints, false));
		
		if (promo.membershipDays > 0) {
			if (core.currentUser.isMembershipActive()) {
				
				// Compared in seconds: the server time plus the granted days times 86400 must pass
				// the current expiry for the new date to be shown; otherwise the membership area
				// is hidden.
				if (core.getCurrentServerTime() + promo.membershipDays * 24 * 60 * 60 > core.currentUser.membershipExpireTime){
				
					membershipArea.setVisibility(View.VISIBLE);
					membershipText.setText(String.format(activity.getString(R.string.plus_iap_active), getNewExpireDate(promo.membershipDays)));
				}
				else{
					membershipArea.setVisibility(View.GONE);
				}
				
			} else {
				
				// Singular wording for exactly one day, plural wording otherwise.
				String memString = (promo.membershipDays == 1) ? activity.getString(R.string.plus_iap_inactive_singular) : activity.getString(R.string.plus_iap_inactive);
				membershipArea.setVisibility(View.VISIBLE);
				membershipText.setText(String.format(memString, promo.membershipDays));
				
			}
		} else {
			membershipArea.setVisibility(View.GONE);
		}		
		
		// The listener is removed when the dialog is dismissed, cancelled or not.
		promo.addPromoListener(this);
		
		// With promoEndTime zero the timer is hidden; otherwise onPromoStarted and onPromoTick
		// fill in its text.
		if (promo.promoEndTime != 0){
			promoTimer.setVisibility(View.VISIBLE);
		} else {
			promoTimer.setVisibility(View.GONE);
		}
		
		promoPrice.setText(price);
		
		promoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.onButtonClicked(v);
				
			}
		});
		
		laterButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		
		findViewById(R.id.rl_cancel_area_top).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		
		findViewById(R.id.rl_cancel_area_bottom).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		setOnCancelListener(this);
		setOnDismissListener(this);
		
		
	}

	/**
	 * Returns the date that lies duration days after the server time, in the device's time zone,
	 * as a month abbreviation and a day with an ordinal suffix. The day is taken from the text
	 * after the last space, and if that text is not a number, the plain date is returned.
	 */
	private String getNewExpireDate(int duration){
		int currentTime = core.getCurrentServerTime();
		int newExpireTime = currentTime + duration * 24 * 60 * 60;

		TimeZone tz = TimeZone.getDefault();
		Calendar cal = new GregorianCalendar();		
		// Server time is in seconds, so it is scaled to milliseconds.
		cal.setTimeInMillis(newExpireTime * 1000L);

		DateFormat dateFormat = new SimpleDateFormat("MMM d");
		dateFormat.setTimeZone(tz);
		dateFormat.setCalendar(cal);
		String date = dateFormat.format(cal.getTime());
		try {
			int spaceIndex = date.lastIndexOf(' ');
			if (spaceIndex != -1) {
				String day = date.substring(spaceIndex + 1);
				return date + getDayOfMonthSuffix(Integer.parseInt(day));
			}
		} catch (NumberFormatException ne) {

		}

		return date;
	}

	/**
	 * English ordinal suffix: 11 to 13 take th, and otherwise the last digit decides, so 21 gives
	 * st, 22 gives nd, 23 gives rd and 24 gives th.
	 */
	String getDayOfMonthSuffix(final int n) {
		if (n >= 11 && n <= 13) {
			return "th";
		}
		switch (n % 10) {
		case 1:
			return "st";
		case 2:
			return "nd";
		case 3:
			return "rd";
		default:
			return "th";
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Removing the product listener here comes in addition to onDismiss, which cancel also
		// triggers.
		if (listener != null && !preventCancelMessage) {
			listener.onCancel();
			if (promo != null) promo.removePromoListener(this);
		}
		
	}

	/**
	 * Runs after the dismissal, from the dialog's handler, so it never changes the product's
	 * listeners while the product is calling them.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (promo != null) promo.removePromoListener(this);
	}

	@Override
	public void onPromoStarted() {
		// Seconds left by the server clock until promoEndTime; the text stays until onPromoTick
		// replaces it.
		long remaining = promo.promoEndTime - core.getCurrentServerTime();
		promoTimer.setText(Utility.formatHHMMSS(remaining));
		
	}

	@Override
	public void onPromoEnded() {
		// The dialog is cancelled only while it is showing and its activity is still alive. If the
		// window is already detached, the cached promo product is still cleared.
		if (isShowing() && !activity.isFinishing()){
			try {
				cancel();
			} catch (IllegalArgumentException e) {
				//dialog was not attached to the window manager
				core.androidStoreManager.updateCachedPromoProduct(null);
				return;
			}
		}
		// Also reached when the dialog is not showing or its activity is finishing, so the cached
		// promo product is cleared on those paths too.
		core.androidStoreManager.updateCachedPromoProduct(null);
		
	}

	@Override
	public void onPromoTick(long time) {
		// Shows the remaining time reported by the product, using the same formatter as
		// onPromoStarted.
		promoTimer.setText(Utility.formatHHMMSS(time));
		
	}
}
