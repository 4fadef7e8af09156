// Stand-in for AdMob's banner (the real SDK is not on this build's class path). A load answers
// on the main thread: it fails, as AdMob does, with an invalid-request error when the ad unit id
// is not of AdMob's "ca-app-pub-<digits>/<digits>" form, and otherwise shows a plain
// placeholder naming the network.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    private String unitId;
    private AdListener listener;

    public AdView(Context c) {
        super(c);
        setGravity(Gravity.CENTER);
    }

    public void setAdSize(AdSize s) {
        float d = getResources().getDisplayMetrics().density;
        setMinWidth((int) (s.width * d));
        setMinHeight((int) (s.height * d));
    }

    public void setAdUnitId(String id) { unitId = id; }

    public void setAdListener(AdListener l) { listener = l; }

    public void loadAd(AdRequest r) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!unitId.matches("ca-app-pub-\\d+/\\d+")) {
                listener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST,
                        "Invalid ad unit id: " + unitId));
                return;
            }
            // Opaque once loaded, so it covers the branded strip beneath it.
            setBackgroundColor(Color.LTGRAY);
            setTextColor(Color.DKGRAY);
            setText("AdMob");
        });
    }
}
