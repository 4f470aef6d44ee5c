package ata.crayfish;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenAccessor;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the libGDX game screens. On create it builds the viewport, then the subclass's texture
 * atlases and stage, and tells the initialize listeners the outcome (on the render thread). World
 * units are screen pixels, and tweens run on tweenManager with durations in milliseconds.
 * <p/>
 * Tween types on actors: 1 position (x, y), 2 scale (x, y), 3 rotation, 4 alpha; on labels 4 is the
 * font scale (x, y) and 5 the alpha.
 */
public abstract class CrayfishGame extends ApplicationAdapter {

	public interface InitializeListener {
		void onInitialized();

		void onFailure(Exception e);

		void onOutOfMemory(OutOfMemoryError err);
	}

	static {
		Tween.registerAccessor(Actor.class, new ActorAccessor());
		Tween.registerAccessor(Label.class, new LabelAccessor());
		// The item bar's items fly along two waypoints.
		Tween.setWaypointsLimit(2);
	}

	public AudioInterface audio;
	public TweenManager tweenManager = new TweenManager();

	private final float assetDPI;
	private Viewport viewport;
	private Stage stage;
	private List<TextureAtlas> atlases = new ArrayList<TextureAtlas>();
	private final List<Texture> colorTextures = new ArrayList<Texture>();
	private final List<InitializeListener> initializeListeners = new ArrayList<InitializeListener>();

	public CrayfishGame(AudioInterface audio, float assetDPI) {
		this.audio = audio;
		this.assetDPI = assetDPI;
	}

	protected abstract List<TextureAtlas> createAtlas();

	protected abstract Stage createStage();

	public void addInitializeListener(InitializeListener listener) {
		initializeListeners.add(listener);
	}

	@Override
	public void create() {
		try {
			viewport = new ScreenViewport();
			viewport.update(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
			atlases = createAtlas();
			stage = createStage();
		} catch (OutOfMemoryError err) {
			for (InitializeListener listener : new ArrayList<InitializeListener>(initializeListeners)) {
				listener.onOutOfMemory(err);
			}
			return;
		} catch (Exception e) {
			for (InitializeListener listener : new ArrayList<InitializeListener>(initializeListeners)) {
				listener.onFailure(e);
			}
			return;
		}
		for (InitializeListener listener : new ArrayList<InitializeListener>(initializeListeners)) {
			listener.onInitialized();
		}
	}

	/**
	 * The camera is not re-centred, so a subclass's camera position stays.
	 */
	@Override
	public void resize(int width, int height) {
		if (viewport != null) {
			viewport.update(width, height);
		}
		if (stage != null && stage.getViewport() != viewport) {
			stage.getViewport().update(width, height);
		}
	}

	@Override
	public void render() {
		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		if (stage == null) {
			return;
		}
		float delta = Gdx.graphics.getDeltaTime();
		tweenManager.update(delta * 1000f);
		stage.act(delta);
		stage.draw();
	}

	@Override
	public void dispose() {
		if (stage != null) {
			stage.dispose();
		}
		if (atlases != null) {
			for (TextureAtlas atlas : atlases) {
				atlas.dispose();
			}
		}
		for (Texture texture : colorTextures) {
			texture.dispose();
		}
		colorTextures.clear();
	}

	public float getAssetDPI() {
		return assetDPI;
	}

	public Viewport getViewport() {
		return viewport;
	}

	public float getViewportWidth() {
		return viewport.getWorldWidth();
	}

	public float getViewportHeight() {
		return viewport.getWorldHeight();
	}

	/**
	 * The named region of the first atlas that holds it, or null when none does.
	 */
	public Sprite getTexture(String name) {
		if (atlases != null) {
			for (TextureAtlas atlas : atlases) {
				Sprite sprite = atlas.createSprite(name);
				if (sprite != null) {
					return sprite;
				}
			}
		}
		return null;
	}

	/**
	 * The region with the given index (an animation frame), mirrored horizontally when flip is set;
	 * null when no atlas holds it.
	 */
	public Sprite getTexture(String name, boolean flip, int index) {
		if (atlases != null) {
			for (TextureAtlas atlas : atlases) {
				Sprite sprite = atlas.createSprite(name, index);
				if (sprite != null) {
					sprite.flip(flip, false);
					return sprite;
				}
			}
		}
		return null;
	}

	/**
	 * A sprite of one solid colour; its texture is disposed with the game.
	 */
	public Sprite getColorSprite(int width, int height, float r, float g, float b, float a) {
		Pixmap pixmap = new Pixmap(Math.max(width, 1), Math.max(height, 1), Pixmap.Format.RGBA8888);
		pixmap.setColor(r, g, b, a);
		pixmap.fill();
		Texture texture = new Texture(pixmap);
		pixmap.dispose();
		colorTextures.add(texture);
		return new Sprite(texture);
	}

	/**
	 * The last flag is taken in the callers' form only: a solid colour looks the same either way.
	 */
	public Sprite getColorSprite(int width, int height, float r, float g, float b, float a, boolean flag) {
		return getColorSprite(width, height, r, g, b, a);
	}

	private static class ActorAccessor implements TweenAccessor<Actor> {
		@Override
		public int getValues(Actor target, int tweenType, float[] values) {
			switch (tweenType) {
				case 1:
					values[0] = target.getX();
					values[1] = target.getY();
					return 2;
				case 2:
					values[0] = target.getScaleX();
					values[1] = target.getScaleY();
					return 2;
				case 3:
					values[0] = target.getRotation();
					return 1;
				default:
					values[0] = target.getColor().a;
					return 1;
			}
		}

		@Override
		public void setValues(Actor target, int tweenType, float[] values) {
			switch (tweenType) {
				case 1:
					target.setPosition(values[0], values[1]);
					break;
				case 2:
					target.setScale(values[0], values[1]);
					break;
				case 3:
					target.setRotation(values[0]);
					break;
				default:
					Color color = target.getColor();
					target.setColor(color.r, color.g, color.b, values[0]);
					break;
			}
		}
	}

	private static class LabelAccessor extends ActorAccessor {
		@Override
		public int getValues(Actor target, int tweenType, float[] values) {
			if (tweenType == 4) {
				values[0] = ((Label) target).getFontScaleX();
				values[1] = ((Label) target).getFontScaleY();
				return 2;
			}
			return super.getValues(target, tweenType, values);
		}

		@Override
		public void setValues(Actor target, int tweenType, float[] values) {
			if (tweenType == 4) {
				((Label) target).setFontScale(values[0], values[1]);
				return;
			}
			super.setValues(target, tweenType, values);
		}
	}
}
