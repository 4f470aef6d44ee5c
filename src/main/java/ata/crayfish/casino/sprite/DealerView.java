/*
 * Shows the dealer's seat: a SeatView that supplies the card layout hooks (deal duration, per-card
 * rotations, positions and scale) and adds a bet panel made of a chip image and a label.
 * clearCards delegates to SeatView and then resets the bet to 0. setBet stores the amount at once
 * but sets the label text on the render thread.
 */
package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.StringUtility;
import ata.crayfish.sprite.DistanceFieldLabel;
import ata.crayfish.sprite.SpriteActor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DealerView extends SeatView {

	public static final float CARD_SCALE = 0.36f;

	// The default size of the card (full size, before scaling)
	private static final float CARD_SIZE = 100;
	
	private long bet;
	private Group betPanel;
	private Label betLabel;

	public DealerView(CrayfishGame game) {
		super(game);
		
		betPanel = new Group();
		betPanel.setSize(80,30);
		betPanel.setPosition(-betPanel.getWidth()/2, 28);
		addActor(betPanel);
		
		Actor chipImage = new SpriteActor(game.getTexture("bet_chip"));
		// The same padding centres the chip vertically and insets it from the left.
		float imgPadding = (betPanel.getHeight() - chipImage.getHeight())/2;
		chipImage.setPosition(imgPadding, imgPadding);
		betPanel.addActor(chipImage);
		
		betLabel = new DistanceFieldLabel(game, "Mission-Gothic-Bold", 16, Color.YELLOW);
		betLabel.setAlignment(8); // left
		betLabel.setPosition(chipImage.getWidth()+ imgPadding*2, (betPanel.getHeight() - betLabel.getHeight())/2);
		// The label fills the panel to the right of the chip.
		betLabel.setSize(betPanel.getWidth() - betLabel.getX(), betPanel.getHeight() - imgPadding*2);
		betPanel.addActor(betLabel);
	}

	@Override
	protected float getDealDuration() {
		// Evaluates to 621.
		return 6 * 9 * 11.5f;
	}

	@Override
	protected List<Float> getCardRotations(
			Collection<CardSprite> cards) {
		// Every card gets rotation 0; the list has one entry per card.
		float clockwiseRotation = 0;
		List<Float> r = new ArrayList<Float>();
		for (int i = 0; i < cards.size(); ++i) {
			r.add(clockwiseRotation);
		}
		return r;
	}
	
	@Override
	protected List<Vector2> getCardPositions(
			Collection<CardSprite> cards) {
		float fanSpread = 36;
		// Cards are spaced 36 apart, the scaled card width (100 × 0.36). For 3 cards the start is
		// -(3×100×0.36)/2 + 18 = -36, so x = -36, 0, 36, centred on 0.
		float startOffset = -(cards.size() * CARD_SIZE * CARD_SCALE) / 2 + 18;

		List<Vector2> r = new ArrayList<Vector2>();
		float dx = startOffset;
		for (CardSprite card : cards) {
			r.add(new Vector2(dx, 0));
			dx += fanSpread;
		}

		return r;
	}
	
	@Override
	protected float getCardScale() {
		return 0.36f;
	}
	
	@Override
	public void clearCards(boolean animate, Runnable doneClearing) {
		super.clearCards(animate, doneClearing);
		// The bet is reset after the superclass has handled the cards.
		setBet(0);
	}
	
	public void setBet(final long amount) {
		this.bet = amount;
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				// Text is set later on the render thread, while bet already holds the new amount.
				betLabel.setText(StringUtility.formatDecimal(amount, true, 1));
			}
		});
		
	}
	
	public long getBet() {
		return bet;
	}

	public Vector2 getBetLabelPosition() {
		// Converts the label's position in betPanel into stage coordinates.
		return betPanel.localToStageCoordinates(new Vector2(betLabel.getX(), betLabel.getY()));
	}
}
