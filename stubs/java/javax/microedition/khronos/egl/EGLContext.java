package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in, on a desktop JVM only, for Android's EGL entry point. Android's own class binds the
 * device's native EGL, which a JVM has not; Robolectric leaves javax.* classes to the JVM's class
 * loader, where this class comes before android-all, so there libGDX's AndroidGraphics gets the
 * EGL stand-in (standin.gdx.NoOpEGL). On a device the framework's class is loaded instead.
 */
public abstract class EGLContext {
	private static final EGL EGL_INSTANCE = new standin.gdx.NoOpEGL();

	public static EGL getEGL() {
		return EGL_INSTANCE;
	}

	public abstract GL getGL();
}
