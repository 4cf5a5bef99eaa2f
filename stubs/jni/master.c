/*
 * Stand-in for the camera SDK's native library libmaster.so (with libIOTCAPIs.so and libRDTAPIs.so,
 * which it needs loaded first). It implements the native methods of DevListMan, DevConnect and
 * SearchDev that the app calls, nothing else, and talks to cameras over plain HTTP and UDP (the
 * camera stand-in in stubs/camera answers both). Texts in and out are TextProtocol text:
 * "key=value" lines ended by CRLF. The video renderer is not rebuilt: Play/Pause keep the playing
 * state only. Every call comes from the app's UI thread, so there are no locks.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define MAX_DEV 64
#define MAX_CONN 256
#define MAX_FOUND 64
#define CHECK_MS 2000
#define AUDIO_FRAME 640
#define AUDIO_MS 40

typedef struct Msg {
	struct Msg *next;
	char text[];
} Msg;

typedef struct {
	char addr[128], port[16], user[64], password[64];
	const char *status, *error;
	long long nextCheck;
	int playing;
	/* the live-view side of the camera */
	int hmirror, vmirror, ledOn, ledAuto, lightMode, ptzSpeed, stream, talk, audio;
	int color[4];
	char bps[16], ptz[16];
	long long lastAudio;
} Dev;

typedef struct {
	int used, dev, pendingStart, vod, vodStarted, vodPaused, vodEnded;
	jobject cb;
	Msg *head, *tail;
	long long vodStart, vodPausedAt, vodTotalMs;
} Conn;

static Dev gDevs[MAX_DEV];
static int gDevCount;
static char gListPath[512];
static jobject gListCb;
static Conn gConns[MAX_CONN];
static long long gTalkBytes;

static const char *COLOR_KEYS[4] = {"brightness", "contrast", "hue", "saturation"};
static const char *BPS_NAMES = "max,big,normal,small,min";
static const char *TALK_STATUS[3] = {"eSpeakStatus_None", "eSpeakStatus_Requesting", "eSpeakStatus_Speaking"};

static long long now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (long long)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* Value of key in TextProtocol text, copied into out (empty when missing). */
static const char *tp_get(const char *text, const char *key, char *out, size_t size)
{
	size_t klen = strlen(key);
	const char *p = text;
	out[0] = 0;
	while (p && *p) {
		const char *end = strstr(p, "\r\n");
		size_t len = end ? (size_t)(end - p) : strlen(p);
		if (len > klen && strncmp(p, key, klen) == 0 && p[klen] == '=') {
			size_t n = len - klen - 1;
			if (n >= size)
				n = size - 1;
			memcpy(out, p + klen + 1, n);
			out[n] = 0;
			break;
		}
		p = end ? end + 2 : NULL;
	}
	return out;
}

static void mkdirs(const char *path)
{
	char tmp[1024];
	snprintf(tmp, sizeof tmp, "%s", path);
	for (char *p = tmp + 1; *p; p++) {
		if (*p == '/') {
			*p = 0;
			mkdir(tmp, 0777);
			*p = '/';
		}
	}
}

/* ---- HTTP to the camera ---- */

static void base64(const char *in, char *out)
{
	static const char *T = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	size_t len = strlen(in), o = 0;
	for (size_t i = 0; i < len; i += 3) {
		unsigned v = (unsigned char)in[i] << 16;
		if (i + 1 < len) v |= (unsigned char)in[i + 1] << 8;
		if (i + 2 < len) v |= (unsigned char)in[i + 2];
		out[o++] = T[(v >> 18) & 63];
		out[o++] = T[(v >> 12) & 63];
		out[o++] = i + 1 < len ? T[(v >> 6) & 63] : '=';
		out[o++] = i + 2 < len ? T[v & 63] : '=';
	}
	out[o] = 0;
}

static int connect_to(const char *addr, const char *port, int type, int timeoutMs)
{
	struct addrinfo hints = {0}, *res, *ai;
	int fd = -1;
	hints.ai_socktype = type;
	hints.ai_family = type == SOCK_DGRAM ? AF_INET : AF_UNSPEC; /* the search answers over IPv4 */
	if (getaddrinfo(addr, port, &hints, &res) != 0)
		return -1;
	for (ai = res; ai; ai = ai->ai_next) {
		struct timeval tv = {timeoutMs / 1000, (timeoutMs % 1000) * 1000};
		fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (fd < 0)
			continue;
		setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
		setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
		if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0)
			break;
		close(fd);
		fd = -1;
	}
	freeaddrinfo(res);
	return fd;
}

/*
 * GET /path from the device with Basic auth. Returns the HTTP status, or -1 when the camera does
 * not answer; *body (malloc'd, NUL-ended, at most max bytes) gets the content.
 */
