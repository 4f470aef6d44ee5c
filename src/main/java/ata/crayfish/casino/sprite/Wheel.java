/*
 * Draws a prize wheel as a scene2d group and spins it with tweens on the game's tween manager. The
 * constructor works out the wedge geometry from the frame texture. setBonusGame and setupWheel
 * build one rotated group per segment, each holding a generated sector texture, an icon and text;
 * updateWheel and setWheelItem later replace one wedge or its item. spinWheel starts repeated
 * constant-speed legs, and the end of each leg either starts another leg, snaps back after
 * stopWheel, or, once setResult has picked a landing angle, eases onto it, pulses the winning
 * wedge and tells the delegate. The spinning, stopping, ready and resultIndex fields carry this
 * state between calls.
 */
package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.casino.bonusgame.WheelGame;
import ata.crayfish.casino.interfaces.WheelGameChoice;
import ata.crayfish.casino.interfaces.slots.BonusGameData;
import ata.crayfish.sprite.DistanceFieldLabel;
import ata.crayfish.sprite.SpriteActor;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenEquations;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayList;
import java.util.List;

public class Wheel extends Group
{
	public static final String TAG = "WheelGame";
	
	private static final float ITEM_SIZE = 50.0f;
	private static final float PRIZE_SIZE = 25.0f;
	
	/**
	 * Pixel width of the frame's rim. It is subtracted from half the frame width to give the
	 * radius the wedges are drawn to.
	 */
	private float WHEEL_BORDER_WIDTH = 18.0f;
	
	private CrayfishGame game;
	private WheelGame.WheelGameDelegate delegate;
	
	private boolean ready = false;
	
	/**
	 * The code divides these by 1000 to turn degrees per second into degrees per leg, so they are
	 * treated as milliseconds.
	 */
	private float HIGH_SPEED_DURATION = 2000;
	private float SLOWDOWN_DURATION = 3500;
	
	/**
	 * Degrees per second, signed; the sign decides which way the slowdown rounds onto the landing
	 * angle.
	 */
	private float angularVelocity = 0.0f;
	private float startingRotation = 0;
	
	/**
	 * Share of a wedge's angle the landing point may fall in, centered on that wedge.
	 */
	private float constrictor = 0.80f;
	/**
	 * Landing rotation modulo 360. It is -1 from setBonusGame until setResult runs.
	 */
	private float finalAngle = 0;
	
	private boolean spinning = false;
	private boolean stopping = false;

	private int numSegments;
	/**
	 * Prize order is wedge order: prizes.get(i) is drawn in wedge i.
	 */
	private ArrayList<WheelGameChoice> prizes = new ArrayList<WheelGameChoice>();
	/**
	 * While this is -1, spinCallback keeps starting new high-speed legs.
	 */
	private int resultIndex = -1;
	
	private List<Color> colors = new ArrayList<Color>();
	private List<Group> wheelSegments = new ArrayList<Group>();
	private List<Group> wheelSegmentContents = new ArrayList<Group>();
	/**
	 * For each wedge, the item actor last added by setWheelItem, or null.
	 */
	private List<Actor> itemPlaceholders = new ArrayList<Actor>();
	
	private Actor wheelFrame;
	private Group wheel;
	
	
	public Wheel(CrayfishGame game, WheelGame.WheelGameDelegate delegate, int numSegments, Color textColor, List<Color> colors)
	{
		this.game = game;
		this.delegate = delegate;
		this.numSegments = numSegments;
		
		wheelFrame = new SpriteActor(game.getTexture("wheel_border1"));
		wheelFrame.setOrigin(wheelFrame.getWidth() / 2.0f, wheelFrame.getHeight() / 2.0f);
		
		// Example: a frame 400 wide with 8 segments gives radius 182, angle 2π/8 radians and
		// angleDeg 45.
		radius = wheelFrame.getWidth() / 2.0f - WHEEL_BORDER_WIDTH;
	    arcLength = (2.0f * Math.PI * radius) / numSegments;
	    angle = arcLength / radius;
	    angleDeg = (angle * 180.0f) / (Math.PI);
	    
	    // Half a wedge plus whole wedges until reaching at least 90: with 45-degree wedges this
	    // goes 22.5, 67.5, then 112.5. The half offset leaves a wedge boundary, not a wedge
	    // center, at the top at rest.
	    startingRotation = (float) angleDeg / 2.0f;
	    while (startingRotation < 90)
	    	startingRotation += (float) angleDeg;
		
		this.textColor = textColor;
		this.colors = colors;
		
		wheel = new Group();
		wheel.setOrigin(wheelFrame.getWidth() / 2.0f, wheelFrame.getHeight() / 2.0f);
		
		// The frame is added after the wheel so it draws over the wedges.
		addActor(wheel);
		addActor(wheelFrame);
	}

