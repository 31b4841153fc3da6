/*
 * Stand-in of the native engine sks-layer (see README): the JNI library behind com.taltavia.isd.sks.engine.Engine.
 * Each native hands the call, with all its arguments, to the static method of the same name of sks.layer.SksLayer
 * (the SKSEngineCtx passed as java.lang.Object). Built by the stubs build (gcc -shared -fPIC) into the class-path
 * resource native/sks-layer.so.
 */
#include <jni.h>

#define N(name) Java_com_taltavia_isd_sks_engine_Engine__1##name
#define CTX "Ljava/lang/Object;"
#define BAOS "Ljava/io/ByteArrayOutputStream;"

static jclass layer(JNIEnv *env, const char *name, const char *sig, jmethodID *m)
{
    jclass c = (*env)->FindClass(env, "sks/layer/SksLayer");
    *m = c ? (*env)->GetStaticMethodID(env, c, name, sig) : NULL;
    return *m ? c : NULL;
}

/* int method: ERR_JNI (2) when the Java side can't be found (its exception stays pending) */
#define INT(name, sig, ...) { jmethodID m; jclass c = layer(env, "_" #name, "(" sig ")I", &m); \
    return c ? (*env)->CallStaticIntMethod(env, c, m, ##__VA_ARGS__) : 2; }

JNIEXPORT jint JNICALL N(get_1dll_1version)(JNIEnv *env, jclass k) INT(get_dll_version, "")
JNIEXPORT void JNICALL N(set_1lang)(JNIEnv *env, jclass k, jint lang)
{
    jmethodID m; jclass c = layer(env, "_set_lang", "(I)V", &m);
    if (c) (*env)->CallStaticVoidMethod(env, c, m, lang);
}
JNIEXPORT jint JNICALL N(init)(JNIEnv *env, jclass k, jobject ctx, jbyteArray a, jbyteArray b, jbyteArray c_,
        jbyteArray d, jobject params) INT(init, CTX "[B[B[B[BLjava/lang/Object;", ctx, a, b, c_, d, params)
JNIEXPORT jint JNICALL N(getProviders)(JNIEnv *env, jclass k, jobject ctx, jintArray authorized)
    INT(getProviders, CTX "[I", ctx, authorized)
JNIEXPORT jint JNICALL N(setProv)(JNIEnv *env, jclass k, jobject ctx, jint idx, jbyteArray args, jint flags)
    INT(setProv, CTX "I[BI", ctx, idx, args, flags)
JNIEXPORT jint JNICALL N(terminateProv)(JNIEnv *env, jclass k, jobject ctx) INT(terminateProv, CTX, ctx)
JNIEXPORT jint JNICALL N(getFunCtx)(JNIEnv *env, jclass k, jobject ctx, jlongArray id) INT(getFunCtx, CTX "[J", ctx, id)
JNIEXPORT jint JNICALL N(setFunCtx)(JNIEnv *env, jclass k, jobject ctx, jlong id) INT(setFunCtx, CTX "J", ctx, id)
JNIEXPORT void JNICALL N(ftcgpk_1exe_1end)(JNIEnv *env, jclass k)
{
    jmethodID m; jclass c = layer(env, "_ftcgpk_exe_end", "()V", &m);
    if (c) (*env)->CallStaticVoidMethod(env, c, m);
}
JNIEXPORT jint JNICALL N(clean)(JNIEnv *env, jclass k, jobject ctx) INT(clean, CTX, ctx)
JNIEXPORT jint JNICALL N(clearContainer)(JNIEnv *env, jclass k, jobject ctx) INT(clearContainer, CTX, ctx)
JNIEXPORT jint JNICALL N(importKey)(JNIEnv *env, jclass k, jobject ctx, jbyteArray data, jbyteArray pwd, jint flags)
    INT(importKey, CTX "[B[BI", ctx, data, pwd, flags)
JNIEXPORT jint JNICALL N(exportKey)(JNIEnv *env, jclass k, jobject ctx, jint idx, jbyteArray a, jbyteArray b, jint flags)
    INT(exportKey, CTX "I[B[BI", ctx, idx, a, b, flags)
JNIEXPORT jint JNICALL N(genKeyPair)(JNIEnv *env, jclass k, jobject ctx, jint flags) INT(genKeyPair, CTX "I", ctx, flags)
JNIEXPORT jint JNICALL N(genCertRequest)(JNIEnv *env, jclass k, jobject ctx, jint idx) INT(genCertRequest, CTX "I", ctx, idx)
JNIEXPORT jint JNICALL N(genCertRequestPKCS10)(JNIEnv *env, jclass k, jobject ctx, jint idx, jbyteArray args,
        jbyteArray crt, jobject out, jint flags, jbyteArray oid)
    INT(genCertRequestPKCS10, CTX "I[B[B" BAOS "I[B", ctx, idx, args, crt, out, flags, oid)
JNIEXPORT jint JNICALL N(putCertificate)(JNIEnv *env, jclass k, jobject ctx, jbyteArray src, jbooleanArray flags)
    INT(putCertificate, CTX "[B[Z", ctx, src, flags)
JNIEXPORT jint JNICALL N(getCertificate)(JNIEnv *env, jclass k, jobject ctx, jint idx, jobject dst)
    INT(getCertificate, CTX "I" BAOS, ctx, idx, dst)
JNIEXPORT jint JNICALL N(updateDigest)(JNIEnv *env, jclass k, jobject ctx, jint idx, jbyteArray src)
    INT(updateDigest, CTX "I[B", ctx, idx, src)
JNIEXPORT jint JNICALL N(calculateDigest)(JNIEnv *env, jclass k, jobject ctx, jint idx, jbyteArray src, jobject c_)
    INT(calculateDigest, CTX "I[B" BAOS, ctx, idx, src, c_)
JNIEXPORT jint JNICALL N(resetDigest)(JNIEnv *env, jclass k, jobject ctx) INT(resetDigest, CTX, ctx)
JNIEXPORT jint JNICALL N(sign)(JNIEnv *env, jclass k, jobject ctx, jbyteArray src, jobject c_, jobject t)
    INT(sign, CTX "[B" BAOS BAOS, ctx, src, c_, t)
JNIEXPORT jint JNICALL N(verify)(JNIEnv *env, jclass k, jobject ctx, jbyteArray a, jbyteArray b, jbyteArray c_,
        jbooleanArray d, jobject e, jint flags) INT(verify, CTX "[B[B[B[Z" BAOS "I", ctx, a, b, c_, d, e, flags)
JNIEXPORT jint JNICALL N(cms_1sign)(JNIEnv *env, jclass k, jobject ctx, jint idx, jbyteArray src, jobject out)
    INT(cms_sign, CTX "I[B" BAOS, ctx, idx, src, out)
JNIEXPORT jint JNICALL N(validateCertificatesChain)(JNIEnv *env, jclass k, jobject ctx, jbyteArray src, jobject out)
    INT(validateCertificatesChain, CTX "[B" BAOS, ctx, src, out)
JNIEXPORT jint JNICALL N(acceptCard)(JNIEnv *env, jclass k, jobject ctx) INT(acceptCard, CTX, ctx)
JNIEXPORT jint JNICALL N(changeCardPIN)(JNIEnv *env, jclass k, jobject ctx) INT(changeCardPIN, CTX, ctx)
JNIEXPORT jint JNICALL N(changeCardPUC)(JNIEnv *env, jclass k, jobject ctx) INT(changeCardPUC, CTX, ctx)
JNIEXPORT jint JNICALL N(unblockCardPIN)(JNIEnv *env, jclass k, jobject ctx) INT(unblockCardPIN, CTX, ctx)
JNIEXPORT jint JNICALL N(getCardType)(JNIEnv *env, jclass k, jobject ctx, jintArray t) INT(getCardType, CTX "[I", ctx, t)
JNIEXPORT jint JNICALL N(getCardSerial)(JNIEnv *env, jclass k, jobject ctx, jobject serial)
    INT(getCardSerial, CTX BAOS, ctx, serial)
JNIEXPORT jint JNICALL N(putCardLabel)(JNIEnv *env, jclass k, jobject ctx, jbyteArray label)
    INT(putCardLabel, CTX "[B", ctx, label)
JNIEXPORT jint JNICALL N(get_1prvkey_1flags)(JNIEnv *env, jclass k) INT(get_prvkey_flags, "")
JNIEXPORT jint JNICALL N(getCardCertsExistenceMask)(JNIEnv *env, jclass k, jobject ctx, jintArray mask)
    INT(getCardCertsExistenceMask, CTX "[I", ctx, mask)
JNIEXPORT jint JNICALL N(getCurrentCardInfo)(JNIEnv *env, jclass k, jobject ctx, jobjectArray info, jintArray args)
    INT(getCurrentCardInfo, CTX "[[B[I", ctx, info, args)
JNIEXPORT jint JNICALL N(getCardsInfo)(JNIEnv *env, jclass k, jobject ctx, jobjectArray info)
    INT(getCardsInfo, CTX "[Ljava/lang/Object;", ctx, info)
JNIEXPORT jint JNICALL N(setCardByHandle)(JNIEnv *env, jclass k, jobject ctx, jint handle, jbyteArray args)
    INT(setCardByHandle, CTX "I[B", ctx, handle, args)
JNIEXPORT jint JNICALL N(getCardContainers)(JNIEnv *env, jclass k, jobject ctx, jint flags, jobjectArray res)
    INT(getCardContainers, CTX "I[Ljava/lang/Object;", ctx, flags, res)
JNIEXPORT jint JNICALL N(setCardContainer)(JNIEnv *env, jclass k, jobject ctx, jint flags, jint idx)
    INT(setCardContainer, CTX "II", ctx, flags, idx)
JNIEXPORT jint JNICALL N(deleteCardContainer)(JNIEnv *env, jclass k, jobject ctx, jint flags, jint idx)
    INT(deleteCardContainer, CTX "II", ctx, flags, idx)
JNIEXPORT jint JNICALL N(getCryptoProInfo)(JNIEnv *env, jclass k, jobject ctx, jintArray args)
    INT(getCryptoProInfo, CTX "[I", ctx, args)
JNIEXPORT jint JNICALL N(getSysInfo)(JNIEnv *env, jclass k, jobject ctx, jint flags, jobject out)
    INT(getSysInfo, CTX "I" BAOS, ctx, flags, out)