static int http_get(const Dev *d, const char *path, int timeoutMs, size_t max, char **body, size_t *bodyLen)
{
	char cred[160], auth[224], *req, *buf;
	size_t len = 0, cap = 8192;
	int fd, status = -1;
	if (body)
		*body = NULL;
	fd = connect_to(d->addr, d->port, SOCK_STREAM, timeoutMs);
	if (fd < 0)
		return -1;
	snprintf(cred, sizeof cred, "%s:%s", d->user, d->password);
	base64(cred, auth);
	req = malloc(strlen(path) + 512);
	sprintf(req, "GET %s%s HTTP/1.0\r\nHost: %s:%s\r\nAuthorization: Basic %s\r\nConnection: close\r\n\r\n",
			path[0] == '/' ? "" : "/", path, d->addr, d->port, auth);
	if (send(fd, req, strlen(req), MSG_NOSIGNAL) < 0) {
		free(req);
		close(fd);
		return -1;
	}
	free(req);
	buf = malloc(cap + 1);
	for (;;) {
		ssize_t n;
		char *hdrEnd;
		if (len == cap) {
			cap *= 2;
			buf = realloc(buf, cap + 1);
		}
		n = recv(fd, buf + len, cap - len, 0);
		if (n <= 0)
			break;
		len += n;
		buf[len] = 0;
		hdrEnd = strstr(buf, "\r\n\r\n");
		if (hdrEnd && len - (hdrEnd + 4 - buf) >= max)
			break;
	}
	close(fd);
	buf[len] = 0;
	if (len > 12 && strncmp(buf, "HTTP/", 5) == 0) {
		char *hdrEnd = strstr(buf, "\r\n\r\n");
		status = atoi(strchr(buf, ' ') + 1);
		if (body && hdrEnd) {
			size_t n = len - (hdrEnd + 4 - buf);
			if (n > max)
				n = max;
			*body = malloc(n + 1);
			memcpy(*body, hdrEnd + 4, n);
			(*body)[n] = 0;
			if (bodyLen)
				*bodyLen = n;
		}
	}
	free(buf);
	return status;
}

/* ---- the device list ---- */

static void dev_reset(Dev *d)
{
	d->status = "eDeviceStatus_Connecting";
	d->error = "eSdkError_OK";
	d->nextCheck = 0;
	d->playing = 0;
	d->hmirror = d->vmirror = d->ledOn = 0;
	d->ledAuto = 1;
	d->lightMode = 0;
	d->ptzSpeed = 3;
	d->stream = 0;
	d->talk = 0;
	d->audio = 0;
	for (int i = 0; i < 4; i++)
		d->color[i] = 128;
	strcpy(d->bps, "normal");
	strcpy(d->ptz, "stop");
}

static void dev_set(Dev *d, const char *param)
{
	tp_get(param, "addr", d->addr, sizeof d->addr);
	tp_get(param, "port", d->port, sizeof d->port);
	tp_get(param, "user", d->user, sizeof d->user);
	tp_get(param, "password", d->password, sizeof d->password);
}

static int dev_find(const char *addr, const char *port, int skip)
{
	for (int i = 0; i < gDevCount; i++)
		if (i != skip && strcmp(gDevs[i].addr, addr) == 0 && strcmp(gDevs[i].port, port) == 0)
			return i;
	return -1;
}

/* The list file: one device a line, addr, port, user and password split by tabs. */
static void list_save(void)
{
	FILE *f;
	if (!gListPath[0])
		return;
	mkdirs(gListPath);
	f = fopen(gListPath, "w");
	if (!f)
		return;
	for (int i = 0; i < gDevCount; i++)
		fprintf(f, "%s\t%s\t%s\t%s\n", gDevs[i].addr, gDevs[i].port, gDevs[i].user, gDevs[i].password);
	fclose(f);
}

static void call_string(JNIEnv *env, jobject obj, const char *method, const char *text)
{
	jobject ref = obj ? (*env)->NewLocalRef(env, obj) : NULL;
	jmethodID mid;
	jstring s;
	if (!ref)
		return;
	mid = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, ref), method, "(Ljava/lang/String;)V");
	s = (*env)->NewStringUTF(env, text);
	(*env)->CallVoidMethod(env, ref, mid, s);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*env)->DeleteLocalRef(env, s);
	(*env)->DeleteLocalRef(env, ref);
}

static void list_changed(JNIEnv *env, const char *why)
{
	char text[64];
	snprintf(text, sizeof text, "cmd=%s\r\n", why);
	call_string(env, gListCb, "onDevListChanged", text);
}

static void set_ptr(JNIEnv *env, jobject obj, jint value)
{
	jfieldID fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "mThisPtr", "I");
	(*env)->SetIntField(env, obj, fid, value);
}

static jint get_ptr(JNIEnv *env, jobject obj)
{
	jfieldID fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "mThisPtr", "I");
	return (*env)->GetIntField(env, obj, fid);
}

