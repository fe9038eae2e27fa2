/*
 * Horizontal scroll view that forwards scroll changes to its own listener type. A one-shot flag
 * drops a single notification. The base scroll handling always runs first, and only the forwarding
 * is skipped.
 */
package cn.m4399.operate.video.edit.ui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

public class VideoEditHorizontalScrollView extends HorizontalScrollView {
    private boolean suppressNextScroll;
    private OnScrollChangeListener scrollListener;

    public VideoEditHorizontalScrollView(Context context) {
        super(context);
    }

    public VideoEditHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEditHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Applies to the next onScrollChanged call only, which clears the flag. Passing false cancels
     * a pending skip.
     */
    public void setSuppressNextScroll(boolean suppress) {
        suppressNextScroll = suppress;
    }


    @Nullable
    public OnScrollChangeListener getOnScrollChangeListener() {
        return scrollListener;
    }


    public void setOnScrollChangeListener(@Nullable OnScrollChangeListener listener) {
        scrollListener = listener;
    }


    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (suppressNextScroll) {
            suppressNextScroll = false;
            return;
        }

        // With no listener set, changes are dropped; setting null stops forwarding.
        if (scrollListener != null) {
            scrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    public interface OnScrollChangeListener {
        void onScrollChanged(View scrollView, int l, int t, int oldl, int oldt);
    }
}
