package ata.crayfish.casino.jobs;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;

import standin.gdx.NoOpGL20;

/**
 * Runs a libGDX screen's frames as the Android backend's GL thread does: on a render thread of its
 * own, the GL stand-in is handed to the fragment's AndroidGraphics, which gets onSurfaceCreated,
 * onSurfaceChanged at the view's size (again when it changes), then onDrawFrame about 60 times a second (posted runnables,
 * queued touches and the game's render all run there). Touches go to the game's view as
 * MotionEvents, as the screen delivers them.
 */
final class GameFrames {
	private final AndroidFragmentApplication app;
	private final AndroidGraphics graphics;
	private final NoOpGL20 gl = new NoOpGL20();
	private final Thread thread;
	private volatile boolean running = true;
	volatile Throwable failure;

	private GameFrames(AndroidFragmentApplication app) {
		this.app = app;
		this.graphics = (AndroidGraphics) app.getGraphics();
		final View view = graphics.getView();
		thread = new Thread(() -> {
			try {
				EGL10 egl = (EGL10) EGLContext.getEGL();
				EGLConfig[] configs = new EGLConfig[1];
				egl.eglGetConfigs(egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY), configs, 1, new int[1]);
				graphics.setGL20(gl);
				graphics.onSurfaceCreated(gl, configs[0]);
				int width = 0;
				int height = 0;
				while (running) {
					if (view.getWidth() != width || view.getHeight() != height) {
						width = view.getWidth();
						height = view.getHeight();
						graphics.onSurfaceChanged(gl, width, height);
					}
					graphics.onDrawFrame(gl);
					Thread.sleep(16);
				}
			} catch (InterruptedException e) {
				// stopped
			} catch (Throwable e) {
				failure = e;
				e.printStackTrace();
			}
		}, "GLThread stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	/** Starts the frames once the fragment's game view has been laid out. */
	static GameFrames start(AndroidFragmentApplication app) {
		if (!ata.crayfish.casino.AppDriver.waitFor(() -> app.getView() != null
				&& ((AndroidGraphics) app.getGraphics()).getView().getHeight() > 0, 10000)) {
			throw new AssertionError("the game view was not laid out");
		}
		return new GameFrames(app);
	}

	void stop() {
		running = false;
		try {
			thread.join(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Runs the task on the render thread and waits for it. */
	void onRenderThread(Runnable task) {
		CountDownLatch done = new CountDownLatch(1);
		app.postRunnable(() -> {
			try {
				task.run();
			} finally {
				done.countDown();
			}
		});
		try {
			if (!done.await(10, TimeUnit.SECONDS)) {
				AssertionError error = new AssertionError("the render thread did not run the task; it is " + thread.getState(), failure);
				error.setStackTrace(thread.getStackTrace());
				throw error;
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** The texts of the labels on the game's stage that are visible. */
	List<String> labels() {
		List<String> texts = new ArrayList<>();
		onRenderThread(() -> {
			Stage stage = stage(Gdx.input.getInputProcessor());
			if (stage != null) collect(stage.getRoot(), texts);
		});
		return texts;
	}

	boolean showsLabel(String part) {
		for (String text : labels()) {
			if (text.contains(part)) return true;
		}
		return false;
	}

	private static Stage stage(InputProcessor processor) {
		if (processor instanceof Stage) return (Stage) processor;
		if (processor instanceof InputMultiplexer) {
			for (InputProcessor p : ((InputMultiplexer) processor).getProcessors()) {
				Stage stage = stage(p);
				if (stage != null) return stage;
			}
		}
		return null;
	}

	private static void collect(Actor actor, List<String> texts) {
		if (!actor.isVisible()) return;
		if (actor instanceof Label) texts.add(((Label) actor).getText().toString());
		if (actor instanceof Group) {
			for (Actor child : ((Group) actor).getChildren()) collect(child, texts);
		}
	}

	/** Taps the middle of the visible label that shows exactly this text (a button's word). */
	void tapLabel(String text) {
		Label[] found = new Label[1];
		onRenderThread(() -> {
			List<Actor> all = new ArrayList<>();
			Stage stage = stage(Gdx.input.getInputProcessor());
			if (stage != null) visible(stage.getRoot(), all);
			for (Actor actor : all) {
				if (actor instanceof Label && ((Label) actor).getText().toString().equals(text)) found[0] = (Label) actor;
			}
		});
		if (found[0] == null) throw new AssertionError("no label " + text + " among " + labels());
		float[] at = screenCentre(found[0]);
		tap(at[0], at[1]);
	}

	private static void visible(Actor actor, List<Actor> all) {
		if (!actor.isVisible()) return;
		all.add(actor);
		if (actor instanceof Group) {
			for (Actor child : ((Group) actor).getChildren()) visible(child, all);
		}
	}

	/**
	 * Where the visible actors that take touches (that have listeners) inside the stage's first
	 * actor of the given type are on the view (view pixels, y down), those inside the view only.
	 */
	List<float[]> touchTargets(Class<? extends Group> type) {
		List<float[]> points = new ArrayList<>();
		onRenderThread(() -> {
			Stage stage = stage(Gdx.input.getInputProcessor());
			for (Actor actor : stage.getRoot().getChildren()) {
				if (!type.isInstance(actor) || !actor.isVisible()) continue;
				List<Actor> all = new ArrayList<>();
				visible(actor, all);
				for (Actor target : all) {
					if (target == actor || target.getListeners().size == 0) continue;
					com.badlogic.gdx.math.Vector2 v = target.localToStageCoordinates(
							new com.badlogic.gdx.math.Vector2(target.getWidth() / 2, target.getHeight() / 2));
					stage.stageToScreenCoordinates(v);
					if (v.x >= 0 && v.y >= 0 && v.x < Gdx.graphics.getWidth() && v.y < Gdx.graphics.getHeight()) {
						points.add(new float[] {v.x, v.y});
					}
				}
				break;
			}
		});
		return points;
	}

	/** Taps the middle of the first visible stage actor that matches; false when none does. */
	boolean tapActor(java.util.function.Predicate<Actor> matches) {
		Actor[] found = new Actor[1];
		onRenderThread(() -> {
			List<Actor> all = new ArrayList<>();
			visible(stage(Gdx.input.getInputProcessor()).getRoot(), all);
			for (Actor actor : all) {
				if (found[0] == null && matches.test(actor)) found[0] = actor;
			}
		});
		if (found[0] == null) return false;
		float[] at = screenCentre(found[0]);
		tap(at[0], at[1]);
		return true;
	}

	/** A finger put down, moved in steps and lifted over the game's view (view pixels). */
	void swipe(float fromX, float fromY, float toX, float toY) {
		View view = graphics.getView();
		long down = SystemClock.uptimeMillis();
		dispatch(view, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		for (int step = 1; step <= 4; step++) {
			pause(8);
			float x = fromX + (toX - fromX) * step / 4;
			float y = fromY + (toY - fromY) * step / 4;
			dispatch(view, MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
		}
		pause(8);
		dispatch(view, MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
	}

	/** A tap at a point of the game's view (view pixels, y down). */
	void tap(float x, float y) {
		View view = graphics.getView();
		long down = SystemClock.uptimeMillis();
		dispatch(view, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		pause(30);
		dispatch(view, MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Where the centre of a stage actor is on the view (view pixels, y down). */
	float[] screenCentre(Actor actor) {
		float[] at = new float[2];
		onRenderThread(() -> {
			com.badlogic.gdx.math.Vector2 v = actor.localToStageCoordinates(
					new com.badlogic.gdx.math.Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
			actor.getStage().stageToScreenCoordinates(v);
			at[0] = v.x;
			at[1] = v.y;
		});
		return at;
	}

	private static void dispatch(View view, MotionEvent event) {
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
