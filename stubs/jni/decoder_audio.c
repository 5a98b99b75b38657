/*
 * Stand-in for the door-bell maker's audio decoder library, libdecoder_audio (the CAudioDecoder*
 * natives of com.norvevia.app.core.C2CHandle), which cannot be had. Written from its callers
 * (com.norvevia.codec.AudioCodec, MediaDecoder). It decodes the audio the door-bell stand-in sends
 * (ntil-android-c2c.c, payload 96): "PC", the sample rate as a 16-bit little-endian number, then
 * 16-bit little-endian mono PCM, handed to the up-call JPushAudio(pcm, samples, timestamp, rate, 1
 * channel) in the places MediaDecoder's listeners read them. Anything else gives -1.
 */
#include <jni.h>
#include <stdlib.h>

static int ready;

JNIEXPORT jint JNICALL Java_com_norvevia_app_core_C2CHandle_CAudioDecoderInitial(JNIEnv *env, jobject o)
{
	ready = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_norvevia_app_core_C2CHandle_CAudioDecoderRelease(JNIEnv *env, jobject o)
{
	ready = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_norvevia_app_core_C2CHandle_CAudioDecoderPerform(JNIEnv *env, jobject o,
		jbyteArray in, jint len, jint timestamp, jint b, jint c)
{
	unsigned char *p;
	jshort *pcm;
	jshortArray out;
	int n = (len - 4) / 2, rate, i;
	if (!ready || !in || len < 4 || (len & 1) || len > (*env)->GetArrayLength(env, in))
		return -1;
	p = (unsigned char *)(*env)->GetByteArrayElements(env, in, NULL);
	rate = p[0] == 'P' && p[1] == 'C' ? p[2] | p[3] << 8 : 0;
	pcm = malloc(n * sizeof *pcm + 1);
	for (i = 0; i < n; i++)
		pcm[i] = (jshort)(p[4 + 2 * i] | p[5 + 2 * i] << 8);
	(*env)->ReleaseByteArrayElements(env, in, (jbyte *)p, JNI_ABORT);
	if (rate) {
		out = (*env)->NewShortArray(env, n);
		(*env)->SetShortArrayRegion(env, out, 0, n, pcm);
		(*env)->CallIntMethod(env, o, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), "JPushAudio",
				"([SIIII)I"), out, n, timestamp, rate, 1);
		(*env)->DeleteLocalRef(env, out);
	}
	free(pcm);
	return rate ? n : -1;
}
