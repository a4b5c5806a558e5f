package com.google.android.gms.ads;

/**
 * Google Mobile Ads' AdRequest without the ads library: a request that nothing answers.
 */
public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
