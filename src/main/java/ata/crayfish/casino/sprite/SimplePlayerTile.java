package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.casino.interfaces.PlayerTile;
import ata.crayfish.models.GenericUser;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Group;

/**
 * A plain seat tile: one user and their avatar, scaled to the tile's size.
 */
public class SimplePlayerTile extends Group implements PlayerTile {
    private final CrayfishGame game;
    private GenericUser user;
    private GameAvatar avatar;

    public SimplePlayerTile(CrayfishGame game) {
        this.game = game;
        avatar = new GameAvatar(game, false);
        addActor(avatar);
        setSize(avatar.getWidth(), avatar.getHeight());
    }

    public void setUser(GenericUser user) {
        this.user = user;
    }

    @Override
    public GenericUser getUser() {
        return user;
    }

    /**
     * The texture is made on the render thread, so this may be called from any thread.
     */
    public void setAvatar(final byte[] imageBytes) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                avatar.setAvatar(imageBytes, true);
            }
        });
    }

    @Override
    public boolean isShown() {
        return isVisible();
    }

    @Override
    protected void sizeChanged() {
        super.sizeChanged();
        // The avatar draws centred on its origin, so it sits in the middle of the tile.
        if (avatar != null) {
            avatar.setScale(getWidth() / GameAvatar.AVATAR_SIZE, getHeight() / GameAvatar.AVATAR_SIZE);
            avatar.setPosition(getWidth() / 2, getHeight() / 2);
        }
    }
}
