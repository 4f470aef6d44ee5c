/*
 * Builds the rows of a paginated friends list in one of two modes chosen at construction: a social
 * mode with message and join-game buttons, and a chip mode where one button either collects a gift
 * waiting from a friend or sends chips to them. getView lets the superclass produce the row and
 * its RelationshipCellViewHolder, then rewires the buttons for that row's Friend. A chip click
 * hands the row's button, loading indicator and effect views to a callback. When a collect
 * succeeds, the callback plays a coin animation, shows the amount with animateCollectAmountLabel
 * and turns the same button into a send button. The Friend flags the callbacks change are read
 * again by later getView calls, so a rebound row shows the new state.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.widget.CustomFontButton;
import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.adapters.RelationshipAdapter.RelationshipCellViewHolder;
import ata.crayfish.casino.utility.ActivityUtils;
import ata.crayfish.models.Friend;
import ata.crayfish.models.GameActivity;
import ata.crayfish.models.packets.PacketCollectChips;

import itembox.crayfish.x.R;

import java.util.List;

/**
 * Custom list adapter for displaying a user's friends/chip gifting options
 */
public class FriendsListAdapter extends PaginatedRelationshipAdapter {

	/**
	 * Mode values for friendListType; with any other value the switch in getView leaves both
	 * buttons untouched.
	 */
	public static final int FRIENDS_LIST_TYPE_FRIENDS_VIEW = 0;
	public static final int FRIENDS_LIST_TYPE_CHIP_COLLECT_VIEW = 1;
	
	private int friendListType;
	
	private static final String TAG = FriendsListAdapter.class.getCanonicalName();
	/**
	 * Number of rows per page, passed to the paginated superclass.
	 */
	private static final int PAGE_SIZE = 25;

	/**
	 * Constructor
	 * 
	 * @param context The Application context
	 * @param objects The objects to display
	 */
	public FriendsListAdapter(Context context, List<Friend> objects, PaginatedAdapter.PaginatedListDelegate paginatedListDelegate, int friendListType) {
		super(context, objects, PAGE_SIZE, paginatedListDelegate);
		
		this.friendListType = friendListType;
	}

