package cn.m4399.operate.support.component.progress;

import android.support.v4.widget.CircularProgressDrawable;
import android.widget.ImageView;

import cn.m4399.operate.support.Res;

/**
 * Circle progress controller, you can apply to an image for display.
 */
public class CircleProgressController {
    public static final int LARGE = 0;
    public static final int DEFAULT = 1;
    public static final int SMALL = 2;

    /**
     * Apply the default progress view to.
     *
     * @param progressView A progress view
     */
    public static void apply(ImageView progressView) {
        apply(progressView, Res.getColor(Res.color("m4399_color_progress")), DEFAULT);
    }

    /**
     * size takes one of LARGE, DEFAULT or SMALL; the one color is used as a single-entry color
     * scheme.
     */
    public static void apply(ImageView progressView, int color, int size) {
        // LARGE and DEFAULT are the drawable's own style values; SMALL draws as DEFAULT.
        CircularProgressDrawable indicator = new CircularProgressDrawable(progressView.getContext());
        indicator.setStyle(size);
        indicator.setColorSchemeColors(new int[]{color});
        // The animation starts before the drawable is attached, and stop detaches it by clearing
        // the image.
        indicator.start();
        progressView.setImageDrawable(indicator);
    }

    public static void stop(ImageView progressView) {
        progressView.setImageDrawable(null);
    }
}
