/* Stand-in for the maker's native library "core": TCP sockets, the byte transform, discovery and
 * the stream client, speaking the stand-ins' own wire format to the device stand-in. */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <math.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

/* ---- helpers ---- */

/* Java int with the first octet in the low byte -> sockaddr_in. */
static void make_addr(struct sockaddr_in *a, jint ip, int port)
{
    unsigned char b[4] = { ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff };
    memset(a, 0, sizeof(*a));
    a->sin_family = AF_INET;
    a->sin_port = htons(port);
    memcpy(&a->sin_addr, b, 4);
}

static long long now_ms(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (long long)t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

/* Connects with a timeout; stop (may be NULL) is polled every 100 ms. Returns fd or -1. */
static int tcp_connect(jint ip, int port, int timeout_ms, volatile int *stop)
{
    struct sockaddr_in a;
    int fd, err = 0;
    socklen_t len = sizeof(err);
    long long end = now_ms() + timeout_ms;

    make_addr(&a, ip, port);
    fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0)
        return -1;
    fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
    if (connect(fd, (struct sockaddr *)&a, sizeof(a)) < 0) {
        if (errno != EINPROGRESS)
            goto fail;
        for (;;) {
            struct pollfd p = { fd, POLLOUT, 0 };
            long long left = end - now_ms();
            int r;
            if (left <= 0 || (stop && *stop))
                goto fail;
            r = poll(&p, 1, left < 100 ? (int)left : 100);
            if (r > 0)
                break;
            if (r < 0 && errno != EINTR)
                goto fail;
        }
        if (getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) < 0 || err)
            goto fail;
    }
    fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) & ~O_NONBLOCK);
    return fd;
fail:
    close(fd);
    return -1;
}

/* Sends everything; each wait for room is bounded by timeout_ms. Returns 0 or -1. */
static int send_all(int fd, const unsigned char *buf, int len, int timeout_ms)
{
    while (len > 0) {
        struct pollfd p = { fd, POLLOUT, 0 };
        ssize_t n;
        if (poll(&p, 1, timeout_ms) <= 0)
            return -1;
        n = send(fd, buf, len, MSG_NOSIGNAL | MSG_DONTWAIT);
        if (n < 0) {
            if (errno == EAGAIN || errno == EINTR)
                continue;
            return -1;
        }
        buf += n;
        len -= n;
    }
    return 0;
}

static int recv_all(int fd, unsigned char *buf, int len)
{
    while (len > 0) {
        ssize_t n = recv(fd, buf, len, 0);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
            return -1;
        buf += n;
        len -= n;
    }
    return 0;
}

static void xform(unsigned char *d, int n, const unsigned char *k, int kn, int label)
{
    int i;
    for (i = 0; i < n; i++)
        d[i] ^= (kn > 0 ? k[i % kn] : 0) ^ ((i * 73 + label * 151 + 0x2b) & 0xff);
}

/* ---- NativeSocket ---- */

JNIEXPORT jlong JNICALL Java_com_mellaro_shared_configuration_NativeSocket_nativeNewSocket(JNIEnv *env, jobject thiz)
{
    int *fd = malloc(sizeof(int));
    *fd = -1;
    return (jlong)(intptr_t)fd;
}

JNIEXPORT void JNICALL Java_com_mellaro_shared_configuration_NativeSocket_nativeClose(JNIEnv *env, jobject thiz, jlong ptr)
{
    int *fd = (int *)(intptr_t)ptr;
    if (!fd)
        return;
    if (*fd >= 0)
        close(*fd);
    free(fd);
}

JNIEXPORT jint JNICALL Java_com_mellaro_shared_configuration_NativeSocket_nativeConnect(JNIEnv *env, jobject thiz, jlong ptr, jint ip, jint port, jint timeout)
{
    int *fd = (int *)(intptr_t)ptr;
    if (!fd)
        return 1;
    if (*fd >= 0)
        close(*fd);
    *fd = tcp_connect(ip, port, timeout, NULL);
    return *fd < 0 ? 1 : 0;
}

