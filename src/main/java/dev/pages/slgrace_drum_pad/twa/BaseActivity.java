package dev.pages.slgrace_drum_pad.twa;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;

/**
 * The base of every screen. It joins the parts that the screens share: the settings, the one
 * audio engine (started here, with the low-latency choice from Settings), the performance
 * recorder that every pad strike feeds, the bank's saved mix, the practice clock the coach
 * reads, and the advert switches.
 */
public class BaseActivity extends Activity {

    /**
     * One recorder for every screen: LearnActivity starts it, and pad strikes made on any screen
     * land in it through the engine's hit listener.
     */
    protected static final PerfRecorder PERF = new PerfRecorder();
    /** HouseAds.init runs once per process. */
    private static boolean adsInitDone;

    protected Prefs prefs;
    protected PadEngine engine;
    /** When this screen last came to the front, for the practice clock. */
    private long frontSince;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new Prefs(this);
        engine = PadEngine.get(this);
        engine.setLowLatencyProfile(prefs.lowLatency());
        // The master volume that the Mixer stored holds after a restart too.
        engine.synth.masterGain = prefs.master();
        engine.start();
        engine.setHitListener(PERF::onHit);
        // The saved mix of the bank in hand reaches the synth, so it holds after a restart.
        Session.ensureBank(this);
        Session.applyMixer(engine.synth);
        // Entitlement keeps HouseAds.AD_FREE in step with the buyer's ad-free state.
        Entitlement.adFree(this);
        if (!adsInitDone) { adsInitDone = true; HouseAds.init(this); }
    }

    @Override protected void onResume() {
        super.onResume();
        frontSince = SystemClock.elapsedRealtime();
        Entitlement.adFree(this);
        // Once the screen is up, the advert networks start (a no-op after the first time).
        getWindow().getDecorView().post(() -> HouseAds.lazyInit(this));
    }

    @Override protected void onPause() {
        super.onPause();
        prefs.addPracticeSeconds((SystemClock.elapsedRealtime() - frontSince) / 1000L);
    }

    /** Plays a pad of the bank in hand. */
    protected void strike(int pad, float vel) { Session.strike(this, pad, vel); }
}
