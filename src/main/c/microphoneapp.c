/*
 * Live-microphone engine behind MainActivity's natives: OpenSL ES recorder -> effect (echo,
 * tremolo or phaser) -> volume -> player, buffer by buffer, and a record thread that writes the
 * effect's output to a 16-bit PCM WAV file. Replies go to MainActivity.onMessageReceived on the
 * thread that sent the command.
 */
#include <jni.h>
#include <SLES/OpenSLES.h>
#include <SLES/OpenSLES_Android.h>

#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define RECORD_BUFFERS 2
#define PLAY_BUFFERS 4
#define MAX_DELAY_MS 1000
#define RECORD_RING_SECONDS 4
#define TWO_PI 6.28318530718

enum { EFFECT_ECHO, EFFECT_TREMOLO, EFFECT_PHASER };

/* Settings as last sent; they outlive engine rebuilds. Defaults match MainActivity's. */
static struct {
    float volumeDb;
    int effect;
    /* echo: delays in ms, the rest in percent */
    float mainDelay, mainFeedback, subDelay, subFeedback, subDecay, dryMix, wetMix;
    /* tremolo: mixes in percent, frequency in 1/100 Hz, depth in dB, waveform 0 sine 1 triangle */
    float tremoloWet, tremoloDry, tremoloFrequency, tremoloDepth;
    int tremoloWaveform;
    /* phaser: dry mix percent, sweep gain dB, centre Hz, depth octaves, resonance, sweep Hz */
    float phaserDry, phaserSweepGain, phaserCenter, phaserDepth, phaserResonance, phaserSweepFrequency;
} params = {-3, EFFECT_ECHO, 0, 40, 100, 40, 40, 40, 40, 40, 40, 500, -12, 0, 40, 10, 10000, 5, 7, 10};

/*
 * The SL objects and the buffers and effect state the callbacks use. life serializes the
 * create / delete / start / stop calls; lock guards what the callbacks touch.
 */
static struct {
    pthread_mutex_t life;
    pthread_mutex_t lock;
    int rate;
    int frames;

    SLObjectItf engineObject;
    SLEngineItf engine;
    SLObjectItf mixObject;
    SLObjectItf playerObject;
    SLPlayItf play;
    SLAndroidSimpleBufferQueueItf playQueue;
    SLObjectItf recorderObject;
    SLRecordItf record;
    SLAndroidSimpleBufferQueueItf recordQueue;

    int16_t *recordBufs[RECORD_BUFFERS];
    int recordNext;
    int16_t *playBufs[PLAY_BUFFERS];
    int playNext;
    int playQueued;
    float *work;
    int16_t *effectOut;
    int running;
    long long position;

    /* echo lines (circular), tremolo and phaser state */
    float *subLine;
    float *mainLine;
    int lineLength;
    int linePos;
    double tremoloPhase;
    double phaserPhase;
    float apX1, apX2, apY1, apY2;
} eng = {PTHREAD_MUTEX_INITIALIZER, PTHREAD_MUTEX_INITIALIZER};

/*
 * The WAV recording. The recorder callback pushes frames into ring; the record thread writes
 * them out. started: a thread was made and not yet joined; exited: it has ended.
 */
static struct {
    pthread_mutex_t lock;
    pthread_cond_t cond;
    char *path;
    FILE *file;
    int rate;
    long dataBytes;
    int16_t *ring;
    long ringSize, ringRead, ringCount;
    int started, exited, joining, paused, saving, discarding;
    long saveTotal;
    pthread_t thread;
} rec = {PTHREAD_MUTEX_INITIALIZER, PTHREAD_COND_INITIALIZER};

static int16_t clip16(float v) {
    v *= 32768.0f;
    if (v > 32767.0f) {
        return 32767;
    }
    if (v < -32768.0f) {
        return -32768;
    }
    return (int16_t) lrintf(v);
}

static void put_le(unsigned char *p, unsigned v, int bytes) {
    for (int i = 0; i < bytes; i++) {
        p[i] = (unsigned char) (v >> (8 * i));
    }
}