static int bad_range(JNIEnv *env, jbyteArray arr, jint off, jint len)
{
    return !arr || off < 0 || len < 0 || (jlong)off + len > (*env)->GetArrayLength(env, arr);
}

JNIEXPORT jint JNICALL Java_com_mellaro_shared_configuration_NativeSocket_nativeRead(JNIEnv *env, jobject thiz, jlong ptr, jbyteArray arr, jint off, jint len, jint timeout)
{
    int *fd = (int *)(intptr_t)ptr;
    struct pollfd p;
    unsigned char *buf;
    ssize_t n;

    if (!fd || *fd < 0 || len <= 0 || bad_range(env, arr, off, len))
        return -1;
    p.fd = *fd;
    p.events = POLLIN;
    if (poll(&p, 1, timeout) <= 0)
        return -1;
    if (len > 65536)
        len = 65536;
    buf = malloc(len);
    n = recv(*fd, buf, len, MSG_DONTWAIT);
    if (n > 0)
        (*env)->SetByteArrayRegion(env, arr, off, n, (jbyte *)buf);
    free(buf);
    return n > 0 ? (jint)n : -1;
}

JNIEXPORT jint JNICALL Java_com_mellaro_shared_configuration_NativeSocket_nativeWrite(JNIEnv *env, jobject thiz, jlong ptr, jbyteArray arr, jint off, jint len, jint timeout)
{
    int *fd = (int *)(intptr_t)ptr;
    unsigned char *buf;
    int r;

    if (!fd || *fd < 0 || bad_range(env, arr, off, len))
        return -1;
    buf = malloc(len + 1);
    (*env)->GetByteArrayRegion(env, arr, off, len, (jbyte *)buf);
    r = send_all(*fd, buf, len, timeout);
    free(buf);
    return r < 0 ? -1 : len;
}

/* ---- QSKeys ---- */

static void qskeys(JNIEnv *env, jbyteArray data, jbyteArray key, int label)
{
    jbyte *d, *k = NULL;
    int kn = key ? (*env)->GetArrayLength(env, key) : 0;

    if (!data)
        return;
    d = (*env)->GetByteArrayElements(env, data, NULL);
    if (kn > 0)
        k = (*env)->GetByteArrayElements(env, key, NULL);
    xform((unsigned char *)d, (*env)->GetArrayLength(env, data), (unsigned char *)k, kn, label);
    if (k)
        (*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, data, d, 0);
}

JNIEXPORT void JNICALL Java_com_mellaro_shared_QSKeys_getDataByLocalKey(JNIEnv *env, jclass cls, jbyteArray d, jbyteArray k) { qskeys(env, d, k, 0); }
JNIEXPORT void JNICALL Java_com_mellaro_shared_QSKeys_getKey1(JNIEnv *env, jclass cls, jbyteArray d, jbyteArray k) { qskeys(env, d, k, 1); }
JNIEXPORT void JNICALL Java_com_mellaro_shared_QSKeys_getKey2(JNIEnv *env, jclass cls, jbyteArray d, jbyteArray k) { qskeys(env, d, k, 2); }
JNIEXPORT void JNICALL Java_com_mellaro_shared_QSKeys_getKey3(JNIEnv *env, jclass cls, jbyteArray d, jbyteArray k) { qskeys(env, d, k, 3); }

/* ---- QSCtl.searchDevices ---- */

