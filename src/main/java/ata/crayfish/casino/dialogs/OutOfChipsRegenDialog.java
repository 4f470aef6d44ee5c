/*
 * Offers the player's regenerating free chips, and a collect option when free chips or reward
 * notices are waiting. A CountDownTimer set to the time until the freebie is full re-renders the
 * regen button every second from the shared freebie state. Claiming, collecting and exiting all
 * cancel the dialog; onCancel reports onRegenCancel only when no action was taken, and it stops
 * the timer.
 */
package ata.crayfish.casino.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ata.common.widget.CustomFontButton;
import ata.common.widget.CustomFontTextView;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.listeners.OutOfChipsDialogListener;
import ata.crayfish.models.Freebie;

import itembox.crayfish.x.R;

public class OutOfChipsRegenDialog extends Dialog implements DialogInterface.OnCancelListener {
	public static final String TAG = OutOfChipsRegenDialog.class.getCanonicalName();
	
	private CasinoApplication core = CasinoApplication.sharedApplication;
	
	/**
	 * Set by the regen and collect buttons before cancel(), so onCancel skips onRegenCancel.
	 */
	private boolean                 preventCancelMessage;
	private OutOfChipsDialogListener listener;
	/**
	 * Null once the timer finishes or the regen is claimed.
	 */
	private CountDownTimer 			regenTimer;
	private Freebie 				regen;

	public OutOfChipsRegenDialog (Context context, OutOfChipsDialogListener listener) {
		super (context, R.style.AppTheme_ProfileModal);
		
		this.listener = listener;

		this.preventCancelMessage = false;
	}
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		
		requestWindowFeature (Window.FEATURE_NO_TITLE);
		this.setContentView (R.layout.dialog_out_of_chips_regen);
		regen = CasinoApplication.sharedApplication.freebie;
		// Ticks every 1000 ms until the freebie is full; each tick re-reads the shared state.
		regenTimer = new CountDownTimer(regen.getSecondsUntilFull() * 1000, 1000) {

			public void onTick(long millisUntilFinished) {
				updateRegenButton();
			}

			public void onFinish() {
				// Cleared so later cancel paths do not cancel a finished timer.
				regenTimer = null;
				updateRegenButton();
			}

		}.start();
		
		updateRegenButton();
		
		// show collect button if free chips or rewards can be collected
		if(core.noticeManager.getFreeChipsCount() + core.noticeManager.getRewardInboxCount() > 0) {
			findViewById (R.id.btn_collect).setOnClickListener (new View.OnClickListener () {
				
				@Override
				public void onClick (View v) {
					
					preventCancelMessage = true;
					
					if (listener != null) {
						listener.onCollectChips ();
					}
					
					cancel ();
				}
			});
		} else {
			findViewById(R.id.ll_collect).setVisibility(View.GONE);
		}
		
		findViewById (R.id.btn_exit).setOnClickListener (new View.OnClickListener () {
			
			@Override
			public void onClick (View v) {
				
				cancel ();
			}
		});
		
		setOnCancelListener (this);
		setCanceledOnTouchOutside (true);
	}
	
	/**
	 * While waiting, the button is inert and shows the time to the partial amount. When the
	 * freebie is full or partial, the button is clickable and shows the collection amount. The
	 * membership state picks the boosted drawables.
	 */
	public void updateRegenButton() {
		regen = CasinoApplication.sharedApplication.freebie;
		
		Button button = (CustomFontButton)findViewById(R.id.tv_regen_button);
		if (regen.getFreebieStatus() == Freebie.FREEBIE_STATUS_WAITING) {
			if(CasinoApplication.sharedApplication.currentUser.isMembershipActive()) {
				button.setBackgroundResource(R.drawable.btn_regen_boosted_off);
			} else {
				button.setBackgroundResource(R.drawable.btn_regen_off);
			}
			// Clears any listener set on an earlier tick, since the state can go back to waiting.
			button.setOnClickListener(null);
			
			TextView timer = (TextView) findViewById(R.id.tv_regen_timer);
			timer.setText(getTimeLeftString(regen.getSecondsUntilPartial()));
			timer.setVisibility(View.VISIBLE);
			findViewById(R.id.tv_regen_amount).setVisibility(View.GONE);
		} else {
			if (regen.getFreebieStatus() == Freebie.FREEBIE_STATUS_FULL) {
				if(CasinoApplication.sharedApplication.currentUser.isMembershipActive()) {
					button.setBackgroundResource(R.drawable.button_regen_boosted);
				} else {
					button.setBackgroundResource(R.drawable.button_regen);
				}
				
			} else {
				if(CasinoApplication.sharedApplication.currentUser.isMembershipActive()) {
					button.setBackgroundResource(R.drawable.button_regen_boosted_partial);
				} else {
					button.setBackgroundResource(R.drawable.button_regen_partial);
				}
			}
			
			button.setOnClickListener(new View.OnClickListener() {	
				 @Override 
				 public void onClick(View v) {	
					 preventCancelMessage = true;
					 // Stops the timer before the dialog closes so ticks no longer redraw the
					 // button.
					 if (regenTimer != null) {
						 regenTimer.cancel();
					 }
					 regenTimer = null;
					 if(listener != null) {
						 listener.onRegen();
					 }
					 cancel();
				 }	
			});
			
			CustomFontTextView amount = (CustomFontTextView)findViewById(R.id.tv_regen_amount);
			amount.setText(Utility.formatDecimal(regen.getCollectionAmount(), false));
			amount.setVisibility(View.VISIBLE);
			findViewById(R.id.tv_regen_timer).setVisibility(View.GONE);
			
		}
		
	}
	
	/**
	 * Hours are unpadded and appear only when nonzero; minutes and seconds are padded to two
	 * digits. For example, 3725 gives "1:02:05" and 65 gives "01:05".
	 */
	public String getTimeLeftString(int seconds) {
		String result = "";
		int hours = seconds / 3600;
		
		if(hours > 0) {
			result += "" + String.valueOf(hours);
			result += ":";
			seconds = seconds % 3600;
		}
		
		String minutes = String.valueOf(seconds / 60);
		if(minutes.length() < 2) {
			minutes = "0" + minutes;
		}
		
		result += minutes;
		result += ":";
		
		String sec = String.valueOf(seconds % 60);
		if(sec.length() < 2) {
			sec = "0" + sec;
		}
		
		result += sec;
		
		return result;
	}
	
	@Override
	public void onCancel (DialogInterface dialog) {

		if (this.listener != null && !this.preventCancelMessage) {
			this.listener.onRegenCancel ();
		}
		
		// Stops the ticks so the dialog's views are no longer updated after it closes.
		if(this.regenTimer != null)
			this.regenTimer.cancel();
	}
}
