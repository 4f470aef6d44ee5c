package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.sprite.SpriteActor;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.Group;

/**
 * A bulb that switches between off and on every period. The offset shifts its phase by whole
 * periods, so bulbs with consecutive offsets chase each other and equal offsets blink together.
 */
public class LightSprite extends Group {
    private static final String OFF_LIGHT = "community_bonus/off_light";
    private static final String ON_LIGHT = "community_bonus/yellow_light";
    private static final int LIGHT_SIZE = 12;

    private final float period;
    private int offset;
    private float elapsed = 0;

    private final SpriteActor offActor;
    private final SpriteActor onActor;

    public LightSprite(CrayfishGame game, float periodMs, int offset) {
        this.period = periodMs;
        this.offset = offset;

        offActor = new SpriteActor(getSprite(game, OFF_LIGHT, 0.3f, 0.3f, 0.3f));
        onActor = new SpriteActor(getSprite(game, ON_LIGHT, 1f, 0.9f, 0.2f));
        addActor(offActor);
        addActor(onActor);
        setSize(offActor.getWidth(), offActor.getHeight());
        update();
    }

    private static Sprite getSprite(CrayfishGame game, String name, float r, float g, float b) {
        Sprite sprite = game.getTexture(name);
        if (sprite == null) {
            sprite = game.getColorSprite(LIGHT_SIZE, LIGHT_SIZE, r, g, b, 1);
        }
        return sprite;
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