JNIEXPORT void JNICALL Java_com_mellaro_shared_configuration_QSCtl_searchDevices(JNIEnv *env, jclass cls, jobject scan, jint localPort, jint tz, jobject wifi)
{
    jclass strCls = (*env)->FindClass(env, "java/lang/String");
    jmethodID strNew = (*env)->GetMethodID(env, strCls, "<init>", "([BLjava/lang/String;)V");
    jmethodID echo = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, scan), "echoFromDevice", "(Ljava/lang/String;I)V");
    jstring utf8 = (*env)->NewStringUTF(env, "UTF-8");
    const char *dst = getenv("DEVICE_DISCOVERY_ADDR");
    struct sockaddr_in a;
    char buf[2048];
    int one = 1, fd, n;
    long long end;

    if (!echo || (*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return;
    }
    fd = socket(AF_INET, SOCK_DGRAM, 0);
    if (fd < 0)
        return;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one));
    memset(&a, 0, sizeof(a));
    a.sin_family = AF_INET;
    a.sin_port = htons(localPort);
    if (bind(fd, (struct sockaddr *)&a, sizeof(a)) < 0) {
        close(fd);
        return;
    }
    a.sin_port = htons(32468);
    if (!dst || inet_pton(AF_INET, dst, &a.sin_addr) != 1)
        inet_pton(AF_INET, "127.0.0.1", &a.sin_addr);
    n = snprintf(buf, sizeof(buf), "probe tz=%d\n", (int)tz);
    sendto(fd, buf, n, 0, (struct sockaddr *)&a, sizeof(a));

    end = now_ms() + 1000;
    for (;;) {
        struct pollfd p = { fd, POLLIN, 0 };
        struct sockaddr_in from;
        socklen_t flen = sizeof(from);
        long long left = end - now_ms();
        unsigned char *ip;
        jbyteArray bytes;
        jstring reply;

        if (left <= 0)
            break;
        if (poll(&p, 1, (int)left) <= 0)
            continue;
        n = recvfrom(fd, buf, sizeof(buf), 0, (struct sockaddr *)&from, &flen);
        if (n <= 0)
            continue;
        ip = (unsigned char *)&from.sin_addr;
        bytes = (*env)->NewByteArray(env, n);
        (*env)->SetByteArrayRegion(env, bytes, 0, n, (jbyte *)buf);
        reply = (*env)->NewObject(env, strCls, strNew, bytes, utf8);
        if (reply)
            (*env)->CallVoidMethod(env, scan, echo, reply,
                                   (jint)(ip[0] | ip[1] << 8 | ip[2] << 16 | (uint32_t)ip[3] << 24));
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        (*env)->DeleteLocalRef(env, bytes);
        if (reply)
            (*env)->DeleteLocalRef(env, reply);
    }
    close(fd);
}

/* ---- StreamClient ---- */

enum { HELLO = 1, AUTH, INPUT, COMMAND, SETTINGS, WAKE, REFRESH,
       AUTH_REQUIRED = 0x81, READY = 0x83, VIDEO_SIZE = 0x84 };

typedef struct {
    JavaVM *vm;
    jobject obj;
    jmethodID onConnected, onVideoSizeChanged, onServerDisconnected, showAuth, loadPasscode;
    pthread_mutex_t mu;
    pthread_cond_t cv;
    jint ip, sessionIp;
    int fps, render, allowInput, allowAudio, allowVideo;
    int fd, ready, running;
    volatile int stopping;
    pthread_t th;
    char **tried;   /* passcodes sent in this session */
    int ntried;
} Client;

#define CL ((Client *)(intptr_t)ptr)

/* Caller holds mu. Frames other than HELLO/AUTH go out only once the session is READY. */
static void send_frame(Client *c, int type, const unsigned char *payload, int len, int needReady)
{
    unsigned char *f;
    if (c->fd < 0 || (needReady && !c->ready))
        return;
    if (len > 65535)
        len = 65535;
    f = malloc(len + 3);
    f[0] = type;
    f[1] = len >> 8;
    f[2] = len;
    if (len)
        memcpy(f + 3, payload, len);
    send_all(c->fd, f, len + 3, 2000);
    free(f);
}

