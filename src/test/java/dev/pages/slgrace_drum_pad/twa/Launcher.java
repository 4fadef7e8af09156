/*
 * Renders the home menu to an image and prints its texts. start builds MainActivity and prints
 * every TextView in the content ScrollView. It then lays out the scroll's child at the display
 * width with unbounded height, so the whole menu is drawn, not only the part that fits on screen.
 * The NATIVE graphics mode makes Robolectric draw real pixels into the bitmap, which is saved as a
 * PNG.
 */
package dev.pages.slgrace_drum_pad.twa;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host (README: the start command). It does the host's part: launches
 * MainActivity through resume, prints the texts of its views and saves a screenshot of the whole
 * menu as target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends RobolectricCase {

    @Test public void start() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ScrollView scroll = (ScrollView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        print(scroll);
        View menu = scroll.getChildAt(0);
        int w = a.getResources().getDisplayMetrics().widthPixels;
        // UNSPECIFIED height lets the menu take its full length rather than the screen's height.
        menu.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        menu.layout(0, 0, w, menu.getMeasuredHeight());
        Bitmap shot = Bitmap.createBitmap(w, menu.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(shot);
        // Filling with Ui.BG first gives the image the app's background instead of transparency.
        c.drawColor(Ui.BG);
        menu.draw(c);
        File out = new File("target/start-screen.png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    /**
     * Depth first: a view's text is printed before its children, which follow in child order.
     */
    private static void print(View v) {
        if (v instanceof TextView) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
