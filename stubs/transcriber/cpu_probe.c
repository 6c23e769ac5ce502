/*
 * Stand-in for libtranscriber_cpu_probe, the small library that NativetranscriberLoader loads first to
 * ask whether the CPU can run the ARMv8.2 build of the transcriber engine (fp16 + dot product).
 * The check is real: on aarch64 Linux it reads the kernel's hardware capabilities; elsewhere the
 * answer is false, so the loader takes the generic libtranscriber.
 */
#include <jni.h>
#if defined(__aarch64__) && defined(__linux__)
#include <sys/auxv.h>
#include <asm/hwcap.h>
#endif

JNIEXPORT jboolean JNICALL
Java_tech_selbemex_transcriber_pydjinni_NativetranscriberLoader_supportsArmV82(JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
#if defined(__aarch64__) && defined(__linux__)
    /* half-precision scalar and vector arithmetic, and the SDOT/UDOT dot-product instructions */
    const unsigned long need = HWCAP_FPHP | HWCAP_ASIMDHP | HWCAP_ASIMDDP;
    return (getauxval(AT_HWCAP) & need) == need ? JNI_TRUE : JNI_FALSE;
#else
    return JNI_FALSE;
#endif
}
