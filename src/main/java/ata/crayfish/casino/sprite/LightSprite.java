package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.sprite.SpriteActor;

import com.badlogic.gdx.scenes.scene2d.Group;

/**
 * A bulb that switches between off and on every period. The offset shifts its phase by whole
 * periods, so bulbs with consecutive offsets chase each other and equal offsets blink together.
 */
public class LightSprite extends Group {
    private static final String OFF_LIGHT = "community_bonus/off_light";
    private static final String ON_LIGHT = "community_bonus/yellow_light";

    private final float period;
    private int offset;
    private float elapsed = 0;

    private final SpriteActor offActor;
    private final SpriteActor onActor;

    public LightSprite(CrayfishGame game, float periodMs, int offset) {
        this.period = periodMs;
        this.offset = offset;

        offActor = new SpriteActor(game.getTexture(OFF_LIGHT));
        onActor = new SpriteActor(game.getTexture(ON_LIGHT));
        addActor(offActor);
        addActor(onActor);
        setSize(offActor.getWidth(), offActor.getHeight());
        update();
    }

    public void setOffset(int offset) {
        this.offset = offset;
        update();
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // delta is in seconds and the period in milliseconds.
        elapsed += delta * 1000f;
        update();
    }

    private void update() {
        boolean on = period <= 0 || ((int) (elapsed / period) + offset) % 2 == 0;
        onActor.setVisible(on);
        offActor.setVisible(!on);
    }
}
