/*
 * Shows a row of wheel-game prize slots, each with a container, a hidden red overlay, a label and
 * a hidden collect button, with a banner above them. setNextPrize fills the first free slot, and
 * setPrizeItem fades in its icon and amount on the render thread. After that, resolvePrizeActions
 * may start a looping red pulse while a bomb is in play. resolveBomb ends that loop, and
 * bombDangerCallback then either resets the bomb slot or explodes every prize and ends the game
 * through the delegate. The parallel lists are indexed by slot, and a null in prizeValues marks a
 * free slot.
 */
package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.StringUtility;
import ata.crayfish.casino.bonusgame.WheelGame;
import ata.crayfish.casino.interfaces.WheelGameChoice;
import ata.crayfish.models.ItemInterface;
import ata.crayfish.sprite.DistanceFieldLabel;
import ata.crayfish.sprite.SpriteActor;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.utils.Align;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;

/**
 * Children are laid out around local x = 0, so placing this group sets the centre of the prize
 * row.
 */
public class WheelPrizes extends Group {
	/* Logging tag */
	public static final String TAG = "WheelGame";
	
	/* Game objects */
	private CrayfishGame game;
	/**
	 * Receives the item lookup for non-bomb specials, the balance update after the final animation
	 * and the end of the game after an explosion.
	 */
	private WheelGame.WheelGameDelegate delegate;
	
	/* Configurations */
	private boolean bombDanger = false;
	/**
	 * Read only once bombDanger is false: true resets the bomb slot, false explodes every prize.
	 */
	private boolean defused = true;		// to know if to remove or leave
	/**
	 * Gap between slots; container width plus this padding is the pitch between slot centres.
	 */
	private float prizePadding = 15f;
	private float BUTTON_WIDTH = 55;
	private float BUTTON_HEIGHT = 22;
	private float TEXT_SHIFT = 20f;
	/**
	 * Captured from the labels in the constructor and restored by resetPrize after setPrizeItem
	 * shrank the text.
	 */
	private float ORIGINAL_FONT_SCALE_X = 0;
	private float ORIGINAL_FONT_SCALE_Y = 0;
	private float SMALL_PRIZE_FONT_SCALE = 0.8f;
	private float PRIZE_SIZE = 60;
	private float CHIP_SIZE = 40;
	
	/* Belongings within the Group */
	private ArrayList<Group> prizeGroups = new ArrayList<Group>();
	private ArrayList<SpriteActor> prizeContainers = new ArrayList<SpriteActor>();
	private ArrayList<SpriteActor> redContainers = new ArrayList<SpriteActor>();
	/**
	 * Actor shown in each slot; null until setPrizeItem places one and again after resetPrize
	 * finishes.
	 */
	private ArrayList<Actor> prizes = new ArrayList<Actor>();
	private ArrayList<DistanceFieldLabel> prizesText = new ArrayList<DistanceFieldLabel>();
	/**
	 * Choice held by each slot; null means the slot is free for setNextPrize.
	 */
	private ArrayList<WheelGameChoice> prizeValues = new ArrayList<WheelGameChoice>();
	private ArrayList<Group> collectButtons = new ArrayList<Group>();
	private ArrayList<DistanceFieldLabel> animatedText = new ArrayList<DistanceFieldLabel>();
	private Group banner;
	private DistanceFieldLabel bannerText;
	
	// Stores the number of prizes
	private int numPrizes;
	
	// A map of all items, used to look up the balance gift of an item prize
	ImmutableMap<Integer, ItemInterface> itemsMap;	

