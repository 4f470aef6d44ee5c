package ata.core.clients;

import ata.core.util.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hooks that keep client state current from any server reply. RemoteClient runs them on the main
 * thread, before the call's own callback, once for each top-level key of a JSON reply that has
 * hooks: a hook gets the key's value when that value is a JSON object, and the whole reply
 * otherwise. A failing hook is logged and does not fail the call.
 */
public class ResponseHooks {

	public interface Hook {
		public void responseHookTriggered(JSONObject root) throws JSONException, RemoteClient.FriendlyException;

		public String friendlyName();
	}

	private static final Map<String, List<Hook>> hooks = new HashMap<String, List<Hook>>();

	public static synchronized void register(String key, Hook hook) {
		List<Hook> list = hooks.get(key);
		if (list == null) {
			list = new ArrayList<Hook>();
			hooks.put(key, list);
		}
		list.add(hook);
	}

	/**
	 * Drops every registration.
	 */
	public static synchronized void reset() {
		hooks.clear();
	}

	static void run(JSONObject response) {
		Iterator<String> keys = response.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			List<Hook> list;
			synchronized (ResponseHooks.class) {
				list = hooks.get(key);
				if (list == null) {
					continue;
				}
				list = new ArrayList<Hook>(list);
			}
			Object value = response.opt(key);
			JSONObject arg = value instanceof JSONObject ? (JSONObject) value : response;
			for (Hook hook : list) {
				try {
					hook.responseHookTriggered(arg);
				} catch (JSONException e) {
					DebugLog.e(RemoteClient.TAG, "Response hook " + hook.friendlyName() + " failed", e);
				} catch (RemoteClient.FriendlyException e) {
					DebugLog.e(RemoteClient.TAG, "Response hook " + hook.friendlyName() + " failed", e);
				}
			}
		}
	}
}
