/*
 * Displays a collect button for the shared freebie status held by the application core, showing an
 * amount, a countdown and an animation depending on that status. updateRegenState decides whether
 * a CountDownTimer should run, and each tick posts updateRegenButton to the view's handler, which
 * re-reads the status and redraws. A click in any non-waiting state disables the button and shows
 * a spinner until the collect callback re-enables it and calls updateRegenState again. A shared
 * preference counter, "reminder_chipboost", rises by one on each successful collect up to 2, and
 * the click handler moves it from 2 to 3 while possibly showing the membership dialog once.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.crayfish.CrayfishApplication;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.dialogs.MembershipInfoDialog;
import ata.crayfish.casino.utility.Appirater;
import ata.crayfish.models.Freebie;

import itembox.crayfish.x.R;

public class FreebieView extends FrameLayout {

	/**
	 * Kept for preference lookups, toasts, dialogs and the display density used in onMeasure.
	 */
	private Context context;
	private ImageButton buttonRegen;
	private ImageView regenAnimationView;
	private TextView regenAmountText;
	private View regenTimerContainer;
	private TextView regenTimerText;
	/**
	 * Null whenever no countdown is running; updateRegenState relies on this to decide whether a
	 * waiting countdown must be started.
	 */
	private CountDownTimer regenTimer;
	private View regenSmallTimerContainer;
	private TextView regenSmallTimerText;
	private ProgressBar regenLoadingIndicator;

	/**
	 * Shared application singleton; freebie status, current user and the reward and media managers
	 * are all read from it rather than passed in.
	 */
	private CasinoApplication core;

	public FreebieView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.core = CasinoApplication.sharedApplication;
		this.context = context;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.widget_freebie, this, true);

		buttonRegen = (ImageButton) findViewById(R.id.btn_regen);
		regenAnimationView = (ImageView) findViewById(R.id.iv_regen_animation);
		regenAmountText = (TextView) findViewById(R.id.tv_regen_amount);
		regenTimerContainer = findViewById(R.id.ll_regen_timer_container);
		// The text view is looked up inside its container because visibility is toggled on the
		// container while the text is set on the child.
		regenTimerText = (TextView) regenTimerContainer.findViewById(R.id.tv_regen_timer);
		regenSmallTimerContainer = findViewById(R.id.ll_regen_small_timer_container);
		regenSmallTimerText = (TextView) regenSmallTimerContainer.findViewById(R.id.tv_regen_small_timer);
		regenLoadingIndicator = (ProgressBar) findViewById(R.id.pb_regen_loading);
		buttonRegen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				handleRegenButtonClick();
			}
		});

		// Skipped in the layout editor, where no app state is running; updateRegenState reads
		// core.freebie and core.currentUser.
		if (!isInEditMode())
			updateRegenState();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		float dpScale = context.getResources().getDisplayMetrics().density;
		float deviceRatio = core.getAssetDPI() / core.getUnscaledDPI();
		// Height is converted to dp so the 100 dp threshold is density independent, e.g. 150 px at
		// density 2.0 gives 75 dp and selects the smaller sizes.
		float heightDp = getMeasuredHeight() / dpScale;

		if (heightDp < 100) {
			// Sizes are multiplied by deviceRatio, so with a ratio of 1.5 the amount text becomes
			// 30 instead of 20.
			regenAmountText.setTextSize(20.0f * deviceRatio);
			regenTimerText.setTextSize(14.0f * deviceRatio);
			regenSmallTimerText.setTextSize(18.0f * deviceRatio);
		} else {
			regenAmountText.setTextSize(28.0f * deviceRatio);
			regenTimerText.setTextSize(18.0f * deviceRatio);
			regenSmallTimerText.setTextSize(24.0f * deviceRatio);
		}
	}

	/**
	 * Requires the image view's drawable to be an AnimationDrawable, otherwise the cast throws;
	 * visibility of the animation is handled separately by updateRegenButton.
	 */
	public void start() {
		((AnimationDrawable) regenAnimationView.getDrawable()).start();
	}

	/**
	 * Only cancels the countdown; the frame animation started by start is left running.
	 */
	public void stop() {
		if (regenTimer != null) {
			regenTimer.cancel();
			regenTimer = null;
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Clicks are handled by the inner button, so enabling the frame alone would not block
		// them.
		buttonRegen.setEnabled(enabled);
	}

	public void updateRegenState() {
		updateRegenButton();

		Freebie freebie = core.freebie;
		int state = freebie.getFreebieStatus();
		// A PARTIAL status always replaces the timer, a WAITING status starts one only if none is
		// running so repeated calls keep the current countdown, and any other status stops it.
		if (state == Freebie.FREEBIE_STATUS_PARTIAL || (state == Freebie.FREEBIE_STATUS_WAITING && regenTimer == null)) {
			stop();
			// The timer lasts until the freebie is full and ticks every second, e.g. 90 seconds
			// until full gives a 90000 ms timer; ticks only trigger a redraw, which re-reads the
			// status.
			regenTimer = new CountDownTimer(freebie.getSecondsUntilFull() * 1000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					// getHandler is null while the view is detached from a window, in which case
					// the refresh is skipped.
					Handler handler = getHandler();
					if (handler == null)
						return;
					handler.post(new Runnable() {
						@Override
						public void run() {
							updateRegenButton();
						}
					});
				}

				@Override
				public void onFinish() {
					// The field is cleared only if it still points at this timer, so a replacement
					// started meanwhile is not forgotten.
					if (regenTimer == this)
						regenTimer = null;
					Handler handler = getHandler();
					if (handler == null)
						return;
					handler.post(new Runnable() {
						@Override
						public void run() {
							updateRegenButton();
						}
					});
				}
			}.start();
		} else {
			stop();
		}
	}

	public void updateRegenButton() {
		// regenTimerString stays null except in WAITING, so the timer container is hidden in the
		// other states.
		String regenAmountString = "", regenTimerString = null;
		int backgroundId = R.drawable.btn_regen_off;
		boolean showRegenAnimation = false;
		boolean isBoosted = core.currentUser.isMembershipActive();

		// An unrecognised status returns before any view is touched, leaving the previous display
		// in place.
		switch (core.freebie.getFreebieStatus()) {
		case Freebie.FREEBIE_STATUS_WAITING:
			regenTimerString = getTimeLeftString(core.freebie.getSecondsUntilPartial());
			regenAmountString = null;
			if (isBoosted)
				backgroundId = R.drawable.btn_regen_boosted_off;
			else
				backgroundId = R.drawable.btn_regen_off;
			break;
		case Freebie.FREEBIE_STATUS_PARTIAL:
			regenAmountString = Utility.formatDecimal(core.freebie.getCollectionAmount(), false);
			if (isBoosted)
				backgroundId = R.drawable.button_regen_boosted_partial;
			else
				backgroundId = R.drawable.button_regen_partial;
			break;
		case Freebie.FREEBIE_STATUS_FULL:
			regenAmountString = Utility.formatDecimal(core.freebie.getCollectionAmount(), false);
			if (isBoosted)
				backgroundId = R.drawable.button_regen_boosted;
			else
				backgroundId = R.drawable.button_regen;
			// Only the FULL status shows the animation view.
			showRegenAnimation = true;
			break;
		default:
			return;
		}

		buttonRegen.setImageResource(backgroundId);
		displayTextOrHideView(regenTimerString, regenTimerText, regenTimerContainer);
		// The small timer is always hidden
		displayTextOrHideView(null, regenSmallTimerText, regenSmallTimerContainer);
		// The amount text serves as its own view to hide.
		displayTextOrHideView(regenAmountString, regenAmountText, regenAmountText);
		if (!showRegenAnimation)
			regenAnimationView.setVisibility(View.GONE);
		else
			regenAnimationView.setVisibility(View.VISIBLE);
	}

	/**
	 * Null hides the given view; any non-null text, including an empty one, is set and shown.
	 */
	private void displayTextOrHideView(String text, TextView textView, View view) {
		if (text != null) {
			textView.setText(text);
			view.setVisibility(VISIBLE);
		} else {
			view.setVisibility(GONE);
		}
	}

	/**
	 * Hours are added only above one hour and are not zero padded: 3725 gives "1:02:05", 125 gives
	 * "02:05", and exactly 3600 gives "60:00".
	 */
	public String getTimeLeftString(int timeLeftInSeconds) {
		String time = "";
		if (timeLeftInSeconds > 3600) {
			time += String.valueOf(timeLeftInSeconds / 3600);
			time += ":";
			timeLeftInSeconds = timeLeftInSeconds % 3600;
		}
		String minutes = String.valueOf(timeLeftInSeconds / 60);
		if (minutes.length() < 2) {
			minutes = "0" + minutes;
		}
		time += minutes;
		time += ":";
		String seconds = String.valueOf(timeLeftInSeconds % 60);
		if (seconds.length() < 2) {
			seconds = "0" + seconds;
		}
		time += seconds;
		return time;
	}

	/**
	 * Shared by every collect request; both outcomes restore the button and spinner and refresh
	 * the state so the display matches the new freebie status.
	 */
	private RemoteClient.Callback<Void> collectRegenCallback = new RemoteClient.Callback<Void>() {
		@Override
		public void onSuccess(Void result) throws RemoteClient.FriendlyException {
			CrayfishApplication.sharedApplication.metricsManager
					.pingEventOnce(R.string.metrics_progress_freebie);
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			int chipboostStep = prefs.getInt(
					"reminder_chipboost", 0);
			// Counts successful collects only up to 2; the click handler is what moves it to 3.
			if (chipboostStep < 2) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putInt("reminder_chipboost",
						chipboostStep + 1);
				// commit writes synchronously, unlike the apply used in the click handler.
				prefsEditor.commit();
			}
			Appirater.significantEvent(context);
			buttonRegen.setEnabled(true);
			regenLoadingIndicator.setVisibility(View.GONE);
			updateRegenState();
		}

		@Override
		public void onFailure(RemoteClient.Failure failure) {
			buttonRegen.setEnabled(true);
			regenLoadingIndicator.setVisibility(View.GONE);
			updateRegenState();
			Toast.makeText(context, "Failed to collect bonus chips. Please try again later.", Toast.LENGTH_LONG).show();
		}
	};

	private void handleRegenButtonClick() {
		// Collecting is only requested outside WAITING; while waiting a click plays a sound and
		// shows the membership dialog instead.
		if (core.freebie.getFreebieStatus() != Freebie.FREEBIE_STATUS_WAITING) {
			buttonRegen.setEnabled(false);
			regenLoadingIndicator.setVisibility(View.VISIBLE);
			core.rewardManager.collectFreebie(collectRegenCallback);
			core.mediaManager.startEventOneShot("FreebieCollect");

			// Show the membership dialog once after the chip boost reminders
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			// The counter reaches 2 only after two successful collects, and writing 3 below makes
			// this branch run at most once.
			int reminderStep = prefs.getInt(
					"reminder_chipboost", 0);
			if (reminderStep == 2) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor
						.putInt("reminder_chipboost", 3);
				prefsEditor.apply();

				// The step is set to 3 even for active members, so they never see this dialog
				// later either.
				if (!core.currentUser.isMembershipActive()) {
					new MembershipInfoDialog(context, true).show();

					core.mediaManager
							.startEventOneShot("FacefarmNotify");
				}
			}
		} else {
			core.mediaManager.playClick();

			new MembershipInfoDialog(context, true).show();
		}
	}

}
