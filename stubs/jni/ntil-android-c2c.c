/*
 * Stand-in for the door-bell maker's C2C (peer-to-peer) engine, libntil-android-c2c, which cannot
 * be had; it also holds CSBCHandle's service lookup. Written from the Java callers
 * (com.norvevia.c2c.C2CHandle and its private up-calls, com.norvevia.c2c.csbc.CSBCHandle, the SDK's
 * C2CManager, PeerConnector and command classes). Only the natives the app calls are here.
 *
 * The network is simulated inside this library, and every answer comes later from one thread:
 * - the registration server: <domain> takes the account "<prefix><8 hex>@<domain>" made by
 *   _getRegistrationUID with the password _getRegistrationPassword derives from it;
 * - the door bells of the table below (account "admin"). A bell answers connects (2 lines at
 *   most), the protocol commands DEV_INFO, BCAM_SET and UPGRADE_FW and the RTP command PLAYBACK
 *   (talk) from its own state, takes push subscriptions, plays the talk audio it gets, and on a
 *   connected line sends 10 video frames a second (payload 35: a 320x240 colour-bar picture with
 *   a moving white band, run-length coded planar YUV 4:2:0, see decoder_video.c) and 25 audio
 *   frames (payload 96: "PC", the rate as 16-bit little-endian, 40 ms of 16-bit PCM, see faad.c);
 * - UDP port 40960: the bells' Wi-Fi set-up, EZSETUP=..., answered by the bell whose access point
 *   the SSID names (it takes the new password and goes online), and a test hook standing for the
 *   bell's button and sensors: "ALERT=<uid>;<type>;" (4 pressed, 8 low battery, 16 stolen) goes to
 *   the registered app as event 28 when it subscribed to that bell; the answer is
 *   "ALERT_ACK=<uid>;<1 sent|0>;".
 * - CSBC: the service "ota" is at localhost:8080.
 */
#include <jni.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define LINES 8
#define REG_SID LINES	/* session id of the registration, apart from the media lines */
#define W 320
#define H 240

typedef struct {
	const char *uid;
	char pwd[64];
	int online, subscribed, talk;
	long talked;	/* bytes of talk audio played */
	/* BCAM_SET: pir, pirEn, sdRec, workMode, sdDur, battWarn, awake, battLife, tz, acFreq, notifyInterval */
	int set[11];
} bell;

static bell bells[] = {
	{"A1B2C3D4@usdoorbell.linkbl.net", "12345678", 1, 0, 0, 0, {3, 1, 0, 0, 30, 20, 10, 80, 8, 2, 60}},
	{"A5E6F7A8@usdoorbell.linkbl.net", "12345678", 0, 0, 0, 0, {3, 1, 0, 0, 30, 20, 10, 80, 8, 2, 60}},
};
/* ranges a BCAM_SET value must be in to be taken; battLife (7) is the bell's own */
static const int lo[] = {0, 0, 0, 0, 10, 1, 0, 0, -20, 1}, hi[] = {5, 1, 1, 2, 180, 99, 180, 0, 20, 2};

static struct {
	int used, connected;
	bell *b;
	long next_v, next_a;
	unsigned frames, samples;
} lines[LINES];

enum { PROTO, CONNECT, RTP, CSBC };
typedef struct ev {
	long due;
	int kind, sid, event, sub;
	char fmt[6], s[5][256];
	int iv[5];
	struct ev *next;
} ev;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static ev *queue;
static JavaVM *vm;
static jobject handle, csbc;
static jclass c_object, c_integer, c_info, c_group;
static jmethodID m_proto, m_video, m_audio, m_cmd, m_valueOf, m_csbc, m_info, m_group;
static jfieldID f_address, f_event, f_response, f_name, f_user, f_number, f_service, f_host, f_port;
static int initialized, registered, debug, csbc_enabled, udp_started, next_cmd = 100;
static long generation;
static char my_uid[128];

static long now_ms(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000L + t.tv_nsec / 1000000;
}

static char *str(JNIEnv *env, jstring j, char *buf, int size)
{
	const char *c;
	*buf = 0;
	if (j && (c = (*env)->GetStringUTFChars(env, j, NULL))) {
		snprintf(buf, size, "%s", c);
		(*env)->ReleaseStringUTFChars(env, j, c);
	}
	return buf;
}

