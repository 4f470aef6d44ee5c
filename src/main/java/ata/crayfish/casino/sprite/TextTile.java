/*
 * Shows the id value as centred text over an optional centred highlight sprite, and animates both
 * through the game's shared tween manager. A caller attaches the highlight and the label first;
 * most calls check each child for null and skip it when absent. Every animation is posted to the
 * render thread with Gdx.app.postRunnable and started on game.tweenManager. The delayed variants
 * schedule a Tween.call that runs the immediate variant once the delay ends. A fading flag, set
 * when a fade is accepted and cleared by doneFading, makes any fade requested meanwhile be dropped
 * rather than queued.
 */
package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.StringUtility;
import ata.crayfish.sprite.SpriteActor;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

public class TextTile extends Group {
    /**
     * The value the label shows. setLabel formats it once, so changing id afterwards leaves the
     * text as it was until setLabel runs again.
     */
    public long id;

    private CrayfishGame game;

    /**
     * True from the moment fadeIn or fadeOut accepts a request until the label tween completes and
     * doneFading runs.
     */
    private boolean fading = false;

    private SpriteActor bkgActor = null;
    private Label labelActor = null;

    public boolean replay;

    /**
     * Runs only on completion of the label's fade tween. If the label ended at alpha 0, which is a
     * finished fade-out, it hides the label and the highlight. After a fade-in alpha is 1, so both
     * stay visible.
     */
    private TweenCallback doneFading = new TweenCallback () {
        @Override
        public void onEvent(int type, BaseTween<?> source) {
            fading = false;
            if (labelActor != null) {
                if (labelActor.getColor().a == 0) {
                    labelActor.setVisible(false);
                    if (bkgActor != null)
                        bkgActor.setVisible(false);
                }
            }
        }
    };

    public TextTile(CrayfishGame _game, long _id) {
        game = _game;
        id = _id;
    }

    public boolean hasHighlight() {
        return bkgActor != null;
    }

    /**
     * Replaces any previous highlight and centres it on the group origin, so a 64x32 sprite goes
     * to (-32,-16). Its origin is set to its middle so scale tweens grow about the centre, and
     * index 0 draws it beneath the label.
     */
    public void setHighlight(Sprite sprite) {
        if (bkgActor != null)
            removeActor(bkgActor);
        bkgActor = new SpriteActor(sprite);
        bkgActor.setPosition(-sprite.getWidth() / 2, -sprite.getHeight() / 2);
        bkgActor.setOrigin(bkgActor.getWidth() / 2, bkgActor.getHeight() / 2);
        addActorAt(0, bkgActor);
    }

    public void setLabel(Label label) {
        if (labelActor != null)
            labelActor.remove();
        labelActor = label;
        // Placement uses the label's bounds as they are before the new text is set. The centred
        // alignment then positions the text inside those bounds.
        labelActor.setPosition(-labelActor.getWidth() /2, -labelActor.getHeight() / 2);
        labelActor.setText(StringUtility.formatDecimal(id, true, true).toUpperCase());
        // 1 = centered
        labelActor.setAlignment(1);
        addActor(labelActor);
    }

    /**
     * Toggles the children, not the group itself, so isVisible reports the label's state alone.
     */
    public void setVisible(boolean visible) {
        if (labelActor != null)
            labelActor.setVisible(visible);
        if (bkgActor != null)
            bkgActor.setVisible(visible);
    }

    /**
     * Returns false when no label is attached.
     */
    public boolean isVisible() {
        if (labelActor == null)
            return false;
        return labelActor.isVisible();
    }

    /**
     * Scales each child about its own origin; the group's own scale is left untouched.
     */
    public void setScale(float scale) {
        if (labelActor != null)
            labelActor.setScale(scale);
        if (bkgActor != null)
            bkgActor.setScale(scale);
    }

    /**
     * Size comes from the label's bounds and is 0 with no label. Highlight size and child scale
     * play no part.
     */
    public float getWidth() {
        if (labelActor == null)
            return 0;
        return labelActor.getWidth();
    }

    public float getHeight() {
        if (labelActor == null)
            return 0;
        return labelActor.getHeight();
    }

