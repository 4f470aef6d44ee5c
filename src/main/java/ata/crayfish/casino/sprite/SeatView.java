package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.casino.tween.TweenUtils;

import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A seat at a card table. It holds the cards dealt to it; subclasses decide where they lie.
 */
public abstract class SeatView extends Group {
    protected final CrayfishGame game;
    protected final List<CardSprite> cards = new ArrayList<CardSprite>();

    protected SeatView(CrayfishGame game) {
        this.game = game;
    }

    protected abstract float getDealDuration();

    protected abstract List<Float> getCardRotations(Collection<CardSprite> cards);

    protected abstract List<Vector2> getCardPositions(Collection<CardSprite> cards);

    protected abstract float getCardScale();

    /**
     * Removes every card, fading them out first when animate is set, then runs doneClearing
     * (which may be null).
     */
    public void clearCards(boolean animate, final Runnable doneClearing) {
        final List<CardSprite> removed = new ArrayList<CardSprite>(cards);
        cards.clear();
        final Runnable removeAll = new Runnable() {
            @Override
            public void run() {
                for (CardSprite card : removed) {
                    card.remove();
                }
                if (doneClearing != null) {
                    doneClearing.run();
                }
            }
        };
        if (!animate || removed.isEmpty()) {
            removeAll.run();
            return;
        }
        // tween type 4: alpha
        Timeline fade = Timeline.createParallel();
        for (CardSprite card : removed) {
            fade.push(Tween.to(card, 4, getDealDuration()).target(0));
        }
        TweenUtils.pushRunnable(fade, removeAll).start(game.tweenManager);
    }
}
