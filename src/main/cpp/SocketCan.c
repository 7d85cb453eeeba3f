/*
 * Native half of com.telvolia.socketcan.SocketCan: CAN_RAW sockets through Linux SocketCAN.
 */
#include <jni.h>
#include <linux/can.h>
#include <linux/can/raw.h>
#include <net/if.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <unistd.h>

/* Codes of ErrorCodeEnum. */
#define ERR_SEND_FAIL (-1)
#define ERR_INVALID_ARGUMENT (-2)
#define ERR_MISSING_CAN_DLC (-3)
#define ERR_NOT_FIND_CLASS (-4)
#define ERR_PARSING_DATA (-5)
#define ERR_FD_STATUS (-6)
#define ERR_CAN_ID_OUT_OF_RANGE (-10)

#define POLL_MS 100

/* The reader thread of one open socket whose SocketCan has a listener. */
struct reader {
    struct reader *next;
    jobject owner;
    int fd;
    volatile int running;
    pthread_t thread;
};

static JavaVM *vm;
static jmethodID onReceive;
static struct reader *readers;
static pthread_mutex_t readersLock = PTHREAD_MUTEX_INITIALIZER;

static jbyteArray frameData(JNIEnv *env, const struct can_frame *frame) {
    jbyteArray data = (*env)->NewByteArray(env, frame->can_dlc);
    (*env)->SetByteArrayRegion(env, data, 0, frame->can_dlc, (const jbyte *) frame->data);
    return data;
}

static jint frameId(const struct can_frame *frame) {
    return frame->can_id & (frame->can_id & CAN_EFF_FLAG ? CAN_EFF_MASK : CAN_SFF_MASK);
}

/* Waits a short while for the next frame of fd; 1 when one was read. */
static int readFrame(int fd, struct can_frame *frame) {
    struct pollfd p = {fd, POLLIN, 0};
    return poll(&p, 1, POLL_MS) > 0 && read(fd, frame, sizeof *frame) == sizeof *frame;
}

static void *readLoop(void *arg) {
    struct reader *r = arg;
    JNIEnv *env;
    struct can_frame frame;
    (*vm)->AttachCurrentThread(vm, (void *) &env, NULL);
    while (r->running) {
        if (readFrame(r->fd, &frame)) {
            jbyteArray data = frameData(env, &frame);
            (*env)->CallVoidMethod(env, r->owner, onReceive, frameId(&frame), data, frame.can_dlc,
                                   (frame.can_id & CAN_EFF_FLAG) != 0, (frame.can_id & CAN_RTR_FLAG) != 0);
            (*env)->ExceptionClear(env);
            (*env)->DeleteLocalRef(env, data);
        }
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT void JNICALL
Java_com_telvolia_socketcan_SocketCan_initNative(JNIEnv *env, jobject thiz, jobject listener) {
    if (listener != NULL) {
        (*env)->GetJavaVM(env, &vm);
        onReceive = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "OnCanReceiveDataFromJNI",
                                        "(I[BIZZ)V");
    }
}

JNIEXPORT jint JNICALL
Java_com_telvolia_socketcan_SocketCan_openNative(JNIEnv *env, jobject thiz, jstring name) {
    struct ifreq ifr = {0};
    struct sockaddr_can addr = {.can_family = AF_CAN};
    const char *iface = (*env)->GetStringUTFChars(env, name, NULL);
    strncpy(ifr.ifr_name, iface, IFNAMSIZ - 1);
    (*env)->ReleaseStringUTFChars(env, name, iface);

    int fd = socket(PF_CAN, SOCK_RAW, CAN_RAW);
    if (fd < 0) {
        return -1;
    }
    if (ioctl(fd, SIOCGIFINDEX, &ifr) == 0) {
        addr.can_ifindex = ifr.ifr_ifindex;
    }
    if (addr.can_ifindex == 0 || bind(fd, (struct sockaddr *) &addr, sizeof addr) < 0) {
        close(fd);
        return -1;
    }

    jfieldID listenerField = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mDataReceivedListener",
                                                "Lcom/telvolia/socketcan/OnFrameDataReceivedListener;");
    if ((*env)->GetObjectField(env, thiz, listenerField) != NULL) {
        struct reader *r = calloc(1, sizeof *r);
        r->owner = (*env)->NewGlobalRef(env, thiz);
        r->fd = fd;
        r->running = 1;
        pthread_mutex_lock(&readersLock);
        r->next = readers;
        readers = r;
        pthread_mutex_unlock(&readersLock);
        pthread_create(&r->thread, NULL, readLoop, r);
    }
    return fd;
}

