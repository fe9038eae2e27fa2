/*
 * Caps a linear layout's measured height at a dimension resource, leaving width and shorter height
 * specs unchanged.
 */
package cn.m4399.operate.support.component;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cn.m4399.operate.support.Res;

/**
 * A linear layout with a specified maximum height. It has the same effect
 * as the {@link MaxHeightScrollView}, but doesn't support scrolling.
 */
public class FiniteLinearLayout extends LinearLayout {
    public FiniteLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int maxDefHeight = MeasureSpec.getSize(heightMeasureSpec);
        int finiteHeightPixel;
        if (isInEditMode()) {
            finiteHeightPixel =
                    getResources().getDimensionPixelOffset(Res.dimen("m4399_dialog_finite_height"));
        } else {
            finiteHeightPixel = Res.getDimen(Res.dimen("m4399_dialog_finite_height"));
        }
        // Only a larger incoming size is replaced, and always with AT_MOST so the children can
        // still be shorter. For example, with a limit of 600, EXACTLY 1000 becomes AT_MOST 600,
        // while EXACTLY 400 stays exact. An UNSPECIFIED spec of size 0 is left uncapped.
        if (maxDefHeight > finiteHeightPixel) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(finiteHeightPixel, MeasureSpec.AT_MOST);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
