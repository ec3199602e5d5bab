package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's Ad (the type handed to the listeners).
 */
public interface Ad {
}
