/*
 * Stand-in for libtranscriber (built also as libtranscriber_armv82), the native offline speech-to-text
 * engine behind tech.selbemex.transcriber.Transcriber, which can't be had here. IT RECOGNISES NO WORDS.
 *
 * What it does for real:
 * - create() checks the TranscriberConfig as the engine would: the model directory must exist, and so
 *   must every model file the config names (encoder, decoder, joiner, tokens, VAD model, hotwords,
 *   segmentation and embedding models; relative names are taken under modelDir), each a non-empty
 *   regular file; else it throws TranscriberError.InitFailed. No model is loaded.
 * - transcribeWavFile() reads the WAV (RIFF/WAVE, PCM16, mono or stereo, any sample rate) and
 *   transcribePcm() a PCM16 mono little-endian buffer; the audio length comes from the data.
 * - Voiced stretches are found by short-time energy: 30 ms frames; a frame is voiced when it is above
 *   -50 dBFS, within 25 dB of the audio's loud level (99th percentile of the frames) and 10 dB above
 *   its noise floor (10th percentile; the floor is capped at 10 dB below the loud level, so audio
 *   without pauses is voiced throughout). Gaps shorter than vadMinSilenceSeconds (0: 0.5 s) are
 *   merged; stretches shorter than vadMinSpeechSeconds (0: 0.25 s) are dropped. vadThreshold (a
 *   speech probability for the engine's neural VAD) has no meaning here.
 * - The timeline is cut into chunks of maxChunkSeconds (0: one chunk). Before each chunk
 *   listener.shouldCancel() is polled (cancelled: completed=false, errorMessage "cancelled"); after it
 *   onProgress(chunk, chunk_rtf, total_chunks, processed_chunks) is called. onSegment() is called
 *   for each voiced stretch as it closes.
 * - Text: as no words are recognised, each voiced stretch gets a neutral marker, "[speech 1.20-4.56 s]",
 *   and the result text is the markers joined by spaces. The marker is not empty because
 *   MeetingPipeline treats blank text as a failed transcription: audio with no voice gives no
 *   segment and blank text, so that rule applies; audio with voice goes on to be sent.
 * - numSpeakers is 1 when any stretch is voiced, else 0 (speakers are not told apart).
 * transcribe_flags is ignored. releaseModels() has nothing to release; the handle stays valid until
 * CleanupTask.nativeDestroy frees it.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define VERSION "transcriber stand-in 1.0 (energy segmentation, recognises no words)"
#define FRAME_MS 30
#define IO_BYTES 65536

typedef struct {
    float max_chunk_seconds;
    float min_silence_seconds;
    float min_speech_seconds;
} engine;

/* Mean square of each 30 ms frame of the mono signal. */
typedef struct {
    double *energy;
    size_t n, cap;
    int frame_len, in_frame;
    double acc;
    long long samples;
} frames;

static double now_seconds(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static int frames_flush(frames *f) {
    if (f->in_frame == 0) return 1;
    if (f->n == f->cap) {
        size_t cap = f->cap ? f->cap * 2 : 1024;
        double *grown = realloc(f->energy, cap * sizeof(double));
        if (!grown) return 0;
        f->energy = grown;
        f->cap = cap;
    }
    f->energy[f->n++] = f->acc / f->in_frame;
    f->acc = 0;
    f->in_frame = 0;
    return 1;
}

static int frames_push(frames *f, int sample) {
    f->acc += (double) sample * sample;
    f->samples++;
    return ++f->in_frame < f->frame_len || frames_flush(f);
}

static int compare_double(const void *a, const void *b) {
    double x = *(const double *) a, y = *(const double *) b;
    return (x > y) - (x < y);
}

static double voiced_threshold(const frames *f) {
    const double abs_min = 32768.0 * 32768.0 * 1e-5; /* -50 dBFS */
    if (f->n == 0) return abs_min;
    double *sorted = malloc(f->n * sizeof(double));
    if (!sorted) return abs_min;
    memcpy(sorted, f->energy, f->n * sizeof(double));
    qsort(sorted, f->n, sizeof(double), compare_double);
    double floor_level = sorted[(size_t) ((f->n - 1) * 0.10)];
    double loud = sorted[(size_t) ((f->n - 1) * 0.99)];
    free(sorted);
    double over_floor = floor_level * 10.0 < loud * 0.1 ? floor_level * 10.0 : loud * 0.1;
    double thr = loud * 0.00316;
    if (over_floor > thr) thr = over_floor;
    return thr > abs_min ? thr : abs_min;
}

/* --- Java objects --- */

static jobject new_result(JNIEnv *env, jstring text, jobject segments, double audio, double processing,
                          int total, int processed, int speakers, int completed, const char *error) {
    jclass cls = (*env)->FindClass(env, "tech/selbemex/transcriber/TranscriptionResult");
    if (!cls) return NULL;
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>",
        "(Ljava/lang/String;Ljava/util/ArrayList;DDDIIIZLjava/lang/String;)V");
    if (!init) return NULL;
    if (!text) text = (*env)->NewStringUTF(env, "");
    if (!segments) {
        jclass list = (*env)->FindClass(env, "java/util/ArrayList");
        segments = (*env)->NewObject(env, list, (*env)->GetMethodID(env, list, "<init>", "()V"));
    }
    jstring message = error ? (*env)->NewStringUTF(env, error) : NULL;
    if ((*env)->ExceptionCheck(env)) return NULL;
    double rtf = audio > 0 ? processing / audio : 0;
    return (*env)->NewObject(env, cls, init, text, segments, audio, processing, rtf, total, processed,
                             speakers, completed ? JNI_TRUE : JNI_FALSE, message);
}

