// Stand-in for the ad SDK's ad view (no registry serves the SDK): once attached it shows one plain
// placeholder ad and tells its listener that an ad arrived. It fetches nothing.
package com.guohead.sdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GuoheAdLayout extends LinearLayout {
    private GuoheAdStateListener listener;

    public GuoheAdLayout(Context context) {
        super(context);
    }

    public void setListener(GuoheAdStateListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getChildCount() > 0) return;
        TextView ad = new TextView(getContext());
        ad.setText("Sample ad");
        ad.setTextColor(Color.BLACK);
        ad.setBackgroundColor(Color.rgb(255, 224, 130));
        ad.setGravity(Gravity.CENTER);
        ad.setMinHeight((int) (48 * getResources().getDisplayMetrics().density));
        addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        post(new Runnable() {
            public void run() {
                if (listener != null) listener.onReceiveAd();
            }
        });
    }
}
