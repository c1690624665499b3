/*
 * Replacement of the native "net" library, written for this project (the original can't be had).
 * GlobalConfig.stringFromJNI returns the FNV-1a 128-bit hash, as 32 lowercase hex characters, of
 * the modified UTF-8 bytes of its string arguments in order, each followed by a 0 byte.
 */
#include <jni.h>
#include <stdio.h>

typedef unsigned __int128 u128;

static u128 hash_string(JNIEnv *env, u128 h, jstring s) {
    const u128 prime = ((u128) 1 << 88) | 0x13B;
    if (s != NULL) {
        const char *p = (*env)->GetStringUTFChars(env, s, NULL);
        for (const unsigned char *c = (const unsigned char *) p; *c; c++) {
            h = (h ^ *c) * prime;
        }
        (*env)->ReleaseStringUTFChars(env, s, p);
    }
    return h * prime;
}

JNIEXPORT jstring JNICALL Java_com_melneza_baseutils_GlobalConfig_stringFromJNI(
        JNIEnv *env, jobject thiz, jobject context, jstring value, jstring imsi, jstring deviceId,
        jstring imei, jstring wifiMac, jstring androidId, jstring channel, jstring versionName,
        jstring extra) {
    jstring args[] = {value, imsi, deviceId, imei, wifiMac, androidId, channel, versionName, extra};
    u128 h = ((u128) 0x6c62272e07bb0142ULL << 64) | 0x62b821756295c58dULL;
    char hex[33];
    for (int i = 0; i < 9; i++) {
        h = hash_string(env, h, args[i]);
    }
    snprintf(hex, sizeof(hex), "%016llx%016llx",
             (unsigned long long) (h >> 64), (unsigned long long) h);
    return (*env)->NewStringUTF(env, hex);
}