	/**
	 * Builds numPrizes slots centred on x = 0, then the banner; at least one prize is needed
	 * because the banner reads the first container's height.
	 */
	public WheelPrizes(CrayfishGame game, WheelGame.WheelGameDelegate delegate, int numPrizes, ImmutableMap<Integer, ItemInterface> itemsMap)	{
		this.game = game;
		this.delegate = delegate;
		this.numPrizes = numPrizes;
		this.itemsMap = itemsMap;
		
		for(int i=0; i<numPrizes; i++)	{
			Group prizeGroup = new Group();
			// numPrizes/2 is integer division, so 5 prizes give offsets -2..2 and 4 prizes give
			// -2..1, which leaves an even row shifted half a pitch to the left.
			float position = i - (float)Math.floor(numPrizes/2);	// the slot offset from the centre, used for the X coordinate
		
			SpriteActor prizeContainer = new SpriteActor(game.getTexture("containers/prize_container"));
			// The slot centre is pitch * offset, where pitch = container width + prizePadding;
			// e.g. a 100-wide container at offset -2 gets x = 115 * -2 - 50 = -280.
			prizeContainer.setPosition(((prizeContainer.getWidth() + prizePadding) * position) - prizeContainer.getWidth()/2, 0);
			prizeContainers.add(prizeContainer);
			prizeGroup.addActor(prizeContainer);
			
			SpriteActor prizeRedContainer = new SpriteActor(game.getTexture("containers/prize_red_container"));
			prizeRedContainer.setPosition(((prizeRedContainer.getWidth() + prizePadding) * position) - prizeRedContainer.getWidth()/2, 0);
			Color redColor = prizeRedContainer.getColor();
			// The red overlay starts fully transparent; the explosion branch of bombDangerCallback
			// later sets its alpha back to 1.
			prizeRedContainer.setColor(redColor.r, redColor.g, redColor.b, 0f);
			redContainers.add(prizeRedContainer);
			prizeGroup.addActor(prizeRedContainer);
			
			DistanceFieldLabel label = new DistanceFieldLabel(game, "Langdon", 30f, Color.WHITE);
			label.setPosition((prizeRedContainer.getWidth() + prizePadding) * position, prizeRedContainer.getHeight()/2);
			label.setAlignment(Align.center);
			label.setText("?");
			
			// Every label is built the same way, so each iteration stores the same scale.
			ORIGINAL_FONT_SCALE_X = label.getFontScaleX();
			ORIGINAL_FONT_SCALE_Y = label.getFontScaleY();
			
			prizesText.add(label);
			prizeGroup.addActor(label);
			
			prizeGroups.add(prizeGroup);
			addActor(prizeGroup);
			
			Group prizeButton = new Group();
			SpriteActor buttonGreen = new SpriteActor(game.getTexture("buttons/green_button"));
			buttonGreen.setPosition(((prizeRedContainer.getWidth() + prizePadding) * position) - buttonGreen.getWidth()/2, -buttonGreen.getHeight());
			// The origin is at the top centre, so scaling to BUTTON_WIDTH by BUTTON_HEIGHT keeps
			// the button hanging just under its slot.
			buttonGreen.setOrigin(buttonGreen.getWidth()/2, buttonGreen.getHeight());
			buttonGreen.setScale(BUTTON_WIDTH/buttonGreen.getWidth(), BUTTON_HEIGHT/buttonGreen.getHeight());			
			prizeButton.addActor(buttonGreen);
			
			DistanceFieldLabel collectButtonText = new DistanceFieldLabel(game, "Langdon", 12f, Color.WHITE);	
			collectButtonText.setPosition((prizeRedContainer.getWidth() + prizePadding) * position, -BUTTON_HEIGHT + 8);
			collectButtonText.setAlignment(Align.center);
			collectButtonText.setText("COLLECT");
			
			prizeButton.addActor(collectButtonText);
			// Buttons and animated labels are added to this group rather than the prize group, so
			// the dimming applied on collect does not touch them.
			prizeButton.setVisible(false);
			
			// One shared listener serves every button; it finds the slot from the button's index
			// in collectButtons.
			prizeButton.addListener(collectListener);
			collectButtons.add(prizeButton);
			addActor(prizeButton);
			
			DistanceFieldLabel animatedTextLabel = new DistanceFieldLabel(game, "Langdon", 10f, Color.WHITE);
			animatedTextLabel.setPosition((prizeRedContainer.getWidth() + prizePadding) * position, -BUTTON_HEIGHT + 8);
			animatedTextLabel.setAlignment(Align.center);
			animatedTextLabel.setText("500");
			// Stays hidden until the collect listener sets its text and shows it.
			animatedTextLabel.setVisible(false);
			
			animatedText.add(animatedTextLabel);
			addActor(animatedTextLabel);
			
			// Null placeholders keep all lists the same length, so later set(i, ...) calls work
			// and a null value marks a free slot.
			prizes.add(null);
			prizeValues.add(null);
		}
		
		banner = new Group();
		Actor ribbon = new SpriteActor(game.getTexture("containers/wheel_ribbon"));
		// The ribbon is centred on x = 0 and sits on top of the containers.
		ribbon.setPosition(-ribbon.getWidth()/2, prizeContainers.get(0).getHeight());
		banner.addActor(ribbon);
		bannerText = new DistanceFieldLabel(game, "Langdon", 20f, new Color(254.f/255.f, 252.f/255.f, 131.f/255.f, 1f));
		bannerText.setPosition(0f, ribbon.getY() + 22.5f);
		bannerText.setAlignment(Align.center);
		bannerText.setText("SWIPE TO SPIN AND WIN!");

		banner.addActor(bannerText);
		addActor(banner);
	}
	