static void write_wav_header(FILE *f, int rate, long dataBytes) {
    unsigned char h[44];
    memcpy(h, "RIFF", 4);
    put_le(h + 4, 36 + dataBytes, 4);
    memcpy(h + 8, "WAVEfmt ", 8);
    put_le(h + 16, 16, 4);
    put_le(h + 20, 1, 2);
    put_le(h + 22, 1, 2);
    put_le(h + 24, rate, 4);
    put_le(h + 28, rate * 2, 4);
    put_le(h + 32, 2, 2);
    put_le(h + 34, 16, 2);
    memcpy(h + 36, "data", 4);
    put_le(h + 40, dataBytes, 4);
    fseek(f, 0, SEEK_SET);
    fwrite(h, 1, 44, f);
}

/* Echo: the second echo E[n] = sub feedback * x[n - sub delay] + sub decay * E[n - sub delay]
 * is added to the input; the main echo repeats that every main delay with main feedback; the
 * output mixes dry input and that wet signal. A delay of 0 is no delay and no repeats. */
static void echo(float *x, int n) {
    int length = eng.lineLength;
    int sub = (int) (params.subDelay * eng.rate / 1000);
    int delay = (int) (params.mainDelay * eng.rate / 1000);
    float subFeedback = params.subFeedback / 100, decay = params.subDecay / 100;
    float mainFeedback = params.mainFeedback / 100;
    float dry = params.dryMix / 100, wet = params.wetMix / 100;

    sub = sub < 0 ? 0 : (sub >= length ? length - 1 : sub);
    delay = delay < 0 ? 0 : (delay >= length ? length - 1 : delay);
    for (int i = 0; i < n; i++) {
        float in = x[i];
        int pos = eng.linePos;
        float e = sub > 0 ? eng.subLine[(pos - sub + length) % length] : subFeedback * in;
        eng.subLine[pos] = sub > 0 ? subFeedback * in + decay * e : 0;
        float v = in + e;
        float m = delay > 0 ? eng.mainLine[(pos - delay + length) % length] : v;
        eng.mainLine[pos] = delay > 0 ? v + mainFeedback * m : v;
        eng.linePos = (pos + 1) % length;
        x[i] = dry * in + wet * m;
    }
}

/* Tremolo: the wet path's gain swings between 0 dB and the depth, sine or triangle, at the set
 * frequency; the output mixes dry input and that wet signal. */
static void tremolo(float *x, int n) {
    double step = params.tremoloFrequency / 100.0 / eng.rate;
    float dry = params.tremoloDry / 100, wet = params.tremoloWet / 100;

    for (int i = 0; i < n; i++) {
        double phase = eng.tremoloPhase;
        float shape = params.tremoloWaveform == 0 ? (float) (0.5 - 0.5 * cos(TWO_PI * phase))
                : (float) (phase < 0.5 ? 2 * phase : 2 - 2 * phase);
        float gain = powf(10.0f, params.tremoloDepth * shape / 20);
        x[i] = dry * x[i] + wet * gain * x[i];
        eng.tremoloPhase = fmod(phase + step, 1.0);
    }
}

/* Phaser: input plus an all-pass copy of it cancels at the all-pass centre, a notch that sweeps
 * depth octaves around the centre frequency at the sweep frequency; resonance narrows it. The
 * notched path, raised by the sweep gain, is mixed with the dry input and the sum normalized,
 * so the gain sets how deep the notch cuts. */
static void phaser(float *x, int n) {
    double step = params.phaserSweepFrequency / eng.rate;
    float dry = params.phaserDry / 100, gain = powf(10.0f, params.phaserSweepGain / 20);
    float q = 0.5f + (params.phaserResonance > 0 ? params.phaserResonance : 0) / 4;
    float top = 0.45f * eng.rate;

    dry = dry < 0 ? 0 : (dry > 1 ? 1 : dry);
    for (int i = 0; i < n; i++) {
        float lfo = (float) sin(TWO_PI * eng.phaserPhase);
        float fc = params.phaserCenter * powf(2.0f, params.phaserDepth * lfo / 2);
        fc = fc < 20 ? 20 : (fc > top ? top : fc);
        float w = (float) (TWO_PI * fc / eng.rate);
        float alpha = sinf(w) / (2 * q);
        float a0 = 1 + alpha, a1 = -2 * cosf(w) / a0, a2 = (1 - alpha) / a0;
        /* all-pass: numerator is the denominator reversed */
        float in = x[i];
        float ap = a2 * in + a1 * eng.apX1 + eng.apX2 - a1 * eng.apY1 - a2 * eng.apY2;
        eng.apX2 = eng.apX1;
        eng.apX1 = in;
        eng.apY2 = eng.apY1;
        eng.apY1 = ap;
        float notched = 0.5f * (in + ap);
        x[i] = (dry * in + (1 - dry) * gain * notched) / (dry + (1 - dry) * gain);
        eng.phaserPhase = fmod(eng.phaserPhase + step, 1.0);
    }
}

