package tech.selbemex.transcriber;

/**
 * One recognised stretch of speech.
 */
public final class TranscriptSegment {
    /** Start of the stretch, in seconds from the beginning of the audio. */
    final double startSeconds;
    /** End of the stretch, in seconds from the beginning of the audio. */
    final double endSeconds;
    /** Recognised text. */
    final String text;

    public TranscriptSegment(double startSeconds, double endSeconds, String text) {
        this.startSeconds = startSeconds;
        this.endSeconds = endSeconds;
        this.text = text;
    }

    public double getStartSeconds() { return startSeconds; }
    public double getEndSeconds() { return endSeconds; }
    public String getText() { return text; }

    @Override
    public String toString() {
        return "tech.selbemex.transcriber.TranscriptSegment{" +
                "startSeconds=" + startSeconds + "," +
                "endSeconds=" + endSeconds + "," +
                "text=" + text +
        "}";
    }
}
