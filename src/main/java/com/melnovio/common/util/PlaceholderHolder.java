/*
 * Empty class with no members or behaviour.
 */
package com.melnovio.common.util;

public class PlaceholderHolder {

}
