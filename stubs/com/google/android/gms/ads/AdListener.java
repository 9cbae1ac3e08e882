// Stand-in for the Google Mobile Ads SDK's AdListener: the callback for a loaded ad, which the
// stand-in ad service never calls.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
