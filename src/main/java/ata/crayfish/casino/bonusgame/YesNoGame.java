/*
 * Runs a two-phase pick-and-sort bonus round as a scene2d Group, built by init and started by
 * startYesNoGame. First, touching tiles toggles them until the configured picks are used. The
 * picked indices are then queued, and choicesRemaining is reloaded as the number of accepts
 * allowed. Each queued tile is revealed through revealNextTile, readyToReveal, runRevealAnimation
 * and finishedReveal. It is then dragged or tapped onto an accept or reject box, unless the counts
 * force the outcome. makeDecision scores it and either reveals the next tile or ends the round,
 * which hands a BonusGameResult to the delegate and resets. Most steps continue from tween
 * callbacks.
 */
package ata.crayfish.casino.bonusgame;

import ata.crayfish.CrayfishGame;
import ata.crayfish.casino.interfaces.BonusGameResult;
import ata.crayfish.casino.interfaces.slots.BonusGameData;
import ata.crayfish.casino.interfaces.slots.YesNoConfig;
import ata.crayfish.casino.slots.SlotsGame;
import ata.crayfish.casino.sprite.TextTile;
import ata.crayfish.casino.sprite.Tile;
import ata.crayfish.sprite.DistanceFieldLabel;
import ata.crayfish.sprite.SpriteActor;
import ata.kollage.Animation;
import ata.kollage.AnimationException;
import ata.kollage.Wardrobe;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenEquation;
import aurelienribon.tweenengine.TweenEquations;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.badlogic.gdx.utils.Align;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.TreeSet;

public class YesNoGame extends Group{
	public static final String TAG = "ata.crayfish.casino.bonusgame.YesNoGame";
	CrayfishGame game;

	private static final TweenEquation MOVEMENT_EQUATION = TweenEquations.easeNone;

	/**
	 * The unselected, selected and centre scales are all 1.0, so the scale tweens that use them
	 * leave tile size unchanged.
	 */
	private static final float UNSELECTED_SCALE = 1.0f;
	private static final float UNSELECTED_ALPHA = 1.0f;
	private static final float SELECTED_SCALE = 1.0f;
	private static final float CENTER_SCALE = 1.0f;
	/**
	 * Starting scale of the special prize tiles, which stay hidden until their reward is shown.
	 */
	private static final float TILE_INITIAL_SCALE = 0.3f;

	private Actor filler;
	private Actor background;
	private Actor panel;
	/**
	 * Image names parsed from the config's special prize strings. The outer index is a special's
	 * type and the inner index its value, so type 1 with value 2 reads entry [1][2].
	 */
	private ArrayList<ArrayList<String>> specialPrizeList = new ArrayList<ArrayList<String>>();
	/**
	 * Accept and reject boxes. Each taken list holds one flag per box at the same index, set once
	 * a tile has claimed that box.
	 */
	private List<Tile> validTargets = new ArrayList<Tile>();
	private List<Tile> invalidTargets = new ArrayList<Tile>();
	private List<Boolean> validTargetTaken = new ArrayList<Boolean>();
	private List<Boolean> invalidTargetTaken = new ArrayList<Boolean>();
	private DistanceFieldLabel lblActionsRemaining;
	private DistanceFieldLabel txtActionsRemaining;


	/**
	 * Per-tile touch groups, indexed like selectionData, selections, tileAnimations, specialPrizes
	 * and prizes. An entry is null where the config tile was null.
	 */
	ArrayList<Group> groups = new ArrayList<Group>();
	private ArrayList<YesNoConfig.Tile> selectionData = new ArrayList<YesNoConfig.Tile>();
	private ArrayList<Tile> selections = new ArrayList<Tile>();
	private ArrayList<Actor> touchSprites = new ArrayList<Actor>();
	ArrayList<Tile> specialPrizes = new ArrayList<Tile>();
	ArrayList<TextTile> prizes = new ArrayList<TextTile>();
	private ArrayList<Wardrobe> tileAnimations = new ArrayList<Wardrobe>();
	private ArrayList<Animation> backgroundAnimations = new ArrayList<Animation>();

	private SlotsGame.SlotsGameDelegate delegate;

	private BonusGameData bonusGameData;
	private BonusGameResult bonusGameResult;
	private YesNoConfig config;

	/**
	 * readyToChoose enables the pick listener and the hint loop; readyToDecide enables box taps
	 * while a revealed tile waits for a decision.
	 */
	private boolean readyToDecide = false;
	private boolean readyToChoose = false;
	/**
	 * Holds picks left in the first phase and accepts left in the second; specials 102 and 103
	 * raise it during the second phase.
	 */
	private int choicesRemaining = 0;
	/**
	 * Picked tiles still waiting in initialChoices; decremented as each one is polled, and set to
	 * -1 by makeDecision when the last decision ends the round.
	 */
	private int revealsRemaining = 0;
	/**
	 * One flag per tile, true while picked; after picking it also tells runRevealAnimation which
	 * reveal animation to use.
	 */
	private ArrayList<Boolean> choicesSelected = new ArrayList<Boolean>();
	/**
	 * Indices of picked tiles in ascending order, consumed one per reveal.
	 */
	private Queue<Integer> initialChoices = new LinkedList<Integer>();
	/**
	 * Counts of rejected and accepted decisions, incremented by makeDecision.
	 */
	private int numRejected = 0;
	private int numSelected = 0;
	private long score;
	/**
	 * Multipliers won from specials 100 and 101, multiplied together in updateLayout and
	 * calculateWinnings.
	 */
	private ArrayList<Integer> multipliers = new ArrayList<Integer>();
	private long totalMultiplier;
	private Color winLabelTextColor = new Color();
	private Color labelTextColor = new Color();
	private Color prizeTextColor = new Color();

	/**
	 * Index of the tile being revealed; -1 while the player is still picking.
	 */
	private int currentChoiceId = -1;
	/**
	 * Set by endYesNoGame. It blocks the pick listener and the hint loop, and makes startMainPhase
	 * end the round at once.
	 */
	private boolean stopping = false;
	/**
	 * True when the config gives a selected position. Reveals and failed drops then use that
	 * shared point instead of the tile's own spot.
	 */
	private boolean moveToCenter = true;

	/**
	 * When true, each reject box holds one tile and is counted out like the accept boxes. When
	 * false, a single reject box takes any number of tiles, and rejected tiles animate away.
	 */
	private boolean showRejected = false;

	/**
	 * Raises the dragged tile above the touch point; the drop test in touchUp adds the same amount
	 * so it probes where the tile is drawn.
	 */
	private float DRAG_OFFSET = 20;

