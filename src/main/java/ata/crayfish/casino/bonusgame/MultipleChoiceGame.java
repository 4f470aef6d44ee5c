/*
 * Runs a pick bonus game inside a scene2d Group centred on the origin. The game is set up with
 * init, started with startMultipleChoiceGame, and finished by endMultipleChoiceGame, after which
 * init must run again before a new start. init stores the data and config, builds the backdrop and
 * labels, and resets the per-game state. showLevel lays out one tile per choice and fades them in.
 * The shared click listener records each pick into the BonusGameResult and calls reveal. reveal
 * folds the choice into score, multiplier, picks and the level-up flag. updateLayout reports those
 * values to the delegate after every change.
 */
package ata.crayfish.casino.bonusgame;

import ata.crayfish.CrayfishGame;
import ata.crayfish.StringUtility;
import ata.crayfish.casino.interfaces.BonusGameResult;
import ata.crayfish.casino.interfaces.slots.BonusGameData;
import ata.crayfish.casino.interfaces.slots.MultipleChoiceConfig;
import ata.crayfish.casino.slots.SlotsGame;
import ata.crayfish.sprite.DistanceFieldLabel;
import ata.crayfish.sprite.SpriteActor;
import ata.kollage.AnimationException;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Pick bonus game. Each level shows one tile per choice of that level and the player picks as many
 * tiles as the level allows. A tile reveals chips or a special: type 1 multiplies the win by its
 * value, type 2 adds its value in picks and type 3 opens the next level. The game ends when the
 * picks run out.
 */
public class MultipleChoiceGame extends Group {
    /**
     * Tile side is capped at this size and shrinks when five columns plus padding would overflow
     * the viewport width.
     */
    private static final float MAX_TILE_SIZE = 90f;
    private static final float TILE_PADDING = 12f;
    private static final int MAX_COLUMNS = 5;
    /**
     * Pause before the next level or the end of the game, in tweenManager time units, so the last
     * reveal can be seen.
     */
    private static final float END_DELAY = 1500f;

    private final SlotsGame.SlotsGameDelegate delegate;

    private CrayfishGame game;
    private BonusGameData data;
    private MultipleChoiceConfig config;

    private Actor filler;
    private Actor background;
    private DistanceFieldLabel title;
    private DistanceFieldLabel picksLabel;
    private final Group board = new Group();
    /**
     * Kept parallel to tileChoiceIds: the tile at index i shows the choice whose id is at index i.
     */
    private final List<Group> tiles = new ArrayList<Group>();
    private final List<Integer> tileChoiceIds = new ArrayList<Integer>();

    private BonusGameResult bonusGameResult;
    private int level;
    private int levelCount;
    /**
     * Grows by each level's pick count and by pick specials, and drops by one per pick; the game
     * ends when it reaches 0 without a level change.
     */
    private int picksRemaining;
    private long score;
    /**
     * Product of all multiplier specials revealed so far, e.g. x2 then x3 gives 6; it starts at 1.
     */
    private long multiplier;
    /**
     * Set on the first pick so onBonusGameDirty fires only once per game.
     */
    private boolean dirty;
    /**
     * False while tiles fade in and during END_DELAY, so clicks then are ignored.
     */
    private boolean readyToChoose;
    private boolean levelUp;

    private Color labelTextColor = new Color(Color.WHITE);
    private Color winLabelTextColor = new Color(Color.YELLOW);

    public MultipleChoiceGame(SlotsGame.SlotsGameDelegate delegate) {
        this.delegate = delegate;
    }

