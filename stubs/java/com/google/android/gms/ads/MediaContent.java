package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' MediaContent (placeholder ads have none).
 */
public interface MediaContent {
}
