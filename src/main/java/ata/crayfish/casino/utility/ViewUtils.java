/*
 * Static UI helpers for this app's screens: fading a popup layout out, building a dialog listener
 * that opens the app's store listing, sending a startup notice to either a web dialog or a local
 * notice dialog, and running the out-of-chips dialog chain. The out-of-chips flow starts at a
 * quick-purchase dialog. Its single listener is passed on to each follow-up dialog, so every
 * button in the chain lands in the same anonymous listener. That listener reads the chips and
 * diamonds values captured at the call and the application's live managers.
 */
package ata.crayfish.casino.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import ata.core.clients.RemoteClient;
import ata.core.dialogs.WebDialog;
import ata.core.util.DebugLog;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.dialogs.CrayfishWebDialog;
import ata.crayfish.casino.dialogs.OutOfChipsDiamondDialog;
import ata.crayfish.casino.dialogs.OutOfChipsQuickPurchaseDialog;
import ata.crayfish.casino.dialogs.OutOfChipsRegenDialog;
import ata.crayfish.casino.listeners.OutOfChipsDialogListener;
import ata.crayfish.casino.models.PurchaseResult;
import ata.crayfish.casino.widgets.CrayfishStartupNoticeDialog;
import ata.crayfish.casino.widgets.NavBar;
import ata.crayfish.models.CrayfishProduct;
import ata.crayfish.models.Freebie;

import itembox.crayfish.x.R;

public class ViewUtils {
	private static final String TAG = ViewUtils.class.getCanonicalName();
	
	/**
	 * Returns false without animating when the layout is already GONE, so callers can tell whether
	 * a fade began; a VISIBLE or INVISIBLE layout is faded and reported true.
	 */
	public static boolean fadeOutPopup(final RelativeLayout layout) {
		if (layout.getVisibility() == RelativeLayout.GONE) {
			return false; // already gone
		}		
		
		// An 800 ms fade from opaque to transparent that speeds up toward the end; visibility
		// becomes GONE only in onAnimationEnd, so the view keeps its place in the layout until the
		// fade finishes.
		Animation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setInterpolator(new AccelerateInterpolator());
		anim.setStartOffset(0);
		anim.setDuration( 800 );
		anim.setAnimationListener(new Animation.AnimationListener() {
					
			@Override
			public void onAnimationStart(Animation animation) {}
					
			@Override
			public void onAnimationRepeat(Animation animation) {}
					
			@Override
			public void onAnimationEnd(Animation animation) {
						
				layout.setVisibility(RelativeLayout.GONE);
			}
		});
		
		layout.setAnimation(anim);
		layout.startAnimation(anim);
		return true;
	}
	
	/**
	 * Only the right button acts: it fires an ACTION_VIEW intent with a market: URI so the
	 * device's store app opens the listing, while left, bottom and cancel do nothing and
	 * shouldDismiss is ignored.
	 */
	public static WebDialog.WebDialogListener getUpdateAppListener(final Activity activity) {
		return new WebDialog.WebDialogListener() {
			
			@Override
			public void onRightButton(boolean shouldDismiss) {
				
				Intent goToMarket = new Intent(Intent.ACTION_VIEW)
				.setData(Uri.parse("market://details?id=itembox.crayfish.action"));
				activity.startActivity(goToMarket);
			}
			
			@Override
			public void onLeftButton(boolean shouldDismiss) {}
			
			@Override
			public void onCancel(boolean shouldDismiss) {}
			
			@Override
			public void onBottomButton(boolean shouldDismiss) {}
		};
	}
	
	public static void showStartupNoticeDialog(final Context activity,
									final WebDialog.WebDialogListener listener, boolean canDismiss,
									String title, String html_or_url, String leftBtnLabel,
									String rightBtnLabel) {
		showStartupNoticeDialog(activity, listener, canDismiss, title, html_or_url,
								leftBtnLabel, rightBtnLabel, null);
	}

    public static void showStartupNoticeDialog(final Context activity,
                                  final WebDialog.WebDialogListener listener, boolean canDismiss,
                                  String title, String html_or_url, String leftBtnLabel,
                                  String rightBtnLabel, String content_url) {
    	
    	if ((html_or_url != null && (html_or_url.startsWith("http://") 
    								|| html_or_url.startsWith("https://"))) 
    			|| content_url != null) {
    		
    		// When both are given, content_url wins and html_or_url is not passed to the web
    		// dialog.
    		if (content_url == null) {
    			content_url = html_or_url;
    		}
    		
    		CrayfishWebDialog dialog = new CrayfishWebDialog(activity, listener, content_url,
    			false, canDismiss, title, leftBtnLabel, rightBtnLabel);
    		
            dialog.show();
    	}
    	else {
	    	CrayfishStartupNoticeDialog dialog = new CrayfishStartupNoticeDialog(activity,
	                                            canDismiss, listener,
	                                            title, html_or_url, leftBtnLabel,
	                                            rightBtnLabel);
	        dialog.show();
    	}
    }
	
