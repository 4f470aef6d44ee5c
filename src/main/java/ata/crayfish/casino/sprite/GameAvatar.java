package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.sprite.SpriteActor;

import aurelienribon.tweenengine.Tween;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

/**
 * A player's picture, drawn centred on the group's origin at AVATAR_SIZE, with an optional
 * frame behind it and a gift badge in the lower right corner. Textures are made from the image
 * bytes, so every method must run on the render thread.
 */
public class GameAvatar extends Group {
    public static final float AVATAR_SIZE = 45f;
    private static final float GIFT_SIZE = 20f;

    private final CrayfishGame game;
    private final boolean framed;

    private Actor frame;
    private Actor picture;
    private Actor gift;

    private byte[] imageData;
    private boolean fadeIn;
    private byte[] giftData;
    private int giftDuration;

    public GameAvatar(CrayfishGame game, boolean framed) {
        this(game, framed, null, false);
    }

    public GameAvatar(CrayfishGame game, boolean framed, byte[] imageData, boolean fadeIn) {
        this.game = game;
        this.framed = framed;
        setSize(AVATAR_SIZE, AVATAR_SIZE);
        buildFrame();
        setAvatar(imageData, fadeIn);
    }

    private void buildFrame() {
        if (framed) {
            Sprite bg = game.getTexture("community_bonus/avatar_bg");
            if (bg == null) {
                bg = game.getColorSprite((int) AVATAR_SIZE + 4, (int) AVATAR_SIZE + 4, 1, 1, 1, 1);
            }
            frame = new SpriteActor(bg);
            frame.setScale((AVATAR_SIZE + 4) / frame.getWidth(), (AVATAR_SIZE + 4) / frame.getHeight());
            frame.setPosition(-(AVATAR_SIZE + 4) / 2, -(AVATAR_SIZE + 4) / 2);
            addActorAt(0, frame);
        }
    }

    /**
     * Shows the picture in imageData, or a grey placeholder when it is null or cannot be decoded.
     * With fadeIn set the new picture fades in over 300 ms.
     */
    public void setAvatar(byte[] imageData, boolean fadeIn) {
        this.imageData = imageData;
        this.fadeIn = fadeIn;
        if (picture != null) {
            picture.remove();
            disposeImage(picture);
        }
        picture = createImage(imageData);
        if (picture == null) {
            picture = new SpriteActor(game.getColorSprite((int) AVATAR_SIZE, (int) AVATAR_SIZE, 0.5f, 0.5f, 0.5f, 1));
        }
        picture.setScale(AVATAR_SIZE / picture.getWidth(), AVATAR_SIZE / picture.getHeight());
        picture.setPosition(-AVATAR_SIZE / 2, -AVATAR_SIZE / 2);
        if (frame != null) {
            addActorAfter(frame, picture);
        } else {
            addActorAt(0, picture);
        }
        if (fadeIn) {
            picture.getColor().a = 0;
            Tween.to(picture, 4, 300).target(1).start(game.tweenManager);
        }
    }

    /**
     * Shows the gift icon as a badge for duration spins; 0 or null removes it.
     */
    public void setGift(byte[] giftIcon, int duration) {
        this.giftData = giftIcon;
        this.giftDuration = duration;
        if (gift != null) {
            gift.remove();
            disposeImage(gift);
            gift = null;
        }
        if (giftIcon == null || duration <= 0) {
            return;
        }
        gift = getGift(giftIcon);
        gift.setScale(GIFT_SIZE / gift.getWidth(), GIFT_SIZE / gift.getHeight());
        gift.setPosition(AVATAR_SIZE / 2 - GIFT_SIZE * 0.75f, -AVATAR_SIZE / 2 - GIFT_SIZE / 4);
        addActor(gift);
    }

    /**
     * Rebuilds every texture from the stored bytes, after the GL context was lost.
     */
    public void refresh() {
        clearChildren();
        frame = null;
        picture = null;
        gift = null;
        buildFrame();
        setAvatar(imageData, false);
        setGift(giftData, giftDuration);
    }

    /**
     * Returns an actor showing the image in imageBytes at its own size, or a plain yellow square
     * when the bytes cannot be decoded.
     */
    public static Actor getGift(byte[] imageBytes) {
        Actor actor = createImage(imageBytes);
        if (actor == null) {
            Pixmap p = new Pixmap((int) GIFT_SIZE, (int) GIFT_SIZE, Pixmap.Format.RGBA8888);
            p.setColor(1f, 0.85f, 0.1f, 1f);
            p.fill();
            actor = new Image(new TextureRegion(new Texture(p)));
            p.dispose();
        }
        return actor;
    }

    private static void disposeImage(Actor actor) {
        if (actor instanceof Image) {
            Drawable d = ((Image) actor).getDrawable();
            if (d instanceof TextureRegionDrawable) {
                ((TextureRegionDrawable) d).getRegion().getTexture().dispose();
            }
        }
    }

    private static Actor createImage(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try {
            Pixmap p = new Pixmap(bytes, 0, bytes.length);
            Texture t = new Texture(p);
            p.dispose();
            return new Image(new TextureRegion(t));
        } catch (RuntimeException e) {
            // Undecodable bytes: the caller shows a placeholder.
            return null;
        }
    }
}