static void derive(const char *uid, char *out)
{
	unsigned h = 2166136261u;
	while (*uid)
		h = (h ^ (unsigned char)*uid++) * 16777619u;
	sprintf(out, "%08x", h ^ 0x5a3c96e1u);
}

static bell *find(const char *uid)
{
	for (int i = 0; i < (int)(sizeof bells / sizeof *bells); i++)
		if (!strcmp(bells[i].uid, uid))
			return &bells[i];
	return NULL;
}

static int connected(bell *b)
{
	int n = 0;
	for (int l = 0; l < LINES; l++)
		n += lines[l].connected && lines[l].b == b;
	return n;
}

/* queues an event due after delay ms; fmt gives the arguments: s string, i int. Not with mu held. */
static void post(long delay, int kind, int sid, int event, int sub, const char *fmt, ...)
{
	ev *e = calloc(1, sizeof *e), **p;
	va_list ap;
	e->due = now_ms() + delay;
	e->kind = kind;
	e->sid = sid;
	e->event = event;
	e->sub = sub;
	snprintf(e->fmt, sizeof e->fmt, "%s", fmt);
	va_start(ap, fmt);
	for (int i = 0; fmt[i]; i++)
		if (fmt[i] == 's')
			snprintf(e->s[i], sizeof e->s[i], "%s", va_arg(ap, const char *));
		else
			e->iv[i] = va_arg(ap, int);
	va_end(ap);
	pthread_mutex_lock(&mu);
	for (p = &queue; *p && (*p)->due <= e->due; p = &(*p)->next)
		;
	e->next = *p;
	*p = e;
	pthread_mutex_unlock(&mu);
}

static void check(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

/* "TAG=a;b;c;": cuts the tag off in place, puts the fields in f and returns their number (-1 without '=') */
static int split(char *m, char **f)
{
	char *p = strchr(m, '=');
	int n = 0;
	if (!p)
		return -1;
	*p++ = 0;
	while (n < 15 && *p) {
		f[n++] = p;
		if (!(p = strchr(p, ';')))
			break;
		*p++ = 0;
	}
	return n;
}

/* the bell's answer to a protocol command; 0 when it does not know the command */
static int answer(bell *b, const char *msg, char *out)
{
	char m[256], *f[16];
	int n, i, len;
	snprintf(m, sizeof m, "%s", msg);
	n = split(m, f);
	if (!strcmp(m, "DEV_INFO") && n >= 2) {
		snprintf(out, 256, "DEV_INFO_ACK=%s;%s;%s;DoorBell;DB01;1.0.0;3;1;127.0.0.1", f[0], f[1], b->uid);
	} else if (!strcmp(m, "BCAM_SET") && n >= 13) {
		for (i = 0; i < 10 && atoi(f[2]) == 1; i++)
			if (i != 7 && atoi(f[3 + i]) >= lo[i] && atoi(f[3 + i]) <= hi[i])
				b->set[i] = atoi(f[3 + i]);
		len = snprintf(out, 256, "BCAM_SET_ACK=%s;%s;%s", f[0], f[1], f[2]);
		for (i = 0; i < 11; i++)
			len += snprintf(out + len, 256 - len, ";%d", b->set[i]);
	} else if (!strcmp(m, "UPGRADE_FW") && n >= 8) {
		snprintf(out, 256, "UPGRADE_FW_ACK=%s;%s;1;0;%d", f[0], f[1], atoi(f[7]));
	} else {
		return 0;
	}
	return 1;
}

/* a protocol command to a bell: its answer (event 22) or error (21) comes with session id sid */
static int command(const char *peer, const char *acc, const char *pwd, const char *msg, int auth, int sid)
{
	char out[256];
	int sub = 0;
	bell *b;
	if (!initialized)
		return -19;
	pthread_mutex_lock(&mu);
	if (sid < 0)
		sid = next_cmd++;
	if (!(b = find(peer)))
		sub = 9;
	else if (!b->online)
		sub = 10;
	else if (auth && (strcmp(acc, "admin") || strcmp(pwd, b->pwd)))
		sub = 2;
	else if (!answer(b, msg, out))
		sub = 24;
	pthread_mutex_unlock(&mu);
	if (sub)
		post(150, PROTO, sid, 21, sub, "s", peer);
	else
		post(150, PROTO, sid, 22, 0, "ss", peer, out);
	return sid;
}

static void media(JNIEnv *env, int l, int video, unsigned char *buf, int len, unsigned n)
{
	jbyteArray a = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, a, 0, len, (jbyte *)buf);
	if (video)	/* line, frame, length, payload, timestamp, fps, key frame, I frame */
		(*env)->CallVoidMethod(env, handle, m_video, l, a, len, 35, n * 100, 10, 1, 1);
	else	/* line, frame, length, payload, timestamp, sequence */
		(*env)->CallVoidMethod(env, handle, m_audio, l, a, len, 96, n * 40, n);
	check(env);
	(*env)->DeleteLocalRef(env, a);
}

