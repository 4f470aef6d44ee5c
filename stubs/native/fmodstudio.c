/*
 * Stand-in for the FMOD Studio library (libfmodstudio.so), which is not here. MediaManager loads
 * it before its own audio library; the sound engine's stand-in is stubs/native/audio.c, so this
 * library only has to load.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	return JNI_VERSION_1_6;
}
