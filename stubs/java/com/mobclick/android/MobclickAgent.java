// Stand-in for the analytics SDK (no registry serves it): it sends nothing; it only keeps its setting.
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {
    static boolean updateOnlyWifi = true;

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
        updateOnlyWifi = onlyWifi;
    }

    public static void update(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onResume(Context context) {
    }
}
