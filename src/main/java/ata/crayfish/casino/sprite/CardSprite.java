/*
 * Draws one playing card as a group whose back and an invisible glow are built at construction,
 * with the face added later by flip. flip builds an outline and a face texture picked from the
 * card's value and suit. It either swaps them in at once or cross-fades them against the back with
 * a parallel alpha timeline. fade reads the outline and face, which only flip creates, so flip
 * must run first. highlight returns an unstarted timeline that the caller must start.
 */
package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.casino.tween.TweenUtils;
import ata.crayfish.models.Card;
import ata.crayfish.sprite.SpriteActor;

import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;

public class CardSprite extends Group {
	
	private Card card;
	private CrayfishGame game;
	private Actor cardBack;
	private Actor face;
	private Actor outline;
	
	private Actor highlight;

	public CardSprite(CrayfishGame game, Card card) {
		this.game = game;
		this.card = card;
		
		// Scale and rotation pivot about a point 30 below the group's origin.
		setOrigin(0, -30);
		
		cardBack = new SpriteActor(game.getTexture("cards/card_back"));
		// The group's x = 0 is the card's horizontal centre, so every child is shifted left by
		// half its width.
		cardBack.setPosition(-cardBack.getWidth() / 2, 0);
		addActor(cardBack);
		
		highlight = new SpriteActor(game.getTexture("cards/card_outline_glow"));
		highlight.setPosition(-cardBack.getWidth() / 2, 0);
		highlight.setColor(1, 1, 1, 0);
		addActor(highlight);
	}
	
	void flip(boolean instantly,Runnable r) {
		
		outline = new SpriteActor(game.getTexture("cards/card_outline"));
		
		face = new SpriteActor(game.getTexture(String.format("cards/faces/%d-%d",
				card.getCardValue(), card.getCardSuit())));
		
		
		outline.setPosition( -outline.getWidth() / 2, 0	);
		// Centres the face inside the outline, e.g. outline width 100 and face width 80 give x =
		// -50 + 10 = -40.
		face.setPosition( outline.getX() + (outline.getWidth() - face.getWidth())/2 , outline.getY() + (outline.getHeight() - face.getHeight()) / 2);
		
		
		if (instantly) {
			
			// The back is removed only in the instant path; the animated path keeps it and fades
			// it to alpha 0.
			removeActor(cardBack);
			addActor(outline);
			addActor(face);
			if ( r != null) r.run();
		}
		else {
			// start fully transparent and tween to opaque.
			Color outlineColor = outline.getColor();
			outlineColor.a = 0;
			outline.setColor(outlineColor);
			Color faceColor = face.getColor();
			faceColor.a = 0;
			face.setColor(faceColor);
			addActor(outline);
			addActor(face);
			
			// tween type 4: alpha
			TweenUtils.pushRunnable(Timeline.createParallel()
					.push(Tween.to(cardBack, 4, 328f).target(0))
					.push(Tween.to(outline, 4, 328f).target(1))
					.push(Tween.to(face, 4, 328f).target(1)), r)
					.start(game.tweenManager);
		}
	}
	
	public void fade() {
		float fade = 0.6f;
		
		// Tints each part 60% grey while keeping its current alpha.
		cardBack.setColor(new Color(fade, fade, fade, cardBack.getColor().a));
		outline.setColor(new Color(fade, fade, fade, outline.getColor().a));
		face.setColor(new Color(fade, fade, fade, face.getColor().a));
	}

	public Card getCard() {
		return card;
	}
	
	public void setCard(Card card) {
		this.card = card;
	}
	
	// tween type 2: scale, 4: alpha
	public Timeline highlight(float scale){
			// Glow timing is 300 + 7×300 (repeatYoyo(6) plays the tween 7 times) + 300 = 2700. The
			// scale reset targets the scale read when highlight was called and ends at 4500 + 300
			// = 4800.
			return Timeline.createParallel()
					.push(Tween.to(this, 2, 300f).target(scale, scale))
					.push(Timeline.createSequence()
							.push(Tween.to(highlight, 4, 300f).target(0.5f))
							.push(Tween.to(highlight, 4, 300f).target(1f).repeatYoyo(6, 0))
							.push(Tween.to(highlight, 4, 300f).target(0f)))
					.push(Tween.to(this, 2, 300f).delay(4500f).target(getScaleX(), getScaleY()));	}
	
}
