/*
 * Fills a diamond image through a ClipDrawable as winnings approach a target, and flashes a bright
 * overlay once it is full. setPandoraProgress scales winnings against the target from
 * setPandoraProgressNeeded, which defaults to 1. It then either sets the level at once or steps
 * toward it with posted runnables. The flash animator built in the constructor is driven by the
 * start and stop methods.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.ObjectAnimator;

import itembox.crayfish.x.R;

public class DiamondProgressBar extends RelativeLayout {

    /**
     * Matches the 0 to 10000 level range of Android drawables, so 10000 draws the diamond full.
     */
    public static final int MAX_PROGRESS_LEVEL = 10000;
    private ImageView buttonPandora;
    private ClipDrawable pandoraProgress;
    private Integer pandoraProgressNeeded = 1;
    private ImageView diamondFullBright;
    private ObjectAnimator flashDiamond;

    public DiamondProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.widget_diamond_progress_bar, this, true);

        buttonPandora = (ImageView) findViewById(R.id.iv_diamond_progress);
        pandoraProgress = (ClipDrawable) buttonPandora.getDrawable();

        diamondFullBright = (ImageView) findViewById(R.id.diamond_full_bright);
        // Fades the overlay from opaque to clear in 200 ms and back again, repeating until
        // cancelled.
        flashDiamond = ObjectAnimator.ofFloat(diamondFullBright, "alpha", 1f, 0f).setDuration(200);
        flashDiamond.setRepeatMode(ObjectAnimator.REVERSE);
        flashDiamond.setRepeatCount(-1);

    }

    public void setPandoraProgressNeeded( Integer pandoraProgressNeeded ){
        this.pandoraProgressNeeded = pandoraProgressNeeded;
    }

    public void setPandoraProgress(final Long pandoraWinnings, boolean justEntered) {
        // prevent NullPointerException when unboxing null Long
        if(pandoraWinnings == null)
            return;

        // For example, 2500 over a target of 10000 gives level 2500, and 15000 over 10000 is
        // clamped to 10000. A zero target gives Infinity for positive winnings, so the diamond
        // shows full.
        float tempLevel = pandoraWinnings.floatValue() / pandoraProgressNeeded;
        final Integer progressLevel;
        if (tempLevel > 1) {
            progressLevel = MAX_PROGRESS_LEVEL;
        } else {
            progressLevel = (int)(tempLevel * MAX_PROGRESS_LEVEL);
        }

        // On entry the level is set without stepping and flashes only if full; a reset to zero
        // also jumps straight to the level and stops the flash.
        if (justEntered && progressLevel == MAX_PROGRESS_LEVEL) {
            // max filled
            startAnimateFullDiamond();
            pandoraProgress.setLevel(progressLevel);
        } else if (justEntered || progressLevel == 0) {
            // if the new level is zero (reset) or the view was just entered, set the level directly
            stopAnimateFullDiamond();
            pandoraProgress.setLevel(progressLevel);
        } else {
            // animate filling the diamond
            updatePandoraProgressLevel(pandoraProgress.getLevel(), progressLevel);
        }
    }

    void updatePandoraProgressLevel(final Integer oldLevel, final Integer newLevel) {
        if (oldLevel.equals(newLevel)) {
            // animation complete
            return;
        }
        // Rises 100 levels every 10 ms: from 2000 toward 2500 it sets 2100 through 2400, then 2500
        // in the else branch. A target below the current level goes straight to that branch.
        final Integer nextLevel = oldLevel + 100;

        if (nextLevel < newLevel) {
            // recurse for next level
            pandoraProgress.setLevel(nextLevel);
            postDelayed(new Runnable(){
                @Override
                public void run() {
                    updatePandoraProgressLevel(nextLevel, newLevel);
                }
            }, 10);
        } else {
            if (newLevel == MAX_PROGRESS_LEVEL) {// if this is the last call, check for max level
                startAnimateFullDiamond();
            }
            pandoraProgress.setLevel(newLevel);

        }
    }


    public void startAnimateFullDiamond() {
        stopAnimateFullDiamond();
        diamondFullBright.setAlpha(255);
        flashDiamond.start();
    }

    public void stopAnimateFullDiamond() {
        diamondFullBright.setAlpha(0);
        if ( flashDiamond.isRunning()) {
            flashDiamond.cancel();
        }
    }
}
