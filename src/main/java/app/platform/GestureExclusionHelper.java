/*
 * Sets a view's system gesture exclusion rectangles on Android 10 and later: either most of the
 * screen above a 16dp bottom strip, or a single empty rectangle that excludes nothing.
 */
package app.platform;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;

public class GestureExclusionHelper {

    public static void applyGestureExclusion(Activity activity, View view, boolean enableMargin) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        // Null arguments and a destroyed or finishing activity leave the view untouched.
        if (view == null || activity == null || activity.isDestroyed() || activity.isFinishing()) return;

        Rect region = new Rect();
        ArrayList<Rect> rects = new ArrayList<>(2);

        if (enableMargin) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Example: a 1080x2340 display at density 3.0 gives a 48px strip, so the rectangle is
            // (0, 0, 1080, 2292).
            int height = metrics.heightPixels;
            int width = metrics.widthPixels;
            float density = metrics.density;

            // Excludes the whole screen except a 16dp strip at the bottom.
            region = new Rect(0, 0, width, height - (int) (density * 16));
            rects.add(region);
        } else {
            // Passing the empty rectangle still replaces whatever rectangles the view had before.
            rects.add(region);
        }

        view.setSystemGestureExclusionRects(rects);
    }
}