static void send_settings(Client *c, int type)
{
    unsigned char p[3] = { c->fps, c->render, (c->allowInput ? 1 : 0) | (c->allowAudio ? 2 : 0) | (c->allowVideo ? 4 : 0) };
    send_frame(c, type, p, 3, type == SETTINGS);
}

/* Caller holds mu. */
static void send_auth(Client *c, const char *pass)
{
    int n = strlen(pass), i;
    unsigned char *p = malloc(16 + n);
    for (i = 0; i < 16; i++)
        p[i] = random();
    memcpy(p + 16, pass, n);
    xform(p + 16, n, p, 16, 1);
    send_frame(c, AUTH, p, 16 + n, 0);
    free(p);
    c->tried = realloc(c->tried, (c->ntried + 1) * sizeof(char *));
    c->tried[c->ntried++] = strdup(pass);
}

static void clear_tried(Client *c)
{
    while (c->ntried > 0)
        free(c->tried[--c->ntried]);
}

static void check(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static int alive(Client *c)
{
    int r;
    pthread_mutex_lock(&c->mu);
    r = !c->stopping;
    pthread_mutex_unlock(&c->mu);
    return r;
}

static void on_auth_required(Client *c, JNIEnv *env)
{
    jstring s = (*env)->CallObjectMethod(env, c->obj, c->loadPasscode);
    const char *p = NULL;
    int i, sent = 0;

    check(env);
    if (s)
        p = (*env)->GetStringUTFChars(env, s, NULL);
    if (p && *p) {
        pthread_mutex_lock(&c->mu);
        for (i = 0; i < c->ntried && strcmp(c->tried[i], p); i++)
            ;
        if (i == c->ntried) {
            send_auth(c, p);
            sent = 1;
        }
        pthread_mutex_unlock(&c->mu);
    }
    if (p)
        (*env)->ReleaseStringUTFChars(env, s, p);
    if (s)
        (*env)->DeleteLocalRef(env, s);
    if (!sent && alive(c)) {
        (*env)->CallVoidMethod(env, c->obj, c->showAuth);
        check(env);
    }
}

static void *session(void *arg)
{
    Client *c = arg;
    JNIEnv *env;
    unsigned char h[3], *buf = malloc(65536);
    int fd, len, drop;
    struct timeval tv = { 2, 0 };

    (*c->vm)->AttachCurrentThreadAsDaemon(c->vm, (void **)&env, NULL);
    fd = tcp_connect(c->ip, 32466, 3000, &c->stopping);
    pthread_mutex_lock(&c->mu);
    if (fd >= 0 && c->stopping) {
        close(fd);
        fd = -1;
    }
    if (fd >= 0) {
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));
        c->fd = fd;
        send_settings(c, HELLO);
    }
    drop = !c->stopping;
    pthread_mutex_unlock(&c->mu);
    if (fd < 0) {
        if (drop) {
            (*env)->CallVoidMethod(env, c->obj, c->onServerDisconnected);
            check(env);
        }
        goto out;
    }

    while (recv_all(fd, h, 3) == 0 && recv_all(fd, buf, len = h[1] << 8 | h[2]) == 0) {
        if (!alive(c))
            break;
        if (h[0] == AUTH_REQUIRED) {
            on_auth_required(c, env);
        } else if (h[0] == READY) {
            pthread_mutex_lock(&c->mu);
            c->ready = 1;
            pthread_mutex_unlock(&c->mu);
            (*env)->CallVoidMethod(env, c->obj, c->onConnected, JNI_TRUE);
            check(env);
        } else if (h[0] == VIDEO_SIZE && len >= 4) {
            (*env)->CallVoidMethod(env, c->obj, c->onVideoSizeChanged, (jint)(buf[0] << 8 | buf[1]), (jint)(buf[2] << 8 | buf[3]));
            check(env);
        }
    }

    pthread_mutex_lock(&c->mu);
    c->fd = -1;
    c->ready = 0;
    drop = !c->stopping;
    pthread_mutex_unlock(&c->mu);
    close(fd);
    if (drop) {
        (*env)->CallVoidMethod(env, c->obj, c->onConnected, JNI_FALSE);
        check(env);
    }
