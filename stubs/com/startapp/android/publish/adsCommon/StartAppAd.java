// Stand-in for the StartApp ad SDK's interstitial ads, which no registry serves: it shows no splash ad.
package com.startapp.android.publish.adsCommon;

public final class StartAppAd {
    private StartAppAd() {
    }

    public static void disableSplash() {
    }
}
