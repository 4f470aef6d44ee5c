package ata.kollage;

/**
 * Stand-in for the kollage animation renderer's error (the renderer is not here): a code and the
 * name of the asset it concerns. Code 2 means the animation, texture or sprite was not found.
 */
public class AnimationException extends Exception {
	public static final int NOT_FOUND = 2;

	public AnimationException(int code, String assetName) {
		super("kollage error " + code + ": " + assetName);
	}
}
