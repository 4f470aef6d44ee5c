package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK's callback manager: it hands an activity result to whatever
 * login or dialog registered for that request code.
 */
public interface CallbackManager {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new Registry();
		}
	}

	/** The manager that Factory makes; logins and dialogs register their result handlers here. */
	final class Registry implements CallbackManager {
		public interface Handler {
			void onResult(int resultCode, Intent data);
		}

		private final Map<Integer, Handler> handlers = new HashMap<Integer, Handler>();

		public synchronized void register(int requestCode, Handler handler) {
			handlers.put(requestCode, handler);
		}

		@Override
		public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
			Handler handler;
			synchronized (this) {
				handler = handlers.get(requestCode);
			}
			if (handler == null) {
				return false;
			}
			handler.onResult(resultCode, data);
			return true;
		}
	}
}