	/**
	 * Clears the rows, then notifies so the attached list redraws empty.
	 */
	public void removeAllObjects() {
		clear();
		notifyDataSetChanged();
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		// The superclass call must come first: it supplies the row whose tag holds the holder read
		// back on the next line.
		View retVal = super.getView(position, convertView, parent);
		
		final RelationshipCellViewHolder holder = (RelationshipCellViewHolder) retVal.getTag();
		final Friend friend = this.getItem(position);
		
		// The profile, message and join listeners are set only when the adapter's context is
		// MainActivity, since each click casts the context to it.
		if (context instanceof MainActivity) {
			holder.friendCell.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					core.mediaManager.playClick();
					((MainActivity) context).showUserProfile(friend.userId);
				}
			});
		}
		
		switch (friendListType) {
		case FRIENDS_LIST_TYPE_FRIENDS_VIEW:
			holder.functionButton.setVisibility(View.VISIBLE);
			holder.functionButton.setText("SEND\nMESSAGE");
			holder.functionButton.setBackgroundResource(R.drawable.button_alternate1);
			holder.functionButton.setEnabled(true);
			
			if (context instanceof MainActivity) {
				holder.functionButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						core.mediaManager.playClick();
						((MainActivity) context).showConversation(friend.userId);
					}
				});
			}
			
			holder.relationButton.setVisibility(View.VISIBLE);
			holder.relationButton.setText("JOIN\nGAME");
			
			// A friend's activity counts as joinable only when type, sub-type and id are all
			// nonzero; for example, type 2, sub-type 0 and id 5 leaves the button disabled.
			boolean activityIsValid = friend.activityType != 0 && friend.activitySubType != 0 && friend.activityId != 0;
			GameActivity myActivity = CasinoApplication.sharedApplication.currentUser.currentActivity;
			// True when the user has no current activity or when any of the three fields differs
			// from the friend's.
			boolean isNotCurrentActivity = myActivity == null || (friend.activityType != myActivity.activityType || friend.activitySubType != myActivity.activitySubType || friend.activityId != myActivity.activityId); // we can't join the activity we're already in.
			if (activityIsValid && isNotCurrentActivity) {
				holder.relationButton.setEnabled(true);
				holder.relationButton.setBackgroundResource(R.drawable.button_default);
				ActivityUtils.setAssetAlpha(holder.relationButton, 1.0f);
			} else {
				// A disabled join button gets the alternate background and half opacity, so the
				// row reads as inactive.
				holder.relationButton.setEnabled(false);
				holder.relationButton.setBackgroundResource(R.drawable.button_alternate2);
				ActivityUtils.setAssetAlpha(holder.relationButton, 0.5f);
			}
			
			if (context instanceof MainActivity) {
				holder.relationButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The GameActivity is built from the friend's fields when the click
						// happens, not when the row is bound.
						GameActivity activity = GameActivity.createActivity(friend.activityType, friend.activitySubType, friend.activityId);
						((MainActivity) context).joinGame(activity);
					}
				});
			}
			
			
			break;
			
		case FRIENDS_LIST_TYPE_CHIP_COLLECT_VIEW:
			holder.functionButton.setVisibility(View.GONE);
			holder.relationButton.setVisibility(View.VISIBLE);
			// The tag records which Friend this button currently shows; CollectChipsCallback
			// compares it with its own friend before touching the views.
			holder.relationButton.setTag(friend);
			
			// determine whether to show the collect chips or send chips button
			if (friend.chipGiftReceived) {
				
				// A waiting gift takes precedence, so the button offers collect even when sending
				// is disabled.
				holder.relationButton.setBackgroundResource(R.drawable.button_collect_chips);
				holder.relationButton.setEnabled(true);
				
				holder.relationButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Spinner on and button off before the request, so further taps do nothing
						// until a callback resolves it.
						holder.loadingIndicator.setVisibility(View.VISIBLE);
						holder.relationButton.setEnabled(false);
						CasinoApplication.sharedApplication.relationshipManager.collectChips(friend.userId, new CollectChipsCallback(friend, holder.relationButton, holder.coinPop, holder.collectAmount, holder.loadingIndicator));
						core.mediaManager.startEventOneShot("FreebieCollect");
					}
				});
			} else if (!friend.chipGiftSendingDisabled) {
				holder.relationButton.setBackgroundResource(R.drawable.button_send_chips);
				holder.relationButton.setEnabled(true);
				
				holder.relationButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						holder.loadingIndicator.setVisibility(View.VISIBLE);
						holder.relationButton.setEnabled(false);
						CasinoApplication.sharedApplication.relationshipManager.sendChips(friend.userId, new SendChipsCallback(friend, holder.relationButton, holder.loadingIndicator));
						core.mediaManager.startEventOneShot("FreebieCollect");
					}
				});
			} else {
				// Sending is disabled: the send-chips art is kept but the button is disabled and
				// no listener is set here.
				holder.relationButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button_send_chips));
				holder.relationButton.setEnabled(false);
			}
			break;
		}
		
		return retVal;
	}
	
	/**
	 * Over 700 ms the label moves left by 30 dp in pixels (density 2 gives -60 px) while doubling
	 * in size about its center. A 300 ms fade to transparent follows, after which the label is
	 * hidden and its text reset to white.
	 */
	private void animateCollectAmountLabel(final TextView label) {
		float applicationDensity = core.getResources().getDisplayMetrics().density;
		
		// animate the label size and fade
		label.setVisibility(View.VISIBLE);
		
		// false lets each child keep its own interpolator; the duration set on the set applies to
		// both.
		AnimationSet animSet = new AnimationSet(false);
		TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, -30 * applicationDensity, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		ScaleAnimation scaleAnimation = new ScaleAnimation(1, 2, 1, 2, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		
		animSet.addAnimation(translateAnimation);
		animSet.addAnimation(scaleAnimation);
		
		animSet.setDuration(700);
		Animation.AnimationListener myListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation arg0) {

				// fade out the text view
				AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
				fadeOut.setDuration(300);
				fadeOut.setAnimationListener(new Animation.AnimationListener() {
					@Override public void onAnimationStart(Animation animation) { }
					@Override public void onAnimationRepeat(Animation animation) { }
					@Override
					public void onAnimationEnd(Animation animation) {
						label.setVisibility(View.GONE);
						label.setTextColor(context.getResources().getColor(R.color.white));
					}
				});
				label.startAnimation(fadeOut);
			}
			@Override public void onAnimationRepeat(Animation arg0) { }
			@Override public void onAnimationStart(Animation arg0) { }
		};
		animSet.setAnimationListener(myListener);
		
		label.startAnimation(animSet);
	}
	
	/**
	 * Callback for collecting chips from a friend
	 * 
	 */
	private class CollectChipsCallback implements RemoteClient.Callback<PacketCollectChips> {
		/**
		 * These fields hold the row views captured at click time, used once the reply arrives.
		 */
		private Friend friend;
		private CustomFontButton button;
		private View loading;
		private ImageView coinPop;
		private TextView collectAmount;
		
		public CollectChipsCallback(Friend f, CustomFontButton relationButton, ImageView coinPopView, TextView collectAmountView, View loadingIndicator) {
			this.friend = f;
			this.button = relationButton;
			this.coinPop = coinPopView;
			this.collectAmount = collectAmountView;
			this.loading = loadingIndicator;
		}

		@Override
		public void onSuccess(PacketCollectChips result) throws RemoteClient.FriendlyException {
			DebugLog.d(TAG, "Successfully collected chips " + result.toString());
			// Clearing the flag makes later binds of this friend show the send button instead of
			// collect.
			friend.chipGiftReceived = false;
			core.noticeManager.chipCollected();
			
			if (loading != null) {
				loading.setVisibility(View.GONE);
			}
			
			// The views are changed only if the button still shows this friend; the tag check
			// skips a row that has been rebound to someone else meanwhile.
			if (button != null && coinPop != null && collectAmount != null && button.getTag() == friend) {
				coinPop.setImageResource(-1); // removes any image when the drawable is set on the image view
				// getDrawable is cast to AnimationDrawable next, so this resource must be a frame
				// animation.
				coinPop.setImageResource(R.drawable.animation_coin_pop);
				((AnimationDrawable)coinPop.getDrawable()).start();
				collectAmount.setText(Utility.formatDecimal(result.amount, true));
				animateCollectAmountLabel(collectAmount);
				button.setBackgroundResource(R.drawable.button_send_chips);
				// Replaces the collect listener so the same button now sends; unlike the getView
				// send path, this one shows no spinner on click and plays no sound.
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						button.setEnabled(false);
						CasinoApplication.sharedApplication.relationshipManager.sendChips(friend.userId, new SendChipsCallback(friend, button, loading));
					}
				});
				// The button is re-enabled only when the friend may still receive chips.
				button.setEnabled(!friend.chipGiftSendingDisabled);
			}
		}

		@Override
		public void onFailure(RemoteClient.Failure failure) {
			DebugLog.e(TAG, "Failed to collect chips: " + failure.friendlyMessage);
			Toast.makeText(getContext(), "Failed to collect chips: " + failure.friendlyMessage, Toast.LENGTH_SHORT).show();
			// On failure chipGiftReceived stays true and the button is re-enabled, so the user can
			// retry the collect.
			if (loading != null) {
				loading.setVisibility(View.GONE);
			}
			if (button != null) {
				button.setEnabled(true);
			}
		}
		
		
	}
	
	/**
	 * Callback for sending chips back to a friend
	 * 
	 */
	private class SendChipsCallback implements RemoteClient.Callback<Void> {
		private Friend friend;
		private CustomFontButton button;
		private View loading;
		
		public SendChipsCallback(Friend f, CustomFontButton relationButton, View loadingIndicator) {
			this.friend = f;
			this.button = relationButton;
			this.loading = loadingIndicator;
		}
		
		@Override
		public void onSuccess(Void result) throws RemoteClient.FriendlyException {
			DebugLog.d(TAG, "Successfully sent chips");
			// Setting the flag keeps the button disabled whenever this friend's row is bound
			// again.
			friend.chipGiftSendingDisabled = true;
			
			if (loading != null) {
				loading.setVisibility(View.GONE);
			}
			if (button != null) {
				button.setEnabled(false);
			}
		}

		@Override
		public void onFailure(RemoteClient.Failure failure) {	
			DebugLog.e(TAG, "Failed to send chips: " + failure.friendlyMessage);
			Toast.makeText(getContext(), "Failed to send chips: " + failure.friendlyMessage, Toast.LENGTH_SHORT).show();
			// On failure the flag is unchanged and the button is re-enabled for a retry.
			if (loading != null) {
				loading.setVisibility(View.GONE);
			}
			if (button != null) {
				button.setEnabled(true);
			}
			
		}
		
	}
}
