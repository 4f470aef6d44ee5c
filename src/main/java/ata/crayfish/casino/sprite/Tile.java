/*
 * Shows a sprite over an optional centred highlight sprite, and animates them through the game's
 * shared tween manager: fades, a pop-in bounce, a pop-out shrink, a flash and a reward bounce.
 * setSprite and setHighlight build the child actors; most calls check each child for null and skip
 * it when absent. Every animation is posted to the render thread with Gdx.app.postRunnable and
 * started on game.tweenManager. Each delayed variant schedules a Tween.call that runs the
 * immediate variant once the delay ends. Two flags guard overlap. fading is cleared by doneFading
 * or by the flash's own callback, and blocks fadeIn, fadeOut and flashOut. scaling is cleared by
 * doneScaling and blocks popIn and popOut. Blocked requests are dropped, not queued.
 */
package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.sprite.SpriteActor;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.Group;

public class Tile extends Group {
    /**
     * Defaults to 0 when the tile is built with the single-argument constructor.
     */
    public int id;

    private CrayfishGame game;

    /**
     * The sprite last passed to setSprite; getWidth and getHeight read its unscaled size.
     */
    private Sprite sprite;

    /**
     * Set while a fade or flash runs. fadeIn, fadeOut and flashOut do nothing while it is true.
     */
    private boolean fading = false;
    /**
     * Set while popIn, popOut or the bounce part of showReward runs. popIn and popOut do nothing
     * while it is true.
     */
    private boolean scaling = false;

    /**
     * Protected, so subclasses can reach the highlight and sprite actors directly.
     */
    protected SpriteActor bkgActor = null;
    protected SpriteActor spriteActor = null;

    /**
     * Runs when the sprite's fade tween completes. If the sprite ended at alpha 0, it hides the
     * sprite and the highlight as well.
     */
    private TweenCallback doneFading = new TweenCallback () {
        @Override
        public void onEvent(int type, BaseTween<?> source) {
            fading = false;
            if (spriteActor != null) {
                if (spriteActor.getColor().a == 0) {
                    spriteActor.setVisible(false);
                    if (bkgActor != null)
                        bkgActor.setVisible(false);
                }
            }
        }
    };

    /**
     * The shared end handler for the scale sequences. It clears only scaling and leaves visibility
     * alone.
     */
    private TweenCallback doneScaling = new TweenCallback () {

        @Override
        public void onEvent(int type, BaseTween<?> source) {
            scaling = false;
        }
    };

    public Tile(CrayfishGame _game){
        this(_game, 0);
    }

    public Tile(CrayfishGame _game, int _id) {
        game = _game;
        id = _id;
    }

    public boolean hasHighlight() {
        return bkgActor != null;
    }

    /**
     * Replaces any previous highlight and centres it on the group origin. Its origin is set to its
     * middle so scale tweens grow about the centre, and index 0 draws it beneath the sprite.
     */
    public void setHighlight(Sprite sprite) {
        if (bkgActor != null)
            removeActor(bkgActor);
        bkgActor = new SpriteActor(sprite);
        bkgActor.setPosition(-sprite.getWidth() / 2, -sprite.getHeight() / 2);
        bkgActor.setOrigin(bkgActor.getWidth() / 2, bkgActor.getHeight() / 2);
        addActorAt(0, bkgActor);
    }

    /**
     * Stores the sprite and builds a fresh actor for it, centred like the highlight. Adding it
     * last draws it above the highlight.
     */
    public void setSprite(Sprite sprite) {
        this.sprite = sprite;
        if (spriteActor != null)
            removeActor(spriteActor);
        spriteActor = new SpriteActor(this.sprite);
        spriteActor.setPosition(-this.sprite.getWidth() / 2, -this.sprite.getHeight() / 2);
        spriteActor.setOrigin(spriteActor.getWidth() / 2, spriteActor.getHeight() / 2);
        addActor(spriteActor);
    }

    public Sprite getSprite() {
        return sprite;
    }

    /**
     * Toggles the children rather than the group, so isVisible reports the sprite actor alone.
     */
    public void setVisible(boolean visible) {
        if (spriteActor != null)
            spriteActor.setVisible(visible);
        if (bkgActor != null)
            bkgActor.setVisible(visible);
    }

    public boolean isVisible() {
        if (spriteActor == null)
            return false;
        return spriteActor.isVisible();
    }

