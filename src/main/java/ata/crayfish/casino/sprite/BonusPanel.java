/*
 * Plays the slot machine's overlay animations: a looping free-spins coin splash, a looping diamond
 * banner, a dropping row of bonus letters, a new-top-spin banner, and a big-win panel with its
 * amount. The constructor builds every sprite once, hides it and adds it to this group; each
 * animation then shows its actors and posts a Runnable that starts tweens or timelines on
 * game.tweenManager. Completion callbacks hide actors and clear the public running flags. The two
 * looping effects restart themselves from their completion callback until their running flag is
 * cleared, then hide their last frames. Delayed variants set a triggered flag at once and call the
 * immediate variant when a delay tween ends; the immediate variant clears that flag.
 */
package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.StringUtility;
import ata.crayfish.casino.interfaces.slots.SlotMachineConfig;
import ata.crayfish.sprite.DistanceFieldLabel;
import ata.crayfish.sprite.SpriteActor;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.equations.Sine;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;

import java.util.ArrayList;
import java.util.Random;

/** Manages Free Spins and Bonus Win animations. */
public class BonusPanel extends Group {
    /**
     * Supplies textures, viewport height and audio, plus the shared tweenManager that every tween
     * and timeline here runs on.
     */
    private CrayfishGame game;
    /**
     * Supplies the diamond-spin audio event names used by runPandoraAnimation and
     * endPandoraAnimation.
     */
    private SlotMachineConfig config;

    /**
     * Panel selectors for runBigWinAnimation. Values 0 to 3 match the range of Random.nextInt(4)
     * in the random overload, and any other value falls back to panel A.
     */
    public static final int BIG_WIN_A = 0;
    public static final int BIG_WIN_B = 1;
    public static final int BIG_WIN_C = 2;
    public static final int BIG_WIN_D = 3;

    /**
     * Frame counts. Each one sets how many times a loop pass repeats its step, and it is also the
     * modulo that wraps the matching current frame index.
     */
    private final int NUM_COIN_SPLASH_FRAMES = 8;
    private final int NUM_PANDORA_SPLASH_FRAMES = 20;

    /**
     * Pause in milliseconds after each frame is shown, so one coin pass lasts 8 × 62.5 = 500 ms
     * and one diamond pass lasts 20 × 62.5 = 1250 ms.
     */
    private final float COIN_SPLASH_DELAY = 62.5f;
    private final float PANDORA_SPLASH_DELAY = 62.5f;
    
    /**
     * Indices into the splash lists, shared by the show/hide callbacks and the loop callbacks.
     * Current is the next frame to show and previous is the one now on screen; both go back to 0
     * when a loop stops.
     */
    private int currentCoinSplashFrame = 0;
    private int previousCoinSplashFrame = 0;
    private int currentPandoraSplashFrame = 0;
    private int previousPandoraSplashFrame = 0;

    /**
     * Filled by the constructor with frame 1 first, so list index 0 holds texture suffix 1.
     */
    private ArrayList<SpriteActor> coinSplashSprites = new ArrayList<SpriteActor>();
    private ArrayList<SpriteActor> pandoraCoinSplashSprites = new ArrayList<SpriteActor>();

    private Actor freeSpinLabel;
    private Actor diamondBanner;
    
    // Bonus Letters
    private final float LETTER_WIDTH = 43.0f;
    /**
     * Letters in display order. A letter's list index sets both its horizontal slot and its drop
     * delay, and the last letter's tween is the one that ends the animation.
     */
    private ArrayList<SpriteActor> bonusLetters = new ArrayList<SpriteActor>();
    /**
     * Letters are spaced LETTER_WIDTH + letterPadding = 53 units apart and centred on the middle
     * letter, index 2.
     */
    private final int numLetters = 5;
    private final int letterPadding = 10;

    private Actor newTopSpin;
    private Actor bigWinA;
    private Actor bigWinB;
    private Actor bigWinC;
    private Actor bigWinD;
    /**
     * Amount text shown with the chosen big-win panel; it moves in step with the panel and stays
     * 15 units above it.
     */
    private DistanceFieldLabel bigWinAmount;

