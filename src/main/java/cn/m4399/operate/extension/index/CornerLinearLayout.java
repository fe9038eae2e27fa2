/*
 * Linear layout that clips itself so only its top edge is rounded: both top corners in portrait,
 * only the top-right in landscape. The radius is 12 dp in portrait and 4 dp in landscape. On API
 * 21 and above, clipping uses a view outline that is stretched past the edges that should stay
 * square. Older versions clip the canvas to a rounded path built from the per-corner radii and the
 * measured size. setClipDisabled turns clipping off.
 */
package cn.m4399.operate.extension.index;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.Res;

/**
 * Linear layout with rounded top corners.
 */

public class CornerLinearLayout extends LinearLayout {
    private final boolean portrait;
    /**
     * Eight values, an x and a y radius per corner, in the order Path.addRoundRect expects:
     * top-left, top-right, bottom-right, bottom-left.
     */
    private final float[] cornerRadii = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
    private final int cornerRadius;
    private boolean clipDisabled;
    private int viewWidth;
    private int viewHeight;

    public CornerLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        portrait = OperateCenter.getInstance().getConfig().isPortrait();
        // 12 dp in portrait or 4 dp in landscape, converted to pixels; for example, at density 3
        // portrait gives 36 px.
        cornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                portrait ? 12 : 4, Res.resource().getDisplayMetrics());

        // Portrait rounds both top corners, while landscape rounds only the top-right and leaves
        // the top-left square.
        setCornerRadii(portrait ? cornerRadius : 0, cornerRadius, 0, 0);
    }

    private void setCornerRadii(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        cornerRadii[0] = cornerRadii[1] = topLeft;
        cornerRadii[2] = cornerRadii[3] = topRight;
        cornerRadii[4] = cornerRadii[5] = 0;
        cornerRadii[6] = cornerRadii[7] = bottomLeft;
    }

    public void setClipDisabled(boolean clipDisabled) {
        this.clipDisabled = clipDisabled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Cached for the pre-Lollipop clip path built in onDraw.
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // When setClipDisabled(true) has been called, all clipping is skipped and the content
        // draws with square corners.
        if (!clipDisabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On API 21 and above the outline clips the whole view, including its children.
                setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        // Extend past the bottom (and the left edge in landscape)
                        // so only the top corners show as rounded.
                        int aroundWidth = (portrait ? 0 : -cornerRadius);
                        // For example, with radius 12 px and a 300 by 200 view in landscape, the
                        // rect is (-12, 0, 300, 212): the top-left and both bottom corners fall
                        // outside the view, leaving only the top-right rounded.
                        outline.setRoundRect(aroundWidth,
                                0, view.getWidth(),
                                view.getHeight() + cornerRadius, cornerRadius);
                    }
                });
                setClipToOutline(true);
            } else {
                // The path spans the measured size shifted by the current scroll position and uses
                // cornerRadii for the per-corner rounding.
                int scrollX = getScrollX();
                int scrollY = getScrollY();
                Path path = new Path();
                path.addRoundRect(new RectF(0f, scrollY,
                                scrollX + viewWidth,
                                scrollY + viewHeight),
                        cornerRadii,
                        Path.Direction.CW);
                canvas.clipPath(path);
            }
        }
        super.onDraw(canvas);
    }
}
