/*
 * Runs a two-phase pick bonus game as a scene2d Group whose origin sits at the screen centre. init
 * builds every actor from FishingConfig and BonusGameData, and startFishingGame then lets the
 * player touch one of the first-phase choices, which sets how many picks follow. initMainPhase
 * swaps in the moving tiles, and each touch on a tile stops all movement, reveals that tile's
 * prize or special, and updates score, multipliers and remaining picks before startMainPhase
 * resumes the tiles or ends the game. The parallel lists selectionData, selections, groups,
 * specialPrizes and prizes are kept index-aligned. The readyToChoose, mainPhase and stopping flags
 * gate touches and movement loops, and endFishingGame reports the result to the delegate and
 * resets everything.
 */
package ata.crayfish.casino.bonusgame;

import ata.crayfish.CrayfishGame;
import ata.crayfish.casino.interfaces.BonusGameResult;
import ata.crayfish.casino.interfaces.slots.BonusGameData;
import ata.crayfish.casino.interfaces.slots.FishingConfig;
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
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;

public class FishingGame extends Group{
	
	public static final String TAG = "ata.crayfish.casino.bonusgame.FishingGame";

	// initial scale for special tiles
	private final static float TILE_INITIAL_SCALE = 0.3f;

	// Special prize image names, one list per special type
	private ArrayList<ArrayList<String>> specialPrizeList = new ArrayList<ArrayList<String>>();
	
	/**
	 * Multiplies every tile movement duration, so 1 keeps each (dx, dy) step at one second.
	 */
	private final static float SPEED_FACTOR = 1f;
	/**
	 * Linear easing, so a tile keeps a constant speed along its whole path.
	 */
	private final static TweenEquation MOVEMENT_EQUATION = TweenEquations.easeNone;
	
	// Initial Background, and starting filler
	private Actor background, filler;
	// Multipliers panel
	private Actor panel;
	// Java reference data
	private CrayfishGame game;
	/**
	 * Holds layout, animation names, colours and audio for both phases.
	 */
	private FishingConfig config;
	/**
	 * Supplies the choices and their prizes, and is also written to through setReplayCost.
	 */
	private BonusGameData bonusGameData;
	/**
	 * Collects the 1-based choice ids picked, plus the final amounts, and is replaced with a fresh
	 * object by resetValues.
	 */
	private BonusGameResult bonusGameResult;
	// Prize choices group
	private ArrayList<Group> groups = new ArrayList<Group>();
	// Pick Choice data array
	private ArrayList<FishingConfig.PickChoice> pickChoiceData = new ArrayList<FishingConfig.PickChoice>();
	// Pick Choice Tile array
	private ArrayList<Wardrobe> pickChoices = new ArrayList<Wardrobe>();
	// Pick Choice prize array
	private ArrayList<TextTile> pickChoicePrizes = new ArrayList<TextTile>();
	// Tile data array
	private ArrayList<FishingConfig.Tile> selectionData = new ArrayList<FishingConfig.Tile>();
	// Tile array
	private ArrayList<Wardrobe> selections = new ArrayList<Wardrobe>();
	// Special prize array, null where a tile has no special
	private ArrayList<Tile> specialPrizes = new ArrayList<Tile>();
	// Prize array, non-specials
	private ArrayList<TextTile> prizes = new ArrayList<TextTile>();
	// Background animation
	private ArrayList<Animation> backgroundAnimations = new ArrayList<Animation>();
	// Replay highlight state
	private boolean replaySelected = false;
	/**
	 * Keeps the first replay highlight that finishes flying to the panel; later ones are removed
	 * when they arrive, so at most one stays on screen.
	 */
	private Tile replayTile = null;
	// Is the game ready to accept user inputs?
	private boolean readyToChoose = false;
	// Phase 1: picking choice, phase 2: picking fish
	private boolean mainPhase = false;
	// Number of choices remaining
	private int choicesRemaining = 0;
	// Hold all multipliers
	private ArrayList<Integer> multipliers = new ArrayList<Integer>();
	// When stopping is true, all movement tween will stop, prizes result will not be passed
	private boolean stopping = false;
	
	/**
	 * Shows the number of picks left, and updateLayout refreshes it after every change to
	 * choicesRemaining.
	 */
	private Label txtActionsRemaining;
	/**
	 * Caption above the pick count, built from the config's choice type name.
	 */
	private DistanceFieldLabel lblActionsRemaining;

	/**
	 * Index of the first-phase choice that carries the extra picks, derived from preSelectedTileId
	 * modulo the number of choice slots.
	 */
	private Integer bonusPickChoiceId;

	/**
	 * Set when the player touches the bonus choice; initMainPhase then blanks that tile's slot in
	 * all parallel lists.
	 */
	private boolean bonusPickChoiceSelected;

	/**
	 * Zero-based index of the main-phase tile whose first special has type 2; if several tiles
	 * have one, the last in key order wins.
	 */
	private Integer preSelectedTileId;

	// Cumulative score
	private long score;

	/**
	 * Product of the collected multipliers, valid only after calculateWinnings has run.
	 */
	private long totalMultiplier;
	
	/**
	 * These four colours are filled in init from 0–255 RGB lists divided by 255, with alpha fixed
	 * at 1.
	 */
	private Color pickChoiceWinLabelTextColor = new Color();
	private Color pickChoiceLabelTextColor = new Color();
	private Color winLabelTextColor = new Color();
	private Color labelTextColor = new Color();
	
	/**
	 * Receives animation errors, score and multiplier updates, the dirty notice on each touch, and
	 * the final result.
	 */
	private SlotsGame.SlotsGameDelegate delegate;

