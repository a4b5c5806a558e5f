package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdRequest (not served): a request that nothing answers.
 */
public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        /**
         * The device id is dropped here; the real builder records it on the request.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