static jobject failed(JNIEnv *env, double started, const char *error, const char *detail) {
    char message[1024];
    snprintf(message, sizeof message, "%s%s", error, detail ? detail : "");
    return new_result(env, NULL, NULL, 0, now_seconds() - started, 0, 0, 0, 0, message);
}

/* Seconds as "12.34", independent of the C locale. */
static void append_seconds(char *out, size_t size, double seconds) {
    long long centis = (long long) (seconds * 100 + 0.5);
    snprintf(out, size, "%lld.%02lld", centis / 100, centis % 100);
}

/* Chunks the frames, finds the voiced stretches and reports them through the listener. */
static jobject transcribe(JNIEnv *env, const engine *e, const frames *f, int rate, jobject listener,
                          double started) {
    const double frame_seconds = (double) f->frame_len / rate;
    const double audio_seconds = (double) f->samples / rate;
    const double min_silence = e->min_silence_seconds > 0 ? e->min_silence_seconds : 0.5;
    const double min_speech = e->min_speech_seconds > 0 ? e->min_speech_seconds : 0.25;
    const double thr = voiced_threshold(f);
    size_t per_chunk = f->n;
    if (e->max_chunk_seconds > 0) per_chunk = (size_t) (e->max_chunk_seconds / frame_seconds);
    if (per_chunk == 0) per_chunk = 1;
    const int total = (int) ((f->n + per_chunk - 1) / per_chunk);

    jclass list_cls = (*env)->FindClass(env, "java/util/ArrayList");
    jclass seg_cls = (*env)->FindClass(env, "tech/selbemex/transcriber/TranscriptSegment");
    if (!list_cls || !seg_cls) return NULL;
    jmethodID list_init = (*env)->GetMethodID(env, list_cls, "<init>", "()V");
    jmethodID list_add = (*env)->GetMethodID(env, list_cls, "add", "(Ljava/lang/Object;)Z");
    jmethodID seg_init = (*env)->GetMethodID(env, seg_cls, "<init>", "(DDLjava/lang/String;)V");
    jmethodID on_progress = NULL, on_segment = NULL, should_cancel = NULL;
    if (listener) {
        jclass l = (*env)->GetObjectClass(env, listener);
        on_progress = (*env)->GetMethodID(env, l, "onProgress", "(IFII)V");
        on_segment = (*env)->GetMethodID(env, l, "onSegment", "(Ltech/selbemex/transcriber/TranscriptSegment;)V");
        should_cancel = (*env)->GetMethodID(env, l, "shouldCancel", "()Z");
    }
    jobject segments = (*env)->NewObject(env, list_cls, list_init);
    if ((*env)->ExceptionCheck(env)) return NULL;

    size_t text_cap = 256, text_len = 0;
    char *text = malloc(text_cap);
    if (!text) return failed(env, started, "out of memory", NULL);
    text[0] = 0;
    int count = 0, processed = 0, cancelled = 0, open = 0;
    size_t seg_start = 0, seg_end = 0;

    for (int chunk = 0; chunk < total && !cancelled; chunk++) {
        if (listener && (*env)->CallBooleanMethod(env, listener, should_cancel)) cancelled = 1;
        if ((*env)->ExceptionCheck(env)) goto java_error;
        if (cancelled) break;
        double chunk_started = now_seconds();
        size_t first = (size_t) chunk * per_chunk, last = first + per_chunk;
        if (last > f->n) last = f->n;
        for (size_t i = first; i <= last; i++) {
            int at_end = i == f->n;
            if (i == last && !at_end) break;
            int voiced = !at_end && f->energy[i] > thr;
            if (voiced) {
                if (!open) seg_start = i;
                open = 1;
                seg_end = i + 1;
                continue;
            }
            if (!open || (!at_end && (i + 1 - seg_end) * frame_seconds < min_silence)) continue;
            open = 0;
            double start = seg_start * frame_seconds, end = seg_end * frame_seconds;
            if (end > audio_seconds) end = audio_seconds;
            if (end - start < min_speech) continue;
            char a[32], b[32], marker[96];
            append_seconds(a, sizeof a, start);
            append_seconds(b, sizeof b, end);
            snprintf(marker, sizeof marker, "[speech %s-%s s]", a, b);
            size_t need = text_len + strlen(marker) + 2;
            if (need > text_cap) {
                char *grown = realloc(text, need * 2);
                if (!grown) { free(text); return failed(env, started, "out of memory", NULL); }
                text = grown;
                text_cap = need * 2;
            }
            text_len += sprintf(text + text_len, "%s%s", text_len ? " " : "", marker);
            jstring seg_text = (*env)->NewStringUTF(env, marker);
            jobject segment = seg_text ? (*env)->NewObject(env, seg_cls, seg_init, start, end, seg_text) : NULL;
            if (segment) (*env)->CallBooleanMethod(env, segments, list_add, segment);
            if (segment && listener && !(*env)->ExceptionCheck(env))
                (*env)->CallVoidMethod(env, listener, on_segment, segment);
            if ((*env)->ExceptionCheck(env)) goto java_error;
            (*env)->DeleteLocalRef(env, segment);
            (*env)->DeleteLocalRef(env, seg_text);
            count++;
        }
        processed++;
        double chunk_audio = (last - first) * frame_seconds;
        float chunk_rtf = chunk_audio > 0 ? (float) ((now_seconds() - chunk_started) / chunk_audio) : 0;
        if (listener) (*env)->CallVoidMethod(env, listener, on_progress, chunk, chunk_rtf, total, processed);
        if ((*env)->ExceptionCheck(env)) goto java_error;
    }
    jstring jtext = (*env)->NewStringUTF(env, text);
    free(text);
    if (!jtext) return NULL;
    return new_result(env, jtext, segments, audio_seconds, now_seconds() - started, total, processed,
                      count > 0 ? 1 : 0, !cancelled, cancelled ? "cancelled" : NULL);
java_error:
    /* An exception thrown by the listener propagates to the Java caller. */
    free(text);
    return NULL;
}

