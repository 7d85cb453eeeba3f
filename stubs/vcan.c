/*
 * Stand-in for the board's CAN device: a virtual CAN bus inside the process, for machines whose
 * kernel has no CAN. Linked only into the test build of libSocketCan.so with
 * -Wl,--wrap=socket,--wrap=bind,--wrap=ioctl,--wrap=setsockopt,--wrap=write,--wrap=close.
 * A CAN_RAW socket is one end of an AF_UNIX SOCK_SEQPACKET pair, so read() and poll() are the real
 * ones; the interfaces can0 and can1 exist. Every other call goes on to the real one.
 */
#include <errno.h>
#include <linux/can.h>
#include <linux/can/raw.h>
#include <net/if.h>
#include <pthread.h>
#include <stdarg.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX_SOCKETS 64
#define MAX_FILTERS 8

int __real_socket(int domain, int type, int protocol);
int __real_bind(int fd, const struct sockaddr *addr, socklen_t len);
int __real_ioctl(int fd, unsigned long request, ...);
int __real_setsockopt(int fd, int level, int name, const void *value, socklen_t len);
ssize_t __real_write(int fd, const void *buf, size_t count);
int __real_close(int fd);

struct vsocket {
    int fd;       /* the end handed out; 0 marks a free slot */
    int peer;     /* the end frames for this socket are written to */
    int ifindex;
    int filterCount;
    struct can_filter filters[MAX_FILTERS];
};

static struct vsocket sockets[MAX_SOCKETS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static struct vsocket *find(int fd) {
    for (int i = 0; fd > 0 && i < MAX_SOCKETS; i++) {
        if (sockets[i].fd == fd) {
            return &sockets[i];
        }
    }
    return NULL;
}

static int fail(int error) {
    pthread_mutex_unlock(&lock);
    errno = error;
    return -1;
}

int __wrap_socket(int domain, int type, int protocol) {
    int pair[2];
    if (domain != PF_CAN || type != SOCK_RAW || protocol != CAN_RAW) {
        return __real_socket(domain, type, protocol);
    }
    if (socketpair(AF_UNIX, SOCK_SEQPACKET, 0, pair) < 0) {
        return -1;
    }
    pthread_mutex_lock(&lock);
    struct vsocket *s = NULL;
    for (int i = 0; s == NULL && i < MAX_SOCKETS; i++) {
        s = sockets[i].fd == 0 ? &sockets[i] : NULL;
    }
    if (s == NULL) {
        __real_close(pair[0]);
        __real_close(pair[1]);
        return fail(ENOBUFS);
    }
    /* As in the kernel, a new socket has one filter {0, 0} that lets everything pass. */
    memset(s, 0, sizeof *s);
    s->fd = pair[0];
    s->peer = pair[1];
    s->filterCount = 1;
    pthread_mutex_unlock(&lock);
    return pair[0];
}

int __wrap_ioctl(int fd, unsigned long request, ...) {
    va_list args;
    va_start(args, request);
    void *arg = va_arg(args, void *);
    va_end(args);
    pthread_mutex_lock(&lock);
    int ours = find(fd) != NULL;
    pthread_mutex_unlock(&lock);
    if (request != SIOCGIFINDEX || !ours) {
        return __real_ioctl(fd, request, arg);
    }
    struct ifreq *ifr = arg;
    if (strcmp(ifr->ifr_name, "can0") != 0 && strcmp(ifr->ifr_name, "can1") != 0) {
        errno = ENODEV;
        return -1;
    }
    ifr->ifr_ifindex = ifr->ifr_name[3] - '0' + 1;
    return 0;
}

int __wrap_bind(int fd, const struct sockaddr *addr, socklen_t len) {
    pthread_mutex_lock(&lock);
    struct vsocket *s = find(fd);
    if (s == NULL) {
        pthread_mutex_unlock(&lock);
        return __real_bind(fd, addr, len);
    }
    int ifindex = ((const struct sockaddr_can *) addr)->can_ifindex;
    if (ifindex < 1 || ifindex > 2) {
        return fail(ENODEV);
    }
    s->ifindex = ifindex;
    pthread_mutex_unlock(&lock);
    return 0;
}

int __wrap_setsockopt(int fd, int level, int name, const void *value, socklen_t len) {
    pthread_mutex_lock(&lock);
    struct vsocket *s = find(fd);
    if (s == NULL || level != SOL_CAN_RAW || name != CAN_RAW_FILTER) {
        pthread_mutex_unlock(&lock);
        return __real_setsockopt(fd, level, name, value, len);
    }
    if (len > sizeof s->filters) {
        return fail(EINVAL);
    }
    memcpy(s->filters, value, len);
    s->filterCount = len / sizeof(struct can_filter);
    pthread_mutex_unlock(&lock);
    return 0;
}

static int passes(const struct vsocket *s, canid_t id) {
    for (int i = 0; i < s->filterCount; i++) {
        if (((id ^ s->filters[i].can_id) & s->filters[i].can_mask) == 0) {
            return 1;
        }
    }
    return 0;
}

/* Hands a copy of the frame to every other socket on the same interface whose filters pass it. */
ssize_t __wrap_write(int fd, const void *buf, size_t count) {
    pthread_mutex_lock(&lock);
    struct vsocket *s = find(fd);
    if (s == NULL) {
        pthread_mutex_unlock(&lock);
        return __real_write(fd, buf, count);
    }
    const struct can_frame *frame = buf;
    for (int i = 0; i < MAX_SOCKETS; i++) {
        struct vsocket *other = &sockets[i];
        if (other->fd != 0 && other != s && other->ifindex == s->ifindex && passes(other, frame->can_id)) {
            send(other->peer, frame, count, MSG_DONTWAIT);
        }
    }
    pthread_mutex_unlock(&lock);
    return count;
}

int __wrap_close(int fd) {
    pthread_mutex_lock(&lock);
    struct vsocket *s = find(fd);
    if (s != NULL) {
        __real_close(s->peer);
        s->fd = 0;
    }
    pthread_mutex_unlock(&lock);
    return __real_close(fd);
}
