/* Plain stand-in for the native player libgplayer (a renderer built on FFmpeg): it decodes and draws nothing and opens no network connection, ever.
 *
 * It serves the JNI methods of com.landavia.winycam.PlayerActivity and PlayerAudioTrack:
 * - nativePlay / nativePlayChannel "open" a source. A local file (a url without "://", or one
 *   starting with "file://") that does not exist gives nativeCbOnError(-1). Otherwise the stream
 *   reports video 1280x720, second video 640x360, audio sample rate 0 (no audio, so no
 *   AudioTrack is started), 2 channels, and a duration in seconds of:
 *     local file:       max(1, file size / 16384)
 *     rtsp://           0 (live)
 *     any other "://"   60 (e.g. http://)
 *   then the play clock is reset to 0 and started, and nativeCbOnPlay() is called.
 * - The play clock runs on CLOCK_MONOTONIC. nativeGetCurTime is the whole seconds played (paused
 *   time not counted), capped at the duration when the duration is > 0. nativePause stops the
 *   clock, nativeResume restarts it, nativeSeek(sec) sets the position to sec clamped to
 *   0..duration (only to >= 0 when the duration is 0).
 * - nativeStop stops the clock and always calls nativeCbOnStop().
 * - Callbacks run synchronously on the calling thread through the JNIEnv of the native call.
 * - nativeAudioGetData always returns NULL (no audio data).
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <limits.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

static struct {
    JavaVM *vm;
    jobject activity;          /* global ref, set by nativeInit */
    int width, height, width2, height2;
    int sample_rate, channels;
    int duration;              /* seconds, 0 = live/unknown */
    int running;               /* clock running */
    long long pos_ns;          /* position accumulated before start_ns */
    long long start_ns;        /* monotonic time the clock last started */
} g = { .channels = 2 };

static long long now_ns(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long)ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

static long long cur_ns(void)
{
    return g.pos_ns + (g.running ? now_ns() - g.start_ns : 0);
}

static void clock_stop(void)
{
    if (g.running) {
        g.pos_ns = cur_ns();
        g.running = 0;
    }
}

static void clock_start(void)
{
    if (!g.running) {
        g.start_ns = now_ns();
        g.running = 1;
    }
}

/* Calls a private void callback of the activity that made the call (callbacks are synchronous). */
static void callback(JNIEnv *env, jobject obj, const char *name, const char *sig, int arg)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID mid;

    if (cls == NULL)
        return;
    mid = (*env)->GetMethodID(env, cls, name, sig);
    if (mid != NULL) {
        if (sig[1] == 'I')
            (*env)->CallVoidMethod(env, obj, mid, (jint)arg);
        else
            (*env)->CallVoidMethod(env, obj, mid);
    }
    (*env)->DeleteLocalRef(env, cls);
}

static void play(JNIEnv *env, jobject thiz, jstring url)
{
    const char *s;
    int duration = 0, ok = 1;

    clock_stop();
    g.pos_ns = 0;
    g.width = g.height = g.width2 = g.height2 = 0;
    g.sample_rate = 0;
    g.duration = 0;

    if (url == NULL) {
        callback(env, thiz, "nativeCbOnError", "(I)V", -1);
        return;
    }
    s = (*env)->GetStringUTFChars(env, url, NULL);
    if (s == NULL)
        return;                /* OutOfMemoryError pending */
    if (strncmp(s, "file://", 7) == 0 || strstr(s, "://") == NULL) {
        struct stat st;
        const char *path = strncmp(s, "file://", 7) == 0 ? s + 7 : s;
        if (stat(path, &st) != 0) {
            ok = 0;
        } else {
            long long secs = (long long)st.st_size / 16384;
            duration = secs < 1 ? 1 : secs > INT_MAX ? INT_MAX : (int)secs;
        }
    } else {
        duration = strncmp(s, "rtsp://", 7) == 0 ? 0 : 60;
    }
    (*env)->ReleaseStringUTFChars(env, url, s);

    if (!ok) {
        callback(env, thiz, "nativeCbOnError", "(I)V", -1);
        return;
    }
    g.width = 1280;
    g.height = 720;
    g.width2 = 640;
    g.height2 = 360;
    g.duration = duration;
    g.pos_ns = 0;
    clock_start();
    callback(env, thiz, "nativeCbOnPlay", "()V", 0);
}

