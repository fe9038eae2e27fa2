/*
 * Limits a scroll view's measured height to maxHeight, which is read from android:maxHeight in XML
 * or set later from a dimension resource or a pixel value. The setters do not request a new
 * layout, so a new limit applies at the next measure pass.
 */
package cn.m4399.operate.support.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A scroll view with a specified maximum height.
 */
public class FiniteScrollView extends ScrollView {
    private int maxHeight;

    public FiniteScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs);
    }

    private void initFromAttributes(@NonNull Context context, @Nullable AttributeSet attrs) {
        TypedArray styled =
                context.obtainStyledAttributes(attrs, new int[]{android.R.attr.maxHeight});
        // Without the attribute, maxHeight stays 0.
        maxHeight = styled.getDimensionPixelSize(0, 0);
        styled.recycle();
    }

    /**
     * Sets the maximum height by resource id(dp).
     *
     * @param height Maximum height
     */
    void setMaxHeightDip(int height) {
        // Takes a dimension resource ID, not a size, and stores its pixel value.
        maxHeight = getResources().getDimensionPixelOffset(height);
    }

    /**
     * Sets the maximum height by value(px)
     *
     * @param height Maximum height in pixel
     */
    public void setMaxHeightPixel(int height) {
        maxHeight = height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isInEditMode()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        final int maxDefHeight = MeasureSpec.getSize(heightMeasureSpec);

        // A larger spec size becomes AT_MOST maxHeight, so with maxHeight 500, EXACTLY 800 turns
        // into AT_MOST 500. With maxHeight 0, any positive size becomes AT_MOST 0, giving a
        // zero-height view.
        if (maxDefHeight > maxHeight) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
