package com.dralarex.shadowsocks;

/**
 * JNI side of libss-init.so, which FobSs loads. The name hides java.lang.System in this package.
 */
public class System {

    /**
     * Connects to the unix socket at path and passes fd over it; returns -1 when that fails.
     */
    public static native int sendfd(int fd, String path);
}
