/*
 * Refers to a slice of a byte array queued for writing; the array itself is not copied.
 */
package com.melnovio.common.line.socket;

/**
 * socket chunk
 */
public class DataChunk{
  public byte[] data;
  public int offset;
  public int length;
  public DataChunk(byte[] data, int offset, int length) {
    this.data = data ;
    this.offset = offset ;
    this.length = length;
  }
}
