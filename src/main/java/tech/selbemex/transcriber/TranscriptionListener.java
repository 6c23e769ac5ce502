package tech.selbemex.transcriber;

/**
 * Progress, segment and cancellation callbacks for a transcription.
 */
public abstract class TranscriptionListener {
    /**
     * All three callbacks must be implemented, because the transcribe calls hand this object to
     * native code.
     */
    public abstract void onProgress(int chunk, float chunk_rtf, int total_chunks, int processed_chunks);
    public abstract void onSegment(TranscriptSegment segment);
    /** Returns true to request cancellation. */
    public abstract boolean shouldCancel();
}
