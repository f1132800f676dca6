/*
 * Stand-in for libTouchMix, the native mixer app that lanmeren.touchmix.app1.TouchMix loads. The
 * real library is not in this repo. Each JNI method here does nothing but report its call and its
 * arguments through android.util.Log under the tag "libTouchMix", e.g. "stateChange(pause)".
 */
#include <jni.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *name, jstring *args, int count, const char *extra)
{
	char text[4096];
	int len = snprintf(text, sizeof text, "%s(", name);

	for (int i = 0; i < count && len < (int)sizeof text; i++)
	{
		const char *arg = args[i] ? (*env)->GetStringUTFChars(env, args[i], NULL) : NULL;
		len += snprintf(text + len, sizeof text - len, "%s%s", i ? ", " : "", arg ? arg : "null");
		if (arg)
			(*env)->ReleaseStringUTFChars(env, args[i], arg);
	}
	if (len < (int)sizeof text)
		snprintf(text + len, sizeof text - len, "%s)", extra ? extra : "");

	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "libTouchMix"), (*env)->NewStringUTF(env, text));
}

#define CALL0(name) \
	JNIEXPORT void JNICALL Java_lanmeren_touchmix_app1_TouchMix_##name(JNIEnv *env, jobject self) \
	{ report(env, #name, NULL, 0, NULL); }
#define CALL1(name) \
	JNIEXPORT void JNICALL Java_lanmeren_touchmix_app1_TouchMix_##name(JNIEnv *env, jobject self, jstring a) \
	{ jstring args[] = { a }; report(env, #name, args, 1, NULL); }

CALL0(quitApp)
CALL0(resumeApp)
CALL0(suspendApp)
CALL1(stateChange)
CALL1(serviceLost)
CALL1(pageStarted)
CALL1(pageFinished)
CALL1(javascriptCallback)

JNIEXPORT void JNICALL Java_lanmeren_touchmix_app1_TouchMix_launchApp(JNIEnv *env, jobject self, jstring apkPath, jstring dataPath)
{
	jstring args[] = { apkPath, dataPath };
	report(env, "launchApp", args, 2, NULL);
}

JNIEXPORT void JNICALL Java_lanmeren_touchmix_app1_TouchMix_serviceFound(JNIEnv *env, jobject self, jstring name, jstring type, jstring address, jstring extra)
{
	jstring args[] = { name, type, address, extra };
	report(env, "serviceFound", args, 4, NULL);
}

JNIEXPORT void JNICALL Java_lanmeren_touchmix_app1_TouchMix_deliverMessage(JNIEnv *env, jobject self, jlong message)
{
	char value[32];
	snprintf(value, sizeof value, "%lld", (long long)message);
	report(env, "deliverMessage", NULL, 0, value);
}
