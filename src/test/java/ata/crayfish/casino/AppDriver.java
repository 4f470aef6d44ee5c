package ata.crayfish.casino;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import ata.core.task.AsyncTask;
import ata.crayfish.CrayfishApplication;

import com.nineoldandroids.animation.ValueAnimator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import itembox.crayfish.x.R;

/**
 * Drives the app as a user does, from its launcher activity, against the stand-in server: lets
 * the main looper and the workers run, follows started activities and writes screenshots.
 */
public final class AppDriver {
	private AppDriver() {}

	/** Runs the main looper, moving its clock with real time, until the condition holds. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return false;
	}

	/**
	 * Ends what a test's app left running, before the test stops the stand-in server. The static
	 * pools outlive the test's app: a worker of the task pool that waits for the reply to a resumed
	 * connection would wait for good once the reply is dropped with the test's main looper, and
	 * four such workers hold the pool for the next tests. So the replies of open calls reach the
	 * app first; then polling pauses, as when the last screen unbinds the polling service, and the
	 * animations left on the main thread are dropped.
	 */
	public static void endApp() {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		if (!waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty(), 20000)) {
			throw new AssertionError("the app still waits on a call at the end of the test");
		}
		CrayfishApplication.sharedApplication.pausePolling();
		ValueAnimator.clearAllAnimations();
	}

	/** Lets queued work and replies settle for the given time. */
	public static void settle(long ms) {
		waitFor(() -> false, ms);
	}

	public static LoginActivity launch() {
		return Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
	}

	/** Waits for the activity that {@code from} starts and brings it up with that intent. */
	public static <T extends Activity> T follow(Activity from, Class<T> type, long timeoutMs) {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMs);
		if (next[0] == null || !type.getName().equals(next[0].getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + next[0]);
		}
		return Robolectric.buildActivity(type, next[0]).setup().get();
	}

	/** A new guest from the launcher through onboarding to the lobby. */
	public static MainActivity guestToLobby(String username) {
		LoginActivity login = launch();
		waitFor(() -> login.findViewById(R.id.btn_guest_login).getVisibility() == View.VISIBLE, 20000);
		login.findViewById(R.id.btn_guest_login).performClick();
		OnboardingActivity onboarding = follow(login, OnboardingActivity.class, 30000);
		((EditText) onboarding.findViewById(R.id.et_username)).setText(username);
		onboarding.findViewById(R.id.btn_continue).performClick();
		MainActivity main = follow(onboarding, MainActivity.class, 30000);
		closeLicenceNotice();
		return main;
	}

	/**
	 * The licence check stays in force: the stand-in licence service refuses, so the lobby opens
	 * under the "not licensed" notice. A user goes on by tapping its Cancel, as here.
	 */
	public static void closeLicenceNotice() {
		if (!waitFor(() -> licenceNotice() != null, 20000)) {
			throw new AssertionError("the licence notice did not show");
		}
		licenceNotice().findViewById(R.id.btn_cancel).performClick();
		settle(200);
	}

	private static Dialog licenceNotice() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog instanceof ata.crayfish.casino.dialogs.ConfirmationDialog) {
				android.widget.TextView message = dialog.findViewById(R.id.tv_message);
				if (message != null && message.getText().toString().contains("not licensed")) return dialog;
			}
		}
		return null;
	}

	/** Writes what the screen shows (the activity and the dialog on top of it) as a PNG. */
	public static File screenshot(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
			View top = dialog.getWindow().getDecorView();
			canvas.save();
			canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
			top.draw(canvas);
			canvas.restore();
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** The view tree as text, for reading what a screen holds. */
	public static void dump(android.view.View v, String indent, StringBuilder sb) {
		sb.append(indent).append(v.getClass().getSimpleName()).append(" id=").append(v.getId() == -1 ? "-" : v.getResources().getResourceEntryName(v.getId()))
			.append(" vis=").append(v.getVisibility()).append(" ").append(v.getWidth()).append("x").append(v.getHeight());
		if (v instanceof android.widget.TextView) sb.append(" text='").append(((android.widget.TextView) v).getText()).append("'");
		sb.append('\n');
		if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), indent + "  ", sb);
	}
}
