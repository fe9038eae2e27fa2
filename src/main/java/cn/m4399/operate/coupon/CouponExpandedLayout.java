/*
 * Caps this layout's measured height: when the parent offers more than the limit, the height spec
 * becomes AT_MOST the limit. The limit comes from setMaxHeight, or, if still zero at first
 * measure, from the finite dialog height dimension.
 */
package cn.m4399.operate.coupon;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import cn.m4399.operate.support.Res;

public class CouponExpandedLayout extends LinearLayout {

    private int maxHeight;

    public CouponExpandedLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        if (maxHeight == 0) {
            maxHeight = isInEditMode() ?
                    getResources().getDimensionPixelOffset(Res.dimen("m4399_dialog_finite_height")) :
                    Res.getDimen(Res.dimen("m4399_dialog_finite_height"));
        }

        // E.g. a 1200px offer against an 800px cap measures with AT_MOST 800, so shorter content
        // can still shrink below the cap.
        if (height > maxHeight) {
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    void setMaxHeight(int dimenResId) {
        this.maxHeight = getResources().getDimensionPixelOffset(dimenResId);
    }
}
