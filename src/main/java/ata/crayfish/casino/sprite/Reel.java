package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.casino.interfaces.slots.SlotMachineConfig;
import ata.kollage.Animation;
import ata.kollage.AnimationException;

import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Group;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * One reel of a slot machine. It shows VISIBLE_ROWS tiles centred on its origin: row 0 is the top
 * row at y = tile height, row 1 the middle row at y = 0. While spinning the strip scrolls down;
 * a stop scrolls in some extra tiles and then the result column and comes to rest on it.
 */
public class Reel extends Group {
    private static final int VISIBLE_ROWS = 3;
    /** Random tiles scrolled in before the result when the reel lands. */
    private static final int LANDING_TILES = 2;
    /** Extra spin time given to a reel when two bonus tiles have already landed. */
    private static final float SUSPENSE_MS = 1500f;

    public boolean spinning = false;
    public boolean stopping = false;

    private final CrayfishGame game;
    private final SlotMachineConfig config;
    private final Random random = new Random();
    private final float tileWidth;
    private final float tileHeight;

    /** symbols[0] is the hidden tile above row 0, symbols[i + 1] is row i. */
    private final int[] symbols = new int[VISIBLE_ROWS + 1];
    private final Tile[] tiles = new Tile[VISIBLE_ROWS + 1];
    private final LinkedList<Integer> queue = new LinkedList<Integer>();
    private final List<SpinListener> listeners = new ArrayList<SpinListener>();
    private final List<Animation> tileAnimations = new ArrayList<Animation>();

    private float offset = 0;
    private float waitMs = 0;
    private float minSpinMs = 0;
    private float spinMs = 0;
    private float stopDelayMs = 0;
    private float tilesPerSecond = 16f;
    private int shiftsRemaining = -1;

    private ArrayList<Integer> result;
    private int reelIndex = 0;
    private boolean suspense = false;

    public Reel(CrayfishGame game, SlotMachineConfig config) {
        this.game = game;
        this.config = config;

        Sprite first = getTileSprite(1);
        // Five reels and their gaps must fit the viewport width.
        float maxWidth = game.getViewportWidth() / 5.5f;
        float scale = first.getWidth() > maxWidth ? maxWidth / first.getWidth() : 1f;
        tileWidth = first.getWidth() * scale;
        tileHeight = first.getHeight() * scale;

        for (int i = 0; i < tiles.length; i++) {
            symbols[i] = randomSymbol();
            tiles[i] = new Tile(game, symbols[i]);
            addActor(tiles[i]);
        }
        updateTiles(true);
    }

    @Override
    public float getWidth() {
        return tileWidth;
    }

    @Override
    public float getHeight() {
        return tileHeight * VISIBLE_ROWS;
    }

    public float getTileHeight() {
        return tileHeight;
    }

    /**
     * The tile's texture is "tiles/tile<symbol>" in the machine's atlas.
     */
    private Sprite getTileSprite(int symbol) {
        return game.getTexture("tiles/tile" + symbol);
    }

    private int randomSymbol() {
        int count = Math.max(1, config.getNumberOfTiles());
        return random.nextInt(count) + 1;
    }

    private void updateTiles(boolean resprite) {
        for (int i = 0; i < tiles.length; i++) {
            if (resprite || tiles[i].id != symbols[i]) {
                tiles[i].id = symbols[i];
                tiles[i].setSprite(getTileSprite(symbols[i]));
                tiles[i].setScale(tileWidth / tiles[i].getWidth());
            }
            tiles[i].setPosition(0, (VISIBLE_ROWS - 1 - i) * tileHeight - offset);
        }
        // The hidden tile only shows while it scrolls in.
        tiles[0].setVisible(spinning);
    }

    /**
     * Starts the reel after startDelay + extraDelay ms, scrolling speed tiles per second. It spins
     * at least minSpin ms before a stop lets it land.
     */
    public void spin(float startDelay, float minSpin, float speed, float extraDelay) {
        stopAnimations();
        result = null;
        queue.clear();
        shiftsRemaining = -1;
        suspense = false;
        waitMs = startDelay + extraDelay;
        minSpinMs = minSpin;
        spinMs = 0;
        tilesPerSecond = speed;
        stopping = false;
        spinning = true;
    }

    public void setResult(ArrayList<Integer> column, boolean hasBonusTile, int scatterCount, int reelIndex,
                          boolean isLastReel, boolean immediate, boolean disableSuspense) {
        this.result = new ArrayList<Integer>(column);
        this.reelIndex = reelIndex;
        // Two bonus tiles on the reels before this one keep it spinning a little longer.
        int previousScatters = scatterCount - (hasBonusTile ? 1 : 0);
        suspense = !immediate && !disableSuspense && previousScatters >= 2;
        if (immediate) {
            stop(true);
        }
    }

