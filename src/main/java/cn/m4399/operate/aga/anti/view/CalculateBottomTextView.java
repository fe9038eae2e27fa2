/*
 * Trims the extra spacing a TextView leaves below the descent of its last visible line. onMeasure
 * lets the platform measure first, then calculateBottomGap compares the measured height against
 * the layout and subtracts the gap. The two Rect fields are scratch buffers that getLineBounds
 * fills on every measure pass.
 */
package cn.m4399.operate.aga.anti.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView 在测量时去掉最后一行可见文字下方多出的行间距，使高度贴合文字。
 */
public class CalculateBottomTextView extends TextView {
    /**
     * Allocated once in initRects and refilled by getLineBounds, so measuring creates no new
     * objects.
     */
    private Rect visibleLineRect;
    private Rect lastLineRect;

    public CalculateBottomTextView(Context context) {
        super(context);
        initRects();
    }

    public CalculateBottomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRects();
    }

    public CalculateBottomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initRects();
    }

    private void initRects() {
        visibleLineRect = new Rect();
        lastLineRect = new Rect();
    }

    private int calculateBottomGap() {
        // getMaxLines only exists from Jelly Bean, so older versions keep the normal height.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return 0;
        }
        if (getLineCount() <= 0) {
            return 0;
        }
        int lastLine = getLineCount() - 1;
        int visibleMaxLine = Math.min(getMaxLines(), getLineCount());
        int lastVisibleLine = visibleMaxLine - 1;
        if (lastVisibleLine < 0) {
            return 0;
        }

        Layout layout = getLayout();
        int lastVisibleBaseline = getLineBounds(lastVisibleLine, visibleLineRect);
        getLineBounds(lastLine, lastLineRect);
        int lastVisibleLineBottom = visibleLineRect.bottom;
        int lastLineBottom = lastLineRect.bottom;

        // The gap is taken only when the measured height equals the layout height minus the height
        // of the lines hidden by maxLines. Otherwise the method returns 0 and the height is left
        // as measured.
        if (getMeasuredHeight() == layout.getHeight() - (lastLineBottom - lastVisibleLineBottom)) {
            // Spacing between the descent and the line bottom. For example, bottom 120, baseline
            // 100 and descent 8 give a gap of 12.
            return lastVisibleLineBottom - (lastVisibleBaseline + layout.getPaint().getFontMetricsInt().descent);
        }
        return 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Must run first, because calculateBottomGap reads the layout and the measured height that
        // this call produces.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int bottomGap = calculateBottomGap();
        // Remove the bottom spacing.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() - bottomGap);
    }
}
