package ata.crayfish.sprite;

import ata.crayfish.CrayfishGame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.DistanceFieldFont;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A label in a signed-distance-field font: fonts/&lt;font&gt;.fnt with its page from the game's
 * atlases (region fonts/&lt;font&gt;, else the page file named in the .fnt), scaled to the given
 * point size.
 */
public class DistanceFieldLabel extends Label {
	private static final Pattern SIZE = Pattern.compile("\\bsize=(-?\\d+)");
	private static ShaderProgram shader;

	public DistanceFieldLabel(CrayfishGame game, String font, float size, Color color) {
		this(game, "", font, size, color);
	}

	public DistanceFieldLabel(CrayfishGame game, String text, String font, float size, Color color) {
		super(text, new LabelStyle(loadFont(game, font), color));
		BitmapFont bitmapFont = getStyle().font;
		float nativeSize = nativeSize(Gdx.files.internal(fontPath(font)), bitmapFont.getLineHeight());
		setFontScale(size / nativeSize);
	}

	private static String fontPath(String font) {
		return "fonts/" + font + ".fnt";
	}

	private static BitmapFont loadFont(CrayfishGame game, String font) {
		BitmapFont.BitmapFontData data = new BitmapFont.BitmapFontData(Gdx.files.internal(fontPath(font)), false);
		return new DistanceFieldFont(data, game.getTexture("fonts/" + font), false);
	}

	/**
	 * The size on the .fnt info line, or the line height when it has none.
	 */
	private static float nativeSize(FileHandle fnt, float lineHeight) {
		String info = fnt.readString("UTF-8");
		int end = info.indexOf('\n');
		Matcher matcher = SIZE.matcher(end < 0 ? info : info.substring(0, end));
		if (matcher.find()) {
			int size = Math.abs(Integer.parseInt(matcher.group(1)));
			if (size > 0) {
				return size;
			}
		}
		return lineHeight;
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		if (shader == null) {
			shader = DistanceFieldFont.createDistanceFieldShader();
		}
		ShaderProgram previous = batch.getShader();
		batch.setShader(shader);
		super.draw(batch, parentAlpha);
		batch.setShader(previous);
	}
}