    public void setResultImmediate(ArrayList<Integer> column) {
        result = new ArrayList<Integer>(column);
        land();
    }

    /**
     * An immediate stop shows the result at once; otherwise the reel lands once its minimum spin
     * time has passed. Without a result it lands on the tiles it shows.
     */
    public void stop(boolean immediate) {
        if (!spinning) {
            return;
        }
        stopping = true;
        // The suspense time counts from the stop, since neighbouring reels stop one by one.
        stopDelayMs = suspense ? SUSPENSE_MS : 0;
        if (immediate) {
            land();
        } else if (suspense) {
            game.audio.startEventInstance(config.getAudio().getBonusTileRamp());
        }
    }

    private void land() {
        if (result != null) {
            for (int row = 0; row < VISIBLE_ROWS && row < result.size(); row++) {
                symbols[row + 1] = result.get(row);
            }
        }
        symbols[0] = randomSymbol();
        offset = 0;
        queue.clear();
        shiftsRemaining = -1;
        boolean wasSpinning = spinning;
        spinning = false;
        stopping = false;
        updateTiles(false);
        if (wasSpinning) {
            if (suspense) {
                game.audio.stopEventInstance(config.getAudio().getBonusTileRamp());
                suspense = false;
            }
            game.audio.startEventOneShot(config.getAudio().getSpinLock(reelIndex));
            for (SpinListener listener : new ArrayList<SpinListener>(listeners)) {
                listener.onStop();
            }
        }
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        if (!spinning) {
            return;
        }
        float ms = delta * 1000f;
        if (waitMs > 0) {
            waitMs -= ms;
            return;
        }
        spinMs += ms;
        if (stopping) {
            stopDelayMs -= ms;
        }
        if (stopping && shiftsRemaining < 0 && spinMs >= minSpinMs && stopDelayMs <= 0) {
            // Landing: a few random tiles, then the result from the bottom row up.
            for (int i = 0; i < LANDING_TILES; i++) {
                queue.add(randomSymbol());
            }
            if (result != null) {
                for (int row = Math.min(VISIBLE_ROWS, result.size()) - 1; row >= 0; row--) {
                    queue.add(result.get(row));
                }
            }
            shiftsRemaining = queue.size() + 1;
        }
        offset += tilesPerSecond * tileHeight * delta;
        while (offset >= tileHeight) {
            offset -= tileHeight;
            for (int i = symbols.length - 1; i > 0; i--) {
                symbols[i] = symbols[i - 1];
            }
            symbols[0] = queue.isEmpty() ? randomSymbol() : queue.poll();
            if (shiftsRemaining > 0 && --shiftsRemaining == 0) {
                result = null;
                land();
                return;
            }
        }
        updateTiles(false);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // Only the visible rows are drawn; the tile scrolling in is clipped off above them.
        batch.flush();
        if (clipBegin(getX() - tileWidth / 2, getY() - getHeight() / 2, tileWidth, getHeight())) {
            super.draw(batch, parentAlpha);
            batch.flush();
            clipEnd();
        }
    }

    public void addSpinListener(SpinListener listener) {
        listeners.add(listener);
    }

    /**
     * Plays the symbol's animation from the machine config over the tile in row, or pulses the
     * tile when the symbol has none.
     */
    public void animateTile(int row) throws AnimationException {
        final Tile tile = tiles[row + 1];
        String name = config.getTileAnimations() == null ? null : config.getTileAnimations().get(tile.id);
        if (name == null) {
            // tween type 2: the scale of the tile group
            float fit = tileWidth / tile.getWidth();
            Timeline.createSequence()
                    .push(Tween.to(tile, 2, 250).target(1.15f * fit, 1.15f * fit))
                    .push(Tween.to(tile, 2, 250).target(fit, fit))
                    .repeat(3, 0)
                    .start(game.tweenManager);
            return;
        }
        Animation anim = new Animation(name, Collections.EMPTY_SET, Collections.EMPTY_MAP);
        anim.setPosition(0, tile.getY());
        anim.play(true, true);
        tileAnimations.add(anim);
        addActor(anim);
    }

    /**
     * The rectangle is centre-based, with x and y at the middle of the cell, in the coordinates
     * of the reel's parent.
     */
    public Rectangle getTileRectangle(int row) {
        return new Rectangle(getX(), getY() + (1 - row) * tileHeight, tileWidth, tileHeight);
    }

    public void stopAnimations() {
        for (Animation anim : tileAnimations) {
            anim.stop();
            anim.remove();
        }
        tileAnimations.clear();
        for (Tile tile : tiles) {
            game.tweenManager.killTarget(tile);
            tile.setScaleX(tileWidth / tile.getWidth());
            tile.setScaleY(tileWidth / tile.getWidth());
        }
    }

    public interface SpinListener {
        void onStop();
    }
}
