package ata.kollage;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the kollage animation renderer's entry point (the renderer and its native library
 * are not here). A bundle is loaded by reading its three files (animation, texture, pack) from the
 * app's assets; nothing is drawn. A file that is missing is logged and skipped, as the renderer
 * reports load errors only in its log. Animations play without their bundle's frames (see
 * Animation); the events the animation file lists under "events" (by animation name, each a list
 * of {"name", "time" within the cycle in seconds, optional "args"}) are kept for them.
 */
public final class Kollage {
	private static final String TAG = "Kollage";

	private static AssetManager assets;
	private static float assetDensity = 1f;
	private static final Set<String> loaded = new LinkedHashSet<String>();
	private static final Map<String, List<Animation.Event>> events = new HashMap<String, List<Animation.Event>>();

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
			byte[] content = read(file);
			if (content == null) {
				Log.w(TAG, "cannot load " + file);
				continue;
			}
			loaded.add(file);
			if (file.equals(animationFile)) {
				readEvents(file, content);
			}
		}
	}

	/** The events a loaded animation file lists for the animation, in time order. */
	static synchronized List<Animation.Event> eventsOf(String animation) {
		List<Animation.Event> list = events.get(animation);
		return list == null ? Collections.<Animation.Event>emptyList() : list;
	}

	private static void readEvents(String file, byte[] content) {
		try {
			JsonObject bundle = JsonParser.parseString(new String(content, StandardCharsets.UTF_8)).getAsJsonObject();
			if (!bundle.has("events")) {
				return;
			}
			for (Map.Entry<String, JsonElement> animation : bundle.getAsJsonObject("events").entrySet()) {
				List<Animation.Event> list = new ArrayList<Animation.Event>();
				for (JsonElement element : animation.getValue().getAsJsonArray()) {
					JsonObject event = element.getAsJsonObject();
					List<String> args = new ArrayList<String>();
					if (event.has("args")) {
						for (JsonElement arg : event.getAsJsonArray("args")) {
							args.add(arg.getAsString());
						}
					}
					list.add(new Animation.Event(event.get("name").getAsString(), event.get("time").getAsFloat(),
							args.toArray(new String[0])));
				}
				Collections.sort(list);
				events.put(animation.getKey(), list);
			}
		} catch (RuntimeException e) {
			Log.w(TAG, "bad animation file " + file, e);
		}
	}

	/** The GL context is gone, and with it the loaded textures: bundles load again when asked. */
	public static synchronized void clearContext() {
		loaded.clear();
	}

	/** The file's content, or null when it cannot be read. */
	private static byte[] read(String file) {
		if (assets == null) {
			return null;
		}
		try {
			InputStream in = assets.open(file);
			try {
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					content.write(buffer, 0, n);
				}
				return content.toByteArray();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