	/**
	 * Posts to the render thread and builds one hidden copy per prize label. After 1500 ms it
	 * copies each label's text and position into its copy, moves all copies together over 500 ms
	 * with tween type 1 to (-20, 270), then removes them and asks the delegate to update the
	 * balance.
	 */
	public void animateFinalWinning()	{
		Gdx.app.postRunnable(new Runnable()	{
			@Override
			public void run() {
				final ArrayList<DistanceFieldLabel> doubleText = new ArrayList<DistanceFieldLabel>();
				
				for(DistanceFieldLabel d : prizesText)	{
					DistanceFieldLabel copiedText = new DistanceFieldLabel(game, "Langdon", 30f, Color.WHITE);
					copiedText.setAlignment(Align.center);
					copiedText.setFontScale(SMALL_PRIZE_FONT_SCALE);
					copiedText.setVisible(false);
					addActor(copiedText);
					
					doubleText.add(copiedText);
				}
				
				// The builder is split: timeline holds the open parallel block, so the loop below
				// pushes one tween per copy before end() closes it.
				Timeline timeline = Timeline.createSequence()
						.delay(1500)
							.push(
								Tween.call(new TweenCallback() {
									@Override
									public void onEvent(int type, BaseTween<?> source) {
										for (int j=0; j<prizesText.size(); j++) {
											DistanceFieldLabel pt = prizesText.get(j);
											DistanceFieldLabel dt = doubleText.get(j);
											dt.setPosition(pt.getX(), pt.getY());
											// Text is read here, when the delay ends, not when the
											// copies were created.
											dt.setText(pt.getText());
											dt.setVisible(true);
										}
									}
								})
							)
							.beginParallel();
								for(DistanceFieldLabel d : doubleText)	{
									timeline.push(Tween.to(d, 1, 500).target(-20f, 270f));
								}
				timeline.end()
							.push(
									Tween.call(new TweenCallback() {
										@Override
										public void onEvent(int type, BaseTween<?> source) {
											// Copies are removed only after every move tween has
											// finished.
											for(DistanceFieldLabel d : doubleText)	removeActor(d);
											delegate.onUpdateNavBarBalance();
										}
									})
							)
						.start(game.tweenManager);
			}
		});
	}
	
	/**
	 * Width of the whole row as numPrizes pitches; e.g. 5 containers 100 wide give (100 + 15) * 5
	 * = 575.
	 */
	@Override
	public float getWidth()	{
		if(prizeContainers.get(0) != null)	return (prizeContainers.get(0).getWidth() + prizePadding) * numPrizes;
		else	return 0;
	}
	
