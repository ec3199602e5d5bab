/*
 * The SDK's class also reports latency and credentials; this stub keeps only the adapter name and
 * error.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdapterResponseInfo (one mediation adapter's answer).
 */
public final class AdapterResponseInfo {
    private final String adapterClassName;
    private final AdError adError;

    AdapterResponseInfo(String adapterClassName, AdError adError) {
        this.adapterClassName = adapterClassName;
        this.adError = adError;
    }

    public String getAdapterClassName() {
        return adapterClassName;
    }

    public AdError getAdError() {
        return adError;
    }
}