	@Override
	public float getHeight()
	{
		return wheelFrame.getHeight();
	}

	@Override
	public float getWidth()
	{
		return wheelFrame.getWidth();
	}
	
	/**
	 * Set only in the constructor. angle is 2π/numSegments in radians; angleDeg is the same angle
	 * in degrees.
	 */
	private double radius;
	private double arcLength;
	private double angle;
	private double angleDeg;
	
	public void spinWheel(float initialVelocity)
	{
		spinning = true;
		
		// Divides a rim speed by the radius to get radians per second, then converts to degrees.
		// Example: 364 with radius 182 gives 2 rad/s, about 114.6 degrees per second, so about 229
		// degrees per 2000 leg.
		angularVelocity = (initialVelocity / (float) radius) * 57.295776f;
		final float rotation = angularVelocity * HIGH_SPEED_DURATION / 1000.0f;
		
		performSpin(rotation);
	}
	
	public void performSpin(final float rotation)
	{
		// Posted so the tween starts on the application thread. Each leg runs linearly from the
		// current rotation, and spinCallback decides what follows.
		Gdx.app.postRunnable(new Runnable()
		{	
			@Override
			public void run()
			{
				Tween.to(wheel, 3, HIGH_SPEED_DURATION).target(wheel.getRotation() + rotation).ease(TweenEquations.easeNone).setCallback(spinCallback).setCallbackTriggers(TweenCallback.COMPLETE).start(game.tweenManager);
			}
		});
	}
	
	
	private TweenCallback spinCallback = new TweenCallback()
	{	
		@Override
		public void onEvent(int type, BaseTween<?> source)
		{	
			// stopWheel was called during this leg, so the spin is dropped and the wheel snaps
			// back to its rest rotation without a result. This check comes before the result
			// check, so it also wins when a result exists.
			if (stopping)
			{
				wheel.setRotation(startingRotation);
				stopping = false;
				spinning = false;
				ready = true;
			}
			else if (resultIndex == -1)
				performSpin(angularVelocity * HIGH_SPEED_DURATION / 1000.0f);
			else
			{
				// A result exists, so this is the last fast leg. The slowdown reports to
				// stopCallback, which clears stopping again.
				stopping = true;
				
				// start at the current position
				final float targetRotation = wheel.getRotation() + (angularVelocity / 4.0f * SLOWDOWN_DURATION / 1000.0f);
				// A quarter of the fast speed over the slowdown time gives the base travel.
				// adjustRotation then adds less than a turn so the end lands on finalAngle modulo
				// 360. Forward example: finalAngle 100, target 1250, 1250 % 360 = 170, adjust -70
				// becomes 290, end 1540, which is 100 modulo 360.
				float adjustRotation = 0;
				
				if (angularVelocity > 0)
				{
					adjustRotation = (finalAngle - (targetRotation % 360.0f));
					if (!(adjustRotation > 0))
						adjustRotation += 360.0f;
				}
				else
				{
					// Java's % keeps the sign of a negative rotation, so the backward adjustment
					// is kept at zero or below. Example: finalAngle 100, target -500, -500 % 360 =
					// -140, adjust 100 - 360 + 140 = -120, end -620, which is 100 modulo 360.
					adjustRotation = (finalAngle - 360.0f - (targetRotation % 360.0f)); 
					if (adjustRotation > 0)
						adjustRotation -= 360.0f; 
				}
				
				final float adjustedTargetRotation = targetRotation + adjustRotation;
				
				Gdx.app.postRunnable(new Runnable()
				{	
					@Override
					public void run()
					{
						// easeOutQuart slows the wheel into the adjusted target without turning
						// back.
						Tween.to(wheel, 3, SLOWDOWN_DURATION).target(adjustedTargetRotation).ease(TweenEquations.easeOutQuart).setCallback(stopCallback).setCallbackTriggers(TweenCallback.COMPLETE).start(game.tweenManager);
					}
				});
			}
		}
	};
	
