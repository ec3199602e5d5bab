/* Stand-in for libss-init.so: the JNI side of com.dralarex.shadowsocks.System. sendfd hands the tun
 * descriptor to tun2socks over its unix socket with SCM_RIGHTS and waits for its one-byte answer. */
#include <jni.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_com_dralarex_shadowsocks_System_sendfd(JNIEnv *env, jclass cls, jint tun_fd, jstring path)
{
    struct sockaddr_un addr;
    memset(&addr, 0, sizeof(addr));
    addr.sun_family = AF_UNIX;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    strncpy(addr.sun_path, p, sizeof(addr.sun_path) - 1);
    (*env)->ReleaseStringUTFChars(env, path, p);

    int sock = socket(AF_UNIX, SOCK_STREAM, 0);
    if (sock < 0)
        return -1;
    if (connect(sock, (struct sockaddr *) &addr, sizeof(addr)) < 0) {
        close(sock);
        return -1;
    }
    char byte = 0;
    struct iovec iov = { &byte, 1 };
    char control[CMSG_SPACE(sizeof(int))];
    memset(control, 0, sizeof(control));
    struct msghdr msg;
    memset(&msg, 0, sizeof(msg));
    msg.msg_iov = &iov;
    msg.msg_iovlen = 1;
    msg.msg_control = control;
    msg.msg_controllen = sizeof(control);
    struct cmsghdr *cmsg = CMSG_FIRSTHDR(&msg);
    cmsg->cmsg_level = SOL_SOCKET;
    cmsg->cmsg_type = SCM_RIGHTS;
    cmsg->cmsg_len = CMSG_LEN(sizeof(int));
    memcpy(CMSG_DATA(cmsg), &tun_fd, sizeof(int));

    int ok = sendmsg(sock, &msg, 0) == 1 && read(sock, &byte, 1) == 1;
    close(sock);
    return ok ? 0 : -1;
}