    public void init(CrayfishGame game, BonusGameData data, MultipleChoiceConfig config)
            throws SlotsGame.BonusGameCreationException {
        this.game = game;
        this.data = data;
        this.config = config;

        // Level 1 must have both a pick count and at least one choice, otherwise there is nothing
        // to play.
        if (data.getNumChoices() == null || data.getNumChoices().get(1) == null || data.getChoices(1) == null
                || data.getChoices(1).isEmpty()) {
            throw new SlotsGame.BonusGameCreationException("Multiple choice game without choices on level 1");
        }

        // The result is created here, so data must be assigned before this call because
        // resetValues reads data.getId().
        resetValues();

        // The viewport-sized filler is made once and kept across games; resetValues leaves it
        // alone.
        if (filler == null) {
            filler = new SpriteActor(game.getColorSprite((int) game.getViewportWidth(), (int) game.getViewportHeight(), 0, 0, 0, 1));
            filler.setPosition(-filler.getWidth() / 2, -filler.getHeight() / 2);
            addActor(filler);
        }

        // The background is rebuilt on every init because the config may name a different texture.
        if (background != null) {
            background.remove();
            background = null;
        }
        String backgroundName = config.getBackground();
        if (backgroundName != null) {
            Sprite s = game.getTexture(backgroundName);
            if (s == null) {
                // A missing texture is reported to the delegate and the game goes on without a
                // background.
                delegate.addAnimationError(new AnimationException(2, backgroundName));
            } else {
                background = new SpriteActor(s);
                background.setPosition(-background.getWidth() / 2, -background.getHeight() / 2);
                // Placed right after the filler, so it covers the filler but stays behind the
                // labels and the board.
                addActorAfter(filler, background);
            }
        }

        // Config colours are 0–255 channels scaled to 0–1 with full alpha, e.g. (255, 128, 0)
        // becomes (1, 0.5, 0, 1). Lists shorter than three keep the current colour.
        if (config.getLabelTextColor() != null && config.getLabelTextColor().size() >= 3) {
            labelTextColor.set(config.getLabelTextColor().get(0) / 255f, config.getLabelTextColor().get(1) / 255f,
                    config.getLabelTextColor().get(2) / 255f, 1f);
        }
        if (config.getWinLabelTextColor() != null && config.getWinLabelTextColor().size() >= 3) {
            winLabelTextColor.set(config.getWinLabelTextColor().get(0) / 255f, config.getWinLabelTextColor().get(1) / 255f,
                    config.getWinLabelTextColor().get(2) / 255f, 1f);
        }

        title = new DistanceFieldLabel(game, "Langdon", 26f, Color.WHITE);
        title.setAlignment(Align.center);
        title.setPosition(0, game.getViewportHeight() / 2 - 50);
        title.setText("PICK A PRIZE!");
        addActor(title);

        picksLabel = new DistanceFieldLabel(game, "Mission-Gothic", 14f, labelTextColor);
        picksLabel.setAlignment(Align.center);
        picksLabel.setPosition(0, -game.getViewportHeight() / 2 + 30);
        addActor(picksLabel);

        addActor(board);

        TreeSet<Integer> levels = new TreeSet<Integer>(data.getNumChoices().keySet());
        // The highest level key is the level count, e.g. keys {1, 2, 3} give 3; gaps in the keys
        // are not checked.
        levelCount = levels.isEmpty() ? 1 : levels.last();
    }

    public void startMultipleChoiceGame() {
        showLevel(1);
    }

    private void showLevel(int newLevel) {
        level = newLevel;
        // Picks left over from the previous level carry over, because the new level's count is
        // added rather than assigned.
        picksRemaining += data.getNumChoices().get(level) == null ? 0 : data.getNumChoices().get(level);
        levelUp = false;

        board.clearChildren();
        tiles.clear();
        tileChoiceIds.clear();

        @SuppressWarnings("unchecked")
        ImmutableMap<Integer, BonusGameData.BonusGameChoice> choices = data.getChoices(level);
        int count = choices.size();
        int columns = Math.min(count, MAX_COLUMNS);
        // Ceiling division: 7 choices give 5 columns and 2 rows.
        int rows = (count + columns - 1) / columns;
        // For a 600-wide viewport with 5 columns, (600 - 72) / 5 = 105.6, so the size stays at 90.
        float size = Math.min(MAX_TILE_SIZE, (game.getViewportWidth() - TILE_PADDING * (columns + 1)) / columns);

        int i = 0;
        // Choice ids are placed in ascending order, left to right and then top to bottom.
        for (int choiceId : new TreeSet<Integer>(choices.keySet())) {
            int column = i % columns;
            int row = i / columns;
            Group tile = createTile(size, choiceId);
            // The grid is centred on the origin, row 0 at the top.
            tile.setPosition((column - (columns - 1) / 2f) * (size + TILE_PADDING) - size / 2,
                    ((rows - 1) / 2f - row) * (size + TILE_PADDING) - size / 2);
            // Tiles start fully transparent for the fade-in below.
            tile.setColor(1, 1, 1, 0);
            board.addActor(tile);
            tiles.add(tile);
            tileChoiceIds.add(choiceId);
            i++;
        }

        title.setText(levelCount > 1 ? "LEVEL " + level + ": PICK A PRIZE!" : "PICK A PRIZE!");
        updateLayout();

        // tween type 4: alpha
        Timeline fadeIn = Timeline.createParallel();
        for (Group tile : tiles) {
            fadeIn.push(Tween.to(tile, 4, 400).target(1));
        }
        fadeIn.setCallback(new TweenCallback() {
            @Override
            public void onEvent(int type, BaseTween<?> source) {
                readyToChoose = true;
            }
        }).setCallbackTriggers(TweenCallback.COMPLETE).start(game.tweenManager);
    }

    private Group createTile(float size, int choiceId) {
        Group tile = new Group();
        tile.setSize(size, size);
        SpriteActor face = new SpriteActor(game.getColorSprite((int) size, (int) size, 0.05f, 0.45f, 0.55f, 1, true));
        face.setName("face");
        tile.addActor(face);
        DistanceFieldLabel label = new DistanceFieldLabel(game, "Langdon", 30f, Color.WHITE);
        label.setName("label");
        label.setAlignment(Align.center);
        label.setSize(size, size);
        label.setText("?");
        tile.addActor(label);
        // Every tile shares the same listener, which finds the tile's index from the listener
        // actor.
        tile.addListener(pick);
        return tile;
    }

