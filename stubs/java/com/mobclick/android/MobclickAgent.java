// Stand-in for the analytics SDK (no registry serves it): it sends nothing.
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
    }

    public static void update(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onResume(Context context) {
    }
}
