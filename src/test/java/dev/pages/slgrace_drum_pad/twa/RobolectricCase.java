package dev.pages.slgrace_drum_pad.twa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AudioDevice;
import standin.MidiController;

/**
 * The host's part for every test: Robolectric keeps the app's static state between tests, so
 * each test starts from a fresh process as far as the app can tell (no bank in hand, a new audio
 * engine bound to this test's application, adverts not yet started).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RobolectricCase {

    @Before public void freshProcess() throws Exception {
        Session.bank = null;
        Session.previewBank = null;
        Session.bankSource = "";
        PerfRecorder.LAST = new ArrayList<>();
        PerfRecorder.LAST_BPM = 100f;
        Field engine = PadEngine.class.getDeclaredField("INSTANCE");
        engine.setAccessible(true);
        PadEngine old = (PadEngine) engine.get(null);
        if (old != null) old.stop();
        engine.set(null, null);
        clearStatics(HouseAds.class, BaseActivity.class);
        // FileProvider keeps each authority's folders for the process; each test has new ones.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Stand-ins listed in robolectric.properties get no Robolectric resetter call.
        AudioDevice.clear();
        MidiController.unplug();
    }

    /** Sets every static, non-final field of the classes back to false, 0 or null. */
    protected static void clearStatics(Class<?>... classes) throws Exception {
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
                f.setAccessible(true);
                Class<?> t = f.getType();
                if (t == boolean.class) f.setBoolean(null, false);
                else if (t == int.class) f.setInt(null, 0);
                else if (t == long.class) f.setLong(null, 0L);
                else if (t == float.class) f.setFloat(null, 0f);
                else if (t == double.class) f.setDouble(null, 0d);
                else if (!t.isPrimitive()) f.set(null, null);
            }
        }
    }

    /** The first view on the screen whose text starts with the given text, or null. */
    protected static TextView view(Activity a, String text) {
        return view(a.getWindow().getDecorView(), text);
    }

    /** The first view under root whose text starts with the given text, or null. */
    protected static TextView view(View root, String text) {
        for (TextView t : views(root, TextView.class)) if (t.getText().toString().startsWith(text)) return t;
        return null;
    }

    /** Every view of the type under root, root included, in screen order. */
    protected static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(views(g.getChildAt(i), type));
        return out;
    }

    /** Clicks the button whose label starts with the given text, as a finger would. */
    protected static void click(Activity a, String label) {
        TextView b = view(a, label);
        if (b == null) throw new AssertionError("No button " + label);
        b.performClick();
        idle();
    }

    /** A finger going down on (or lifting from) a view. */
    protected static void touch(View v, int action) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        idle();
    }

    /** Runs what is due on the main thread. */
    protected static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Waits for work on other threads, running the main thread's posts meanwhile. */
    protected static boolean waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle();
            if (done.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        idle();
        return done.getAsBoolean();
    }
}