	private TweenCallback stopCallback = new TweenCallback()
	{
		@Override
		public void onEvent(int type, BaseTween<?> source)
		{	
			// ready stays false after a result; setBonusGame and updateWheel set it again.
			spinning = false;
			stopping = false;
			ready = false;
			
			// Alternates the winning wedge's contents between targets 1.1 and 0.8 in seven steps
			// of 215, settling at 1.0. The delegate below is told before this posted sequence
			// starts.
			Gdx.app.postRunnable(new Runnable()
			{
				@Override
				public void run()
				{
					Timeline.createSequence()
						.push(Tween.to(wheelSegmentContents.get(resultIndex), 2, 215).target(1.1f, 1.1f))
						.push(Tween.to(wheelSegmentContents.get(resultIndex), 2, 215).target(0.8f, 0.8f))
						.push(Tween.to(wheelSegmentContents.get(resultIndex), 2, 215).target(1.1f, 1.1f))
						.push(Tween.to(wheelSegmentContents.get(resultIndex), 2, 215).target(0.8f, 0.8f))
						.push(Tween.to(wheelSegmentContents.get(resultIndex), 2, 215).target(1.1f, 1.1f))
						.push(Tween.to(wheelSegmentContents.get(resultIndex), 2, 215).target(0.8f, 0.8f))
						.push(Tween.to(wheelSegmentContents.get(resultIndex), 2, 215).target(1.0f, 1.0f))
						.start(game.tweenManager);
				}
			});
			
			delegate.onReachedResult();
		}
	};
	
