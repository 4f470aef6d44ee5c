package ata.kollage;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the kollage animation renderer's entry point (the renderer and its native library
 * are not here). A bundle is loaded by reading its three files (animation, texture, pack) from the
 * app's assets; nothing is drawn. A file that is missing is logged and skipped, as the renderer
 * reports load errors only in its log. Animations play without their bundle's frames (see
 * Animation).
 */
public final class Kollage {
	private static final String TAG = "Kollage";

	private static AssetManager assets;
	private static float assetDensity = 1f;
	private static final Set<String> loaded = new LinkedHashSet<String>();

	private Kollage() {
	}

	public static synchronized void provideAssets(AssetManager assetManager) {
		assets = assetManager;
	}

	/** Pixels of the bundles' art per world unit: 1 or 2. */
	public static synchronized void setAssetDensity(float density) {
		assetDensity = density;
	}

	static synchronized float getAssetDensity() {
		return assetDensity;
	}

	public static synchronized void loadBundle(String animationFile, String textureFile, String packFile) {
		for (String file : new String[] { animationFile, textureFile, packFile }) {
			if (loaded.contains(file)) {
				continue;
			}
			if (read(file)) {
				loaded.add(file);
			} else {
				Log.w(TAG, "cannot load " + file);
			}
		}
	}

	/** The GL context is gone, and with it the loaded textures: bundles load again when asked. */
	public static synchronized void clearContext() {
		loaded.clear();
	}

	private static boolean read(String file) {
		if (assets == null) {
			return false;
		}
		try {
			InputStream in = assets.open(file);
			try {
				byte[] buffer = new byte[8192];
				while (in.read(buffer) != -1) {
					// the stand-in draws nothing, so the content is not kept
				}
			} finally {
				in.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
