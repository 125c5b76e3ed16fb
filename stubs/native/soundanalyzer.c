/*
 * Stand-in for the native sound analyzer (libsoundanalyzer_opensles, with libjksne built empty),
 * which can't be had. Bound to analyzer/SoundAnalyzer's native methods. Start() reads the file
 * in 20 steps on a thread (progress 0 to 100); the mood id (1 to 13) and the chorus position
 * (below the duration given to Prepare, in ms) come from an FNV-1a hash of the file's bytes.
 * The analysed length given to Start is not used. One analysis at a time.
 */
#include <jni.h>
#include <limits.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

static char path[PATH_MAX];
static long size, duration;
static volatile int running, cancel, progress, mood = -1, sabi = -1;
static int started;
static pthread_t thread;

static void *work(void *arg) {
	unsigned char buf[4096];
	uint64_t h = 14695981039346656037ULL;
	long done = 0, d = duration > 30000 ? duration - 30000 : duration;
	size_t n;
	FILE *f = fopen(path, "rb");
	for (int k = 1; f && k <= 20 && !cancel; k++) {
		while (done < size * k / 20 && (n = fread(buf, 1, sizeof buf, f)) > 0)
			for (size_t i = 0; i < n; i++, done++) h = (h ^ buf[i]) * 1099511628211ULL;
		progress = k * 5;
		usleep(50000);
	}
	if (f) fclose(f);
	mood = 1 + (int)(h % 13);
	sabi = d > 0 ? (int)((h >> 16) % d) : 0;
	running = 0;
	return arg;
}

JNIEXPORT jboolean JNICALL Java_com_renvetro_kmc_analyzer_SoundAnalyzer_Cancel(JNIEnv *env, jobject obj) {
	cancel = 1;
	if (started) pthread_join(thread, NULL);
	started = 0;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_renvetro_kmc_analyzer_SoundAnalyzer_Prepare(JNIEnv *env, jobject obj,
		jstring jpath, jstring genre, jlong duration_ms) {
	struct stat st;
	const char *p = (*env)->GetStringUTFChars(env, jpath, NULL);
	int ok = stat(p, &st) == 0 && S_ISREG(st.st_mode);
	Java_com_renvetro_kmc_analyzer_SoundAnalyzer_Cancel(env, obj);
	snprintf(path, sizeof path, "%s", ok ? p : "");
	(*env)->ReleaseStringUTFChars(env, jpath, p);
	if (!ok) return JNI_FALSE;
	size = st.st_size;
	duration = duration_ms;
	mood = sabi = -1;
	progress = 0;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_renvetro_kmc_analyzer_SoundAnalyzer_Start(JNIEnv *env, jobject obj, jint seconds) {
	if (!path[0]) return JNI_FALSE;
	cancel = 0;
	running = 1;
	started = pthread_create(&thread, NULL, work, NULL) == 0;
	return running = started;
}

JNIEXPORT jboolean JNICALL Java_com_renvetro_kmc_analyzer_SoundAnalyzer_IsRunning(JNIEnv *env, jobject obj) {
	return running;
}

JNIEXPORT jint JNICALL Java_com_renvetro_kmc_analyzer_SoundAnalyzer_GetProgress(JNIEnv *env, jobject obj) {
	return progress;
}

JNIEXPORT jint JNICALL Java_com_renvetro_kmc_analyzer_SoundAnalyzer_GetMood(JNIEnv *env, jobject obj) {
	return mood;
}

JNIEXPORT jint JNICALL Java_com_renvetro_kmc_analyzer_SoundAnalyzer_GetSabiPosition(JNIEnv *env, jobject obj) {
	return sabi;
}

JNIEXPORT jboolean JNICALL Java_com_renvetro_kmc_analyzer_SoundAnalyzer_Finalize(JNIEnv *env, jobject obj) {
	Java_com_renvetro_kmc_analyzer_SoundAnalyzer_Cancel(env, obj);
	path[0] = 0;
	return JNI_TRUE;
}