    // Running State
    private boolean runningFreeSpins = false;
    /**
     * Running flags stay true from an animation's start until its completion callback or stop
     * method clears them. Triggered flags stay true from a delayed request until the delayed call
     * actually runs.
     */
    public boolean runningPandoraAnimation = false;
    public boolean runningBonusAnimation = false;
    public boolean triggeredBonusAnimation = false;
    public boolean runningBigWinAnimation = false;
    public boolean triggeredBigWinAnimation = false;
    public boolean runningNewBiggestWinAnimation = false;
    public boolean triggeredNewBiggestWinAnimation = false;

    // Callbacks
    // The Tween "command sequence" is initialized at the start of the animation
    // The readyToAnimate callback is fired at the end of each loop for animations that require multiple loops

    public TweenCallback readyToAnimate = new TweenCallback() {
        // First fires when the free-spins label has slid into place, then again at the end of each
        // pass it starts. While free spins run, it starts another pass: hide the previous frame,
        // show the current one, wait 62.5 ms, with the step repeated so it runs 8 times and shows
        // each frame once. After stopFreeSpins clears the flag, the pass in progress still
        // finishes; this branch then hides the frames and rewinds both indices so the next run
        // starts at frame 0.
        @Override
        public void onEvent(int type, BaseTween<?> source) {
    
            if (runningFreeSpins) {
                // The timeline is started from a Runnable on the libGDX application thread rather
                // than directly inside this tween callback.
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        Timeline
                            .createSequence()
                            .push(Tween.call(hidePreviousCoinSplashSprite))
                            .push(Tween.call(showCurrentCoinSplashSprite))
                            .pushPause(COIN_SPLASH_DELAY)
                            .repeat(NUM_COIN_SPLASH_FRAMES - 1, 0)
                            .setCallback(readyToAnimate)
                            .setCallbackTriggers(TweenCallback.COMPLETE)
                            .start(game.tweenManager);
                    }
                });
            } else {
                // After a full pass, previous is 7 and current has wrapped to 0, so hiding
                // previous clears the frame still on screen.
                coinSplashSprites.get(previousCoinSplashFrame).setVisible(false);
                coinSplashSprites.get(currentCoinSplashFrame).setVisible(false);
                previousCoinSplashFrame = 0;
                currentCoinSplashFrame = 0;
            }
        }
    };

    public TweenCallback animatePandoraBanner = new TweenCallback() {
        // Same loop as readyToAnimate, here for the diamond banner's 20 frames and kept alive by
        // runningPandoraAnimation. Once endPandoraAnimation clears that flag, the current 1250 ms
        // pass finishes and this branch hides the frames and resets the indices.
        @Override
        public void onEvent(int type, BaseTween<?> source) {
    
            if (runningPandoraAnimation) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        Timeline
                            .createSequence()
                            .push(Tween.call(hidePreviousPandoraSplashSprite))
                            .push(Tween.call(showCurrentPandoraSplashSprite))
                            .pushPause(PANDORA_SPLASH_DELAY)
                            .repeat(NUM_PANDORA_SPLASH_FRAMES - 1, 0)
                            .setCallback(animatePandoraBanner)
                            .setCallbackTriggers(TweenCallback.COMPLETE)
                            .start(game.tweenManager);
                    }
                });
            } else {
                pandoraCoinSplashSprites.get(previousPandoraSplashFrame).setVisible(false);
                pandoraCoinSplashSprites.get(currentPandoraSplashFrame).setVisible(false);
                previousPandoraSplashFrame = 0;
                currentPandoraSplashFrame = 0;
            }
        }
    };

    private TweenCallback pandoraCallback = new TweenCallback() {
        @Override
        public void onEvent(int type, BaseTween<?> source) {
            runningPandoraAnimation = false;
        }
    };

    private TweenCallback hidePreviousPandoraSplashSprite = new TweenCallback() {
        @Override
        public void onEvent(int type, BaseTween<?> source) {
            // Hides the frame shown by the previous step. On the very first step previous and
            // current are both 0, so the frame is hidden and then shown straight away.
            pandoraCoinSplashSprites.get(previousPandoraSplashFrame).setVisible(false);
        }
    };

    private TweenCallback showCurrentPandoraSplashSprite = new TweenCallback() {
        @Override
        public void onEvent(int type, BaseTween<?> source) {
            // Shows the current frame, records it as previous for the next hide, then advances
            // current with wrap-around: index 19 becomes 0.
            pandoraCoinSplashSprites.get(currentPandoraSplashFrame).setVisible(true);
            previousPandoraSplashFrame = currentPandoraSplashFrame;
            currentPandoraSplashFrame = (currentPandoraSplashFrame + 1) % NUM_PANDORA_SPLASH_FRAMES;
        }
    };

    private TweenCallback hidePreviousCoinSplashSprite = new TweenCallback() {
        @Override
        public void onEvent(int type, BaseTween<?> source) {
            // Coin counterpart of the diamond hide step, run first in each step of the 8-frame
            // pass.
            coinSplashSprites.get(previousCoinSplashFrame).setVisible(false);
        }
    };

    private TweenCallback showCurrentCoinSplashSprite = new TweenCallback() {
        @Override
        public void onEvent(int type, BaseTween<?> source) {
            // Shows the current coin frame, records it as previous, then advances with
            // wrap-around: index 7 becomes 0.
            coinSplashSprites.get(currentCoinSplashFrame).setVisible(true);
            previousCoinSplashFrame = currentCoinSplashFrame;
            currentCoinSplashFrame = (currentCoinSplashFrame + 1) % NUM_COIN_SPLASH_FRAMES;
        }
    };

    private TweenCallback bonusWinCallback = new TweenCallback() {
        @Override
        public void onEvent(int type, BaseTween<?> source) {
            // This runs once per letter tween, so five times for one Bonus Win. Only the last
            // letter's landing ends the animation.
            if (((Tween) source).getTarget() != bonusLetters.get(numLetters - 1)) return;
            // The letters are not hidden here, so they stay visible where they landed until
            // resetActors hides them.
            runningBonusAnimation = false;
            game.audio.stopEventInstance("BonusTileRamp");
        }
    };

    private TweenCallback newBiggestWinCallback = new TweenCallback() {
        @Override
        public void onEvent(int type, BaseTween<?> source) {
            // This runs after the banner has slid back up to y 100, so it is hidden at its
            // starting position.
            newTopSpin.setVisible(false);
            runningNewBiggestWinAnimation = false;
        }
    };

    private TweenCallback bigWinCallback = new TweenCallback() {
        @Override
        public void onEvent(int type, BaseTween<?> source) {
            // All four panels are hidden, whichever one was shown, along with the amount; by now
            // both are back at their starting heights.
            bigWinA.setVisible(false);
            bigWinB.setVisible(false);
            bigWinC.setVisible(false);
            bigWinD.setVisible(false);
            bigWinAmount.setVisible(false);
            runningBigWinAnimation = false;
        }
    };
    
    /**
     * Each actor is created hidden and added to this group once; the animation methods only show,
     * hide and move them. Positions are relative to the group origin: x = -width/2 centres a
     * sprite, and most banners wait at y 100 before sliding to -height/2 + 15.
     */
    public BonusPanel(CrayfishGame game, SlotMachineConfig config) {
        this.game = game;
        this.config = config;

        // Initialize Sprites

        for (int i = 1; i <= NUM_COIN_SPLASH_FRAMES; i++) {
            // Textures are looked up by name with a suffix counting from 1.
            SpriteActor coinSplash = new SpriteActor(game.getTexture("free_spins/coin_splash" + i));
            coinSplash.setPosition(-coinSplash.getWidth()/2f, -coinSplash.getHeight()/2f + 15.0f);
            coinSplash.setVisible(false);
            coinSplashSprites.add(coinSplash);
            addActor(coinSplash);
        }

        for (int i = 1; i <= NUM_PANDORA_SPLASH_FRAMES; i++) {
            SpriteActor coinSplash = new SpriteActor(game.getTexture("diamond_mode/diamond_top_banner" + i));
            coinSplash.setPosition(-coinSplash.getWidth()/2f, -coinSplash.getHeight()/2f + 15.0f);
            coinSplash.setVisible(false);
            pandoraCoinSplashSprites.add(coinSplash);
            addActor(coinSplash);
        }
        
        freeSpinLabel = new SpriteActor(game.getTexture("free_spins/free_spins"));
        freeSpinLabel.setPosition(-freeSpinLabel.getWidth()/2f, 100f);
        freeSpinLabel.setVisible(false);
        addActor(freeSpinLabel);

        diamondBanner = new SpriteActor(game.getTexture("diamond_mode/diamond_banner"));
        diamondBanner.setPosition(-diamondBanner.getWidth()/2f, 100f);
        diamondBanner.setVisible(false);
        addActor(diamondBanner);

        for (int i = 0; i < numLetters; i++) {
            SpriteActor bonusLetter = new SpriteActor(game.getTexture("bonus_panel/bonus" + i));
            // For index i the offset is (i - floor(5/2)) × (43 + 10): i = 0 sits at -106, i = 2 at
            // 0 and i = 4 at +106, each minus half its own width. Every letter starts at half the
            // viewport height.
            bonusLetter.setPosition((i - (float) Math.floor(numLetters/2.0) ) * (LETTER_WIDTH + letterPadding) - bonusLetter.getWidth()/2f, game.getViewportHeight()/2f);
            bonusLetter.setVisible(false);
            bonusLetters.add(bonusLetter);
            addActor(bonusLetter);
        }

        newTopSpin = new SpriteActor(game.getTexture("bonus_panel/new_top_spin_bg"));
        newTopSpin.setPosition(-newTopSpin.getWidth()/2f, 100f);
        newTopSpin.setVisible(false);
        addActor(newTopSpin);

        bigWinA = new SpriteActor(game.getTexture("bonus_panel/bigwin_bg_a"));
        bigWinA.setPosition(-bigWinA.getWidth()/2f, 100f);
        bigWinA.setVisible(false);
        addActor(bigWinA);

        bigWinB = new SpriteActor(game.getTexture("bonus_panel/bigwin_bg_b"));
        bigWinB.setPosition(-bigWinB.getWidth()/2f, 100f);
        bigWinB.setVisible(false);
        addActor(bigWinB);

        bigWinC = new SpriteActor(game.getTexture("bonus_panel/bigwin_bg_c"));
        bigWinC.setPosition(-bigWinC.getWidth()/2f, 100f);
        bigWinC.setVisible(false);
        addActor(bigWinC);

        bigWinD = new SpriteActor(game.getTexture("bonus_panel/bigwin_bg_d"));
        bigWinD.setPosition(-bigWinD.getWidth()/2f, 100f);
        bigWinD.setVisible(false);
        addActor(bigWinD);

        bigWinAmount = new DistanceFieldLabel(game, "Mission-Gothic", 16.0f, Color.WHITE);
        // Because bigWinA's x is -width/2, this always works out to x = 10, whatever the panel
        // width; y 115 is 15 above the panels' start height.
        bigWinAmount.setPosition(bigWinA.getX() + bigWinA.getWidth()/2f + 10.0f, 115.0f);
        bigWinAmount.setAlignment(8);
        bigWinAmount.setVisible(false);
        addActor(bigWinAmount);
    }

    /** initializeFreeSpins(float delay) queues up a delayed call to initializeFreeSpins(). */
    public void initializeFreeSpins(final float delay) {
        // The wait runs as a tween on game.tweenManager, and the running-state guard is only
        // checked once the delay ends.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Tween
                    .call(new TweenCallback() {
                        @Override
                        public void onEvent(int type, BaseTween<?> source) {
                            initializeFreeSpins();
                        }
                    })
                    .delay(delay)
                    .start(game.tweenManager);
            }
        });
    }

    /** initalizeFreeSpins() begins running the free spins animation. */
    public void initializeFreeSpins() {
        // Free spins will not start twice, or while a bonus or big-win animation is playing; a
        // refused call does nothing. The diamond and new-top-spin animations are not checked.
        if (!runningFreeSpins && !runningBonusAnimation && !runningBigWinAnimation) {
            runningFreeSpins = true;

            game.audio.startEventInstance("CoinSplash");
            game.audio.startEventInstance("Fireworks");

            freeSpinLabel.setVisible(true);
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    // The label slides in 500 ms from wherever it was left to just above centre;
                    // when it arrives, readyToAnimate fires and starts the coin splash loop.
                    Tween
                        .to(freeSpinLabel, 1, 500)
                        .target(-freeSpinLabel.getWidth()/2f, -freeSpinLabel.getHeight()/2f + 15.0f)
                        .setCallback(readyToAnimate)
                        .setCallbackTriggers(TweenCallback.COMPLETE)
                        .start(game.tweenManager);
                }
            });
        }
    }

    /** stopFreeSpins(float delay) queues up a delayed call to stopFreeSpins(). */
    public void stopFreeSpins(final float delay) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Tween
                    .call(new TweenCallback() {
                        @Override
                        public void onEvent(int type, BaseTween<?> source) {
                            stopFreeSpins();
                        }
                    })
                    .delay(delay)
                    .start(game.tweenManager);
            }
        });
    }

    /** stopFreeSpins() stops the free spins animation. */
    public void stopFreeSpins() {
        // Calling this when free spins are not running does nothing.
        if (runningFreeSpins) {
            game.audio.stopEventInstance("CoinSplash");
            game.audio.stopEventInstance("Fireworks");
            freeSpinLabel.setVisible(false);
            // The label is parked at -height/2 + 150, not at the constructor's y 100, so the next
            // initializeFreeSpins slides it down from there unless resetActors runs first.
            freeSpinLabel.setPosition(-freeSpinLabel.getWidth()/2f, -freeSpinLabel.getHeight()/2f + 150.0f);
            // Clearing the flag does not cancel the coin pass already running; readyToAnimate sees
            // the flag is false when that pass completes, and hides the frames.
            runningFreeSpins = false;
        }
    }

    /** runBonusWinAnimation(float delay) queues up a delayed call to runBonusWinAnimation(). */
    public void runBonusWinAnimation(final float delay) {
        // Set before the delay so callers can see that a bonus animation is pending; the immediate
        // overload clears it even when its guard refuses to start.
        triggeredBonusAnimation = true;

        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Tween
                    .call(new TweenCallback() {
                        @Override
                        public void onEvent(int type, BaseTween<?> source) {
                            runBonusWinAnimation();
                        }
                    })
                    .delay(delay)
                    .start(game.tweenManager);
            }
        });
    }

    /** runBonusWinAnimation() begins running the Bonus Win animation.
      *
      * Each Bonus Letter drops down, with a 250ms delay between each letter. */
    public void runBonusWinAnimation() {
        triggeredBonusAnimation = false;

        // Same guard as initializeFreeSpins; if it fails, no letter is shown or moved.
        if (!runningFreeSpins && !runningBonusAnimation && !runningBigWinAnimation) {
            runningBonusAnimation = true;

            for (final SpriteActor letter : bonusLetters) {
                letter.setVisible(true);

                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // Each letter keeps its x and drops to -height/2 + 15 over 300 ms with an
                        // accelerating sine ease. With delays of index × 250, the letters start at
                        // 0, 250, 500, 750 and 1000 ms, so the last one lands at 1300 ms and only
                        // then does bonusWinCallback end the animation.
                        Tween
                            .to(letter, 1, 300)
                            .target(letter.getX(), -letter.getHeight()/2f + 15.0f)
                            .ease(Sine.IN)
                            .delay(bonusLetters.indexOf(letter) * 250)
                            .setCallback(bonusWinCallback)
                            .setCallbackTriggers(TweenCallback.COMPLETE)
                            .start(game.tweenManager);
                    }
                });
            }
        }
    }

    /**
     * Marks the new-top-spin animation as triggered now and runs runNewBiggestWinAnimation() once
     * the delay ends.
     */
    public void runNewBiggestWinAnimation(final float delay) {
        triggeredNewBiggestWinAnimation = true;

        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Tween
                    .call(new TweenCallback() {
                        @Override
                        public void onEvent(int type, BaseTween<?> source) {
                            runNewBiggestWinAnimation();
                        }
                    })
                    .delay(delay)
                    .start(game.tweenManager);
            }
        });
    }

    public void runNewBiggestWinAnimation() {
        triggeredNewBiggestWinAnimation = false;

        // Only a new-top-spin animation that is already running blocks this one, so it can play
        // over free spins, a bonus or a big win.
        if (!runningNewBiggestWinAnimation) {
            runningNewBiggestWinAnimation = true;
            newTopSpin.setVisible(true);
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    // The sound starts as the banner slides down for 500 ms; the banner holds for
                    // 2000 ms, then slides back to y 100 in 500 ms, so the callback fires at about
                    // 3000 ms.
                    Timeline
                        .createSequence()
                        .beginParallel()
                        .push(Tween.call(new TweenCallback() {
                            @Override
                            public void onEvent(int type, BaseTween<?> source) {
                                game.audio.startEventInstance("GeneralBigWin");
                            }
                        }))
                        .push(Tween.to(newTopSpin, 1, 500).target(newTopSpin.getX(), -newTopSpin.getHeight()/2f + 15.0f))
                        .end()
                        .pushPause(2000f)
                        .push(Tween.to(newTopSpin, 1, 500).target(newTopSpin.getX(), 100.0f))
                        .setCallback(newBiggestWinCallback)
                        .setCallbackTriggers(TweenCallback.COMPLETE)
                        .start(game.tweenManager);
                }    
            });
        }
    }

    /**
     * Marks the big win as triggered now and passes the same amount and panel choice to the
     * immediate overload once the delay ends.
     */
    public void runBigWinAnimation(final long biggestWin, final int which, final float delay) {

        triggeredBigWinAnimation = true;

        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Tween
                    .call(new TweenCallback() {
                        @Override
                        public void onEvent(int type, BaseTween<?> source) {
                            runBigWinAnimation(biggestWin, which);
                        }
                    })
                    .delay(delay)
                    .start(game.tweenManager);
            }
        });
    }

    /**
     * Starts diamond mode without checking any other running flag. The banner slides in 500 ms to
     * just above centre; the timeline's completion runs animatePandoraBanner, which repeats the
     * 20-frame loop until endPandoraAnimation clears runningPandoraAnimation.
     */
    public void runPandoraAnimation() {
        runningPandoraAnimation = true;
        diamondBanner.setVisible(true);
        game.audio.startEventOneShot(config.getAudio().getDiamondSpinStart());
        game.audio.startEventInstance(config.getAudio().getDiamondSpinRun());
        final Actor diamondPanel = diamondBanner;
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Timeline
                    .createSequence()
                    .beginParallel()
                    .setCallback(animatePandoraBanner)
                    .push(Tween
                        .to(diamondPanel, 1, 500)
                        .target(diamondPanel.getX(), -diamondPanel.getHeight()/2f + 15.0f))
                    .end()
                    .setCallbackTriggers(TweenCallback.COMPLETE)
                    .start(game.tweenManager);
            }
        });
    }

    public void endPandoraAnimation() {
        // Stops the looping run sound, then hides the banner and parks it at -height/2 + 150; the
        // splash frames stay up until the current pass ends and animatePandoraBanner sees the
        // cleared flag.
        game.audio.stopEventInstance(config.getAudio().getDiamondSpinRun());
        diamondBanner.setVisible(false);
        diamondBanner.setPosition(-diamondBanner.getWidth()/2f, -diamondBanner.getHeight()/2f + 150.0f);
        runningPandoraAnimation = false;
    }

    public void runBigWinAnimation(final long biggestWin, final int which) {
        triggeredBigWinAnimation = false;

        // Same three-way guard as initializeFreeSpins; a refused call only clears the triggered
        // flag.
        if (!runningBonusAnimation && !runningBigWinAnimation && !runningFreeSpins) {
            runningBigWinAnimation = true;
            
            Actor winPanel = null;

            switch (which) {
                case BIG_WIN_A: winPanel = bigWinA; break;
                case BIG_WIN_B: winPanel = bigWinB; break;
                case BIG_WIN_C: winPanel = bigWinC; break;
                case BIG_WIN_D: winPanel = bigWinD; break;
                default: winPanel = bigWinA; break;
            }

            winPanel.setVisible(true);
            bigWinAmount.setVisible(true);
            
            bigWinAmount.setText(StringUtility.formatDecimal(biggestWin, true, false));
            final Actor panelRef = winPanel;

            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    // The sound starts, and the panel slides to -height/2 + 15 while the amount
                    // slides to -height/2 + 30, both over 500 ms. Both hold for 2000 ms, then
                    // return in parallel to y 100 and 115, so bigWinCallback hides them at about
                    // 3000 ms. The amount keeps its current x throughout.
                    Timeline
                        .createSequence()
                        .beginParallel()
                        .push(Tween.call(new TweenCallback() {
                            @Override
                            public void onEvent(int type, BaseTween<?> source) {
                                game.audio.startEventInstance("GeneralBigWin2");
                            }
                        }))
                        .push(Tween.to(panelRef, 1, 500).target(panelRef.getX(), -panelRef.getHeight()/2f + 15.0f))
                        .push(Tween.to(bigWinAmount, 1, 500).target(bigWinAmount.getX(), -panelRef.getHeight()/2f + 30.0f))
                        .end()
                        .pushPause(2000f)
                        .beginParallel()
                        .push(Tween.to(panelRef, 1, 500).target(panelRef.getX(), 100.0f))
                        .push(Tween.to(bigWinAmount, 1, 500).target(bigWinAmount.getX(), 115.0f))
                        .end()
                        .setCallback(bigWinCallback)
                        .setCallbackTriggers(TweenCallback.COMPLETE)
                        .start(game.tweenManager);
                }    
            });
        }

    }
    
    /** runBigWinAnimation(long biggestWin, float delay) queues up a delayed Big Win animation with a random panel. */
    public void runBigWinAnimation(final long biggestWin, final float delay) {
        // A new Random picks 0 to 3 on each call, meaning one of BIG_WIN_A to BIG_WIN_D, and
        // passes it to the delayed three-argument form.
        runBigWinAnimation(biggestWin, new Random().nextInt(4), delay);
    }

    /** resetActors() places all Actors in their starting positions. */
    public void resetActors() {
        // Reset Free Spins Actors
        for (SpriteActor actor : coinSplashSprites) {
            // Only positions and visibility are reset. The diamond splash frames, the frame
            // indices and all running and triggered flags are left as they are.
            actor.setVisible(false);
        }
        freeSpinLabel
                .setPosition(-freeSpinLabel.getWidth() / 2f, 100f);
        freeSpinLabel.setVisible(false);

        // Reset Bonus Win Letters
        for (int i = 0; i < numLetters; i++) {
            // Letters return to slots computed with LETTER_WIDTH instead of each sprite's width,
            // and to y 100 instead of half the viewport height. For example, index 0 goes to x =
            // -106 - 21.5 = -127.5.
            bonusLetters.get(i).setPosition((i - (float) Math.floor(numLetters / 2.0)) * (LETTER_WIDTH + letterPadding)
                    - LETTER_WIDTH / 2f, 100f);
            bonusLetters.get(i).setVisible(false);
        }

        // Reset New Top Spin Actor
        newTopSpin
                .setPosition(-newTopSpin.getWidth() / 2f, 100f);
        newTopSpin.setVisible(false);

        // Reset Big Win Actors
        bigWinA
                .setPosition(-bigWinA.getWidth() / 2f, 100f);
        bigWinA.setVisible(false);
        
        bigWinB
                .setPosition(-bigWinB.getWidth() / 2f, 100f);
        bigWinB.setVisible(false);
        
        bigWinC
                .setPosition(-bigWinC.getWidth() / 2f, 100f);
        bigWinC.setVisible(false);
        
        bigWinD
                .setPosition(-bigWinD.getWidth() / 2f, 100f);
        bigWinD.setVisible(false);

        // The banner returns to y 100, its constructor position, rather than the -height/2 + 150
        // that endPandoraAnimation leaves it at.
        diamondBanner.setPosition(-diamondBanner.getWidth() / 2f, 100f);
        diamondBanner.setVisible(false);

        bigWinAmount
            .setPosition(bigWinA.getX() + bigWinA.getWidth() / 2f + 10.0f, 115.0f);
        bigWinAmount.setVisible(false);
    }
}