	/**
	 * Attached to a revealed tile's group by finishedReveal while the player may decide. It keeps
	 * the group under the pointer and, on release, drops it onto a free box or sends it back.
	 */
	DragListener dragListen=new DragListener(){
		@Override
		public boolean touchDown(InputEvent event, float x, float y,int pointer, int button) {
			// x and y are local to the group, so adding them to its position moves the group's
			// origin to the touch point, plus the offset.
			Group actor = (Group) event.getListenerActor();
			actor.setPosition(actor.getX() + x, actor.getY() + y + DRAG_OFFSET);
			
			return super.touchDown(event, x, y, pointer, button);
		}
		
		@Override
		public void dragStart(InputEvent event, float x, float y,int pointer) {
			Group actor = (Group) event.getListenerActor();
			actor.setPosition(actor.getX() + x, actor.getY() + y + DRAG_OFFSET);
		}

		@Override
		public void drag(InputEvent event, float x, float y,int pointer) {
			Group actor = (Group) event.getListenerActor();
			actor.setPosition(actor.getX() + x, actor.getY() + y + DRAG_OFFSET);
		}

		@Override
		public void touchUp(InputEvent event, float x, float y,int pointer, int button) {
			Group actor = (Group) event.getListenerActor();
			int selectionNumber = groups.indexOf(actor);
			// The dragged group is made untouchable for the hit test so the stage reports the box
			// underneath rather than the tile itself; its touchability is restored below.
			Touchable previousTouchable = actor.getTouchable();
			actor.setTouchable(Touchable.disabled);

			Actor hit = event.getStage().hit(event.getStageX(), event.getStageY()+DRAG_OFFSET, true);
			// If no touchable actor is there, the test is repeated ignoring touchability, so a box
			// without touch input can still be found.
			if (hit == null) {
				hit = event.getStage().hit(event.getStageX(), event.getStageY()+DRAG_OFFSET, false);
			}

			Actor target = null;
			int targetId = 0;
			boolean valid = false;
			if(hit != null) {

				// A box matches when it is the hit actor or one of its ancestors. The first free
				// accept box wins and is marked taken right away.
				for (Actor t : validTargets) {
					if (t.isAscendantOf(hit)) {
						targetId = validTargets.indexOf(t);
						if (!validTargetTaken.get(targetId)) {
							validTargetTaken.set(targetId, true);

							target = t;
							valid = true;
							break;
						}
					}
				}

				// Reject boxes are tried only when no accept box matched. Without showRejected the
				// rejection animation starts here, before makeDecision, and the single reject box
				// is never marked taken.
				if (target == null) {
					for (Actor t : invalidTargets) {
						if (t.isAscendantOf(hit)) {
							targetId = invalidTargets.indexOf(t);
							if (invalidTargetTaken.get(targetId)) {

								continue;
							}
							if(showRejected) {
								invalidTargetTaken.set(targetId, true);
							} else {
								reject(selectionNumber);
							}
							target = t;
							break;
						}
					}
				}
			}

			actor.setTouchable(previousTouchable);

			// No free box under the drop: the tile slides back over 300 ms, either to the shared
			// selected position or to its own layout position, using the same offsets as
			// startYesNoGame.
			if (target == null) {
				if (moveToCenter) {
					Tween.to(actor, 1, 300.0f).target(config.getSelectedPositionX(), config.getSelectedPositionY()).start(game.tweenManager);
				} else {
					int indexOf = groups.indexOf(actor);
					YesNoConfig.Tile currentTile = selectionData.get(indexOf);

					Tween.to(actor, 1, 300.0f).target(currentTile.getxPos() - 160 + 40.0f, currentTile.getyPos() - 235 + 40.0f).start(game.tweenManager);
				}
			} else {
				// Snapping to the box position plus its origin matches where autoAccept tweens
				// accepted tiles.
				actor.setX(target.getX() + target.getOriginX());
				actor.setY(target.getY() + target.getOriginY());

				// Removing this listener stops the tile from being dragged again after its
				// decision.
				actor.removeListener(this);

				// readyToDecide is cleared before makeDecision so box taps are ignored until the
				// next revealed tile is handed to the player.
				readyToDecide = false;
				makeDecision(targetId, valid);
			}

			super.touchUp(event, x, y, pointer, button);
		}
	};

