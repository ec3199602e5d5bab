/* Stand-in for libgojni.so, the gomobile runtime of the Go engine. FobSs loads it; the engine's Java
 * side is the GOProtocol stand-in in stubs/java, which needs no native code. */