	/**
	 * Set the next available prize
	 * @param wheelGameChoice	the choice to place in the first free prize container
	 */
	public void setNextPrize(WheelGameChoice wheelGameChoice)		{
		// Scans left to right and fills only the first null slot; if every slot holds a value, the
		// choice is dropped. A slot freed by resetPrize counts as free only after its fade
		// completes.
		for(int i=0; i<numPrizes; i++)	{
			if(prizeValues.get(i) == null)	{
				prizeValues.set(i, wheelGameChoice);
				
				// check the specials list of this choice, if there are none, this item is a winning amount
				if(wheelGameChoice.getSpecials() == null || wheelGameChoice.getSpecials().size() == 0 )	{
					setPrizeItem(i, new SpriteActor(game.getTexture("icons/top_bar_chips")), wheelGameChoice);
				}
				else	{
					// A first special of type 4 gets a bomb icon; for any other special the
					// delegate receives the slot index, 102 and the choice, and no icon is placed
					// here.
					if(wheelGameChoice.getSpecials().get(0).getType() == 4)	{
						setPrizeItem(i, new SpriteActor(game.getTexture("icons/bomb")), wheelGameChoice);
					}	else	{						
						delegate.onGetWheelItem(i, 102, wheelGameChoice);
					}
				}				
				
				break;
			}
		}
	}

	/**
	 * Set the items inside the prize containers
	 * @param index				the prize container index
	 * @param prize				the actor to show inside the container
	 * @param wheelGameChoice	the choice that this prize is related to
	 */
	public void setPrizeItem(final int index, final Actor prize, final WheelGameChoice wheelGameChoice)	{
		// Runs on the render thread; the guard drops the call if the slot's value was cleared or
		// changed before it ran, e.g. by resetPrize.
		Gdx.app.postRunnable(new Runnable()	{
			@Override
			public void run() {
				if(!wheelGameChoice.equals(prizeValues.get(index)))		return;
				
				boolean pushOnStage = true;
				
				// must remove it first from the stage
				if(prizes.get(index) != null)	{
					prizes.get(index).remove();
					pushOnStage = false;
				}
				
				Color color = prize.getColor();
				// Starts transparent so the reveal tween can fade it in.
				prize.setColor(color.r, color.g, color.b, 0f);
				
				prize.setOrigin(prize.getWidth()/2, prize.getHeight()/2);
				// Centred in its container and raised 10 units, which leaves room for the text
				// that is later shifted down by TEXT_SHIFT.
				prize.setPosition(prizeContainers.get(index).getX() + prizeContainers.get(index).getWidth()/2 - prize.getWidth()/2, prizeContainers.get(index).getY() + prizeContainers.get(index).getHeight()/2 - prize.getHeight()/2 + 10);
				
				// Scales the longer side to CHIP_SIZE; e.g. an 80x64 icon gets 40/80 = 0.5.
				if(prize.getHeight() > prize.getWidth()) 	prize.setScale(CHIP_SIZE/prize.getHeight());
				else											prize.setScale(CHIP_SIZE/prize.getWidth());
							
				prizes.set(index, prize);
				prizeGroups.get(index).addActor(prize);
				
				// Add the special text
				String winning = "";
				if(prizeValues.get(index).getSpecials() == null || prizeValues.get(index).getSpecials().size() == 0)	{	// customer wins an amount
					winning = StringUtility.formatDecimal(prizeValues.get(index).getWinAmount(), true);
				}	
				else	{
					if(prizeValues.get(index).getSpecials().get(0).getType() == 4)	 {	// customer has chosen a bomb
						winning = "BOMB!";
					}
					else	{						
						// For item specials the first special's value is an item id, and the text
						// shows that item's balance gift from itemsMap.
						int id = prizeValues.get(index).getSpecials().get(0).getValue();
						winning = StringUtility.formatDecimal(itemsMap.get(id).getBalanceGift(), true);
					}
				}

				if(pushOnStage)	{	// the prize is a first time new comer to the stage, proceed normally
					final String collectString = winning;
					// Tweens the label with type 5 to 0 over 800 ms, then swaps in the prize text,
					// shifted down by TEXT_SHIFT and at the smaller scale. Icon and label then
					// tween together over 800 ms, and on completion resolvePrizeActions checks for
					// a bomb.
					Timeline.createSequence()
					.push(Tween.to(prizesText.get(index), 5, 800).target(0f))
					.push(
						Tween.call(new TweenCallback() {
							@Override
							public void onEvent(int type, BaseTween<?> source) {
								prizesText.get(index).setText(collectString);
								prizesText.get(index).setPosition(prizesText.get(index).getX(), prizesText.get(index).getY() - TEXT_SHIFT);
								prizesText.get(index).setFontScale(SMALL_PRIZE_FONT_SCALE);
							}
						})
					)
					.beginParallel()
						.push(Tween.to(prizes.get(index), 4, 800).target(1f))
						.push(Tween.to(prizesText.get(index), 5, 800).target(1f))
					.end()
					.setCallback(new TweenCallback() {
						@Override
						public void onEvent(int type, BaseTween<?> source) {
							resolvePrizeActions(index);
						}
					})
					.setCallbackTriggers(TweenCallback.COMPLETE)
					.start(game.tweenManager);
				}	else	{	// the prize is already on the stage
					// Restores the full alpha removed above, since no reveal tween runs in this
					// branch.
					prize.setColor(color.r, color.g, color.b, 1f);
				}				
			}
		});		
	}
	