	/**
	 * Stores only the delegate; init must run before any other method, since every list and label
	 * is built there.
	 */
	public FishingGame(SlotsGame.SlotsGameDelegate delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * resetValues reads bonusGameData.getId(), so the three fields are assigned before it runs;
	 * calling init again rebuilds the whole game from scratch.
	 */
	public void init(CrayfishGame game, BonusGameData bonusGameData, FishingConfig config)
			throws SlotsGame.BonusGameCreationException {
		this.game 				= game;
		this.bonusGameData 		= bonusGameData;
		this.config 			= config;
		
		resetValues();
		
		// The black, opaque, screen-sized filler is made once and kept across re-inits, centred on
		// the group's origin.
		if (filler == null) {
			filler 		= new SpriteActor(game.getColorSprite(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), 0f, 0f, 0f, 1f));
			filler.setPosition(-filler.getWidth() / 2, -filler.getHeight() / 2);
			addActor(filler);
		}
		// Removes the previous background so a repeated init does not stack backgrounds.
		if (background != null) {
			background.remove();
		}
		Sprite s 	= null;
		
		s = game.getTexture("bonus_bg_intro");
		// A missing texture is only recorded as an error, and the game carries on without a
		// background actor.
		if(s == null){
			delegate.addAnimationError(new AnimationException(2, "bonus_bg_intro"));
		}else{
			background = new SpriteActor(s);
			background.setPosition(-background.getWidth() / 2, -background.getHeight() / 2);
			addActor(background);
		}
		
		// Add Background Animations, created paused
		for(FishingConfig.BackgroundAnimation bgAnim : config.getBackgroundAnimations()){
			Animation anim;
			try {
				// Each animation is started and paused at once, so resumeTiles can later resume it
				// when the tiles begin moving.
				anim = new Animation(bgAnim.getName(), Collections.EMPTY_SET, Collections.EMPTY_MAP);
				anim.addListener(new Animation.KollageListener(){
					@Override
					public void animationComplete() {
					}
					
					@Override
					public void animationEvent(String code, String[] args) {
						// Forwards "playSound" events to a one-shot sound named by the event's
						// first argument.
						if("playSound".equals(code)){
							game.audio.startEventOneShot(args[0]);
						}
					}
				});
				// Uses the same offset from config coordinates as the first-phase choice groups
				// below.
				anim.setX(bgAnim.getxPos() - 160 + 40);
				anim.setY(bgAnim.getyPos() - 235 + 40);
				anim.play(bgAnim.getRepeat(), !bgAnim.getBackward());
				anim.pause();
				backgroundAnimations.add(anim);
			} catch (AnimationException e) {
				delegate.addAnimationError(e);
			}
		}
		// Initialize Pick Choice objects
		TreeSet<Integer> keys = new TreeSet<Integer>(config.getPickChoices().getTiles().keySet());
		int index = 0;
		for (int i : keys) {
			FishingConfig.PickChoice current = config.getPickChoices().getTiles().get(i);
			pickChoiceData.add(current);
			
			Group g = new Group();
			Wardrobe wardrobe = new Wardrobe();
			g.setPosition(pickChoiceData.get(index).getxPos() - 160 + 40, pickChoiceData.get(index).getyPos() - 235 + 40);
			pickChoices.add(wardrobe);
			groups.add(g);
			g.addActor(wardrobe);
			addActor(g);
			index++;
		}
		
		// Each colour is built from the first three list entries as red, green and blue; for
		// example, 255, 128, 0 becomes 1.0, about 0.5, 0.0.
		pickChoiceWinLabelTextColor.set(config.getPickChoices().getWinLabelTextColor().get(0) / 255f, config.getPickChoices().getWinLabelTextColor().get(1) / 255f, config.getPickChoices().getWinLabelTextColor().get(2) / 255f, 1f);
		pickChoiceLabelTextColor.set(config.getPickChoices().getLabelTextColor().get(0) / 255f, config.getPickChoices().getLabelTextColor().get(1) / 255f, config.getPickChoices().getLabelTextColor().get(2) / 255f, 1f);
		
		// Initialize Tile data
		keys = new TreeSet<Integer>(config.getTiles().keySet());
		Iterator<Integer> tileKeys = keys.iterator();
		while (tileKeys.hasNext()) {
			int j = tileKeys.next();
			FishingConfig.Tile tileData = config.getTiles().get(j);
			selectionData.add(tileData);
			Wardrobe wardrobe = new Wardrobe();
			selections.add(wardrobe);
		}
		
		if(config.getSpecialPrizes() != null){
			Iterator<String> it = config.getSpecialPrizes().iterator();
			while(it.hasNext()){
				String prizeDex = it.next();
				specialPrizeList.add(new ArrayList<String>());
				for(String prize: prizeDex.replace("[", "").replace("]", "").replace("\"", "").split(",")){
					if(prize.isEmpty()){
						specialPrizeList.get(specialPrizeList.size() - 1).add("");
					}else{
						specialPrizeList.get(specialPrizeList.size() - 1).add(stripExtension(prize));
					}
				}
			}
		}
		
		winLabelTextColor.set(config.getWinLabelTextColor().get(0) / 255f, config.getWinLabelTextColor().get(1) / 255f, config.getWinLabelTextColor().get(2) / 255f, 1f);
		labelTextColor.set(config.getLabelTextColor().get(0) / 255f, config.getLabelTextColor().get(1) / 255f, config.getLabelTextColor().get(2) / 255f, 1f);
		
		// Initialize pick choice number
		choicesRemaining = bonusGameData.getNumChoices().get(1);
		
		// Initialize prize data
		ImmutableMap<Integer,BonusGameData.BonusGameChoice> choices = bonusGameData.getChoices(1);
		// Each key appends exactly one entry to specialPrizes and one to prizes, null when there
		// is nothing to show, so position k in both lists is the k-th choice in key order, the
		// same order as selectionData.
		Iterator<Integer> it = new TreeSet<Integer>(choices.keySet()).iterator();
		int preSelectedChoicesRemaining = 0;
		while (it.hasNext()) {
			int code 			= 0;
			boolean hasReplay 	= false;
			int j 				= it.next();
			// Check specials
			if(!choices.get(j).getSpecials().isEmpty()){
				BonusGameData.BonusGameChoiceSpecial firstSpecial = choices.get(j).getSpecials().get(0);
				if(choices.get(j).getSpecials().size() > 1){
					if(choices.get(j).getSpecials().get(1).getType() == 6){
						hasReplay = true;
						bonusGameData.setReplayCost(choices.get(j).getSpecials().get(1).getValue());
					}
				}
				
				// Types of specials 
				if(firstSpecial.getType() == 1){
					// 2X or 3X multiplier
					if(firstSpecial.getValue() == 2){
						code = 100;
					}else if(firstSpecial.getValue() == 3){
						code = 101;
					}
				}else if(firstSpecial.getType() == 2){
					// Free Pick Choice
					preSelectedTileId = j - 1;
					if(firstSpecial.getValue() == 2){
						code = 102;
						// These extra picks are added to the normal count on the bonus first-phase
						// choice built below.
						preSelectedChoicesRemaining = 2;
					}else if(firstSpecial.getValue() == 3){
						code = 103;
						preSelectedChoicesRemaining = 3;
					}
				}else if(firstSpecial.getType() == 3 && firstSpecial.getValue() == 1){
					code = 104;
				}
				
				// A special type or value that matches no case above leaves code at 0, and the
				// slot is stored as null just like a tile without specials.
				if(code != 0){
					Tile current = new Tile(game, code);
					// The image list is chosen by special type, and the image index is the
					// special's value clamped to the last entry; for example, value 3 with three
					// images picks index min(3, 2) = 2.
					List<String> images = specialPrizeList.get(firstSpecial.getType());
					Sprite temp = game.getTexture("bonus_tiles/" + images.get(Math.min(firstSpecial.getValue(), images.size() - 1)));
					if (temp == null) {
						delegate.addAnimationError(new AnimationException(2, images.get(Math.min(firstSpecial.getValue(), images.size() - 1))));
					}else{
						current.setSprite(temp);
					}
					// The replay highlight is what later makes animateBonusSelected fire for this
					// tile.
					if(hasReplay){
						current.setHighlight(game.getTexture("bonus_tiles/ReplayHighlight"));
					}
					// Starts small and hidden; showAllPrizes sets the scale back to 1 when
					// everything is revealed.
					current.setScale(TILE_INITIAL_SCALE);
					current.setVisible(false);
					specialPrizes.add(current);
				}else{
					specialPrizes.add(null);
				}
			} else{
				specialPrizes.add(null);
			}
			// Only non-zero wins get a TextTile; the amount passed in is read back through its id
			// field when scoring.
			if(choices.get(j).getWinAmount() != 0){
				TextTile prize = new TextTile(game, (int)choices.get(j).getWinAmount());
				// Each label gets its own BitmapFont, loaded from the same font files.
				Label.LabelStyle ls = new Label.LabelStyle(
						new BitmapFont(
								new BitmapFont.BitmapFontData(Gdx.files.internal("fonts/MiniGame.fnt"), false), 
								game.getTexture("fonts/MiniGame"), false), labelTextColor);
				Label l = new Label("", ls);
				
				l.setFontScale(0.4f);
				prize.setLabel(l);
				// A plain prize tile whose first special has type 6 is also highlighted as a
				// replay and sets the replay cost.
				if(!choices.get(j).getSpecials().isEmpty()){
					if(choices.get(j).getSpecials().get(0).getType() == 6){
						prize.setHighlight(game.getTexture("bonus_tiles/ReplayHighlight"));
						bonusGameData.setReplayCost(choices.get(j).getSpecials().get(0).getValue());
					}
				}
				prize.setVisible(false);
				prizes.add(prize);
			}else{
				prizes.add(null);
			}
		}
		
		// Generate Pick Choice tiles based on num_tile_picks
		if (preSelectedTileId != null) {
			bonusPickChoiceId = preSelectedTileId
					% config.getPickChoices().getMaxNumTiles();
		}
		// Builds one pick-count tile per slot; groups.get(m) needs at least getMaxNumTiles choice
		// groups from the loop above.
		for (int m = 0; m < config.getPickChoices().getMaxNumTiles(); m++) {
			TextTile current;
			
			// Bonus Pick choice detected?
			if(bonusPickChoiceId != null && m == bonusPickChoiceId){
				// If extra pick as reward, add
				current = new TextTile(game, preSelectedChoicesRemaining + choicesRemaining - 1); // -1 for Free choice code
				// The bonus slot shows preSelectedChoicesRemaining + choicesRemaining - 1, for
				// example 3 + 5 - 1 = 7; it also copies the replay highlight of the preselected
				// special.
				if(specialPrizes.get(preSelectedTileId).hasHighlight()){
					current.setHighlight(game.getTexture("bonus_tiles/ReplayHighlight"));
				}
			}else{
				current = new TextTile(game, choicesRemaining); // normal case
			}
						
			Label.LabelStyle ls = new Label.LabelStyle(new BitmapFont(
					new BitmapFont.BitmapFontData(Gdx.files.internal("fonts/MiniGame.fnt"), false), 
					game.getTexture("fonts/MiniGame"), false), labelTextColor);
			Label l = new Label("", ls);
			l.setFontScale(0.5f);
			current.setLabel(l);
			current.setPosition(groups.get(m).getX(), groups.get(m).getY());
			current.setVisible(false); // hide everything for now, we reveal all when we start
			pickChoicePrizes.add(current);
		}
		
		// Panel sits in the bottom-right corner with a 10-unit margin; with an 800×480 viewport
		// and a 200-wide panel, x = 400 - 200 - 10 = 190 and y = 10 - 240 = -230.
		Sprite panel_assets = game.getTexture("bonus_panel");
		if (panel_assets == null) {
			delegate.addAnimationError(new AnimationException(2, "bonus_panel"));
		}else{
			// bottom right corner
			panel = new SpriteActor(panel_assets);
			panel.setX(game.getViewportWidth() / 2f - panel.getWidth() - 10);
			panel.setY(10 - game.getViewportHeight() / 2f);
			panel.setVisible(false);
			addActor(panel);
		}
		
		// Centred horizontally on the panel, 20 units below its top; without a panel the label
		// keeps its default position.
		lblActionsRemaining = new DistanceFieldLabel(game,"Mission-Gothic",14f,Color.BLACK);
		if (panel != null) {
			lblActionsRemaining.setPosition(panel.getX() + panel.getWidth() / 2, panel.getY() + panel.getHeight() - 20);
		}
		lblActionsRemaining.setAlignment(Align.center);
		lblActionsRemaining.setText(config.getChoiceTypeName() + " remaining:");
		lblActionsRemaining.setVisible(false);
		addActor(lblActionsRemaining);
		
		Label.LabelStyle ls = new Label.LabelStyle(new BitmapFont(new BitmapFont.BitmapFontData(Gdx.files.internal("fonts/MiniGame.fnt"), false), game.getTexture("fonts/MiniGame"), false), labelTextColor);
		txtActionsRemaining = new Label("", ls);
		txtActionsRemaining.setFontScale(0.5f);
		// The pick count sits 17.5 units below its caption and shares its x.
		txtActionsRemaining.setPosition(lblActionsRemaining.getX(), lblActionsRemaining.getY() - 17.5f);
		txtActionsRemaining.setAlignment(Align.center);
		txtActionsRemaining.setVisible(false);
		addActor(txtActionsRemaining);
		
		//update initial multiplier value
		updateLayout();
		
		// Shows every animation error collected during init at once.
		delegate.showAnimationErrors();
	}
	