/* Hands effect output to the record thread unless paused or finishing; drops what does not fit. */
static void record_push(const int16_t *frames, int n) {
    pthread_mutex_lock(&rec.lock);
    if (rec.started && !rec.exited && !rec.paused && !rec.saving && !rec.discarding) {
        for (int i = 0; i < n && rec.ringCount < rec.ringSize; i++) {
            rec.ring[(rec.ringRead + rec.ringCount) % rec.ringSize] = frames[i];
            rec.ringCount++;
        }
        pthread_cond_broadcast(&rec.cond);
    }
    pthread_mutex_unlock(&rec.lock);
}

/* One microphone buffer is full: effect, recording, volume, then on to the player. */
static void recorder_callback(SLAndroidSimpleBufferQueueItf queue, void *context) {
    pthread_mutex_lock(&eng.lock);
    if (eng.running) {
        int n = eng.frames;
        int16_t *in = eng.recordBufs[eng.recordNext];
        eng.recordNext = (eng.recordNext + 1) % RECORD_BUFFERS;
        eng.position += n;

        for (int i = 0; i < n; i++) {
            eng.work[i] = in[i] / 32768.0f;
        }
        if (params.effect == EFFECT_ECHO) {
            echo(eng.work, n);
        } else if (params.effect == EFFECT_TREMOLO) {
            tremolo(eng.work, n);
        } else if (params.effect == EFFECT_PHASER) {
            phaser(eng.work, n);
        }
        for (int i = 0; i < n; i++) {
            eng.effectOut[i] = clip16(eng.work[i]);
        }
        record_push(eng.effectOut, n);

        /* A full player queue drops this buffer rather than blocking the microphone. */
        if (eng.playQueued < PLAY_BUFFERS) {
            int16_t *out = eng.playBufs[eng.playNext];
            float gain = powf(10.0f, params.volumeDb / 20);
            for (int i = 0; i < n; i++) {
                out[i] = clip16(eng.work[i] * gain);
            }
            if ((*eng.playQueue)->Enqueue(eng.playQueue, out, n * sizeof(int16_t)) == SL_RESULT_SUCCESS) {
                eng.playNext = (eng.playNext + 1) % PLAY_BUFFERS;
                eng.playQueued++;
            }
        }
        (*queue)->Enqueue(queue, in, n * sizeof(int16_t));
    }
    pthread_mutex_unlock(&eng.lock);
}

static void player_callback(SLAndroidSimpleBufferQueueItf queue, void *context) {
    pthread_mutex_lock(&eng.lock);
    if (eng.playQueued > 0) {
        eng.playQueued--;
    }
    pthread_mutex_unlock(&eng.lock);
}

static void *record_thread(void *arg) {
    int16_t chunk[4096];

    pthread_mutex_lock(&rec.lock);
    for (;;) {
        while (rec.ringCount == 0 && !rec.saving && !rec.discarding) {
            pthread_cond_wait(&rec.cond, &rec.lock);
        }
        if (rec.discarding || rec.ringCount == 0) {
            break;
        }
        long n = rec.ringCount < 4096 ? rec.ringCount : 4096;
        for (long i = 0; i < n; i++) {
            chunk[i] = rec.ring[(rec.ringRead + i) % rec.ringSize];
        }
        rec.ringRead = (rec.ringRead + n) % rec.ringSize;
        rec.ringCount -= n;
        pthread_mutex_unlock(&rec.lock);
        /* WAV data is little endian */
        unsigned char bytes[2 * 4096];
        for (long i = 0; i < n; i++) {
            put_le(bytes + 2 * i, (uint16_t) chunk[i], 2);
        }
        size_t written = fwrite(bytes, 2, n, rec.file);
        pthread_mutex_lock(&rec.lock);
        rec.dataBytes += 2 * (long) written;
    }
    if (!rec.discarding) {
        write_wav_header(rec.file, rec.rate, rec.dataBytes);
    }
    fclose(rec.file);
    rec.file = NULL;
    if (rec.discarding) {
        unlink(rec.path);
    }
    rec.exited = 1;
    pthread_cond_broadcast(&rec.cond);
    pthread_mutex_unlock(&rec.lock);
    return NULL;
}

