/*
 * Client wrapper that moves each request path into a versioned per-game namespace and forwards
 * every call to the wrapped client, with arguments and callback untouched.
 */
package ata.crayfish;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient.Callback;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CrayfishClient implements Client {
	/**
	 * Path segment placed after "game/v2/"; CrayfishApplication passes its URL key here.
	 */
	private final String game;
	private final Client client;

	public CrayfishClient(String game, Client client) {
		this.game = game;
		this.client = client;
	}

	/**
	 * Strips one leading "game/" and prefixes the rest, so with game "abc" both "game/login/x/"
	 * and "login/x/" become "game/v2/abc/login/x/".
	 */
	private String updatePath(String path) {
		if (path.startsWith("game/")) {
			path = path.substring(5);
		}
		return "game/v2/" + game + "/" + path;
	}

	/**
	 * Every overload rewrites the path the same way before delegating, so callers keep using
	 * unprefixed paths.
	 */
	@Override
	public void performRemoteCall(String path, Callback<JSONObject> callback) {
		path = updatePath(path);
		client.performRemoteCall(path, callback);
	}

	@Override
	public void performRemoteCall(String path, Bundle args, Callback<JSONObject> callback) {
		path = updatePath(path);
		client.performRemoteCall(path, args, callback);
	}

	@Override
	public void performRemoteCall(String path, Bundle args, Map<String, String> headers,
			Callback<JSONObject> callback) {
		path = updatePath(path);
		client.performRemoteCall(path, args, headers, callback);
	}

	@Override
	public void performBinaryRemoteCall(String path, Callback<InputStream> callback) {
		path = updatePath(path);
		client.performBinaryRemoteCall(path, callback);
	}

	@Override
	public void performBinaryRemoteCall(String path, Bundle args, Callback<InputStream> callback) {
		path = updatePath(path);
		client.performBinaryRemoteCall(path, args, callback);
	}

	@Override
	public void performBinaryRemoteCall(String path, Bundle args, Map<String, String> headers,
			Callback<InputStream> callback) {
		path = updatePath(path);
		client.performBinaryRemoteCall(path, args, headers, callback);
	}

	@Override
	public void performJSONRemoteCall(String path, Map<String, String> getargs,
			HashMap<String, Object[]> files, Callback<JSONObject> callback) {
		path = updatePath(path);
		client.performJSONRemoteCall(path, getargs, files, callback);
	}
}
