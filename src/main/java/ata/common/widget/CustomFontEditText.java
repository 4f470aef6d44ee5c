/*
 * Gives an edit text the font named by its fontName attribute, using the same CustomFontTextView
 * styleable and shared application typeface cache as the button and text view variants; a null
 * typeface leaves the default face in place.
 */
package ata.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import ata.crayfish.CrayfishApplication;
import ata.crayfish.R;

public class CustomFontEditText extends EditText {

	public CustomFontEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Set the font type.
		// Ensure this isn't the preview rendition.
		if (!this.isInEditMode()) {
			final TypedArray a = context.getTheme().obtainStyledAttributes(
					attrs, R.styleable.CustomFontTextView, 0, 0);
			try {
				final String fontName = a
						.getString(R.styleable.CustomFontTextView_fontName);
				final Typeface tf = CrayfishApplication.sharedApplication.typefaceCache
						.getTypeface(context.getAssets(), fontName);
				if (tf != null) {
					this.setTypeface(tf);
				}
			} finally {
				// Runs even if getString or the cache lookup throws, so the styled attributes are
				// released on every path.
				a.recycle();
			}
		}
	}
}