    private final ClickListener pick = new ClickListener() {
        @Override
        public void clicked(InputEvent event, float x, float y) {
            // An index of -1 means the listener actor is not a tile of the current level.
            int index = tiles.indexOf(event.getListenerActor());
            if (!readyToChoose || index == -1 || picksRemaining <= 0) {
                return;
            }
            int choiceId = tileChoiceIds.get(index);
            // A choice already recorded in the result is ignored, so a revealed tile cannot be
            // picked twice.
            if (bonusGameResult.choiceId.contains(choiceId)) {
                return;
            }
            if (!dirty) {
                dirty = true;
                delegate.onBonusGameDirty();
            }
            bonusGameResult.choiceId.add(choiceId);
            // The pick is taken before reveal adds any bonus picks, so taking "+2" with one pick
            // left leaves 2 picks, and the game goes on.
            picksRemaining--;
            reveal(index, choiceId);
            updateLayout();

            // A level-up wins over running out of picks: the next level's pick count is added in
            // showLevel. If that level has no choices, the game instead ends once the picks run
            // out.
            if (levelUp && level < levelCount && data.getChoices(level + 1) != null
                    && !data.getChoices(level + 1).isEmpty()) {
                readyToChoose = false;
                final int next = level + 1;
                Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        showLevel(next);
                    }
                }).delay(END_DELAY).start(game.tweenManager);
            } else if (picksRemaining <= 0) {
                readyToChoose = false;
                Tween.call(new TweenCallback() {
                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        endMultipleChoiceGame();
                    }
                }).delay(END_DELAY).start(game.tweenManager);
            }
        }
    };

    private void reveal(int index, int choiceId) {
        @SuppressWarnings("unchecked")
        ImmutableMap<Integer, BonusGameData.BonusGameChoice> choices = data.getChoices(level);
        BonusGameData.BonusGameChoice choice = choices.get(choiceId);
        Group tile = tiles.get(index);
        DistanceFieldLabel label = (DistanceFieldLabel) tile.findActor("label");
        String text = "";
        // Win text is overwritten when a special of a known type follows; only the first special
        // of a choice is applied.
        if (choice.getWinAmount() != 0) {
            score += choice.getWinAmount();
            text = StringUtility.formatDecimal(choice.getWinAmount(), true, false);
        }
        if (choice.getSpecials() != null && !choice.getSpecials().isEmpty()) {
            BonusGameData.BonusGameChoiceSpecial special = choice.getSpecials().get(0);
            if (special.getType() == 1) {
                multiplier *= special.getValue();
                text = "x" + special.getValue();
            } else if (special.getType() == 2) {
                picksRemaining += special.getValue();
                text = "+" + special.getValue();
            } else if (special.getType() == 3) {
                levelUp = true;
                text = "LEVEL UP";
            }
            if (config.getAudio() != null && config.getAudio().getRevealSpecial() != null) {
                game.audio.startEventOneShot(config.getAudio().getRevealSpecial());
            }
        }
        label.setColor(winLabelTextColor);
        // Longer texts such as "LEVEL UP" (8 characters) are drawn at half size to fit the tile.
        label.setFontScale(text.length() > 4 ? 0.5f : 1f);
        label.setText(text);
        // The dimmed face marks the tile as revealed.
        tile.findActor("face").setColor(0.6f, 0.6f, 0.6f, 1f);
        // tween type 2: scale
        tile.setOrigin(tile.getWidth() / 2, tile.getHeight() / 2);
        Timeline.createSequence()
                .push(Tween.to(tile, 2, 150).target(1.15f, 1.15f))
                .push(Tween.to(tile, 2, 150).target(1f, 1f))
                .start(game.tweenManager);
    }

    private void updateLayout() {
        // E.g. "Picks remaining: 3" when the choice type name is "Picks".
        picksLabel.setText(config.getChoiceTypeName() + " remaining: " + picksRemaining);
        // The level string reads like "2/3".
        delegate.onBonusGameUpdate(score, multiplier, level + "/" + levelCount);
    }

    public void endMultipleChoiceGame() {
        bonusGameResult.score = score;
        bonusGameResult.multiplier = multiplier;
        // E.g. score 500, picked multiplier 2 and data multiplier 3 give 3000.
        bonusGameResult.totalWinAmount = score * multiplier * data.getMultiplier();
        bonusGameResult.modalStartBodyText = config.getModal().getEndBodyText();
        // The result goes to the delegate before the reset builds a new one.
        delegate.onEndBonusGame(bonusGameResult);
        // resetValues replaces bonusGameResult with a new object, so the one already sent is not
        // changed afterwards.
        resetValues();
    }

    /**
     * Drops every per-game actor and starts a new result; the filler stays.
     */
    private void resetValues() {
        // title and picksLabel are still null on the first init, hence the checks.
        if (title != null) {
            title.remove();
        }
        if (picksLabel != null) {
            picksLabel.remove();
        }
        board.clearChildren();
        // The board is detached here and added again by init.
        board.remove();
        tiles.clear();
        tileChoiceIds.clear();

        bonusGameResult = new BonusGameResult();
        bonusGameResult.bonusGameId = data.getId();
        bonusGameResult.choiceId = new ArrayList<Integer>();

        level = 1;
        levelCount = 1;
        picksRemaining = 0;
        score = 0;
        multiplier = 1;
        dirty = false;
        readyToChoose = false;
        levelUp = false;
    }
}
