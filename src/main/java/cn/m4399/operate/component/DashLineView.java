/*
 * Draws a dashed line across the view, set up once in the constructor from the view's tag. The tag
 * is read as comma-separated direction, color, dash length and gap, with all whitespace stripped;
 * onDraw rebuilds a single path each frame and strokes it with the dash effect.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import cn.m4399.operate.DensityUtils;
import cn.m4399.operate.support.Res;

/**
 * 虚线控件，方向、颜色、线段长度与间隔由tag配置
 */
public class DashLineView extends View {
    private static final String HORIZONTAL_FLAG = "h";

    private final boolean horizontal;
    private final Paint paint;
    private final Path path;

    public DashLineView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The tag must be a String with at least four parts, e.g. "h, #cccccc, 4, 2"; any
        // direction other than h draws vertically, and the two lengths must be integers in dp.
        String[] attributes = ((String) getTag()).replaceAll("\\s*", "").split(",");
        horizontal = HORIZONTAL_FLAG.equalsIgnoreCase(attributes[0]);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(parseColor(attributes[1]));
        paint.setStyle(Paint.Style.STROKE);
        float on = DensityUtils.dpToPx(Integer.parseInt(attributes[2]));
        float off = DensityUtils.dpToPx(Integer.parseInt(attributes[3]));
        paint.setPathEffect(new DashPathEffect(new float[]{on, off}, 0));

        path = new Path();
    }

    /**
     * An invalid color is logged and the line becomes transparent.
     */
    private int parseColor(String colorString) {
        try {
            return Color.parseColor(colorString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return getResources().getColor(android.R.color.transparent);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        path.reset();
        // Horizontal lines use the height as stroke width and run at a quarter of the height, e.g.
        // height 8 puts the line at y = 2; vertical lines use the width and run along x = width.
        if (horizontal) {
            paint.setStrokeWidth(height);
            path.moveTo(0, height >> 2);
            path.lineTo(width, height >> 2);
        } else {
            paint.setStrokeWidth(width);
            path.moveTo(width, 0);
            path.lineTo(width, height);
        }
        canvas.drawPath(path, paint);
    }
}
