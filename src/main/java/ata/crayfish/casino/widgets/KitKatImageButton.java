/*
 * Measures an image button so that any dimension the parent does not fix exactly is adjusted to
 * follow the drawable's width-to-height ratio. onMeasure first sizes the view from the drawable's
 * intrinsic size plus padding. When the resulting content ratio differs from the drawable's, it
 * recomputes a free dimension, trying width first and height second. resolveAdjustedSize clamps
 * every candidate to the parent's spec and the view's maximum.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

public class KitKatImageButton extends ImageButton {

    public KitKatImageButton(Context context) {
        super(context);
    }

    public KitKatImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KitKatImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The size from super.onMeasure is always overwritten by the setMeasuredDimension call at the
     * end.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        final int widthSpecMode = MeasureSpec.getMode( widthMeasureSpec );
        final int heightSpecMode = MeasureSpec.getMode( heightMeasureSpec );

        int dWidth = 0;
        int dHeight = 0;
        boolean widthSizeRequested = false;
        boolean heightSizeRequested = false;
        float scaleType = 0;

        if ( getDrawable() != null ) {
            dWidth = getDrawable().getIntrinsicWidth();
            dHeight = getDrawable().getIntrinsicHeight();

            // Drawables without an intrinsic size report -1; raising it to 1 keeps the ratio below
            // finite and nonzero.
            if ( dWidth <= 0 )
                dWidth = 1;
            if ( dHeight <= 0 )
                dHeight = 1;

            widthSizeRequested = ( widthSpecMode != MeasureSpec.EXACTLY );
            heightSizeRequested = ( heightSpecMode != MeasureSpec.EXACTLY );
            scaleType = (float) dWidth / (float) dHeight;
        } else {
            dWidth = dHeight = 0;
            widthSizeRequested = heightSizeRequested = false;
            scaleType = 0.0f;
        }

        int wSize = getPaddingLeft() + getPaddingRight();
        int hSize = getPaddingTop() + getPaddingBottom();
        // getMaxWidth and getMaxHeight are only called from Jelly Bean on; older releases run
        // uncapped.
        int maxWidth =  Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
                ? Integer.MAX_VALUE : getMaxWidth();
        int maxHeight =  Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN
                ? Integer.MAX_VALUE : getMaxHeight();

        // This branch covers both dimensions fixed or no drawable. Each side is content plus
        // padding, at least the suggested minimum, resolved against its spec.
        if ( widthSizeRequested == false && heightSizeRequested == false ) {
            wSize = Math.max( dWidth + wSize , getSuggestedMinimumWidth() );
            hSize = Math.max( dHeight + hSize , getSuggestedMinimumHeight() );
            wSize = resolveSize( wSize , widthMeasureSpec );
            hSize = resolveSize( hSize , heightMeasureSpec );
        } else {
            wSize = resolveAdjustedSize( wSize + dWidth , maxWidth , widthMeasureSpec );
            hSize = resolveAdjustedSize( hSize + dHeight , maxHeight , heightMeasureSpec );

            // Resize a free dimension so the view keeps the drawable's aspect ratio
            if ( scaleType != 0.0f ) {
                // Example: a 600x200 drawable with no padding and both specs AT_MOST 300 gives
                // 300x200 here. That is a content ratio of 1.5 against 3, so adjustment runs.
                final float actualScaling = (float) ( wSize - getPaddingLeft() - getPaddingRight() ) / (float) ( hSize - getPaddingTop() - getPaddingBottom() );

                if ( Math.abs( actualScaling - scaleType ) > 0.0000001 ) {
                    boolean done = false;

                    // When height is free too, the width is not re-resolved. The derived width is
                    // kept only if it fits the width already resolved; here 3 x 200 = 600 exceeds
                    // 300.
                    if ( widthSizeRequested ) {
                        int newWidth = (int) ( scaleType * (float) ( hSize - getPaddingTop() - getPaddingBottom() ) ) + getPaddingLeft() + getPaddingRight();
                        if ( heightSizeRequested == false ) {
                            wSize = resolveAdjustedSize( newWidth , maxWidth , widthMeasureSpec );
                        }
                        if ( newWidth <= wSize ) {
                            wSize = newWidth;
                            done = true;
                        }
                    }

                    // Height follows from the settled width: 300 / 3 = 100 fits under 200, so the
                    // example measures 300x100.
                    if ( done == false && heightSizeRequested ) {
                        int newHeight = (int) ( ( wSize - getPaddingLeft() - getPaddingRight() ) / scaleType ) + getPaddingTop() + getPaddingBottom();
                        if ( widthSizeRequested == false ) {
                            hSize = resolveAdjustedSize( newHeight , maxHeight , heightMeasureSpec );
                        }
                        if ( newHeight <= hSize ) {
                            hSize = newHeight;
                        }
                    }
                }
            }
        }

        setMeasuredDimension( wSize , hSize );
    }

    /**
     * EXACTLY returns the spec size even above maxSize. Otherwise the result is the smallest of
     * the desired size, maxSize and, for AT_MOST, the spec size; desired 250, AT_MOST 200 and max
     * 180 give 180.
     */
    private int resolveAdjustedSize(int desiredSize, int maxSize, int measureSpec) {
        int result = desiredSize;

        final int specMode = View.MeasureSpec.getMode( measureSpec );
        final int specSize = View.MeasureSpec.getSize( measureSpec );

        switch ( specMode ) {
            case View.MeasureSpec.UNSPECIFIED:
                result = Math.min( desiredSize , maxSize );
                break;
            case View.MeasureSpec.AT_MOST:
                result = Math.min( Math.min( desiredSize , specSize ) , maxSize );
                break;
            case View.MeasureSpec.EXACTLY:
                result = specSize;
                break;
        }
        return result;
    }
}
