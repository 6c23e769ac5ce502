/*
 * Wraps a native transcription engine behind an abstract Java API. Class initialization loads the
 * native library, then create asks native code for a CppProxy that holds a nonzero native handle.
 * Each instance method passes that handle to its matching native method, and version is a static
 * native call. When a proxy becomes unreachable, its registered CleanupTask destroys the native
 * object on the cleaner thread.
 */
package tech.selbemex.transcriber;

import tech.selbemex.transcriber.pydjinni.NativeCleaner;
import tech.selbemex.transcriber.pydjinni.NativetranscriberLoader;

/**
 * Offline speech transcription backed by a native implementation.
 */
public abstract class Transcriber {
    static {
        // Runs once, at class initialization, before create or version can call into native code;
        // if no library variant loads, the error escapes and the class cannot be used.
        NativetranscriberLoader.loadLibrary();
    }

    /**
     * Creates a native transcriber for the given config.
     */
    public static Transcriber create(TranscriberConfig config) throws TranscriberError {
        return CppProxy.create(config);
    }
    public abstract TranscriptionResult transcribePcm(byte[] pcm, int sample_rate, TranscriptionListener listener, int transcribe_flags);
    public abstract TranscriptionResult transcribeWavFile(String wav_path, TranscriptionListener listener, int transcribe_flags);
    /**
     * Releases the native model state.
     */
    public abstract void releaseModels();

    /**
     * Library version string.
     */
    public static String version() {
        return CppProxy.version();
    }

    private static final class CppProxy extends Transcriber {
        private final long nativeRef;

        private CppProxy(long nativeRef) {
            // Rejecting a zero handle keeps the native calls and the cleanup task from ever
            // receiving it.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
            // The task captures only the long handle, not this proxy, so the proxy can still
            // become unreachable and trigger the native destroy.
            NativeCleaner.register(this, new CleanupTask(nativeRef));
        }

        public static native Transcriber create(TranscriberConfig config);

        @Override
        public TranscriptionResult transcribePcm(byte[] pcm, int sample_rate, TranscriptionListener listener, int transcribe_flags)
        {
            return native_transcribePcm(this.nativeRef, pcm, sample_rate, listener, transcribe_flags);
        }
        private native TranscriptionResult native_transcribePcm(long _nativeRef, byte[] pcm, int sample_rate, TranscriptionListener listener, int transcribe_flags);

        @Override
        public TranscriptionResult transcribeWavFile(String wav_path, TranscriptionListener listener, int transcribe_flags)
        {
            return native_transcribeWavFile(this.nativeRef, wav_path, listener, transcribe_flags);
        }
        private native TranscriptionResult native_transcribeWavFile(long _nativeRef, String wav_path, TranscriptionListener listener, int transcribe_flags);

        @Override
        public void releaseModels()
        {
            native_releaseModels(this.nativeRef);
        }
        private native void native_releaseModels(long _nativeRef);

        public static native String version();

        static class CleanupTask implements Runnable {
            private final long nativeRef;

            CleanupTask(long nativeRef) {
                this.nativeRef = nativeRef;
            }

            @Override
            public void run() {
                nativeDestroy(this.nativeRef);
            }
            private native void nativeDestroy(long nativeRef);
        }
    }
}