out:
    free(buf);
    (*c->vm)->DetachCurrentThread(c->vm);
    pthread_mutex_lock(&c->mu);
    c->running = 0;
    pthread_cond_broadcast(&c->cv);
    pthread_mutex_unlock(&c->mu);
    return NULL;
}

/* Caller holds mu. Ends the running session; waits for its thread unless called on it. */
static void stop_locked(Client *c)
{
    if (!c->running)
        return;
    c->stopping = 1;
    if (c->fd >= 0)
        shutdown(c->fd, SHUT_RDWR);
    if (pthread_equal(pthread_self(), c->th))
        return;
    while (c->running)
        pthread_cond_wait(&c->cv, &c->mu);
}

JNIEXPORT jlong JNICALL Java_com_mellaro_shared_stream_StreamClient_streamClientInit(JNIEnv *env, jclass cls, jobject obj)
{
    Client *c = calloc(1, sizeof(Client));
    jclass k = (*env)->GetObjectClass(env, obj);

    (*env)->GetJavaVM(env, &c->vm);
    c->obj = (*env)->NewGlobalRef(env, obj);
    c->onConnected = (*env)->GetMethodID(env, k, "onConnected", "(Z)V");
    c->onVideoSizeChanged = (*env)->GetMethodID(env, k, "onVideoSizeChanged", "(II)V");
    c->onServerDisconnected = (*env)->GetMethodID(env, k, "onServerDisconnected", "()V");
    c->showAuth = (*env)->GetMethodID(env, k, "showAuthenticationDialog", "()V");
    c->loadPasscode = (*env)->GetMethodID(env, k, "loadPasscode", "()Ljava/lang/String;");
    pthread_mutex_init(&c->mu, NULL);
    pthread_cond_init(&c->cv, NULL);
    c->fd = -1;
    c->fps = 30;
    srandom(time(NULL) ^ getpid());
    return (jlong)(intptr_t)c;
}

JNIEXPORT void JNICALL Java_com_mellaro_shared_stream_StreamClient_streamClientDeinit(JNIEnv *env, jclass cls, jlong ptr)
{
    Client *c = CL;
    if (!c)
        return;
    pthread_mutex_lock(&c->mu);
    stop_locked(c);
    pthread_mutex_unlock(&c->mu);
    if (c->running)   /* called on the session thread: leave the state to it */
        return;
    clear_tried(c);
    free(c->tried);
    (*env)->DeleteGlobalRef(env, c->obj);
    free(c);
}

JNIEXPORT jlong JNICALL Java_com_mellaro_shared_stream_StreamClient_streamClientSetIp(JNIEnv *env, jclass cls, jlong ptr, jint ip)
{
    pthread_mutex_lock(&CL->mu);
    CL->ip = ip;
    pthread_mutex_unlock(&CL->mu);
    return 0;
}

JNIEXPORT void JNICALL Java_com_mellaro_shared_stream_StreamClient_streamClientStart(JNIEnv *env, jclass cls, jlong ptr)
{
    Client *c = CL;
    pthread_attr_t at;

    pthread_mutex_lock(&c->mu);
    /* The app calls start on every device report while not connected: a session already opening,
       waiting for a passcode or running to the same address goes on. */
    if (c->running && !c->stopping && c->sessionIp == c->ip) {
        pthread_mutex_unlock(&c->mu);
        return;
    }
    stop_locked(c);
    if (!c->running) {
        c->sessionIp = c->ip;
        clear_tried(c);
        c->stopping = 0;
        c->ready = 0;
        c->running = 1;
        pthread_attr_init(&at);
        pthread_attr_setdetachstate(&at, PTHREAD_CREATE_DETACHED);
        if (pthread_create(&c->th, &at, session, c))
            c->running = 0;
        pthread_attr_destroy(&at);
    }
    pthread_mutex_unlock(&c->mu);
}

