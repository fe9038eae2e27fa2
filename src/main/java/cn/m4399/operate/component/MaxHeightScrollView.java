/*
 * A ScrollView whose measured height is capped, by default at the notice dialog scroll height
 * dimension.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import cn.m4399.operate.support.Res;

/**
 * The {@link ScrollView} with max height limit.
 */
public class MaxHeightScrollView extends ScrollView {
    private int maxHeight = getResources().getDimensionPixelOffset(
            Res.dimen("m4399_ope_notice_dialog_scroll_height"));

    public MaxHeightScrollView(Context context) {
        super(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Takes a dimension resource id, not pixels, and converts it to pixels; a dimension of 0 turns
     * the cap off.
     */
    public void setMaxHeight(int resId) {
        this.maxHeight = getResources().getDimensionPixelOffset(resId);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a positive cap, the parent's height spec is replaced by AT_MOST maxHeight. The view
        // may be shorter but never taller, even when the parent offers more space or asks for an
        // exact height.
        if (maxHeight > 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    maxHeight, MeasureSpec.AT_MOST
            );
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
