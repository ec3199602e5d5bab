/*
 * Pairs an int value with a text label; both fields are public and mutable.
 */
package com.melnovio.common.pay.entity;

public class IntStringPair {
  public int value;

  public String label;


  public IntStringPair(int value, String label) {
    this.value = value;
    this.label = label;
  }
}