static void video(JNIEnv *env, int l, unsigned n)
{
	static const unsigned char bar[8][3] = {{180, 128, 128}, {162, 44, 142}, {131, 156, 44}, {112, 72, 58},
		{84, 184, 198}, {65, 100, 212}, {35, 212, 114}, {16, 128, 128}};
	int size = W * H * 3 / 2, band = n * 8 % H, x, y, i, r, len = 4;
	unsigned char *yuv = malloc(size), *u = yuv + W * H, *out = malloc(4 + 2 * size);
	for (y = 0; y < H; y++)
		for (x = 0; x < W; x++) {
			const unsigned char *c = bar[x * 8 / W];
			yuv[y * W + x] = y >= band && y < band + 16 ? 235 : c[0];
			u[y / 2 * W / 2 + x / 2] = c[1];
			u[W * H / 4 + y / 2 * W / 2 + x / 2] = c[2];
		}
	out[0] = W & 255, out[1] = W >> 8, out[2] = H & 255, out[3] = H >> 8;
	for (i = 0; i < size; i += r) {
		for (r = 1; r < 255 && i + r < size && yuv[i + r] == yuv[i]; r++)
			;
		out[len++] = r;
		out[len++] = yuv[i];
	}
	media(env, l, 1, out, len, n);
	free(yuv);
	free(out);
}

static void audio(JNIEnv *env, int l, unsigned n)
{
	unsigned char out[4 + 1280] = {'P', 'C', 16000 & 255, 16000 >> 8};
	for (int i = 0; i < 640; i++) {	/* a 500 Hz triangle */
		int t = i % 32, s = (t < 16 ? 2 * t - 16 : 48 - 2 * t) * 200;
		out[4 + 2 * i] = s & 255;
		out[5 + 2 * i] = (s >> 8) & 255;
	}
	media(env, l, 0, out, sizeof out, n);
}

static void deliver(JNIEnv *env, ev *e)
{
	int l = e->sid, event = 0, sub = 0, i;
	jobject a, info, group, addr;
	if (debug)
		fprintf(stderr, "c2c: kind %d sid %d event %d sub %d %s\n", e->kind, e->sid, e->event, e->sub, e->s[0]);
	(*env)->PushLocalFrame(env, 16);
	if (e->kind == PROTO) {
		a = (*env)->NewObjectArray(env, strlen(e->fmt), c_object, NULL);
		for (i = 0; e->fmt[i]; i++)
			(*env)->SetObjectArrayElement(env, a, i, e->fmt[i] == 's' ? (*env)->NewStringUTF(env, e->s[i])
					: (*env)->CallStaticObjectMethod(env, c_integer, m_valueOf, e->iv[i]));
		(*env)->CallObjectMethod(env, handle, m_proto, e->sid, e->event, e->sub, a);
	} else if (e->kind == CONNECT) {	/* the bell's answer to a connect: s = peer, account, password */
		pthread_mutex_lock(&mu);
		bell *b = lines[l].b;
		if (!lines[l].used)
			event = -1;
		else if (!b || !b->online)
			event = 12;
		else if (strcmp(e->s[1], "admin") || strcmp(e->s[2], b->pwd))
			event = 6, sub = 2;
		else if (connected(b) >= 2)
			event = 13;
		else
			lines[l].connected = 1, lines[l].next_v = lines[l].next_a = now_ms() + 300;
		lines[l].used = !event;
		pthread_mutex_unlock(&mu);
		if (event > 0) {
			post(0, PROTO, l, event, sub, "s", e->s[0]);
		} else if (!event) {
			post(0, PROTO, l, 5, 7, "ssis", e->s[0], my_uid, 1, "");
			post(0, PROTO, l, 10, 0, "s", e->s[0]);
		}
	} else if (e->kind == RTP) {
		(*env)->CallObjectMethod(env, handle, m_cmd, l, e->event, (*env)->NewStringUTF(env, e->s[0]),
				(*env)->NewStringUTF(env, ""));
	} else if (csbc) {	/* CSBC: s = service, user */
		info = (*env)->NewObject(env, c_info, m_info);
		group = (*env)->NewObject(env, c_group, m_group);
		i = !strcmp(e->s[0], "ota");
		(*env)->SetIntField(env, group, f_number, i);
		if (i) {
			addr = (*env)->GetObjectArrayElement(env, (*env)->GetObjectField(env, group, f_service), 0);
			(*env)->SetObjectField(env, addr, f_host, (*env)->NewStringUTF(env, "localhost"));
			(*env)->SetIntField(env, addr, f_port, 8080);
		}
		(*env)->SetObjectField(env, info, f_address, group);
		(*env)->SetIntField(env, info, f_event, i);
		(*env)->SetIntField(env, info, f_response, i ? 200 : 404);
		(*env)->SetObjectField(env, info, f_name, (*env)->NewStringUTF(env, e->s[0]));
		(*env)->SetObjectField(env, info, f_user, (*env)->NewStringUTF(env, e->s[1]));
		(*env)->CallVoidMethod(env, csbc, m_csbc, info, NULL);
	}
	check(env);
	(*env)->PopLocalFrame(env, NULL);
}

