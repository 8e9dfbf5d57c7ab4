/*
 * Stand-in for the native renderer of com.rd.recorder.GL2Renderer, which is not part of this
 * project. It draws nothing: it hands out texture ids, checks the sizes of a configuration and
 * the data of a filter, and takes every other call without effect. A device build loads the real
 * library under the same name.
 */
#include <jni.h>

static jint nextTexture = 0;

JNIEXPORT jint JNICALL Java_com_rd_recorder_GL2Renderer_initilize(JNIEnv *env, jobject self) {
    return ++nextTexture;
}

JNIEXPORT void JNICALL Java_com_rd_recorder_GL2Renderer_setFacingFrontCamera(JNIEnv *env, jobject self,
        jboolean front, jint orientation) {
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_GL2Renderer_initilizeConfiguration(JNIEnv *env, jobject self,
        jintArray config, jint orientation) {
    /* view width, view height, output width, output height, front */
    jint sizes[4];
    if (config == NULL || (*env)->GetArrayLength(env, config) < 4) {
        return -1;
    }
    (*env)->GetIntArrayRegion(env, config, 0, 4, sizes);
    return sizes[0] > 0 && sizes[1] > 0 && sizes[2] > 0 && sizes[3] > 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_GL2Renderer_initilizeFilter(JNIEnv *env, jobject self,
        jint index, jbyteArray data) {
    return data == NULL || (*env)->GetArrayLength(env, data) == 0 ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_GL2Renderer_renderPreivewData(JNIEnv *env, jobject self,
        jintArray beautifyData, jintArray beautifyLevels, jdouble beautifyValue, jfloatArray matrix,
        jint beautifyLevel, jint textureId, jint con) {
    return 0;
}

JNIEXPORT void JNICALL Java_com_rd_recorder_GL2Renderer_renderOSD(JNIEnv *env, jobject self,
        jobject bitmap, jint x, jint y) {
}

JNIEXPORT void JNICALL Java_com_rd_recorder_GL2Renderer_renderFrameFace(JNIEnv *env, jobject self,
        jobject bitmap) {
}

JNIEXPORT void JNICALL Java_com_rd_recorder_GL2Renderer_release(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_rd_recorder_GL2Renderer_initilizeCustomFrameBmp(JNIEnv *env, jobject self,
        jobject bitmap) {
}
