/*
 * Shows the store: a list of products and bundles with a promo or sale banner and membership text.
 * onCreateView sets up the views and an empty adapter. onLoadView, when the user is logged in,
 * requests the products, registers this fragment for sale, promo and user-group events, and starts
 * a timer that refreshes the membership text each second; onDestroy unregisters these listeners
 * and cancels the timer. productsCallback fills the list and chooses the banner, giving an active
 * sale priority over a cached promo, and the sale and promo callbacks keep to the same rule. A
 * product click turns purchasing off until the store reports back.
 */
package ata.crayfish.casino.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.crayfish.CrayfishApplication;
import ata.crayfish.casino.adapters.IapAdapter;
import ata.crayfish.casino.dialogs.MembershipInfoDialog;
import ata.crayfish.casino.dialogs.ProgressCallback;
import ata.crayfish.casino.dialogs.PurchaseBonusDialog;
import ata.crayfish.casino.dialogs.PurchaseResultDialog;
import ata.crayfish.casino.models.PurchaseResult;
import ata.crayfish.casino.models.Sale;
import ata.crayfish.casino.models.slots.BonusGameData;
import ata.crayfish.casino.utility.CrayfishUtility;
import ata.crayfish.models.CrayfishProduct;
import ata.crayfish.models.LoginUser;
import ata.crayfish.models.ServerBundle;