JNIEXPORT jint JNICALL Java_com_mg_p2pmaster_DevListMan_initialize(JNIEnv *env, jobject obj, jobject cb)
{
	if (gListCb)
		(*env)->DeleteGlobalRef(env, gListCb);
	gListCb = cb ? (*env)->NewGlobalRef(env, cb) : NULL;
	set_ptr(env, obj, 1);
	return 0;
}

JNIEXPORT void JNICALL Java_com_mg_p2pmaster_DevListMan_finality(JNIEnv *env, jobject obj)
{
	if (gListCb)
		(*env)->DeleteGlobalRef(env, gListCb);
	gListCb = NULL;
	set_ptr(env, obj, 0);
}

JNIEXPORT jint JNICALL Java_com_mg_p2pmaster_DevListMan_Load(JNIEnv *env, jobject obj, jstring path)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	char line[512];
	FILE *f;
	snprintf(gListPath, sizeof gListPath, "%s", p);
	(*env)->ReleaseStringUTFChars(env, path, p);
	gDevCount = 0;
	f = fopen(gListPath, "r");
	if (f) {
		while (gDevCount < MAX_DEV && fgets(line, sizeof line, f)) {
			char *rest = line, *field[4] = {"", "", "", ""};
			Dev *d = &gDevs[gDevCount];
			line[strcspn(line, "\r\n")] = 0;
			if (!line[0])
				continue;
			for (int i = 0; i < 4 && rest; i++)
				field[i] = strsep(&rest, "\t");
			memset(d, 0, sizeof *d);
			snprintf(d->addr, sizeof d->addr, "%s", field[0]);
			snprintf(d->port, sizeof d->port, "%s", field[1]);
			snprintf(d->user, sizeof d->user, "%s", field[2]);
			snprintf(d->password, sizeof d->password, "%s", field[3]);
			dev_reset(d);
			gDevCount++;
		}
		fclose(f);
	}
	list_changed(env, "load");
	return f ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_mg_p2pmaster_DevListMan_GetDevCount(JNIEnv *env, jobject obj)
{
	return gDevCount;
}

