/*
 * Draws a horizontal bar whose fill is a fraction from 0 to 1 of the width, measured at layout
 * time, with an "active" segment image sitting at the right end of the fill. The bar is split into
 * eight segments. setProgress clamps, wraps or defers values above 1 depending on autoReset and
 * whether the change is animated. updateProgressBar then resizes the images and blinks the active
 * segment. When an animated change fills the bar, a one-shot listener on flashPartial applies the
 * deferred leftover after the blink. startFlash and stopFlash separately pulse the whole fill
 * until stopped, and setPlusMode swaps every drawable to the xplus set.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import itembox.crayfish.x.R;

public class CustomProgressBar extends RelativeLayout
{
    private static final String TAG = CustomProgressBar.class.getCanonicalName();

    /**
     * Tolerance used to decide that progress sits exactly on a segment boundary.
     */
    private static final float EPSILON = 0.000001f;

    /**
     * Eight segments; it sets the active segment width and the choice of its drawable.
     */
    private static final float PERCENT_PER_FRAGMENT = 0.125f; // 1/8

    /**
     * Fraction of totalWidth that is filled, from 0 to 1 after the checks in setProgress.
     */
    private float progress = 0.0f;
    /**
     * It is filled only by animated overflow and is applied when flashPartial ends.
     */
    private float leftover = 0.0F; // any extra progress that wouldn't be animated.
    /**
     * It is set in onLayout, so widths computed before the first layout come out as 0.
     */
    private int totalWidth; // total width of the progress bar
    /**
     * It defaults to true when the XML attribute is absent.
     */
    private boolean autoReset; // only incase progress bar goes over 100 percent
    private boolean showSegments;
    /**
     * When true, all bar images use the xplus drawables.
     */
    private boolean plusMode;

    private ImageView mainProgress;
    private ImageView secondaryProgress;
    private ImageView incompleteProgress;

    private ObjectAnimator flashFull;
    private ObjectAnimator flashPartial;

    public CustomProgressBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        if (isInEditMode())
        {
            return;
        }

        // load view layouts from xml and set initial values
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_progress_bar, this, true);

        mainProgress = (ImageView) findViewById(R.id.iv_main_progress);
        secondaryProgress = (ImageView) findViewById(R.id.iv_secondary_progress);
        incompleteProgress = (ImageView) findViewById(R.id.iv_incomplete);

        // Ten keyframes alternate opacity over 1800 ms, giving five blinks of the active segment
        // with no repeat. The last keyframe is 0, so the segment ends fully transparent.
        flashPartial = ObjectAnimator.ofFloat(secondaryProgress, "alpha", new float[] { 1.0F, 0.0F, 1.0F, 0.0F, 1.0F,
                0.0F, 1.0F, 0.0F, 1.0F, 0.0F }).setDuration(1800L);

        // Full-bar pulse of 200 ms that reverses and repeats until stopFlash. The listener
        // restores full opacity on end or cancel.
        flashFull = ObjectAnimator.ofFloat(mainProgress, "alpha", new float[] { 1.0F, 0.0F }).setDuration(200L);
        flashFull.setRepeatMode(ObjectAnimator.REVERSE);
        flashFull.setRepeatCount(ObjectAnimator.INFINITE);
        flashFull.addListener(new Animator.AnimatorListener()
        {
            public void onAnimationStart(Animator animation)
            {
            }

            public void onAnimationRepeat(Animator animation)
            {
            }

            public void onAnimationEnd(Animator animation)
            {
                // Whether the pulse ends or is cancelled, the fill is restored to full opacity.
                ViewHelper.setAlpha(mainProgress, 1.0F);
            }

            public void onAnimationCancel(Animator animation)
            {
                ViewHelper.setAlpha(mainProgress, 1.0F);
            }
        });

        // load attributes from xml tags
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomProgressBar, 0, 0);

        try
        {
            // attribute indices: 0 = autoReset, 1 = showSegments
            autoReset = a.getBoolean(0, true);
            // Both attributes default to true when missing from the XML.
            showSegments = a.getBoolean(1, true);

            // Without segments the container is hidden, and setProgressViewWidth gives the active
            // image the full fill width.
            if (!showSegments)
            {
                findViewById(R.id.ll_segments_container).setVisibility(View.GONE);
            }
            else
            {
                findViewById(R.id.ll_segments_container).setVisibility(View.VISIBLE);
            }
        }
        finally
        {
            // In finally, the TypedArray is returned to the pool even if reading an attribute
            // throws.
            a.recycle();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);

        // In edit mode the child views were never inflated.
        if (isInEditMode())
        {
            return;
        }

        // keep track of the total length of the progress bar
        totalWidth = incompleteProgress.getWidth();
    }

    public void startFlash()
    {
        // A running pulse is cancelled first, which restores opacity through the listener, and
        // then restarted from the beginning.
        if (flashFull.isRunning())
        {
            flashFull.cancel();
        }
        flashFull.start();
    }

    public void stopFlash()
    {
        if (flashFull.isRunning())
        {
            flashFull.cancel();
        }
    }

    public boolean isFlashing()
    {
        return flashFull.isRunning();
    }

    public void incrementProgress(float diff, boolean animated)
    {
        // The diff is added to the current value, and the sum goes through the overflow rules,
        // e.g. 0.9 plus 0.3 gives 1.2.
        setProgress(progress + diff, animated);
    }

    public void setProgress(float newProgress, boolean animated)
    {
        // Trace for 1.2 with autoReset: unanimated becomes 0.2 and clears leftover; animated adds
        // 0.2 to leftover and fills to 1.0, and the bar drops to 0.2 after the blink. Without
        // autoReset the value is capped at 1.0.
        if (newProgress > 1.0f)
        {
            if (autoReset)
            {
                // if animated, we only artificially fill progress to 100%, then reset progress and animate from 0%
                if (!animated)
                {
                    leftover = 0.0F;
                    newProgress -= 1.0F;
                }
                else
                {
                    leftover += newProgress - 1.0F;
                    newProgress = 1.0F;
                }
            }
            else
            {
                // else cap at 100%
                newProgress = 1.0f;
            }
        }

        // only set the progress and update the bar if the progress has actually changed
        if (progress != newProgress)
        {
            // An exact float comparison: an unchanged value skips both the resize and the blink,
            // even when animated.
            progress = newProgress;
            updateProgressBar(animated);
        }
    }

    private void updateProgressBar(final boolean animated)
    {
        setProgressViewWidth();

        // The active segment is shown before the animated/unanimated choice; an unanimated change
        // hides it again below.
        secondaryProgress.setVisibility(View.VISIBLE);

        if (animated)
        {
            // The listener is added only when the bar is exactly full. It removes all listeners
            // when it ends, so it fires once per fill.
            if (progress == 1.0f)
            {
                flashPartial.addListener(new Animator.AnimatorListener()
                {
                    public void onAnimationStart(Animator animation)
                    {
                    }

                    public void onAnimationRepeat(Animator animation)
                    {
                    }

                    public void onAnimationEnd(Animator animation)
                    {
                        // Progress is set directly here, not through setProgress, so the reset to
                        // leftover is drawn without another blink.
                        if (autoReset)
                        {
                            // flash has ended, so it is safe to set the progress to the leftover and reset leftover
                            progress = leftover;
                            leftover = 0.0F;
                            setProgressViewWidth();
                            flashPartial.removeAllListeners();
                        }
                        else
                        {
                            flashPartial.removeAllListeners();
                        }
                    }

                    public void onAnimationCancel(Animator animation)
                    {
                    }
                });
            }
            // Every animated change blinks the active segment, not only one that fills the bar.
            flashPartial.start();
        }
        else
        {
            secondaryProgress.setVisibility(View.INVISIBLE);
        }
    }

    private void setProgressViewWidth()
    {
        // The active drawable depends on progress, so it is chosen before the widths are applied.
        setSecondaryProgressBackground();

        // For example, totalWidth 400 and progress 0.3 give a fill 120 pixels wide.
        int mainWidth = (int) (totalWidth * progress);
        int secondaryWidth = getActiveWidth(mainWidth);
        mainProgress.setLayoutParams(new RelativeLayout.LayoutParams(mainWidth, RelativeLayout.LayoutParams.FILL_PARENT));

        if (showSegments)
        {
            // align the active segment with the right edge of the main progress
            LayoutParams lp = new RelativeLayout.LayoutParams(secondaryWidth, RelativeLayout.LayoutParams.FILL_PARENT);
            // Aligning the right edges makes the active segment end exactly where the fill ends.
            lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.iv_main_progress);
            secondaryProgress.setLayoutParams(lp);
        }
        else
        {
            secondaryProgress.setLayoutParams(new RelativeLayout.LayoutParams(mainWidth,
                    RelativeLayout.LayoutParams.FILL_PARENT));
        }

        mainProgress.invalidate();
        secondaryProgress.invalidate();
    }

    /**
     * It returns the width of the partly filled last segment. For 0.3 on 400 px: 0.3/0.125 = 2.4,
     * truncated to 2, so 0.25, and 120 - 100 = 20. On a boundary such as 0.25, one segment is
     * stepped back to 0.125, giving 100 - 50 = 50, a full segment. At 0 the width is 0.
     */
    private int getActiveWidth(int mainWidth)
    {
        float adjustedProgress = progress / PERCENT_PER_FRAGMENT;
        adjustedProgress = PERCENT_PER_FRAGMENT * (int) adjustedProgress;
        if (Math.abs(adjustedProgress - progress) < EPSILON && (int) (progress / PERCENT_PER_FRAGMENT) >= 1)
        {
            adjustedProgress = PERCENT_PER_FRAGMENT * (int) ((progress / PERCENT_PER_FRAGMENT) - 1);
        }

        return (int) (mainWidth - totalWidth * adjustedProgress);
    }

    public void setPlusMode(boolean plusMode)
    {
        // Setting the same mode again changes nothing.
        if (plusMode != this.plusMode)
        {
            this.plusMode = plusMode;
            if (plusMode)
            {
                mainProgress.setBackgroundResource(R.drawable.xplus_progress_completed);
                incompleteProgress.setBackgroundResource(R.drawable.xplus_progress_incompleted);
            }
            else
            {
                mainProgress.setBackgroundResource(R.drawable.progress_completed);
                incompleteProgress.setBackgroundResource(R.drawable.progress_incompleted);
            }

            // The active image must also follow the new mode, so its drawable is chosen again.
            setSecondaryProgressBackground();
        }
    }

    private void setSecondaryProgressBackground()
    {
        // Below one segment (progress under 0.125) the unclipped active drawable is used; from one
        // segment on, the clipped one is used.
        if (progress < PERCENT_PER_FRAGMENT)
        {
            if (plusMode)
            {
                secondaryProgress.setBackgroundResource(R.drawable.xplus_progress_active);
            }
            else
            {
                secondaryProgress.setBackgroundResource(R.drawable.progress_active);
            }
        }
        else
        {
            if (plusMode)
            {
                secondaryProgress.setBackgroundResource(R.drawable.xplus_progress_active_clipped);
            }
            else
            {
                secondaryProgress.setBackgroundResource(R.drawable.progress_active_clipped);
            }
        }
    }

    public void setMainProgressImage(String res)
    {
        // The drawable is looked up by name in the app's package; getIdentifier returns 0 when no
        // drawable has that name.
        mainProgress.setImageResource(getContext().getResources().getIdentifier(res, "drawable",
                getContext().getPackageName()));
    }

    public void setIncompleteProgressImage(String res)
    {
        incompleteProgress.setImageResource(getContext().getResources().getIdentifier(res, "drawable",
                getContext().getPackageName()));
    }
}