/* the network: delivers the queued events when due and the media of the connected lines */
static void *worker(void *arg)
{
	long gen = (long)arg;
	JNIEnv *env;
	(*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, NULL);
	pthread_mutex_lock(&mu);
	while (gen == generation) {
		ev *e = queue;
		long now = now_ms();
		int l, kind = 0;
		unsigned n = 0;
		if (e && e->due <= now) {
			queue = e->next;
			pthread_mutex_unlock(&mu);
			deliver(env, e);
			free(e);
		} else {
			for (l = 0; l < LINES && !kind; l++)
				if (lines[l].connected && now >= lines[l].next_v)
					lines[l].next_v = now + 100, n = lines[l].frames++, kind = 1;
				else if (lines[l].connected && now >= lines[l].next_a)
					lines[l].next_a = now + 40, n = lines[l].samples++, kind = 2;
			pthread_mutex_unlock(&mu);
			if (kind == 1)
				video(env, l - 1, n);
			else if (kind == 2)
				audio(env, l - 1, n);
			else
				usleep(5000);
		}
		pthread_mutex_lock(&mu);
	}
	pthread_mutex_unlock(&mu);
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

/* the bells' UDP port: Wi-Fi set-up and the alert test hook */
static void *udp(void *arg)
{
	struct sockaddr_in a = {0};
	socklen_t al;
	int s = socket(AF_INET, SOCK_DGRAM, 0), one = 1, n, sent;
	char m[512], r[512], *f[16], json[128], ts[32], *id;
	time_t t;
	struct tm tm;
	bell *b;
	a.sin_family = AF_INET;
	a.sin_port = htons(40960);
	setsockopt(s, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
	if (bind(s, (struct sockaddr *)&a, sizeof a)) {
		perror("c2c stand-in: UDP port 40960");
		close(s);
		return NULL;
	}
	for (;;) {
		al = sizeof a;
		if ((n = recvfrom(s, m, sizeof m - 1, 0, (struct sockaddr *)&a, &al)) <= 0)
			continue;
		m[n] = 0;
		*r = 0;
		n = split(m, f);
		if (!strcmp(m, "EZSETUP") && n >= 4 && (id = strrchr(f[3], '_'))) {
			/* seq, ch, sender, bell's SSID (<prefix>_<uid before '@'>), home SSID, key, time zone, password */
			pthread_mutex_lock(&mu);
			for (b = bells; b < bells + sizeof bells / sizeof *bells; b++)
				if (!strncmp(b->uid, id + 1, strlen(id + 1)) && b->uid[strlen(id + 1)] == '@')
					break;
			if (b == bells + sizeof bells / sizeof *bells) {
				b = NULL;
			} else if (n >= 8 && *f[7] && *f[4]) {
				snprintf(b->pwd, sizeof b->pwd, "%s", f[7]);
				b->online = 1;
				snprintf(r, sizeof r, "EZSETUP_DONE=%s;%s;%s;%s;%s;admin;%s", f[0], f[1], f[2], f[3], b->uid, b->pwd);
			} else {
				snprintf(r, sizeof r, "EZSETUP_DENY=%s;%s;%s;%s;", f[0], f[1], f[2], f[3]);
			}
			pthread_mutex_unlock(&mu);
		} else if (!strcmp(m, "ALERT") && n >= 2) {
			pthread_mutex_lock(&mu);
			sent = (b = find(f[0])) && b->subscribed && registered && initialized;
			t = time(NULL);
			strftime(ts, sizeof ts, "%Y-%m-%d %H:%M:%S", localtime_r(&t, &tm));
			snprintf(json, sizeof json, "{\"type\":%d,\"time\":\"%s\",\"battery\":%d}", atoi(f[1]), ts, b ? b->set[7] : 0);
			pthread_mutex_unlock(&mu);
			if (sent)
				post(0, PROTO, REG_SID, 28, 0, "sss", f[0], "", json);
			snprintf(r, sizeof r, "ALERT_ACK=%s;%d;", f[0], sent);
		}
		if (*r)
			sendto(s, r, strlen(r), 0, (struct sockaddr *)&a, al);
	}
	return NULL;
}

JNIEXPORT jint JNICALL Java_com_norvevia_c2c_C2CHandle__1initialize(JNIEnv *env, jobject o, jstring master,
		jstring bk, jstring suffix)
{
	jclass c = (*env)->GetObjectClass(env, o);
	pthread_t t;
	if (initialized)
		return 0;
	(*env)->GetJavaVM(env, &vm);
	if (!handle) {
		handle = (*env)->NewGlobalRef(env, o);
		c_object = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/Object"));
		c_integer = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/Integer"));
		m_valueOf = (*env)->GetStaticMethodID(env, c_integer, "valueOf", "(I)Ljava/lang/Integer;");
		m_proto = (*env)->GetMethodID(env, c, "ProtocolMessageCallback", "(III[Ljava/lang/Object;)Ljava/lang/Object;");
		m_video = (*env)->GetMethodID(env, c, "VideoStreamCallback", "(I[BIIIIII)V");
		m_audio = (*env)->GetMethodID(env, c, "AudioStreamCallback", "(I[BIIII)V");
		m_cmd = (*env)->GetMethodID(env, c, "StreamCommandCallback",
				"(IILjava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	}
	pthread_mutex_lock(&mu);
	initialized = 1;
	pthread_create(&t, NULL, worker, (void *)++generation);
	pthread_detach(t);
	if (!udp_started++ && !pthread_create(&t, NULL, udp, NULL))
		pthread_detach(t);
	pthread_mutex_unlock(&mu);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_norvevia_c2c_C2CHandle__1deInitialize(JNIEnv *env, jobject o)
{
	pthread_mutex_lock(&mu);
	initialized = registered = 0;
	generation++;
	while (queue) {
		ev *e = queue;
		queue = e->next;
		free(e);
	}
	memset(lines, 0, sizeof lines);
	for (int i = 0; i < (int)(sizeof bells / sizeof *bells); i++)
		bells[i].talk = 0;
	pthread_mutex_unlock(&mu);
	return 0;
}

JNIEXPORT void JNICALL Java_com_norvevia_c2c_C2CHandle__1enableVersion2(JNIEnv *env, jobject o)
{
}

JNIEXPORT void JNICALL Java_com_norvevia_c2c_C2CHandle__1enableCSBCLib(JNIEnv *env, jobject o)
{
	csbc_enabled = 1;
}

JNIEXPORT jboolean JNICALL Java_com_norvevia_c2c_C2CHandle_showDebugMessage(JNIEnv *env, jobject o, jboolean on)
{
	debug = on;
	return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_norvevia_c2c_C2CHandle__1getRegistrationUID(JNIEnv *env, jobject o,
		jstring sn, jstring domain)
{
	char s[64], d[128], out[256];
	unsigned r;
	FILE *f = fopen("/dev/urandom", "rb");
	if (!f || fread(&r, sizeof r, 1, f) != 1)
		r = time(NULL) ^ getpid();
	if (f)
		fclose(f);
	snprintf(out, sizeof out, "%s%08x@%s", str(env, sn, s, sizeof s), r, str(env, domain, d, sizeof d));
	return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL Java_com_norvevia_c2c_C2CHandle__1getRegistrationPassword(JNIEnv *env, jobject o, jstring peer)
{
	char p[256], out[16];
	derive(str(env, peer, p, sizeof p), out);
	return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jint JNICALL Java_com_norvevia_c2c_C2CHandle__1startRegisterProcess(JNIEnv *env, jobject o,
		jstring server, jstring account, jstring password)
{
	char s[128], a[128], p[64], want[16], token[16];
	char *at = strchr(str(env, account, a, sizeof a), '@');
	int sub = 0;
	if (!initialized)
		return -19;
	derive(a, want);
	if (!*str(env, server, s, sizeof s))
		sub = 5;
	else if (!at || strcmp(at + 1, s))
		sub = 3;
	else if (strcmp(str(env, password, p, sizeof p), want))
		sub = 2;
	post(0, PROTO, REG_SID, 1, 0, "");
	registered = !sub;
	if (sub) {
		post(100, PROTO, REG_SID, 4, sub, "s", a);
	} else {
		snprintf(my_uid, sizeof my_uid, "%s", a);
		sprintf(token, "%08lx", (long)time(NULL));
		post(100, PROTO, REG_SID, 3, 0, "ss", a, token);
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_norvevia_c2c_C2CHandle__1startConnection(JNIEnv *env, jobject o, jstring peer,
		jstring account, jstring password, jstring msg)
{
	char p[128], a[64], w[64];
	int l;
	if (!initialized || !peer)
		return -18;
	pthread_mutex_lock(&mu);
	for (l = 0; l < LINES && lines[l].used; l++)
		;
	if (l < LINES) {
		memset(&lines[l], 0, sizeof lines[l]);
		lines[l].used = 1;
		lines[l].b = find(str(env, peer, p, sizeof p));
	}
	pthread_mutex_unlock(&mu);
	if (l == LINES)
		return -30;
	post(100, CONNECT, l, 0, 0, "sss", p, str(env, account, a, sizeof a), str(env, password, w, sizeof w));
	return l;
}

JNIEXPORT jint JNICALL Java_com_norvevia_c2c_C2CHandle__1terminateConnection(JNIEnv *env, jobject o, jint l)
{
	int r = -18;
	pthread_mutex_lock(&mu);
	if (l >= 0 && l < LINES && lines[l].used) {
		lines[l].used = lines[l].connected = 0;
		if (lines[l].b && !connected(lines[l].b))
			lines[l].b->talk = 0;
		r = 0;
	}
	pthread_mutex_unlock(&mu);
	return r;
}

JNIEXPORT jint JNICALL Java_com_norvevia_c2c_C2CHandle_queryTransmissionMode(JNIEnv *env, jobject o, jint l)
{
	return l >= 0 && l < LINES && lines[l].connected ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_norvevia_c2c_C2CHandle__1sendCommandByProtocol(JNIEnv *env, jobject o,
		jstring peer, jstring account, jstring password, jstring msg)
{
	char p[128], a[64], w[64], m[256];
	return command(str(env, peer, p, sizeof p), str(env, account, a, sizeof a), str(env, password, w, sizeof w),
			str(env, msg, m, sizeof m), 1, -1);
}

JNIEXPORT jint JNICALL Java_com_norvevia_c2c_C2CHandle__1sendCommandByProtocolViaConnection(JNIEnv *env, jobject o,
		jint l, jstring msg)
{
	char m[256];
	const char *uid = l >= 0 && l < LINES && lines[l].connected ? lines[l].b->uid : NULL;
	return uid ? command(uid, "", "", str(env, msg, m, sizeof m), 0, l) : -19;
}

JNIEXPORT jint JNICALL Java_com_norvevia_c2c_C2CHandle__1sendCommandByRtp(JNIEnv *env, jobject o, jint l,
		jstring header, jstring msg, jboolean dropped)
{
	char h[64], m[64];
	int type = 130;
	str(env, header, h, sizeof h);
	pthread_mutex_lock(&mu);
	if (l < 0 || l >= LINES || !lines[l].connected) {
		pthread_mutex_unlock(&mu);
		return -19;
	}
	if (!strcmp(h, "PLAYBACK")) {
		type = 129;
		lines[l].b->talk = *str(env, msg, m, sizeof m) == '1';
		snprintf(h, sizeof h, "PLAYBACK_%s", lines[l].b->talk ? "ON" : "OFF");
	}
	pthread_mutex_unlock(&mu);
	post(150, RTP, l, type, 0, "s", h);
	return 0;
}

/* push subscription of the app to a bell: code 0 ends it */
static jint subscribe(JNIEnv *env, jstring peer, jstring password, jint code)
{
	char p[128], w[64];
	int sub;
	bell *b;
	if (!initialized || !peer)
		return -18;
	str(env, password, w, sizeof w);
	pthread_mutex_lock(&mu);
	b = find(str(env, peer, p, sizeof p));
	sub = !b ? 9 : strcmp(w, b->pwd) ? 2 : 0;
	if (!sub)
		b->subscribed = code != 0;
	pthread_mutex_unlock(&mu);
	if (sub)
		post(100, PROTO, REG_SID, 30, sub, "s", p);
	else
		post(100, PROTO, REG_SID, 29, 0, "si", p, code);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_norvevia_c2c_C2CHandle__1setC2CNotification3(JNIEnv *env, jobject o, jstring host,
		jstring peer, jstring user, jstring password, jint code, jstring appendix)
{
	return subscribe(env, peer, password, code);
}

JNIEXPORT jint JNICALL Java_com_norvevia_c2c_C2CHandle__1setNotification3(JNIEnv *env, jobject o, jstring host,
		jstring peer, jstring user, jstring password, jint code, jstring appendix)
{
	return subscribe(env, peer, password, code);
}

/* talk audio to the bell */
JNIEXPORT jint JNICALL Java_com_norvevia_c2c_C2CHandle_audioPutInData(JNIEnv *env, jobject o, jint l,
		jbyteArray frame, jint len, jint a, jint b, jint c, jint d)
{
	int r = -19;
	pthread_mutex_lock(&mu);
	if (l >= 0 && l < LINES && lines[l].connected) {
		if (lines[l].b->talk)
			lines[l].b->talked += len;
		r = 0;
	}
	pthread_mutex_unlock(&mu);
	return r;
}

JNIEXPORT jint JNICALL Java_com_norvevia_c2c_csbc_CSBCHandle__1initialize(JNIEnv *env, jobject o)
{
	jclass c;
	const char *g = "Lcom/norvevia/c2c/csbc/CSBCHandle$ServiceAddressGroup;";
	if (!csbc_enabled)
		return -1;
	if (!c_info) {
		m_csbc = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), "callback",
				"(Ljava/lang/Object;Ljava/lang/Object;)V");
		c_info = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/norvevia/c2c/csbc/CSBCHandle$InfoCB"));
		c_group = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/norvevia/c2c/csbc/CSBCHandle$ServiceAddressGroup"));
		c = (*env)->FindClass(env, "com/norvevia/c2c/csbc/CSBCHandle$ServiceAddress");
		m_info = (*env)->GetMethodID(env, c_info, "<init>", "()V");
		m_group = (*env)->GetMethodID(env, c_group, "<init>", "()V");
		f_address = (*env)->GetFieldID(env, c_info, "address", g);
		f_event = (*env)->GetFieldID(env, c_info, "callbackEvent", "I");
		f_response = (*env)->GetFieldID(env, c_info, "responseCode", "I");
		f_name = (*env)->GetFieldID(env, c_info, "serviceName", "Ljava/lang/String;");
		f_user = (*env)->GetFieldID(env, c_info, "userId", "Ljava/lang/String;");
		f_number = (*env)->GetFieldID(env, c_group, "addressNumber", "I");
		f_service = (*env)->GetFieldID(env, c_group, "service", "[Lcom/norvevia/c2c/csbc/CSBCHandle$ServiceAddress;");
		f_host = (*env)->GetFieldID(env, c, "address", "Ljava/lang/String;");
		f_port = (*env)->GetFieldID(env, c, "port", "I");
	}
	if (!csbc)
		csbc = (*env)->NewGlobalRef(env, o);
	return 0;
}

JNIEXPORT void JNICALL Java_com_norvevia_c2c_csbc_CSBCHandle__1deInitialize(JNIEnv *env, jobject o)
{
}

JNIEXPORT jint JNICALL Java_com_norvevia_c2c_csbc_CSBCHandle__1getServiceInfo(JNIEnv *env, jobject o,
		jstring service, jstring user, jboolean token, jstring extra)
{
	char s[64], u[128];
	if (!csbc || !initialized)
		return -1;
	post(50, CSBC, 0, 0, 0, "ss", str(env, service, s, sizeof s), str(env, user, u, sizeof u));
	return 0;
}
