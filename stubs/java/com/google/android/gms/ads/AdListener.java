package com.google.android.gms.ads;

/**
 * Google Mobile Ads' AdListener without the ads library. The ads here never load, so none of
 * these is ever called.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }

    public void onAdClicked() {
    }

    public void onAdOpened() {
    }
}
