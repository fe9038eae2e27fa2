/*
 * Caps a LinearLayout's measured height at a dimension resource. The cap is customHeight when it
 * is set, otherwise m4399_dialog_finite_height.
 */
package cn.m4399.operate.extension.fab;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import cn.m4399.operate.support.Res;

public class FiniteLayout extends LinearLayout {

    /**
     * A dimension resource id, not pixels; zero selects the default dimension.
     */
    private int customHeight = 0;

    public FiniteLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * requestLayout makes the new cap take effect on the next measure pass.
     */
    public void setCustomHeight(int customHeight) {
        this.customHeight = customHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeight =  MeasureSpec.getSize(heightMeasureSpec);
        // In the layout editor the cap is read through getResources directly; at run time it is
        // read through Res.getDimen.
        int maxHeightDim = isInEditMode() ? getResources().getDimensionPixelOffset(
                customHeight == 0 ? Res.dimen("m4399_dialog_finite_height") : customHeight) :
                Res.getDimen(customHeight == 0 ? Res.dimen("m4399_dialog_finite_height") : customHeight);
        // Only a larger available size is replaced, by an AT_MOST spec of the cap. For example,
        // available 900 px with a cap of 600 px becomes AT_MOST 600, while available 500 px keeps
        // the parent's spec unchanged.
        if (maxHeight > maxHeightDim) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    maxHeightDim, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
