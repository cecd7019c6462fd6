/*
 * Stand-in for the OpenSL ES implementation and the audio device behind it (microphone and
 * headphones). One thread per engine object drives the recorder's and the player's buffer queues
 * at the real pace of their sample rate and buffer size.
 * Settings, read at each slCreateEngine: the Java system property if set, else the environment
 * variable:
 *   microphone.input.wav / MICROPHONE_INPUT_WAV: 16-bit PCM WAV the microphone hears, looped
 *     (channels mixed to what the recorder asks for; silence when unset or unreadable).
 *   microphone.output.wav / MICROPHONE_OUTPUT_WAV: WAV file the headphones write, rewritten for
 *     each player (dropped when unset).
 *   microphone.stall.below.frames / MICROPHONE_STALL_BELOW_FRAMES: the microphone delivers no
 *     frames while the recorder's buffers hold fewer frames than this.
 *   microphone.busy / MICROPHONE_BUSY: when set, another app holds the microphone and no
 *     recorder can be created.
 */
#include <SLES/OpenSLES.h>
#include <SLES/OpenSLES_Android.h>

#include <jni.h>
#include <pthread.h>
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

static const struct SLInterfaceID_ iidEngine = {0x8d97c260, 0xddd4, 0x11db, 0x958f, {0, 1, 2, 3, 4, 1}};
static const struct SLInterfaceID_ iidPlay = {0xef8c1320, 0xddd4, 0x11db, 0x958f, {0, 1, 2, 3, 4, 2}};
static const struct SLInterfaceID_ iidRecord = {0xc5657aa0, 0xdddb, 0x11db, 0x958f, {0, 1, 2, 3, 4, 3}};
static const struct SLInterfaceID_ iidBufferQueue = {0x198e4940, 0xc5d7, 0x11df, 0xa2a6, {0, 1, 2, 3, 4, 4}};

const SLInterfaceID SL_IID_ENGINE = &iidEngine;
const SLInterfaceID SL_IID_PLAY = &iidPlay;
const SLInterfaceID SL_IID_RECORD = &iidRecord;
const SLInterfaceID SL_IID_ANDROIDSIMPLEBUFFERQUEUE = &iidBufferQueue;

enum { KIND_ENGINE, KIND_MIX, KIND_PLAYER, KIND_RECORDER };

#define MAX_QUEUE 16

typedef struct Device Device;

typedef struct {
    /* Each interface handle points at one of these fields. */
    const struct SLObjectItf_ *objectItf;
    const struct SLEngineItf_ *engineItf;
    const struct SLPlayItf_ *playItf;
    const struct SLRecordItf_ *recordItf;
    const struct SLAndroidSimpleBufferQueueItf_ *queueItf;

    int kind;
    int realized;
    Device *device;

    /* Player and recorder: PCM format and buffer queue. */
    int channels;
    int rate;
    SLuint32 state;
    void *bufs[MAX_QUEUE];
    SLuint32 sizes[MAX_QUEUE];
    int head, count, capacity;
    slAndroidSimpleBufferQueueCallback callback;
    void *context;
    int inCallback;
    double clock; /* time up to which the queue's audio has moved, monotonic seconds */
} Object;

struct Device {
    pthread_mutex_t lock;
    pthread_cond_t wake; /* device thread waits here */
    pthread_cond_t idle; /* callers wait here for a callback to end */
    pthread_t thread;
    int stop;
    Object *player;
    Object *recorder;

    char *inputPath;
    char *outputPath;
    long stallBelowFrames;
    int busy;

    int16_t *input; /* input WAV as interleaved frames */
    long inputFrames;
    int inputChannels;
    long inputPos;

    FILE *output;
    long outputBytes;
};

static JavaVM *javaVm;

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    javaVm = vm;
    return JNI_VERSION_1_6;
}

