/*
 * Offers one store product to a player who is short of chips or, when diamondsNeeded is positive,
 * short of diamonds. onCreate wires the buttons. If the shared sale is running, it registers for
 * sale events and leaves product selection to those callbacks; otherwise it calls chooseProduct at
 * once. chooseProduct fetches the products asynchronously, picks the cheapest one that covers the
 * shortfall (or else the largest), listens for promo events on it and calls configure to fill in
 * the views. Sale and promo callbacks re-pick the product and drive the countdown, and cancel
 * unregisters both listeners before the dialog closes.
 */
package ata.crayfish.casino.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.listeners.OutOfChipsDialogListener;
import ata.crayfish.casino.models.Sale;
import ata.crayfish.models.CrayfishProduct;

import itembox.crayfish.x.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class OutOfChipsQuickPurchaseDialog extends Dialog implements DialogInterface.OnCancelListener, Sale.SaleListener, CrayfishProduct.PromoListener {
	public static final String TAG = OutOfChipsQuickPurchaseDialog.class.getCanonicalName();
	
	private CasinoApplication core = CasinoApplication.sharedApplication;
	
	/**
	 * A positive diamondsNeeded switches the product comparison and the prompt wording to diamonds
	 * (product points); otherwise chipsNeeded is used.
	 */
	private long chipsNeeded;
	private long diamondsNeeded;
	
	/**
	 * Set by the buy and store buttons just before cancel(), so onCancel does not also report
	 * onPurchaseCancel.
	 */
	private boolean                 preventCancelMessage;
	private OutOfChipsDialogListener listener;
	/**
	 * Null until a product fetch succeeds; replaced on every re-pick and handed to onBuyNow.
	 */
	private CrayfishProduct          product;
	
	private ProgressBar loadingIndicator;
	private Button      buyButton;
	private TextView    saleTimer;
	private View        saleContainer;

	public OutOfChipsQuickPurchaseDialog (Context context, OutOfChipsDialogListener listener, long chipsNeeded, long diamondsNeeded) {
		super (context, R.style.AppTheme_ProfileModal);
		
		this.listener = listener;
		this.chipsNeeded = chipsNeeded;
		this.diamondsNeeded = diamondsNeeded;
		
		this.preventCancelMessage = false;
	}
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		
		requestWindowFeature (Window.FEATURE_NO_TITLE);
		this.setContentView (R.layout.dialog_out_of_chips_quick_purchase);

		this.loadingIndicator = (ProgressBar)findViewById (R.id.pb_loading_indicator);
		this.buyButton = (Button)findViewById (R.id.btn_buy);
		this.saleTimer = (TextView)findViewById (R.id.tv_sale_timer);
		this.saleContainer = findViewById (R.id.ll_sale_container);
		
		// Stays disabled until configure has a product and sets its price, so onBuyNow cannot be
		// sent before a product is chosen.
		this.buyButton.setEnabled (false);
		
		this.buyButton.setOnClickListener (new View.OnClickListener () {
			
			@Override
			public void onClick (View v) {
				
				// Must be set before cancel(), because cancel() ends in onCancel, which reads this
				// flag.
				preventCancelMessage = true;
				
				if (listener != null) {
					listener.onBuyNow(product);
				}
				
				cancel();
			}
		});

        findViewById (R.id.btn_to_store).setOnClickListener (new View.OnClickListener () {
			
			@Override
			public void onClick (View v) {
				
				preventCancelMessage = true;
				
				if (listener != null) {
					listener.onStore ();
				}
				
				cancel();
			}
		});
		
		findViewById (R.id.btn_no_thanks).setOnClickListener (new View.OnClickListener () {
			
			@Override
			public void onClick (View v) {

				// Leaves preventCancelMessage false, so the listener receives onPurchaseCancel.
				cancel();
			}
		});
		
		findViewById (R.id.btn_exit).setOnClickListener (new View.OnClickListener () {
			
			@Override
			public void onClick (View v) {
				
				cancel();
			}
		});
		
		setOnCancelListener (this);
		// Touching outside goes through the same cancel path and is reported as onPurchaseCancel.
		setCanceledOnTouchOutside (true);
		
		// The countdown stays invisible until a sale or promo tick arrives.
		updateTimer (0, false);
		
		Sale sale = this.core.sale;
		// While a sale is on, no product is fetched here; the first pick happens when
		// onSaleStarted or onSaleEnded fires.
		if (sale != null && sale.isOnSale ()) {
			
			this.core.sale.addSaleListener (this);
			
		} else {
			
			chooseProduct ();
		}
	}
	
	/**
	 * In diamond mode products are compared by points; otherwise by chip balance.
	 */
	private long getProductBalanceOrPoints (CrayfishProduct product) {
		if (this.diamondsNeeded > 0) {
			return product.productPoints;
		}
		return product.productBalance;
	}
	private long getNeededBalanceOrPoints () {
		return this.diamondsNeeded > 0 ? this.diamondsNeeded : this.chipsNeeded;
	}
	private void chooseProduct () {
		
		// pick an appropriate product and display it
		this.loadingIndicator.setVisibility (View.VISIBLE);
		
		// Detaches from the old product before the new pick, so its promo events stop reaching
		// this dialog.
		if (this.product != null) {
			this.product.removePromoListener (this);
		}
		
		// The result arrives in a callback; product and views change only there.
		this.core.androidStoreManager.getProducts(new RemoteClient.Callback<List<CrayfishProduct>>() {
			@Override
			public void onSuccess (List<CrayfishProduct> products) throws RemoteClient.FriendlyException {
				
				CrayfishProduct bestProduct1 = null;
				CrayfishProduct bestProduct2 = null;
				
				for (CrayfishProduct product : products) {
					
					// Skips promo products whose nonzero promoEndTime is already behind server
					// time, so expired offers are never picked.
					if (product.promoId != null && product.promoEndTime != 0 && product.promoEndTime < core.getCurrentServerTime ()) {
						continue;
					}

					long productBalanceOrPoints = getProductBalanceOrPoints (product);
					int productPrice = product.price;
					
					// bestProduct2 is the fallback: it holds the largest amount, with ties going
					// to the lower price. It is only updated while no product has met the need
					// yet.
					if (bestProduct1 == null) {
						if (bestProduct2 != null) {
							
							long bestBalanceOrPoints2 = getProductBalanceOrPoints (bestProduct2);
							if (bestBalanceOrPoints2 < productBalanceOrPoints || (bestBalanceOrPoints2 == productBalanceOrPoints && product.price < bestProduct2.price)) {
								
								bestProduct2 = product;
							}
							
						} else {
							
							bestProduct2 = product;
						}
					}
					
					// Keeps the cheapest product whose amount is strictly above the need; on equal
					// prices the earlier one stays. Example: need 500, products (400, price 1),
					// (600, price 3), (1000, price 2): 400 becomes the fallback, then 600 becomes
					// bestProduct1, then 1000 replaces it because 3 > 2.
					if (productBalanceOrPoints > getNeededBalanceOrPoints () && (bestProduct1 == null || bestProduct1.price > productPrice)) {
						
						bestProduct1 = product;
					}
				}
				
				// If nothing covers the shortfall, the largest product is offered instead.
				product = bestProduct1 != null ? bestProduct1 : bestProduct2;
				
				// Reached when the list is empty or every entry was an expired promo.
				if (product == null) {
					
					Toast.makeText(getContext(), "Cannot retrieve products from store.", Toast.LENGTH_LONG).show();
				} else {
					
					// listen for changes to product
					product.addPromoListener (OutOfChipsQuickPurchaseDialog.this);
					
					// configure the view
					configure ();
				}
			}
			
			@Override
			public void onFailure (RemoteClient.Failure e) {
				Log.e(TAG, e.friendlyMessage.toString());
				Toast.makeText(getContext(), "Cannot retrieve products from store.", Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * INVISIBLE rather than GONE keeps the timer's space in the layout, so the dialog does not
	 * shift as ticks start and stop.
	 */
	private void updateTimer (long time, boolean display) {

		if (display) {

			this.saleContainer.setVisibility (View.VISIBLE);
			this.saleTimer.setText (Utility.formatHHMMSS (time));
			
		} else {

			this.saleContainer.setVisibility (View.INVISIBLE);
		}
	}
	
	private void configure () {
		
		TextView tv = (TextView)this.findViewById (R.id.tv_prompt);
		// The prompt format takes "diamonds" or "chips" to match the shortfall mode.
		tv.setText(String.format(this.core.getString(R.string.out_of_chips_prompt), this.diamondsNeeded > 0 ? "diamonds" : "chips"));
		
		// membership
		if (this.product.membershipDays > 0) {
			
			if (this.core.currentUser.isMembershipActive ()) {
				
				// Times here are in seconds (getNewExpireDate scales them by 1000 to
				// milliseconds). The note only shows when the purchased days would push expiry
				// past the current expiry; for example, 7 days adds 604800 seconds to the current
				// server time.
				if (this.product.membershipDays * 24 * 60 * 60 + this.core.getCurrentServerTime () > this.core.currentUser.membershipExpireTime) {
					findViewById (R.id.rl_membership_container).setVisibility (View.VISIBLE);
					((TextView)findViewById (R.id.tv_membership_text)).setText (String.format (this.core.getString (R.string.plus_iap_active), this.getNewExpireDate (this.product.membershipDays)));
				}
				
			} else {
				
				// membership not active yet
				findViewById (R.id.rl_membership_container).setVisibility (View.VISIBLE);
				// A separate string is used for a single day.
				String text = this.product.membershipDays == 1 ? this.core.getString (R.string.plus_iap_inactive_singular) : this.core.getString (R.string.plus_iap_inactive);
				((TextView)findViewById (R.id.tv_membership_text)).setText (String.format (text, this.product.membershipDays));
			}
		}
		
		// sale labler
		if (this.product.salePercent >= 100) {
			findViewById(R.id.rl_labler_container).setVisibility(View.VISIBLE);
			// The multiplier is whole percent over 100 plus one: 100 gives "2X", and 250 gives
			// 2.5, cast to 2, plus 1, which is "3X".
			String multiplier = String.format("%dX", (int) ((float) this.product.salePercent / 100) + 1);
			((TextView)findViewById(R.id.tv_chip_multiplier)).setText(multiplier);
			findViewById(R.id.rl_sale_container).setVisibility(View.GONE);
		} else if(this.product.salePercent > 0) {
			findViewById(R.id.rl_labler_container).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.tv_labler_text)).setText(String.format("%d%%", this.product.salePercent));
			findViewById(R.id.fl_chip_multiplier).setVisibility(View.GONE);
		}
		
		long oldBalance = 0;
		long oldPoints = 0;
		if (this.product.salePercent > 0) {
			// Reverses the sale bonus with integer division: a balance of 3000 at 50 percent gives
			// 3000*100/150 = 2000.
			oldBalance = this.product.productBalance * 100 / (this.product.salePercent + 100);
			oldPoints = this.product.productPoints * 100 / (this.product.salePercent + 100);
			
			if (oldBalance > 0) {
				((TextView)findViewById (R.id.tv_chip_value_old)).setText (Utility.formatDecimal (oldBalance, false));
			} else {
				findViewById(R.id.iv_chip_icon_old).setVisibility(View.GONE);
				findViewById(R.id.tv_chip_value_old).setVisibility(View.GONE);
			}
			
			if (oldPoints > 0) {
				((TextView)findViewById(R.id.tv_diamond_value_old)).setText(Utility.formatDecimal(oldPoints, false));
			} else {
				findViewById(R.id.iv_diamond_icon_old).setVisibility(View.GONE);
				findViewById(R.id.tv_diamond_value_old).setVisibility(View.GONE);
			}
			
			// The plus sign stays only when both old amounts are shown.
			if (oldBalance <= 0 || oldPoints <= 0) {
				findViewById(R.id.tv_plus_old).setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.rl_old_value_cotainer).setVisibility(View.GONE);
		}
		
		if (this.product.productBalance > 0) {
			tv = (TextView)findViewById (R.id.tv_chip_value);
			tv.setText (Utility.formatDecimal (this.product.productBalance, false));
		}
		else {
			findViewById(R.id.iv_chip_icon).setVisibility(View.GONE);
			findViewById(R.id.tv_chip_value).setVisibility(View.GONE);
		}
		
		if (this.product.productPoints > 0) {
			tv = (TextView)findViewById (R.id.tv_diamond_value);
			tv.setText (Utility.formatDecimal (this.product.productPoints, false));
		}
		else {
			findViewById(R.id.iv_diamond_icon).setVisibility(View.GONE);
			findViewById(R.id.tv_diamond_value).setVisibility(View.GONE);
		}
		
		// Same rule for the current amounts: the plus sign only joins two visible values.
		if (this.product.productBalance <= 0 || this.product.productPoints <= 0) {
			findViewById(R.id.tv_plus).setVisibility(View.GONE);
		}
		
		// group bonus
		if (this.core.currentUser.isNonPendingMemberOfUserGroup ()) {

			if(this.product.groupBonusPoints > 0 || this.product.groupBonusBalance > 0) {
				if (this.product.groupBonusBalance > 0) {
					tv = (TextView)findViewById (R.id.tv_chip_value_bonus);
					tv.setText (Utility.formatDecimal(this.product.groupBonusBalance, false));
				} else {
					findViewById(R.id.iv_chip_icon_bonus).setVisibility(View.GONE);
					findViewById(R.id.tv_chip_value_bonus).setVisibility(View.GONE);
				}
				
				if (this.product.groupBonusPoints > 0) {
					tv = (TextView)findViewById (R.id.tv_diamond_value_bonus);
					tv.setText (Utility.formatDecimal(this.product.groupBonusPoints, false));
				} else {
					findViewById(R.id.iv_diamond_icon_bonus).setVisibility(View.GONE);
					findViewById(R.id.tv_diamond_value_bonus).setVisibility(View.GONE);
				}
				
				if (this.product.groupBonusBalance <= 0 || this.product.groupBonusPoints <= 0) {
					findViewById(R.id.tv_plus_bonus).setVisibility(View.GONE);
				}
				
			} else {
				// remove bonus display if product has nothing
				findViewById(R.id.rl_group_bonus_container).setVisibility(View.GONE);
			}
			
		} else {
			// remove bonus display
			findViewById (R.id.rl_group_bonus_container).setVisibility (View.GONE);
		}
		
		// The button becomes usable only after every view reflects this product.
		this.buyButton.setText (this.product.localizedPrice);
		this.buyButton.setEnabled (true);
		this.loadingIndicator.setVisibility (View.GONE);
	}
	
	/**
	 * Formats server time plus the given days as "MMM d" in the device time zone. The int seconds
	 * are widened to milliseconds via 1000L.
	 */
	private String getNewExpireDate (int membershipDaysLeft) {
		
		String result;
		int membershipExpireTime = this.core.getCurrentServerTime () + membershipDaysLeft * 24 * 60 * 60;

		TimeZone timeZone = TimeZone.getDefault ();
		Calendar calendar = new GregorianCalendar ();
		calendar.setTimeInMillis (membershipExpireTime * 1000L);
		
		SimpleDateFormat dateFormat = new SimpleDateFormat ("MMM d");
		dateFormat.setTimeZone (timeZone);
		dateFormat.setCalendar (calendar);
		result = dateFormat.format (calendar.getTime ());
		
		try {
			
			// The day number is read after the last space; "Mar 22" becomes "Mar 22nd". If that
			// text does not parse, the date is returned without a suffix.
			int spacePosition = result.lastIndexOf (' ');
			if (spacePosition != -1) {
				
				result += this.getDayOfMonthSuffix (Integer.parseInt (result.substring (spacePosition + 1)));
			}
			
		} catch (NumberFormatException e) {}
		
		return result;
	}
	/**
	 * 11, 12 and 13 take "th"; other numbers go by their last digit, so 21 gives "st" and 23 gives
	 * "rd".
	 */
	private String getDayOfMonthSuffix (final int n) {
		
		if (n >= 11 && n <= 13) {
			
			return "th";
		}
		
		switch (n % 10) {
			
			case 1: return "st";
			case 2: return "nd";
			case 3: return "rd";
			default: return "th";
		}
	}

	
	@Override
	public void onCancel (DialogInterface dialog) {

		// Runs for every cancel path; only a dismissal without buy or store is reported.
		if (this.listener != null && !this.preventCancelMessage) {
			this.listener.onPurchaseCancel ();
		}
	}
	
	@Override
	public void cancel () {
		// Unregisters from the sale and the product before super.cancel(), so no later callback
		// re-picks a product or updates the views.
		Sale sale = this.core.sale;
		
		if (sale != null) {
			this.core.sale.removeSaleListener (this);
		}
		
		if (this.product != null) {
			this.product.removePromoListener (this);
		}
		
		super.cancel ();
	}
	
	@Override
	public void onSaleStarted () {

		// A new sale can change prices and bonuses, so the choice is redone.
		chooseProduct ();
	}
	
	@Override
	public void onSaleEnded () {

		chooseProduct ();
		// Hides the countdown once the sale is over.
		updateTimer (0, false);
	}
	
	@Override
	public void onSaleTick (long timeLeft) {
		
		updateTimer (timeLeft, true);
	}
	
	/**
	 * No action is taken when a promo starts.
	 */
	@Override
	public void onPromoStarted () {
	}
	
	@Override
	public void onPromoEnded () {

		// The ended promo product may now be filtered out as expired, so the pick is redone.
		chooseProduct ();
		updateTimer (0, false);
	}
	
	@Override
	public void onPromoTick (long timeLeft) {
		
		// Promo ticks share the sale countdown view.
		updateTimer (timeLeft, true);
	}
}