	public InputListener collectListener = new InputListener()	{
		@Override
		public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
			// Returns false when the actor holding this listener is not one of collectButtons;
			// otherwise the touch is consumed.
			Group prizeButton = (Group)event.getListenerActor();
			final int index = collectButtons.indexOf(prizeButton);
			
			if(index == -1)	return false;
			
			collectButtons.get(index).setVisible(false);
			
			// Plain wins float the raw win amount, and a first special of type 5 floats an empty
			// string; other specials keep whatever text the label already had.
			if(prizeValues.get(index).getSpecials() == null || prizeValues.get(index).getSpecials().size() == 0)	{
				animatedText.get(index).setText(String.valueOf(prizeValues.get(index).getWinAmount()));
			}	else if(prizeValues.get(index).getSpecials().get(0).getType() == 5)	{
				animatedText.get(index).setText("");
			}
			
			animatedText.get(index).setVisible(true);
			Tween.to(animatedText.get(index), 1, 1000).target(0f, 100).setCallback(new TweenCallback() {
				@Override
				public void onEvent(int type, BaseTween<?> source) {
					animatedText.get(index).setVisible(false);
					// Puts the label back under the slot centre so the next collect starts from
					// the same place.
					animatedText.get(index).setPosition(prizeContainers.get(index).getX() + prizeContainers.get(index).getWidth()/2, -BUTTON_HEIGHT + 8);
				}
			}).setCallbackTriggers(TweenCallback.COMPLETE).start(game.tweenManager);

			Color c = prizeGroups.get(index).getColor();
			// Dims the whole slot to 0.7 alpha to mark it collected; resetPrize restores 1.
			prizeGroups.get(index).setColor(c.r, c.g, c.b, 0.7f);
			
			return true;
		}
	};
	
	/**
	 * Resolve the special actions of this prize, like the bomb danger
	 */
	public void resolvePrizeActions(int index)	{		
		// Checking the specials, if the choice is a bomb, then it needs special attention
		if(isBomb(index))	{			
			// Called when a reveal finishes; the pulse started here repeats through
			// bombDangerCallback until resolveBomb clears this flag.
			bombDanger = true;
			showBombDanger();
		}
	}
	
	/**
	 * Resolving the bomb danger and the bomb special items on the prizes
	 */
	public void resolveBomb(boolean defused)	{
		// The pulse loop reads these flags only when its current round ends, so the reset or
		// explosion follows up to one 1000 ms round later.
		this.defused = defused;
		this.bombDanger = false;
	}
	
	private TweenCallback bombDangerCallback = new TweenCallback() {
		@Override
		public void onEvent(int type, BaseTween<?> source) {
			// Still in danger, so another pulse round starts over all filled slots.
			if(bombDanger)	{
				showBombDanger();
			}	else 	{	// the bomb is defused or totally exploded (not in danger anymore)
				if(defused)	{
					// When defused, only the first bomb slot found is reset.
					for(int i=0; i<numPrizes; i++)	{
						if(isBomb(i))	{
							resetPrize(i);
							break;
						}
					}
				}	else {	// now the bomb is totally exploded over the items
					for(int i=0; i<numPrizes; i++)	{
						// Stops at the first free slot, since slots are filled left to right.
						if(prizeValues.get(i) == null)	break;
						
						Color ct = redContainers.get(i).getColor();
						redContainers.get(i).setColor(ct.r, ct.g, ct.b, 1f);
						
						if(isBomb(i))		{
							// The start scale is captured so the seven 80 ms steps alternate
							// between 1.2 and 0.8 of it; the last step leaves the bomb at 1.2
							// times its size when explosionCallback fires.
							final float startScaleX = prizes.get(i).getScaleX();
							final float startScaleY = prizes.get(i).getScaleY();
							
							final int bombIndex = i;
							
							Gdx.app.postRunnable(new Runnable()	{
								@Override
								public void run() {
									Timeline.createSequence()
									.push(Tween.to(prizes.get(bombIndex), 2, 80).target(startScaleX * 1.2f, startScaleY * 1.2f))
									.push(Tween.to(prizes.get(bombIndex), 2, 80).target(startScaleX * 0.8f, startScaleY * 0.8f))
									.push(Tween.to(prizes.get(bombIndex), 2, 80).target(startScaleX * 1.2f, startScaleY * 1.2f))
									.push(Tween.to(prizes.get(bombIndex), 2, 80).target(startScaleX * 0.8f, startScaleY * 0.8f))
									.push(Tween.to(prizes.get(bombIndex), 2, 80).target(startScaleX * 1.2f, startScaleY * 1.2f))
									.push(Tween.to(prizes.get(bombIndex), 2, 80).target(startScaleX * 0.8f, startScaleY * 0.8f))
									.push(Tween.to(prizes.get(bombIndex), 2, 80).target(startScaleX * 1.2f, startScaleY * 1.2f))
									.setCallback(explosionCallback)
									.setCallbackTriggers(TweenCallback.COMPLETE)
									.start(game.tweenManager);									
								}
							});
						}
					}
				}
			}
		}
	};

	/**
	 * Replaces every placed prize with an explosion icon whose height is scaled to PRIZE_SIZE,
	 * hides each prize label, plays the sound and ends the game through the delegate 2000 ms
	 * later.
	 */
	private TweenCallback explosionCallback = new TweenCallback() {
		@Override
		public void onEvent(int type, BaseTween<?> source) {
			game.audio.startEventInstance("AviationThunder");
			for(int i=0; i<numPrizes; i++)	{
				// Empty slots keep nothing to explode.
				if(prizes.get(i) == null)	continue;
				
				SpriteActor explosion = new SpriteActor(game.getTexture("icons/explosion"));
				explosion.setOrigin(explosion.getWidth()/2, explosion.getHeight()/2);
				explosion.setPosition(prizeContainers.get(i).getX() + prizeContainers.get(i).getWidth()/2 - explosion.getWidth()/2,
						prizeContainers.get(i).getY() + prizeContainers.get(i).getHeight()/2 - explosion.getHeight()/2);
				explosion.setScale(PRIZE_SIZE/explosion.getHeight());
				
				prizes.get(i).remove();
				prizes.set(i, explosion);
				prizeGroups.get(i).addActor(explosion);
				
				Color c = prizesText.get(i).getColor();
				prizesText.get(i).setColor(c.r, c.g, c.b, 0f);
			}
			
			Gdx.app.postRunnable(new Runnable()	{
				@Override
				public void run() {
					Tween.call(new TweenCallback() {
						@Override
						public void onEvent(int type, BaseTween<?> source) {
							delegate.onEndGame();
						}
					}).delay(2000).start(game.tweenManager);
				}
			});
		}
	};

	/** 
	 * Show the red color of the container to indicate the possibility of a bomb presence somewhere
	 */
	public void showBombDanger()	{
		// Builds one pulse per filled slot; i is advanced inside the body so the look-ahead can
		// tell whether this is the last filled slot.
		for(int i=0; i<numPrizes; )	{
			if(prizeValues.get(i) == null)	break;
			
			Timeline timeline = null;
			
			if(isBomb(i))	{
				float fixedScaleX = prizes.get(i).getScaleX();
				float fixedScaleY = prizes.get(i).getScaleY();
				
				// A bomb also grows to 1.5 times its scale and back while its overlay pulses; the
				// scales are read when the timeline is built.
				timeline = Timeline.createSequence()
				.beginParallel()
					.push(Tween.to(redContainers.get(i), 4, 500).target(1f))
					.push(Tween.to(prizes.get(i), 2, 500).target(fixedScaleX * 1.5f, fixedScaleY * 1.5f))
				.end()
				.beginParallel()
					.push(Tween.to(redContainers.get(i), 4, 500).target(0f))
					.push(Tween.to(prizes.get(i), 2, 500).target(fixedScaleX, fixedScaleY))
				.end();
			}	else {
				timeline = Timeline.createSequence()
				.push(Tween.to(redContainers.get(i), 4, 500).target(1f))
				.push(Tween.to(redContainers.get(i), 4, 500).target(0f));
			}
			
			i++;	// Just to pick the next container and its prize			
			// Only the last filled slot's timeline gets bombDangerCallback, so the loop restarts
			// once per round rather than once per slot; e.g. with slots 0 to 2 filled and slot 3
			// free, only slot 2's pulse triggers the next round.
			if(numPrizes == i || prizeValues.get(i) == null)	{
				timeline.setCallback(bombDangerCallback).setCallbackTriggers(TweenCallback.COMPLETE);
			}
			
			final Timeline dangerSequence = timeline;
			// Started on the render thread.
			Gdx.app.postRunnable(new Runnable()	{
				@Override
				public void run() {
					dangerSequence.start(game.tweenManager);
				}
			});
		}
	}


	/**
	 * Reset the specified prize container back to its empty state
	 */
	public void resetPrize(final int index)	{
		// Does nothing for an empty slot. Otherwise it fades icon and label, restores the "?"
		// text, its position and its original scale, and fades the label back. Only on completion
		// does it remove the actor and free the slot for setNextPrize.
		Gdx.app.postRunnable(new Runnable()	{
			@Override
			public void run() {
				if(prizes.get(index) == null) {
					return;
				}											
				
				Color c = prizeGroups.get(index).getColor();
				// Undoes the 0.7 dimming applied by the collect listener.
				prizeGroups.get(index).setColor(c.r, c.g, c.b, 1f);
				
				Timeline.createSequence()
				.beginParallel()
					.push(Tween.to(prizes.get(index), 4, 800).target(0f))
					.push(Tween.to(prizesText.get(index), 5, 800).target(0f))
				.end()
				.push(
					Tween.call(new TweenCallback() {
						@Override
						public void onEvent(int type, BaseTween<?> source) {
							prizesText.get(index).setText("?");
							// Reverses the TEXT_SHIFT drop applied in setPrizeItem.
							prizesText.get(index).setPosition(prizesText.get(index).getX(), prizesText.get(index).getY() + TEXT_SHIFT);
							prizesText.get(index).setFontScale(ORIGINAL_FONT_SCALE_X, ORIGINAL_FONT_SCALE_Y);
						}
					})
				)
				.push(Tween.to(prizesText.get(index), 5, 800).target(1f))
				.setCallback(new TweenCallback() {
					@Override
					public void onEvent(int type, BaseTween<?> source) {
						prizes.get(index).remove();
						prizes.set(index, null);
						prizeValues.set(index, null);
					}
				})
				.setCallbackTriggers(TweenCallback.COMPLETE)
				.start(game.tweenManager);
			}
		});
		
		
	}

	public void setBannerVisibility(boolean visibility)	{
		banner.setVisible(visibility);
	}
	
	public void setBannerText(String text)	{
		// The text is always shown upper-cased.
		bannerText.setText(text.toUpperCase());
	}
	
	public boolean isBomb(int index)	{
		// Each link is checked in order, so empty slots or choices without specials give false
		// instead of failing; a bomb is a first special of type 4.
		return (prizeValues.get(index) != null &&
				prizeValues.get(index).getSpecials() != null &&
				prizeValues.get(index).getSpecials().size() != 0 &&
				prizeValues.get(index).getSpecials().get(0).getType() == 4);
	}
}
