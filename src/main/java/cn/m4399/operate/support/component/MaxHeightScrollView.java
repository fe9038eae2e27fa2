package cn.m4399.operate.support.component;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ScrollView;

import cn.m4399.operate.support.Res;

/**
 * A scroll view with a specified maximum height.
 * <p>
 * The max height can be set by:
 * <p>1、set by view's tag in xml.</p>
 * <p>2、set resource id of dimension in java code.</p>
 * <p>3、set int value in java code.</p>
 */
public class MaxHeightScrollView extends ScrollView {
    private int maxHeight;

    public MaxHeightScrollView(Context context) {
        super(context);
        initMaxHeight();
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMaxHeight();
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initMaxHeight();
    }

    /**
     * A numeric view tag is taken as raw pixels; an empty tag or a parse failure falls back to the
     * default content height dimension.
     */
    private void initMaxHeight() {
        String maxHeightName = (String) getTag();
        try {
            if (!TextUtils.isEmpty(maxHeightName)) {
                // A non-numeric tag throws NumberFormatException, and the catch block applies the
                // same default.
                maxHeight = Integer.parseInt(maxHeightName);
            } else {
                maxHeight = getResources().getDimensionPixelOffset(
                        Res.dimen("m4399_dialog_max_content_height"));
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();

            maxHeight = getResources().getDimensionPixelOffset(
                    Res.dimen("m4399_dialog_max_content_height"));
        }
    }

    /**
     * Sets the maximum height by resource id(dp).
     *
     * @param height Maximum height
     */
    void setMaxHeight(int height) {
        this.maxHeight = getResources().getDimensionPixelOffset(height);
    }

    /**
     * Sets the maximum height by value(px)
     *
     * @param height Maximum height in pixel
     */
    public void setMaxHeightIntValue(int height) {
        this.maxHeight = height;
    }

    /**
     * Unlike FiniteScrollView, this always forces AT_MOST maxHeight when it is positive, even if
     * the parent offered less or an exact size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxHeight > 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