    /**
     * Scales each child about its own origin; the group's own scale is left untouched.
     */
    public void setScale(float scale) {
        if (spriteActor != null)
            spriteActor.setScale(scale);
        if (bkgActor != null)
            bkgActor.setScale(scale);
    }

    /**
     * Returns the stored sprite's size rather than the actor's scaled size, and 0 until setSprite
     * has run.
     */
    public float getWidth() {
        if (spriteActor == null)
            return 0;
        return sprite.getWidth();
    }

    public float getHeight() {
        if (spriteActor == null)
            return 0;
        return sprite.getHeight();
    }

    /**
     * Posts to the render thread, then a Tween.call waits delay before calling fadeIn(duration).
     * The fading guard is checked when the delay ends.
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
        // Ignored with no sprite actor or while fading. Both actors are set to alpha 0 and shown
        // before the tween is posted, so they start transparent even though the tween begins on a
        // later frame.
        if (spriteActor != null && !fading) {
            fading = true;
            Color color = spriteActor.getColor();
            spriteActor.setColor(color.r, color.g, color.b, 0);
            spriteActor.setVisible(true);

            if (bkgActor != null) {
                color = bkgActor.getColor();
                bkgActor.setColor(color.r, color.g, color.b, 0);
                bkgActor.setVisible(true);
            }

            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    // Only the sprite tween carries doneFading, so the sprite's completion alone
                    // clears fading.
                    Tween.to(spriteActor, 4, duration)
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
        // Both actors are reset to opaque and shown first, so a fade-out that starts from a
        // half-faded state jumps to full alpha before it fades.
        if (spriteActor != null && !fading) {
            fading = true;
            Color color = spriteActor.getColor();
            spriteActor.setColor(color.r, color.g, color.b, 1);
            spriteActor.setVisible(true);

            if (bkgActor != null) {
                color = bkgActor.getColor();
                bkgActor.setColor(color.r, color.g, color.b, 1);
                bkgActor.setVisible(true);
            }

            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    Tween.to(spriteActor, 4, duration)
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
     * Defers popIn(bonusBloop) by delay on the tween manager, passing the sound event name through
     * unchanged.
     */
    public void popIn(final float delay, final String bonusBloop) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Tween.call(new TweenCallback() {

                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        popIn(bonusBloop);
                    }

                }).delay(delay).start(game.tweenManager);
            }
        });
    }

    public void popIn(final String bonusBloop) {
        // Ignored with no sprite actor or while scaling. A non-null bonusBloop goes to
        // game.audio.startEventOneShot as soon as the pop is accepted, before the animation is
        // posted; a null one plays no sound.
        if (spriteActor != null && !scaling) {
            if (bonusBloop != null)
                game.audio.startEventOneShot(bonusBloop);
            spriteActor.setVisible(true);
            scaling = true;
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    // Grows to 1.15 and back to 1, each step taking 150 tween-time units. The END
                    // trigger fires doneScaling only after both steps.
                    Timeline.createSequence()
                        .push(Tween.to(spriteActor, 2, 150f)
                            .target(1.15f,1.15f))
                        .push(Tween.to(spriteActor, 2, 150f)
                                .target(1,1))
                        .setCallback(doneScaling)
                        .setCallbackTriggers(TweenCallback.END)
                        .start(game.tweenManager);
                    // The highlight runs the same two steps without a callback, so only the sprite
                    // sequence controls scaling.
                    if (bkgActor != null)
                        Timeline.createSequence()
                            .push(Tween.to(bkgActor, 2, 150f)
                                .target(1.15f, 1.15f))
                            .push(Tween.to(bkgActor, 2, 150f)
                                .target(1, 1))
                            .setCallbackTriggers(TweenCallback.END)
                            .start(game.tweenManager);
                }
            });
        }
    }

    /**
     * Defers popOut() by delay on the tween manager.
     */
    public void popOut(final float delay) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        popOut();
                    }
                }).delay(delay).start(game.tweenManager);
            }
        });
    }

    public void popOut() {
        // Swells to 1.12 over 150, shrinks to .01 over 200, then calls fadeOut(100). That fade is
        // dropped if another fade is running, which leaves the sprite shrunk but visible.
        if (spriteActor != null && !scaling) {
            scaling = true;
            spriteActor.setVisible(true);
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    Timeline.createSequence()
                            .push(Tween.to(spriteActor, 2, 150f)
                                    .target(1.12f,1.12f))
                            .push(Tween.to(spriteActor, 2, 200f)
                                    .target(.01f,.01f))
                            .push(Tween.call(new TweenCallback() {
                                @Override
                                public void onEvent(int type, BaseTween<?> source) {
                                    fadeOut(100);
                                }
                            }))
                            .setCallback(doneScaling)
                            .setCallbackTriggers(TweenCallback.COMPLETE)
                            .start(game.tweenManager);
                    // The highlight follows the same two scale steps but has no fade call or
                    // callback.
                    Timeline.createSequence()
                            .push(Tween.to(bkgActor, 2, 150f)
                                    .target(1.12f, 1.12f))
                            .push(Tween.to(bkgActor, 2, 200f)
                                    .target(.01f, .01f))
                            .setCallbackTriggers(TweenCallback.COMPLETE)
                            .start(game.tweenManager);
                }
            });
        }
    }

    /**
     * Defers flashOut() by delay on the tween manager.
     */
    public void flashOut(final float delay) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Tween.call(new TweenCallback() {

                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        flashOut();
                    }

                }).delay(delay).start(game.tweenManager);
            }
        });
    }

    public void flashOut() {
        // Holds the fading flag for the whole flash, so fadeIn and fadeOut requests made during it
        // are dropped.
        if (spriteActor != null && !fading) {
            fading = true;
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    // The sprite's value for tween type 4 goes to 0 and back to 1, 100 each way.
                    // repeat(2, 0) replays that pair twice more with no gap. Only the sprite
                    // flashes; the highlight is untouched until the closing fade.
                    Timeline.createSequence()
                        .push(Tween.to(spriteActor, 4, 100f)
                            .target(0))
                        .push(Tween.to(spriteActor, 4, 100f)
                            .target(1))
                        .repeat(2, 0)
                        .setCallback(new TweenCallback() {
                            @Override
                            public void onEvent(int type, BaseTween<?> source) {
                                // fading must be cleared before fadeOut(100) is called, because
                                // fadeOut's own guard would otherwise drop the closing fade.
                                fading = false;
                                fadeOut(100);
                            }
                        })
                        .setCallbackTriggers(TweenCallback.COMPLETE)
                        .start(game.tweenManager);
                }
            });
        }
    }

    /**
     * Defers showReward(fadeDuration, scaleDuration) by delay on the tween manager.
     */
    public void showReward(float delay, final float fadeDuration, final float scaleDuration) {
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
        // Fades in, then after pushPause(fadeDuration) bounces through 1, 1.12, .9, 1 with one
        // scaleDuration per step, starting from whatever scale the sprite has. scaling is set only
        // when the pause ends, so popIn or popOut called during the fade is not blocked.
        // doneScaling clears the flag after the last step.
        if (spriteActor == null) return;
        fadeIn(fadeDuration);
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Timeline.createSequence()
                    .pushPause(fadeDuration)
                    .push(Tween.call(new TweenCallback() {
                        @Override
                        public void onEvent(int type, BaseTween<?> source) {
                            scaling = true;
                        }
                    }))
                    .push(Tween.to(spriteActor, 2, scaleDuration)
                        .target(1, 1))
                    .push(Tween.to(spriteActor, 2, scaleDuration)
                        .target(1.12f, 1.12f))
                    .push(Tween.to(spriteActor, 2, scaleDuration)
                        .target(.9f, .9f))
                    .push(Tween.to(spriteActor, 2, scaleDuration)
                        .target(1, 1))
                    .push(Tween.call(doneScaling))
                    .start(game.tweenManager);
                // The highlight bounces with the same timing but neither sets nor clears scaling.
                if (bkgActor != null)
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
        });
    }

    /**
     * Returns both actors to opaque, the given scale and hidden, ready for a later fadeIn or
     * popIn; does nothing without a sprite actor. fading and scaling are left as they are, so an
     * animation still running keeps its guard until its callback fires.
     */
    public void resetTile(float scale) {
        if (spriteActor == null) return;
        Color color = spriteActor.getColor();
        spriteActor.setColor(color.r, color.g, color.b, 1);
        spriteActor.setScale(scale);
        spriteActor.setVisible(false);
        if (bkgActor != null) {
            color = bkgActor.getColor();
            bkgActor.setColor(color.r, color.g, color.b, 1);
            bkgActor.setScale(scale);
            bkgActor.setVisible(false);
        }
    }
}
