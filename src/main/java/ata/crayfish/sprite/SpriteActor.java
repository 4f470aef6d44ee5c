package ata.crayfish.sprite;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.Actor;

/**
 * An actor that draws one sprite with the actor's bounds, origin, scale, rotation and colour. It
 * takes the sprite's size when the sprite is set.
 */
public class SpriteActor extends Actor {
	private Sprite sprite;

	public SpriteActor(Sprite sprite) {
		setSprite(sprite);
	}

	public void setSprite(Sprite sprite) {
		this.sprite = sprite;
		if (sprite != null) {
			setSize(sprite.getWidth(), sprite.getHeight());
		}
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		if (sprite == null) {
			return;
		}
		Color color = getColor();
		sprite.setColor(color.r, color.g, color.b, color.a * parentAlpha);
		sprite.setBounds(getX(), getY(), getWidth(), getHeight());
		sprite.setOrigin(getOriginX(), getOriginY());
		sprite.setScale(getScaleX(), getScaleY());
		sprite.setRotation(getRotation());
		sprite.draw(batch);
	}
}