JNIEXPORT void JNICALL Java_com_mellaro_shared_stream_StreamClient_streamClientStop(JNIEnv *env, jclass cls, jlong ptr)
{
    pthread_mutex_lock(&CL->mu);
    stop_locked(CL);
    pthread_mutex_unlock(&CL->mu);
}

static void enqueue(JNIEnv *env, Client *c, int type, jbyteArray arr, jint len)
{
    unsigned char *buf;
    int n = arr ? (*env)->GetArrayLength(env, arr) : 0;

    if (len < 0)
        len = 0;
    if (len > n)
        len = n;
    buf = malloc(len + 1);
    (*env)->GetByteArrayRegion(env, arr, 0, len, (jbyte *)buf);
    pthread_mutex_lock(&c->mu);
    send_frame(c, type, buf, len, 1);
    pthread_mutex_unlock(&c->mu);
    free(buf);
}

JNIEXPORT void JNICALL Java_com_mellaro_shared_stream_StreamClient_streamClientEnqueueInput(JNIEnv *env, jclass cls, jlong ptr, jbyteArray input, jint len)
{
    enqueue(env, CL, INPUT, input, len);
}

JNIEXPORT void JNICALL Java_com_mellaro_shared_stream_StreamClient_streamClientEnqueueCommand(JNIEnv *env, jclass cls, jlong ptr, jbyteArray cmd, jint len)
{
    enqueue(env, CL, COMMAND, cmd, len);
}

static void simple_frame(Client *c, int type)
{
    pthread_mutex_lock(&c->mu);
    send_frame(c, type, NULL, 0, 1);
    pthread_mutex_unlock(&c->mu);
}

JNIEXPORT void JNICALL Java_com_mellaro_shared_stream_StreamClient_streamClientRefresh(JNIEnv *env, jclass cls, jlong ptr)
{
    simple_frame(CL, REFRESH);
}

JNIEXPORT jboolean JNICALL Java_com_mellaro_shared_stream_StreamClient_streamClientWakeUpDevice(JNIEnv *env, jclass cls, jlong ptr)
{
    simple_frame(CL, WAKE);
    return JNI_TRUE;
}

/* Stores a setting and sends SETTINGS when it changed. */
static void set_value(Client *c, int *field, int v)
{
    pthread_mutex_lock(&c->mu);
    if (*field != v) {
        *field = v;
        send_settings(c, SETTINGS);
    }
    pthread_mutex_unlock(&c->mu);
}

