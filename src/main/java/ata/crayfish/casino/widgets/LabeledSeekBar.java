package ata.crayfish.casino.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

import ata.common.widget.CustomFontTextView;

/**
 * SeekBar that draws a fixed 100x100 text view over its track on every draw.
 */
public class LabeledSeekBar extends SeekBar {
	private final TextView label;
	public LabeledSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.label = new CustomFontTextView(context);
		
		this.label.setText("Hello, World!");
		this.label.setBackgroundDrawable(new ColorDrawable(0xff000 << 8));
		
		this.label.setWidth(100);
		this.label.setHeight(100);
		// The label is in no layout pass, so it is measured and placed here to get its bounds.
		this.label.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		this.label.layout(0, 0, this.label.getMeasuredWidth(), this.label.getMeasuredHeight());
	}
	@Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas); 
        // Save and restore keep the translate from affecting later drawing on this canvas.
        canvas.save(); 
        // Align the label with the start of the track
        canvas.translate(getPaddingLeft() - getThumbOffset(), getPaddingTop()); 
        this.label.draw(canvas);
        canvas.restore(); 
    }
}
