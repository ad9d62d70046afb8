/*
 * Stand-in for libngraphics, the game's native OpenGL ES renderer, which is not in the tree.
 * It renders nothing: it hands out a distinct non-zero id per texture, reads the sizes of the
 * .tex header, forgets deleted ids, and keeps what the last nativeDraw received so that the
 * start example can tell how many records a frame drew (ngraphics.NGraphics).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define MAX_TEX 65536

static int next_id = 1;
static unsigned char live[MAX_TEX];
static int tex_w[MAX_TEX], tex_h[MAX_TEX];
static int view_w, view_h, target_w, target_h;
static jint *last_draw;
static jsize last_len;

static int new_tex(int w, int h) {
    int id = next_id;
    int i;
    for (i = 0; i < MAX_TEX - 1 && live[id]; i++) {
        id = id % (MAX_TEX - 1) + 1;
    }
    next_id = id % (MAX_TEX - 1) + 1;
    live[id] = 1;
    tex_w[id] = w;
    tex_h[id] = h;
    return id;
}

static int le_int(const jbyte *p) {
    const unsigned char *u = (const unsigned char *) p;
    return u[0] | (u[1] << 8) | (u[2] << 16) | (u[3] << 24);
}

JNIEXPORT jint JNICALL Java_com_milerix_android_framework_COpenGL2DActivity_loadBmp(
        JNIEnv *env, jobject thiz, jbyteArray data) {
    return 0;
}

JNIEXPORT void JNICALL Java_com_milerix_android_framework_COpenGL2DActivity_nativeDraw(
        JNIEnv *env, jobject thiz, jintArray dat) {
    jsize len = dat ? (*env)->GetArrayLength(env, dat) : 0;
    free(last_draw);
    last_draw = malloc(sizeof(jint) * (len > 0 ? len : 1));
    last_len = len;
    if (len > 0) {
        (*env)->GetIntArrayRegion(env, dat, 0, len, last_draw);
    }
}

JNIEXPORT void JNICALL Java_com_milerix_android_framework_COpenGL2DActivity_nativeResize(
        JNIEnv *env, jobject thiz, jint width, jint height) {
    view_w = width;
    view_h = height;
}

JNIEXPORT void JNICALL Java_com_milerix_android_framework_COpenGL2DActivity_nativeInitGL(
        JNIEnv *env, jobject thiz, jint width, jint height) {
    /* A new GL context invalidates every texture; Java loads them again. */
    target_w = width;
    target_h = height;
    memset(live, 0, sizeof(live));
    next_id = 1;
}

JNIEXPORT jint JNICALL Java_com_milerix_android_framework_COpenGL2DActivity_loadTex(
        JNIEnv *env, jobject thiz, jbyteArray raw) {
    jsize len = raw ? (*env)->GetArrayLength(env, raw) : 0;
    jbyte head[28];
    if (len < 28) {
        return 0;
    }
    (*env)->GetByteArrayRegion(env, raw, 0, 28, head);
    return new_tex(le_int(head + 20), le_int(head + 24));
}

JNIEXPORT jint JNICALL Java_com_milerix_android_framework_COpenGL2DActivity_loadTexARGB(
        JNIEnv *env, jobject thiz, jintArray data, jint width, jint height) {
    return new_tex(width, height);
}

JNIEXPORT void JNICALL Java_com_milerix_android_framework_COpenGL2DActivity_deleteTex(
        JNIEnv *env, jobject thiz, jint id) {
    if (id > 0 && id < MAX_TEX) {
        live[id] = 0;
    }
}

/* What the last frame drew: the records nativeDraw received, as one flat array. */
JNIEXPORT jintArray JNICALL Java_ngraphics_NGraphics_lastDraw(JNIEnv *env, jclass cls) {
    jintArray out = (*env)->NewIntArray(env, last_len);
    if (last_len > 0) {
        (*env)->SetIntArrayRegion(env, out, 0, last_len, last_draw);
    }
    return out;
}
