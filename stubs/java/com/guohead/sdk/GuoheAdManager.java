// Stand-in for the ad SDK's manager (no registry serves the SDK): it keeps the ad id and does nothing else.
package com.guohead.sdk;

import android.content.Context;

public class GuoheAdManager {
    static String adsID;

    public static void init(String id) {
        adsID = id;
    }

    public static void finish(Context context) {
        adsID = null;
    }
}
