package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads banner size (an ad service, not rebuilt here).
 */
public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
