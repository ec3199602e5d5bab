/*
 * Plain holder for a slice of a byte array, given by its start offset and length.
 */
package com.tordevio.core.net.ssl;

public class ByteSegment {

    public byte[] bytes;
    public int offset;
    public int length;

    public ByteSegment(byte[] bytes, int offset, int length) {
        this.bytes = bytes;
        this.offset = offset;
        this.length = length;
    }
}
