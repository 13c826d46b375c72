// Stand-in for the ad SDK's listener interface (no registry serves the SDK).
package com.guohead.sdk;

public interface GuoheAdStateListener {
    void onClick();

    void onFail();

    void onRefreshAd();

    void onReceiveAd();
}