	/**
	 * getActivity() returns null when the fragment is not attached, and the Activity overload then
	 * does nothing.
	 */
	public static void showOutOfChipsDialog(final Fragment fragment, 
            final CasinoApplication core, final NavBar nav, final long chips, long diamonds) {
		
		showOutOfChipsDialog(fragment.getActivity(), core, nav, chips, diamonds);
	}
	
	public static void showOutOfChipsDialog(final Activity act, 
            final CasinoApplication core, final NavBar nav, final long chips,
            final long diamonds) {
		
		if (act == null) {
			return;
		}
		
		final Activity activity = act;
		
		// Store, diamond machine and rewards-inbox actions work only when the host is
		// MainActivity; for any other activity those callbacks return silently.
		OutOfChipsDialogListener listener = new OutOfChipsDialogListener() {
			@Override
			public void onStore() {
				if (activity instanceof MainActivity) {
					MainActivity main = (MainActivity) activity;
					main.showIAPStore(core.getString(
							R.string.metrics_store_slotmachine_broke_store), 1);
				}
			}
			
			@Override
			public void onDiamondMachine() {
				if (activity instanceof MainActivity) {
					MainActivity main = (MainActivity) activity;
					main.showDiamondMachines();
				}
			}
			
			@Override
			public void onPurchaseCancel() {
				// After the purchase dialog is cancelled, the diamond dialog is offered only if
				// chips is positive and the user's bank account points are above zero; otherwise
				// the flow skips to the free-chip step. Example: chips 0 skips the diamond dialog,
				// then skips the regen offer in onDiamondCancel and ends at onRegenCancel.
				if (chips > 0 && core.currentUser.bankAccount.points > 0) {
					OutOfChipsDiamondDialog dialog = new OutOfChipsDiamondDialog(activity, this);
					dialog.show();
				}
				else {
					onDiamondCancel();
				}
			}
			
			@Override
			public void onDiamondCancel() {
				// Offer free chips if available
				if (chips > 0) {
					// Free chips count as available when the freebie status is anything but
					// waiting, or when the free-chip and reward-inbox counts sum above zero. If
					// neither holds, no dialog is shown and onRegenCancel is not called.
					boolean freebieAvailable = core.freebie.getFreebieStatus() != Freebie.FREEBIE_STATUS_WAITING;
					boolean chipsAvailable = core.noticeManager.getFreeChipsCount()
					                       + core.noticeManager.getRewardInboxCount() > 0;
					if (freebieAvailable || chipsAvailable) {
						OutOfChipsRegenDialog dialog = new OutOfChipsRegenDialog(activity, this);
						dialog.show();
					}
				}
				else {
					onRegenCancel();
				}
			}
			
			@Override
			public void onRegenCancel() {}
			
			@Override
			public void onRegen() {
		        // The collect sound plays before the request, so it sounds even if collection
		        // fails. Success pings the freebie progress metric through pingEventOnce and
		        // refreshes the nav bar balance; failure shows a long toast.
		        core.mediaManager.startEventOneShot("FreebieCollect");
		        
		        core.rewardManager.collectFreebie(new RemoteClient.Callback<Void>() {		
	                @Override
	                public void onSuccess(Void result) throws RemoteClient.FriendlyException {
	                    DebugLog.d(TAG, "Successfully collected reward.");
	                    core.metricsManager.pingEventOnce(
	                    		R.string.metrics_progress_freebie);
	                    nav.updateBalance(false);
	                }
	
	                @Override
	                public void onFailure(RemoteClient.Failure f) {
	                    DebugLog.e(TAG, "Failed to collect reward.");
	                    Toast toast = Toast.makeText(activity, 
	                                "Failed to collect bonus chips. Please try again later.",
	                                Toast.LENGTH_LONG);
	                    toast.show();
	                }
	            });
			}
			
			@Override
			public void onCollectChips() {
				if (activity instanceof MainActivity) {
					((MainActivity) activity).showRewardsInbox();
				}
			}

            @Override
            public void onBuyNow(CrayfishProduct product) {
                core.androidStoreManager.purchase(activity, product, new RemoteClient.Callback<PurchaseResult>() {
                    @Override
                    public void onSuccess(PurchaseResult result) throws RemoteClient.FriendlyException {
                        // A null result ends silently, with no toast and no purchase metric; a
                        // failure shows the failure's friendlyMessage.
                        if (result != null) {
                            Toast toast = Toast.makeText(activity, "Purchase Completed", Toast.LENGTH_LONG);
                            toast.show();
                            core.metricsManager.pingEvent(R.string.metrics_store_slotmachine_broke_purchase);
                        }
                    }

                    @Override
                    public void onFailure(RemoteClient.Failure f) {
                        Toast toast = Toast.makeText(activity, f.friendlyMessage, Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
            }
		};
		
		
		OutOfChipsQuickPurchaseDialog dialog = new OutOfChipsQuickPurchaseDialog(
				activity, listener, chips, diamonds);
		dialog.show();
	}
}
