/* Stand-in for the tun2socks executable (run as libtun2socks.so). It takes the command line
 * SsOperator builds, listens on --sock-path for the tun descriptor (SCM_RIGHTS), answers one byte
 * when it holds it, and stays up until killed. It does not route packets. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

int main(int argc, char **argv)
{
    const char *sock_path = NULL, *socks = NULL;
    for (int i = 1; i + 1 < argc; i++) {
        if (!strcmp(argv[i], "--sock-path"))
            sock_path = argv[i + 1];
        else if (!strcmp(argv[i], "--socks-server-addr"))
            socks = argv[i + 1];
    }
    if (!sock_path || !socks) {
        fprintf(stderr, "tun2socks: --sock-path and --socks-server-addr are required\n");
        return 1;
    }
    struct sockaddr_un addr;
    memset(&addr, 0, sizeof(addr));
    addr.sun_family = AF_UNIX;
    strncpy(addr.sun_path, sock_path, sizeof(addr.sun_path) - 1);
    unlink(sock_path);
    int server = socket(AF_UNIX, SOCK_STREAM, 0);
    if (server < 0 || bind(server, (struct sockaddr *) &addr, sizeof(addr)) < 0 || listen(server, 1) < 0) {
        perror("tun2socks: sock-path");
        return 1;
    }
    printf("tun2socks: waiting for the tun fd on %s, socks server %s\n", sock_path, socks);
    fflush(stdout);
    int tun = -1;
    for (;;) {
        int client = accept(server, NULL, NULL);
        if (client < 0)
            continue;
        char byte;
        struct iovec iov = { &byte, 1 };
        char control[CMSG_SPACE(sizeof(int))];
        struct msghdr msg;
        memset(&msg, 0, sizeof(msg));
        msg.msg_iov = &iov;
        msg.msg_iovlen = 1;
        msg.msg_control = control;
        msg.msg_controllen = sizeof(control);
        struct cmsghdr *cmsg;
        if (recvmsg(client, &msg, 0) == 1 && (cmsg = CMSG_FIRSTHDR(&msg)) && cmsg->cmsg_type == SCM_RIGHTS) {
            if (tun >= 0)
                close(tun);
            memcpy(&tun, CMSG_DATA(cmsg), sizeof(int));
            printf("tun2socks: got tun fd %d\n", tun);
            fflush(stdout);
            write(client, "1", 1);
        }
        close(client);
    }
}
