/*
 * A frame layout that hands its own touches to a target view named by the target attribute. Each
 * coordinate is rescaled from this area's size to the target's, so an area larger or smaller than
 * the target can drive it.
 */
package ata.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import ata.crayfish.R;

public class RemoteButtonArea extends FrameLayout {
	public RemoteButtonArea(Context context, final AttributeSet attrs) {
		super(context, attrs);
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.RemoteButtonArea);
		
		final int targetID = a.getResourceId(R.styleable.RemoteButtonArea_target, 0);
		a.recycle();

		// Forward touches on this area to the target view, scaled to its size
		this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// findViewById searches only this layout and its descendants, and the lookup is
				// repeated on every touch.
				View target = findViewById(targetID);
				// When the target is missing, invisible or gone, returning false leaves the touch
				// unhandled by this area.
				if (target == null)return false;
				int visibility = target.getVisibility();
				if (visibility == View.INVISIBLE || visibility == View.GONE) return false;
				// The event is changed in place. Example: a 200-px-wide area and a 100-px-wide
				// target map a touch at x=150 to x=75 (150*100/200).
				event.setLocation(event.getX() * target.getWidth() / RemoteButtonArea.this.getWidth(),
						event.getY() * target.getHeight() / RemoteButtonArea.this.getHeight());
				target.onTouchEvent(event);
				return true;
			}

		});
	}
}
