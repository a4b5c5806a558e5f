package com.google.android.gms.ads;

import android.content.Context;

/**
 * Google Mobile Ads' MobileAds without the ads library: there is no ad SDK to start.
 */
public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
