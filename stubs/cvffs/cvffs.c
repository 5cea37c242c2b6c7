/*
 * Stand-in for the native library cvffs, whose binary is not part of the project: it exists so
 * that MApp's System.loadLibrary("cvffs") and Helper's three native calls run; each does nothing.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_velnovik_pokertpv_Helper_aB(JNIEnv *env, jclass cls, jobject context) {}

JNIEXPORT void JNICALL Java_com_velnovik_pokertpv_Helper_ct(JNIEnv *env, jclass cls, jobject context) {}

JNIEXPORT void JNICALL Java_com_velnovik_pokertpv_Helper_sN(JNIEnv *env, jclass cls, jobject context) {}
