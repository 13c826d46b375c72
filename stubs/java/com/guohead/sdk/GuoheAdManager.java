// Stand-in for the ad SDK's manager (no registry serves the SDK): it does nothing.
package com.guohead.sdk;

import android.content.Context;

public class GuoheAdManager {

    public static void init(String id) {
    }

    public static void finish(Context context) {
    }
}