	/**
	 * Must follow init: plays each choice's idle animation and makes it touchable through the
	 * shared choice listener.
	 */
	public void startFishingGame(){
		int index = 0;
		for(Wardrobe w : pickChoices){
			try {
				w.playAnimation(pickChoiceData.get(index).getIdleAnimation(), Collections.EMPTY_SET, Collections.EMPTY_MAP, true, true);
				// A fully transparent sprite the size of the animation gives the Wardrobe a hit
				// area covering the whole animation.
				Actor inputPlane = new SpriteActor(game.getColorSprite((int) w.getAnimationWidth(),(int) w.getAnimationHeight(),
						0f, 0f, 0f, 0f));
				inputPlane.setPosition(-inputPlane.getWidth() / 2, -inputPlane.getHeight() / 2);
				w.addActor(inputPlane);
				w.addListener(choice);
			} catch (AnimationException e) {
				delegate.addAnimationError(e);
			}
			index++;
		}
		
		// Add prize
		for(TextTile t : pickChoicePrizes){
			// Pick-count tiles go just above the background, under the choices, and stay hidden
			// until the touch reveals them.
			addActorAfter(background, t);
		}
		
		// Accept user input
		readyToChoose = true;
		
		delegate.showAnimationErrors();
	}
	
	/**
	 * Called from the first-phase timeline: tears down the choice actors, swaps the background,
	 * shows the panel and builds the moving tiles, then plays the start sequence, which ends in
	 * startMainPhase.
	 */
	public void initMainPhase(){
		
		for(Wardrobe w : pickChoices){
			w.stopAnimation();
			w.clear();
			w.remove();
		}
		
		for(TextTile t : pickChoicePrizes){
			t.remove();
		}
		
		for(Group g : groups){
			g.clear();
			g.remove();
		}
		
		// groups is rebuilt below with one entry per selectionData slot.
		groups.clear();
		
		// Replace different background
		Sprite background_phase12_assets = game.getTexture("bonus_bg");
		background.remove();
		if (background_phase12_assets == null) {
			delegate.addAnimationError(new AnimationException(2, "bonus_bg"));
		}else{
			background = new SpriteActor(background_phase12_assets);
			background.setPosition(-background.getWidth() / 2, -background.getHeight() / 2);
			// Inserting right after filler keeps the new background beneath every other actor.
			addActorAfter(filler, background);
		}
		
		// Start drawing prize and background elements
		if (panel != null) {
			panel.setVisible(true);
		}
		// Must update the prize panel number
		lblActionsRemaining.setVisible(true);
		txtActionsRemaining.setText(String.valueOf(choicesRemaining));
		txtActionsRemaining.setVisible(true);

		// Clean up bonus pick choice
		if(bonusPickChoiceSelected){
			selectionData.set(preSelectedTileId, null);
			selections.set(preSelectedTileId, null);
			specialPrizes.set(preSelectedTileId, null);
			prizes.set(preSelectedTileId, null);
		}
		
		// Initialize fish tiles
		int i = 0;

		// Each slot adds exactly one entry to groups, even null or on an animation error (see the
		// catch), so groups stays index-aligned with selectionData.
		for (FishingConfig.Tile t : selectionData) {
			if (t != null) {
				Group g = new Group();
				try {
					selections.get(i).playAnimation(t.getMotionAnimation(), Collections.EMPTY_SET, Collections.EMPTY_MAP, true, true);
					Actor inputPlane = new SpriteActor(game.getColorSprite((int) selections.get(i).getAnimationWidth(),(int) selections.get(i).getAnimationHeight(), 0f, 0f, 0f, 0f));
					inputPlane.setPosition(-inputPlane.getWidth() / 2, -inputPlane.getHeight() / 2);
					selections.get(i).addActor(inputPlane);
					selections.get(i).addListener(choice);
					groups.add(g);
					g.addActor(selections.get(i));
					g.setVisible(false);
					if (specialPrizes.get(i) != null) {
						addActor(specialPrizes.get(i));
					}
					if (prizes.get(i) != null) {
						addActor(prizes.get(i));
					}
					addActor(g);
					// Random-start tiles begin off screen through setRandomPosition, which reads
					// groups.get(i), added just above; other tiles use their configured start
					// point.
					if (t.getRandomStart()) {
						// Set start position of tile
						setRandomPosition(i);
					} else {
						groups.get(i).setPosition(t.getStartX(), t.getStartY());
					}
				} catch (AnimationException e) {
					groups.add(g);
					delegate.addAnimationError(e);
				}
			} else {
				groups.add(null);
			}
			i++;
		}
		// Background animations go just above the background, behind the tiles; they stay paused
		// until resumeTiles.
		for(Animation animation: backgroundAnimations){
			addActorAfter(background, animation);
		}
		// Add starting sequence display
		Color startSeqColor = new Color(config.getStartSequence().getTextColor().get(0) / 255f, config.getStartSequence().getTextColor().get(1) / 255f, config.getStartSequence().getTextColor().get(2) / 255f, 1f);
		final DistanceFieldLabel txtStartSequence = new DistanceFieldLabel(game, "Mission-Gothic-Bold", 24f, startSeqColor);
		// The first message is a format string filled with the pick count; for example, "%d picks"
		// with 5 becomes "5 picks".
		txtStartSequence.setText(String.format(config.getStartSequence().getMessages().get(0), choicesRemaining));
		txtStartSequence.setPosition(0f, 0f);
		txtStartSequence.setAlignment(Align.center);
		Color c = txtStartSequence.getColor();
		// The label starts fully transparent and is faded in by the timeline.
		txtStartSequence.setColor(c.r, c.g, c.b, 0f);
		addActor(txtStartSequence);
		// Pulse targets are 1.12, 0.80 and then 1.0 times this captured scale, so the text settles
		// at its original size.
		final float endScaleX = txtStartSequence.getFontScaleX();
		final float endScaleY = txtStartSequence.getFontScaleY();

		// Fade to new phase
		// Check how many messages the phase has, if only one: only play fade in/out flourish, else
		// flash first message, change, and play flourish
		if(config.getStartSequence().getMessages().size() == 1){
			Gdx.app.postRunnable(new Runnable(){
				@Override
				public void run() {
					Timeline.createSequence()
							.push(Tween.to(txtStartSequence, 5, 400f).target(1f))
							.push(Tween.to(txtStartSequence, 4, 80f).target(1.12f * endScaleX, 1.12f * endScaleY))
							.push(Tween.to(txtStartSequence, 4, 80f).target(0.80f * endScaleX, 0.80f * endScaleY))
							.push(Tween.to(txtStartSequence, 4, 80f).target(endScaleX, endScaleY))
							.pushPause(1000f)
							.push(Tween.to(txtStartSequence, 5, 250f).target(0f))
							.push(Tween.call(new TweenCallback(){
								@Override
								public void onEvent(int type, BaseTween<?> source) {
									txtStartSequence.remove();
									// Show fish tiles
									for(Group g1 : groups){
										if(g1 != null){
											g1.setVisible(true);
										}
									}
									startMainPhase();
								}
							})).start(game.tweenManager);					
				}});
		}else{
			Gdx.app.postRunnable(new Runnable(){
				@Override
				public void run() {
					Timeline.createSequence()
					.push(Tween.to(txtStartSequence, 5, 400f).target(1f))
					.push(Tween.to(txtStartSequence, 4, 80f).target(1.12f * endScaleX, 1.12f * endScaleY))
					.push(Tween.to(txtStartSequence, 4, 80f).target(0.80f * endScaleX, 0.80f * endScaleY))
					.push(Tween.to(txtStartSequence, 4, 80f).target(endScaleX, endScaleY))
					.pushPause(1000f)
					.push(Tween.to(txtStartSequence, 5, 250f).target(0f))
					.push(Tween.call(new TweenCallback(){
						@Override
						public void onEvent(int type, BaseTween<?> source) {
							// The second message is used as is, without the pick count.
							txtStartSequence.setText(config.getStartSequence().getMessages().get(1));
						}
					}))
							.push(Tween.to(txtStartSequence, 5, 250f).target(1f))
							.push(Tween.to(txtStartSequence, 4, 80f).target(1.12f * endScaleX, 1.12f * endScaleY))
							.push(Tween.to(txtStartSequence, 4, 80f).target(0.80f * endScaleX, 0.80f * endScaleY))
							.push(Tween.to(txtStartSequence, 4, 80f).target(endScaleX, endScaleY))
							.pushPause(1000f)
							.push(Tween.to(txtStartSequence, 5, 250f).target(0f))
							.push(Tween.call(new TweenCallback(){
								@Override
								public void onEvent(int type, BaseTween<?> source) {
									txtStartSequence.remove();
									// Show fish tiles
									for(Group g1 : groups){
										if(g1 != null){
											g1.setVisible(true);
										}
									}
									startMainPhase();
								}
							})).start(game.tweenManager);
				}
			});
		}
		
		// Dump errors
		delegate.showAnimationErrors();
	}
	
