/*
 * Applies a font named in layout XML to a button: the constructor reads the fontName attribute
 * from the CustomFontTextView styleable, asks the application's shared typeface cache for it, and
 * keeps the default face when the lookup gives null.
 */
package ata.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import ata.crayfish.CrayfishApplication;
import ata.crayfish.R;

public class CustomFontButton extends Button {

	public CustomFontButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(! isInEditMode()){
			TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomFontTextView, 0, 0);
			try{
				String fontName = a.getString(R.styleable.CustomFontTextView_fontName);
				Typeface tf = CrayfishApplication.sharedApplication.typefaceCache.getTypeface(context.getAssets(), fontName);
				if(tf != null)
					setTypeface(tf);
			}
			finally{
				// Placed in finally so the TypedArray is released even when the attribute read or
				// the cache lookup throws.
				a.recycle();
			}
		}
	}
}
