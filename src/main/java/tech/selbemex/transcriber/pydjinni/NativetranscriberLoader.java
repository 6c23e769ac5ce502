package tech.selbemex.transcriber.pydjinni;

/** Loads the transcriber native library, preferring the ARMv8.2 build when the CPU supports it. */
public final class NativetranscriberLoader {
    private static boolean loaded;
    private static String variant;

    public static synchronized void loadLibrary() {
        // loaded is set only after a load succeeds, so if the generic load throws, the next call
        // tries again.
        if (loaded) return;
        try {
            // supportsArmV82 is native and resolves from this probe library. A link failure here,
            // in the check, or in the ARMv8.2 load falls through to the generic build.
            System.loadLibrary("transcriber_cpu_probe");
            if (supportsArmV82() &&
                    !Boolean.getBoolean("tech.selbemex.transcriber.forceGeneric")) {
                System.loadLibrary("transcriber_armv82");
                variant = "armv8.2-fp16-dotprod";
                loaded = true;
                return;
            }
        } catch (UnsatisfiedLinkError ignored) {
            // Fall back to the generic AArch64 library.
        }
        System.loadLibrary("transcriber");
        variant = "generic-arm64";
        loaded = true;
    }

    public static synchronized String loadedVariant() {
        loadLibrary();
        return variant;
    }

    private static native boolean supportsArmV82();
}
