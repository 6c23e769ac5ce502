/*
 * Checked exception base for transcriber failures; the nested InitFailed subclass takes an
 * optional message, which is null when omitted.
 */
package tech.selbemex.transcriber;

/**
 * Base class for transcriber errors.
 */
public abstract class TranscriberError extends Exception {
    public TranscriberError(String msg) { super(msg); }
    public static final class InitFailed extends TranscriberError {
        public InitFailed() { this((String)null); }
        public InitFailed(String msg) { super(msg); }
    }
}
