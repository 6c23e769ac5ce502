/*
 * Runs a cleanup action after its registered owner becomes phantom reachable, or earlier if clean
 * is called on the returned Cleanable. register wraps the pair in a phantom reference tied to
 * QUEUE, and a daemon thread takes each enqueued reference and cleans it. An AtomicBoolean guard
 * lets the action run at most once, whichever path reaches it first.
 */
package tech.selbemex.transcriber.pydjinni;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs a cleanup action once its owner object has become phantom reachable.
 */
public final class NativeCleaner {
    public interface Cleanable {
        void clean();
    }

    private static final ReferenceQueue<Object> QUEUE = new ReferenceQueue<>();
    /**
     * Holds each reference strongly until it is cleaned; a PhantomReference that is itself
     * collected is never enqueued, so its action would never run.
     */
    private static final Set<CleanupReference> REFERENCES =
            Collections.synchronizedSet(new HashSet<>());

    static {
        final Thread thread =
                new Thread(
                        () -> {
                            // The loop never exits: an interrupt is ignored, and a failing action
                            // is reported only by its exception class name before the thread waits
                            // for the next reference.
                            while (true) {
                                try {
                                    final CleanupReference reference = (CleanupReference) QUEUE.remove();
                                    reference.clean();
                                } catch (InterruptedException ignored) {
                                } catch (Throwable error) {
                                    System.err.println(
                                            "Transcriber native cleanup failed: "
                                                    + error.getClass().getSimpleName());
                                }
                            }
                        },
                        "Transcriber-cleaner");
        // A daemon thread does not keep the JVM alive, so actions still pending at exit may never
        // run.
        thread.setDaemon(true);
        thread.start();
    }

    public static Cleanable register(Object object, Runnable action) {
        if (object == null || action == null) throw new NullPointerException();
        synchronized (object) {
            final CleanupReference reference = new CleanupReference(object, action);
            REFERENCES.add(reference);
            return reference;
        }
    }

    private static final class CleanupReference extends PhantomReference<Object>
            implements Cleanable {
        private final AtomicBoolean cleaned = new AtomicBoolean();
        private final Runnable action;

        CleanupReference(Object object, Runnable action) {
            super(object, QUEUE);
            this.action = action;
        }

        @Override
        public void clean() {
            if (!cleaned.compareAndSet(false, true)) return;
            REFERENCES.remove(this);
            clear();
            action.run();
        }
    }

}