	/**
	 * Runs the two-argument setBonusGame after delay on the tween manager, scheduled from the
	 * application thread.
	 */
	public void setBonusGame(final ArrayList<? extends WheelGameChoice> wheelGameChoices, final int roundType, final float delay)
	{
		Gdx.app.postRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				Tween.call(new TweenCallback() {
						@Override
						public void onEvent(int type, BaseTween<?> source)
						{
							setBonusGame(wheelGameChoices, roundType);
						}
					}).delay(delay).start(game.tweenManager);
			}
		});
	}
	
	
	public void setBonusGame(ArrayList<? extends WheelGameChoice> wheelGameChoices, int roundType)
	{
		// Copied into the wheel's own list, so later changes to the caller's list don't alter the
		// wedges.
		prizes.clear();
		for (WheelGameChoice prize : wheelGameChoices)
			prizes.add(prize);
		
		resultIndex = -1;
		finalAngle = -1;
		ready = false;
		
		Actor oldWheelFrame = wheelFrame;
		// The frame texture name ends with roundType, so round 2 loads wheel_border2. swapActor
		// keeps the new frame in the old frame's draw slot above the wheel.
		wheelFrame = new SpriteActor(game.getTexture("wheel_border" + String.valueOf(roundType)));
		wheelFrame.setOrigin(wheelFrame.getWidth() / 2.0f, wheelFrame.getHeight() / 2.0f);
		
		if (oldWheelFrame != null)
			swapActor(oldWheelFrame, wheelFrame);
		else
			addActor(wheelFrame);
		
		setupWheel();
	}
	
	public void updateWheel(final ArrayList<? extends WheelGameChoice> updatedChoices, final float delay)
	{
		Gdx.app.postRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				Tween.call(new TweenCallback() {
						@Override
						public void onEvent(int type, BaseTween<?> source)
						{
							updateWheel(updatedChoices);
						}
					}).delay(delay).start(game.tweenManager);
			}
		});
	}
	
	
	/**
	 * Each updated choice is matched to a wedge by choice id. The first id with no match ends the
	 * loop, leaving any later updates unapplied.
	 */
	public void updateWheel(ArrayList<? extends WheelGameChoice> updatedChoices)
	{
		for (WheelGameChoice prize : updatedChoices)
		{
			int index = 0;
			
			for (WheelGameChoice choice : prizes)
			{
				if (choice.getChoiceId() == prize.getChoiceId())
					break;
				
				index++;
			}
			
			if (index >= prizes.size())
				break;
			
			prizes.set(index, prize);
			final int i = index;
			
			// animate!
			Gdx.app.postRunnable(new Runnable()
			{	
				@Override
				public void run()
				{
					// Fades the old wedge out over 500, then rebuilds it with setupWedge, which
					// puts a new group into wheelSegments at i. That new group starts transparent
					// and fades in over 500.
					Timeline.createSequence()
						.push(Tween.to(wheelSegments.get(i), 4, 500).target(0.0f))
						.push(Tween.call(new TweenCallback() {
								@Override
								public void onEvent(int type, BaseTween<?> source)
								{
									setupWedge(i);
									wheelSegments.get(i).getColor().a = 0.0f;
									Tween.to(wheelSegments.get(i), 4, 500).ease(TweenEquations.easeOutQuad).target(1.0f).start(game.tweenManager);
								}
							}))
						.start(game.tweenManager);
				}
			});
		}
		
		// ready is set 1000 after posting, matching the 500 fade-out plus 500 fade-in; it is set
		// even when no choice matched.
		Gdx.app.postRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				Tween.call(new TweenCallback()
					{
						@Override
						public void onEvent(int type, BaseTween<?> source)
						{
							ready = true;
						}
					}).delay(1000).start(game.tweenManager);
			}
		});
	}
	
	/**
	 * Takes effect only when the current high-speed leg ends; a slowdown already under way still
	 * runs to stopCallback.
	 */
	public void stopWheel()
	{
		stopping = true;
	}
	
	public void setResult(int result)
	{
		int index = 0;
		for (WheelGameChoice choice : prizes)
		{
			if (choice.getChoiceId() == result)
				break;
			
			index++;
		}
		
		resultIndex = index;
		// Wheel rotation i*angleDeg brings wedge i to where wedge 0 sits at rotation 0, because
		// setupWedge turns each wedge by -i*angleDeg. The landing angle is random within the
		// constrictor share of that wedge: with 8 wedges, index 2 has center 90 and range 72 to
		// 108.
		final float leftLimit = (resultIndex * (float) angleDeg) - ((constrictor * (float) angleDeg) / 2.0f);
		final float rightLimit = (resultIndex * (float) angleDeg) + ((constrictor * (float) angleDeg) / 2.0f);
		final float nudge = (float) Math.random();
		final float offset = nudge * (rightLimit - leftLimit); 
		finalAngle = leftLimit + offset;
	}
	
	private final Color textColor;
	
	public void setupWheel()
	{
		// Rotation is zeroed while the wedges are rebuilt, then set to the rest rotation at the
		// end.
		wheel.setRotation(0);
		
		for (Group segment : wheelSegmentContents)
		{
			if (segment != null)
			{
				segment.clear();
				segment.remove();
			}
		}
		
		for (Group segment : wheelSegments)
		{
			if (segment != null)
			{
				// Each wedge background owns its generated texture, so that texture is disposed
				// before the group is dropped.
				disposeWedgeTexture(segment);
				segment.clear();
				segment.remove();
			}
		}
			

		
		wheelSegmentContents.clear();
		wheelSegments.clear();
		itemPlaceholders.clear();
		wheel.clear();
		
		for (int i = 0; i < numSegments; i++)
		{
			// One null slot per wedge so setWheelItem can index itemPlaceholders.
			itemPlaceholders.add(null);
			setupWedge(i);
		}
		
		wheel.setRotation(startingRotation);
		ready = true;
	}
	
	public void setupWedge(final int i)
	{
		Group segment = new Group();
		segment.setOrigin(wheelFrame.getWidth() / 2.0f, wheelFrame.getHeight() / 2.0f);
		
		// bomb wedges get a black background
		Color background = (prizes.size() > 0 && prizes.get(i).getSpecials() != null && prizes.get(i).getSpecials().size() != 0 && ((BonusGameData.BonusGameChoiceSpecial) prizes.get(i).getSpecials().get(0)).getType() == 4)
			? Color.BLACK : this.colors.get((i % 2));
		
		// colors needs at least two entries, since wedges alternate colors[0] and colors[1]. When
		// the prize list is non-empty, i must be below its size.
		Group segmentContents = getWedgeContents(i);
		
		// When rebuilding an existing index, the old contents are detached and replaced in place
		// so the list stays indexed by wedge.
		if (i >= wheelSegmentContents.size())
			wheelSegmentContents.add(segmentContents);
		else
		{
			wheelSegmentContents.get(i).clear();
			wheelSegmentContents.get(i).remove();
			wheelSegmentContents.set(i, segmentContents);
		}
		
		// The background is added first so the contents draw over it.
		segment.addActor(getWedgeBackground(background));
		segment.addActor(segmentContents);
		
		segment.rotateBy(-i * (float) angleDeg);
		
		if (i >= wheelSegments.size())
			wheelSegments.add(segment);
		else
		{
			disposeWedgeTexture(wheelSegments.get(i));
			wheelSegments.get(i).clear();
			wheelSegments.get(i).remove();
			wheelSegments.set(i, segment);
		}
		
		wheel.addActor(segment);
	}
	
	public void setWheelItem(final int index, final Actor item, final WheelGameChoice itemChoice)
	{
		Gdx.app.postRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				// Drops the item if the wedge's choice has changed since the item was requested.
				if (!itemChoice.equals(prizes.get(index)))
					return;
				
				if (itemPlaceholders.get(index) != null)
					itemPlaceholders.get(index).remove();
				
				item.setOrigin(item.getWidth() / 2.0f, item.getHeight() / 2.0f);
				// The item is centered horizontally, three quarters of the radius above the wheel
				// center, with its longer side scaled to ITEM_SIZE. Adding it to the wedge
				// contents makes it turn and pulse with that wedge.
				item.setPosition(wheelFrame.getWidth() / 2.0f - item.getWidth() / 2.0f, wheelFrame.getHeight() / 2.0f + ((float) radius * 3.0f/4.0f) - item.getHeight() / 2.0f);
				if (item.getHeight() > item.getWidth())
					item.setScale(ITEM_SIZE / item.getHeight());
				else
					item.setScale(ITEM_SIZE / item.getWidth());
				
				wheelSegmentContents.get(index).addActor(item);
				itemPlaceholders.set(index, item);
			}
		});
	}
	
	public boolean isSpinning()
	{
		return spinning;
	}
	
	/**
	 * setupWheel, the end of updateWheel's delay and a stop without a result set this true.
	 * setBonusGame's start and reaching a result set it false.
	 */
	public boolean isReady()
	{
		return ready;
	}
	
	private Actor getWedgeBackground(Color backColor)
	{
		if (radius == 0 || arcLength == 0)
			return null;
		
		// Draws a sector of the wedge angle into a pixmap radius wide and arcLength tall, one
		// pixel at a time through isInWedge.
		Pixmap p = new Pixmap((int) Math.ceil(radius), (int) Math.ceil(arcLength), Pixmap.Format.RGBA8888);
		p.setColor(backColor.r, backColor.g, backColor.b, backColor.a);
		
		for (int i = 0; i < p.getWidth(); i++)
		{
			for (int j = 0; j < p.getHeight(); j++)
			{
				if (isInWedge(i, j))
					p.drawPixel(i, j);
			}
		}
		
		Texture t = new Texture(p);
		TextureRegion r = new TextureRegion(t);
		// The texture is kept until disposeWedgeTexture releases it.
		p.dispose();
		
		Actor wedge = new Image(r);
		// Pixmap row 0 is the image's top edge, where the sector's straight edge lies, so the
		// top-left corner sits on the wheel center and serves as the pivot. Turning by half a
		// wedge plus 90 centers the sector straight up, behind the wedge's icon and text.
		wedge.setPosition(wheelFrame.getWidth() / 2.0f, wheelFrame.getHeight() / 2.0f - wedge.getHeight());
		wedge.setOrigin(0, wedge.getHeight());
		wedge.setRotation((float) angleDeg / 2.0f + 90);
		
		return wedge;
	}
	
	private void disposeWedgeTexture(Group segment)
	{
		// Relies on the background being the segment's first child, as setupWedge adds it.
		Actor background = segment.getChildren().size > 0 ? segment.getChildren().get(0) : null;
		if (background instanceof Image && ((Image) background).getDrawable() instanceof TextureRegionDrawable)
			((TextureRegionDrawable) ((Image) background).getDrawable()).getRegion().getTexture().dispose();
	}
	
	private Group getWedgeContents(int index)
	{
		Group contents = new Group();
		contents.setOrigin(wheelFrame.getWidth() / 2.0f, wheelFrame.getHeight() / 2.0f);
		
		// A wedge beyond the prize list gets an empty contents group.
		if (index > prizes.size() - 1)
			return contents;
		
		// No specials shows chips and the win amount. A first special of type 4 shows the bomb
		// icon and BOMB in white. Any other special shows a placeholder sprite with no text and
		// asks the delegate for an item.
		Actor icon;
		Color textColor = this.textColor;
		String message = null;
		
		if (prizes.get(index).getSpecials() == null || prizes.get(index).getSpecials().size() == 0)
		{
			icon = new SpriteActor(game.getTexture("icons/top_bar_chips"));
			message = String.valueOf(prizes.get(index).getWinAmount());
			textColor = this.textColor;
		}
		else if (((BonusGameData.BonusGameChoiceSpecial) prizes.get(index).getSpecials().get(0)).getType() == 4)
		{
			icon = new SpriteActor(game.getTexture("icons/bomb"));
			textColor = Color.WHITE;
			message = "BOMB";
		}
		else
		{
			icon = new SpriteActor(game.getColorSprite(50, 50, 0, 0, 0, 0));
			delegate.onGetWheelItem(index, 100, prizes.get(index));
			textColor = null;
			message = null;
		}
		
		icon.setOrigin(icon.getWidth() / 2.0f, icon.getHeight() / 2.0f);
		// Placed just inside the rim: the wheel center plus radius, less the border and half the
		// prize size, plus a DPI-scaled nudge. Its longer side is then scaled to PRIZE_SIZE.
		icon.setPosition(wheelFrame.getWidth() / 2.0f - icon.getWidth() / 2.0f, wheelFrame.getHeight() / 2.0f + (float) radius - (WHEEL_BORDER_WIDTH + PRIZE_SIZE / 2.0f) - (icon.getHeight() / 2.0f) + (6 * game.getAssetDPI()));
		if (icon.getHeight() > icon.getWidth())
			icon.setScale(PRIZE_SIZE / icon.getHeight());
		else
			icon.setScale(PRIZE_SIZE / icon.getWidth());
		
		contents.addActor(icon);
		
		if (message != null)
		{
			// Text runs downward, one label per character, each half a label height below the
			// last, so 250 becomes three stacked labels.
			for (int i = 0; i < message.length(); i++)
			{
				DistanceFieldLabel character = new DistanceFieldLabel(game, message.substring(i, i + 1), "American-Typewriter-Bold", 15.0f, textColor);
				character.setPosition(wheelFrame.getWidth() / 2.0f - character.getWidth() / 2.0f, wheelFrame.getHeight() / 2.0f + (float) radius - (WHEEL_BORDER_WIDTH + PRIZE_SIZE) - ((i + 1) * character.getHeight() / 2.0f) + (4 * game.getAssetDPI()));
				character.setAlignment(Align.center);
				contents.addActor(character);
			}
		}
		
		return contents;
	}
	
	private boolean isInWedge(int i, int j)
	{
		if (radius == 0 || arcLength == 0)
			return false;
		
		// A pixel belongs to a sector starting on the x axis. Up to x = r·cos(angle) it must lie
		// under the line y = x·tan(angle); beyond that it must lie inside the circle, which for
		// wedges under 90 degrees also keeps it under that line. Example: 8 wedges with r 100 use
		// the line y ≤ x up to x 71, and the circle test after that.
		if (i <= (int) Math.ceil(radius * Math.cos(angle)))
		{
			if (j <= (int) Math.ceil(i * Math.tan(angle)))
				return true;
		}
		else if (Math.sqrt(i * i + j * j) <= radius)
			return true;
		
		return false;
	}
}