	/**
	 * Runs after the start sequence and 1920 ms after each main-phase pick; with no picks left, or
	 * once stopping is set by an end-game special, it goes straight to the end.
	 */
	public void startMainPhase() {
		mainPhase = true;
		if (choicesRemaining > 0 && !stopping) {
			// Set tiles in motion
			resumeTiles();
			// Accept user input for fish tiles
			readyToChoose = true;
		} else {
			// Immediately reveal all
			endMainPhase();
		}
	}
	
	/**
	 * Reveals every remaining prize, then waits 1500 ms before endFishingGame reports the result.
	 */
	public void endMainPhase() {
		// Show remaining prizes, clear the rest in endFishingGame()
		showAllPrizes();
		Gdx.app.postRunnable(new Runnable(){
			@Override
			public void run() {
				Tween.call(new TweenCallback() {
					@Override
					public void onEvent(int type, BaseTween<?> source) {
						endFishingGame();
					}
				}).delay(1500f).start(game.tweenManager);				
			}
		});
	}
	
	/**
	 * A tile whose Wardrobe is hidden has already played its reveal: its visible prize drifts 1.5
	 * × (dx, dy) for 1500 ms and starts fading. pauseTiles hides earlier prizes at each pick, so
	 * normally only the latest one is still visible. Every other tile resumes moving from where it
	 * stopped.
	 */
	public void resumeTiles() {
		// Start moving tiles
		for (int i = 0; i < selectionData.size(); i++) {
			// Check null tiles
			if (selectionData.get(i) != null) {
				// Different animation depending on restart type
				if (!selections.get(i).isVisible()) {
					if (specialPrizes.get(i) != null && specialPrizes.get(i).isVisible()) {
						final int tileIndex = i;
						Gdx.app.postRunnable(new Runnable(){
							@Override
							public void run(){
								Timeline.createSequence().beginParallel()
										.push(Tween.to(specialPrizes.get(tileIndex), 1, 1500f).target(specialPrizes.get(tileIndex).getX() + selectionData.get(tileIndex).getDx() * 1.5f, specialPrizes.get(tileIndex).getY() + selectionData.get(tileIndex).getDy() * 1.5f).ease(MOVEMENT_EQUATION))
										.push(Tween.call(new TweenCallback(){
											@Override
											public void onEvent(int type, BaseTween<?> source) {
												specialPrizes.get(tileIndex).fadeOut(1000f, 500f);
											}
										})).end().start(game.tweenManager);
							}
						});
						
					} else if (prizes.get(i) != null && prizes.get(i).isVisible()) {
						// If tile contain prize, play fading animation
						final int tileIndex = i;
						Gdx.app.postRunnable(new Runnable(){
							@Override
							public void run(){
								Timeline.createSequence().beginParallel()
										.push(Tween.to(prizes.get(tileIndex), 1, 1500f).target(prizes.get(tileIndex).getX() + selectionData.get(tileIndex).getDx() * 1.5f, prizes.get(tileIndex).getY() + selectionData.get(tileIndex).getDy() * 1.5f).ease(MOVEMENT_EQUATION))
										.push(Tween.call(new TweenCallback(){
											@Override
											public void onEvent(int type, BaseTween<?> source) {
												prizes.get(tileIndex).fadeOut(1000f, 500f);
											}
										})).end().start(game.tweenManager);
							}
						});
					}
				} else if (selectionData.get(i).getRandomStart()) {
					// No prize, check random property
					resumeRandomTile(i);
				} else {
					// No prize, non-random property, resume
					resumeNonRandomTile(i);
				}
			}
		}

		// Background animations play only while tiles move; pauseTiles pauses them again.
		for (Animation animation : backgroundAnimations) {
			animation.setVisible(true);
			animation.resume();
		}
	}

