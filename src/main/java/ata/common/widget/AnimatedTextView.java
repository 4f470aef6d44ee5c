package ata.common.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import ata.core.util.Utility;

public class AnimatedTextView extends CustomFontTextView {
	private long lastBalance;
	private long newBalance;
	private Runnable runnable;

	public AnimatedTextView(Context context) {
		super(context);
		this.init();
	}

	public AnimatedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init();
	}

	public AnimatedTextView(final Context context, final AttributeSet attrs,
			final long balance) {
		super(context, attrs);
		this.lastBalance = balance;
		this.newBalance = balance;
	}

	/**
	 * 
	 * @param newBalance
	 * @param speed
	 *            how fast to count.
	 * @param fillerText
	 *            text to show after balance number. Currency symbol
	 */
	public void setLabel(final long newBalance, final int speed,
			final String fillerText) {
		this.setLabel(newBalance, speed, fillerText, false);
	}

	/**
	 * 
	 * @param newBalance
	 * @param speed
	 *            how fast to count.
	 * @param fillerText
	 *            text to show after balance number. Currency symbol
	 */
	public void setLabel(final long newBalance, final int speed,
			final String fillerText, final boolean instantly) {
		// Cancel any pending step so two count chains never write the label at the same time. If
		// the view is detached there is no Handler, and nothing is removed.
		if (this.runnable != null) {
			final Handler h = this.getHandler();
			if (h != null) {
				h.removeCallbacks(this.runnable);
			}
		}

		this.newBalance = newBalance;
		long startingBalance = newBalance;
		// When instantly is set, counting starts at the target, so the final text is written at
		// once with no delayed steps.
		if (!instantly) {
			startingBalance = this.lastBalance;
		}
		// The target is stored before counting starts, so a later call counts from this target and
		// not from the value shown mid-animation.
		this.lastBalance = newBalance;

		this.countLabel(startingBalance, speed, fillerText);
	}

	private void init() {
		this.lastBalance = 0;
		this.newBalance = 0;
	}

	private void countLabel(final long balance, final int speed,
			final String fillerText) {
		// Calculate the difference. If 0, done. If greater, set to next step.
		final long difference = this.newBalance - balance;
		if (difference == 0) {
			this.setText(Utility.formatDecimal(this.newBalance, true, 7, 2)
					+ fillerText);
			this.runnable = null;
			return;
		}

		// Set the label
		final long increment = (long) Math.signum(difference)
				* Math.max(1, Math.abs(difference) / 5);
		this.setText(Utility.formatDecimal(balance + increment, true, 7, 2)
				+ fillerText);

		// Schedule the next write
		this.runnable = new Runnable() {
			@Override
			public void run() {
				AnimatedTextView.this.countLabel(balance + increment, speed,
						fillerText);
			}
		};
		// speed is the delay in milliseconds between steps.
		this.postDelayed(this.runnable, speed);
	}
}
