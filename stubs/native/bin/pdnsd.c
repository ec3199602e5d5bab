/* Stand-in for the pdnsd executable (run as libpdnsd.so -c <conf>). It reads server_ip and
 * server_port (global section) and ip and port (server section) from the config, answers DNS over
 * UDP there by asking the upstream over TCP (query_method tcp_only), and runs until killed. A query
 * the upstream cannot answer gets SERVFAIL. */
#include <arpa/inet.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

static char server_ip[64] = "0.0.0.0", up_ip[64] = "127.0.0.1";
static int server_port = 53, up_port = 53;

static void read_conf(const char *path)
{
    FILE *f = fopen(path, "r");
    if (!f) {
        perror("pdnsd: config");
        exit(1);
    }
    char line[512], key[64], value[256];
    int in_server = 0;
    while (fgets(line, sizeof(line), f)) {
        if (strstr(line, "server {"))
            in_server = 1;
        if (sscanf(line, " %63[a-z_] = %255[^;];", key, value) != 2)
            continue;
        if (!in_server && !strcmp(key, "server_ip"))
            snprintf(server_ip, sizeof(server_ip), "%s", value);
        else if (!in_server && !strcmp(key, "server_port"))
            server_port = atoi(value);
        else if (in_server && !strcmp(key, "ip"))
            snprintf(up_ip, sizeof(up_ip), "%s", value);
        else if (in_server && !strcmp(key, "port"))
            up_port = atoi(value);
    }
    fclose(f);
}

static int read_full(int fd, unsigned char *buf, int len)
{
    for (int got = 0, n; got < len; got += n)
        if ((n = read(fd, buf + got, len - got)) <= 0)
            return -1;
    return len;
}

/* Asks the upstream over TCP; returns the answer length or -1. */
static int ask_upstream(const unsigned char *query, int len, unsigned char *answer, int max)
{
    struct sockaddr_in up = { .sin_family = AF_INET, .sin_port = htons(up_port) };
    inet_pton(AF_INET, up_ip, &up.sin_addr);
    int s = socket(AF_INET, SOCK_STREAM, 0);
    struct timeval tv = { 5, 0 };
    setsockopt(s, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
    unsigned char head[2] = { len >> 8, len & 0xff };
    int n = -1;
    if (connect(s, (struct sockaddr *) &up, sizeof(up)) == 0 && write(s, head, 2) == 2 && write(s, query, len) == len
            && read_full(s, head, 2) == 2) {
        n = head[0] << 8 | head[1];
        if (n > max || read_full(s, answer, n) != n)
            n = -1;
    }
    close(s);
    return n;
}

int main(int argc, char **argv)
{
    for (int i = 1; i + 1 < argc; i++)
        if (!strcmp(argv[i], "-c"))
            read_conf(argv[i + 1]);
    struct sockaddr_in addr = { .sin_family = AF_INET, .sin_port = htons(server_port) };
    inet_pton(AF_INET, server_ip, &addr.sin_addr);
    int s = socket(AF_INET, SOCK_DGRAM, 0);
    if (bind(s, (struct sockaddr *) &addr, sizeof(addr)) < 0) {
        perror("pdnsd: bind");
        return 1;
    }
    printf("pdnsd: listening on %s:%d, upstream %s:%d over tcp\n", server_ip, server_port, up_ip, up_port);
    fflush(stdout);
    unsigned char query[512], answer[65535];
    for (;;) {
        struct sockaddr_in from;
        socklen_t from_len = sizeof(from);
        int len = recvfrom(s, query, sizeof(query), 0, (struct sockaddr *) &from, &from_len);
        if (len < 12)
            continue;
        int n = ask_upstream(query, len, answer, sizeof(answer));
        if (n < 0) {
            query[2] |= 0x80;                       /* QR: response */
            query[3] = (query[3] & 0xf0) | 2;       /* RCODE: SERVFAIL */
            sendto(s, query, len, 0, (struct sockaddr *) &from, from_len);
        } else {
            sendto(s, answer, n, 0, (struct sockaddr *) &from, from_len);
        }
    }
}
