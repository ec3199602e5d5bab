package com.google.android.gms.ads.initialization;

/**
 * Stand-in for Google Mobile Ads' InitializationStatus (no adapter is reported).
 */
public interface InitializationStatus {
}
