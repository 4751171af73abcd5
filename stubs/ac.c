/*
 * Stand-in for the native library "ac" that GPSService loads (System.loadLibrary("ac")).
 * The real library is not available. This one does the plain geometry GPSService asks of it:
 *  - getDAngle(ra, ca): the angle in degrees between the bearing to a camera (ra) and the
 *    travel heading (ca), folded the short way round into 0..180.
 *  - getAC(k, da, a, ca, dp, dirType): 1 when a camera at distance k lies ahead within the ray
 *    (da <= a, the ray half-angle) and the travel heading ca fits the camera's direction type:
 *    0 any direction, 1 the camera's direction dp, 2 dp or its opposite; else 0.
 *  - init(deviceId, token): keeps nothing and returns 0 (GPSService ignores the result).
 */
#include <jni.h>

/* How far the heading may differ from the camera's direction (degrees). */
#define DIR_TOLERANCE 45.0f

static float fold(float d)
{
    if (d < 0)
        d = -d;
    while (d >= 360.0f)
        d -= 360.0f;
    return d > 180.0f ? 360.0f - d : d;
}

JNIEXPORT jfloat JNICALL Java_com_solvalix_StrelkaGPS_GPSService_getDAngle(JNIEnv *env, jobject self,
        jfloat ra, jfloat ca)
{
    return fold(ra - ca);
}

JNIEXPORT jint JNICALL Java_com_solvalix_StrelkaGPS_GPSService_getAC(JNIEnv *env, jobject self,
        jint k, jfloat da, jfloat a, jfloat ca, jint dp, jint dirType)
{
    float dd;
    if (k < 0 || da > a)
        return 0;
    dd = fold(ca - (float) dp);
    if (dirType == 1)
        return dd <= DIR_TOLERANCE;
    if (dirType == 2)
        return dd <= DIR_TOLERANCE || dd >= 180.0f - DIR_TOLERANCE;
    return 1;
}

JNIEXPORT jint JNICALL Java_com_solvalix_StrelkaGPS_GPSService_init(JNIEnv *env, jobject self,
        jstring tokenKey, jstring token)
{
    return 0;
}
