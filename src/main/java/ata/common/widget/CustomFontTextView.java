/*
 * A text view that applies an XML-named font from the shared typeface cache when inflated with
 * attributes. It also turns a NullPointerException thrown while measuring into a RuntimeException
 * whose message names the failing view, keeping the original exception as the cause.
 */
package ata.common.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import ata.crayfish.CrayfishApplication;
import ata.crayfish.R;

public class CustomFontTextView extends TextView {
	/**
	 * The code-only constructor applies no custom font; only the attribute constructor consults
	 * the cache.
	 */
	public CustomFontTextView(Context context) {
		super(context);
	}

	public CustomFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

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
				a.recycle();
			}
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} catch (final NullPointerException e) {
			// getResourceName throws NotFoundException for a view without an id, so the id
			// number is used instead.
			String resourceLabel;
			try {
				resourceLabel = this.getContext().getResources()
						.getResourceName(this.getId());
			} catch (final Resources.NotFoundException nfe) {
				// A view with no id has View.NO_ID (-1), so the message then ends in "-1" rather
				// than a resource name.
				resourceLabel = String.valueOf(this.getId());
			}
			throw new RuntimeException("CustomFontTextView onMeasure(): "
					+ resourceLabel, e);
		}
	}
}
