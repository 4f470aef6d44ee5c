package standin.gdx;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the device's EGL (see javax.microedition.khronos.egl.EGLContext in stubs/): one
 * display with one config, RGB565 with a 24-bit depth and 8-bit stencil buffer and no
 * multisampling, which libGDX's config chooser accepts whatever it asks for; contexts and
 * surfaces are made on request, the last one made current is current, and every call succeeds.
 * A context's GL is a NoOpGL20.
 */
public class NoOpEGL implements EGL10 {
	private static final int SUCCESS = 0x3000;

	private final EGLDisplay display = new EGLDisplay() {
	};
	private final EGLConfig config = new EGLConfig() {
	};
	private EGLContext currentContext = EGL_NO_CONTEXT;
	private EGLSurface currentSurface = EGL_NO_SURFACE;

	@Override
	public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
		// attribList is ignored: the one config comes back whatever is asked, where a real EGL
		// returns only matching configs, possibly none.
		return eglGetConfigs(display, configs, configSize, numConfig);
	}

	@Override
	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) {
		if (configs != null && configSize > 0) {
			configs[0] = config;
		}
		if (numConfig != null) {
			numConfig[0] = 1;
		}
		return true;
	}

	@Override
	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
		switch (attribute) {
			case EGL_RED_SIZE:
			case EGL_BLUE_SIZE:
				value[0] = 5;
				break;
			case EGL_GREEN_SIZE:
				value[0] = 6;
				break;
			case EGL_DEPTH_SIZE:
				value[0] = 24;
				break;
			case EGL_STENCIL_SIZE:
				value[0] = 8;
				break;
			default:
				value[0] = 0;
				break;
		}
		return true;
	}

	@Override
	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) {
		return true;
	}

	@Override
	public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
		return new EGLContext() {
			private final NoOpGL20 gl = new NoOpGL20();

			@Override
			public GL getGL() {
				return gl;
			}
		};
	}

	@Override
	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) {
		return new EGLSurface() {
		};
	}

	@Override
	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList) {
		return new EGLSurface() {
		};
	}

	@Override
	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
		return new EGLSurface() {
		};
	}

	@Override
	public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
		return true;
	}

	@Override
	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
		return true;
	}

	@Override
	public synchronized EGLContext eglGetCurrentContext() {
		return currentContext;
	}

	@Override
	public EGLDisplay eglGetCurrentDisplay() {
		return display;
	}

	@Override
	public synchronized EGLSurface eglGetCurrentSurface(int readdraw) {
		// readdraw is ignored; only the draw surface is kept, so EGL_READ also gets it, unlike a
		// real EGL.
		return currentSurface;
	}

	@Override
	public EGLDisplay eglGetDisplay(Object nativeDisplay) {
		return display;
	}

	@Override
	public int eglGetError() {
		return SUCCESS;
	}

	@Override
	public boolean eglInitialize(EGLDisplay display, int[] majorMinorVersion) {
		if (majorMinorVersion != null) {
			majorMinorVersion[0] = 1;
			majorMinorVersion[1] = 4;
		}
		return true;
	}

	@Override
	public synchronized boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
		currentSurface = draw;
		currentContext = context;
		return true;
	}

	@Override
	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
		return true;
	}

	@Override
	public String eglQueryString(EGLDisplay display, int name) {
		// Empty for every name, unlike a real EGL.
		return "";
	}

	@Override
	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
		// value is left unwritten, so a width or height query returns the caller's old contents,
		// unlike a real EGL.
		return true;
	}

	@Override
	public boolean eglReleaseThread() {
		return true;
	}

	@Override
	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
		return true;
	}

	@Override
	public boolean eglTerminate(EGLDisplay display) {
		return true;
	}

	@Override
	public boolean eglWaitGL() {
		return true;
	}

	@Override
	public boolean eglWaitNative(int engine, Object bindTarget) {
		return true;
	}
}
