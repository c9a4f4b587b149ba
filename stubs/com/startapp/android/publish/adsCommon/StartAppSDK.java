// Stand-in for the StartApp ad SDK's set-up calls, which no registry serves: it takes them and does
// nothing, since no ad network is reached from here.
package com.startapp.android.publish.adsCommon;

import android.app.Activity;
import android.content.Context;

public final class StartAppSDK {
    private StartAppSDK() {
    }

    public static void init(Activity activity, String appId, boolean returnAds) {
    }

    public static void inAppPurchaseMade(Context context) {
    }

    public static void setUserConsent(Context context, String consentType, long timestamp, boolean enabled) {
    }
}