JNIEXPORT jboolean JNICALL Java_com_mellaro_shared_stream_StreamClient_streamClientChangeFPS(JNIEnv *env, jclass cls, jlong ptr, jint fps)
{
    set_value(CL, &CL->fps, fps);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_mellaro_shared_stream_StreamClient_streamClientChangeRenderMode(JNIEnv *env, jclass cls, jlong ptr, jint mode)
{
    set_value(CL, &CL->render, mode);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_mellaro_shared_stream_StreamClient_streamClientSetAllowInput(JNIEnv *env, jclass cls, jlong ptr, jboolean v)
{
    set_value(CL, &CL->allowInput, v ? 1 : 0);
}

JNIEXPORT void JNICALL Java_com_mellaro_shared_stream_StreamClient_streamClientSetAllowAudio(JNIEnv *env, jclass cls, jlong ptr, jboolean v)
{
    set_value(CL, &CL->allowAudio, v ? 1 : 0);
}

JNIEXPORT void JNICALL Java_com_mellaro_shared_stream_StreamClient_streamClientSetAllowVideo(JNIEnv *env, jclass cls, jlong ptr, jboolean v)
{
    set_value(CL, &CL->allowVideo, v ? 1 : 0);
}

JNIEXPORT jboolean JNICALL Java_com_mellaro_shared_stream_StreamClient_streamClientIsAllowInput(JNIEnv *env, jclass cls, jlong ptr)
{
    return CL->allowInput ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_mellaro_shared_stream_StreamClient_streamClientIsAllowAudio(JNIEnv *env, jclass cls, jlong ptr)
{
    return CL->allowAudio ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_mellaro_shared_stream_StreamClient_streamClientIsAllowVideo(JNIEnv *env, jclass cls, jlong ptr)
{
    return CL->allowVideo ? JNI_TRUE : JNI_FALSE;
}

/* The renderer draws nothing: the surface and its size are not kept. */
JNIEXPORT void JNICALL Java_com_mellaro_shared_stream_StreamClient_streamClientSetSurface(JNIEnv *env, jclass cls, jlong ptr, jobject surface)
{
}

JNIEXPORT void JNICALL Java_com_mellaro_shared_stream_StreamClient_streamClientSetSurfaceSize(JNIEnv *env, jclass cls, jlong ptr, jint w, jint h)
{
}

JNIEXPORT void JNICALL Java_com_mellaro_shared_stream_StreamClient_streamClientAuthenticate(JNIEnv *env, jclass cls, jlong ptr, jstring secret)
{
    const char *p;
    if (!secret)
        return;
    p = (*env)->GetStringUTFChars(env, secret, NULL);
    pthread_mutex_lock(&CL->mu);
    if (CL->fd >= 0 && !CL->ready)
        send_auth(CL, p);
    pthread_mutex_unlock(&CL->mu);
    (*env)->ReleaseStringUTFChars(env, secret, p);
}

/* Stylus packet: [3, 5, .., pressure*1023 LE16 at 7, button state, tiltX, tiltY (degrees), 0]. */
JNIEXPORT void JNICALL Java_com_mellaro_shared_stream_StreamClient_fillStylus(JNIEnv *env, jclass cls, jobject ev, jbyteArray arr)
{
    jclass k;
    jmethodID mp, mb, ma;
    jbyte b[13];
    float tilt, orient;
    int pressure;

    if (!ev || !arr || (*env)->GetArrayLength(env, arr) < 13)
        return;
    k = (*env)->GetObjectClass(env, ev);
    mp = (*env)->GetMethodID(env, k, "getPressure", "()F");
    mb = (*env)->GetMethodID(env, k, "getButtonState", "()I");
    ma = (*env)->GetMethodID(env, k, "getAxisValue", "(I)F");
    if (!mp || !mb || !ma)
        return;
    pressure = (int)((*env)->CallFloatMethod(env, ev, mp) * 1023);
    if ((*env)->ExceptionCheck(env))
        return;
    b[9] = (*env)->CallIntMethod(env, ev, mb);
    if ((*env)->ExceptionCheck(env))
        return;
    tilt = (*env)->CallFloatMethod(env, ev, ma, 25);    /* AXIS_TILT */
    if ((*env)->ExceptionCheck(env))
        return;
    orient = (*env)->CallFloatMethod(env, ev, ma, 8);   /* AXIS_ORIENTATION */
    if ((*env)->ExceptionCheck(env))
        return;
    if (pressure < 0)
        pressure = 0;
    if (pressure > 1023)
        pressure = 1023;
    b[0] = 3;
    b[1] = 5;
    b[7] = pressure & 0xff;
    b[8] = pressure >> 8;
    b[10] = (jbyte)lroundf(tilt * 57.29578f * sinf(orient));
    b[11] = (jbyte)lroundf(-tilt * 57.29578f * cosf(orient));
    b[12] = 0;
    (*env)->SetByteArrayRegion(env, arr, 0, 2, b);
    (*env)->SetByteArrayRegion(env, arr, 7, 6, b + 7);
}
