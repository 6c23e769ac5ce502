/*
 * Carries the outcome of one transcription as values set once by the constructor and read through
 * getters or toString. No field is derived or checked here: counts, timings, rtf and the completed
 * flag are stored exactly as the producer passes them. The segments list is kept by reference, so
 * changes made through getSegments are seen by every holder of this result.
 */
package tech.selbemex.transcriber;

import java.util.ArrayList;

/**
 * Transcription result.
 */
public final class TranscriptionResult {
    /** Transcript text. */
    final String text;
    /**
     * The same ArrayList passed to the constructor, neither copied nor wrapped; nothing here
     * rejects null.
     */
    final ArrayList<TranscriptSegment> segments;
    final double audioSeconds;
    final double processingSeconds;
    /** Real-time factor. */
    final double rtf;
    final int totalChunks;
    final int processedChunks;
    final int numSpeakers;
    /**
     * completed and errorMessage are stored independently; no code here ties a false completed to
     * a non-null message.
     */
    final boolean completed;
    final String errorMessage;

    public TranscriptionResult(String text, ArrayList<TranscriptSegment> segments, double audioSeconds, double processingSeconds, double rtf, int totalChunks, int processedChunks, int numSpeakers, boolean completed, String errorMessage) {
        this.text = text;
        this.segments = segments;
        this.audioSeconds = audioSeconds;
        this.processingSeconds = processingSeconds;
        this.rtf = rtf;
        this.totalChunks = totalChunks;
        this.processedChunks = processedChunks;
        this.numSpeakers = numSpeakers;
        this.completed = completed;
        this.errorMessage = errorMessage;
    }

    public String getText() { return text; }
    public ArrayList<TranscriptSegment> getSegments() { return segments; }
    public double getAudioSeconds() { return audioSeconds; }
    public double getProcessingSeconds() { return processingSeconds; }
    public double getRtf() { return rtf; }
    public int getTotalChunks() { return totalChunks; }
    public int getProcessedChunks() { return processedChunks; }
    public int getNumSpeakers() { return numSpeakers; }
    public boolean getCompleted() { return completed; }
    public String getErrorMessage() { return errorMessage; }

    @Override
    public String toString() {
        // Segments print through ArrayList.toString, which calls each segment's own toString.
        return "tech.selbemex.transcriber.TranscriptionResult{" +
                "text=" + text + "," +
                "segments=" + segments + "," +
                "audioSeconds=" + audioSeconds + "," +
                "processingSeconds=" + processingSeconds + "," +
                "rtf=" + rtf + "," +
                "totalChunks=" + totalChunks + "," +
                "processedChunks=" + processedChunks + "," +
                "numSpeakers=" + numSpeakers + "," +
                "completed=" + completed + "," +
                "errorMessage=" + errorMessage +
        "}";
    }
}
