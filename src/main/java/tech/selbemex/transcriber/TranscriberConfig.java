/*
 * Holds the settings handed to Transcriber.create as one immutable value. The constructor copies
 * its twenty-one arguments into final fields, the getters return them unchanged, and toString
 * renders them all. Nothing here checks paths, ranges or nulls, so what a field means and which
 * fields are required is decided by the code that reads it. The fields are package-private, so
 * code in the same package can read them without the getters.
 */
package tech.selbemex.transcriber;

/**
 * Transcriber configuration, selected by modelType.
 */
public final class TranscriberConfig {
    /** Model directory. */
    final String modelDir;
    /** Model type. */
    final String modelType;
    /** Optional explicit encoder path. */
    final String encoder;
    /** Optional explicit decoder path. */
    final String decoder;
    /** Optional joiner path. */
    final String joiner;
    /** tokens.txt path. */
    final String tokens;
    /** VAD model path. */
    final String vadModel;
    /** onnxruntime provider. */
    final String provider;
    /** CPU threads. */
    final int numThreads;
    /** Maximum chunk length in seconds. */
    final float maxChunkSeconds;
    /** Decoding method. */
    final String decodingMethod;
    /** Hotwords file. */
    final String hotwordsFile;
    /** Hotword score. */
    final float hotwordsScore;
    /** VAD speech-probability threshold. */
    final float vadThreshold;
    /** VAD minimum trailing silence to end a segment. */
    final float vadMinSilenceSeconds;
    /** VAD minimum speech length to emit a segment. */
    final float vadMinSpeechSeconds;
    /** Speaker diarization clustering threshold. */
    final float diarizationThreshold;
    /** Diarization segmentation model. */
    final String segmentationModel;
    /**
     * Stored, returned and printed like segmentationModel; this class gives it no further
     * handling.
     */
    final String embeddingModel;
    /** Number of speakers. */
    final int numSpeakers;
    /** Debug diagnostics. */
    final boolean debug;

    /**
     * Twelve of the parameters are Strings and six are floats, so passing two of them in swapped
     * order still compiles; for example, exchanging vadThreshold and vadMinSilenceSeconds silently
     * stores each value in the other field. Arguments follow the order in which the fields are
     * declared.
     */
    public TranscriberConfig(String modelDir, String modelType, String encoder, String decoder, String joiner, String tokens, String vadModel, String provider, int numThreads, float maxChunkSeconds, String decodingMethod, String hotwordsFile, float hotwordsScore, float vadThreshold, float vadMinSilenceSeconds, float vadMinSpeechSeconds, float diarizationThreshold, String segmentationModel, String embeddingModel, int numSpeakers, boolean debug) {
        // Each field is final, so this constructor is the only place its value is set; a config
        // cannot be changed after creation, only rebuilt.
        this.modelDir = modelDir;
        this.modelType = modelType;
        this.encoder = encoder;
        this.decoder = decoder;
        this.joiner = joiner;
        this.tokens = tokens;
        this.vadModel = vadModel;
        this.provider = provider;
        this.numThreads = numThreads;
        this.maxChunkSeconds = maxChunkSeconds;
        this.decodingMethod = decodingMethod;
        this.hotwordsFile = hotwordsFile;
        this.hotwordsScore = hotwordsScore;
        this.vadThreshold = vadThreshold;
        this.vadMinSilenceSeconds = vadMinSilenceSeconds;
        this.vadMinSpeechSeconds = vadMinSpeechSeconds;
        this.diarizationThreshold = diarizationThreshold;
        this.segmentationModel = segmentationModel;
        this.embeddingModel = embeddingModel;
        this.numSpeakers = numSpeakers;
        this.debug = debug;
    }

    /**
     * Getters return the stored values directly; Strings are immutable and the rest are
     * primitives, so callers cannot alter the config through them.
     */
    public String getModelDir() { return modelDir; }
    public String getModelType() { return modelType; }
    public String getEncoder() { return encoder; }
    public String getDecoder() { return decoder; }
    public String getJoiner() { return joiner; }
    public String getTokens() { return tokens; }
    public String getVadModel() { return vadModel; }
    public String getProvider() { return provider; }
    /**
     * The thread count is returned as given; zero or negative values are not rejected here.
     */
    public int getNumThreads() { return numThreads; }
    public float getMaxChunkSeconds() { return maxChunkSeconds; }
    public String getDecodingMethod() { return decodingMethod; }
    public String getHotwordsFile() { return hotwordsFile; }
    public float getHotwordsScore() { return hotwordsScore; }
    public float getVadThreshold() { return vadThreshold; }
    public float getVadMinSilenceSeconds() { return vadMinSilenceSeconds; }
    public float getVadMinSpeechSeconds() { return vadMinSpeechSeconds; }
    public float getDiarizationThreshold() { return diarizationThreshold; }
    public String getSegmentationModel() { return segmentationModel; }
    public String getEmbeddingModel() { return embeddingModel; }
    public int getNumSpeakers() { return numSpeakers; }
    public boolean getDebug() { return debug; }

    @Override
    public String toString() {
        // String concatenation writes a null field as the text null, so an unset encoder appears
        // as encoder=null; floats use Float.toString, so 0.5f prints as 0.5. Every field, paths
        // included, appears in the output.
        return "tech.selbemex.transcriber.TranscriberConfig{" +
                "modelDir=" + modelDir + "," +
                "modelType=" + modelType + "," +
                "encoder=" + encoder + "," +
                "decoder=" + decoder + "," +
                "joiner=" + joiner + "," +
                "tokens=" + tokens + "," +
                "vadModel=" + vadModel + "," +
                "provider=" + provider + "," +
                "numThreads=" + numThreads + "," +
                "maxChunkSeconds=" + maxChunkSeconds + "," +
                "decodingMethod=" + decodingMethod + "," +
                "hotwordsFile=" + hotwordsFile + "," +
                "hotwordsScore=" + hotwordsScore + "," +
                "vadThreshold=" + vadThreshold + "," +
                "vadMinSilenceSeconds=" + vadMinSilenceSeconds + "," +
                "vadMinSpeechSeconds=" + vadMinSpeechSeconds + "," +
                "diarizationThreshold=" + diarizationThreshold + "," +
                "segmentationModel=" + segmentationModel + "," +
                "embeddingModel=" + embeddingModel + "," +
                "numSpeakers=" + numSpeakers + "," +
                "debug=" + debug +
        "}";
    }
}
