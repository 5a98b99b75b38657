/*
 * Stand-in for the door-bell maker's native audio stream library,
 * libcom_norvevia_media_NativeAudioStream (the natives of com.norvevia.media.NativeAudioStream),
 * which cannot be had. Written from its callers (PhoneAudio, AudioCapture). There is no sound
 * device: playback goes to memory, a ring of the last second of samples played, and the microphone
 * hears the speaker from that memory, so with echo cancellation on it captures silence. While
 * streaming, a thread keeps time: every frame period (frame samples / rate) it plays one written
 * frame, hands a captured frame to onCaptureFrame(short[]) and, when a frame was played, calls
 * onPlabackFinished(). startStreaming takes the rate in thousandths of a hertz (16000 Hz is
 * 16000000) and the frame size in samples, as PhoneAudio passes them.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <unistd.h>

#define RING 48000

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *vm;
static jmethodID m_capture, m_played;
static short ring[RING];
static long written, played, gen;	/* samples written and played; a new stream ends older threads */
static int aec, frame;
static long period_us;

struct run {
	long gen;
	jobject stream;
};

static void *run(void *arg)
{
	struct run *r = arg;
	JNIEnv *env;
	short *buf = NULL;
	int n = 0, done, i;
	(*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, NULL);
	for (;;) {
		usleep(period_us);
		pthread_mutex_lock(&mu);
		if (r->gen != gen) {
			pthread_mutex_unlock(&mu);
			break;
		}
		if (n != frame)
			buf = realloc(buf, (n = frame) * sizeof *buf);
		done = written > played;
		if (done)
			played += written - played < n ? written - played : n;
		for (i = 0; i < n; i++)
			buf[i] = aec || played - n + i < 0 ? 0 : ring[(played - n + i) % RING];
		pthread_mutex_unlock(&mu);
		jshortArray a = (*env)->NewShortArray(env, n);
		(*env)->SetShortArrayRegion(env, a, 0, n, buf);
		(*env)->CallVoidMethod(env, r->stream, m_capture, a);
		(*env)->DeleteLocalRef(env, a);
		if (done && !(*env)->ExceptionCheck(env))
			(*env)->CallVoidMethod(env, r->stream, m_played);
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionDescribe(env);
			(*env)->ExceptionClear(env);
		}
	}
	(*env)->DeleteGlobalRef(env, r->stream);
	(*vm)->DetachCurrentThread(vm);
	free(buf);
	free(r);
	return NULL;
}

JNIEXPORT void JNICALL Java_com_norvevia_media_NativeAudioStream_nativeInitialize(JNIEnv *env, jobject o)
{
	jclass c = (*env)->GetObjectClass(env, o);
	(*env)->GetJavaVM(env, &vm);
	m_capture = (*env)->GetMethodID(env, c, "onCaptureFrame", "([S)V");
	m_played = (*env)->GetMethodID(env, c, "onPlabackFinished", "()V");
}

JNIEXPORT void JNICALL Java_com_norvevia_media_NativeAudioStream_nativeStopStreaming(JNIEnv *env, jobject o)
{
	pthread_mutex_lock(&mu);
	gen++;
	written = played = 0;
	pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_norvevia_media_NativeAudioStream_nativeDestroy(JNIEnv *env, jobject o)
{
	Java_com_norvevia_media_NativeAudioStream_nativeStopStreaming(env, o);
}

JNIEXPORT void JNICALL Java_com_norvevia_media_NativeAudioStream_nativeStartStreaming(JNIEnv *env, jobject o,
		jint rate, jint samples)
{
	struct run *r = malloc(sizeof *r);
	pthread_t t;
	r->stream = (*env)->NewGlobalRef(env, o);
	pthread_mutex_lock(&mu);
	r->gen = ++gen;
	written = played = 0;
	frame = samples > 0 ? samples : 320;
	period_us = rate > 0 ? frame * 1000000000LL / rate : 20000;
	pthread_mutex_unlock(&mu);
	pthread_create(&t, NULL, run, r);
	pthread_detach(t);
}

JNIEXPORT void JNICALL Java_com_norvevia_media_NativeAudioStream_nativeWrite(JNIEnv *env, jobject o,
		jshortArray src, jint offset, jint size)
{
	jshort *s;
	if (!src || offset < 0 || size <= 0 || offset + size > (*env)->GetArrayLength(env, src))
		return;
	s = (*env)->GetShortArrayElements(env, src, NULL);
	pthread_mutex_lock(&mu);
	for (int i = 0; i < size; i++)
		ring[written++ % RING] = s[offset + i];
	if (written - played > RING)
		played = written - RING;
	pthread_mutex_unlock(&mu);
	(*env)->ReleaseShortArrayElements(env, src, s, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_norvevia_media_NativeAudioStream_nativeConfigureEchoCancellation(JNIEnv *env,
		jobject o, jint delay, jint effort, jint mode, jint level)
{
}

JNIEXPORT void JNICALL Java_com_norvevia_media_NativeAudioStream_nativeSetEchoCancellationOn(JNIEnv *env,
		jobject o, jboolean on)
{
	aec = on;
}

JNIEXPORT jboolean JNICALL Java_com_norvevia_media_NativeAudioStream_nativeIsEchoCancellationOn(JNIEnv *env,
		jobject o)
{
	return aec;
}
