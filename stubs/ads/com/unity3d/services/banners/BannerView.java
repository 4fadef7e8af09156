// Stand-in for Unity Ads' banner (the real SDK is not on this build's class path). A load always
// succeeds on the main thread; what it shows is a plain placeholder naming the network.
package com.unity3d.services.banners;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class BannerView extends TextView {

    public interface IListener {
        void onBannerLoaded(BannerView b);
        void onBannerShown(BannerView b);
        void onBannerClick(BannerView b);
        void onBannerFailedToLoad(BannerView b, BannerErrorInfo e);
        void onBannerLeftApplication(BannerView b);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable answer = this::loaded;
    private IListener listener;

    public BannerView(Activity a, String placementId, UnityBannerSize size) {
        super(a);
        setGravity(Gravity.CENTER);
        float d = a.getResources().getDisplayMetrics().density;
        setMinWidth((int) (size.width * d));
        setMinHeight((int) (size.height * d));
    }

    public void setListener(IListener l) { listener = l; }

    public void load() { main.post(answer); }

    /** A destroyed banner answers no pending load. */
    public void destroy() { main.removeCallbacks(answer); }

    private void loaded() {
        // Opaque once loaded, so it covers the branded strip beneath it.
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.DKGRAY);
        setText("Unity Ads");
        listener.onBannerLoaded(this);
    }
}
