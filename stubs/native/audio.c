/*
 * Stand-in for the app's own FMOD-backed sound library (libaudio.so), which is not here. It
 * implements every native method of ata.apekit.media.MediaManager. No sound is made: a bank or an
 * event path gets an id in GUID form, worked out from the path so that the same path always gets
 * the same id; every other call returns without sound.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>

/* Two FNV-1a hashes of the text, with different offsets, give the 128 bits of the id. */
static jstring guid_for(JNIEnv *env, jstring text) {
	if (text == NULL) return NULL;
	const char *s = (*env)->GetStringUTFChars(env, text, NULL);
	if (s == NULL) return NULL;
	uint64_t a = 0xcbf29ce484222325ULL, b = 0x84222325cbf29ce4ULL;
	for (const unsigned char *p = (const unsigned char *) s; *p; p++) {
		a = (a ^ *p) * 0x100000001b3ULL;
		b = (b ^ *p) * 0x100000001b3ULL;
	}
	(*env)->ReleaseStringUTFChars(env, text, s);
	char out[40];
	snprintf(out, sizeof out, "{%08x-%04x-%04x-%04x-%012llx}", (unsigned) (a >> 32), (unsigned) (a >> 16) & 0xffff,
			(unsigned) a & 0xffff, (unsigned) (b >> 48), (unsigned long long) (b & 0xffffffffffffULL));
	return (*env)->NewStringUTF(env, out);
}

#define MM(name) JNICALL Java_ata_apekit_media_MediaManager_##name

JNIEXPORT void MM(cFMODInit)(JNIEnv *env, jobject self, jint samplerate, jint mixerbuffersize) {}
JNIEXPORT void MM(cFMODRelease)(JNIEnv *env, jobject self) {}
JNIEXPORT void MM(cUpdate)(JNIEnv *env, jobject self) {}

JNIEXPORT jstring MM(cLoadBank)(JNIEnv *env, jobject self, jstring bankPathName, jboolean loadSampleData) {
	return guid_for(env, bankPathName);
}
JNIEXPORT void MM(cLoadBankSampleData)(JNIEnv *env, jobject self, jstring guid) {}
JNIEXPORT void MM(cUnloadBank)(JNIEnv *env, jobject self, jstring guid, jboolean unloadSampleData) {}

JNIEXPORT jstring MM(cLookupGuid)(JNIEnv *env, jobject self, jstring eventPath) {
	return guid_for(env, eventPath);
}
JNIEXPORT void MM(cStartEventInstance)(JNIEnv *env, jobject self, jstring eventPath, jint identifier,
		jfloatArray parameters, jboolean allowCallback) {}
JNIEXPORT void MM(cStartEventOneShot)(JNIEnv *env, jobject self, jstring eventPath, jfloatArray parameters) {}
JNIEXPORT void MM(cStopEventInstance)(JNIEnv *env, jobject self, jstring eventPath, jint identifier, jint stopMode) {}

JNIEXPORT void MM(cLoadEventSampleData)(JNIEnv *env, jobject self, jstring eventPath) {}
JNIEXPORT void MM(cUnloadEventSampleData)(JNIEnv *env, jobject self, jstring eventPath) {}

JNIEXPORT void MM(cSetEventInstanceParameterByName)(JNIEnv *env, jobject self, jstring eventPath, jint identifier,
		jstring parameterName, jfloat value) {}
JNIEXPORT void MM(cSetEventInstanceParameterByIndex)(JNIEnv *env, jobject self, jstring eventPath, jint identifier,
		jint index, jfloat value) {}

JNIEXPORT void MM(cTriggerEventInstanceCueByName)(JNIEnv *env, jobject self, jstring eventPath, jint identifier,
		jstring cueName) {}
JNIEXPORT void MM(cTriggerEventInstanceCueByIndex)(JNIEnv *env, jobject self, jstring eventPath, jint identifier,
		jint index) {}

JNIEXPORT void MM(cSetVcaFaderLevel)(JNIEnv *env, jobject self, jstring vcaPath, jfloat faderLevel) {}
JNIEXPORT void MM(cSetBusMute)(JNIEnv *env, jobject self, jstring busPath, jboolean mute) {}
JNIEXPORT void MM(cSetBusFaderLevel)(JNIEnv *env, jobject self, jstring busPath, jfloat faderLevel) {}
JNIEXPORT void MM(cSetBusPaused)(JNIEnv *env, jobject self, jstring busPath, jboolean pause) {}

JNIEXPORT void MM(cMixerSuspend)(JNIEnv *env, jobject self) {}
JNIEXPORT void MM(cMixerResume)(JNIEnv *env, jobject self) {}