static void frames_init(frames *f, int rate) {
    memset(f, 0, sizeof *f);
    f->frame_len = (int) ((long long) rate * FRAME_MS / 1000);
    if (f->frame_len < 1) f->frame_len = 1;
}

/* --- JNI entry points of Transcriber.CppProxy --- */

static char *config_string(JNIEnv *env, jobject config, const char *getter) {
    jclass cls = (*env)->GetObjectClass(env, config);
    jmethodID m = (*env)->GetMethodID(env, cls, getter, "()Ljava/lang/String;");
    jstring s = m ? (*env)->CallObjectMethod(env, config, m) : NULL;
    (*env)->DeleteLocalRef(env, cls);
    if ((*env)->ExceptionCheck(env) || !s) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = chars ? strdup(chars) : NULL;
    if (chars) (*env)->ReleaseStringUTFChars(env, s, chars);
    (*env)->DeleteLocalRef(env, s);
    return copy;
}

static float config_float(JNIEnv *env, jobject config, const char *getter) {
    jclass cls = (*env)->GetObjectClass(env, config);
    jmethodID m = (*env)->GetMethodID(env, cls, getter, "()F");
    float value = m ? (*env)->CallFloatMethod(env, config, m) : 0;
    (*env)->DeleteLocalRef(env, cls);
    return (*env)->ExceptionCheck(env) ? 0 : value;
}

