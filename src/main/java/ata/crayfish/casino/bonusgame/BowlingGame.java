/*
 * Runs a bowling-style pick bonus. The constructor builds a black backdrop, a column of background
 * tiles, a character, and one ball per lane with randomly split prize pins, then waits for a click
 * on a ball. The first click calls select, which grays out the other lanes and swings the
 * character. The swing's "impact" animation event, or a direct call if the animations could not
 * start, triggers startRoll. startRoll runs one parallel timeline in which every ball rolls down
 * its lane pin by pin while the group moves; each pin reveal adds to the shared score, and
 * completion calls endGame, which reports the pick to the delegate.
 */
package ata.crayfish.casino.bonusgame;

import ata.crayfish.CrayfishGame;
import ata.crayfish.casino.interfaces.BonusGameResult;
import ata.crayfish.casino.interfaces.slots.BonusGameData;
import ata.crayfish.casino.interfaces.slots.BowlingConfig;
import ata.crayfish.casino.slots.SlotsGame;
import ata.crayfish.sprite.SpriteActor;
import ata.kollage.Animation;
import ata.kollage.AnimationException;
import ata.kollage.Wardrobe;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.equations.Linear;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Group whose child actors make up the whole scene; positions are relative to the centred
 * backdrop.
 */
public class BowlingGame extends Group {

    /**
     * One prize marker on a lane: its amount, its animated sprite and its hidden amount label.
     */
    private static class Pin {
        /**
         * Prize amount in win-amount units; select sets it to 0 on every lane but the chosen one.
         */
        public int value;

        public Wardrobe animation;
        public Label label;
    }

    /**
     * One selectable lane: ball, prize total, the pins that split it, and the total label shown at
     * the lane end.
     */
    private static class Lane {
        /**
         * 1-based, matching the key used with data.getChoices(1); it becomes the choice id in
         * endGame.
         */
        public int index;
        public Wardrobe ball;
        public long value;
        /**
         * True when value equals the largest lane value; only feeds the win/lose audio parameter.
         */
        public boolean win;
        public List<Pin> pins = new ArrayList<>();
        public Label label;
    }

    /**
     * Set by select; startRoll reads its win flag and endGame its index.
     */
    private Lane selected;

    private final List<Lane> lanes = new ArrayList<>();
    private final SlotsGame.SlotsGameDelegate delegate;
    private final CrayfishGame game;
    private final BowlingConfig config;
    private final BonusGameData data;
    private final float backgroundHeight;
    private final Wardrobe character;

    /**
     * First-click guard: once set, clicks on any ball are ignored.
     */
    private boolean touched = false;
    /**
     * Ensures the impact handling, and so startRoll, runs only once.
     */
    private boolean impact = false;
    /**
     * Number of pin reveals so far across all lanes, zeroed pins included; drives the reveal audio
     * ramp.
     */
    private int count = 0;
    /**
     * Sum of revealed pin values; reported to the delegate on each reveal and in endGame.
     */
    private long score = 0;

