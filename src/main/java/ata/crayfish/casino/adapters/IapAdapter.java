/*
 * Supplies the rows of a store list to an Android list view. The rows come in a fixed order: an
 * optional promo row, an optional membership-text row, then the bundles, then the products.
 * getItemViewType picks one of four row kinds, and getView hands the row to a matching builder
 * that inflates or reuses a cell and fills it. The builders read the item plus shared state from
 * the application: sale, current user, server time and asset manager. setResults, setStorePromo
 * and setXplusString replace data and notify observers registered through the DataSetObservable.
 * Binding a promo cell also records its timer view, so updateTimerText can refresh the countdown
 * later.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.models.Sale;
import ata.crayfish.models.CrayfishProduct;
import ata.crayfish.models.ServerBundle;

import itembox.crayfish.x.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class IapAdapter implements ListAdapter{

	/**
	 * Application singleton read once in the constructor, so sharedApplication must be set before
	 * the adapter is built; binding reads sale, currentUser, server time and assetManager from it.
	 */
	private CasinoApplication core;
	
	/**
	 * Receives purchase taps: bundle rows call bundleClicked, and product rows and non-sale promo
	 * rows call productClicked.
	 */
	public interface IapDelegate{
		void bundleClicked(ServerBundle bundle);
		void productClicked(CrayfishProduct product);
	}
	
	private final Context context;
	private final IapDelegate delegate;
	/**
	 * Both lists are kept by reference; setResults and clear empty and refill them in place, so
	 * the caller's lists must be mutable and will change with the adapter.
	 */
	private final List<ServerBundle> bundles;
	private final List<CrayfishProduct> products;
	/**
	 * Observers registered by the list view are held here and are told to rebind whenever a setter
	 * calls notifyChanged.
	 */
	private final DataSetObservable dataSetObservable = new DataSetObservable();
	/**
	 * When non-null this promo takes position 0 and pushes every other row down by one.
	 */
	private CrayfishProduct storePromo;
	/**
	 * Holds the text shown in the membership row; when non-null it adds one row after the promo,
	 * or at position 0 if there is no promo.
	 */
	private String xplusDays = null;
	
	/**
	 * Gates product and promo purchase taps; product rows clear it for 500 ms after a tap, and
	 * setPurchaseEnabled sets it from outside.
	 */
	private boolean purchaseEnabled;
	
	public IapAdapter(Context context, List<ServerBundle> bundles, List<CrayfishProduct> products, CrayfishProduct storePromo, IapDelegate delegate) {
		super();
		this.context = context;
		this.delegate = delegate;
		this.bundles=bundles;
		this.products=products;
		this.storePromo = storePromo;
		
		purchaseEnabled = true;
		core = CasinoApplication.sharedApplication;
	}
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		dataSetObservable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		dataSetObservable.unregisterObserver(observer);
	}	

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	// Number of rows (promo and/or membership) shown before the bundles
	private int beforeBundles() {
		int extraViews = 0;
		if(this.storePromo != null){
			extraViews++;
		}
		if(xplusDays != null ){
			extraViews++;
		}
		return extraViews;
	}

	@Override
	public int getCount() {
		// Example: a promo and a membership text with 3 bundles and 5 products give 2 + 3 + 5 = 10
		// rows.
		return bundles.size()+products.size()+beforeBundles();
	}

	@Override
	public Object getItem(int position) {
		// With one leading row it is position 0 and is whichever field is non-null; with both, the
		// promo is position 0 and the membership String is position 1. The membership row yields a
		// String, not a product.
		if (position < beforeBundles()) {
			if(storePromo != null && xplusDays == null){
				return storePromo;
			}else if(storePromo == null && xplusDays != null){
				return xplusDays;
			}else{
				return (position == 0) ?  storePromo : xplusDays;
			}
		}
		
		// Example with beforeBundles() = 1 and 2 bundles: positions 1 and 2 map to bundles 0 and
		// 1, and position 3 maps to products 3 - 2 - 1 = 0.
		if (bundles.size()>(position-beforeBundles())){
			return bundles.get(position-beforeBundles());
		}else {
			return products.get(position-bundles.size()-beforeBundles());
		}
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id; hasStableIds reports false, so ids are not relied on
		// across data changes.
		return position;
	}
	
	/**
	 * Caches the view lookups of a cell_iap row and is stored as that row's tag, so recycled rows
	 * skip findViewById.
	 */
	static private class ProductViewHolder {
		Button priceButton;
		ImageView chipIcon;
		ImageView chipOldIcon;
		TextView chipValueText;
		ImageView diamondIcon;
		ImageView diamondOldIcon;
		TextView diamondValueText;
		TextView plusText;
		TextView plusOldText;
		View oldValueArea;
		TextView chipOldValueText;
		TextView diamondOldValueText;
		View ribbonView;
		TextView ribbonText;
		View membershipView;
		TextView membershipText;
		View lablerView;
		TextView lablerText;
		View groupBonusView;
		TextView groupBonusChipText;
		TextView groupBonusPlusText;
		TextView groupBonusDiamondText;
		View groupBonusChipIcon;
		View groupBonusDiamondIcon;
	}
	
	/**
	 * Same caching for cell_promo_iap rows; a recycled promo cell reads it back from its tag.
	 */
	static private class PromoViewHolder {
		ImageView background;
		Button priceButton;
		TextView chipOldValueText;
		TextView diamondOldValueText;
		TextView chipValueText;
		TextView diamondValueText;
		TextView membershipText;
		View membershipArea;
		TextView salesBadge;
		TextView promoTimer;
		TextView saleTimer;
	}
	
	/**
	 * These values must stay within 0 to getViewTypeCount() - 1, because the list view uses them
	 * to pick which recycled cells to offer back.
	 */
	private final int VIEW_BUNDLE = 0;
	private final int VIEW_PRODUCT = 1;
	private final int VIEW_PROMO = 2;
	private final int VIEW_MEMBERSHIP = 3;
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		
		// Choosing the builder by the same type the list view used for recycling ensures
		// convertView was made by that builder, so the tag casts inside each builder hold.
		final int viewType = getItemViewType(position);
		View view;
		switch(viewType) {
		case VIEW_PROMO:
			view = getViewPromo(position, convertView, parent);
			break;
		case VIEW_BUNDLE:
			view = getViewBundle(position, convertView, parent);
			break;
		case VIEW_PRODUCT:
			view = getViewProduct(position, convertView, parent);
			break;
		case VIEW_MEMBERSHIP:
			view = getViewMembership(position, convertView, parent);
			break;
		default:
			view = null;
		}
		
		return view;
	}
	
	@Override
	public int getItemViewType(int position) {	
		// Must make the same choice as getItem for the leading rows, or a builder would cast the
		// wrong item type.
		if (position < beforeBundles()) {
			if(this.storePromo != null && xplusDays == null){
				return VIEW_PROMO;
			}
			if(storePromo == null && xplusDays != null){
				return VIEW_MEMBERSHIP;
			}
			if (position == 0) {
				return VIEW_PROMO;
			} else {
				return VIEW_MEMBERSHIP;
			}
		}
		
		if (bundles.size()>(position-beforeBundles())) {
			return VIEW_BUNDLE;
		} else {
			return VIEW_PRODUCT;
		}
	}
	
	@Override
	public int getViewTypeCount() {		
		// Matches the four VIEW_ constants.
		return 4;
	}
	
	@Override
	public boolean hasStableIds() {
		return false;
	}
	
	/**
	 * Bundle cells keep no holder and look up their views on each bind; the click listener is
	 * replaced on each bind so it captures this row's bundle.
	 */
	public View getViewBundle(int position, View convertView, ViewGroup parent) {
		
		if(convertView == null){
			final LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.cell_bundle, parent, false);
		}
		
		TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
		TextView tvDescription = (TextView) convertView.findViewById(R.id.tv_description);
		TextView tvBalance = (TextView) convertView.findViewById(R.id.tv_chip_value);
		
		Button btnBuy = (Button) convertView.findViewById(R.id.btn_buy);
		
		// The cast holds only because getItemViewType sent a position from the bundle range here.
		final ServerBundle bundle = (ServerBundle) getItem(position);
		tvName.setText(bundle.name);
		tvDescription.setText(bundle.description);
		tvBalance.setText(Utility.formatDecimal(bundle.balance, false));
		
		btnBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delegate.bundleClicked(bundle);
			}
		});
		return convertView;
	}
	
	public View getViewProduct(int position, View convertView, ViewGroup parent) {
		
		ProductViewHolder holder;
		if(convertView == null){
			final LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.cell_iap, parent, false);
			
			holder = new ProductViewHolder();
			holder.priceButton = (Button) convertView.findViewById(R.id.btn_price);
			holder.chipIcon = (ImageView) convertView.findViewById(R.id.iv_chip_icon);
			holder.chipOldIcon = (ImageView) convertView.findViewById(R.id.iv_chip_icon_old);
			holder.chipValueText = (TextView) convertView.findViewById(R.id.tv_chip_value);
			holder.diamondIcon = (ImageView) convertView.findViewById(R.id.iv_diamond_icon);
			holder.diamondOldIcon = (ImageView) convertView.findViewById(R.id.iv_diamond_icon_old);
			holder.diamondValueText = (TextView) convertView.findViewById(R.id.tv_diamond_value);
			holder.plusText = (TextView) convertView.findViewById(R.id.tv_plus);
			holder.plusOldText = (TextView) convertView.findViewById(R.id.tv_plus_old);
			holder.oldValueArea = convertView.findViewById(R.id.ll_old_value);
			holder.chipOldValueText = (TextView) convertView.findViewById(R.id.tv_chip_value_old);
			holder.diamondOldValueText = (TextView) convertView.findViewById(R.id.tv_diamond_value_old);
			holder.ribbonView = convertView.findViewById(R.id.rl_ribbon_container);
			holder.ribbonText = (TextView) convertView.findViewById(R.id.tv_ribbon_text);
			holder.membershipView = convertView.findViewById(R.id.rl_membership_container);
			holder.membershipText = (TextView) convertView.findViewById(R.id.tv_membership_text);
			holder.lablerView = convertView.findViewById(R.id.rl_labler_container);
			holder.lablerText = (TextView) convertView.findViewById(R.id.tv_labler_text);
			
			holder.groupBonusView = convertView.findViewById(R.id.rl_group_bonus);
			holder.groupBonusChipText = (TextView) convertView.findViewById(R.id.tv_chip_bonus);
			holder.groupBonusPlusText = (TextView) convertView.findViewById(R.id.tv_plus_bonus);
			holder.groupBonusDiamondText = (TextView) convertView.findViewById(R.id.tv_diamond_bonus);
			holder.groupBonusChipIcon = convertView.findViewById(R.id.iv_chip_icon_bonus);
			holder.groupBonusDiamondIcon = convertView.findViewById(R.id.iv_diamond_icon_bonus);
			

			convertView.setTag(holder);
		}
		
		// Recycled cells keep the visibility and text sizes of their previous product, so each
		// branch below sets every view it touches both ways.
		holder = (ProductViewHolder) convertView.getTag();
		final CrayfishProduct product = ((CrayfishProduct) getItem(position));
		
		Sale sale = core.sale;
		// A single application-wide sale decides whether any product shows sale details.
		boolean isOnSale = sale != null && sale.isOnSale();

		// Reverses a percent bonus with integer division. Example: balance 150 at salePercent 50
		// gives 100 * 150 / 150 = 100; balance 100 at 33 gives 10000 / 133 = 75. With salePercent
		// 0 the old value equals the new one, so no old value is shown.
		long balanceBeforeSale = 100 * product.productBalance / (100 + product.salePercent);
		long pointsBeforeSale = 100 * product.productPoints / (100 + product.salePercent);
		holder.priceButton.setText(product.localizedPrice);
		// Debounce: the first tap clears purchaseEnabled and a Handler on the current thread
		// restores it 500 ms later, so repeat taps in that window are ignored.
		holder.priceButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(purchaseEnabled && delegate != null) {
					purchaseEnabled = false;
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {	
							purchaseEnabled = true;
						}
					}, 500);
					delegate.productClicked(product);
				}
				
			}
		});
		
		// The plus signs only make sense between two amounts, so they show only when both chips
		// and diamonds are non-zero.
		if (product.productBalance != 0 && product.productPoints != 0) {
			holder.plusText.setVisibility(View.VISIBLE);
			holder.plusOldText.setVisibility(View.VISIBLE);
		} else {
			holder.plusText.setVisibility(View.GONE);
			holder.plusOldText.setVisibility(View.GONE);
		}
		
		// The old-value area starts out shown if either amount changed; the branches below may
		// also turn it on.
		boolean isOnSaleAndDifferent = isOnSale && ((balanceBeforeSale != product.productBalance) || (pointsBeforeSale != product.productPoints));
		holder.oldValueArea.setVisibility(isOnSaleAndDifferent ? View.VISIBLE : View.GONE);
		
		// Each branch sizes the other currency's text. When both amounts show, both end up at size
		// 24. When only one shows, it is 32, or 24 if its old value is also shown.
		if (product.productBalance != 0) {
			holder.diamondValueText.setTextSize(24);
			holder.chipValueText.setText(Utility.formatDecimal(product.productBalance, false));
			holder.chipValueText.setVisibility(View.VISIBLE);
			holder.chipIcon.setVisibility(View.VISIBLE);
			
			if (isOnSale && balanceBeforeSale != product.productBalance) {// Show sale
				holder.chipOldValueText.setText(Utility.formatDecimal(balanceBeforeSale, false));
				holder.chipOldValueText.setVisibility(View.VISIBLE);
				holder.chipOldIcon.setVisibility(View.VISIBLE);
				holder.oldValueArea.setVisibility(View.VISIBLE);
			} else {// Show regular
				holder.chipOldValueText.setVisibility(View.GONE);
				holder.chipOldIcon.setVisibility(View.GONE);
			}
		} else {
			if (isOnSale && pointsBeforeSale != product.productPoints){
				holder.diamondValueText.setTextSize(24);
			} else {
				holder.diamondValueText.setTextSize(32);
			}
			holder.chipValueText.setVisibility(View.GONE);
			holder.chipIcon.setVisibility(View.GONE);
			holder.chipOldValueText.setVisibility(View.GONE);
			holder.chipOldIcon.setVisibility(View.GONE);
		}
		
		if (product.productPoints != 0) {
			holder.chipValueText.setTextSize(24);
			holder.diamondValueText.setText(Utility.formatDecimal(product.productPoints, false));
			holder.diamondValueText.setVisibility(View.VISIBLE);
			holder.diamondIcon.setVisibility(View.VISIBLE);
			
			if (isOnSale && pointsBeforeSale != product.productPoints) {// Show sale
				holder.diamondOldValueText.setText(Utility.formatDecimal(pointsBeforeSale,false));
				holder.diamondOldValueText.setVisibility(View.VISIBLE);
				holder.diamondOldIcon.setVisibility(View.VISIBLE);
				holder.oldValueArea.setVisibility(View.VISIBLE);
			} else {// Show regular
				holder.diamondOldValueText.setVisibility(View.GONE);
				holder.diamondOldIcon.setVisibility(View.GONE);
			}
		} else {
			if (isOnSale && balanceBeforeSale != product.productBalance) {
				holder.chipValueText.setTextSize(24);
			} else {
				holder.chipValueText.setTextSize(32);
			}
			holder.diamondValueText.setVisibility(View.GONE);
			holder.diamondIcon.setVisibility(View.GONE);
			holder.diamondOldValueText.setVisibility(View.GONE);
			holder.diamondOldIcon.setVisibility(View.GONE);
		}
		
		// Only the popular and value types get a ribbon; any other type hides it.
		switch (product.productType) {
			case CrayfishProduct.TYPE_POPULAR:
				holder.ribbonView.setVisibility(View.VISIBLE);
				holder.ribbonText.setText("POPULAR");
				break;
			case CrayfishProduct.TYPE_VALUE:
				holder.ribbonView.setVisibility(View.VISIBLE);
				holder.ribbonText.setText("MOST VALUE");		
				break;
			default:
				holder.ribbonView.setVisibility(View.GONE);
				break;
		}
		
		// For an active member the note appears only if the purchase would push expiry later.
		// Example: 7 days is 604800 s; with expiry 10 days (864000 s) away, now + 604800 is not
		// past it, so the note stays hidden.
		if (product.membershipDays > 0) {// Product has membership
			if (core.currentUser.isMembershipActive()) {// User already has active plus
				if (((product.membershipDays * 24 * 60 * 60) + core.getCurrentServerTime()) > core.currentUser.membershipExpireTime) {
					holder.membershipView.setVisibility(View.VISIBLE);
					holder.membershipText.setText(String.format(
						context.getString(R.string.plus_iap_active),
						getNewExpireDate(product.membershipDays)));
				} else {
					holder.membershipView.setVisibility(View.GONE);
				}
			} else {
				// Picks the singular string for exactly one day; both strings take the day count
				// as a format argument.
				final String membershipString = (product.membershipDays == 1) ? context.getString(R.string.plus_iap_inactive_singular) : context.getString(R.string.plus_iap_inactive);
				holder.membershipView.setVisibility(View.VISIBLE);
				holder.membershipText.setText(String.format(membershipString, product.membershipDays));
			}
		} else {
			holder.membershipView.setVisibility(View.GONE);
		}
		
		// Shows the bonus percent, for example salePercent 50 renders as "50%", only while a sale
		// is running.
		if (isOnSale && product.salePercent > 0) {
			int delta = product.salePercent;
			holder.lablerView.setVisibility(View.VISIBLE);
			holder.lablerText.setText(String.format("%d%%", delta));
		} else {
			holder.lablerView.setVisibility(View.GONE);
		}
		
		//GROUP BONUSES
		if(core.currentUser.isNonPendingMemberOfUserGroup() && (product.groupBonusBalance > 0 || product.groupBonusPoints > 0)){		
			holder.groupBonusView.setVisibility(View.VISIBLE);
			if(product.groupBonusBalance > 0){
				holder.groupBonusChipIcon.setVisibility(View.VISIBLE);
				holder.groupBonusChipText.setVisibility(View.VISIBLE);
				holder.groupBonusChipText.setText(Utility.formatDecimal(product.groupBonusBalance, false));
			}else{
				holder.groupBonusChipIcon.setVisibility(View.GONE);
				holder.groupBonusChipText.setVisibility(View.GONE);
			}
			if(product.groupBonusPoints > 0){
				holder.groupBonusDiamondIcon.setVisibility(View.VISIBLE);
				holder.groupBonusDiamondText.setVisibility(View.VISIBLE);
				holder.groupBonusDiamondText.setText(Utility.formatDecimal(product.groupBonusPoints, false));
			}else{
				holder.groupBonusDiamondIcon.setVisibility(View.GONE);
				holder.groupBonusDiamondText.setVisibility(View.GONE);
			}
			if(product.groupBonusBalance > 0 && product.groupBonusPoints > 0){
				holder.groupBonusPlusText.setVisibility(View.VISIBLE);
			}else{
				holder.groupBonusPlusText.setVisibility(View.GONE);
			}
		}else{
			holder.groupBonusView.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	private View getViewPromo(int position, View convertView, ViewGroup parent) {
		PromoViewHolder holder;
		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.cell_promo_iap, parent, false);
			
			holder = new PromoViewHolder();
			holder.background = (ImageView) convertView.findViewById(R.id.iv_background);
			holder.priceButton = (Button) convertView.findViewById(R.id.btn_price);
			holder.chipValueText = (TextView) convertView.findViewById(R.id.tv_chip_value);
			holder.diamondValueText = (TextView) convertView.findViewById(R.id.tv_diamond_value);
			holder.chipOldValueText = (TextView) convertView.findViewById(R.id.tv_chip_value_old);			
			holder.diamondOldValueText = (TextView) convertView.findViewById(R.id.tv_diamond_value_old);
			holder.salesBadge = (TextView) convertView.findViewById(R.id.tv_sales_badge);
			holder.membershipText = (TextView) convertView.findViewById(R.id.tv_membership_text);
			holder.membershipArea = convertView.findViewById(R.id.rl_membership_area);
			holder.promoTimer = (TextView) convertView.findViewById(R.id.tv_promo_timer);
			holder.saleTimer = (TextView) convertView.findViewById(R.id.tv_sale_timer);
			
			convertView.setTag(holder);
		}
		
		holder = (PromoViewHolder) convertView.getTag();
		
		final CrayfishProduct promo = ((CrayfishProduct) getItem(position));
		
		// A sale promo is drawn as a sale banner: price, membership, values and promo timer are
		// hidden and only the sale timer is shown, so it has no purchase button.
		boolean isSaleItem = (promo.promoType == CrayfishProduct.TYPE_SALE);
		
		holder.priceButton.setVisibility(isSaleItem ? View.GONE : View.VISIBLE);
		holder.membershipArea.setVisibility(isSaleItem ? View.GONE : View.VISIBLE);
		holder.promoTimer.setVisibility(isSaleItem ? View.GONE : View.VISIBLE);
		holder.saleTimer.setVisibility(isSaleItem ? View.VISIBLE : View.GONE);
		convertView.findViewById(R.id.rl_sales_badge).setVisibility(isSaleItem ? View.GONE : View.VISIBLE);
		convertView.findViewById(R.id.rl_btn_price).setVisibility(isSaleItem ? View.GONE : View.VISIBLE);
		convertView.findViewById(R.id.ll_old_value).setVisibility(isSaleItem ? View.GONE : View.VISIBLE);
		convertView.findViewById(R.id.ll_new_value).setVisibility(isSaleItem ? View.GONE : View.VISIBLE);
		convertView.findViewById(R.id.iv_old_strike).setVisibility(isSaleItem ? View.GONE : View.VISIBLE);
		if (!isSaleItem){
			// Only the timer of the most recently bound promo cell is remembered, and
			// updateTimerText writes into it.
			timerText = holder.promoTimer;
			// The background is loaded through the asset manager from the "promos/" path plus the
			// promo's image name.
			core.assetManager.setDrawable(holder.background, "promos/"+promo.promoStoreImage, 0);
					
			long balanceBeforeSale = 100 * promo.productBalance / (100 + promo.salePercent);
			long pointsBeforeSale = 100 * promo.productPoints / (100 + promo.salePercent);
			// Truncates salePercent / 100 and adds 1. Examples: 50 gives 1X, 100 gives 2X, 150
			// gives 2X.
			int bestValueMultiplier = (int) (promo.salePercent / 100.f) + 1;
			String salesString = String.format("%dX", bestValueMultiplier);
			
			holder.salesBadge.setText(salesString);
			holder.chipValueText.setText(Utility.formatDecimal(promo.productBalance, false));
			holder.diamondValueText.setText(Utility.formatDecimal(promo.productPoints, false));
			holder.chipOldValueText.setText(Utility.formatDecimal(balanceBeforeSale, false));
			holder.diamondOldValueText.setText(Utility.formatDecimal(pointsBeforeSale, false));
	
			//Promo timer
			if (promo.promoEndTime == 0) {
				holder.promoTimer.setVisibility(View.GONE);
			}else{
				holder.promoTimer.setVisibility(View.VISIBLE);
				holder.promoTimer.setText(Utility.formatHHMMSS(promo.promoEndTime - core.getCurrentServerTime()));
			}
			
			// Uses the same expiry rules as product rows.
			if (promo.membershipDays > 0) {// Iap has membership
				if (core.currentUser.isMembershipActive()) {// User already has active plus
					if (((promo.membershipDays * 24 * 60 * 60) + core.getCurrentServerTime()) > core.currentUser.membershipExpireTime) {
						holder.membershipArea.setVisibility(View.VISIBLE);
						holder.membershipText.setText(String.format(
								context.getString(R.string.plus_iap_active),
								getNewExpireDate(promo.membershipDays)));
					} else {
						holder.membershipArea.setVisibility(View.GONE);
					}
				} else {
					final String membershipString = (promo.membershipDays == 1) ? context.getString(R.string.plus_iap_inactive_singular) : context.getString(R.string.plus_iap_inactive);
					holder.membershipArea.setVisibility(View.VISIBLE);
					holder.membershipText.setText(String.format(membershipString, promo.membershipDays));
				}
			} else {
				holder.membershipArea.setVisibility(View.GONE);
			}
			
			holder.priceButton.setText(promo.localizedPrice);
			// Unlike product rows, this listener checks purchaseEnabled but never clears it, so
			// repeat taps are not held back.
			holder.priceButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(purchaseEnabled && delegate != null) {
						delegate.productClicked(promo);
					}
				}
			});
		}
		else{
			// A sale banner uses a fixed drawable and always shows a countdown to promoEndTime;
			// there is no zero check here.
			timerText = holder.saleTimer;
			holder.background.setImageResource(R.drawable.bg_sale_banner);
			holder.saleTimer.setText(Utility.formatHHMMSS(promo.promoEndTime - core.getCurrentServerTime()));
		}
			
		return convertView;
	}
	
	/**
	 * Membership cells have no holder; the text comes from xplusDays, with an empty string as the
	 * fallback.
	 */
	public View getViewMembership(int position, View convertView, ViewGroup parent) {
		
		TextView tvMembership;
		
		if(convertView == null){
			final LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.cell_membership, parent, false);
			
		}
		
		tvMembership = (TextView) convertView.findViewById(R.id.tv_membership_text);
		tvMembership.setText(xplusDays == null ? "" :xplusDays);
				
		return convertView;
	}

	@Override
	public boolean isEmpty() {
		// Only bundles and products count, so a list showing just the promo or membership row
		// still reports empty.
		return (products.size() + bundles.size()) == 0;
	}
	
	/**
	 * Bundles are cleared and never refilled here, so afterwards only product rows follow the
	 * leading rows. Items with a non-null promoId are left out.
	 */
	public void setResults(List<CrayfishProduct> iaps) {
		products.clear();
		bundles.clear();
		
		for(CrayfishProduct p: iaps){
			if(p.promoId == null){// Not an IAP promo
				products.add(p);
			}
		}
		dataSetObservable.notifyChanged();
	}
	
	public void setStorePromo(CrayfishProduct iap){
		storePromo = iap;
		dataSetObservable.notifyChanged();
	}
	
	public void setXplusString(String string){
		xplusDays = string;
		dataSetObservable.notifyChanged();
	}
	
	/**
	 * Does not notify observers and keeps the membership text; the caller must trigger a refresh
	 * for the list to change.
	 */
	public void clear() {
		products.clear();
		bundles.clear();
		storePromo = null;
	}
	
	/**
	 * Only notifies; rows rebind and re-read the user's group membership and bonuses.
	 */
	public void updateWithGroups() {
		dataSetObservable.notifyChanged();
	}
	
	private String getNewExpireDate(int membershipDays) {
	    
		// Adds membershipDays * 86400 seconds to the server time in int arithmetic, then converts
		// to milliseconds as a long for the calendar.
		int seconds = core.getCurrentServerTime() + (membershipDays * 24 * 60 * 60);
	    TimeZone tz = TimeZone.getDefault();
	    Calendar cal = new GregorianCalendar();
	    cal.setTimeInMillis(seconds * 1000L); 
	    // Formats month and day in the device's default time zone. The number after the last space
	    // is then read as the day, so a day of 22 gets "nd" appended.
	    DateFormat sdf = new SimpleDateFormat("MMM d");
	    sdf.setTimeZone(tz);
	    sdf.setCalendar(cal);
	    String str = sdf.format(cal.getTime());
	    	    
	    // Find suffix
	    try {
	       int index = str.lastIndexOf(' ');
	       if (index != -1) {
	           // If the text after the space is not a number, the catch below returns the date
	           // without a suffix.
	           int day = Integer.parseInt(str.substring(index + 1));
	           str += getDayOfMonthSuffix(day);
	       }
	    } catch (NumberFormatException e) {
	        // leave str unchanged
	    }

	    return str;
	}
	
	/**
	 * 11, 12 and 13 take "th"; other days go by their last digit. Examples: 21 gives "st", 23
	 * gives "rd", 12 gives "th".
	 */
	String getDayOfMonthSuffix(final int n) {
	    if (n >= 11 && n <= 13) {
	        return "th";
	    }
	    switch (n % 10) {
	        case 1:  return "st";
	        case 2:  return "nd";
	        case 3:  return "rd";
	        default: return "th";
	    }
	}
	
	/**
	 * Null until a promo cell is bound, so updateTimerText does nothing before that. After a cell
	 * is recycled it may point at a view now showing another row.
	 */
	private TextView timerText = null;
	public void updateTimerText(String str) {
		if(timerText!=null) {
			timerText.setText(str);
		}
	}
	
	/**
	 * Lets the host block or allow purchase taps, for example while a purchase is in progress;
	 * product rows also clear this flag themselves for 500 ms after a tap.
	 */
	public void setPurchaseEnabled(boolean enabled) {
		purchaseEnabled = enabled;
	}
}
