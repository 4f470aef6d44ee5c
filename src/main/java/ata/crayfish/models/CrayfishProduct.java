/*
 * Adds promotion timing and listener callbacks to a store product. run() checks the current server
 * time in seconds against the promotion window. Before the window opens, it counts down to the
 * start, fires onPromoStarted and calls itself again. Inside the window, it counts down to the
 * end, sends a seconds-left tick each second and then fires onPromoEnded. stop() ends the
 * promotion early, and addPromoListener fires onPromoStarted at once for late joiners while the
 * promotion is live.
 */
package ata.crayfish.models;

import android.os.CountDownTimer;

import ata.core.meta.JsonModel;
import ata.core.models.Product;
import ata.crayfish.CrayfishApplication;

import java.util.HashSet;
import java.util.Set;

public class CrayfishProduct extends Product {

    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_POPULAR = 2;
    public static final int TYPE_VALUE = 3;

    /**
     * These promoType codes reuse the numbers of the productType codes above, so a value's meaning
     * depends on which field holds it.
     */
    public static final int TYPE_DAILY = 2;
    public static final int TYPE_SALE = 4;
    public static final int TYPE_TOURNAMENT = 3;
    public static final int TYPE_STARTER= 1;

    public long productBalance;
    public long productPoints;
    public boolean showPopup;
    public String message;
    public int salePercent;
    public int membershipDays;
    public int productType;
    public int promoType;
    public String promoId;
    public long promoStartTime;
    public long promoEndTime;

    @JsonModel.Optional
    public int groupHappyPeriod;
    @JsonModel.Optional
    public int groupBonusPoints;
    @JsonModel.Optional
    public int groupBonusBalance;

    public String promoPopupImage;
    public String promoStoreImage;

    private Set<PromoListener> listeners;
    CountDownTimer timer;

    public interface PromoListener {
        public void onPromoTick(long secondsLeft);
        public void onPromoStarted();
        public void onPromoEnded();
    }

    /**
     * Builds a product with only promoType and promoEndTime set. promoId stays null, so run() and
     * both listener methods do nothing for it.
     */
    static public CrayfishProduct getSaleBanner(long expireTime) {
        CrayfishProduct product = new CrayfishProduct();

        product.promoType = CrayfishProduct.TYPE_SALE;
        product.promoEndTime = expireTime;

        return product;
    }

    /**
     * Returns this so that a call can be chained onto construction. Nothing is scheduled without a
     * promoId and a non-zero end time, or once the end time has passed.
     */
    public CrayfishProduct run() {
        if (promoId != null && promoEndTime != 0) {
            long time = CrayfishApplication.sharedApplication.getCurrentServerTime();

            if (time < promoStartTime) {
                // Times are in seconds and are scaled to milliseconds here. For example, a start
                // 90 s ahead gives a 90000 ms timer.
                timer = new CountDownTimer((promoStartTime - time)*1000, 1000)
                {
                    @Override
                    public void onFinish()
                    {
                        if (listeners != null) {
                            for (PromoListener listener : listeners) {
                                listener.onPromoStarted();
                            }
                        }
                        // By now the server time has reached promoStartTime, so the second pass
                        // normally takes the in-window branch and schedules the countdown to the
                        // end.
                        run();
                    }

                    @Override
                    public void onTick(long l) {
                    }
                }.start();


            } else if (time >= promoStartTime && time < promoEndTime) {


                timer = new CountDownTimer((promoEndTime - time)*1000, 1000)
                {
                    @Override
                    public void onFinish()
                    {
                        endPromo();
                    }

                    @Override
                    public void onTick(long l) {
                        if (listeners != null) {
                            for (PromoListener listener : listeners) {
                                long sTime = CrayfishApplication.sharedApplication.getCurrentServerTime();
                                // Reports whole seconds left, derived from the server clock rather
                                // than the tick's millisecond argument. For example, an end at
                                // 5000 and a current time of 4940 report 60.
                                listener.onPromoTick(promoEndTime - sTime);
                            }
                        }
                    }
                }.start();
            }

        }

        return this;
    }

    private void endPromo() {
        if (listeners != null) {
            for (PromoListener listener : listeners) {
                listener.onPromoEnded();
            }
        }
    }

    /**
     * Runs the timer's finish handler directly. For a pre-start timer, that handler calls run(),
     * which can replace the timer field. pending keeps the original timer so that both it and any
     * replacement are cancelled. With no timer, listeners still get onPromoEnded.
     */
    public void stop() {
        if (timer != null) {
            CountDownTimer pending = timer;
            timer.onFinish();
            pending.cancel();
            timer.cancel();
            timer = null;
        } else {
            endPromo();
        }
    }

    public void addPromoListener(PromoListener pListener) {
        if (promoId == null) {
            return;
        }

        if (pListener == null) {
            return;
        }

        if (listeners == null) {
            listeners = new HashSet<PromoListener>();
        }

        long currentTime = CrayfishApplication.sharedApplication.getCurrentServerTime();
        // A listener that joins while the promotion is live, or while the end time is zero, is
        // told at once that it started. The contains check keeps a repeated add from firing the
        // callback twice.
        if (((currentTime >= promoStartTime && currentTime < promoEndTime) || promoEndTime == 0) && !listeners.contains(pListener)) {
            pListener.onPromoStarted();
        }
        listeners.add(pListener);
    }

    public void removePromoListener(PromoListener pListener) {
        if (promoId == null) {
            return;
        }

        if (pListener != null && listeners != null) {
            listeners.remove(pListener);
        }
    }


}
