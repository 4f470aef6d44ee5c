/*
 * Measures an image view so that, whenever the parent leaves a dimension not exactly fixed, that
 * dimension can be recomputed to keep the drawable's aspect ratio. onMeasure derives a starting
 * size from the drawable plus padding and compares the resulting content ratio with the
 * drawable's. If they differ, it derives a free side from the other, width before height, and
 * clamps each result through resolveAdjustedSize.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class KitKatImageView extends ImageView {

	public KitKatImageView(Context context) {
		super(context);
	}

	public KitKatImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KitKatImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
    /**
     * The result of super.onMeasure is discarded; setMeasuredDimension at the end sets the final
     * size.
     */
    @Override
    protected void onMeasure(int w, int h) {
        super.onMeasure(w, h);
        final int specModeW = MeasureSpec.getMode( w );
        final int specModeH = MeasureSpec.getMode( h );
        
        int dWidth_value = 0;
        int dHeight_value = 0;
        boolean resizeW = false;
        boolean resizeH = false;
        float adjustmentRatio = 0;
        
        if (getDrawable() != null) {
            dWidth_value = getDrawable().getIntrinsicWidth();
            dHeight_value = getDrawable().getIntrinsicHeight();
            
            // Protection for(bugged) case of dWidth / dHeight = 0
            if (dWidth_value <= 0) dWidth_value = 1;
            if (dHeight_value <= 0) dHeight_value = 1;
            
            // AT_MOST and UNSPECIFIED both mark a side as adjustable; only EXACTLY fixes it.
            resizeW = specModeW != MeasureSpec.EXACTLY;
            resizeH = specModeH != MeasureSpec.EXACTLY;
            
            adjustmentRatio = (float)dWidth_value / (float)dHeight_value;
        }
        else { // Drawable empty 
            dWidth_value = dHeight_value = 0;
            
            resizeW = resizeH = false;
            adjustmentRatio = 0.0f;
        }
        
        int wViewSize = getPaddingLeft() + getPaddingRight();
        int hViewSize = getPaddingTop() + getPaddingBottom();

        // Before Jelly Bean no maximum is read and sizes run uncapped.
        int maxWidth = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Integer.MAX_VALUE : getMaxWidth();
        int maxHeight = Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN ? Integer.MAX_VALUE : getMaxHeight();
        
        // With no drawable this branch always runs, so the view measures to its padding or its
        // suggested minimum.
        if (resizeW == false && resizeH == false) {
        	wViewSize = Math.max((wViewSize + dWidth_value), getSuggestedMinimumWidth());
        	hViewSize = Math.max((hViewSize + dHeight_value), getSuggestedMinimumHeight());
            wViewSize = resolveSize(wViewSize, w);
            hViewSize = resolveSize(hViewSize, h);
        }
        else{
        	wViewSize = resolveAdjustedSize(wViewSize + dWidth_value, maxWidth, w);
        	hViewSize = resolveAdjustedSize(hViewSize + dHeight_value, maxHeight, h);
        	
            if (adjustmentRatio != 0.0f) {
                // Example: a 100x100 drawable, padding 10 on every side, width EXACTLY 220 and
                // height UNSPECIFIED with no maximum give 220x120 after the first pass. That is a
                // content ratio of 2 against 1.
                final float actualViewRatio = (float)(wViewSize - getPaddingLeft() - getPaddingRight()) /
                        (float)(hViewSize - getPaddingTop() - getPaddingBottom()); 
                if (Math.abs(actualViewRatio - adjustmentRatio) > 0.0000001) { 
                    boolean done = false;
                    
                    // priority check (width)
                    if (resizeW) {
                    	int newWidth = (int)(adjustmentRatio * (hViewSize - getPaddingTop() - getPaddingBottom()))
                                + getPaddingLeft() + getPaddingRight();
                        // With height fixed, the derived width is re-clamped to the width spec and
                        // kept only if that clamp leaves it unchanged.
                        if (resizeH == false) wViewSize = resolveAdjustedSize(newWidth, maxWidth, w);
                        if (newWidth <= wViewSize) {
                            wViewSize = newWidth;
                            done = true;
                        }
                    }
                    
                    if (done == false && resizeH) {
                    	// In the example the width is fixed, so height becomes 200 / 1 + 20 = 220.
                    	// Resolved as UNSPECIFIED it stays 220, and the view measures 220x220.
                    	int newHeight = (int)((wViewSize - getPaddingLeft() - getPaddingRight()) / adjustmentRatio)
                                + getPaddingTop() + getPaddingBottom();
                        if (resizeW == false) hViewSize = resolveAdjustedSize(newHeight, maxHeight, h);
                        if (newHeight <= hViewSize) hViewSize = newHeight;
                    }
                }
            }
        }
        setMeasuredDimension(wViewSize, hViewSize);
    }
    
    /**
     * Unlike resolveSize, this applies maxSize in UNSPECIFIED and AT_MOST modes. EXACTLY returns
     * the spec size unchanged, even above maxSize.
     */
    private int resolveAdjustedSize(int desiredSize, int maxSize, int measureSpec) {
        int result = desiredSize;
        final int specMode = MeasureSpec.getMode(measureSpec);
        final int specSize = MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                result = Math.min(desiredSize, maxSize);
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(Math.min(desiredSize, specSize), maxSize);
                break;
            case MeasureSpec.EXACTLY:
                result = specSize;
        }
        return result;
    }
}