JNIEXPORT jint JNICALL
Java_com_telvolia_socketcan_SocketCan_closeNative(JNIEnv *env, jobject thiz, jint fd) {
    struct reader *r = NULL;
    pthread_mutex_lock(&readersLock);
    for (struct reader **p = &readers; *p != NULL; p = &(*p)->next) {
        if ((*p)->fd == fd) {
            r = *p;
            *p = r->next;
            break;
        }
    }
    pthread_mutex_unlock(&readersLock);
    if (r != NULL) {
        r->running = 0;
        pthread_join(r->thread, NULL);
        (*env)->DeleteGlobalRef(env, r->owner);
        free(r);
    }
    return close(fd) == 0 ? 0 : ERR_FD_STATUS;
}

JNIEXPORT jint JNICALL
Java_com_telvolia_socketcan_SocketCan_sendFrameNative(JNIEnv *env, jobject thiz, jint fd, jobject canFrame) {
    jclass cls = (*env)->FindClass(env, "com/telvolia/socketcan/CanFrame");
    if (cls == NULL) {
        (*env)->ExceptionClear(env);
        return ERR_NOT_FIND_CLASS;
    }
    jfieldID idField = (*env)->GetFieldID(env, cls, "canId", "I");
    jfieldID dataField = idField ? (*env)->GetFieldID(env, cls, "data", "[B") : NULL;
    jfieldID dlcField = dataField ? (*env)->GetFieldID(env, cls, "canDlc", "I") : NULL;
    jfieldID extField = dlcField ? (*env)->GetFieldID(env, cls, "isExtended", "Z") : NULL;
    jfieldID remoteField = extField ? (*env)->GetFieldID(env, cls, "isRemote", "Z") : NULL;
    if (remoteField == NULL) {
        (*env)->ExceptionClear(env);
        return ERR_INVALID_ARGUMENT;
    }
    jint id = (*env)->GetIntField(env, canFrame, idField);
    jbyteArray data = (*env)->GetObjectField(env, canFrame, dataField);
    jint dlc = (*env)->GetIntField(env, canFrame, dlcField);
    jboolean extended = (*env)->GetBooleanField(env, canFrame, extField);
    jboolean remote = (*env)->GetBooleanField(env, canFrame, remoteField);

    if (id < 0 || id > (jint) (extended ? CAN_EFF_MASK : CAN_SFF_MASK)) {
        return ERR_CAN_ID_OUT_OF_RANGE;
    }
    jsize length = data != NULL ? (*env)->GetArrayLength(env, data) : 0;
    if (dlc < 0 || dlc > CAN_MAX_DLEN || (!remote && length != dlc)) {
        return ERR_MISSING_CAN_DLC;
    }

    struct can_frame frame = {0};
    frame.can_id = id | (extended ? CAN_EFF_FLAG : 0) | (remote ? CAN_RTR_FLAG : 0);
    frame.can_dlc = dlc;
    if (!remote && dlc > 0) {
        (*env)->GetByteArrayRegion(env, data, 0, dlc, (jbyte *) frame.data);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            return ERR_PARSING_DATA;
        }
    }
    return write(fd, &frame, sizeof frame) == sizeof frame ? 0 : ERR_SEND_FAIL;
}

JNIEXPORT jobject JNICALL
Java_com_telvolia_socketcan_SocketCan_recvFrameNative(JNIEnv *env, jobject thiz, jint fd) {
    struct can_frame frame;
    if (!readFrame(fd, &frame)) {
        return NULL;
    }
    jclass cls = (*env)->FindClass(env, "com/telvolia/socketcan/CanFrame");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(I[BIZZ)V");
    return (*env)->NewObject(env, cls, init, frameId(&frame), frameData(env, &frame), frame.can_dlc,
                             (frame.can_id & CAN_EFF_FLAG) != 0, (frame.can_id & CAN_RTR_FLAG) != 0);
}

JNIEXPORT jint JNICALL
Java_com_telvolia_socketcan_SocketCan_setMaskFilterNative(JNIEnv *env, jobject thiz, jint fd, jobject mask) {
    /* Without a set pair, one filter {0, 0} lets every frame pass. */
    struct can_filter filters[2] = {{0, 0}};
    int count = 0;
    jclass cls = mask != NULL ? (*env)->GetObjectClass(env, mask) : NULL;
    for (int group = 1; cls != NULL && group <= 2; group++) {
        char valid[16], id[12], bits[8];
        snprintf(valid, sizeof valid, "isGroup%dValid", group);
        snprintf(id, sizeof id, "filterId%d", group);
        snprintf(bits, sizeof bits, "mask%d", group);
        if ((*env)->CallBooleanMethod(env, mask, (*env)->GetMethodID(env, cls, valid, "()Z"))) {
            filters[count].can_id = (*env)->GetIntField(env, mask, (*env)->GetFieldID(env, cls, id, "I"));
            filters[count++].can_mask = (*env)->GetIntField(env, mask, (*env)->GetFieldID(env, cls, bits, "I"));
        }
    }
    if (setsockopt(fd, SOL_CAN_RAW, CAN_RAW_FILTER, filters, (count ? count : 1) * sizeof *filters) < 0) {
        return ERR_FD_STATUS;
    }
    return 0;
}
