/*
 * Stand-in for the FAAD AAC decoder library, libfaad (the natives of
 * com.rallaria.linkbell.sdk.norvevia.c2c.Faad), which cannot be had here. Written from its caller
 * (MediaDecoder's audio queue). It decodes the payload-96 audio the door-bell stand-in sends
 * (ntil-android-c2c.c): "PC", the sample rate as a 16-bit little-endian number, then 16-bit
 * little-endian mono PCM. decode returns the samples and writes the rate into the value of the
 * Integer it is given; anything else, or a call before init, gives null.
 */
#include <jni.h>
#include <stdlib.h>

static int ready;

JNIEXPORT jint JNICALL Java_com_rallaria_linkbell_sdk_norvevia_c2c_Faad_init(JNIEnv *env, jclass c)
{
	ready = 1;
	return 0;
}

JNIEXPORT jshortArray JNICALL Java_com_rallaria_linkbell_sdk_norvevia_c2c_Faad_decode(JNIEnv *env, jclass c,
		jbyteArray src, jint len, jobject rate)
{
	unsigned char *p;
	jshort *pcm;
	jshortArray out = NULL;
	int n = (len - 4) / 2, i;
	if (!ready || !src || len < 4 || (len & 1) || len > (*env)->GetArrayLength(env, src))
		return NULL;
	p = (unsigned char *)(*env)->GetByteArrayElements(env, src, NULL);
	if (p[0] == 'P' && p[1] == 'C' && (pcm = malloc(n * sizeof *pcm + 1))) {
		for (i = 0; i < n; i++)
			pcm[i] = (jshort)(p[4 + 2 * i] | p[5 + 2 * i] << 8);
		out = (*env)->NewShortArray(env, n);
		(*env)->SetShortArrayRegion(env, out, 0, n, pcm);
		free(pcm);
		if (rate)
			(*env)->SetIntField(env, rate, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, rate), "value", "I"),
					p[2] | p[3] << 8);
	}
	(*env)->ReleaseByteArrayElements(env, src, (jbyte *)p, JNI_ABORT);
	return out;
}