static void throw_init_failed(JNIEnv *env, const char *message) {
    jclass cls = (*env)->FindClass(env, "tech/selbemex/transcriber/TranscriberError$InitFailed");
    if (cls) (*env)->ThrowNew(env, cls, message);
}

/* Returns 1 when the named model file exists and is not empty; an unnamed one is not needed. */
static int model_file_ok(const char *dir, const char *name, char *path, size_t size) {
    struct stat st;
    if (!name || !*name) return 1;
    if (name[0] == '/') snprintf(path, size, "%s", name);
    else snprintf(path, size, "%s/%s", dir, name);
    return stat(path, &st) == 0 && S_ISREG(st.st_mode) && st.st_size > 0;
}

JNIEXPORT jobject JNICALL
Java_tech_selbemex_transcriber_Transcriber_00024CppProxy_create(JNIEnv *env, jclass cls, jobject config) {
    static const char *const models[][2] = {
        {"getEncoder", "encoder"}, {"getDecoder", "decoder"}, {"getJoiner", "joiner"},
        {"getTokens", "tokens"}, {"getVadModel", "VAD model"}, {"getHotwordsFile", "hotwords file"},
        {"getSegmentationModel", "segmentation model"}, {"getEmbeddingModel", "embedding model"},
    };
    char message[4200], path[4096];
    struct stat st;
    if (!config) {
        throw_init_failed(env, "no config");
        return NULL;
    }
    char *dir = config_string(env, config, "getModelDir");
    if ((*env)->ExceptionCheck(env)) { free(dir); return NULL; }
    if (!dir || stat(dir, &st) != 0 || !S_ISDIR(st.st_mode)) {
        snprintf(message, sizeof message, "model directory not found: %s", dir ? dir : "(null)");
        free(dir);
        throw_init_failed(env, message);
        return NULL;
    }
    for (size_t i = 0; i < sizeof models / sizeof models[0]; i++) {
        char *name = config_string(env, config, models[i][0]);
        if ((*env)->ExceptionCheck(env)) { free(name); free(dir); return NULL; }
        int ok = model_file_ok(dir, name, path, sizeof path);
        free(name);
        if (!ok) {
            snprintf(message, sizeof message, "%s not found or empty: %s", models[i][1], path);
            free(dir);
            throw_init_failed(env, message);
            return NULL;
        }
    }
    free(dir);
    engine *e = calloc(1, sizeof *e);
    if (!e) {
        throw_init_failed(env, "out of memory");
        return NULL;
    }
    e->max_chunk_seconds = config_float(env, config, "getMaxChunkSeconds");
    e->min_silence_seconds = config_float(env, config, "getVadMinSilenceSeconds");
    e->min_speech_seconds = config_float(env, config, "getVadMinSpeechSeconds");
    jmethodID init = (*env)->ExceptionCheck(env) ? NULL : (*env)->GetMethodID(env, cls, "<init>", "(J)V");
    jobject proxy = init ? (*env)->NewObject(env, cls, init, (jlong) (intptr_t) e) : NULL;
    if (!proxy) free(e);
    return proxy;
}

static unsigned le16(const unsigned char *p) { return p[0] | p[1] << 8; }
static uint32_t le32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24; }