/* Ends a recording: saves it (or deletes it on discard) and joins its thread. rec.cond is
 * shared by the record thread and callers waiting for another caller's join. */
static void record_finish(int discard) {
    pthread_mutex_lock(&rec.lock);
    while (rec.joining) {
        pthread_cond_wait(&rec.cond, &rec.lock);
    }
    if (!rec.started) {
        pthread_mutex_unlock(&rec.lock);
        if (discard && rec.path != NULL) {
            unlink(rec.path);
        }
        return;
    }
    if (discard) {
        rec.discarding = 1;
    } else if (!rec.saving) {
        rec.saving = 1;
        rec.saveTotal = rec.ringCount;
    }
    rec.joining = 1;
    pthread_cond_broadcast(&rec.cond);
    pthread_mutex_unlock(&rec.lock);

    pthread_join(rec.thread, NULL);

    pthread_mutex_lock(&rec.lock);
    rec.started = 0;
    rec.joining = 0;
    free(rec.ring);
    rec.ring = NULL;
    pthread_cond_broadcast(&rec.cond);
    pthread_mutex_unlock(&rec.lock);
    if (discard) {
        unlink(rec.path);
    }
}

static void record_start(void) {
    record_finish(0);

    pthread_mutex_lock(&rec.lock);
    rec.file = rec.path ? fopen(rec.path, "wb") : NULL;
    if (rec.file != NULL) {
        rec.rate = eng.rate > 0 ? eng.rate : 48000;
        write_wav_header(rec.file, rec.rate, 0);
        rec.dataBytes = 0;
        rec.ringSize = (long) rec.rate * RECORD_RING_SECONDS;
        rec.ring = malloc(rec.ringSize * sizeof(int16_t));
        rec.ringRead = 0;
        rec.ringCount = 0;
        rec.exited = 0;
        rec.paused = 0;
        rec.saving = 0;
        rec.discarding = 0;
        if (rec.ring != NULL && pthread_create(&rec.thread, NULL, record_thread, NULL) == 0) {
            rec.started = 1;
        } else {
            free(rec.ring);
            rec.ring = NULL;
            fclose(rec.file);
            rec.file = NULL;
            unlink(rec.path);
        }
    }
    pthread_mutex_unlock(&rec.lock);
}

static void stop_locked(void) {
    if (eng.recorderObject != NULL) {
        (*eng.record)->SetRecordState(eng.record, SL_RECORDSTATE_STOPPED);
    }
    if (eng.playerObject != NULL) {
        (*eng.play)->SetPlayState(eng.play, SL_PLAYSTATE_STOPPED);
    }
    pthread_mutex_lock(&eng.lock);
    eng.running = 0;
    pthread_mutex_unlock(&eng.lock);
    if (eng.recorderObject != NULL) {
        (*eng.recordQueue)->Clear(eng.recordQueue);
    }
    if (eng.playerObject != NULL) {
        (*eng.playQueue)->Clear(eng.playQueue);
    }
}

static void delete_player_locked(void) {
    stop_locked();
    if (eng.playerObject != NULL) {
        (*eng.playerObject)->Destroy(eng.playerObject);
        eng.playerObject = NULL;
        eng.play = NULL;
        eng.playQueue = NULL;
    }
}

static void delete_recorder_locked(void) {
    stop_locked();
    if (eng.recorderObject != NULL) {
        (*eng.recorderObject)->Destroy(eng.recorderObject);
        eng.recorderObject = NULL;
        eng.record = NULL;
        eng.recordQueue = NULL;
    }
}

static void delete_engine_locked(void) {
    delete_recorder_locked();
    delete_player_locked();
    if (eng.mixObject != NULL) {
        (*eng.mixObject)->Destroy(eng.mixObject);
        eng.mixObject = NULL;
    }
    if (eng.engineObject != NULL) {
        (*eng.engineObject)->Destroy(eng.engineObject);
        eng.engineObject = NULL;
        eng.engine = NULL;
    }

    pthread_mutex_lock(&eng.lock);
    for (int i = 0; i < RECORD_BUFFERS; i++) {
        free(eng.recordBufs[i]);
        eng.recordBufs[i] = NULL;
    }
    for (int i = 0; i < PLAY_BUFFERS; i++) {
        free(eng.playBufs[i]);
        eng.playBufs[i] = NULL;
    }
    free(eng.work);
    free(eng.effectOut);
    free(eng.subLine);
    free(eng.mainLine);
    eng.work = NULL;
    eng.effectOut = NULL;
    eng.subLine = NULL;
    eng.mainLine = NULL;
    eng.rate = 0;
    eng.frames = 0;
    pthread_mutex_unlock(&eng.lock);
}