JNIEXPORT jstring JNICALL Java_com_mg_p2pmaster_DevListMan_GetDevInfo(JNIEnv *env, jobject obj, jint idx)
{
	char text[512] = "";
	if (idx >= 0 && idx < gDevCount) {
		Dev *d = &gDevs[idx];
		snprintf(text, sizeof text, "addr=%s\r\nport=%s\r\nuser=%s\r\npassword=%s\r\nstatus=%s\r\nerror=%s\r\n",
				d->addr, d->port, d->user, d->password, d->status, d->error);
	}
	return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jint JNICALL Java_com_mg_p2pmaster_DevListMan_AddDev(JNIEnv *env, jobject obj, jstring param)
{
	const char *p = (*env)->GetStringUTFChars(env, param, NULL);
	Dev d;
	memset(&d, 0, sizeof d);
	dev_set(&d, p);
	(*env)->ReleaseStringUTFChars(env, param, p);
	if (gDevCount >= MAX_DEV || dev_find(d.addr, d.port, -1) != -1)
		return -1;
	dev_reset(&d);
	gDevs[gDevCount++] = d;
	list_save();
	list_changed(env, "add");
	return 0;
}

JNIEXPORT jint JNICALL Java_com_mg_p2pmaster_DevListMan_EditDev(JNIEnv *env, jobject obj, jint idx, jstring param)
{
	const char *p;
	Dev d;
	if (idx < 0 || idx >= gDevCount)
		return -1;
	d = gDevs[idx];
	p = (*env)->GetStringUTFChars(env, param, NULL);
	dev_set(&d, p);
	(*env)->ReleaseStringUTFChars(env, param, p);
	if (dev_find(d.addr, d.port, idx) != -1)
		return -1;
	d.status = "eDeviceStatus_Connecting";
	d.error = "eSdkError_OK";
	d.nextCheck = 0;
	gDevs[idx] = d;
	list_save();
	list_changed(env, "edit");
	return 0;
}

JNIEXPORT jint JNICALL Java_com_mg_p2pmaster_DevListMan_DeleteDev(JNIEnv *env, jobject obj, jint idx)
{
	if (idx < 0 || idx >= gDevCount)
		return -1;
	memmove(&gDevs[idx], &gDevs[idx + 1], (gDevCount - idx - 1) * sizeof(Dev));
	gDevCount--;
	list_save();
	list_changed(env, "delete");
	return 0;
}

JNIEXPORT jint JNICALL Java_com_mg_p2pmaster_DevListMan_Play(JNIEnv *env, jobject obj, jint idx, jobject surface)
{
	if (idx < 0 || idx >= gDevCount)
		return -1;
	gDevs[idx].playing = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_mg_p2pmaster_DevListMan_Pause(JNIEnv *env, jobject obj, jint idx)
{
	if (idx < 0 || idx >= gDevCount)
		return -1;
	gDevs[idx].playing = 0;
	return 0;
}

/* Talk audio handed on to the camera; returns the bytes handed on so far. */
JNIEXPORT jint JNICALL Java_com_mg_p2pmaster_DevListMan_OnAudioCapture(JNIEnv *env, jobject obj, jbyteArray pcm)
{
	gTalkBytes += (*env)->GetArrayLength(env, pcm);
	return (jint)gTalkBytes;
}

/* ---- connections ---- */

static Conn *conn_of(JNIEnv *env, jobject obj)
{
	jint i = get_ptr(env, obj);
	return i >= 0 && i < MAX_CONN && gConns[i].used ? &gConns[i] : NULL;
}

static Dev *dev_of(Conn *c)
{
	return c && c->dev >= 0 && c->dev < gDevCount ? &gDevs[c->dev] : NULL;
}

static void post(Conn *c, const char *text)
{
	Msg *m = malloc(sizeof(Msg) + strlen(text) + 1);
	strcpy(m->text, text);
	m->next = NULL;
	if (c->tail)
		c->tail->next = m;
	else
		c->head = m;
	c->tail = m;
}

static void post_dev(int dev, const char *text)
{
	for (int i = 0; i < MAX_CONN; i++)
		if (gConns[i].used && gConns[i].dev == dev)
			post(&gConns[i], text);
}

/* A camera setting changed: the camera reports it, so that every open view updates. */
static int changed(Conn *c)
{
	post_dev(c->dev, "msg=eRtspMsg_CameraParamChanged\r\n");
	return 0;
}

static long long vod_pos_ms(Conn *c)
{
	long long pos;
	if (!c->vodStarted)
		return 0;
	pos = (c->vodPaused ? c->vodPausedAt : now_ms()) - c->vodStart;
	return pos > c->vodTotalMs ? c->vodTotalMs : pos;
}

/* Reads the length of an AVI recording from its main header (microseconds a frame, frames). */
static long long avi_length_ms(const char *data, size_t len)
{
	for (size_t i = 0; i + 32 <= len; i++) {
		if (memcmp(data + i, "avih", 4) == 0) {
			const unsigned char *h = (const unsigned char *)data + i + 8;
			unsigned long long usPerFrame = h[0] | h[1] << 8 | h[2] << 16 | (unsigned)h[3] << 24;
			unsigned long long frames = h[16] | h[17] << 8 | h[18] << 16 | (unsigned)h[19] << 24;
			return (long long)(usPerFrame * frames / 1000);
		}
	}
	return 0;
}

static void stream_url(Dev *d, int stream, char *out, size_t size)
{
	snprintf(out, size, "rtsp://%s:%s/%s", d->addr, d->port, stream ? "sub" : "live");
}

JNIEXPORT jint JNICALL Java_com_mg_p2pmaster_DevConnect_initialize(JNIEnv *env, jobject obj, jint idx)
{
	for (int i = 0; i < MAX_CONN; i++) {
		if (!gConns[i].used) {
			memset(&gConns[i], 0, sizeof(Conn));
			gConns[i].used = 1;
			gConns[i].dev = idx;
			set_ptr(env, obj, i);
			return 0;
		}
	}
	return -1;
}

JNIEXPORT void JNICALL Java_com_mg_p2pmaster_DevConnect_finality(JNIEnv *env, jobject obj)
{
	Conn *c = conn_of(env, obj);
	if (!c)
		return;
	while (c->head) {
		Msg *m = c->head;
		c->head = m->next;
		free(m);
	}
	if (c->cb)
		(*env)->DeleteGlobalRef(env, c->cb);
	memset(c, 0, sizeof *c);
	set_ptr(env, obj, -1);
}

JNIEXPORT jint JNICALL Java_com_mg_p2pmaster_DevConnect_SetCB(JNIEnv *env, jobject obj, jobject cb)
{
	Conn *c = conn_of(env, obj);
	if (!c)
		return -1;
	if (c->cb)
		(*env)->DeleteGlobalRef(env, c->cb);
	c->cb = cb ? (*env)->NewGlobalRef(env, cb) : NULL;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_mg_p2pmaster_DevConnect_SubmitAjax(JNIEnv *env, jobject obj, jstring url)
{
	Conn *c = conn_of(env, obj);
	Dev *d = dev_of(c);
	const char *u;
	char *body = NULL, *text, *w;
	int status;
	if (!d)
		return -1;
	u = (*env)->GetStringUTFChars(env, url, NULL);
	status = http_get(d, u, 3000, 1 << 20, &body, NULL);
	if (status != -1) {
		text = malloc(strlen(u) + (body ? strlen(body) : 0) + 64);
		w = text + sprintf(text, "cmd=ajax\r\najaxUrl=%s\r\najaxAckXml=", u);
		for (const char *r = body ? body : ""; *r; r++)
			if (*r != '\r')
				*w++ = *r;
		strcpy(w, "\r\n");
		post(c, text);
		free(text);
	}
	free(body);
	(*env)->ReleaseStringUTFChars(env, url, u);
	return status == -1 ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_mg_p2pmaster_DevConnect_Disconnect(JNIEnv *env, jobject obj)
{
	Conn *c = conn_of(env, obj);
	if (!c)
		return -1;
	c->pendingStart = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_mg_p2pmaster_DevConnect_SetLiveMode(JNIEnv *env, jobject obj)
{
	Conn *c = conn_of(env, obj);
	if (!c)
		return -1;
	c->vod = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_mg_p2pmaster_DevConnect_Play(JNIEnv *env, jobject obj)
{
	Conn *c = conn_of(env, obj);
	if (!c)
		return -1;
	if (c->vod && c->vodPaused) {
		c->vodStart += now_ms() - c->vodPausedAt;
		c->vodPaused = 0;
	} else if (!c->vod) {
		c->pendingStart = 1;
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_mg_p2pmaster_DevConnect_Pause(JNIEnv *env, jobject obj)
{
	Conn *c = conn_of(env, obj);
	if (!c)
		return -1;
	if (c->vodStarted && !c->vodPaused) {
		c->vodPausedAt = now_ms();
		c->vodPaused = 1;
	}
	return 0;
}

/* A live stream's url switches the stream; any other url is a recording on the camera to play. */
JNIEXPORT jint JNICALL Java_com_mg_p2pmaster_DevConnect_SetStreamUrl(JNIEnv *env, jobject obj, jstring url)
{
	Conn *c = conn_of(env, obj);
	Dev *d = dev_of(c);
	const char *u;
	char live[256], *body = NULL;
	size_t len = 0;
	int ret = 0;
	if (!d)
		return -1;
	u = (*env)->GetStringUTFChars(env, url, NULL);
	for (int s = 0; s < 2; s++) {
		stream_url(d, s, live, sizeof live);
		if (strcmp(live, u) == 0) {
			d->stream = s;
			(*env)->ReleaseStringUTFChars(env, url, u);
			return 0;
		}
	}
	c->vod = 1;
	c->vodStarted = c->vodPaused = c->vodEnded = 0;
	c->vodTotalMs = 0;
	if (http_get(d, u, 3000, 4096, &body, &len) == 200)
		c->vodTotalMs = avi_length_ms(body, len);
	else
		ret = -1;
	free(body);
	c->pendingStart = 1;
	(*env)->ReleaseStringUTFChars(env, url, u);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_mg_p2pmaster_DevConnect_Seek(JNIEnv *env, jobject obj, jdouble pos)
{
	Conn *c = conn_of(env, obj);
	if (!c || !c->vodStarted)
		return -1;
	c->vodStart = (c->vodPaused ? c->vodPausedAt : now_ms()) - (long long)(pos * 1000);
	c->vodEnded = 0;
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_mg_p2pmaster_DevConnect_GetVodProgressInfo(JNIEnv *env, jobject obj)
{
	Conn *c = conn_of(env, obj);
	char text[128] = "";
	if (c && c->vod)
		snprintf(text, sizeof text, "curDuration=%lld\r\ntotalDuration=%lld\r\n",
				vod_pos_ms(c) * 90, c->vodTotalMs * 90);
	return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jstring JNICALL Java_com_mg_p2pmaster_DevConnect_GetLiveStreamInfo(JNIEnv *env, jobject obj)
{
	Dev *d = dev_of(conn_of(env, obj));
	char text[1024] = "", url[2][256];
	if (d) {
		stream_url(d, 0, url[0], sizeof url[0]);
		stream_url(d, 1, url[1], sizeof url[1]);
		snprintf(text, sizeof text, "devcount=1\r\n"
				"dev0_stream0_enable=1\r\ndev0_stream0_name=live\r\ndev0_stream0_encoder=H.264\r\ndev0_stream0_url=%s\r\n"
				"dev0_stream1_enable=1\r\ndev0_stream1_name=sub\r\ndev0_stream1_encoder=H.264\r\ndev0_stream1_url=%s\r\n",
				url[0], url[1]);
	}
	return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jstring JNICALL Java_com_mg_p2pmaster_DevConnect_GetCurLiveStream(JNIEnv *env, jobject obj)
{
	Dev *d = dev_of(conn_of(env, obj));
	char url[256] = "";
	if (d)
		stream_url(d, d->stream, url, sizeof url);
	return (*env)->NewStringUTF(env, url);
}

JNIEXPORT jstring JNICALL Java_com_mg_p2pmaster_DevConnect_GetVideoSize(JNIEnv *env, jobject obj)
{
	Dev *d = dev_of(conn_of(env, obj));
	char text[64] = "";
	if (d)
		snprintf(text, sizeof text, "width=%d\r\nheight=%d\r\n", d->stream ? 640 : 1280, d->stream ? 480 : 720);
	return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jstring JNICALL Java_com_mg_p2pmaster_DevConnect_GetBpsInfo(JNIEnv *env, jobject obj)
{
	Dev *d = dev_of(conn_of(env, obj));
	char text[128] = "";
	if (d)
		snprintf(text, sizeof text, "curBpsName=%s\r\nbpsNameList=%s\r\n", d->bps, BPS_NAMES);
	return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jint JNICALL Java_com_mg_p2pmaster_DevConnect_SetBps(JNIEnv *env, jobject obj, jstring bps)
{
	Conn *c = conn_of(env, obj);
	Dev *d = dev_of(c);
	const char *b;
	if (!d)
		return -1;
	b = (*env)->GetStringUTFChars(env, bps, NULL);
	snprintf(d->bps, sizeof d->bps, "%s", b);
	(*env)->ReleaseStringUTFChars(env, bps, b);
	return changed(c);
}

JNIEXPORT jint JNICALL Java_com_mg_p2pmaster_DevConnect_SetLightMode(JNIEnv *env, jobject obj, jint mode)
{
	Conn *c = conn_of(env, obj);
	Dev *d = dev_of(c);
	if (!d)
		return -1;
	d->lightMode = mode;
	return changed(c);
}

JNIEXPORT jint JNICALL Java_com_mg_p2pmaster_DevConnect_GetLightMode(JNIEnv *env, jobject obj)
{
	Dev *d = dev_of(conn_of(env, obj));
	return d ? d->lightMode : 0;
}

JNIEXPORT jint JNICALL Java_com_mg_p2pmaster_DevConnect_SetLed(JNIEnv *env, jobject obj, jboolean on, jboolean autoMode)
{
	Conn *c = conn_of(env, obj);
	Dev *d = dev_of(c);
	if (!d)
		return -1;
	d->ledOn = on;
	d->ledAuto = autoMode;
	return changed(c);
}

JNIEXPORT jboolean JNICALL Java_com_mg_p2pmaster_DevConnect_IsLedOn(JNIEnv *env, jobject obj)
{
	Dev *d = dev_of(conn_of(env, obj));
	return d && d->ledOn;
}

JNIEXPORT jboolean JNICALL Java_com_mg_p2pmaster_DevConnect_IsLedAutoMode(JNIEnv *env, jobject obj)
{
	Dev *d = dev_of(conn_of(env, obj));
	return d && d->ledAuto;
}

JNIEXPORT jint JNICALL Java_com_mg_p2pmaster_DevConnect_SetMirror(JNIEnv *env, jobject obj, jboolean h, jboolean v)
{
	Conn *c = conn_of(env, obj);
	Dev *d = dev_of(c);
	if (!d)
		return -1;
	d->hmirror = h;
	d->vmirror = v;
	return changed(c);
}

JNIEXPORT jboolean JNICALL Java_com_mg_p2pmaster_DevConnect_IsHMirror(JNIEnv *env, jobject obj)
{
	Dev *d = dev_of(conn_of(env, obj));
	return d && d->hmirror;
}

JNIEXPORT jboolean JNICALL Java_com_mg_p2pmaster_DevConnect_IsVMirror(JNIEnv *env, jobject obj)
{
	Dev *d = dev_of(conn_of(env, obj));
	return d && d->vmirror;
}

static void set_talk(Conn *c, int talk)
{
	char text[96];
	dev_of(c)->talk = talk;
	snprintf(text, sizeof text, "msg=eRtspMsg_TalkStatusChanged\r\nstatus=%s\r\n", TALK_STATUS[talk]);
	post_dev(c->dev, text);
}

JNIEXPORT jint JNICALL Java_com_mg_p2pmaster_DevConnect_RequestStartTalk(JNIEnv *env, jobject obj)
{
	Conn *c = conn_of(env, obj);
	if (!dev_of(c))
		return -1;
	set_talk(c, 1);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_mg_p2pmaster_DevConnect_RequestStopTalk(JNIEnv *env, jobject obj)
{
	Conn *c = conn_of(env, obj);
	if (!dev_of(c))
		return -1;
	set_talk(c, 0);
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_mg_p2pmaster_DevConnect_GetTalkStatus(JNIEnv *env, jobject obj)
{
	Dev *d = dev_of(conn_of(env, obj));
	return (*env)->NewStringUTF(env, TALK_STATUS[d ? d->talk : 0]);
}

JNIEXPORT jint JNICALL Java_com_mg_p2pmaster_DevConnect_MovePtz(JNIEnv *env, jobject obj, jstring cmd)
{
	Dev *d = dev_of(conn_of(env, obj));
	const char *s;
	if (!d)
		return -1;
	s = (*env)->GetStringUTFChars(env, cmd, NULL);
	snprintf(d->ptz, sizeof d->ptz, "%s", s);
	(*env)->ReleaseStringUTFChars(env, cmd, s);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_mg_p2pmaster_DevConnect_SetPtzSpeed(JNIEnv *env, jobject obj, jint speed)
{
	Conn *c = conn_of(env, obj);
	Dev *d = dev_of(c);
	if (!d)
		return -1;
	d->ptzSpeed = speed;
	return changed(c);
}

JNIEXPORT jint JNICALL Java_com_mg_p2pmaster_DevConnect_GetPtzSpeed(JNIEnv *env, jobject obj)
{
	Dev *d = dev_of(conn_of(env, obj));
	return d ? d->ptzSpeed : 0;
}

/* Writes a 16x16 solid-colour BMP at "filepath" and posts snapAck. */
JNIEXPORT jint JNICALL Java_com_mg_p2pmaster_DevConnect_Snap(JNIEnv *env, jobject obj, jstring param)
{
	Conn *c = conn_of(env, obj);
	const char *p;
	char path[512], text[640];
	unsigned char hdr[54] = {'B', 'M'}, row[48];
	int error = -1;
	FILE *f;
	if (!dev_of(c))
		return -1;
	p = (*env)->GetStringUTFChars(env, param, NULL);
	tp_get(p, "filepath", path, sizeof path);
	(*env)->ReleaseStringUTFChars(env, param, p);
	mkdirs(path);
	f = fopen(path, "wb");
	if (f) {
		unsigned size = 54 + 16 * 48;
		memcpy(hdr + 2, &size, 4);
		hdr[10] = 54;
		hdr[14] = 40;
		hdr[18] = 16;
		hdr[22] = 16;
		hdr[26] = 1;
		hdr[28] = 24;
		for (int i = 0; i < 48; i += 3) {
			row[i] = 200;     /* blue */
			row[i + 1] = 120; /* green */
			row[i + 2] = 40;  /* red */
		}
		fwrite(hdr, 1, sizeof hdr, f);
		for (int y = 0; y < 16; y++)
			fwrite(row, 1, sizeof row, f);
		error = fclose(f) == 0 ? 0 : -1;
	}
	snprintf(text, sizeof text, "msg=snapAck\r\nerror=%d\r\nfilepath=%s\r\n", error, path);
	post(c, text);
	return error;
}

JNIEXPORT jstring JNICALL Java_com_mg_p2pmaster_DevConnect_GetVideoColor(JNIEnv *env, jobject obj)
{
	Dev *d = dev_of(conn_of(env, obj));
	char text[128] = "";
	if (d)
		snprintf(text, sizeof text, "brightness=%d\r\ncontrast=%d\r\nhue=%d\r\nsaturation=%d\r\n",
				d->color[0], d->color[1], d->color[2], d->color[3]);
	return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jint JNICALL Java_com_mg_p2pmaster_DevConnect_SetVideoColor(JNIEnv *env, jobject obj, jstring param)
{
	Conn *c = conn_of(env, obj);
	Dev *d = dev_of(c);
	const char *p;
	char value[16];
	if (!d)
		return -1;
	p = (*env)->GetStringUTFChars(env, param, NULL);
	for (int i = 0; i < 4; i++)
		if (tp_get(p, COLOR_KEYS[i], value, sizeof value)[0])
			d->color[i] = atoi(value);
	(*env)->ReleaseStringUTFChars(env, param, p);
	return changed(c);
}

JNIEXPORT jint JNICALL Java_com_mg_p2pmaster_DevConnect_EnableAudio(JNIEnv *env, jobject obj, jboolean enable)
{
	Dev *d = dev_of(conn_of(env, obj));
	if (!d)
		return -1;
	d->audio = enable;
	d->lastAudio = now_ms();
	return 0;
}

JNIEXPORT jboolean JNICALL Java_com_mg_p2pmaster_DevConnect_IsAudioEnabled(JNIEnv *env, jobject obj)
{
	Dev *d = dev_of(conn_of(env, obj));
	return d && d->audio;
}

/* A silent 8 kHz 16-bit frame for every 40 ms that audio has been on. */
JNIEXPORT jbyteArray JNICALL Java_com_mg_p2pmaster_DevConnect_GetAudio(JNIEnv *env, jobject obj)
{
	Dev *d = dev_of(conn_of(env, obj));
	if (!d || !d->audio || now_ms() - d->lastAudio < AUDIO_MS)
		return NULL;
	d->lastAudio += AUDIO_MS;
	return (*env)->NewByteArray(env, AUDIO_FRAME);
}

JNIEXPORT jboolean JNICALL Java_com_mg_p2pmaster_DevConnect_IsAuthAction(JNIEnv *env, jobject obj, jstring action)
{
	Dev *d = dev_of(conn_of(env, obj));
	return d && strcmp(d->status, "eDeviceStatus_Online") == 0;
}

/* ---- the timer tick ---- */

static void check_dev(JNIEnv *env, Dev *d)
{
	const char *status = "eDeviceStatus_ConnectFail", *error = "eSdkError_ConnectFail";
	int code = http_get(d, "/", 1000, 0, NULL, NULL);
	if (code == 401) {
		status = "eDeviceStatus_Unknown";
		error = "eSdkError_InvalidUserPassword";
	} else if (code != -1) {
		status = "eDeviceStatus_Online";
		error = "eSdkError_OK";
	}
	d->nextCheck = now_ms() + CHECK_MS;
	if (strcmp(status, d->status) != 0 || strcmp(error, d->error) != 0) {
		d->status = status;
		d->error = error;
		list_changed(env, "status");
	}
}

JNIEXPORT jint JNICALL Java_com_mg_p2pmaster_DevListMan_Process(JNIEnv *env, jobject obj)
{
	long long now = now_ms();
	for (int i = 0; i < gDevCount; i++)
		if (now >= gDevs[i].nextCheck)
			check_dev(env, &gDevs[i]);
	for (int i = 0; i < MAX_CONN; i++) {
		Conn *c = &gConns[i];
		Dev *d = dev_of(c);
		if (!c->used)
			continue;
		if (d && d->talk == 1)
			set_talk(c, 2);
		if (c->pendingStart && d && strcmp(d->status, "eDeviceStatus_Online") == 0) {
			c->pendingStart = 0;
			if (c->vod && !c->vodStarted) {
				c->vodStarted = 1;
				c->vodStart = now_ms();
			}
			post(c, "msg=eRtspMsg_LiveStreamInfoReady\r\n");
			post(c, "msg=eRtspMsg_StartWorking\r\n");
		}
		if (c->vod && c->vodStarted && !c->vodEnded && c->vodTotalMs > 0 && vod_pos_ms(c) >= c->vodTotalMs) {
			c->vodEnded = 1;
			post(c, "msg=eRtspMsg_VodEndOfFile\r\n");
		}
		while (c->used && c->cb && c->head) {
			Msg *m = c->head;
			c->head = m->next;
			if (!c->head)
				c->tail = NULL;
			call_string(env, c->cb, "onMsg", m->text);
			free(m);
		}
	}
	return 0;
}

/* ---- LAN search ---- */

static struct {
	int fd, count, version;
	char ip[MAX_FOUND][64], port[MAX_FOUND][16];
} gSearch = {-1};

JNIEXPORT jint JNICALL Java_com_mg_p2pmaster_SearchDev_initialize(JNIEnv *env, jobject obj)
{
	const char *where = getenv("P2PMASTER_SEARCH");
	char host[128] = "localhost", port[16] = "8600";
	if (where && strchr(where, ':')) {
		snprintf(host, sizeof host, "%.*s", (int)(strchr(where, ':') - where), where);
		snprintf(port, sizeof port, "%s", strchr(where, ':') + 1);
	}
	if (gSearch.fd >= 0)
		close(gSearch.fd);
	gSearch.count = gSearch.version = 0;
	gSearch.fd = connect_to(host, port, SOCK_DGRAM, 1000);
	if (gSearch.fd < 0)
		return -1;
	fcntl(gSearch.fd, F_SETFL, O_NONBLOCK);
	send(gSearch.fd, "cmd=search\r\n", 12, 0);
	set_ptr(env, obj, 1);
	return 0;
}

JNIEXPORT void JNICALL Java_com_mg_p2pmaster_SearchDev_finality(JNIEnv *env, jobject obj)
{
	if (gSearch.fd >= 0)
		close(gSearch.fd);
	gSearch.fd = -1;
	set_ptr(env, obj, 0);
}

JNIEXPORT jint JNICALL Java_com_mg_p2pmaster_SearchDev_process(JNIEnv *env, jobject obj)
{
	char buf[512], ip[64], port[16];
	ssize_t n;
	while (gSearch.fd >= 0 && (n = recv(gSearch.fd, buf, sizeof buf - 1, 0)) > 0) {
		int known = 0;
		buf[n] = 0;
		tp_get(buf, "ip", ip, sizeof ip);
		tp_get(buf, "port", port, sizeof port);
		for (int i = 0; i < gSearch.count; i++)
			known |= strcmp(gSearch.ip[i], ip) == 0 && strcmp(gSearch.port[i], port) == 0;
		if (!known && ip[0] && gSearch.count < MAX_FOUND) {
			strcpy(gSearch.ip[gSearch.count], ip);
			strcpy(gSearch.port[gSearch.count], port);
			gSearch.count++;
			gSearch.version++;
		}
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_mg_p2pmaster_SearchDev_getDevCount(JNIEnv *env, jobject obj)
{
	return gSearch.count;
}

JNIEXPORT jint JNICALL Java_com_mg_p2pmaster_SearchDev_getVersion(JNIEnv *env, jobject obj)
{
	return gSearch.version;
}

JNIEXPORT jstring JNICALL Java_com_mg_p2pmaster_SearchDev_getDevInfo(JNIEnv *env, jobject obj, jint idx)
{
	char text[160] = "";
	if (idx >= 0 && idx < gSearch.count)
		snprintf(text, sizeof text, "ip=%s\r\nport=%s\r\nhasAdd=%d\r\n", gSearch.ip[idx], gSearch.port[idx],
				dev_find(gSearch.ip[idx], gSearch.port[idx], -1) != -1);
	return (*env)->NewStringUTF(env, text);
}
