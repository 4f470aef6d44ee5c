package org.fmod;

import android.content.Context;

/**
 * Stand-in for the Java side of the FMOD sound engine (not here). The engine's native stand-ins
 * (stubs/native/fmod.c, fmodstudio.c, audio.c) make no sound, so nothing needs the context.
 */
public class FMOD {
	public static void init(Context context) {
	}
}