static int create_engine_locked(int rate, int frames) {
    int ok = 1;

    if (rate <= 0 || frames <= 0) {
        return 0;
    }
    if (slCreateEngine(&eng.engineObject, 0, NULL, 0, NULL, NULL) != SL_RESULT_SUCCESS) {
        eng.engineObject = NULL;
        return 0;
    }
    if ((*eng.engineObject)->Realize(eng.engineObject, SL_BOOLEAN_FALSE) != SL_RESULT_SUCCESS
            || (*eng.engineObject)->GetInterface(eng.engineObject, SL_IID_ENGINE, &eng.engine) != SL_RESULT_SUCCESS
            || (*eng.engine)->CreateOutputMix(eng.engine, &eng.mixObject, 0, NULL, NULL) != SL_RESULT_SUCCESS) {
        return 0;
    }
    if ((*eng.mixObject)->Realize(eng.mixObject, SL_BOOLEAN_FALSE) != SL_RESULT_SUCCESS) {
        return 0;
    }

    pthread_mutex_lock(&eng.lock);
    eng.rate = rate;
    eng.frames = frames;
    for (int i = 0; i < RECORD_BUFFERS; i++) {
        ok = ok && (eng.recordBufs[i] = calloc(frames, sizeof(int16_t))) != NULL;
    }
    for (int i = 0; i < PLAY_BUFFERS; i++) {
        ok = ok && (eng.playBufs[i] = calloc(frames, sizeof(int16_t))) != NULL;
    }
    eng.work = calloc(frames, sizeof(float));
    eng.effectOut = calloc(frames, sizeof(int16_t));
    eng.lineLength = (int) ((long) MAX_DELAY_MS * rate / 1000) + 1;
    eng.subLine = calloc(eng.lineLength, sizeof(float));
    eng.mainLine = calloc(eng.lineLength, sizeof(float));
    ok = ok && eng.work && eng.effectOut && eng.subLine && eng.mainLine;
    pthread_mutex_unlock(&eng.lock);
    return ok;
}

JNIEXPORT void JNICALL Java_pelvoria_app_promicrophone_MainActivity_createSLEngine(JNIEnv *env, jclass clazz,
        jint rate, jint framesPerBuf) {
    pthread_mutex_lock(&eng.life);
    delete_engine_locked();
    if (!create_engine_locked(rate, framesPerBuf)) {
        delete_engine_locked();
    }
    pthread_mutex_unlock(&eng.life);
}

JNIEXPORT void JNICALL Java_pelvoria_app_promicrophone_MainActivity_deleteSLEngine(JNIEnv *env, jclass clazz) {
    pthread_mutex_lock(&eng.life);
    /* An open recording is saved, so no record thread outlives the engine. */
    record_finish(0);
    delete_engine_locked();
    pthread_mutex_unlock(&eng.life);
}