	/**
	 * Pick-phase touch handler on each tile group. It returns false when stopping or not picking,
	 * leaving the touch unclaimed; the -1 check skips groups no longer in the list.
	 */
	public InputListener choice = new InputListener() {
		@Override
		public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
			if (!stopping) {
				Group actor = (Group) event.getListenerActor();

				if (readyToChoose) {
					int selection = groups.indexOf(actor);
					if (selection == -1) {
						return false;
					}

					toggleChooseTile(selection);

					return true;
				}
			}
			return false;

		}

	};

	/**
	 * Tap alternative to dragging. While a revealed tile waits, tapping a free accept box accepts
	 * it and tapping a free reject box rejects it. Taken boxes do nothing, but the touch is still
	 * consumed.
	 */
	public InputListener clickTarget = new InputListener() {
		@Override
		public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
			if (readyToDecide) {
				Actor target = event.getListenerActor();
				int validTarget = validTargets.indexOf(target);
				if (validTarget == -1 || validTargetTaken.get(validTarget)) {
					int invalidTarget = invalidTargets.indexOf(target);

					if (invalidTarget != -1 && !invalidTargetTaken.get(invalidTarget)) {
						autoReject(currentChoiceId, invalidTarget);
					}
				} else {
					autoAccept(currentChoiceId, validTarget);
				}

				return true;
			}
			return false;
		}
	};
	
	
	/**
	 * Only stores the delegate. init must run before startYesNoGame, because the listeners and
	 * layout depend on the game and config set there.
	 */
	public YesNoGame(SlotsGame.SlotsGameDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Rebuilds every per-round actor from config and data. resetValues runs first and reads
	 * bonusGameData, so the fields must be assigned before it. Asset and animation load failures
	 * are collected on the delegate and shown together at the end.
	 */
	public void init(CrayfishGame game, BonusGameData data, YesNoConfig config) throws SlotsGame.BonusGameCreationException {
		this.game = game;
		this.bonusGameData = data;
		this.config = config;
		resetValues();

		// The full-screen black filler is created once and kept across rounds, since resetValues
		// does not remove it; it is centred on the group's origin.
		if (filler == null) {
			Actor background = new SpriteActor(game.getColorSprite(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), 0, 0, 0, 1));
			filler = background;
			background.setPosition(-background.getWidth() / 2, -filler.getHeight() / 2);
			addActor(filler);
		}

		moveToCenter = config.getSelectedPositionX() != null;

		for (YesNoConfig.BackgroundAnimation bgConfig : config.getBackgroundAnimations()) {
			try {
				Animation bg = new Animation(bgConfig.getName(), Collections.EMPTY_SET, Collections.EMPTY_MAP);
				bg.addListener(new Animation.KollageListener() {
					@Override
					public void animationEvent(String event, String[] params) {
						// Only the playSound event is handled; its first parameter names the audio
						// event to start.
						if ("playSound".equals(event)) {
							game.audio.startEventOneShot(params[0]);
						}
					}

					@Override
					public void animationComplete() {

					}
				});
				bg.setX(bgConfig.getxPos() - 160 + 40);
				bg.setY(bgConfig.getyPos() - 235 + 40);
				bg.play(bgConfig.getRepeat(), !bgConfig.getBackward());
				backgroundAnimations.add(bg);
			} catch (AnimationException e) {
				delegate.addAnimationError(e);
			}
		}

		// The configured reject background animation is an index into backgroundAnimations. It is
		// held paused here and resumed by reject.
		if (config.getBackgroundRejectAnimation() != null) {
			backgroundAnimations.get(config.getBackgroundRejectAnimation()).pause();
		}

		// Tiles are read in ascending key order, so list index i holds the i-th smallest key and
		// its Tile gets i as its id. showAllPrizes relies on that id to look up choicesSelected.
		TreeSet<Integer> sortedKeys = new TreeSet<Integer>(config.getTiles().keySet());
		int i = 0;
		for (int tileId : sortedKeys) {
			selectionData.add(config.getTiles().get(tileId));
			Tile sprite = new Tile(game, i);

			Sprite texture = game.getTexture(stripExtension(config.getTiles().get(tileId).getTileImage()));
			if (texture == null) {
				delegate.addAnimationError(new AnimationException(2, config.getTiles().get(tileId).getTileImage()));
			} else {
				sprite.setSprite(texture);
			}

			selections.add(sprite);

			// Each tile gets an empty Wardrobe at the same index, which plays its select, reveal
			// and reject animations in place of the static image.
			Wardrobe portrait = new Wardrobe();
			tileAnimations.add(portrait);
			i++;
		}

		if (config.getSpecialPrizes() != null) {
			for (String specialPrize : config.getSpecialPrizes()) {
				specialPrizeList.add(new ArrayList<String>());
				// Each special prize string is a bracketed, quoted, comma-separated list. Brackets
				// and quotes are dropped, and empty items are kept as empty strings so later names
				// keep their positions.
				String[] prizes = specialPrize.replace("[", "").replace("]", "").replace("\"", "").split(",");
				for (String prize : prizes) {
					if (prize.isEmpty()){
						specialPrizeList.get(specialPrizeList.size()-1).add("");
					} else {
						specialPrizeList.get(specialPrizeList.size() - 1).add(stripExtension(prize));
					}
				}
			}
		}

		// Config colours are 0–255 RGB triples scaled to 0–1 with full alpha, so 255, 128, 0
		// becomes 1.0, about 0.502, 0.
		winLabelTextColor.set(config.getWinLabelTextColor().get(0) / 255.0f, config.getWinLabelTextColor().get(1) / 255.0f, config.getWinLabelTextColor().get(2) / 255.0f, 1);
		labelTextColor.set(config.getLabelTextColor().get(0) / 255.0f, config.getLabelTextColor().get(1) / 255.0f, config.getLabelTextColor().get(2) / 255.0f, 1);
		prizeTextColor.set(config.getPrizeTextColor().get(0) / 255.0f, config.getPrizeTextColor().get(1) / 255.0f, config.getPrizeTextColor().get(2) / 255.0f, 1);
		// During picking, choicesRemaining counts the tiles the player may still pick.
		choicesRemaining = config.getTileReveals();
		ImmutableMap<Integer, BonusGameData.BonusGameChoice> choices = data.getChoices(1);
		// Choices are taken in key order, and each adds exactly one entry, possibly null, to both
		// specialPrizes and prizes. The k-th choice is therefore paired by position with the k-th
		// tile.
		for (int c : new TreeSet<>(choices.keySet())) {
			if (choices.get(c).getSpecials().size() > 0) {
				BonusGameData.BonusGameChoiceSpecial bonusSpecial = choices.get(c).getSpecials().get(0);

				// Special ids: 100/101 multiply x2/x3, 102/103 extra choices +2/+3, 104 extra game
				int specialId;
				// Only the first special of a choice is used. A type and value pair outside the
				// listed combinations maps to 0 and gets no special tile; for example, type 1 with
				// value 4 counts as no special.
				if (bonusSpecial.getType() == 1) {
					if (bonusSpecial.getValue() == 2) {
						specialId = 100;
					} else if (bonusSpecial.getValue() == 3) {
						specialId = 101;
					} else {
						specialId = 0;
					}
				} else if (bonusSpecial.getType() == 2) {
					if (bonusSpecial.getValue() == 2) {
						specialId = 102;
					} else if (bonusSpecial.getValue() == 3) {
						specialId = 103;
					} else {
						specialId = 0;
					}
				} else if (bonusSpecial.getType() == 3) {
					if (bonusSpecial.getValue() == 1) {
						specialId = 104;
					} else {
						specialId = 0;
					}
				} else {
					specialId = 0;
				}

				if (specialId != 0) {
					Tile prizeSprite = new Tile(game, specialId);

					// The image is looked up under bonus_tiles/ in specialPrizeList, by the
					// special's type and then its value.
					Sprite texture = game.getTexture("bonus_tiles/" + specialPrizeList.get(bonusSpecial.getType()).get(bonusSpecial.getValue()));
					if (texture == null) {
						delegate.addAnimationError(new AnimationException(2, specialPrizeList.get(bonusSpecial.getType()).get(bonusSpecial.getValue())));
					} else {
						prizeSprite.setSprite(texture);
					}
					prizeSprite.setScale(TILE_INITIAL_SCALE);
					prizeSprite.setVisible(false);
					specialPrizes.add(prizeSprite);
				} else {
					specialPrizes.add(null);
				}
			} else {
				specialPrizes.add(null);
			}

			// A zero win amount gives no prize text tile, and the choice's slot in prizes stays
			// null.
			if (choices.get(c).getWinAmount() != 0) {
				TextTile prizeText = new TextTile(game, choices.get(c).getWinAmount());
				// Each prize label gets its own BitmapFont built from the MiniGame font files,
				// drawn at half scale.
				Label lblPrize = new Label("", new Label.LabelStyle(new BitmapFont(new BitmapFont.BitmapFontData(Gdx.files.internal("fonts/MiniGame.fnt"), false), game.getTexture("fonts/MiniGame"), true), labelTextColor));
				lblPrize.setFontScale(0.5f);
				prizeText.setLabel(lblPrize);
				prizeText.setVisible(false);
				prizes.add(prizeText);
			} else {
				prizes.add(null);
			}
		}
		
		// A translucent strip as wide as the viewport and half its height less 130. It is placed
		// at minus half the viewport on both axes, the same centring as the filler.
		panel = new SpriteActor(game.getColorSprite((int) game.getViewportWidth(), (int) game.getViewportHeight() / 2 - 130, 0, 0, 0, 0.4f, true));
		panel.setX(-game.getViewportWidth() / 2);
		panel.setY(-game.getViewportHeight() / 2);
		panel.setVisible(false);
		addActor(panel);
		// Read with key 1, as the choices are. This is the accept count that choicesRemaining is
		// reloaded with once picking ends.
		int invalidTargetCount = data.getNumChoices().get(1);
		// One accept box per configured box, placed at its centre with its anchor as origin. The
		// boxes stay hidden until the second message sequence finishes.
		for (YesNoConfig.TargetBox box : config.getAcceptBoxes()) {
			Tile target = new Tile(game, 0);
			Sprite texture = game.getTexture(box.getImage());
			if (texture == null) {
				delegate.addAnimationError(new AnimationException(2, box.getImage()));
			} else {
				target.setSprite(texture);
			}

			target.setPosition(box.getCenterX(), box.getCenterY());
			target.setOrigin(box.getAnchorX(), box.getAnchorY());
			addActor(target);
			target.setVisible(false);
			target.addListener(clickTarget);
			validTargets.add(target);
			validTargetTaken.add(false);
		}

		// A single reject box is built unless showRejected is set. In that case there is one box
		// per expected rejection, tile reveals minus accepts: 5 − 2 gives 3.
		int invalidTargets = 1;
		if (showRejected) {
			invalidTargets = choicesRemaining - invalidTargetCount;
		}
		for (int j = 0; j < invalidTargets; j++) {
			Tile target = new Tile(game, j);
			Sprite texture = game.getTexture(config.getBoxReject().getImage());
			if (texture == null) {
				delegate.addAnimationError(new AnimationException(2, config.getBoxReject().getImage()));
			} else {
				target.setSprite(texture);
			}

			float x = config.getBoxReject().getCenterX();
			float y = config.getBoxReject().getCenterY();

			// Reject boxes are spread around the configured centre in steps of box height plus 5,
			// on either axis. With three boxes of height 60 the shifts are 65, 0 and −65, so the
			// first box sits above centre when vertical and right of centre when horizontal.
			if (config.getBoxReject().isVertical()) {
				y -= (target.getHeight() + 5) * (j - ((invalidTargets - 1) / 2.0f));
			} else {
				x -= (target.getHeight() + 5) * (j - ((invalidTargets - 1) / 2.0f));
			}

			target.setPosition(x, y);
			addActor(target);
			target.setVisible(false);
			target.addListener(clickTarget);
			this.invalidTargets.add(target);
			invalidTargetTaken.add(false);
		}

		// The remaining-count caption is centred 30 units below the panel's top, with the number
		// 24 units below it.
		lblActionsRemaining = new DistanceFieldLabel(game, "Mission-Gothic", 26, Color.WHITE);
		lblActionsRemaining.setAlignment(Align.center);
		lblActionsRemaining.setText(config.getChoiceTypeName() + " remaining:");
		lblActionsRemaining.setPosition(panel.getX() + panel.getWidth() / 2, panel.getY() + panel.getHeight() - 30);
		lblActionsRemaining.setVisible(false);
		addActor(lblActionsRemaining);

		txtActionsRemaining = new DistanceFieldLabel(game, "MiniGame", 12, labelTextColor);
		txtActionsRemaining.setPosition(lblActionsRemaining.getX(), lblActionsRemaining.getY() - 24);
		txtActionsRemaining.setAlignment(Align.center);
		txtActionsRemaining.setVisible(false);
		addActor(txtActionsRemaining);

		// Sends the starting score and multiplier to the delegate before play begins.
		updateLayout();

		delegate.showAnimationErrors();
	}

	/**
	 * Lays out the tiles and starts the round, after init has run. Groups from an earlier call are
	 * cleared and removed so their children can be re-added.
	 */
	public void startYesNoGame(){
		for(Group g: groups) {
			g.clear();
			g.remove();
		}
		groups.clear();
		// The bonus background is loaded once and inserted just above the filler; a missing
		// texture leaves background null.
		if (background == null) {
			Sprite backgroundSprite = game.getTexture("bonus_bg");
			if (backgroundSprite == null) {
				delegate.addAnimationError(new AnimationException(2, "bonus_bg"));
			} else {
				Actor background = new SpriteActor(backgroundSprite);
				this.background = background;
				background.setPosition(-background.getWidth() / 2, -this.background.getHeight() / 2);
				addActorAfter(filler, background);
			}
		}

		panel.setVisible(true);
		lblActionsRemaining.setVisible(true);
		txtActionsRemaining.setText(String.valueOf(choicesRemaining));
		txtActionsRemaining.setVisible(true);
		int count = 0;
		// Each config tile gets a group at its position, shifted by fixed offsets. The group holds
		// an invisible closed-size touch sprite, the tile image, its Wardrobe and any prize
		// overlay. The image is untouchable, so touches land on the sprite and reach the group's
		// listener.
		for (YesNoConfig.Tile tile : selectionData) {
			if (tile != null) {
				final Group group = new Group();
				group.setPosition(tile.getxPos() - 160 + 40.0f, (tile.getyPos() - 235 + 40.0f));

				Actor tileTouch = new SpriteActor(game.getColorSprite(config.getSizeClosed().getWidth(), config.getSizeClosed().getHeight(), 0, 0, 0, 0, true));
				tileTouch.setPosition(config.getSizeClosed().getOffsetX(), config.getSizeClosed().getOffsetY());
				group.addActor(tileTouch);
				group.addListener(choice);
				touchSprites.add(tileTouch);

				groups.add(group);
				this.choicesSelected.add(false);
				group.addActor(selections.get(count));
				group.addActor(tileAnimations.get(count));
				selections.get(count).setTouchable(Touchable.disabled);
				group.setVisible(false);
				group.setScale(UNSELECTED_SCALE, UNSELECTED_SCALE);

				if (specialPrizes.get(count) != null) {
					specialPrizes.get(count).setPosition(config.getRewardOffsetX(), config.getRewardOffsetY());

					group.addActor(specialPrizes.get(count));
				}

				if (prizes.get(count) != null) {
					prizes.get(count).setPosition(config.getRewardOffsetX(), config.getRewardOffsetY());

					group.addActor(prizes.get(count));
				}

				addActor(group);
			} else {
				// A null config tile still adds null and false entries, so every list keeps the
				// same indexing.
				touchSprites.add(null);
				groups.add(null);
				choicesSelected.add(false);
			}
			count++;
		}

		// Background animations are layered just above the background image. The start sequence
		// then shows the tiles and begins picking.
		for (Animation animation : backgroundAnimations) {
			addActorAfter(background, animation);
		}

		showSequence(config.getStartSequence(), new TweenCallback() {

			@Override
			public void onEvent(int type, BaseTween<?> source) {
				for (Group tile : groups) {
					if (tile != null) {
						tile.setVisible(true);
					}
				}
				startMainPhase();
			}
		});
	}

	/**
	 * Shows a centred message over a dark box. The first message has %d replaced with
	 * choicesRemaining, fades in, bounces its font scale to 112% and 80% and back, holds, and
	 * fades out. A second message, if present, is shown the same way without formatting. The
	 * callback runs last, after both actors are removed.
	 */
	private void showSequence(YesNoConfig.MessageSequence sequence, TweenCallback callback) {
		final Color textColor = new Color(1, 1, 1, 1);
		final DistanceFieldLabel txtStartSequence = new DistanceFieldLabel(game, "Mission-Gothic-Bold", 24, textColor);
		final Actor bg = new SpriteActor(game.getColorSprite(280, 80, 0, 0, 0, 0.8f, true));
		bg.setPosition(-140, -40);

		txtStartSequence.setText(String.format(sequence.getMessages().get(0), choicesRemaining));
		txtStartSequence.setPosition(0, 0);
		txtStartSequence.setAlignment(Align.center);
		Color currentColor = txtStartSequence.getColor();
		txtStartSequence.setColor(currentColor.r, currentColor.g, currentColor.b, 0);
		addActor(bg);
		addActor(txtStartSequence);
		final float endScaleX = txtStartSequence.getFontScaleX();
		final float endScaleY = txtStartSequence.getFontScaleY();

		if(sequence.getMessages().size() == 1) {
			// The timeline is started from a posted runnable, so it begins on the render thread
			// before the next frame.
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					Timeline tl = Timeline.createSequence()
						.push(Tween.to(txtStartSequence, 5, 400.0f).target(1))
						.push(Tween.to(txtStartSequence, 4, 80.0f).target(endScaleX * 1.12f, endScaleY * 1.12f))
						.push(Tween.to(txtStartSequence, 4, 80.0f).target(endScaleX * 0.8f, endScaleY * 0.8f))
						.push(Tween.to(txtStartSequence, 4, 80.0f).target(endScaleX, endScaleY))
						.pushPause(1200.0f)
						.push(Tween.to(txtStartSequence, 5, 250.0f).target(0))
						.push(Tween.call(new TweenCallback() {
							@Override
							public void onEvent(int type, BaseTween<?> source) {
								txtStartSequence.remove();
								bg.remove();
							}
						}))
						.push(Tween.call(callback));

					tl.start(game.tweenManager);
				}
			});
		} else {
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					Timeline tl = Timeline.createSequence()
						.push(Tween.to(txtStartSequence, 5, 400.0f).target(1))
						.push(Tween.to(txtStartSequence, 4, 80.0f).target(endScaleX * 1.12f, endScaleY * 1.12f))
						.push(Tween.to(txtStartSequence, 4, 80.0f).target(endScaleX * 0.8f, endScaleY * 0.8f))
						.push(Tween.to(txtStartSequence, 4, 80.0f).target(endScaleX, endScaleY))
						.pushPause(2000.0f)
						.push(Tween.to(txtStartSequence, 5, 250.0f).target(0))
						.push(Tween.call(new TweenCallback() {
							@Override
							public void onEvent(int type, BaseTween<?> source) {
								txtStartSequence.setText(sequence.getMessages().get(1));
							}
						}))
						.push(Tween.to(txtStartSequence, 5, 250.0f).target(1))
						.push(Tween.to(txtStartSequence, 4, 80.0f).target(endScaleX * 1.12f, endScaleY * 1.12f))
						.push(Tween.to(txtStartSequence, 4, 80.0f).target(endScaleX * 0.8f, endScaleY * 0.8f))
						.push(Tween.to(txtStartSequence, 4, 80.0f).target(endScaleX, endScaleY))
						.pushPause(1000.0f)
						.push(Tween.to(txtStartSequence, 5, 250.0f).target(0))
						.push(Tween.call(new TweenCallback() {
							@Override
							public void onEvent(int type, BaseTween<?> source) {
								txtStartSequence.remove();
								bg.remove();
							}
						}))
						.push(Tween.call(callback));

					tl.start(game.tweenManager);
				}
			});
		}
	}

	/**
	 * Enters the pick phase, or ends the round at once when there is nothing to pick or the game
	 * is stopping.
	 */
	public void startMainPhase() {
		if (choicesRemaining <= 0 || stopping) {
			endMainPhase();
		} else {
			readyToChoose = true;
			currentChoiceId = -1;
			hintTile();
		}
	}

	/**
	 * Every 5 seconds while picking, wiggles a random tile in 200 ms steps between 2.5 and −2.5,
	 * ending at 0. The END callback calls hintTile again, and that call schedules nothing once
	 * readyToChoose is false or stopping is set, which ends the loop.
	 */
	public void hintTile() {
		if (readyToChoose && !stopping) {
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					Timeline.createSequence()
						.pushPause(5000.0f)
						.push(Tween.call(new TweenCallback() {
							@Override
							public void onEvent(int type, BaseTween<?> source) {
								if (readyToChoose) {
									final Random rnd = new Random();
									final Group group = selections.get(rnd.nextInt(selections.size()));

									Gdx.app.postRunnable(new Runnable() {
										@Override
										public void run() {
											Timeline.createSequence()
												.push(Tween.to(group, 3, 200.0f).target(2.5f))
												.push(Tween.to(group, 3, 200.0f).target(-2.5f))
												.push(Tween.to(group, 3, 200.0f).target(2.5f))
												.push(Tween.to(group, 3, 200.0f).target(-2.5f))
												.push(Tween.to(group, 3, 200.0f).target(2.5f))
												.push(Tween.to(group, 3, 200.0f).target(-2.5f))
												.push(Tween.to(group, 3, 200.0f).target(0))
												.start(game.tweenManager);
										}
									});
								}
							}
						}))
						.setCallback(new TweenCallback() {
							@Override
							public void onEvent(int type, BaseTween<?> source) {
								hintTile();
							}
						}).setCallbackTriggers(TweenCallback.END)
						.start(game.tweenManager);
				}
			});
		}
	}

	/**
	 * Selects or deselects a tile during picking. Each picture change prefers the tile's own
	 * animation, then the config default, and otherwise swaps the static image. Deselecting gives
	 * the pick back; selecting the last pick switches to the reveal phase.
	 */
	private void toggleChooseTile(final int choiceId) {
		game.audio.startEventInstance("GeneralClick");
		if (choicesSelected.get(choiceId)) {
			if (selectionData.get(choiceId).getDeselectAnimation() != null) {
				selections.get(choiceId).setVisible(false);
				YesNoConfig.AnimationConfig animationConfig = selectionData.get(choiceId).getDeselectAnimation();
				try {
					tileAnimations.get(choiceId).playAnimation(animationConfig.getName(), null, null, animationConfig.getRepeat(), !animationConfig.getBackward());
				} catch (AnimationException e) {
					delegate.addAnimationError(e);
				}
				tileAnimations.get(choiceId).setVisible(true);
			} else if (config.getDefaultDeselectAnimation() != null) {
				selections.get(choiceId).setVisible(false);
				YesNoConfig.AnimationConfig animationConfig = config.getDefaultDeselectAnimation();
				try {
					tileAnimations.get(choiceId).playAnimation(animationConfig.getName(), null, null, animationConfig.getRepeat(), !animationConfig.getBackward());
				} catch (AnimationException e) {
					delegate.addAnimationError(e);
				}
				tileAnimations.get(choiceId).setVisible(true);
			} else {
				// With no deselect animation, the tile's normal image is restored, since selecting
				// may have swapped in the selected image.
				tileAnimations.get(choiceId).setVisible(false);
				selections.get(choiceId).setSprite(game.getTexture(stripExtension(selectionData.get(choiceId).getTileImage())));
				selections.get(choiceId).setVisible(true);
			}

			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					Timeline.createSequence()
						.push(Tween.to(groups.get(choiceId), 2, 250.0f).target(UNSELECTED_SCALE, UNSELECTED_SCALE))
						.start(game.tweenManager);
				}
			});

			choicesSelected.set(choiceId, false);
			choicesRemaining++;
			updateLayout();
		} else {
			if (selectionData.get(choiceId).getSelectAnimation() != null) {
				selections.get(choiceId).setVisible(false);
				YesNoConfig.AnimationConfig animationConfig = selectionData.get(choiceId).getSelectAnimation();
				try {
					tileAnimations.get(choiceId).playAnimation(animationConfig.getName(), null, null, animationConfig.getRepeat(), !animationConfig.getBackward());
				} catch (AnimationException e) {
					delegate.addAnimationError(e);
				}
				tileAnimations.get(choiceId).setVisible(true);
			} else if (config.getDefaultSelectAnimation() != null) {
				selections.get(choiceId).setVisible(false);
				YesNoConfig.AnimationConfig animationConfig = config.getDefaultSelectAnimation();
				try {
					tileAnimations.get(choiceId).playAnimation(animationConfig.getName(), null, null, animationConfig.getRepeat(), !animationConfig.getBackward());
				} catch (AnimationException e) {
					delegate.addAnimationError(e);
				}
				tileAnimations.get(choiceId).setVisible(true);
			} else {
				selections.get(choiceId).setSprite(game.getTexture(selectionData.get(choiceId).getTileSelected()));
			}

			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					Timeline.createSequence()
						.push(Tween.to(groups.get(choiceId), 2, 250.0f).target(SELECTED_SCALE, SELECTED_SCALE))
						.start(game.tweenManager);
				}
			});


			choicesSelected.set(choiceId, true);
			choicesRemaining--;
			updateLayout();
			// The last pick ends picking. choicesRemaining becomes the accept count, picked
			// indices are queued in ascending order (picking tiles 6, 1 and 4 queues 1, 4, 6), and
			// unpicked tiles get their disabled image.
			if (choicesRemaining <= 0) {
				readyToChoose = false;
				choicesRemaining = bonusGameData.getNumChoices().get(1);

				for (int i = 0; i < selections.size(); i++) {
					if (choicesSelected.get(i)) {
						initialChoices.add(i);
					} else {
						Sprite sprite = game.getTexture(selectionData.get(i).getTileDisabled());

						if (sprite == null) {
							delegate.addAnimationError(new AnimationException(2, selectionData.get(i).getTileDisabled()));
						} else {
							selections.get(i).setSprite(sprite);
						}

						final int itemNumber = i;
						Gdx.app.postRunnable(new Runnable() {
							@Override
							public void run() {
								Timeline.createSequence()
									.push(Tween.to(selections.get(itemNumber), 4, 400.0f).target(1))
									.start(game.tweenManager);
							}
						});
					}
				}

				panel.setVisible(false);
				lblActionsRemaining.setVisible(false);
				txtActionsRemaining.setVisible(false);

				// Dim the tiles that were not chosen
				for (int j = 0; j < groups.size(); j++) {
					Group selection = groups.get(j);
					if (!choicesSelected.get(j)) {
						tileAnimations.get(j).setVisible(false);

						selection.setVisible(true);
						selection.setColor(1,1,1,0.5f);
					}
				}

				// revealsRemaining starts at the queue size and drops with every poll, so
				// makeDecision only calls revealNextTile while a tile is still queued.
				revealsRemaining = initialChoices.size();

				// After 450 ms the second message plays. Its callback restores full opacity, shows
				// all boxes and reveals the first queued tile.
				Timeline.createSequence()
					.pushPause(450.0f)
					.push(Tween.call(new TweenCallback() {
						@Override
						public void onEvent(int type, BaseTween<?> source) {
							showSequence(config.getSecondSequence(), new TweenCallback() {
								public void onEvent(int type, BaseTween<?> source) {
									for (Group tile : groups) {
										if (tile != null) {
											tile.setColor(1, 1, 1, 1);
										}
									}

									for (Actor target : validTargets) {
										target.setVisible(true);
									}

									for (Actor target : invalidTargets) {
										target.setVisible(true);
									}

									revealNextTile();
								}
							});
						}
					}))
					.start(game.tweenManager);
			}
		}
		delegate.showAnimationErrors();
	}

	/**
	 * Called when a tile reaches its reveal position. The tile's own audio, or BonusRevealNormal,
	 * always plays. A special prize also plays the reveal-special sound, while a plain prize's
	 * label takes the win colour.
	 */
	private void readyToReveal() {
		delegate.onBonusGameDirty();
		runRevealAnimation(currentChoiceId);

		String audio = selectionData.get(currentChoiceId).getAudio();
		if (audio == null) {
			audio = "BonusRevealNormal";
		}

		game.audio.startEventInstance(audio);

		if (specialPrizes.get(currentChoiceId) != null) {
			audio = null;
			if (config.getAudio() != null) {
				audio = config.getAudio().getRevealSpecial();
			}
			if (audio == null) {
				audio = "BonusRevealSpecial";
			}

			game.audio.startEventInstance(audio);
		} else {
			prizes.get(currentChoiceId).setLabelColor(winLabelTextColor);
		}
	}

	/**
	 * Takes the next queued tile and brings it to the front. It either moves and scales the tile
	 * to the selected position over 700 ms, or only scales it over 150 ms, then calls
	 * readyToReveal.
	 */
	private void revealNextTile() {
		final int itemNumber = initialChoices.poll();
		currentChoiceId = itemNumber;

		revealsRemaining--;
		readyToChoose = false;
		groups.get(itemNumber).toFront();

		if (moveToCenter) {
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					Timeline.createSequence()
						.beginParallel()
						.push(Tween.to(groups.get(itemNumber), 1, 700.0f).target(config.getSelectedPositionX(), config.getSelectedPositionY()))
						.push(Tween.to(groups.get(itemNumber), 2, 700.0f).target(CENTER_SCALE, CENTER_SCALE))
						.end()
						.push(Tween.call(new TweenCallback() {
							@Override
							public void onEvent(int type, BaseTween<?> source) {
								readyToReveal();
							}
						}))
						.start(game.tweenManager);
				}
			});
		} else {
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					Timeline.createSequence()
						.push(Tween.to(groups.get(itemNumber), 2, 150.0f).target(CENTER_SCALE, CENTER_SCALE))
						.push(Tween.call(new TweenCallback() {
							@Override
							public void onEvent(int type, BaseTween<?> source) {
								readyToReveal();
							}
						}))
						.start(game.tweenManager);
				}
			});
		}
	}

	/**
	 * Runs after a tile's reveal animation. The closed-size touch sprite is swapped for an
	 * open-size one, with its offsets divided by the asset DPI. The tile is then either handed to
	 * the player or decided automatically.
	 */
	final void finishedReveal(int index) {
		touchSprites.get(index).remove();

		Actor tileTouch = new SpriteActor(game.getColorSprite(config.getSizeOpen().getWidth(), config.getSizeOpen().getHeight(), 0, 0, 0, 0));
		tileTouch.setPosition(config.getSizeOpen().getOffsetX() / game.getAssetDPI(), config.getSizeOpen().getOffsetY() / game.getAssetDPI());
		groups.get(index).addActor(tileTouch);

		// The player only decides while there are at least as many reveals left as choices
		if (choicesRemaining > 0 && revealsRemaining >= choicesRemaining) {
			// revealsRemaining already excludes this tile. With 3 queued and 2 accepts, the first
			// reveal leaves 2 ≥ 2 and the player decides; after a reject, the next leaves 1 < 2
			// and is accepted automatically. A 2-unit tap square makes small moves count as a
			// drag.
			dragListen.setTapSquareSize(2);
			groups.get(index).addListener(dragListen);
			readyToDecide = true;
		} else {
			// No accepts left: the tile goes to the first free reject box. The revealsRemaining
			// check skips this for tiles shown after the round has ended.
			if (choicesRemaining <= 0) {
				if (revealsRemaining >= 0) {
					for (int j = 0; j < invalidTargets.size(); j++) {
						if (invalidTargetTaken.get(j)) {

							continue;
						}

						autoReject(index, j);
						break;
					}
				}
			} else {
				// Accepts outnumber the remaining reveals, so the tile must go to the first free
				// accept box.
				for (int j = 0; j < validTargets.size(); j++) {
					if (validTargetTaken.get(j)) {

						continue;
					}

					autoAccept(index, j);
					break;
				}
			}
		}
		updateLayout();
	}

	/**
	 * The box is marked taken and the drag listener removed before the 500 ms tween, so no tap or
	 * drag can claim either meanwhile. makeDecision runs when the tile reaches the box position
	 * plus its origin.
	 */
	private void autoAccept(int choiceId, int targetId) {
		final int itemNumber = choiceId;
		final int targetNumber = targetId;
		final Group group = groups.get(itemNumber);
		readyToDecide = false;
		validTargetTaken.set(targetNumber, true);

		group.removeListener(dragListen);
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				final Actor target = validTargets.get(targetNumber);
				Timeline.createSequence()
					.push(Tween.to(group, 1, 500.0f).target(target.getX() + target.getOriginX(), target.getY() + target.getOriginY()))
					.push(Tween.call(new TweenCallback() {
						public void onEvent(int type, BaseTween<?> source) {
							makeDecision(targetNumber, true);
						}
					}))
					.start(game.tweenManager);
			}
		});
	}

	/**
	 * Plays the tile's own reject animation, else the config default, in its Wardrobe with the
	 * prize and image hidden. The Wardrobe may tween toward the configured final point over 1 s,
	 * and the paused reject background animation resumes. With no animation configured, the group
	 * shrinks to zero over 400 ms and is hidden.
	 */
	private void reject(final int choiceId) {
		final Group group = groups.get(choiceId);
		YesNoConfig.AnimationConfig animationConfig = null;
		if (selectionData.get(choiceId).getRejectAnimation() != null) {
			animationConfig = selectionData.get(choiceId).getRejectAnimation();
		} else if (config.getDefaultRejectAnimation() != null) {
			animationConfig = config.getDefaultRejectAnimation();
		}

		if (animationConfig != null) {
			if (prizes.get(choiceId) != null) {
				prizes.get(choiceId).setVisible(false);
			}
			selections.get(choiceId).setVisible(false);
			tileAnimations.get(choiceId).setVisible(true);
			try {
				tileAnimations.get(choiceId).playAnimation(animationConfig.getName(), null, null, animationConfig.getRepeat(), !animationConfig.getBackward());
			} catch (AnimationException e) {
				delegate.addAnimationError(e);
				delegate.showAnimationErrors();
			}

			// A new listener is added on each call; it hides the whole group once the animation
			// completes.
			tileAnimations.get(choiceId).addListener(new Animation.KollageListener() {
				@Override
				public void animationComplete() {
					groups.get(choiceId).setVisible(false);
				}

				@Override
				public void animationEvent(String event, String[] strings) {

				}
			});

			if (config.getBoxReject().getFinalX() != null) {
				Tween.to(tileAnimations.get(choiceId), 1, 1000.0f).target(config.getBoxReject().getFinalX(), config.getBoxReject().getFinalY()).start(game.tweenManager);
			}

			if (config.getBackgroundRejectAnimation() != null) {
				backgroundAnimations.get(config.getBackgroundRejectAnimation()).resume();
			}
		} else {
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					Timeline.createSequence()
						.push(Tween.to(group, 2, 400.0f).target(0, 0))
						.push(Tween.call(new TweenCallback() {
							@Override
							public void onEvent(int type, BaseTween<?> source) {
								group.setVisible(false);
							}
						}))
						.start(game.tweenManager);
				}
			});
		}
	}

	/**
	 * Moves the tile to the chosen reject box over 500 ms, without adding the box origin as
	 * accepts do, then plays the rejection and records the decision. Reject boxes are only marked
	 * taken when showRejected is set.
	 */
	private void autoReject(int choiceId, int targetId) {
		final int itemNumber = choiceId;
		final int targetNumber = targetId;
		if (showRejected) {
			invalidTargetTaken.set(targetNumber, true);
		}
		readyToDecide = false;
		final Group group = groups.get(itemNumber);
		group.removeListener(dragListen);

		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				Timeline.createSequence()
					.push(Tween.to(group, 1, 500.0f).target(invalidTargets.get(targetNumber).getX(), invalidTargets.get(targetNumber).getY()))
					.push(Tween.call(new TweenCallback() {
						public void onEvent(int type, BaseTween<?> source) {
							reject(itemNumber);
							makeDecision(targetNumber, false);

						}
					}))
					.start(game.tweenManager);
			}
		});
	}

	/**
	 * Applies the decision for currentChoiceId. targetId indexes the accept list when correct is
	 * true and the reject list otherwise.
	 */
	private void makeDecision(int targetId, Boolean correct) {
		if (correct) {
			String imageName = config.getAcceptBoxes().get(targetId).getImageFull();
			// When the box has a full image, that image replaces the box picture and the tile's
			// own image and animation are hidden, so the tile appears to sit inside the box.
			if (imageName != null) {
				validTargets.get(targetId).setSprite(game.getTexture(imageName));

				if (tileAnimations.get(currentChoiceId) != null) {
					tileAnimations.get(currentChoiceId).setVisible(false);
					selections.get(currentChoiceId).setVisible(false);
				}
			}
		} else {
			if (showRejected) {
				invalidTargets.get(targetId).setSprite(game.getTexture(config.getBoxReject().getImageFull()));

				if (tileAnimations.get(currentChoiceId) != null) {
					tileAnimations.get(currentChoiceId).setVisible(false);
					selections.get(currentChoiceId).setVisible(false);
				}
			}
		}

		if (correct) {
			numSelected++;

			// Specials 100 and 101 add a ×2 or ×3 multiplier; 102 and 103 add 2 or 3 accepts
			// before the usual decrement, so 2 accepts left plus a +3 special leaves 4. Other ids
			// change nothing here.
			if (specialPrizes.get(currentChoiceId) != null) {
				String audio = null;
				if (config.getAudio() != null) {
					audio = config.getAudio().getRevealSpecial();
				}
				if (audio == null) {
					audio = "BonusRevealSpecial";
				}
				switch (specialPrizes.get(currentChoiceId).id) {
					case 100:
						game.audio.startEventInstance(audio);

						multipliers.add(2);
						break;
					case 101:
						game.audio.startEventInstance(audio);

						multipliers.add(3);
						break;
					case 102:
						game.audio.startEventInstance(audio);
						choicesRemaining += 2;
						break;
					case 103:
						game.audio.startEventInstance(audio);
						choicesRemaining += 3;
						break;
				}
			} else {
				// A plain prize adds its tile's id to the score; init builds each prize tile from
				// the choice's win amount.
				score += prizes.get(currentChoiceId).id;
			}

			choicesRemaining--;

			// Accepted choices are recorded 1-based in the result, so tile index 0 is reported as
			// 1.
			bonusGameResult.choiceId.add(currentChoiceId + 1);

			updateLayout();
			if (choicesRemaining <= 0) {
				readyToDecide = false;
			}
		} else {
			numRejected++;
		}

		// Once the last queued tile is decided, revealsRemaining becomes −1. finishedReveal checks
		// that value, so tiles revealed afterwards by showAllPrizes are not sent to a reject box.
		if (revealsRemaining > 0) {
			revealNextTile();
		} else {
			revealsRemaining = -1;
			endMainPhase();
		}
	}

	/**
	 * Reveals the prizes of unpicked tiles, then ends the game 2500 ms later.
	 */
	public void endMainPhase() {
		showAllPrizes();
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				Tween.call(new TweenCallback() {
					@Override
					public void onEvent(int type, BaseTween<?> source) {
						endYesNoGame();

					}
				}).delay(2500.0f)
					.start(game.tweenManager);
			}
		});
	}

	/**
	 * Reveals every tile that was not picked. reveal.id is the tile's index as assigned in init,
	 * and indexOf finds the same index for the animation.
	 */
	public void showAllPrizes() {
		for (Tile reveal : selections) {
			if (reveal != null && !choicesSelected.get(reveal.id)) {
				reveal.setVisible(false);
				runRevealAnimation(selections.indexOf(reveal));
			}
		}
	}

	/**
	 * Refreshes the remaining count and sends the delegate the score, a fixed 1/1 payline, and the
	 * product of multipliers won so far (×2 and ×3 give 6). The bonus data's own multiplier is not
	 * included here.
	 */
	public void updateLayout() {
		txtActionsRemaining.setText(String.valueOf(choicesRemaining));

		int multiplier = 1;

		for (Integer activeMultiplier : multipliers) {
			multiplier *= activeMultiplier;
		}

		String payline = String.valueOf(1) + "/" + String.valueOf(1);

		delegate.onBonusGameUpdate(score, multiplier, payline);
	}

	/**
	 * Shows the tile's reward, then plays the picked or unpicked reveal animation, tile-specific
	 * first, else the default. With an animation, finishedReveal runs after a 1.5 s wobble through
	 * −4, 4 and 0; with none it runs at once. If playing fails, the error is shown and
	 * finishedReveal is not called.
	 */
	public void runRevealAnimation(final int choiceId) {
		ArrayList<YesNoConfig.Tile> tiles = selectionData;
		if (specialPrizes.get(choiceId) != null) {
			specialPrizes.get(choiceId).showReward(config.getShowRewardDelay(), 100.0f, 80.0f);
		} else {
			prizes.get(choiceId).showReward(config.getShowRewardDelay(), 100.0f, 80.0f);
		}

		YesNoConfig.AnimationConfig animationConfig = null;
		if (choicesSelected.get(choiceId)) {
			if (tiles.get(choiceId).getSelectedRevealAnimation() != null) {
				animationConfig = tiles.get(choiceId).getSelectedRevealAnimation();
			} else {
				animationConfig = config.getDefaultSelectedRevealAnimation();
			}
		} else {
			if (tiles.get(choiceId).getRevealAnimation() != null) {
				animationConfig = tiles.get(choiceId).getRevealAnimation();
			} else {
				animationConfig = config.getDefaultRevealAnimation();
			}
		}

		if (animationConfig != null) {
			selections.get(choiceId).setVisible(false);
			tileAnimations.get(choiceId).setVisible(true);
			try {
				tileAnimations.get(choiceId).playAnimation(animationConfig.getName(), null, null, animationConfig.getRepeat(), !animationConfig.getBackward());
				final Wardrobe portrait = tileAnimations.get(choiceId);
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						Timeline.createSequence()
							.push(Tween.to(portrait, 3, 500.0f).target(-4f))
							.push(Tween.to(portrait, 3, 500.0f).target(4f))
							.push(Tween.to(portrait, 3, 500.0f).target(0f))
							.push(Tween.call(new TweenCallback() {
								@Override
								public void onEvent(int type, BaseTween<?> source) {
									finishedReveal(choiceId);
								}
							}))
							.start(game.tweenManager);
					}
				});
			} catch (AnimationException e) {
				delegate.addAnimationError(e);
				delegate.showAnimationErrors();
			}
		} else {
			finishedReveal(choiceId);
		}
	}

	/**
	 * Cuts at the last dot anywhere in the string: tiles/a.png gives tiles/a, a.b.png gives a.b,
	 * and a name without a dot is returned unchanged.
	 */
	public String stripExtension (String str) {
		int pos = str.lastIndexOf(".");
		if (pos != -1) {
			str = str.substring(0, pos);
		}
		return str;
	}

	/**
	 * Multiplies the score by each multiplier won and by the bonus data's multiplier, and stores
	 * the product of the won multipliers alone in totalMultiplier. Score 150 with ×2, ×3 and a
	 * data multiplier of 2 gives 1800, with totalMultiplier 6.
	 */
	public long calculateWinnings() {
		long winnings = score;

		totalMultiplier = 1;
		for (Integer multiplier : multipliers) {
			winnings *= multiplier;
			totalMultiplier *= multiplier;
		}

		winnings *= bonusGameData.getMultiplier();

		return winnings;
	}

	/**
	 * Returns 1.00 to 1.99 in steps of 0.01, using a new Random on each call.
	 */
	public float generateRandomFactor() {
		Random rnd = new Random();
		float output = (rnd.nextInt(100) / 100f) + 1;
		return output;
	}

	/**
	 * Detaches every per-round actor, starts a fresh result carrying the bonus game id, and clears
	 * the lists and counters; bonusGameData must already be set. The filler and background stay,
	 * and readyToChoose, revealsRemaining and currentChoiceId keep their values.
	 */
	public void resetValues() {
		if (panel != null) panel.remove();

		if (groups != null) {
			for (Group tile : groups) {
				if (tile != null) tile.remove();
			}
		}

		if (selections != null) {
			for (Tile tile : selections) {
				if (tile != null) tile.remove();
			}
		}

		if (touchSprites != null) {
			for (Actor touchSprite : touchSprites) {
				if (touchSprite != null) touchSprite.remove();
			}
		}

		if (specialPrizes != null) {
			for (Tile prize : specialPrizes) {
				if (prize != null) prize.remove();
			}
		}

		if (prizes != null) {
			for (TextTile prize : prizes) {
				if (prize != null) prize.remove();
			}
		}

		if (backgroundAnimations != null) {
			// Background animations are stopped as well as removed, so none keeps playing
			// off-stage.
			for (Animation background : backgroundAnimations) {
				if (background != null) {
					background.stop();
					background.remove();
				}
			}
		}

		if (tileAnimations != null) {
			for (Wardrobe portrait : tileAnimations) {
				if (portrait != null) portrait.remove();
			}
		}

		if (validTargets != null) {
			for (Actor target : validTargets) {
				if (target != null) target.remove();
			}
		}

		if (invalidTargets != null) {
			for (Actor target : invalidTargets) {
				if (target != null) target.remove();
			}
		}

		if (lblActionsRemaining != null) lblActionsRemaining.remove();
		if (txtActionsRemaining != null) txtActionsRemaining.remove();

		// A new result object replaces the old one, so a result already handed to the delegate is
		// not altered by the next round.
		bonusGameResult = new BonusGameResult();
		bonusGameResult.bonusGameId = bonusGameData.getId();
		bonusGameResult.choiceId = new ArrayList<>();

		stopping = false;

		validTargets.clear();
		invalidTargets.clear();
		validTargetTaken.clear();
		invalidTargetTaken.clear();
		specialPrizeList.clear();
		selectionData.clear();
		selections.clear();
		touchSprites.clear();
		groups.clear();
		choicesSelected.clear();
		initialChoices.clear();
		specialPrizes.clear();
		prizes.clear();
		backgroundAnimations.clear();
		tileAnimations.clear();

		readyToDecide = false;
		choicesRemaining = 0;
		score = 0;
		numRejected = 0;
		numSelected = 0;
		multipliers.clear();
	}

	/**
	 * Sets stopping first so picks and hints stop. calculateWinnings must run before the
	 * multiplier is read, since it fills totalMultiplier. The result goes to the delegate before
	 * resetValues replaces it.
	 */
	public void endYesNoGame() {
		stopping = true;
		bonusGameResult.totalWinAmount = calculateWinnings();
		bonusGameResult.score = score;
		bonusGameResult.multiplier = totalMultiplier;

		bonusGameResult.modalStartBodyText = config.getModal().getEndBodyText();

		delegate.onEndBonusGame(bonusGameResult);
		resetValues();
	}
}
