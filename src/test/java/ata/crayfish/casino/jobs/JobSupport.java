package ata.crayfish.casino.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import ata.core.accounts.AccountAuthenticator;
import ata.crayfish.casino.AppDriver;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.LoginActivity;
import ata.crayfish.casino.MainActivity;

import com.google.gson.JsonParser;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import itembox.crayfish.x.R;
import standin.server.Account;
import standin.server.State;

/**
 * What the job tests share: a returning player the server knows, launched from the launcher into
 * the lobby, and lookups of what the screen shows.
 */
final class JobSupport {
	private static int nextAccountId = 500;

	private JobSupport() {}

	static CasinoApplication app() {
		return (CasinoApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * An account that has played before (ids below the server's own), whose refresh token the app
	 * holds as after an earlier sign-in.
	 */
	static Account returningPlayer(State server, String name, int level) {
		Account account;
		synchronized (server) {
			account = new Account(nextAccountId++, name);
			account.refreshToken = "refresh-" + name;
			account.onboarding = false;
			account.level = level;
			account.freebieStartTime = State.now();
			server.accounts.put(account.id, account);
		}
		CasinoApplication app = app();
		AccountAuthenticator.updateRefreshToken(app, app.metaData.serverUrl(), account.refreshToken);
		return account;
	}

	/** The launcher signs the returning player in and opens the lobby; the licence notice is closed. */
	static MainActivity launchToLobby() {
		LoginActivity login = AppDriver.launch();
		MainActivity main = AppDriver.follow(login, MainActivity.class, 30000);
		AppDriver.closeLicenceNotice();
		return main;
	}

	/** Sets a login-reply key from JSON text. */
	static void loginExtra(State server, String key, String json) {
		synchronized (server) {
			server.loginExtras.put(key, JsonParser.parseString(json));
		}
	}

	@SuppressWarnings("unchecked")
	static <T extends Dialog> T shownDialog(Class<T> type) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && type.isInstance(dialog)) return (T) dialog;
		}
		return null;
	}

	static <T extends Dialog> T waitForDialog(Class<T> type, long timeoutMs) {
		if (!AppDriver.waitFor(() -> shownDialog(type) != null, timeoutMs)) {
			throw new AssertionError(type.getSimpleName() + " did not show");
		}
		return shownDialog(type);
	}

	static Fragment shownScreen(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.fl_shell_main);
	}

	static <T extends Fragment> T waitForScreen(MainActivity main, Class<T> type, long timeoutMs) {
		if (!AppDriver.waitFor(() -> type.isInstance(shownScreen(main)), timeoutMs)) {
			throw new AssertionError(type.getSimpleName() + " did not open; shown: " + shownScreen(main));
		}
		return type.cast(shownScreen(main));
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** A finger's tap where the view lies on the screen, given to whatever is shown there. */
	static void tap(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
			view.getRootView().dispatchTouchEvent(event);
			event.recycle();
		}
		AppDriver.settle(300);
	}

	/** Whether a text view under root shows text containing part. */
	static boolean showsText(View root, String part) {
		if (root instanceof TextView && ((TextView) root).getText().toString().contains(part)) return true;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				if (showsText(((ViewGroup) root).getChildAt(i), part)) return true;
			}
		}
		return false;
	}

	/**
	 * Whether the side menu shows. The drawer slides in while the screen is drawn, which the
	 * host does not do by itself, so each call draws a frame.
	 */
	static boolean drawerOpens(MainActivity main) {
		drawFrame(main);
		return ((DrawerLayout) main.findViewById(R.id.dl_main_drawer)).isDrawerOpen(Gravity.RIGHT);
	}

	/**
	 * Draws the screen once, as the display does each frame; view animations (a screen sliding
	 * in, whose end loads it) move only while it is drawn.
	 */
	static void drawFrame(Activity activity) {
		View root = activity.getWindow().getDecorView();
		try {
			// The frame's time, which the window sets before each frame it draws.
			java.lang.reflect.Field attachInfo = View.class.getDeclaredField("mAttachInfo");
			attachInfo.setAccessible(true);
			Object info = attachInfo.get(root);
			java.lang.reflect.Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
			drawingTime.setAccessible(true);
			drawingTime.setLong(info, SystemClock.uptimeMillis());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
	}

	/** Moves the main looper's clock, as when the player waits that long. */
	static void passTime(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}
}
