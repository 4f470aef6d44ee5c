package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's graph request, with the "me" request only. It answers the
 * local account that the token belongs to (id, name and first_name, both its name; see LocalAccount),
 * on the main thread as the SDK does. Without a token it answers an error.
 */
public class GraphRequest {
	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken accessToken;
	private final GraphJSONObjectCallback callback;

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		this.accessToken = accessToken;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				execute();
			}
		});
	}

	private void execute() {
		if (accessToken == null) {
			callback.onCompleted(null, new GraphResponse(new FacebookRequestError("An active access token must be used")));
			return;
		}
		String id = accessToken.getUserId();
		try {
			JSONObject me = new JSONObject();
			me.put("id", id);
			me.put("name", LocalAccount.name(id));
			me.put("first_name", LocalAccount.name(id));
			callback.onCompleted(me, new GraphResponse(null));
		} catch (JSONException e) {
			callback.onCompleted(null, new GraphResponse(new FacebookRequestError(e.getMessage())));
		}
	}
}
