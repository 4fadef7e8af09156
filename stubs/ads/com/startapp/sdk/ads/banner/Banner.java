// Stand-in for Start.io's banner (the real SDK is not on this build's class path). Like the real
// one it loads itself once made; what it shows is a plain placeholder naming the network.
package com.startapp.sdk.ads.banner;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class Banner extends TextView {

    public Banner(Activity a) {
        super(a);
        setGravity(Gravity.CENTER);
        // Standard banner size, 320 x 50 dp.
        float d = a.getResources().getDisplayMetrics().density;
        setMinWidth((int) (320 * d));
        setMinHeight((int) (50 * d));
        new Handler(Looper.getMainLooper()).post(() -> {
            // Opaque once loaded, so it covers the branded strip beneath it.
            setBackgroundColor(Color.LTGRAY);
            setTextColor(Color.DKGRAY);
            setText("Start.io");
        });
    }
}