import itembox.crayfish.x.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class IAPFragment extends BaseFragment implements
        IapAdapter.IapDelegate,
        Sale.SaleListener,
        CrayfishProduct.PromoListener,
        LoginUser.GroupUpdateListener {
    private static final String TAG = IAPFragment.class.getCanonicalName();
    private static final int OFFERWALL_REQUEST_CODE = 123;

    public static final int VIEW_TYPE_STORE = 1;
    public static final int VIEW_TYPE_OFFERS = 2;

    public static final String KEY_VIEW_TYPE = "view_type";
    public static final String KEY_SOURCE = "source";

    private ListView productList;
    private ProgressBar loadingIndicator;
    private View scrollIndicator;
    private View emptyView;
    private IapAdapter adapter;
    private Timer timer;
    private String source;

    private List<CrayfishProduct> products;

    private String bannerTextString = "WELCOME TO THE STORE!";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_iap, container, false);

        //Figure out if I came from somewhere
        this.source = getArguments().getString(KEY_SOURCE);
        // The source string from the arguments is sent as the metrics event.
        core.metricsManager.pingEvent(this.source);

        getArguments().getInt(KEY_VIEW_TYPE);

        //Findviews
        productList = (ListView) view.findViewById(R.id.lv_iap_items);
        loadingIndicator = (ProgressBar) view.findViewById(R.id.pb_loading_indicator);
        scrollIndicator = view.findViewById(R.id.iv_scroll_indicator);
        emptyView = view.findViewById(R.id.rl_no_iap_item);

        View xplusBanner = view.findViewById(R.id.iv_xplus_banner);
        xplusBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MembershipInfoDialog(getActivity(), false).show();
            }
        });

        ImageView background = (ImageView) view.findViewById(R.id.iv_background);
        try {
            background.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.default_bg));
        } catch (OutOfMemoryError e) {
            background.setBackgroundResource(0);
        }

        emptyView.setVisibility(View.GONE);

        //Initialize adapters
        adapter = new IapAdapter(getActivity(), new ArrayList<>(), new ArrayList<>(), null, this);

        productList.setAdapter(adapter);
        productList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The indicator is hidden once the last row is on screen. For example, with
                // firstVisibleItem 5, visibleItemCount 4 and totalItemCount 9, 5 + 4 >= 9, so it
                // is hidden.
                if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                    scrollIndicator.setVisibility(View.INVISIBLE);
                } else {
                    scrollIndicator.setVisibility(View.VISIBLE);
                }
            }

        });

        return view;
    }

    @Override
    public void onLoadView() {
        super.onLoadView();

        // When the user is not logged in, no products are requested, no listeners are added and no
        // timer is started.
        if (!core.isLoggedIn()) {
            return;
        }

        core.androidStoreManager.getProducts(productsCallback);

        if (core.sale != null) core.sale.addSaleListener(this);
        if (core.androidStoreManager.getCachedPromoProduct() != null) {
            core.androidStoreManager.getCachedPromoProduct().addPromoListener(this);
        }
        core.currentUser.addGroupUpdateListener(this);

        updateTimers();

        // Cancelling any previous timer keeps repeated onLoadView calls from stacking timers.
        if (timer != null) timer.cancel();

        timer = new Timer();
        // The task first runs after one second and then every second on the Timer's own thread,
        // which is why updateTimers posts its work to the UI thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateTimers();
            }
        }, 1000, 1000);
    }

    @Override
    public void onDestroy() {
        if (core.sale != null) core.sale.removeSaleListener(this);
        if (core.androidStoreManager.getCachedPromoProduct() != null) core.androidStoreManager.getCachedPromoProduct().removePromoListener(this);
        core.currentUser.removeGroupUpdateListener(this);

        if (timer != null) timer.cancel();

        super.onDestroy();
    }

    /**
     * Shared by onLoadView, onSaleStarted, onSaleEnded and the bundle purchase, so every product
     * refresh goes through the same banner choice.
     */
    private RemoteClient.Callback<List<CrayfishProduct>> productsCallback = new RemoteClient.Callback<List<CrayfishProduct>>() {
        @Override
        public void onSuccess(List<CrayfishProduct> result) throws RemoteClient.FriendlyException {
            products = result;
            loadingIndicator.setVisibility(View.GONE);

            // The list is filled only while resumed and when products are returned; otherwise the
            // empty view replaces the list.
            if (isResumed() && products.size() > 0) {
                adapter.setResults(result);

                // A cached promo is dropped once server time passes its promoEndTime. A
                // promoEndTime of 0 is never treated as expired.
                if (core.androidStoreManager.getCachedPromoProduct() != null
                        && core.getCurrentServerTime() > core.androidStoreManager.getCachedPromoProduct().promoEndTime
                        && core.androidStoreManager.getCachedPromoProduct().promoEndTime != 0) {
                    core.androidStoreManager.updateCachedPromoProduct(null);
                }

                // An active sale banner takes priority over the cached promo.
                if (core.sale != null && core.sale.isOnSale()) {
                    adapter.setStorePromo(CrayfishProduct.getSaleBanner(core.sale.endDate));
                } else if (core.androidStoreManager.getCachedPromoProduct() != null) {
                    CrayfishProduct product = core.androidStoreManager.getCachedPromoProduct();
                    adapter.setStorePromo(product);
                }

                if (products.size() > 0) {
                    updateScrollIndicator();
                } else {
                    productList.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }

            } else {
                productList.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure reason) {
        }
    };

    @Override
    public void productClicked(final CrayfishProduct product) {
        // Purchasing stays off while a purchase is in flight. onSuccess turns it back on, and
        // onFailure does so only while the fragment is resumed.
        adapter.setPurchaseEnabled(false);
        core.androidStoreManager.purchase(getActivity(), product,
                new ProgressCallback<>(this, new RemoteClient.Callback<PurchaseResult>() {
                    @Override
                    public void onSuccess(final PurchaseResult result) throws RemoteClient.FriendlyException {
                        // A successful purchase of the cached promo product clears both the banner
                        // and the cache.
                        if (result != null && product.equals(core.androidStoreManager.getCachedPromoProduct())) {
                            adapter.setStorePromo(null);
                            core.androidStoreManager.updateCachedPromoProduct(null);
                        }
                        adapter.setPurchaseEnabled(true);
                    }

                    @Override
                    public void onFailure(RemoteClient.Failure reason) {
                        if (isResumed()) {
                            adapter.setPurchaseEnabled(true);
                            Toast.makeText(getActivity(), reason.friendlyMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                }, ProgressCallback.DELAY_NONE));
    }

    @Override
    public void bundleClicked(final ServerBundle bundle) {
        core.bundleManager.buyBundle(bundle, new ProgressCallback<>(this, new RemoteClient.Callback<PurchaseResult>() {
                    @Override
                    public void onSuccess(PurchaseResult result) throws RemoteClient.FriendlyException {
                        // The product list is refreshed only while resumed. A result that carries
                        // bonusGame data is decoded and shown in a bonus dialog, and nothing is
                        // shown if decoding yields null. Otherwise a result dialog shows the
                        // current balance and the bundle amount.
                        if (isResumed()) {
                            core.androidStoreManager.getProducts(productsCallback);
                        }
                        String listPath = result.bonusGame;
                        if (listPath != null) {
                            BonusGameData gameData = CrayfishUtility.decode(listPath, BonusGameData.class);
                            if (gameData != null) {
                                new PurchaseBonusDialog(getActivity(),
                                        gameData, bundle.balance, result.maxBonus,
                                        null
                                ).show();
                            }
                        } else {
                            new PurchaseResultDialog(getActivity(),
                                    core.currentUser.bankAccount.balance, bundle.balance,
                                    0L, null
                            ).show();
                        }
                    }

                    @Override
                    public void onFailure(RemoteClient.Failure reason) {
                        if (isResumed()) {
                            Toast.makeText(getActivity(), reason.friendlyMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                },
                ProgressCallback.DELAY_NONE));
    }

    private void updateScrollIndicator() {
        if (products.size() > 0) {
            // Compares the last visible row with the last product index.
            if (productList.getLastVisiblePosition() >= products.size() - 1) {
                scrollIndicator.setVisibility(View.INVISIBLE);
            } else {
                scrollIndicator.setVisibility(View.VISIBLE);
            }
        }
    }

    //region Sale
    @Override
    public void onSaleStarted() {
        // Shows the sale banner at once, then reloads the products; the callback applies the same
        // sale-first banner rule.
        loadingIndicator.setVisibility(View.VISIBLE);
        adapter.setStorePromo(CrayfishProduct.getSaleBanner(core.sale.endDate));
        core.androidStoreManager.getProducts(productsCallback);
    }

    public String saleEndString() {
        // Seconds left in the sale, clamped at zero.
        long exp = Math.max(core.sale.endDate - CrayfishApplication.sharedApplication.getCurrentServerTime(), 0);

        if (exp <= 0) {
            return "0:00:00";
        }

        if (exp > 60*60*24) {
            // Days, rounded to the nearest whole day
            long days = (exp + 60*60*12) / 60 / 60 / 24;

            return String.format("%d DAY%s", days, days == 1 ? "" : "S");
        } else {
            // For example, 3725 s formats as "1:02:05".
            return String.format(Locale.US, "%d:%02d:%02d", exp/60/60, (exp/60)%60, exp%60);
        }
    }

    @Override
    public void onSaleEnded() {
        // The banner is left for productsCallback to decide after the reload.
        loadingIndicator.setVisibility(View.VISIBLE);
        core.androidStoreManager.getProducts(productsCallback);
    }

    @Override
    public void onSaleTick(long remaining) {
        adapter.updateTimerText(Utility.formatHHMMSS(remaining));
    }
    //endregion

    //region Timers
    private void updateTimers() {
        // Timer ticks arrive off the UI thread, so the adapter is changed inside runOnUiThread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (core.currentUser.isMembershipActive()) {
                    adapter.setXplusString(core.currentUser.membershipExpireTimeString());
                } else {
                    adapter.setXplusString(null);
                }
            }
        });
    }

    @Override
    public void onPromoStarted() {
        // A promo banner replaces the current one only while no sale is active.
        if (core.sale == null || !core.sale.isOnSale()) {
            adapter.setStorePromo(core.androidStoreManager.getCachedPromoProduct());
        }
    }

    @Override
    public void onPromoEnded() {
        // When the promo ends, the cache is cleared and the banner falls back to the sale banner,
        // or to none.
        core.androidStoreManager.updateCachedPromoProduct(null);
        if (core.sale != null && core.sale.isOnSale()) {
            adapter.setStorePromo(CrayfishProduct.getSaleBanner(core.sale.endDate));
        } else {
            adapter.setStorePromo(null);
        }
    }

    @Override
    public void onPromoTick(long remaining) {
        // Promo ticks are ignored during a sale so they do not overwrite the sale countdown.
        if (core.sale == null || !core.sale.isOnSale()) {
            adapter.updateTimerText(Utility.formatHHMMSS(remaining));
        }
    }
    //endregion

    @Override
    public void notifyUserGroupUpdated() {
        adapter.updateWithGroups();
    }

    @Override
    public void notifyUserHappyPeriodUpdated() {

    }
}
