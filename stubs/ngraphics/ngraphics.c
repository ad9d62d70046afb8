/*
 * Stand-in for libngraphics, the game's native OpenGL ES renderer, which is not in the tree.
 * It renders nothing: it hands out a distinct non-zero id per texture, reads the sizes of the
 * .tex header, keeps each texture's .tex payload (colour and word) or ARGB pixels, forgets
 * deleted ids, and keeps what the last nativeDraw received so that the start example can tell
 * what a frame drew (ngraphics.NGraphics).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define MAX_TEX 65536

static int next_id = 1;
static unsigned char live[MAX_TEX];
static int tex_w[MAX_TEX], tex_h[MAX_TEX];
static jbyte *tex_payload[MAX_TEX];
static jsize payload_len[MAX_TEX];
static jint *tex_pixels[MAX_TEX];
static int view_w, view_h, target_w, target_h;
static jint *last_draw;
static jsize last_len;

static void forget(int id) {
    live[id] = 0;
    free(tex_payload[id]);
    free(tex_pixels[id]);
    tex_payload[id] = NULL;
    tex_pixels[id] = NULL;
}

static int new_tex(int w, int h) {
    int id = next_id;
    int i;
    for (i = 0; i < MAX_TEX - 1 && live[id]; i++) {
        id = id % (MAX_TEX - 1) + 1;
    }
    next_id = id % (MAX_TEX - 1) + 1;
    forget(id);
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
    int id;
    if (len < 28) {
        return 0;
    }
    (*env)->GetByteArrayRegion(env, raw, 0, 28, head);
    id = new_tex(le_int(head + 20), le_int(head + 24));
    payload_len[id] = len - 28;
    tex_payload[id] = malloc(len - 28 + 1);
    (*env)->GetByteArrayRegion(env, raw, 28, len - 28, tex_payload[id]);
    return id;
}

JNIEXPORT jint JNICALL Java_com_milerix_android_framework_COpenGL2DActivity_loadTexARGB(
        JNIEnv *env, jobject thiz, jintArray data, jint width, jint height) {
    int id = new_tex(width, height);
    tex_pixels[id] = malloc(sizeof(jint) * width * height);
    (*env)->GetIntArrayRegion(env, data, 0, width * height, tex_pixels[id]);
    return id;
}

JNIEXPORT void JNICALL Java_com_milerix_android_framework_COpenGL2DActivity_deleteTex(
        JNIEnv *env, jobject thiz, jint id) {
    if (id > 0 && id < MAX_TEX) {
        forget(id);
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

/* The payload of the .tex file loadTex received for id (colour, word), or null. */
JNIEXPORT jbyteArray JNICALL Java_ngraphics_NGraphics_texPayload(JNIEnv *env, jclass cls, jint id) {
    jbyteArray out;
    if (id <= 0 || id >= MAX_TEX || !tex_payload[id]) {
        return NULL;
    }
    out = (*env)->NewByteArray(env, payload_len[id]);
    (*env)->SetByteArrayRegion(env, out, 0, payload_len[id], tex_payload[id]);
    return out;
}

/* The ARGB pixels loadTexARGB received for id (tex_w x tex_h), or null. */
JNIEXPORT jintArray JNICALL Java_ngraphics_NGraphics_texPixels(JNIEnv *env, jclass cls, jint id) {
    jintArray out;
    if (id <= 0 || id >= MAX_TEX || !tex_pixels[id]) {
        return NULL;
    }
    out = (*env)->NewIntArray(env, tex_w[id] * tex_h[id]);
    (*env)->SetIntArrayRegion(env, out, 0, tex_w[id] * tex_h[id], tex_pixels[id]);
    return out;
}