    /**
     * Posts to the render thread, then a Tween.call waits delay on game.tweenManager before
     * calling fadeIn(duration). The fading guard is therefore checked when the delay ends, not at
     * call time.
     */
    public void fadeIn(final float delay, final float duration) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Tween.call(new TweenCallback() {

                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        fadeIn(duration);
                    }

                }).delay(delay).start(game.tweenManager);
            }
        });
    }

    public void fadeIn(final float duration) {
        // Ignored with no label or while a fade runs. Alpha is forced to 0 and the actors are
        // shown before the tween is posted, so the tile starts transparent even though the tween
        // only begins on a later frame.
        if (labelActor != null && !fading) {
            fading = true;
            Color color = labelActor.getColor();
            labelActor.setColor(color.r, color.g, color.b, 0);
            labelActor.setVisible(true);

            if (bkgActor != null) {
                color = bkgActor.getColor();
                bkgActor.setColor(color.r, color.g, color.b, 0);
                bkgActor.setVisible(true);
            }

            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    // Only the label tween carries doneFading, so the label alone decides when
                    // fading clears; the highlight tween runs beside it for the same duration.
                    Tween.to(labelActor, 5, duration)
                        .target(1)
                        .setCallback(doneFading)
                        .setCallbackTriggers(TweenCallback.COMPLETE)
                        .start(game.tweenManager);
                    if (bkgActor != null)
                        Tween.to(bkgActor, 4, duration)
                            .target(1)
                            .setCallbackTriggers(TweenCallback.COMPLETE)
                            .start(game.tweenManager);
                }
            });
        }
    }

    /**
     * Same deferral as the delayed fadeIn, ending in fadeOut(duration).
     */
    public void fadeOut(final float delay, final float duration) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Tween.call(new TweenCallback() {

                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        fadeOut(duration);
                    }

                }).delay(delay).start(game.tweenManager);
            }
        });
    }

    public void fadeOut(final float duration) {
        if (labelActor != null && !fading) {
            fading = true;
            Color color = labelActor.getColor();
            // The label is made opaque and visible first, so the fade always starts from full
            // alpha. The highlight keeps its current alpha and is only tweened toward 0.
            labelActor.setColor(color.r, color.g, color.b, 1);
            labelActor.setVisible(true);
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    Tween.to(labelActor, 5, duration)
                        .target(0)
                        .setCallback(doneFading)
                        .setCallbackTriggers(TweenCallback.COMPLETE)
                        .start(game.tweenManager);
                    if (bkgActor != null)
                        Tween.to(bkgActor, 4, duration)
                            .target(0)
                            .setCallbackTriggers(TweenCallback.COMPLETE)
                            .start(game.tweenManager);
                }
            });
        }
    }

    /**
     * Same deferral pattern, ending in showReward(fadeDuration, scaleDuration).
     */
    public void showReward(float delay, float fadeDuration, float scaleDuration) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Tween.call(new TweenCallback() {

                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        showReward(fadeDuration, scaleDuration);
                    }

                }).delay(delay).start(game.tweenManager);
            }
        });
    }

    public void showReward(final float fadeDuration, final float scaleDuration) {
        if (labelActor == null) return;

        // The current font scale is the resting scale. For example, a font scale of 2 gives the
        // steps 2, 2.24, 1.8, 2.
        final float endScaleX = labelActor.getFontScaleX();
        final float endScaleY = labelActor.getFontScaleY();
        // Starts tiny so the first step grows it. fadeIn may drop the request while another fade
        // runs, but the scale sequence below still runs.
        labelActor.setScale(.1f);
        fadeIn(fadeDuration);
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                // pushPause(fadeDuration) holds the bounce until the fade ends, so the whole
                // effect lasts fadeDuration plus four scaleDuration steps.
                Timeline.createSequence()
                    .pushPause(fadeDuration)
                    .push(Tween.to(labelActor, 4, scaleDuration)
                        .target(endScaleX, endScaleY))
                    .push(Tween.to(labelActor, 4, scaleDuration)
                        .target(endScaleX * 1.12f, endScaleY * 1.12f))
                    .push(Tween.to(labelActor, 4, scaleDuration)
                        .target(endScaleX * .9f, endScaleY * .9f))
                    .push(Tween.to(labelActor, 4, scaleDuration)
                        .target(endScaleX, endScaleY))
                    .start(game.tweenManager);
                if (bkgActor != null) {
                    // The highlight bounces through fixed values 1, 1.12, .9, 1, whatever the
                    // label's font scale.
                    Timeline.createSequence()
                        .pushPause(fadeDuration)
                        .push(Tween.to(bkgActor, 2, scaleDuration)
                            .target(1, 1))
                        .push(Tween.to(bkgActor, 2, scaleDuration)
                            .target(1.12f, 1.12f))
                        .push(Tween.to(bkgActor, 2, scaleDuration)
                            .target(.9f, .9f))
                        .push(Tween.to(bkgActor, 2, scaleDuration)
                            .target(1, 1))
                        .start(game.tweenManager);
                }
            }
        });
    }

    public void setLabelColor(Color fontColor) {
        if (labelActor == null) return;
        // Puts the colour into the label's current style and reapplies that style through
        // setStyle. Does nothing when no label is attached.
        Label.LabelStyle style = labelActor.getStyle();
        style.fontColor = fontColor;
        labelActor.setStyle(style);
    }
}
