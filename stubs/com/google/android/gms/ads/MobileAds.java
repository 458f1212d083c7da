package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads entry point (an ad service, not rebuilt here). It contacts
 * nothing.
 */
public final class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