	/**
	 * Each (dx, dy) step takes one second times SPEED_FACTOR, and the duration is measured from
	 * the group's current position, so a tile resumed after a pause keeps the same speed.
	 */
	public void resumeRandomTile(int i) {
		final int j = i;

		if (selectionData.get(i) == null)
			return;

		float endX, endY, durationX, durationY;
		final FishingConfig.Tile t = selectionData.get(j);
		final Group g = groups.get(j);

		// Step along the direction until the tile is off screen
		if (t.getDx() > 0 && t.getDy() > 0) {
			endX = 0;
			endY = 0;
			while (endX < game.getViewportWidth() / 2f
					+ selections.get(i).getAnimationWidth()
					|| endY < game.getViewportHeight() / 2f
							+ selections.get(i).getAnimationHeight()) {
				endX += t.getDx();
				endY += t.getDy();
			}
		} else if (t.getDx() > 0 && t.getDy() < 0) {
			endX = 0;
			endY = 0;
			while (endX < game.getViewportWidth() / 2f
					+ selections.get(i).getAnimationWidth()
					|| endY > -game.getViewportHeight() / 2f
							- selections.get(i).getAnimationHeight()) {
				endX += t.getDx();
				endY += t.getDy();
			}
		} else if (t.getDx() < 0 && t.getDy() > 0) {
			endX = 0;
			endY = 0;
			while (endX > -game.getViewportWidth() / 2f
					- selections.get(i).getAnimationWidth()
					|| endY < game.getViewportHeight() / 2f
							+ selections.get(i).getAnimationHeight()) {
				endX += t.getDx();
				endY += t.getDy();
			}
		} else if (t.getDx() < 0 && t.getDy() < 0) {
			endX = 0;
			endY = 0;
			while (endX > -game.getViewportWidth() / 2f
					- selections.get(i).getAnimationWidth()
					|| endY > -game.getViewportHeight() / 2f
							- selections.get(i).getAnimationHeight()) {
				endX += t.getDx();
				endY += t.getDy();
			}
		} else {
			endX = 0;
			endY = 0;
		}

		// Duration in steps per axis, and the longer one is used; for example, starting at (-450,
		// -300) toward (600, 300) with (10, 5) gives 105 and 120, so the tween lasts 120000 ms.
		durationX = (t.getDx() != 0) ? Math.abs((endX - g.getX()) / t.getDx())
				: 0;
		durationY = (t.getDy() != 0) ? Math.abs((endY - g.getY()) / t.getDy())
				: 0;

		final float finalDurationX = durationX;
		final float finalDurationY = durationY;
		final float finalEndX = endX;
		final float finalEndY = endY;

		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				// Simple movement tween
				Tween
						.to(g,
								1,
								Math.max(finalDurationX, finalDurationY)
										* 1000f * SPEED_FACTOR)
						.target(finalEndX, finalEndY)
						.ease(MOVEMENT_EQUATION)
						.setCallback(new TweenCallback() {
							@Override
							public void onEvent(int type, BaseTween<?> source) {
								// Move tile to random location and restart whole
								// process
								if (!stopping) {
									setRandomPosition(j);
									resumeRandomTile(j);
								}
							}
						}).setCallbackTriggers(TweenCallback.COMPLETE)
						.start(game.tweenManager);
			}
		});
	}

	/**
	 * Moves the tile from its current position to the configured end point at the same
	 * one-step-per-second speed, then jumps back to the start and loops until stopping is set.
	 */
	public void resumeNonRandomTile(final int i) {

		if (selectionData.get(i) == null)
			return;

		float durationX, durationY;
		durationX = (selectionData.get(i).getDx() != 0) ? Math
				.abs((selectionData.get(i).getEndX() - groups.get(i).getX())
						/ selectionData.get(i).getDx()) : 0;
		durationY = (selectionData.get(i).getDy() != 0) ? Math
				.abs((selectionData.get(i).getEndY() - groups.get(i).getY())
						/ selectionData.get(i).getDy()) : 0;

		final float finalDurationX = durationX;
		final float finalDurationY = durationY;
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				// Simple movement tween
				Tween
						.to(groups.get(i),
								1,
								Math.max(finalDurationX, finalDurationY)
										* 1000f * SPEED_FACTOR)
						.target(selectionData.get(i).getEndX(),
								selectionData.get(i).getEndY())
						.ease(MOVEMENT_EQUATION)
						.setCallback(new TweenCallback() {
							@Override
							public void onEvent(int type, BaseTween<?> source) {
								// Move tile back to its start and loop
								if (!stopping) {
									groups.get(i).setX(
											selectionData.get(i).getStartX());
									groups.get(i).setY(
											selectionData.get(i).getStartY());
									resumeNonRandomTile(i);
								}
							}
						}).setCallbackTriggers(TweenCallback.COMPLETE)
						.start(game.tweenManager);
			}
		});
	}

	/**
	 * Places the group off screen on the side opposite its direction of travel, pushed out by the
	 * tile size times a factor from 1.00 to 1.99; for example, with 800×480, a 100-wide tile and
	 * factor 1.5, x becomes -400 - 150 = -550. A group with a zero dx or dy is left where it is.
	 */
	public void setRandomPosition(int i) {

		if (selectionData.get(i) == null)
			return;

		FishingConfig.Tile t = selectionData.get(i);
		Group group = groups.get(i);

		// Place the tile off screen, on the side it moves away from
		if (t.getDx() > 0 && t.getDy() > 0) {
			group.setX(-game.getViewportWidth() / 2f
					- selections.get(i).getAnimationWidth()
					* generateRandomFactor());
			group.setY(-game.getViewportHeight() / 2f
					- selections.get(i).getAnimationHeight()
					* generateRandomFactor());
		} else if (t.getDx() > 0 && t.getDy() < 0) {
			group.setX(-game.getViewportWidth() / 2f
					- selections.get(i).getAnimationWidth()
					* generateRandomFactor());
			group.setY(game.getViewportHeight() / 2f
					+ selections.get(i).getAnimationHeight()
					* generateRandomFactor());
		} else if (t.getDx() < 0 && t.getDy() > 0) {
			group.setX(game.getViewportWidth() / 2f
					+ selections.get(i).getAnimationWidth()
					* generateRandomFactor());
			group.setY(-game.getViewportHeight() / 2f
					- selections.get(i).getAnimationHeight()
					* generateRandomFactor());
		} else if (t.getDx() < 0 && t.getDy() < 0) {
			group.setX(game.getViewportWidth() / 2f
					+ selections.get(i).getAnimationWidth()
					* generateRandomFactor());
			group.setY(game.getViewportHeight() / 2f
					+ selections.get(i).getAnimationHeight()
					* generateRandomFactor());
		}
	}

	/**
	 * killAll stops every tween on the shared manager, not only tile movement, so the groups
	 * freeze where they are and resume from that position.
	 */
	public void pauseTiles() {
		game.tweenManager.killAll();

		for (Tile p : specialPrizes) {
			if (p != null && p.isVisible()) {
				// Make transparent and hide
				Color c = p.getColor();
				p.setColor(c.r, c.g, c.b, 0);
				p.setVisible(false);
			}
		}

		for (TextTile p : prizes) {
			if (p != null && p.isVisible()) {
				// Make transparent and hide
				Color c = p.getColor();
				p.setColor(c.r, c.g, c.b, 0);
				p.setVisible(false);
			}
		}

		for (Animation animation : backgroundAnimations) {
			animation.pause();
		}
	}

	/**
	 * In the main phase, every tile whose Wardrobe is still visible plays its reveal, and every
	 * special and prize is placed at its tile's position; in the first phase, the remaining
	 * choices are revealed along with all pick counts.
	 */
	public void showAllPrizes() {
		int index = 0;

		if (mainPhase) {
			// Show all remaining animations and prizes
			for (Wardrobe w : selections) {
				if (w != null && w.isVisible()) {
					int selectionIndex = selections.indexOf(w);
					runRevealAnimation(selectionIndex);
				}
			}
			
			// The first tile's audio plays once for the whole reveal; a null first slot skips it.
			if(selectionData != null &&
					selectionData.get(0) != null &&
					selectionData.get(0).getAudio() != null){
				game.audio.startEventOneShot(selectionData.get(0).getAudio());
			}

			for (Tile p : specialPrizes) {
				if (p != null) {
					p.setPosition(groups.get(index).getX(), groups.get(index).getY());
					// Specials start at scale 0.3, so they are restored to full size here.
					p.setScale(1f);
					p.setVisible(true);
				}
				index++;
			}

			index = 0;

			for (TextTile p : prizes) {
				if (p != null) {
					p.setPosition(groups.get(index).getX(), groups.get(index).getY());
					p.setVisible(true);
				}
				index++;
			}
		} else {
			// Same as above, showing choice results
			
			if(pickChoiceData.get(0).getAudio() != null){
				game.audio.startEventOneShot(pickChoiceData.get(0).getAudio());
			}
						
			for(Wardrobe w : pickChoices){
				if(w.isVisible()){
					runRevealAnimation(pickChoices.indexOf(w));
				}
			}
			
			for (TextTile t : pickChoicePrizes) {
				t.setVisible(true);
			}
		}
	}
	
	/**
	 * Multiplier is the product of the collected values; for example, [2, 3] gives 6, and an empty
	 * list gives 1.
	 */
	public void updateLayout() {
		// Update action and multiplier number text
		txtActionsRemaining.setText(String.valueOf(choicesRemaining));
		
		//update multipliers
		int multiplier = 1;
		for(Integer m : multipliers){
			multiplier *= m;
		}
				
		// The level string is always "1/1".
		String levelString = String.valueOf(1) + "/" + String.valueOf(1);
		
		// informs the parent of any updates to show
		delegate.onBonusGameUpdate(score, multiplier, levelString);
	}
	
	/**
	 * One listener is shared by the first-phase choices and the moving tiles, and mainPhase
	 * decides which list the touched Wardrobe is looked up in. Returning true claims the touch.
	 */
	public InputListener choice = new InputListener() {
		@Override
		public boolean touchDown(InputEvent event, float x, float y, int pointer,
				int button) {
			if (readyToChoose && !stopping) {
				delegate.onBonusGameDirty();
				Wardrobe listenerActor = (Wardrobe) event.getListenerActor();

				if (mainPhase) {
					int index = selections.indexOf(listenerActor);
					
					// Prevent multiple taps
					if(index != -1){
						// check if fish already selected, if not -> execute else do not process the rest of event
						if(bonusGameResult.choiceId.contains(index + 1)){
							return false;
						}
					}else{ 
						return false;
					}
					
					// Blocks further touches until startMainPhase re-enables them after the 1920
					// ms delay.
					readyToChoose = false;
					choicesRemaining--;
					updateLayout();
					
					// Movement stops before the reveal, so the prize appears at the tile's frozen
					// position.
					pauseTiles();
					bonusGameResult.choiceId.add(index + 1); // choice id start at 1 on server
					
					// Check and play fish reveal animation and sound
					runRevealAnimation(index);
					
					if(selectionData.get(index).getAudio() != null){
						game.audio.startEventInstance(selectionData.get(index).getAudio());
					}
					
					// Reveal prizes
					if (specialPrizes.get(index) != null) {
						Tile tile = specialPrizes.get(index);
						tile.setPosition(groups.get(index).getX(), groups.get(index).getY());
						tile.showReward(500f, 100f, 80f);
						
						// Check audio
						String specialEventName = null;
						String specialEventEndGameName = null;
						if (config.getAudio() != null) {
							specialEventName = config.getAudio().getRevealSpecial();
							specialEventEndGameName = config.getAudio().getRevealGameOver();
						}
						if (specialEventName == null) {
							specialEventName = "BonusRevealSpecial";
						}
												
						// Based on external index of the special prizes
						switch (specialPrizes.get(index).id) {
						case 100:
							// 2X Multiplier
							game.audio.startEventInstance(specialEventName);
							multipliers.add(2);
							break;
						case 101:
							// 3X Multiplier
							game.audio.startEventInstance(specialEventName);
							multipliers.add(3);
							break;
						case 102:
							// 2 extra choices
							game.audio.startEventInstance(specialEventName);
							choicesRemaining += 2;
							break;
						case 103:
							// 3 extra choices
							game.audio.startEventInstance(specialEventName);
							choicesRemaining += 3;
							break;
						case 104:
							// End Game
							game.audio.startEventInstance(specialEventEndGameName);
							choicesRemaining = 0;
							stopping = true;
							break;
						}
						
						// Replay Highlight
						if (tile.hasHighlight()) {
							replaySelected = true;
							animateBonusSelected(680f, tile);
						}
					} else {
						final TextTile tile = prizes.get(index);
						tile.setPosition(groups.get(index).getX(), groups.get(index).getY());

						
						tile.setLabelColor(winLabelTextColor);
						tile.showReward(500f, 100f, 80f);
						
						// Replay Highlight
						if (tile.hasHighlight()) {
							replaySelected = true;
							animateBonusSelected(680f, tile);
						}
						
						// Only plain prizes add to score; specials change multipliers or the pick
						// count instead.
						score += prizes.get(index).id;
					}
					
					// Second update, so the delegate sees the new score, multiplier and pick count
					// after the special has been applied.
					updateLayout();

					// After a delay, start looped animation/move OR end game
					// depending on choicesRemaining
					Tween.call(new TweenCallback() {
						@Override
						public void onEvent(int type, BaseTween<?> source) {
							startMainPhase();
						}
					}).delay(1920f).start(game.tweenManager);
				} else {
					// Pick choice code
					int index = pickChoices.indexOf(listenerActor);
					
					// Looks the touched Wardrobe up among the first-phase choices.
					if(index == -1) return false;
					
					final TextTile t = pickChoicePrizes.get(index);
					readyToChoose = false;
					
					// Check if component exists, and if the bonus choice is already selected 
					if(bonusPickChoiceId != null && index == bonusPickChoiceId){
						// Player already selected bonus choice
						bonusPickChoiceSelected = true;
						bonusGameResult.choiceId.add(preSelectedTileId + 1);
					}
					
					// Pick Choice Reveal Sound
					String audioPickChoice = null;
					if(config.getAudio() != null){
						audioPickChoice = config.getAudio().getRevealSpecialChoice();
					}
					String audioEventName = audioPickChoice == null ? "BonusRevealSpecial" : audioPickChoice;
					
					game.audio.startEventInstance(audioEventName);
					
					if(pickChoiceData.get(index).getAudio() != null){
						game.audio.startEventInstance(pickChoiceData.get(index).getAudio());
					}
					
					runRevealAnimation(index);
					
					// Reveal prize
					t.setLabelColor(pickChoiceWinLabelTextColor);
					t.showReward(500f, 100f, 80f);
					// The touched tile's value replaces the starting pick count.
					choicesRemaining = (int) t.id;
					
					// Replay Highlight
					if (t.hasHighlight()) {
						replaySelected = true;
						animateBonusSelected(680f, t);
					}
					
					// Reveal all other choices, then show fish tiles
					Timeline.createSequence()
							.pushPause(1620f)
							.push(Tween.call(new TweenCallback() {
								@Override
								public void onEvent(int type, BaseTween<?> source) {
									// Show all remaining choices
									showAllPrizes();
								}
							}))
							.pushPause(1500f)
							.push(Tween.call(new TweenCallback() {
								@Override
								public void onEvent(int type, BaseTween<?> source) {
									// Transition into main game phase
									initMainPhase();
								}
							}))
							.start(game.tweenManager);
				}
				return true;
			} else {
				return false;
			}

		}
	};
	
	/**
	 * Makes a copy of the replay highlight behind the given actor; after the delay it becomes
	 * visible and flies over 1200 ms to the left edge, level with the panel's vertical centre,
	 * while scaling to 0.7.
	 */
	private void animateBonusSelected(float delay, Actor actor){
		final Tile tile = new Tile(game, 0);
		tile.setSprite(game.getTexture("bonus_tiles/ReplayHighlight"));
		tile.setPosition(actor.getX(), actor.getY());
		tile.setVisible(false);
		addActorBefore(actor, tile);
		
		// Left margin of 10 plus half the tile width; for example, an 800 viewport and a 64-wide
		// tile give 32 + 10 - 400 = -358.
		final float destX = tile.getWidth() / 2 + 10 - game.getViewportWidth() / 2f;
		Gdx.app.postRunnable(new Runnable(){
			@Override
			public void run() {
				Timeline.createSequence().push(Tween.call(new TweenCallback(){
					@Override
					public void onEvent(int type, BaseTween<?> source) {
						tile.setVisible(true);
					}
				}))
						.beginParallel()
						.push(Tween.to(tile, 1, 1200f).target(destX, panel == null ? tile.getY() : panel.getY() + panel.getHeight() / 2))
						.push(Tween.to(tile, 2, 1200f).target(0.7f, 0.7f)).end() // scale down
						.push(Tween.call(new TweenCallback(){
							@Override
							public void onEvent(int type, BaseTween<?> source) {
								// The first highlight to arrive is kept as replayTile, and any
								// later copy is removed on arrival.
								if(replayTile == null){
									replayTile = tile;
								}else{
									removeActor(tile);
								}
							}})).delay(delay).start(game.tweenManager);
			}
		});
	}
		
	/**
	 * Picks the first-phase or main-phase lists by mainPhase; out-of-range or null slots and tiles
	 * without a reveal animation are skipped, and such a tile's Wardrobe stays visible.
	 */
	public void runRevealAnimation(final int animIndex){
		final ArrayList<Wardrobe> animations;
		final ArrayList<?> data;
		if(mainPhase){
			animations = this.selections;
			data = this.selectionData;
		}else{
			animations = this.pickChoices;
			data = this.pickChoiceData;
		}
		
		if(animIndex < animations.size() && animIndex < data.size() && animIndex >= 0){
			if(animations.get(animIndex) != null){
				if(((FishingConfig.Animation) data.get(animIndex)).getRevealAnimation() == null){
					return;
				}
				
				Gdx.app.postRunnable(new Runnable(){
					@Override
					public void run() {
						// A new listener is added on every call; on completion it hides the
						// Wardrobe, and that hidden state is what resumeTiles and showAllPrizes
						// check.
						animations.get(animIndex).addListener(new Animation.KollageListener(){
							@Override
							public void animationComplete() {
								// Hide the animation, assuming that the fish is revealed
								animations.get(animIndex).setVisible(false);
							}
							
							@Override
							public void animationEvent(String code, String[] args) {
								if("playSound".equals(code)){
									game.audio.startEventOneShot(args[0]);
								}
							}
						});
						try {
							// Switch Reveal animation to a non-idle one
							animations.get(animIndex).playAnimation(((FishingConfig.Animation) data.get(animIndex)).getRevealAnimation(), Collections.EMPTY_SET, Collections.EMPTY_MAP, false, true);
						} catch (AnimationException e) {
							delegate.addAnimationError(e);
							delegate.showAnimationErrors();
						}
					}					
				});
			}
		}
	}
	
	/**
	 * Cuts at the last dot: "a.b.png" becomes "a.b", ".png" becomes an empty string, and a name
	 * without a dot is returned unchanged.
	 */
	public String stripExtension(String fileName) {
	    int pos = fileName.lastIndexOf(".");
	    if(pos != -1){
	    	return fileName.substring(0, pos);
	    }
	    return fileName;
	}
	
	/**
	 * Score times each collected multiplier times the game's own multiplier; for example, 150 × 2
	 * × 3 × 5 = 4500 with totalMultiplier 6. It also sets totalMultiplier, so it must run before
	 * that field is read.
	 */
	public long calculateWinnings() {
		long win = score;
		
		totalMultiplier = 1;
		
		for(Integer i : multipliers){
			win *= i;
			totalMultiplier *= i;
		}
		
		return win * bonusGameData.getMultiplier();
	}
	
	// Generate random scale from 1 to 2 to create distance
	public float generateRandomFactor() {
		// nextInt(100) gives 0 to 99, so the result ranges from 1.00 to 1.99.
		Random rand = new Random();
		return (rand.nextInt(100) / 100f + 1f);
	}
	
	/**
	 * Removes every built actor from the stage and empties all lists, keeping filler and
	 * background; it needs bonusGameData set, because the new result object takes its id.
	 */
	public void resetValues() {
		if(panel != null){
			panel.remove();
		}
		if(groups != null){
			for(Actor g : groups){
				if(g != null){
					g.remove();
				}
			}
		}
		if(pickChoices != null){
			for(Wardrobe w : pickChoices){
				if(w != null){
					w.stopAnimation();
					w.clear();
					w.remove();
				}
			}
		}
		if(pickChoicePrizes != null){
			for(Actor t : pickChoicePrizes){
				if(t != null){
					t.remove();
				}
			}
		}
		if(selections != null){
			for(Wardrobe w : selections){
				if(w != null){
					w.stopAnimation();
					w.clear();
					w.remove();
				}
			}
		}
		if(specialPrizes != null){
			for(Actor t : specialPrizes){
				if(t != null){
					t.remove();
				}
			}
		}
		if(prizes != null){
			for(Actor t : prizes){
				if(t != null){
					t.remove();
				}
			}
		}
		if(backgroundAnimations != null){
			for(Animation animation : backgroundAnimations){
				if(animation != null){
					animation.stop();
					animation.remove();
				}
			}
		}
		if(lblActionsRemaining != null){
			lblActionsRemaining.remove();
		}
		
		if(txtActionsRemaining != null){
			txtActionsRemaining.remove();
		}
		
		// A fresh result object is created rather than the old one cleared, so a result already
		// handed to the delegate keeps its values.
		bonusGameResult = new BonusGameResult();
		bonusGameResult.bonusGameId = bonusGameData.getId();
		bonusGameResult.choiceId = new ArrayList<Integer>();
		
		// Reset game state
		stopping = false;
		bonusPickChoiceId = null;
		preSelectedTileId = null;
		bonusPickChoiceSelected = false;
		
		specialPrizeList.clear();
		pickChoiceData.clear();
		pickChoices.clear();
		pickChoicePrizes.clear();
		selectionData.clear();
		selections.clear();
		groups.clear();
		specialPrizes.clear();
		prizes.clear();
		backgroundAnimations.clear();
		
		replaySelected = false;
		if(replayTile != null){
			replayTile.remove();
			replayTile = null;
		}
		
		readyToChoose = false;
		mainPhase = false;
		choicesRemaining = 0;
		score = 0;

		multipliers.clear();
	}
	
	/**
	 * Sets stopping first so pending movement callbacks do not restart any loop, then fills the
	 * result and hands it over before resetValues clears all state.
	 */
	public void endFishingGame(){
		
		stopping = true;
		
		// Without a replay pick, the replay cost set during init is cleared to zero.
		if(!replaySelected){
			bonusGameData.setReplayCost(0);
		}
		
		bonusGameResult.totalWinAmount	= calculateWinnings();
		bonusGameResult.score			= score;
		bonusGameResult.multiplier 		= totalMultiplier;
		bonusGameResult.modalStartBodyText = config.getModal().getEndBodyText();
		
		delegate.onEndBonusGame(bonusGameResult);
		
		resetValues();
	}
}
