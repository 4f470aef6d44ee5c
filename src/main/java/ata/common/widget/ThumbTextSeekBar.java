package ata.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class ThumbTextSeekBar extends SeekBar {
	private static final int maxFontSize = 18;
	private static final int minFontSize = 10;

	private static final int textMargin = 6;
	// total width of left and right margins for text drawn above thumb
	private static final int leftPlusRightTextMargins = textMargin * 2;

	// what string to draw above thumb
	protected String overlayText;

	// Paint object for drawing the text
	protected Paint textPaint;

	public ThumbTextSeekBar(final Context context) {
		super(context);
		this.getResources();

		// Every constructor configures the same paint. A new constructor must do the same, or
		// onDraw will use a null paint.
		this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		this.textPaint.setTextAlign(Paint.Align.LEFT);
	}

	public ThumbTextSeekBar(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.getResources();

		this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		this.textPaint.setTextAlign(Paint.Align.LEFT);
	}

	public ThumbTextSeekBar(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		this.getResources();

		this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		this.textPaint.setTextAlign(Paint.Align.LEFT);
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw,
			final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * invalidate() must run on the UI thread.
	 */
	public void setOverlayText(final String text) {
		// store text
		this.overlayText = text;
		// update the view (the next onDraw() call will draw `text` above thumb)
		this.invalidate();
	}

	@Override
	protected synchronized void onDraw(final Canvas canvas) {
		super.onDraw(canvas); // draws the seek bar
		// drawing and scaling text
		if (this.overlayText == null || this.overlayText.length() == 0) {
			return; // do we have text to draw?
		}
		// Every save() must be matched by the restore() below, or later drawing inherits this
		// state.
		canvas.save(); // save current canvas state

		// base x-coordinate for label
		final int xBase = (this.getWidth() - ThumbTextSeekBar.leftPlusRightTextMargins);

		// measurements, some of which are used for positioning
		final int height = this.getHeight();
		final float widthOfSample = this.textPaint.measureText("1234567");
		final float widthOfText = this.textPaint.measureText(this.overlayText);
		final int progress = this.getProgress();
		final int max = this.getMax();

		final float tx = ThumbTextSeekBar.textMargin
				+ (max > 0 ? (xBase - widthOfText) * progress / max : 0);
		final float ty = 0
				+ Math.abs(this.textPaint.ascent())
				+ this.textPaint.descent()
				+ this.getThumbOffset()
				+ this.getPaddingBottom()
				+ this.getPaddingTop();

		// draw text on canvas
		canvas.drawText(this.overlayText, tx, ty, this.textPaint);

		// restore previous canvas (important)
		canvas.restore();
	}
}