JNIEXPORT jobject JNICALL
Java_tech_selbemex_transcriber_Transcriber_00024CppProxy_native_1transcribeWavFile(
        JNIEnv *env, jobject self, jlong handle, jstring wav_path, jobject listener, jint flags) {
    (void) self;
    (void) flags;
    double started = now_seconds();
    const engine *e = (const engine *) (intptr_t) handle;
    if (!wav_path) return failed(env, started, "no WAV path", NULL);
    const char *chars = (*env)->GetStringUTFChars(env, wav_path, NULL);
    if (!chars) return NULL;
    char path[4096];
    snprintf(path, sizeof path, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, wav_path, chars);

    FILE *in = fopen(path, "rb");
    if (!in) return failed(env, started, "cannot open WAV file: ", path);
    unsigned char head[40];
    unsigned format = 0, channels = 0, bits = 0;
    uint32_t rate = 0, data_len = 0;
    int have_fmt = 0, have_data = 0;
    if (fread(head, 1, 12, in) != 12 || memcmp(head, "RIFF", 4) || memcmp(head + 8, "WAVE", 4)) {
        fclose(in);
        return failed(env, started, "not a RIFF/WAVE file: ", path);
    }
    while (!have_data && fread(head, 1, 8, in) == 8) {
        uint32_t size = le32(head + 4);
        if (!memcmp(head, "fmt ", 4) && size >= 16) {
            if (fread(head, 1, 16, in) != 16) break;
            format = le16(head);
            channels = le16(head + 2);
            rate = le32(head + 4);
            bits = le16(head + 14);
            have_fmt = 1;
            if (fseek(in, (long) (size - 16 + (size & 1)), SEEK_CUR)) break;
        } else if (!memcmp(head, "data", 4)) {
            data_len = size;
            have_data = 1;
        } else if (fseek(in, (long) size + (size & 1), SEEK_CUR)) {
            break;
        }
    }
    if (!have_fmt || !have_data || format != 1 || bits != 16 || channels < 1 || channels > 2 || rate == 0) {
        fclose(in);
        return failed(env, started, "unsupported WAV (PCM16 mono or stereo expected): ", path);
    }
    /* A header that promises more data than the file holds (an interrupted recording) is read to the end. */
    long data_at = ftell(in);
    fseek(in, 0, SEEK_END);
    long available = ftell(in) - data_at;
    fseek(in, data_at, SEEK_SET);
    long long remaining = available > 0 ? available : 0;
    if (data_len < remaining) remaining = data_len;
    remaining -= remaining % (2 * channels);

    frames f;
    frames_init(&f, (int) rate);
    unsigned char *buf = malloc(IO_BYTES);
    int ok = buf != NULL;
    while (ok && remaining > 0) {
        size_t want = remaining < IO_BYTES ? (size_t) remaining : IO_BYTES;
        size_t got = fread(buf, 1, want, in);
        got -= got % (2 * channels);
        if (got == 0) break;
        for (size_t i = 0; ok && i < got; i += 2 * channels) {
            int sample = (int16_t) le16(buf + i);
            if (channels == 2) sample = (sample + (int16_t) le16(buf + i + 2)) / 2;
            ok = frames_push(&f, sample);
        }
        remaining -= got;
    }
    free(buf);
    fclose(in);
    jobject result = ok && frames_flush(&f) ? transcribe(env, e, &f, (int) rate, listener, started)
                                            : failed(env, started, "out of memory", NULL);
    free(f.energy);
    return result;
}

JNIEXPORT jobject JNICALL
Java_tech_selbemex_transcriber_Transcriber_00024CppProxy_native_1transcribePcm(
        JNIEnv *env, jobject self, jlong handle, jbyteArray pcm, jint sample_rate, jobject listener, jint flags) {
    (void) self;
    (void) flags;
    double started = now_seconds();
    const engine *e = (const engine *) (intptr_t) handle;
    if (!pcm) return failed(env, started, "no PCM buffer", NULL);
    if (sample_rate <= 0) return failed(env, started, "invalid sample rate", NULL);
    jsize length = (*env)->GetArrayLength(env, pcm);
    length -= length % 2;
    frames f;
    frames_init(&f, sample_rate);
    unsigned char *buf = malloc(IO_BYTES);
    int ok = buf != NULL;
    for (jsize at = 0; ok && at < length; at += IO_BYTES) {
        jsize n = length - at < IO_BYTES ? length - at : IO_BYTES;
        (*env)->GetByteArrayRegion(env, pcm, at, n, (jbyte *) buf);
        for (jsize i = 0; ok && i < n; i += 2) ok = frames_push(&f, (int16_t) le16(buf + i));
    }
    free(buf);
    jobject result = ok && frames_flush(&f) ? transcribe(env, e, &f, sample_rate, listener, started)
                                            : failed(env, started, "out of memory", NULL);
    free(f.energy);
    return result;
}

JNIEXPORT void JNICALL
Java_tech_selbemex_transcriber_Transcriber_00024CppProxy_native_1releaseModels(JNIEnv *env, jobject self, jlong handle) {
    (void) env;
    (void) self;
    (void) handle; /* no model is held */
}

JNIEXPORT jstring JNICALL
Java_tech_selbemex_transcriber_Transcriber_00024CppProxy_version(JNIEnv *env, jclass cls) {
    (void) cls;
    return (*env)->NewStringUTF(env, VERSION);
}

JNIEXPORT void JNICALL
Java_tech_selbemex_transcriber_Transcriber_00024CppProxy_00024CleanupTask_nativeDestroy(
        JNIEnv *env, jobject self, jlong handle) {
    (void) env;
    (void) self;
    free((engine *) (intptr_t) handle);
}
