/*
 * Stand-in for the voice vendor's native library dtw, which can't be had. Its licence has expired,
 * and this keeps that check in force: EPDProc always refuses with -1, so no word is ever cut out,
 * trained or recognised. The calls made before any EPD keep what they are given; no word is
 * stored, and no samples are held.
 */
#include <jni.h>

static int train_threshold;
static int acceptance_level;
static int dtw_threshold;
static int word_state;

JNIEXPORT jint JNICALL Java_com_solrevia_android_voicerec_DtwJNILib_EPDProc(JNIEnv *env, jobject obj, jbyteArray buff)
{
    return -1; /* licence expired */
}

JNIEXPORT void JNICALL Java_com_solrevia_android_voicerec_DtwJNILib_InitForNewWord(JNIEnv *env, jobject obj, jint state)
{
    word_state = state;
}

JNIEXPORT void JNICALL Java_com_solrevia_android_voicerec_DtwJNILib_DTWTrainInit(JNIEnv *env, jobject obj, jint threshold)
{
    train_threshold = threshold;
}

JNIEXPORT void JNICALL Java_com_solrevia_android_voicerec_DtwJNILib_SetAcceptanceLevel(JNIEnv *env, jobject obj, jint level)
{
    acceptance_level = level;
}

JNIEXPORT void JNICALL Java_com_solrevia_android_voicerec_DtwJNILib_DTWThresoldChange(JNIEnv *env, jobject obj, jint threshold)
{
    dtw_threshold = threshold;
}

/* No word can be stored while the licence refuses, so there is none to read. */
JNIEXPORT jint JNICALL Java_com_solrevia_android_voicerec_DtwJNILib_ReadFeature(JNIEnv *env, jobject obj, jint num)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_solrevia_android_voicerec_DtwJNILib_GetSize(JNIEnv *env, jobject obj)
{
    return 0;
}

JNIEXPORT jshortArray JNICALL Java_com_solrevia_android_voicerec_DtwJNILib_GetBuffer(JNIEnv *env, jobject obj)
{
    return (*env)->NewShortArray(env, 0);
}