static double now_seconds(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

/* Java system property of that name when the calling thread is a Java thread, else getenv. */
static char *read_setting(const char *property, const char *variable) {
    JNIEnv *env = NULL;
    char *value = NULL;

    if (javaVm != NULL && (*javaVm)->GetEnv(javaVm, (void **) &env, JNI_VERSION_1_6) == JNI_OK) {
        jclass system = (*env)->FindClass(env, "java/lang/System");
        jmethodID get = system ? (*env)->GetStaticMethodID(env, system, "getProperty",
                "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
        if (get != NULL) {
            jstring name = (*env)->NewStringUTF(env, property);
            jstring result = (jstring) (*env)->CallStaticObjectMethod(env, system, get, name);
            if (result != NULL) {
                const char *chars = (*env)->GetStringUTFChars(env, result, NULL);
                value = strdup(chars);
                (*env)->ReleaseStringUTFChars(env, result, chars);
                (*env)->DeleteLocalRef(env, result);
            }
            (*env)->DeleteLocalRef(env, name);
        }
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
        }
        if (system != NULL) {
            (*env)->DeleteLocalRef(env, system);
        }
    }
    if (value == NULL && getenv(variable) != NULL) {
        value = strdup(getenv(variable));
    }
    if (value != NULL && value[0] == '\0') {
        free(value);
        value = NULL;
    }
    return value;
}

static unsigned read_le(const unsigned char *p, int bytes) {
    unsigned v = 0;
    for (int i = bytes - 1; i >= 0; i--) {
        v = (v << 8) | p[i];
    }
    return v;
}

/* Loads the 16-bit PCM samples of a WAV file; leaves the input empty (silence) on any problem. */
static void load_input(Device *d) {
    FILE *f = d->inputPath ? fopen(d->inputPath, "rb") : NULL;
    unsigned char header[12], chunk[8], fmt[16];
    int channels = 0, bits = 0;

    if (f == NULL) {
        return;
    }
    if (fread(header, 1, 12, f) == 12 && !memcmp(header, "RIFF", 4) && !memcmp(header + 8, "WAVE", 4)) {
        while (fread(chunk, 1, 8, f) == 8) {
            long size = (long) read_le(chunk + 4, 4);
            if (!memcmp(chunk, "fmt ", 4) && size >= 16) {
                if (fread(fmt, 1, 16, f) != 16) {
                    break;
                }
                channels = read_le(fmt + 2, 2);
                bits = read_le(fmt + 14, 2);
                fseek(f, size - 16 + (size & 1), SEEK_CUR);
            } else if (!memcmp(chunk, "data", 4)) {
                if (channels < 1 || bits != 16) {
                    break;
                }
                /* A size beyond the end of the file (streamed WAV) means up to the end. */
                long here = ftell(f);
                fseek(f, 0, SEEK_END);
                if (size > ftell(f) - here || size < 0) {
                    size = ftell(f) - here;
                }
                fseek(f, here, SEEK_SET);
                long frames = size / (2 * channels);
                d->input = malloc(frames * channels * 2 + 2);
                if (d->input == NULL) {
                    break;
                }
                frames = (long) fread(d->input, 2 * channels, frames, f);
                unsigned char *bytes = (unsigned char *) d->input;
                for (long i = 0; i < frames * channels; i++) {
                    d->input[i] = (int16_t) read_le(bytes + 2 * i, 2);
                }
                d->inputFrames = frames;
                d->inputChannels = channels;
                break;
            } else {
                fseek(f, size + (size & 1), SEEK_CUR);
            }
        }
    }
    fclose(f);
}

/* Fills one recorder buffer from the input file, mixing its channels to the recorder's. */
static void fill_from_input(Device *d, Object *r, int16_t *out, long frames) {
    for (long i = 0; i < frames; i++) {
        int in = d->inputChannels;
        const int16_t *frame = d->inputFrames > 0 ? d->input + d->inputPos * in : NULL;
        long sum = 0;
        for (int c = 0; frame != NULL && c < in; c++) {
            sum += frame[c];
        }
        for (int c = 0; c < r->channels; c++) {
            if (frame == NULL) {
                out[i * r->channels + c] = 0;
            } else if (r->channels == in) {
                out[i * r->channels + c] = frame[c];
            } else {
                out[i * r->channels + c] = (int16_t) (sum / in);
            }
        }
        if (d->inputFrames > 0 && ++d->inputPos >= d->inputFrames) {
            d->inputPos = 0;
        }
    }
}

static void put_le(unsigned char *p, unsigned v, int bytes) {
    for (int i = 0; i < bytes; i++) {
        p[i] = (unsigned char) (v >> (8 * i));
    }
}

static void write_wav_header(FILE *f, int channels, int rate, long dataBytes) {
    unsigned char h[44];
    memcpy(h, "RIFF", 4);
    put_le(h + 4, 36 + dataBytes, 4);
    memcpy(h + 8, "WAVEfmt ", 8);
    put_le(h + 16, 16, 4);
    put_le(h + 20, 1, 2);
    put_le(h + 22, channels, 2);
    put_le(h + 24, rate, 4);
    put_le(h + 28, rate * channels * 2, 4);
    put_le(h + 32, channels * 2, 2);
    put_le(h + 34, 16, 2);
    memcpy(h + 36, "data", 4);
    put_le(h + 40, dataBytes, 4);
    fseek(f, 0, SEEK_SET);
    fwrite(h, 1, 44, f);
}

/* Headphones: appends one played buffer to the output WAV and keeps its header sizes right. */
static void write_output(Device *d, Object *p, const void *buf, SLuint32 size) {
    if (d->output == NULL) {
        return;
    }
    fseek(d->output, 44 + d->outputBytes, SEEK_SET);
    fwrite(buf, 1, size, d->output);
    d->outputBytes += size;
    write_wav_header(d->output, p->channels, p->rate, d->outputBytes);
    fflush(d->output);
}

/* Runs an object's queue callback with the lock released; callers wait on idle meanwhile. */
static void run_callback(Device *d, Object *o) {
    if (o->callback == NULL) {
        return;
    }
    o->inCallback = 1;
    pthread_mutex_unlock(&d->lock);
    o->callback((SLAndroidSimpleBufferQueueItf) &o->queueItf, o->context);
    pthread_mutex_lock(&d->lock);
    o->inCallback = 0;
    pthread_cond_broadcast(&d->idle);
}

static void wait_idle(Device *d, Object *o) {
    while (o->inCallback && !pthread_equal(pthread_self(), d->thread)) {
        pthread_cond_wait(&d->idle, &d->lock);
    }
}

static double buffer_seconds(Object *o) {
    return (double) o->sizes[o->head] / (2 * o->channels) / o->rate;
}

static void pop(Object *o) {
    o->head = (o->head + 1) % MAX_QUEUE;
    o->count--;
}

static void *device_thread(void *arg) {
    Device *d = arg;

    pthread_mutex_lock(&d->lock);
    while (!d->stop) {
        double now = now_seconds();
        double next = now + 1.0;
        Object *r = d->recorder;
        Object *p = d->player;

        /* With no buffer queued (overrun) the sound of that time is lost: see Enqueue. */
        if (r != NULL && r->state == SL_RECORDSTATE_RECORDING && r->count > 0) {
            if (now >= r->clock + buffer_seconds(r)) {
                long frames = r->sizes[r->head] / (2 * r->channels);
                r->clock += buffer_seconds(r);
                if (r->clock < now - 0.5) {
                    r->clock = now;
                }
                if (frames >= d->stallBelowFrames) {
                    fill_from_input(d, r, r->bufs[r->head], frames);
                    pop(r);
                    run_callback(d, r);
                }
                continue;
            } else if (r->clock + buffer_seconds(r) < next) {
                next = r->clock + buffer_seconds(r);
            }
        }

        if (p != NULL && p->state == SL_PLAYSTATE_PLAYING && p->count > 0) {
            if (now >= p->clock + buffer_seconds(p)) {
                p->clock += buffer_seconds(p);
                if (p->clock < now - 0.5) {
                    p->clock = now;
                }
                write_output(d, p, p->bufs[p->head], p->sizes[p->head]);
                pop(p);
                run_callback(d, p);
                continue;
            } else if (p->clock + buffer_seconds(p) < next) {
                next = p->clock + buffer_seconds(p);
            }
        }

        struct timespec until;
        until.tv_sec = (time_t) next;
        until.tv_nsec = (long) ((next - until.tv_sec) * 1e9);
        pthread_cond_timedwait(&d->wake, &d->lock, &until);
    }
    pthread_mutex_unlock(&d->lock);
    return NULL;
}

#define OBJECT_OF(self, field) ((Object *) ((char *) (self) - offsetof(Object, field)))

static SLresult object_realize(SLObjectItf self, SLboolean async) {
    Object *o = OBJECT_OF(self, objectItf);
    if (o->realized) {
        return SL_RESULT_PRECONDITIONS_VIOLATED;
    }
    o->realized = 1;
    return SL_RESULT_SUCCESS;
}

static int same_iid(SLInterfaceID a, SLInterfaceID b) {
    return a == b || (a != NULL && b != NULL && !memcmp(a, b, sizeof(*a)));
}

/* The interface handle of an object for iid, or NULL when the object has no such interface. */
static void *interface_of(Object *o, SLInterfaceID iid) {
    if (same_iid(iid, SL_IID_ENGINE) && o->kind == KIND_ENGINE) {
        return &o->engineItf;
    }
    if (same_iid(iid, SL_IID_PLAY) && o->kind == KIND_PLAYER) {
        return &o->playItf;
    }
    if (same_iid(iid, SL_IID_RECORD) && o->kind == KIND_RECORDER) {
        return &o->recordItf;
    }
    if (same_iid(iid, SL_IID_ANDROIDSIMPLEBUFFERQUEUE) && (o->kind == KIND_PLAYER || o->kind == KIND_RECORDER)) {
        return &o->queueItf;
    }
    return NULL;
}

static SLresult object_get_interface(SLObjectItf self, const SLInterfaceID iid, void *pInterface) {
    Object *o = OBJECT_OF(self, objectItf);
    void *itf = interface_of(o, iid);
    if (pInterface == NULL) {
        return SL_RESULT_PARAMETER_INVALID;
    }
    if (!o->realized) {
        return SL_RESULT_PRECONDITIONS_VIOLATED;
    }
    if (itf == NULL) {
        return SL_RESULT_FEATURE_UNSUPPORTED;
    }
    *(void **) pInterface = itf;
    return SL_RESULT_SUCCESS;
}

static void object_destroy(SLObjectItf self) {
    Object *o = OBJECT_OF(self, objectItf);
    Device *d = o->device;

    if (o->kind == KIND_ENGINE) {
        pthread_mutex_lock(&d->lock);
        d->stop = 1;
        pthread_cond_broadcast(&d->wake);
        pthread_mutex_unlock(&d->lock);
        pthread_join(d->thread, NULL);
        if (d->output != NULL) {
            fclose(d->output);
        }
        free(d->input);
        free(d->inputPath);
        free(d->outputPath);
        pthread_mutex_destroy(&d->lock);
        pthread_cond_destroy(&d->wake);
        pthread_cond_destroy(&d->idle);
        free(d);
    } else if (o->kind == KIND_PLAYER || o->kind == KIND_RECORDER) {
        pthread_mutex_lock(&d->lock);
        wait_idle(d, o);
        if (d->player == o) {
            d->player = NULL;
            if (d->output != NULL) {
                fclose(d->output);
                d->output = NULL;
            }
        }
        if (d->recorder == o) {
            d->recorder = NULL;
            free(d->input);
            d->input = NULL;
            d->inputFrames = 0;
        }
        pthread_mutex_unlock(&d->lock);
    }
    free(o);
}

/* Play and record states share their numbers: 1 stopped, 2 paused, 3 playing / recording. */
static SLresult set_state(Object *o, SLuint32 state) {
    if (state < SL_PLAYSTATE_STOPPED || state > SL_PLAYSTATE_PLAYING) {
        return SL_RESULT_PARAMETER_INVALID;
    }
    pthread_mutex_lock(&o->device->lock);
    wait_idle(o->device, o);
    o->state = state;
    o->clock = now_seconds();
    pthread_cond_broadcast(&o->device->wake);
    pthread_mutex_unlock(&o->device->lock);
    return SL_RESULT_SUCCESS;
}

static SLresult play_set_state(SLPlayItf self, SLuint32 state) {
    return set_state(OBJECT_OF(self, playItf), state);
}

static SLresult record_set_state(SLRecordItf self, SLuint32 state) {
    return set_state(OBJECT_OF(self, recordItf), state);
}

static SLresult queue_enqueue(SLAndroidSimpleBufferQueueItf self, const void *pBuffer, SLuint32 size) {
    Object *o = OBJECT_OF(self, queueItf);
    SLresult result = SL_RESULT_SUCCESS;
    if (pBuffer == NULL || size == 0 || size % (2 * o->channels) != 0) {
        return SL_RESULT_PARAMETER_INVALID;
    }
    pthread_mutex_lock(&o->device->lock);
    if (o->count >= o->capacity) {
        result = SL_RESULT_BUFFER_INSUFFICIENT;
    } else {
        int tail = (o->head + o->count) % MAX_QUEUE;
        if (o->count == 0) {
            /* After an underrun or overrun the device's clock for this queue starts again now. */
            o->clock = now_seconds();
        }
        o->bufs[tail] = (void *) pBuffer;
        o->sizes[tail] = size;
        o->count++;
        pthread_cond_broadcast(&o->device->wake);
    }
    pthread_mutex_unlock(&o->device->lock);
    return result;
}

static SLresult queue_clear(SLAndroidSimpleBufferQueueItf self) {
    Object *o = OBJECT_OF(self, queueItf);
    pthread_mutex_lock(&o->device->lock);
    wait_idle(o->device, o);
    o->head = 0;
    o->count = 0;
    pthread_mutex_unlock(&o->device->lock);
    return SL_RESULT_SUCCESS;
}

static SLresult queue_register_callback(SLAndroidSimpleBufferQueueItf self,
        slAndroidSimpleBufferQueueCallback callback, void *pContext) {
    Object *o = OBJECT_OF(self, queueItf);
    pthread_mutex_lock(&o->device->lock);
    wait_idle(o->device, o);
    o->callback = callback;
    o->context = pContext;
    pthread_mutex_unlock(&o->device->lock);
    return SL_RESULT_SUCCESS;
}

static const struct SLObjectItf_ objectMethods = {object_realize, object_get_interface, object_destroy};
static const struct SLPlayItf_ playMethods = {play_set_state};
static const struct SLRecordItf_ recordMethods = {record_set_state};
static const struct SLAndroidSimpleBufferQueueItf_ queueMethods = {queue_enqueue, queue_clear, queue_register_callback};

static Object *new_object(int kind, Device *d) {
    Object *o = calloc(1, sizeof(Object));
    o->objectItf = &objectMethods;
    o->playItf = &playMethods;
    o->recordItf = &recordMethods;
    o->queueItf = &queueMethods;
    o->kind = kind;
    o->device = d;
    o->state = SL_PLAYSTATE_STOPPED;
    return o;
}

/* Every required interface must be one the new object has. */
static int has_required(Object *o, SLuint32 n, const SLInterfaceID *ids, const SLboolean *required) {
    for (SLuint32 i = 0; i < n; i++) {
        if (required != NULL && required[i] && interface_of(o, ids[i]) == NULL) {
            return 0;
        }
    }
    return 1;
}

/* Takes channels and rate from a 16-bit PCM format. */
static int read_pcm(Object *o, const void *format) {
    const SLDataFormat_PCM *pcm = format;
    if (pcm == NULL || pcm->formatType != SL_DATAFORMAT_PCM || pcm->bitsPerSample != SL_PCMSAMPLEFORMAT_FIXED_16
            || pcm->numChannels < 1 || pcm->numChannels > 2 || pcm->samplesPerSec < 1000) {
        return 0;
    }
    o->channels = pcm->numChannels;
    o->rate = pcm->samplesPerSec / 1000;
    return 1;
}

static SLuint32 queue_length(const void *locator) {
    const SLDataLocator_AndroidSimpleBufferQueue *q = locator;
    if (q == NULL || q->locatorType != SL_DATALOCATOR_ANDROIDSIMPLEBUFFERQUEUE || q->numBuffers < 1
            || q->numBuffers > MAX_QUEUE) {
        return 0;
    }
    return q->numBuffers;
}

/* A player or recorder with its buffer queue and PCM format, taking the device's one slot for
 * its kind; on success the device is left locked. */
static SLresult new_queue_object(int kind, Device *d, Object **slot, const void *locator, const void *format,
        SLuint32 n, const SLInterfaceID *ids, const SLboolean *required, Object **made) {
    Object *o = new_object(kind, d);
    o->capacity = queue_length(locator);
    if (o->capacity == 0 || !read_pcm(o, format)) {
        free(o);
        return SL_RESULT_CONTENT_UNSUPPORTED;
    }
    if (!has_required(o, n, ids, required)) {
        free(o);
        return SL_RESULT_FEATURE_UNSUPPORTED;
    }
    pthread_mutex_lock(&d->lock);
    if (*slot != NULL) {
        pthread_mutex_unlock(&d->lock);
        free(o);
        return SL_RESULT_RESOURCE_ERROR;
    }
    *slot = o;
    *made = o;
    return SL_RESULT_SUCCESS;
}

static SLresult create_player(SLEngineItf self, SLObjectItf *pPlayer, SLDataSource *pAudioSrc,
        SLDataSink *pAudioSnk, SLuint32 numInterfaces, const SLInterfaceID *pInterfaceIds,
        const SLboolean *pInterfaceRequired) {
    Device *d = OBJECT_OF(self, engineItf)->device;
    const SLDataLocator_OutputMix *mix = pAudioSnk ? pAudioSnk->pLocator : NULL;
    Object *o;
    SLresult result;

    if (pPlayer == NULL || pAudioSrc == NULL || mix == NULL || mix->locatorType != SL_DATALOCATOR_OUTPUTMIX) {
        return SL_RESULT_PARAMETER_INVALID;
    }
    result = new_queue_object(KIND_PLAYER, d, &d->player, pAudioSrc->pLocator, pAudioSrc->pFormat, numInterfaces,
            pInterfaceIds, pInterfaceRequired, &o);
    if (result != SL_RESULT_SUCCESS) {
        return result;
    }
    d->outputBytes = 0;
    d->output = d->outputPath ? fopen(d->outputPath, "w+b") : NULL;
    if (d->output != NULL) {
        write_wav_header(d->output, o->channels, o->rate, 0);
        fflush(d->output);
    }
    pthread_mutex_unlock(&d->lock);
    *pPlayer = (SLObjectItf) &o->objectItf;
    return SL_RESULT_SUCCESS;
}

static SLresult create_recorder(SLEngineItf self, SLObjectItf *pRecorder, SLDataSource *pAudioSrc,
        SLDataSink *pAudioSnk, SLuint32 numInterfaces, const SLInterfaceID *pInterfaceIds,
        const SLboolean *pInterfaceRequired) {
    Device *d = OBJECT_OF(self, engineItf)->device;
    const SLDataLocator_IODevice *io = pAudioSrc ? pAudioSrc->pLocator : NULL;
    Object *o;
    SLresult result;

    if (pRecorder == NULL || pAudioSnk == NULL || io == NULL || io->locatorType != SL_DATALOCATOR_IODEVICE
            || io->deviceType != SL_IODEVICE_AUDIOINPUT) {
        return SL_RESULT_PARAMETER_INVALID;
    }
    if (d->busy) {
        return SL_RESULT_RESOURCE_ERROR;
    }
    result = new_queue_object(KIND_RECORDER, d, &d->recorder, pAudioSnk->pLocator, pAudioSnk->pFormat,
            numInterfaces, pInterfaceIds, pInterfaceRequired, &o);
    if (result != SL_RESULT_SUCCESS) {
        return result;
    }
    d->inputPos = 0;
    load_input(d);
    pthread_mutex_unlock(&d->lock);
    *pRecorder = (SLObjectItf) &o->objectItf;
    return SL_RESULT_SUCCESS;
}

static SLresult create_output_mix(SLEngineItf self, SLObjectItf *pMix, SLuint32 numInterfaces,
        const SLInterfaceID *pInterfaceIds, const SLboolean *pInterfaceRequired) {
    Object *o;
    if (pMix == NULL) {
        return SL_RESULT_PARAMETER_INVALID;
    }
    o = new_object(KIND_MIX, OBJECT_OF(self, engineItf)->device);
    if (!has_required(o, numInterfaces, pInterfaceIds, pInterfaceRequired)) {
        free(o);
        return SL_RESULT_FEATURE_UNSUPPORTED;
    }
    *pMix = (SLObjectItf) &o->objectItf;
    return SL_RESULT_SUCCESS;
}

static const struct SLEngineItf_ engineMethods = {create_player, create_recorder, create_output_mix};

SLresult slCreateEngine(SLObjectItf *pEngine, SLuint32 numOptions, const SLEngineOption *pEngineOptions,
        SLuint32 numInterfaces, const SLInterfaceID *pInterfaceIds, const SLboolean *pInterfaceRequired) {
    Device *d;
    Object *o;
    pthread_condattr_t attr;
    char *stall, *busy;

    if (pEngine == NULL) {
        return SL_RESULT_PARAMETER_INVALID;
    }
    d = calloc(1, sizeof(Device));
    o = new_object(KIND_ENGINE, d);
    o->engineItf = &engineMethods;
    if (!has_required(o, numInterfaces, pInterfaceIds, pInterfaceRequired)) {
        free(o);
        free(d);
        return SL_RESULT_FEATURE_UNSUPPORTED;
    }

    d->inputPath = read_setting("microphone.input.wav", "MICROPHONE_INPUT_WAV");
    d->outputPath = read_setting("microphone.output.wav", "MICROPHONE_OUTPUT_WAV");
    stall = read_setting("microphone.stall.below.frames", "MICROPHONE_STALL_BELOW_FRAMES");
    d->stallBelowFrames = stall ? atol(stall) : 0;
    free(stall);
    busy = read_setting("microphone.busy", "MICROPHONE_BUSY");
    d->busy = busy != NULL;
    free(busy);

    pthread_mutex_init(&d->lock, NULL);
    pthread_condattr_init(&attr);
    pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
    pthread_cond_init(&d->wake, &attr);
    pthread_condattr_destroy(&attr);
    pthread_cond_init(&d->idle, NULL);
    if (pthread_create(&d->thread, NULL, device_thread, d) != 0) {
        pthread_mutex_destroy(&d->lock);
        pthread_cond_destroy(&d->wake);
        pthread_cond_destroy(&d->idle);
        free(d->inputPath);
        free(d->outputPath);
        free(o);
        free(d);
        return SL_RESULT_RESOURCE_ERROR;
    }
    *pEngine = (SLObjectItf) &o->objectItf;
    return SL_RESULT_SUCCESS;
}