JNIEXPORT void JNICALL Java_com_landavia_winycam_PlayerActivity_nativeInit(JNIEnv *env, jobject thiz)
{
    (*env)->GetJavaVM(env, &g.vm);
    if (g.activity != NULL)
        (*env)->DeleteGlobalRef(env, g.activity);
    g.activity = (*env)->NewGlobalRef(env, thiz);
}

JNIEXPORT void JNICALL Java_com_landavia_winycam_PlayerActivity_nativeDeInit(JNIEnv *env, jobject thiz)
{
    (void)thiz;
    clock_stop();
    if (g.activity != NULL)
        (*env)->DeleteGlobalRef(env, g.activity);
    g.activity = NULL;
}

JNIEXPORT void JNICALL Java_com_landavia_winycam_PlayerActivity_nativePlay(JNIEnv *env, jobject thiz, jstring url)
{
    play(env, thiz, url);
}

JNIEXPORT void JNICALL Java_com_landavia_winycam_PlayerActivity_nativePlayChannel(JNIEnv *env, jobject thiz, jstring url, jint channel)
{
    (void)channel;
    play(env, thiz, url);
}

JNIEXPORT void JNICALL Java_com_landavia_winycam_PlayerActivity_nativePause(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    clock_stop();
}

JNIEXPORT void JNICALL Java_com_landavia_winycam_PlayerActivity_nativeResume(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    clock_start();
}

JNIEXPORT void JNICALL Java_com_landavia_winycam_PlayerActivity_nativeSeek(JNIEnv *env, jobject thiz, jint sec)
{
    (void)env; (void)thiz;
    if (sec < 0)
        sec = 0;
    if (g.duration > 0 && sec > g.duration)
        sec = g.duration;
    g.pos_ns = (long long)sec * 1000000000LL;
    g.start_ns = now_ns();
}

JNIEXPORT void JNICALL Java_com_landavia_winycam_PlayerActivity_nativeStop(JNIEnv *env, jobject thiz)
{
    clock_stop();
    callback(env, thiz, "nativeCbOnStop", "()V", 0);
}

JNIEXPORT jint JNICALL Java_com_landavia_winycam_PlayerActivity_nativeGetCurTime(JNIEnv *env, jobject thiz)
{
    long long secs = cur_ns() / 1000000000LL;
    (void)env; (void)thiz;
    if (g.duration > 0 && secs > g.duration)
        secs = g.duration;
    return secs > INT_MAX ? INT_MAX : (jint)secs;
}

#define GETTER(name, field) \
JNIEXPORT jint JNICALL Java_com_landavia_winycam_PlayerActivity_##name(JNIEnv *env, jobject thiz) \
{ \
    (void)env; (void)thiz; \
    return g.field; \
}

GETTER(nativeGetVideoWidth, width)
GETTER(nativeGetVideoHeight, height)
GETTER(nativeGetVideo2Width, width2)
GETTER(nativeGetVideo2Height, height2)
GETTER(nativeGetAudioSampleRate, sample_rate)
GETTER(nativeGetAudioChannels, channels)
GETTER(nativeGetDuration, duration)

JNIEXPORT void JNICALL Java_com_landavia_winycam_PlayerAudioTrack_nativeAudioInit(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
}

JNIEXPORT void JNICALL Java_com_landavia_winycam_PlayerAudioTrack_nativeAudioDeInit(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
}

JNIEXPORT jbyteArray JNICALL Java_com_landavia_winycam_PlayerAudioTrack_nativeAudioGetData(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    return NULL;
}
