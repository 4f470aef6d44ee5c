/*
 * Stand-in for the native library of the kollage animation renderer (libkollage.so), which is not
 * here. CasinoApplication loads it before handing Kollage the asset manager; the renderer's Java
 * stand-in (stubs/java/ata/kollage) does the work, so the library only has to load.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	return JNI_VERSION_1_6;
}
