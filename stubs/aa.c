/*
 * Stand-in for the native library "aa" that DBHelper loads (System.loadLibrary("aa")).
 * The real library decodes the region data of compact camera records; it is not available,
 * so this stand-in decodes nothing: pR() reports 0 ("not decoded") and DBHelper keeps such a
 * record as stored, the way it handles any record it cannot decode. The getters, meant to be
 * read only after a successful pR(), give 0. Plain CSV records never reach this library.
 */
#include <jni.h>

#define GETTER(name) \
    JNIEXPORT jint JNICALL Java_com_solvalix_StrelkaGPS_DBHelper_##name(JNIEnv *env, jobject self) { return 0; }

GETTER(g7)
GETTER(ga)
GETTER(gb)
GETTER(gc)
GETTER(gd)
GETTER(gf)
GETTER(go)
GETTER(gr)
GETTER(gs)
GETTER(gt)
GETTER(gw)
GETTER(gz)

JNIEXPORT jdouble JNICALL Java_com_solvalix_StrelkaGPS_DBHelper_gx(JNIEnv *env, jobject self) { return 0.0; }
JNIEXPORT jdouble JNICALL Java_com_solvalix_StrelkaGPS_DBHelper_gy(JNIEnv *env, jobject self) { return 0.0; }

JNIEXPORT jint JNICALL Java_com_solvalix_StrelkaGPS_DBHelper_pR(JNIEnv *env, jobject self,
        jfloat x, jfloat y, jint type, jint speed, jint direction, jint dirtype, jint origOptdist,
        jint dirwidth, jint optdist, jint flags, jint complex, jbyteArray region) {
    return 0;
}