    /**
     * Expects data.getChoices(1) to hold an entry at i+1 for each lane i from 0 to
     * getMaxNumTiles()-1. Animation failures are collected on the delegate rather than thrown.
     */
    public BowlingGame(SlotsGame.SlotsGameDelegate delegate, CrayfishGame game,
                       BonusGameData data, BowlingConfig config) throws SlotsGame.BonusGameCreationException {
        this.delegate = delegate;
        this.game = game;
        this.config = config;
        this.data = data;

        // Reports a score of 0 before anything is picked.
        delegate.onBonusGameUpdate(0, 1, "1/1");

        SpriteActor bg = new SpriteActor(game.getColorSprite(
                (int)game.getViewportWidth(), (int)game.getViewportHeight(),
                0, 0, 0, 1, true));

        // Centres the full-viewport black backdrop on the group origin.
        bg.setPosition(-bg.getWidth() / 2, -bg.getHeight() / 2);
        addActor(bg);

        // height holds the negated bottom edge of the tile stack. E.g. with a viewport height of
        // 800 and two 600-high tiles, the first tile's bottom lands at -200 and the second's at
        // -800. Each tile's top meets the previous tile's bottom, so the stack grows downward from
        // the top of the view.
        float height = -game.getViewportHeight() / 2;

        for (int i = 0; i < config.getNumBackgroundTiles(); i++) {
            Sprite sprite = game.getTexture(String.format("bonus_bg-%d", i));
            if (sprite == null) {
                delegate.addAnimationError(
                        new AnimationException(2, String.format("bonus_bg-%d", i)));
                continue;
            }

            SpriteActor actor = new SpriteActor(sprite);
            height += actor.getHeight();
            actor.setPosition(-actor.getWidth() / 2, -height);
            addActor(actor);
        }

        // Equals the summed height of the tiles actually drawn (1200 in the example above);
        // missing tiles add nothing.
        backgroundHeight = game.getViewportHeight() / 2 + height;

        SpriteActor header = new SpriteActor(game.getTexture("bonus_header"));
        header.setPosition(-header.getWidth() / 2, 120);
        addActor(header);

        character = new Wardrobe();
        character.setPosition(-20, -10);

        try {
            character.playAnimation(config.getCharacter().getIdleAnimation(), true);
        } catch (AnimationException e) {
            delegate.addAnimationError(e);
        }

        addActor(character);

        long maxScore = 0;
        // Lane values come in order from the choices, and maxScore tracks the largest value for
        // the win flags set after the loop.
        for (int i = 0; i < config.getMaxNumTiles(); i++) {
            final Lane lane = new Lane();

            lane.index = i + 1;
            lane.value = data.getChoices(1).get(i + 1).getWinAmount();
            maxScore = Math.max(maxScore, lane.value);

            final Wardrobe ball = new Wardrobe();

            try {
                ball.playAnimation(config.getBallConfig().getIdleAnimation(), true);
            } catch (AnimationException e) {
                delegate.addAnimationError(e);
            }

            // Lanes sit 90 apart, the first at x = -90 (so -90, 0 and 90 for three lanes).
            ball.setPosition(i * 90 - 90, -150);
            lane.ball = ball;

            addActor(ball);

            // Split the lane's win into randomly sized pins, each worth a multiple of 5 except the
            // last, which also takes any remainder
            long score = lane.value / 5;
            // The local score shadows the field; this splits the lane into units of 5, e.g. 100
            // becomes 20 units. The remainder below 5 goes to the last pin, so the pins add up to
            // lane.value.
            long s = score;
            while (s > 0) {
                Pin pin = new Pin();
                // min of a long and a double yields a double, and the cast truncates it. For score
                // 20 each pin takes ceil(20/5)=4 plus a random 0–14.99 units, so 4–18, capped by
                // what remains. Every pin but the last takes at least ceil(score/5) units, so a
                // lane gets at most five pins, and each pin takes at least one unit, so the loop
                // ends.
                pin.value = (int) Math.min(s, Math.ceil(score / 5.0) + Math.random() * score * 3 / 4);
                s -= pin.value;
                pin.value *= 5;
                lane.pins.add(pin);
            }
            // E.g. a value of 103 gives 20 units (100) plus a rest of 3 on the last pin, so the
            // pins sum to 103. A value below 5 yields no units, so a zero pin is created to carry
            // the rest. A value of 0 leaves the lane with no pins.
            long rest = lane.value % 5;
            if (rest > 0) {
                if (lane.pins.isEmpty()) {
                    lane.pins.add(new Pin());
                }
                lane.pins.get(lane.pins.size() - 1).value += rest;
            }

            float y = -100;
            // Splits the lane length (backgroundHeight - 700) into pins+1 equal gaps. Jitter of up
            // to a third of a gap either way keeps pins in downward order while the increment is
            // positive.
            float increment = (backgroundHeight - 700) / (lane.pins.size() + 1);

            for (final Pin pin : lane.pins) {
                y += increment;

                // Random jitter around the evenly spaced slot
                double offset = -increment / 3 + Math.random() * increment * 2 / 3;

                Wardrobe animation = new Wardrobe();
                // y grows downward along the lane; the screen y is -300 minus it.
                animation.setPosition(i * 90 - 90, -300 - (float) (y + offset));

                try {
                    animation.playAnimation(config.getPinConfig().getIdleAnimation(), true);
                } catch (AnimationException e) {
                    delegate.addAnimationError(e);
                }

                pin.animation = animation;

                addActor(animation);

                // Each label builds its own BitmapFont from fonts/<prizeFont>.fnt and the matching
                // texture. It is shrunk to 1/24 scale, hidden until its reveal, and placed over
                // the pin 20 units up.
                Label label = new Label("", new Label.LabelStyle(
                        new BitmapFont(new BitmapFont.BitmapFontData(
                                Gdx.files.internal(String.format(Locale.US, "fonts/%s.fnt",
                                        config.getPinConfig().getPrizeFont())), false),
                                game.getTexture(String.format(Locale.US, "fonts/%s", config.getPinConfig().getPrizeFont())), false),
                        Color.WHITE));
                label.setText(String.valueOf(pin.value));
                label.setBounds(
                        animation.getX() - animation.getAnimationWidth() / 2,
                        animation.getY() - animation.getAnimationHeight() / 2 + 20,
                        animation.getAnimationWidth(), animation.getAnimationHeight());
                label.setAlignment(1); // center
                label.setFontScale(1 / 24f);
                label.setVisible(false);
                pin.label = label;

                addActor(label);
            }

            // Lane total label, built like the pin labels; its bounds are set only when the ball
            // reaches the lane end.
            Label label = new Label("", new Label.LabelStyle(
                    new BitmapFont(new BitmapFont.BitmapFontData(
                            Gdx.files.internal(String.format(Locale.US, "fonts/%s.fnt",
                                    config.getPinConfig().getPrizeFont())), false),
                            game.getTexture(String.format(Locale.US, "fonts/%s", config.getPinConfig().getPrizeFont())), false),
                    Color.WHITE));
            label.setText(String.valueOf(lane.value));
            label.setAlignment(1); // center
            label.setFontScale(1 / 24f);
            label.setVisible(false);
            lane.label = label;

            addActor(label);

            lanes.add(lane);

            // The touched check makes only the first click on any ball select a lane.
            ball.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if (!touched) {
                        select(lane);
                        touched = true;
                    }
                }
            });
        }

        // Every lane tied at the maximum wins; if all values are 0, every lane wins.
        for (Lane lane : lanes) {
            if (lane.value == maxScore) {
                lane.win = true;
            }
        }

        game.audio.startEventInstance(config.getAudio().getMusic());

        // Shows the animation errors gathered during construction.
        delegate.showAnimationErrors();
    }

    /**
     * Marks the picked lane and starts the swing. The roll starts from the character's impact
     * event, or immediately if an animation call failed.
     */
    private void select(Lane sel) {
        selected = sel;

        delegate.onBonusGameDirty();

        boolean error = false;

        game.audio.startEventOneShot(config.getAudio().getSelect());
        game.audio.startEventOneShot(config.getAudio().getSwing());


        // Both calls share one try, so if the ball's animation throws, the swing never starts;
        // either failure sets error.
        try {
            sel.ball.playAnimation(config.getBallConfig().getSelectedAnimation(), false);
            character.playAnimation(config.getCharacter().getSwingAnimation(), false);
        } catch (AnimationException e) {
            delegate.addAnimationError(e);
            error = true;
        }

        Animation.KollageListener listener = new Animation.KollageListener() {
            @Override
            public void animationComplete() {

            }

            @Override
            public void animationEvent(String key, String[] values) {
                // The impact flag keeps repeated impact events, or the direct call below, from
                // restarting the roll.
                if ("impact".equals(key) && !impact) {
                    impact = true;

                    for (Lane lane : lanes) {
                        try {
                            lane.ball.playAnimation(config.getBallConfig().getHitAnimation(), false);
                        } catch (AnimationException e) {
                            delegate.addAnimationError(e);
                        }

                        // One-shot listener: when the hit animation completes, the ball switches
                        // to its looping roll and the listener removes itself so later completions
                        // don't re-trigger it.
                        lane.ball.addListener(new Animation.KollageListener() {
                            @Override
                            public void animationComplete() {
                                try {
                                    lane.ball.playAnimation(config.getBallConfig().getRollAnimation(), true);
                                } catch (AnimationException e) {
                                    delegate.addAnimationError(e);
                                }

                                lane.ball.removeListener(this);
                            }

                            @Override
                            public void animationEvent(String key, String[] values) {

                            }
                        });
                    }

                    startRoll();
                }
            }
        };

        character.addListener(listener);

        // Enlarges the chosen lane's labels by 1.5, so their ×10 reveal tweens end larger as well.
        sel.label.setFontScale(sel.label.getFontScaleX() * 1.5f);

        for (Pin pin : sel.pins) {
            pin.label.setFontScale(pin.label.getFontScaleX() * 1.5f);
        }

        for (Lane lane : lanes) {
            if (sel == lane) {
                continue;
            }

            // Zeroing the other lanes' pins means their reveals add nothing to the score, so the
            // final score equals the chosen lane's value. Their labels keep the original amounts
            // but are grayed.
            for (Pin pin : lane.pins) {
                pin.value = 0;
                pin.label.setColor(.8f, .8f, .8f, 1);
            }
        }

        // Without the swing animation no impact event arrives, so start the roll directly
        if (error) {
            listener.animationEvent("impact", null);
        }
    }

    /**
     * Builds and starts the single timeline that plays every lane's roll and the group's move,
     * ending in endGame.
     */
    private void startRoll() {
        game.audio.triggerCue(config.getAudio().getMusic(), 0);

        Timeline superTimeline = Timeline.createParallel();

        for (final Lane lane: lanes) {
            Timeline timeline = Timeline.createSequence();
            float lastY = lane.ball.getY();

            Timeline row = Timeline.createParallel();

            // Each pass pushes the row holding the previous pin's reveal plus the roll to this
            // pin, then starts a new row with this pin's reveal. For pins A and B the sequence is
            // [roll A], [reveal A, roll B], [reveal B, final roll].
            for (Pin pin : lane.pins) {
                row.push(rollTo(lane.ball, pin, lastY));
                timeline.push(row);
                lastY = pin.animation.getY();
                row = Timeline.createParallel();
                row = row.push(reveal(pin));
            }

            // Set once per lane to the same value: 0 when the chosen lane wins, 1 otherwise.
            game.audio.setParameter(config.getAudio().getMusic(),
                    config.getAudio().getWinLoseParameter(), selected.win ? 0 : 1);

            // Final roll to the lane end at y = -(backgroundHeight - viewportHeight/2 - 200). Its
            // duration is distance / 0.15, the same speed as rollTo, e.g. 600 units take 4000.
            Tween tween = Tween.to(lane.ball, 1,
                    (lastY + (backgroundHeight - game.getViewportHeight() / 2 - 200)) / 0.15f).
                    target(lane.ball.getX(), -(backgroundHeight - game.getViewportHeight() / 2 - 200)).
                    ease(Linear.INOUT);

            // Runs on completion, when the ball reaches the lane end: it plays the finish
            // animation and shows the lane total 60 above the ball.
            tween.setCallback(new TweenCallback() {
                @Override
                public void onEvent(int type, BaseTween<?> source) {
                    game.audio.triggerCue(config.getAudio().getMusic(), 0);

                    try {
                        lane.ball.playAnimation(config.getBallConfig().getFinishAnimation(), false);
                    } catch (AnimationException e) {
                        delegate.addAnimationError(e);
                    }

                    lane.label.setBounds(
                            lane.ball.getX() - lane.ball.getAnimationWidth() / 2,
                            lane.ball.getY() - lane.ball.getAnimationHeight() / 2 + 60,
                            lane.ball.getAnimationWidth(), lane.ball.getAnimationHeight());
                    lane.label.setVisible(true);
                }
            });

            row.push(tween);
            timeline.push(row);

            // Pops the lane total to ten times its scale, then the pause holds the result before
            // the lane's sequence ends.
            timeline.push(Tween.to(lane.label, 4, 250f).
                    target(lane.label.getFontScaleX() * 10, lane.label.getFontScaleY() * 10));

            timeline.pushPause(3750f);

            superTimeline.push(timeline);
        }

        // Runs in parallel with the lanes, so superTimeline completes once both this 7000-long
        // move and the longest lane sequence are done.
        superTimeline.push(Tween.to(this, 1, 7000f).
                target(getX(), backgroundHeight - game.getViewportHeight()).
                ease(Linear.INOUT));

        superTimeline.setCallback(new TweenCallback() {
            @Override
            public void onEvent(int type, BaseTween<?> source) {
                endGame();
            }
        });

        // The game's tween manager drives the timeline from here on.
        game.tweenManager.add(superTimeline);
    }

    /**
     * Duration is the drop divided by 0.15, e.g. from -150 to a pin at -750 is 600 / 0.15 = 4000.
     * Pins lie below the previous point, so it is positive.
     */
    private Tween rollTo(Actor ball, Pin pin, float lastY) {
        Tween tween = Tween.to(ball, 1, (lastY - pin.animation.getY()) / 0.15f).
                ease(Linear.INOUT);
        tween.target(pin.animation.getX(), pin.animation.getY());

        return tween;
    }

    /**
     * Pops the pin's label to ten times its scale and, at the start of the tween, counts the pin,
     * adds its value and plays its hit animation.
     */
    private Tween reveal(final Pin pin) {
        Tween tween = Tween.to(pin.label, 4, 250f).
                target(pin.label.getFontScaleX() * 10, pin.label.getFontScaleY() * 10);
        // Trigger 1 is the tween engine's BEGIN flag, so the callback fires when the reveal
        // starts, right after the ball reaches the pin.
        tween.setCallbackTriggers(1);
        tween.setCallback(new TweenCallback() {
            @Override
            public void onEvent(int type, BaseTween<?> source) {
                if (type == 1) {
                    count++;

                    score += pin.value;

                    delegate.onBonusGameUpdate(score, 1, "1/1");

                    // The first reveal starts the ramp instance; later reveals set its ramp
                    // parameter to count and cue it.
                    if (count == 1) {
                        game.audio.startEventInstance(config.getAudio().getRevealRamp());
                    } else {
                        game.audio.setParameter(config.getAudio().getRevealRamp(),
                                config.getAudio().getRampParameter(), count);
                        game.audio.triggerCue(config.getAudio().getRevealRamp(), 0);
                    }

                    pin.label.setVisible(true);

                    try {
                        pin.animation.playAnimation(config.getPinConfig().getHitAnimation(), false);

                        // Returns the pin to its idle loop after the hit, and plays the first
                        // value of any playSound event as a one-shot sound.
                        pin.animation.addListener(new Animation.KollageListener() {
                            @Override
                            public void animationComplete() {
                                try {
                                    pin.animation.playAnimation(config.getPinConfig().getIdleAnimation(), true);
                                } catch (AnimationException e) {
                                    delegate.addAnimationError(e);
                                }
                            }

                            @Override
                            public void animationEvent(String key, String[] values) {
                                if ("playSound".equals(key)) {
                                    game.audio.startEventOneShot(values[0]);
                                }
                            }
                        });
                    } catch (AnimationException e) {
                        delegate.addAnimationError(e);
                    }
                }
            }
        });

        return tween;
    }

    /**
     * Called from superTimeline's completion; builds the result for the chosen lane and hands it
     * to the delegate.
     */
    private void endGame() {
        BonusGameResult result = new BonusGameResult();

        result.bonusGameId = data.getId();
        // The 1-based lane index, the same key used to read its choice.
        result.choiceId = Collections.singletonList(selected.index);
        // Applies data's multiplier to the total, e.g. a score of 103 with multiplier 2 gives 206.
        result.totalWinAmount = score * data.getMultiplier();
        result.score = score;
        result.multiplier = 1;
        result.modalStartBodyText = config.getModal().getEndBodyText();

        delegate.onEndBonusGame(result);

        // Shows the animation errors gathered since the constructor showed its own.
        delegate.showAnimationErrors();
    }
}
