// Stand-in for the ad service's listener of ad events; only the closing event is used.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
