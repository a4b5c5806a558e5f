package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdListener (not served). The stand-in ads never load, so none of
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