JNIEXPORT jboolean JNICALL Java_pelvoria_app_promicrophone_MainActivity_createSLBufferQueueAudioPlayer(JNIEnv *env,
        jclass clazz, jint sdkVersion) {
    SLDataLocator_AndroidSimpleBufferQueue queue = {SL_DATALOCATOR_ANDROIDSIMPLEBUFFERQUEUE, PLAY_BUFFERS};
    SLDataFormat_PCM format = {SL_DATAFORMAT_PCM, 1, 0, SL_PCMSAMPLEFORMAT_FIXED_16, SL_PCMSAMPLEFORMAT_FIXED_16,
            SL_SPEAKER_FRONT_CENTER, SL_BYTEORDER_LITTLEENDIAN};
    SLDataSource source = {&queue, &format};
    SLDataLocator_OutputMix mix = {SL_DATALOCATOR_OUTPUTMIX, NULL};
    SLDataSink sink = {&mix, NULL};
    const SLInterfaceID ids[] = {SL_IID_ANDROIDSIMPLEBUFFERQUEUE};
    const SLboolean required[] = {SL_BOOLEAN_TRUE};
    int ok = 0;

    pthread_mutex_lock(&eng.life);
    delete_player_locked();
    if (eng.engine != NULL) {
        format.samplesPerSec = (SLuint32) eng.rate * 1000;
        mix.outputMix = eng.mixObject;
        ok = (*eng.engine)->CreateAudioPlayer(eng.engine, &eng.playerObject, &source, &sink, 1, ids, required)
                == SL_RESULT_SUCCESS;
        if (!ok) {
            eng.playerObject = NULL;
        }
        ok = ok && (*eng.playerObject)->Realize(eng.playerObject, SL_BOOLEAN_FALSE) == SL_RESULT_SUCCESS
                && (*eng.playerObject)->GetInterface(eng.playerObject, SL_IID_PLAY, &eng.play) == SL_RESULT_SUCCESS
                && (*eng.playerObject)->GetInterface(eng.playerObject, SL_IID_ANDROIDSIMPLEBUFFERQUEUE,
                        &eng.playQueue) == SL_RESULT_SUCCESS
                && (*eng.playQueue)->RegisterCallback(eng.playQueue, player_callback, NULL) == SL_RESULT_SUCCESS;
        if (!ok && eng.playerObject != NULL) {
            (*eng.playerObject)->Destroy(eng.playerObject);
            eng.playerObject = NULL;
        }
    }
    pthread_mutex_unlock(&eng.life);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_pelvoria_app_promicrophone_MainActivity_deleteSLBufferQueueAudioPlayer(JNIEnv *env,
        jclass clazz) {
    pthread_mutex_lock(&eng.life);
    delete_player_locked();
    pthread_mutex_unlock(&eng.life);
}

JNIEXPORT jboolean JNICALL Java_pelvoria_app_promicrophone_MainActivity_createAudioRecorder(JNIEnv *env,
        jclass clazz, jint sdkVersion) {
    SLDataLocator_IODevice device = {SL_DATALOCATOR_IODEVICE, SL_IODEVICE_AUDIOINPUT,
            SL_DEFAULTDEVICEID_AUDIOINPUT, NULL};
    SLDataSource source = {&device, NULL};
    SLDataLocator_AndroidSimpleBufferQueue queue = {SL_DATALOCATOR_ANDROIDSIMPLEBUFFERQUEUE, RECORD_BUFFERS};
    SLDataFormat_PCM format = {SL_DATAFORMAT_PCM, 1, 0, SL_PCMSAMPLEFORMAT_FIXED_16, SL_PCMSAMPLEFORMAT_FIXED_16,
            SL_SPEAKER_FRONT_CENTER, SL_BYTEORDER_LITTLEENDIAN};
    SLDataSink sink = {&queue, &format};
    const SLInterfaceID ids[] = {SL_IID_ANDROIDSIMPLEBUFFERQUEUE};
    const SLboolean required[] = {SL_BOOLEAN_TRUE};
    int ok = 0;

    pthread_mutex_lock(&eng.life);
    delete_recorder_locked();
    if (eng.engine != NULL) {
        format.samplesPerSec = (SLuint32) eng.rate * 1000;
        ok = (*eng.engine)->CreateAudioRecorder(eng.engine, &eng.recorderObject, &source, &sink, 1, ids, required)
                == SL_RESULT_SUCCESS;
        if (!ok) {
            eng.recorderObject = NULL;
        }
        ok = ok && (*eng.recorderObject)->Realize(eng.recorderObject, SL_BOOLEAN_FALSE) == SL_RESULT_SUCCESS
                && (*eng.recorderObject)->GetInterface(eng.recorderObject, SL_IID_RECORD, &eng.record)
                        == SL_RESULT_SUCCESS
                && (*eng.recorderObject)->GetInterface(eng.recorderObject, SL_IID_ANDROIDSIMPLEBUFFERQUEUE,
                        &eng.recordQueue) == SL_RESULT_SUCCESS
                && (*eng.recordQueue)->RegisterCallback(eng.recordQueue, recorder_callback, NULL) == SL_RESULT_SUCCESS;
        if (!ok && eng.recorderObject != NULL) {
            (*eng.recorderObject)->Destroy(eng.recorderObject);
            eng.recorderObject = NULL;
        }
    }
    pthread_mutex_unlock(&eng.life);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_pelvoria_app_promicrophone_MainActivity_deleteAudioRecorder(JNIEnv *env, jclass clazz) {
    pthread_mutex_lock(&eng.life);
    delete_recorder_locked();
    pthread_mutex_unlock(&eng.life);
}

JNIEXPORT void JNICALL Java_pelvoria_app_promicrophone_MainActivity_startPlay(JNIEnv *env, jclass clazz) {
    pthread_mutex_lock(&eng.life);
    if (eng.playerObject != NULL && eng.recorderObject != NULL) {
        stop_locked();

        pthread_mutex_lock(&eng.lock);
        eng.running = 1;
        eng.position = 0;
        eng.recordNext = 0;
        eng.playNext = 0;
        eng.playQueued = 0;
        memset(eng.subLine, 0, eng.lineLength * sizeof(float));
        memset(eng.mainLine, 0, eng.lineLength * sizeof(float));
        eng.linePos = 0;
        eng.tremoloPhase = 0;
        eng.phaserPhase = 0;
        eng.apX1 = eng.apX2 = eng.apY1 = eng.apY2 = 0;
        pthread_mutex_unlock(&eng.lock);

        (*eng.play)->SetPlayState(eng.play, SL_PLAYSTATE_PLAYING);
        for (int i = 0; i < RECORD_BUFFERS; i++) {
            (*eng.recordQueue)->Enqueue(eng.recordQueue, eng.recordBufs[i], eng.frames * sizeof(int16_t));
        }
        (*eng.record)->SetRecordState(eng.record, SL_RECORDSTATE_RECORDING);
    }
    pthread_mutex_unlock(&eng.life);
}

JNIEXPORT void JNICALL Java_pelvoria_app_promicrophone_MainActivity_stopPlay(JNIEnv *env, jclass clazz) {
    pthread_mutex_lock(&eng.life);
    stop_locked();
    pthread_mutex_unlock(&eng.life);
}

static void reply(JNIEnv *env, jobject thiz, const char *text) {
    jclass clazz = (*env)->GetObjectClass(env, thiz);
    jmethodID method = (*env)->GetMethodID(env, clazz, "onMessageReceived", "(Ljava/lang/String;)V");
    if (method != NULL) {
        jstring message = (*env)->NewStringUTF(env, text);
        (*env)->CallVoidMethod(env, thiz, method, message);
        (*env)->DeleteLocalRef(env, message);
    }
    (*env)->DeleteLocalRef(env, clazz);
}

/* Stores one effect or volume setting; the callbacks read them under eng.lock. */
static int set_param(const char *name, float v) {
    static const struct {
        const char *name;
        float *value;
    } floats[] = {
        {"volume", &params.volumeDb},
        {"finaldelay", &params.mainDelay}, {"finalfeedback", &params.mainFeedback},
        {"subdelay", &params.subDelay}, {"subfeedback", &params.subFeedback}, {"subdecay", &params.subDecay},
        {"drymix", &params.dryMix}, {"wetmix", &params.wetMix},
        {"tremolo_wet_mix", &params.tremoloWet}, {"tremolo_dry_mix", &params.tremoloDry},
        {"tremolo_frequency", &params.tremoloFrequency}, {"tremolo_depth", &params.tremoloDepth},
        {"phaser_drymix", &params.phaserDry}, {"phaser_sweep_gain", &params.phaserSweepGain},
        {"phaser_center_frequency", &params.phaserCenter}, {"phaser_depth", &params.phaserDepth},
        {"phaser_resonance", &params.phaserResonance}, {"phaser_sweep_frequency", &params.phaserSweepFrequency},
    };
    int found = 1;

    pthread_mutex_lock(&eng.lock);
    if (!strcmp(name, "seteffecttype")) {
        params.effect = (int) v;
    } else if (!strcmp(name, "tremolo_waveform")) {
        params.tremoloWaveform = (int) v;
    } else {
        found = 0;
        for (size_t i = 0; i < sizeof(floats) / sizeof(floats[0]); i++) {
            if (!strcmp(name, floats[i].name)) {
                *floats[i].value = v;
                found = 1;
            }
        }
    }
    if (params.volumeDb < -27) {
        params.volumeDb = -27;
    } else if (params.volumeDb > 3) {
        params.volumeDb = 3;
    }
    pthread_mutex_unlock(&eng.lock);
    return found;
}

/* Reads decimal text such as "-12" or "0.5" with a '.' whatever the C locale. */
static float parse_number(const char *s) {
    int negative = *s == '-';
    double v = 0, scale = 1;

    s += (*s == '-' || *s == '+');
    for (; *s >= '0' && *s <= '9'; s++) {
        v = v * 10 + (*s - '0');
    }
    if (*s == '.') {
        for (s++; *s >= '0' && *s <= '9'; s++) {
            scale /= 10;
            v += (*s - '0') * scale;
        }
    }
    return (float) (negative ? -v : v);
}

/* Commands look like "/name:value"; see MainActivity for who sends which. */
JNIEXPORT void JNICALL Java_pelvoria_app_promicrophone_MainActivity_sendCommand(JNIEnv *env, jobject thiz,
        jstring jcommand) {
    const char *command;
    const char *colon;
    char name[64];
    char answer[64] = "";

    if (jcommand == NULL || (command = (*env)->GetStringUTFChars(env, jcommand, NULL)) == NULL) {
        return;
    }
    colon = strchr(command, ':');
    if (command[0] != '/' || colon == NULL || colon - command - 1 >= (long) sizeof(name)) {
        (*env)->ReleaseStringUTFChars(env, jcommand, command);
        return;
    }
    memcpy(name, command + 1, colon - command - 1);
    name[colon - command - 1] = '\0';
    const char *value = colon + 1;

    if (!strcmp(name, "set_path_record")) {
        pthread_mutex_lock(&rec.lock);
        /* A running recording keeps the file it opened. */
        if (!rec.started || rec.exited) {
            free(rec.path);
            rec.path = strdup(value);
        }
        pthread_mutex_unlock(&rec.lock);
    } else if (!strcmp(name, "start_record")) {
        record_start();
    } else if (!strcmp(name, "pause_record") || !strcmp(name, "resume_record")) {
        pthread_mutex_lock(&rec.lock);
        rec.paused = name[0] == 'p';
        pthread_mutex_unlock(&rec.lock);
    } else if (!strcmp(name, "save_record")) {
        /* The record thread writes what is left and the header, then ends. */
        pthread_mutex_lock(&rec.lock);
        if (rec.started && !rec.saving && !rec.discarding) {
            rec.saving = 1;
            rec.saveTotal = rec.ringCount;
            pthread_cond_broadcast(&rec.cond);
        }
        pthread_mutex_unlock(&rec.lock);
    } else if (!strcmp(name, "discard_record")) {
        record_finish(1);
    } else if (!strcmp(name, "querry_recording_position")) {
        pthread_mutex_lock(&eng.lock);
        snprintf(answer, sizeof(answer), "recpos:%lld", eng.position);
        pthread_mutex_unlock(&eng.lock);
    } else if (!strcmp(name, "querry_native_file_saving_status")) {
        pthread_mutex_lock(&rec.lock);
        if (!rec.started || rec.exited) {
            strcpy(answer, "SAVING_DONE");
        } else if (rec.saving) {
            /* fraction written, 0 to 1, with a '.' whatever the C locale */
            long total = rec.saveTotal > 0 ? rec.saveTotal : 1;
            long permille = 1000 - 1000 * (rec.ringCount < total ? rec.ringCount : total) / total;
            snprintf(answer, sizeof(answer), "saveprogress:%ld.%03ld", permille / 1000, permille % 1000);
        }
        pthread_mutex_unlock(&rec.lock);
    } else if (!strcmp(name, "querry_native_thread_file_saving_status")) {
        pthread_mutex_lock(&rec.lock);
        int ended = !rec.started || rec.exited;
        pthread_mutex_unlock(&rec.lock);
        if (ended) {
            /* The thread has ended already: joining it only frees it. */
            record_finish(0);
            strcpy(answer, "NATIVE_RECORD_THREAD_EXIT");
        }
    } else if (!strcmp(name, "is_slengine_setup_finished")) {
        pthread_mutex_lock(&eng.life);
        if (eng.engine != NULL) {
            strcpy(answer, "SL_SETUP_FINISHED");
        }
        pthread_mutex_unlock(&eng.life);
    } else {
        set_param(name, parse_number(value));
    }
    (*env)->ReleaseStringUTFChars(env, jcommand, command);

    if (answer[0] != '\0') {
        reply(env, thiz, answer);
    }
}
