/*
 * Stand-in for the door-bell maker's video decoder library, libdecoder_video (the CVideoDecoder*
 * natives of com.norvevia.app.core.C2CHandle), which cannot be had. Written from its callers
 * (com.norvevia.codec.VideoCodec, MediaDecoder). It decodes the video the door-bell stand-in sends
 * (ntil-android-c2c.c): width and height as 16-bit little-endian numbers, then (count, value) byte
 * pairs that run-length code a planar YUV 4:2:0 picture (Y plane, then U, then V). Each picture goes
 * to the up-call JPushVideo(yuv, size, width, height, picture number); a frame that does not decode
 * to exactly one picture gives -1. The other arguments are not needed: the frame gives its size.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static int pictures = -1;	/* -1: not initialised */

JNIEXPORT jint JNICALL Java_com_norvevia_app_core_C2CHandle_CVideoDecoderInitial(JNIEnv *env, jobject o)
{
	pictures = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_norvevia_app_core_C2CHandle_CVideoDecoderRelease(JNIEnv *env, jobject o)
{
	pictures = -1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_norvevia_app_core_C2CHandle_CVideoDecoderPerform(JNIEnv *env, jobject o,
		jbyteArray in, jint len, jint a, jint b, jint c, jint d, jint e)
{
	unsigned char *p, *yuv = NULL;
	int w, h, size, n = 0, i = 4, r = -1;
	jbyteArray out;
	if (pictures < 0 || !in || len < 4 || len > (*env)->GetArrayLength(env, in))
		return -1;
	p = (unsigned char *)(*env)->GetByteArrayElements(env, in, NULL);
	w = p[0] | p[1] << 8;
	h = p[2] | p[3] << 8;
	size = w * h * 3 / 2;
	if (w > 0 && h > 0 && !(w & 1) && !(h & 1) && (yuv = malloc(size))) {
		for (; i + 1 < len && n + p[i] <= size; i += 2) {
			memset(yuv + n, p[i + 1], p[i]);
			n += p[i];
		}
		if (n == size && i == len)
			r = size;
	}
	(*env)->ReleaseByteArrayElements(env, in, (jbyte *)p, JNI_ABORT);
	if (r > 0) {
		out = (*env)->NewByteArray(env, size);
		(*env)->SetByteArrayRegion(env, out, 0, size, (jbyte *)yuv);
		(*env)->CallIntMethod(env, o, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), "JPushVideo",
				"([BIIII)I"), out, size, w, h, pictures++);
		(*env)->DeleteLocalRef(env, out);
	}
	free(yuv);
	return r;
}
