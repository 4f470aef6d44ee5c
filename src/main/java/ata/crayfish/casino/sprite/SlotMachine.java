/*
 * Builds and drives a five-reel slot machine scene as a scene2d Group whose pieces are centred on
 * the group's origin: backdrop, frame, reels, win-line sprites, counters and a help button. Spins
 * start with startReels, and setSpinResult hands each reel its symbols. Stopping reel 0 cascades
 * to its neighbours through listeners wired in the constructor, and outside listeners hear onStop
 * once no reel is spinning. After a stop, animateWin, displayWinLines and the free-spin, jackpot
 * and Pandora methods queue runnables with Gdx.app.postRunnable. Those runnables build tweens on
 * game.tweenManager, so the visuals change on later frames rather than during the call.
 */
package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.casino.Pair;
import ata.crayfish.casino.interfaces.slots.SlotMachineConfig;
import ata.crayfish.casino.interfaces.slots.WinLine;
import ata.crayfish.casino.slots.SlotsGame;
import ata.crayfish.sprite.DistanceFieldLabel;
import ata.crayfish.sprite.SpriteActor;
import ata.kollage.Animation;
import ata.kollage.AnimationException;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SlotMachine extends Group {
    /**
     * Tween durations for win-line and cell flashes and for starburst pulses, in whatever time
     * unit game.tweenManager is updated with.
     */
    private final float WIN_LINE_FADE_DURATION = 300,
            STARBURST_FADE_DURATION = 500;

    /**
     * One Reel per column, index 0 leftmost. The spin listeners and result arrays address reels by
     * this index.
     */
    public ArrayList<Reel> reels = new ArrayList<Reel>();
    /**
     * One sprite per supported pay line, indexed by line id. The id also selects the pay line's
     * row in LINE_COLOR_RGB and its branch in findYPos.
     */
    public ArrayList<SpriteActor> lines = new ArrayList<SpriteActor>();

    /**
     * Wild-tile sprites added by animatePandoraWildTiles. They stay children of the group until
     * clearPandoraAnimations removes them.
     */
    private ArrayList<Actor> pandoraWildTileSprites =
            new ArrayList<Actor>();

    private int numReels = 5;
    private boolean starburstRunning = false;
    /**
     * Pay-line ids whose sprite findYPos raises half a tile above centre. BELOW_CENTER_LINES
     * lowers its ids half a tile instead.
     */
    private final int[] ABOVE_CENTER_LINES = {5, 11, 13, 15, 25, 27, 41,
            47};
    private final int[]
            BELOW_CENTER_LINES = {6, 12, 14, 16, 26, 40, 44, 49};

    /**
     * RGB rows, 0 to 255, indexed by pay-line id. The 50 rows match the bound checked in
     * animateWin's frame drawing, which divides each channel by 255.
     */
    private final int[][] LINE_COLOR_RGB = {{67, 245, 72},
            {67, 207, 66},
            {67, 207, 66},
            {198, 177, 103},
            {198, 177, 103},
            {132, 53, 233},
            {132, 53, 233},
            {68, 222, 215},
            {68, 222, 215},
            {249, 107, 42},
            {249, 107, 42},
            {8, 134, 142},
            {8, 134, 142},
            {20, 186, 100},
            {20, 186, 100},
            {62, 196, 155},
            {62, 196, 155},
            {140, 59, 216},
            {140, 59, 216},
            {203, 152, 120},
            {203, 152, 120},
            {98, 228, 160},
            {98, 228, 160},
            {235, 42, 118},
            {235, 42, 118},
            {149, 176, 70},
            {149, 176, 70},
            {234, 71, 63},
            {234, 71, 63},
            {234, 71, 63},
            {204, 55, 209},
            {204, 55, 209},
            {73, 236, 127},
            {7, 114, 228},
            {222, 14, 89},
            {89, 219, 193},
            {89, 219, 193},
            {209, 144, 133},
            {211, 68, 40},
            {211, 68, 40},
            {104, 142, 241},
            {134, 218, 76},
            {4, 171, 143},
            {4, 171, 143},
            {222, 120, 49},
            {248, 54, 134},
            {129, 48, 228},
            {201, 182, 72},
            {235, 38, 117},
            {129, 250, 188}};

    /**
     * Taken from config.getMaxLinesSupported() in the constructor. displayWinLines loops to this
     * count, so it expects one line sprite per id.
     */
    private int numLines;

    /**
     * Outside listeners. They are told of a stop only once isSpinning reports every reel idle,
     * never for a single reel.
     */
    private ArrayList<Reel.SpinListener> listeners =
            new ArrayList<Reel.SpinListener>();
    /**
     * Outline actors made by animateWin. They are kept so flashWinningCells can toggle them and so
     * startReels can remove them before the next spin.
     */
    private final List<Actor> winningCellFrames = new ArrayList<>();
    private SlotMachineConfig config;
    private Actor frame;
    private Actor starburst;

    private DistanceFieldLabel freeSpinCounter,
            pandoraMultiplier;

    private CrayfishGame game;
    private Actor helpButton,
            helpButtonPressed;

    /**
     * The order of addActor calls is the draw order. Reels and lines sit above bg, starburst and
     * glare. The community bonus background and frame are added after the reels and labels so they
     * draw over them, and the help sprites come last.
     */
    public SlotMachine(final CrayfishGame game,
            final SlotMachineConfig config,
            ClickListener listener)
    {
        this.game = game;
        this.config = config;

        // A black colour sprite 1.2 times the viewport in each direction, centred, so the backdrop
        // covers the whole view around the machine.
        Actor bars = new SpriteActor(game.getColorSprite((int) (game.getViewportWidth() * 1.2f),
                (int)(game.getViewportHeight() * 1.2f), 0, 0, 0, 1));
        bars.setPosition(-bars.getWidth() / 2, -bars.getHeight() / 2);
        addActor(bars);

        frame = new SpriteActor(game.getTexture("frame"));
        // Centred, then dropped 25 units. The scale set next works around the centre origin and
        // stretches the frame to 1.1 times the viewport width.
        frame.setPosition(
                -frame.getWidth() / 2,
                -frame.getHeight() / 2 - 25);
        frame.setOrigin(frame.getWidth() / 2, frame.getHeight() / 2);
        frame.setScale(game.getViewportWidth() / frame.getWidth() * 1.1f);

        Actor bg = new SpriteActor(game.getTexture("bg"));
        bg.setPosition(-bg.getWidth() / 2, -bg.getHeight() / 2 + 17);
        bg.setOrigin(bg.getWidth() / 2, bg.getHeight() / 2);
        bg.setScale(game.getViewportWidth() / bg.getWidth());
        bg.setScaleY(1.1f);
        addActor(bg);

        // The community bonus strip starts 5 units below the frame's unscaled top and reaches
        // (viewportHeight + 50) / 2. For example, with viewport height 1000 and frame height 600,
        // the frame's y is -325, the strip starts at 270, and it must be 255 tall.
        float communityBonusBgY = frame.getY() +
                frame.getHeight() - 5;
        float communityBonusBgHeight = (game.getViewportHeight()+50f) / 2 -
                communityBonusBgY;
        Actor communityBonusBg = new SpriteActor(
                game.getTexture("community_bonus/community_bonus_bg"));
        // A single scale factor sized from the height. It is applied from a bottom-left origin, so
        // the x position uses the scaled width to keep the strip centred.
        communityBonusBg.setScale(communityBonusBgHeight /
                communityBonusBg.getHeight());
        communityBonusBg.setOrigin(0,0);
        communityBonusBg.setPosition(
                -(communityBonusBg.getWidth() * communityBonusBg.getScaleX()) / 2,
                communityBonusBgY);

        starburst = new SpriteActor(
                game.getTexture("free_spins/starburst"));
        starburst.setPosition(
                -starburst.getWidth() / 2,
                -starburst.getHeight() / 2);
        starburst.setVisible(false);
        addActor(starburst);

        Actor glare = new SpriteActor(
                game.getTexture("screen_glare"));
        glare.setPosition(
                -glare.getWidth() / 2,
                -glare.getHeight() / 2);
        glare.setOrigin(glare.getWidth() / 2,
                glare.getHeight() / 2);
        // The glare is scaled 1.1 times beyond the frame's own scale.
        glare.setScale(frame.getScaleX() * 1.1f);
        addActor(glare);

        // Add the reels
        for (int i = 0; i < numReels; i++)
        {
            Reel reel = new Reel(game, config);
            // The spacer is the gap that spreads numReels reels across the viewport width. For
            // example, with width 1000 and reel width 160, the spacer is (1000 - 800) / 4 = 50.
            // With 5 reels the offsets (i - 2) * 210 give x values of -420, -210, 0, 210 and 420.
            float spacer = (game.getViewportWidth() - reel.getWidth() *
                    numReels)
                / (numReels - 1);
            // With an even count no reel sits on the centre, so every position shifts by half a
            // reel width.
            if (numReels % 2 == 0) {
                reel.setPosition(
                        (reel.getWidth() + spacer) *
                                (i - (float) Math.floor(numReels / 2)) +
                                reel.getWidth() / 2,
                        5);
            } else {
                reel.setPosition(
                        (reel.getWidth() + spacer) *
                                (i - (float) Math.floor(numReels / 2)),
                        5);
            }
            reels.add(reel);
            addActor(reel);
        }

        // Stopping cascades. Each reel, once stopped, stops any neighbour still spinning that
        // isn't already stopping. Stopping one reel therefore ends the whole row.
        for (int i = 0; i < numReels; i++) {
            final Reel reel = reels.get(i),
                prevReel = (i == 0) ? null : reels.get(i-1),
                    nextReel = (i == numReels - 1) ? null :
                            reels.get(i+1);
            reel.addSpinListener(new Reel.SpinListener() {
                @Override
                public void onStop() {
                    if (prevReel != null) {
                        if (prevReel.spinning && !prevReel.stopping) {
                            prevReel.stop(false);
                        }
                    }
                    if (nextReel != null) {
                        if (nextReel.spinning && !nextReel.stopping) {
                            nextReel.stop(false);
                        }
                    }
                    // Several reels report stops, so the outside listeners are only told when
                    // isSpinning finds none left spinning.
                    if (!isSpinning()) {
                        for (Reel.SpinListener listener : listeners) {
                            listener.onStop();
                        }
                    }
                }
            });
        }

        // Add the win lines
        numLines = config.getMaxLinesSupported();
        for (int i = 0; i < numLines; i++)
        {
            // Texture names run lines/line0 up to line(numLines - 1), so the config's line count
            // must match the available textures.
            SpriteActor line = new SpriteActor(game
                    .getTexture(String.format("lines/line%d", i)));
            line.setPosition(-line.getWidth() / 2,
                -line.getHeight() / 2);
            // The horizontal scale is taken around the centre, so each line stretches to the
            // viewport width and stays centred. Its y is set later from findYPos.
            line.setOriginX(line.getWidth() / 2);
            line.setScaleX(game.getViewportWidth() / line.getWidth());
            line.setVisible(false);
            lines.add(line);
            addActor(line);
        }

        // Both labels start empty and hidden. countFreeSpins and animatePandoraMultiplier show
        // them and tween them.
        freeSpinCounter = new DistanceFieldLabel(
                game,
                "Mission-Gothic-Bold",
                120,
                new Color(0xfefa8dff));
        freeSpinCounter.setPosition(0,0);
        freeSpinCounter.setAlignment(1);
        freeSpinCounter.setText("");
        freeSpinCounter.setVisible(false);
        addActor(freeSpinCounter);

        pandoraMultiplier = new DistanceFieldLabel(
                game,
                "Mission-Gothic-Bold",
                120,
                new Color(0x3fefffff));
        pandoraMultiplier.setPosition(0,0);
        pandoraMultiplier.setAlignment(1);
        pandoraMultiplier.setText("");
        pandoraMultiplier.setVisible(false);
        addActor(pandoraMultiplier);

        addActor(communityBonusBg);
        addActor(frame);

        // The help button sits below the background's unscaled lower-left corner. The gap grows
        // with screen density: 16 * 2 + 10 = 42 units at density 2.
        float helpDistance = 16 * Gdx.graphics.getDensity() + 10;
        helpButton = new SpriteActor(game.getTexture(
                "help_button"));
        helpButton.setPosition(bg.getX(),
                bg.getY() - helpDistance);
        helpButton.addListener(listener);
        // helpListener is a field initializer, so it has already been assigned by the time this
        // constructor body runs.
        helpButton.addListener(helpListener);
        addActor(helpButton);

        // The pressed image lies over the normal button and is only toggled visible. It never
        // replaces the button.
        helpButtonPressed = new SpriteActor(game.getTexture(
                "help_button_pressed"));
        helpButtonPressed.setPosition(helpButton.getX(),
                helpButton.getY());
        helpButtonPressed.setVisible(false);
        addActor(helpButtonPressed);
    }

    public void startReels(float duration)
    {
        // Ignored while any reel is spinning, so the old win frames are only cleared and a new
        // spin only starts from rest.
        if (!isSpinning())
        {
            for (Actor a : winningCellFrames)
            {
                removeActor(a);
            }
            winningCellFrames.clear();

            for (int i = 0; i < numReels; i++)
            {
                // Reel i gets arguments that grow with its index. Reel 0 gets (0, 160, 16) and
                // reel 4 gets (192, 384, 48), so each reel receives a different set while all
                // share the same duration.
                reels.get(i).spin(i * 48, i * 56 + 160, i * 8 + 16, duration);
            }
        }
    }

    /**
     * A non-immediate stop only calls reel 0, and the neighbour listeners stop the rest one after
     * another. An immediate stop calls every reel directly, then reel 0 once more.
     */
    public void stopReels(boolean immediate)
    {
        if (immediate) {
            for (Reel r : reels) {
                r.stop(immediate);
            }
        }
        reels.get(0).stop(immediate);
    }

    /**
     * Reports the frame's unscaled texture height, not the group's bounds. Layout code that uses
     * the machine's height gets that size.
     */
    @Override
    public float getHeight() {
        return frame.getHeight();
    }

    /**
     * Work is posted to the render thread. Each win line shows its line sprite, animates its tiles
     * and gets one outline actor over its cells. Then flashing starts and collected animation
     * errors are shown through the delegate.
     */
    public void animateWin(final List<? extends WinLine> winLines,
            final SlotsGame.SlotsGameDelegate delegate) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                for (final WinLine winLine : winLines) {
                    // A negative line id has no line sprite and no colour row, but its tiles are
                    // still animated and outlined.
                    if (winLine.getLineId() >= 0) {
                        lines.get(winLine.getLineId()).setY(
                                findYPos(winLine.getLineId()) + 10);
                        lines.get(winLine.getLineId()).setVisible(true);
                    }
                    final ArrayList<Rectangle> rects =
                            new ArrayList<Rectangle>();
                    // Each pair is (reel index, tile index). A failed tile animation is recorded
                    // on the delegate and the loop continues, so the rectangle is still added.
                    for (Pair<Integer, Integer> pair : winLine.getAnims()) {
                        final Reel r = reels.get(pair.first);
                        try
                        {
                            r.animateTile(pair.second);
                        }
                        catch (AnimationException e)
                        {
                            delegate.addAnimationError(e);
                        }
                        rects.add(reels.get(pair.first).getTileRectangle(pair.second));
                    }
                    Actor frame = new Actor()
                    {
                        // Each outline owns its own ShapeRenderer. Dropping the parent disposes
                        // it, which happens when startReels calls removeActor.
                        private ShapeRenderer renderer =
                                new ShapeRenderer();

                        @Override
                        protected void setParent(Group parent)
                        {
                            super.setParent(parent);
                            if (parent == null) {
                                renderer.dispose();
                            }
                        }

                        @Override
                        public void draw(Batch batch, float alpha)
                        {
                            // The shape renderer can't draw while the sprite batch is active. The
                            // batch is ended first and begun again afterwards, and it reuses the
                            // batch's matrices so the outlines line up with the sprites.
                            batch.end();
                            renderer.setProjectionMatrix(batch.getProjectionMatrix());
                            renderer.setTransformMatrix(batch.getTransformMatrix());
                            renderer.translate(getX(), getY(), 0);
                            renderer.begin(ShapeRenderer.ShapeType.Line);
                            // Out-of-range ids skip setColor, so the renderer keeps whatever
                            // colour it last had.
                            if (winLine.getLineId() >= 0 &&
                                    winLine.getLineId() < 50) {
                                renderer.setColor(
                                        (float) LINE_COLOR_RGB[
                                                winLine.getLineId()][0]/255,
                                        (float) LINE_COLOR_RGB[
                                                winLine.getLineId()][1]/255,
                                        (float) LINE_COLOR_RGB[
                                                winLine.getLineId()][2]/255,
                                        alpha);
                            }
                            Gdx.gl.glLineWidth(5);
                            for (Rectangle r : rects) {
                                // The rectangle's x and y are treated as its centre, so half the
                                // width and height are subtracted to get the corner.
                                renderer.rect(
                                        r.x - r.width/2,
                                        r.y - r.height/2,
                                        r.width,
                                        r.height);
                            }
                            renderer.end();
                            batch.begin();

                        }
                    };
                    frame.setPosition(0, 0);
                    frame.setSize(getWidth(), reels.get(0).getHeight());
                    // Frames start hidden and flashWinningCells toggles them. They stay children
                    // until the next startReels removes them.
                    frame.setVisible(false);
                    addActor(frame);
                    winningCellFrames.add(frame);
                }
                flashWinningCells();
                flashWinLines();
                delegate.showAnimationErrors();
            }
        });
    }

    /**
     * One sequential timeline. Each frame in turn shows, waits 300, hides, and repeats 3 more
     * times with 300 gaps, making 4 flashes before the next frame starts. The whole sequence then
     * plays 4 times.
     */
    private void flashWinningCells() {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    Timeline tl = Timeline.createSequence();
                    for (final Actor a : winningCellFrames) {
                        tl.push(Timeline.createSequence()
                                .push(Tween.call(new TweenCallback() {
                                    @Override
                                    public void onEvent(int i, BaseTween<?>
                                            baseTween) {
                                        a.setVisible(true);
                                    }
                                }))
                                .pushPause(WIN_LINE_FADE_DURATION)
                                .push(Tween.call(new TweenCallback() {
                                    @Override
                                    public void onEvent(int i, BaseTween<?>
                                            baseTween) {
                                        a.setVisible(false);
                                    }
                                }))
                                .repeat(3, WIN_LINE_FADE_DURATION));
                    }
                    tl.repeat(3, 0).start(game.tweenManager);
                } catch (Exception e) {}
            }
        });
    }

    private void flashWinLines() {
        // Only lines made visible by animateWin or displayWinLines are flashed.
        for (final SpriteActor line : lines) {
            if (line.isVisible()) {
                final Color c = line.getColor();
                // Alpha goes to zero first. The timeline then tweens type 4 to 1 and then to 0.7,
                // three passes in all, and its completion callback posts a final tween back to 1.
                line.setColor(c.r, c.g, c.b, 0f);
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        Timeline.createSequence()
                                .push(Tween.to(line, 4,
                                        WIN_LINE_FADE_DURATION).target(1))
                                .push(Tween.to(line, 4,
                                        WIN_LINE_FADE_DURATION).target(0.7f))
                                .repeat(2, 0)
                                .setCallback(new TweenCallback() {
                                    @Override
                                    public void onEvent(int i, BaseTween<?> baseTween) {
                                        Gdx.app.postRunnable(new Runnable() {
                                            @Override
                                            public void run() {
                                                Tween.to(line, 4,
                                                        WIN_LINE_FADE_DURATION)
                                                        .target(1)
                                                        .start(game.tweenManager);
                                            }
                                        });
                                    }
                                })
                                .setCallbackTriggers(TweenCallback.COMPLETE).start(game.tweenManager);
                    }
                });
            }
        }
    }

    public void stopSlotMachineAnimation()
    {
        for (Reel reel : reels)
        {
            reel.stopAnimations();
        }
    }

    /**
     * The first linesToDisplay sprites are shown at their findYPos height and the rest are hidden.
     * A count of 0 hides every line, and counts above numLines show them all.
     */
    public void displayWinLines(int linesToDisplay)
    {
        for (int i = 0; i < numLines; i++) {
            lines.get(i).setY(findYPos(i) + 10);
            lines.get(i).setVisible(i < linesToDisplay);
        }
    }

    /**
     * Hides every pay line and also stops the tile animations started by animateWin.
     */
    public void hideWinLines()
    {
        for (Actor actor : lines)
        {
            actor.setVisible(false);
        }
        for (Reel reel : reels)
        {
            reel.stopAnimations();
        }
    }

    /**
     * Shows the pressed image while the pointer is over the help button and hides it on exit.
     */
    private ClickListener helpListener = new ClickListener() {
        @Override
        public void enter(InputEvent event, float x, float y, int pointer,
                          Actor fromActor) {
            helpButtonPressed.setVisible(true);
        }

        @Override
        public void exit(InputEvent event, float x, float y, int pointer,
                         Actor fromActor) {
            helpButtonPressed.setVisible(false);
        }
    };

    /**
     * Shows the pressed image at once and hides it again after duration. The delay tween is only
     * created on the next posted runnable.
     */
    public void disableHelp(float duration) {
        helpButtonPressed.setVisible(true);
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int i, BaseTween<?> baseTween) {
                        helpButtonPressed.setVisible(false);
                    }
                })
                        .delay(duration)
                        .start(game.tweenManager);
            }
        });
    }

    public void setSpinResult(
            ArrayList<ArrayList<Integer>> result,
            boolean immediate,
            boolean disableSuspense)
    {
        // The scatter count adds up across reels, so each reel learns how many bonus-bearing reels
        // come up to and including itself. With bonus tiles on reels 0 and 2, the counts passed
        // are 1, 1, 2, 2, 2.
        int scatterCount = 0;
        for(int reelID = 0; reelID < numReels; reelID++)
        {
            if (result.get(reelID).indexOf(config.getBonusTile()) != -1) {
                scatterCount++;
            }
            // indexOf is run again to flag whether this particular reel holds a bonus tile. The
            // last reel is also flagged by its id.
            reels.get(reelID).setResult(result.get(reelID),
                    result.get(reelID).indexOf(config.getBonusTile()) != -1,
                    scatterCount,
                    reelID,
                    (reelID == numReels - 1),
                    immediate,
                    disableSuspense);
        }
    }

    public void setSpinResultImmediate(
            ArrayList<ArrayList<Integer>> result)
    {
        // The result lists are in reel order, and each is handed straight to its reel through
        // setResultImmediate.
        for (int i = 0; i < numReels; i++)
        {
            reels.get(i).setResultImmediate(result.get(i));
        }
    }

    /**
     * True if any reel's spinning flag is set. The loop visits every reel without an early exit,
     * and an empty reel list gives false.
     */
    public boolean isSpinning()
    {
        boolean spinning = false;
        for (Reel reel : reels)
        {
            if (spinning || reel.spinning)
            {
                spinning = true;
            }
        }
        return spinning;
    }

    public void addSpinListener(Reel.SpinListener listener) {
        listeners.add(listener);
    }

    /**
     * The fireworks sound starts at once, while the animation is built on the next posted
     * runnable. The listener counts completions from 3 down. On the third it stops and removes the
     * animation, stops the sound and calls onEndJackpotAnimation.
     */
    public void doJackpotAnimation(final SlotsGame.SlotsGameDelegate delegate) {
        game.audio.startEventInstance("Fireworks");
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    final Animation anim = new Animation(
                            "FIRE_WORKS", Collections.EMPTY_SET,
                            Collections.EMPTY_MAP);
                    anim.setPosition(0f, helpButton.getY());
                    anim.setScale(0.66f);
                    anim.addListener(new Animation
                            .KollageListener() {

                        int repeatCount = 3;

                        @Override
                        public void animationEvent(String s, String[] strings) {

                        }

                        @Override
                        public void animationComplete() {
                            repeatCount--;
                            if (repeatCount == 0) {
                                anim.stop();
                                anim.remove();
                                game.audio.stopEventInstance("Fireworks");
                                delegate.onEndJackpotAnimation();
                            }
                        }
                    });
                    anim.play(true, true);
                    addActor(anim);
                } catch (AnimationException e) {
                    delegate.addAnimationError(e);
                    delegate.showAnimationErrors();
                }
            }
        });
    }

    /**
     * Shared state ties the effects together. starburstRunning keeps the starburst pulse repeating
     * and the fireworks playing, while the help buttons stay hidden until stopFreeSpinAnimation.
     */
    public void startFreeSpinAnimation(final SlotsGame.SlotsGameDelegate
            delegate) {
        starburst.setVisible(true);
        starburstRunning = true;
        flashStarburst();
        helpButton.setVisible(false);
        helpButtonPressed.setVisible(false);
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    final Animation anim = new Animation(
                            "FIRE_WORKS", Collections.EMPTY_SET,
                            Collections.EMPTY_MAP);
                    anim.setPosition(0f, helpButton.getY());
                    anim.setScale(0.66f);
                    anim.addListener(new Animation
                            .KollageListener() {
                        @Override
                        public void animationEvent(String s, String[] strings) {

                        }

                        @Override
                        public void animationComplete() {
                            // The fireworks only end at a completion after stopFreeSpinAnimation
                            // has cleared starburstRunning, so they finish the cycle that is
                            // already playing.
                            if (!starburstRunning) {
                                anim.stop();
                                anim.remove();
                            }
                        }
                    });
                    anim.play(true, true);
                    addActor(anim);
                } catch (AnimationException e) {
                    delegate.addAnimationError(e);
                    delegate.showAnimationErrors();
                }
            }
        });
    }

    /**
     * Waits delay on the tween manager, then runs the immediate overload.
     */
    public void stopFreeSpinAnimation(final float delay) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int i, BaseTween<?> baseTween) {
                        stopFreeSpinAnimation();
                    }
                }).delay(delay).start(game.tweenManager);
            }
        });
    }

    /**
     * Clearing the flag ends the starburst loop at its next completion callback and the fireworks
     * at their next cycle end. The sprite and help buttons switch at once.
     */
    public void stopFreeSpinAnimation() {
        starburstRunning = false;
        starburst.setVisible(false);
        helpButton.setVisible(true);
        helpButtonPressed.setVisible(false);
    }

    /**
     * Shows the remaining count. The label fades in over 150, pops to 1.12 times its font scale,
     * dips to 0.9 and settles back, waits 750, fades out and then hides.
     */
    public void countFreeSpins(final int spinsRemaining) {
        freeSpinCounter.setText(String.valueOf(spinsRemaining));
        // The resting font scale is read before any tween runs, so every pop returns to it.
        final float endX = freeSpinCounter.getFontScaleX(),
                endY = freeSpinCounter.getFontScaleY();
        final Color c = freeSpinCounter.getColor();
        freeSpinCounter.setColor(c.r, c.g, c.b, 0f);
        freeSpinCounter.setVisible(true);
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Timeline.createSequence()
                        .push(Tween.to(freeSpinCounter, 5, 150).target(1))
                        .push(Tween.to(freeSpinCounter, 4, 50)
                                .target(endX * 1.12f, endY * 1.12f))
                        .push(Tween.to(freeSpinCounter, 4, 50)
                                .target(endX * 0.9f, endY * 0.9f))
                        .push(Tween.to(freeSpinCounter, 4, 50)
                                .target(endX, endY))
                        .pushPause(750)
                        .push(Tween.to(freeSpinCounter, 5, 150).target(0))
                        .push(Tween.call(new TweenCallback() {
                            @Override
                            public void onEvent(int i, BaseTween<?> baseTween) {
                                freeSpinCounter.setVisible(false);
                            }
                        }))
                        .start(game.tweenManager);
            }
        });
    }

    /**
     * The counter counts up from x1 to the multiplier, each step popping in, and then bounces 4
     * times on the final value. The text starts as a bare 1 until the first step's callback sets
     * x1.
     */
    public void animatePandoraMultiplier(final Integer multiplier) {
        pandoraMultiplier.setText(String.valueOf(1));
        pandoraMultiplier.setVisible(true);
        final float endX = pandoraMultiplier.getFontScaleX(),
                endY = pandoraMultiplier.getFontScaleY();
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Timeline tl = Timeline.createSequence();
                // Step durations are divided by (11 - i), so early steps are fast and later ones
                // slow down. Step 1 fades over 150 / 10 = 15, and step 5 over 150 / 6 = 25.
                for (int i = 1; i <= multiplier; i++)
                {
                    final int count = i;
                    tl.push(Timeline.createSequence()
                            .push(Tween.call(new TweenCallback() {
                                @Override
                                public void onEvent(int i, BaseTween<?> baseTween) {
                                    pandoraMultiplier.setText("x" + String.valueOf(count));
                                }
                            }))
                            .push(Tween.to(pandoraMultiplier, 5, 150f / (11-i)).target(1))
                            .push(Tween.to(pandoraMultiplier, 4, 50f / (11-i))
                                    .target(endX * 1.25f, endY * 1.25f))
                            .push(Tween.to(pandoraMultiplier, 4, 50f / (11-i))
                                    .target(endX * 0.8f, endY * 0.8f))
                            .push(Tween.to(pandoraMultiplier, 4, 50f / (11-i))
                                    .target(endX, endY))
                            .pushPause(150));
                }
                tl.push(Timeline.createSequence()
                        .push(Tween.to(pandoraMultiplier, 4, 50)
                                .target(endX * 1.25f, endY * 1.25f))
                        .push(Tween.to(pandoraMultiplier, 4, 50)
                                .target(endX * 0.8f, endY * 0.8f))
                        .push(Tween.to(pandoraMultiplier, 4, 50)
                                .target(endX, endY))
                        .repeat(3, 150));
                tl.start(game.tweenManager);
            }
        });
    }

    /**
     * Every cell whose result value is -1 gets a wild-tile sprite. It grows from scale 0 at a
     * shared start point, plays a sound and flies to its cell. The cells animate one after
     * another, reel by reel and top row first.
     */
    public void animatePandoraWildTiles(
            final ArrayList<ArrayList<Integer>> result) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Timeline tl = Timeline.createSequence();
                for (int reelNum = 0; reelNum < result.size(); reelNum++)
                {
                    for (int row = 0; row < result.get(reelNum).size(); row++) {
                        if (result.get(reelNum).get(row) == -1) {
                            final Actor wildSprite = new SpriteActor(game
                                    .getTexture("diamond_mode/diamond_wild_tile"));
                            Reel r = reels.get(reelNum);
                            // The target y is half a tile above the reel's centre, down one tile
                            // per row, plus a tenth of a tile. With tile height 100, rows 0, 1 and
                            // 2 land at 60, -40 and -140.
                            float targetY = r.getTileHeight() / 2f -
                                    r.getTileHeight() * row +
                                    r.getTileHeight() / 10;
                            // With 5 reels, each sprite lands half a reel width left of its reel's
                            // X, so reel 2 lands at -0.5 reel widths.
                            float spacer = (game.getViewportWidth() - r.getWidth() *
                                    numReels)
                                / (numReels - 1);
                            float targetX =
                                    (r.getWidth() + spacer) * (reelNum - (float) Math.floor(
                                            numReels / 2)) -
                                    (r.getWidth() / 2) * (numReels % 2);
                            // The sprite is added after the reels, so it draws above them.
                            wildSprite.setZIndex(500 - (row + reelNum));
                            addActor(wildSprite);
                            wildSprite.setScale(0f, 0f);
                            // Every sprite starts at the same point, half a reel width left of
                            // centre with 5 reels and half a tile down, and then moves to its own
                            // target.
                            wildSprite.setPosition(-r.getWidth() +
                                            (r.getWidth() / 2) * (numReels % 2),
                                    -r.getTileHeight() / 2);
                            pandoraWildTileSprites.add(wildSprite);
                            wildSprite.setVisible(true);
                            // Each cell's sequence waits 50 * (row + 1) before it starts, so lower
                            // rows pause longer between sprites.
                            tl.push(Timeline.createSequence()
                                    .push(Tween.to(wildSprite, 2, 100)
                                            .target(1.25f, 1.25f))
                                    .push(Tween.to(wildSprite, 2, 50)
                                            .target(1, 1))
                                    .push(Tween.call(new TweenCallback() {
                                        @Override
                                        public void onEvent(int i, BaseTween<?>
                                                baseTween) {
                                            game.audio.startEventOneShot("FacefarmNotify");
                                        }
                                    }))
                                    .push(Tween.to(wildSprite, 1, 250)
                                            .target(targetX, targetY))
                                    .delay(50 * (row + 1)));
                        }
                    }
                }
                tl.start(game.tweenManager);
            }
        });
    }

    /**
     * Undoes animatePandoraWildTiles and animatePandoraMultiplier. The list is cleared so a later
     * call starts empty.
     */
    public void clearPandoraAnimations() {
        for (Actor a : pandoraWildTileSprites) {
            a.setVisible(false);
            removeActor(a);
        }
        pandoraWildTileSprites.clear();
        pandoraMultiplier.setVisible(false);
    }

    private float findYPos(int lineId)
    {
        float yPos;
        if (lineId == 1)
        {
            yPos = -(lines.get(lineId).getHeight() / 2) +
                    reels.get(0).getTileHeight();
        }
        else if (lineId == 2)
        {
            yPos = -(lines.get(lineId).getHeight() / 2) -
                    reels.get(0).getTileHeight();
        }
        else if (isAboveCenter(lineId))
        {
            yPos = -(lines.get(lineId).getHeight() / 2) +
                    reels.get(0).getTileHeight() / 2;
        }
        else if (isBelowCenter(lineId))
        {
            yPos = -(lines.get(lineId).getHeight() / 2) -
                    reels.get(0).getTileHeight() / 2;
        }
        else
        {
            yPos = -(lines.get(lineId).getHeight() / 2);
        }
        return yPos;
    }

    /**
     * Completion callback for each starburst pulse. It starts another pulse for as long as
     * starburstRunning stays set.
     */
    private TweenCallback finishedStarburst = new TweenCallback() {
        @Override
        public void onEvent(int i, BaseTween<?> baseTween) {
            if (starburstRunning) {
                flashStarburst();
            }
        }
    };

    /**
     * One pulse takes the starburst from 1 to 0.5 and back, 4 times over. The pulse is built on a
     * posted runnable so the tween is made on the render thread.
     */
    private void flashStarburst() {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Timeline.createSequence()
                        .push(Tween.to(starburst, 4,
                                STARBURST_FADE_DURATION).target(0.5f))
                        .push(Tween.to(starburst, 4,
                                STARBURST_FADE_DURATION).target(1f))
                        .repeat(3, 0)
                        .setCallback(finishedStarburst)
                        .setCallbackTriggers(TweenCallback.COMPLETE)
                        .start(game.tweenManager);
            }
        });
    }

    /**
     * A linear scan of the fixed id list. The loop doesn't stop at a match, but the result is true
     * if any entry equals i.
     */
    private boolean isAboveCenter(int i)
    {
        boolean aboveCenter = false;
        for (int pay : ABOVE_CENTER_LINES)
        {
            aboveCenter = aboveCenter || (pay == i);
        }
        return aboveCenter;
    }

    /**
     * Same scan as isAboveCenter, over BELOW_CENTER_LINES.
     */
    private boolean isBelowCenter(int i)
    {
        boolean belowCenter = false;
        for (int pay : BELOW_CENTER_LINES)
        {
            belowCenter = belowCenter || (pay == i);
        }
        return belowCenter;
    }

}
