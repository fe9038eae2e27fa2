/*
 * Lets the user pick a trim range and a playback position, in milliseconds, over a strip of video
 * snapshots. Times map linearly to pixels along the snapshot view's width. The selection is
 * sliderView's left margin and width, and the current position is the cursor button's on-screen
 * offset from the snapshot view, so scrolling changes it. setRange sizes the strip and defers
 * slider placement to the next onLayout, when widths are known. Handle drags resize the selection,
 * scrolls past a mark are pulled back, and changes reach OnChangedListener.
 */
package cn.m4399.operate.video.edit.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.support.Res;

import java.util.Locale;

/**
 * 视频裁剪控件
 */
public class VideoEditSeekBarView extends LinearLayout {

    // 进度条及滑块view
    VideoEditHorizontalScrollView scrollView;
    // hsv包裹的fl
    private FrameLayout contentLayout;
    // fl内容中的进度条内容
    private RelativeLayout progressLayout;
    // 完整截图的view
    private VideoEditSeekBarSnapshotView snapshotView;
    // 选中区域的slider
    private View sliderView;
    /**
     * sliderView's span includes both handle widths, so the marks sit at the handles' inner edges.
     */
    private FrameLayout startSlider;
    private FrameLayout endSlider;
    // 当前位置按钮
    private Button currentButton;
    // 视频起始时间、时长与最短裁剪长度
    private int rangeStart;
    private int rangeLength;
    private int minSpan;
    // 播放的时间
    private TextView timeText;
    /**
     * Set by setRange so slider placement waits for the next layout.
     */
    private boolean pendingLayout = false;
    // 当前时间变更的回调
    private OnChangedListener changedListener;

    /**
     * The flag is true for scrolls and handle releases, false when the position comes from
     * setCurrentTime.
     */
    public interface OnChangedListener {
        void onTimeChanged(int currentTime, boolean start);
    }

    public VideoEditSeekBarView(Context context) {
        this(context, null);
    }

    public VideoEditSeekBarView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoEditSeekBarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Runs from the constructor, so every field it looks up is set before any public method can be
     * called.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        // 把视频裁剪内容view加载到该布局中
        LayoutInflater.from(getContext()).inflate(Res.layout("m4399_ope_video_edit_view"), this, true);
        // 滑动view
        scrollView = findViewById(Res.id("m4399_ope_id_hsv_layout"));
        // 滑动view的子view
        contentLayout = findViewById(Res.id("m4399_ope_id_fl_layout"));
        // 显示进度条的位置范围
        progressLayout = findViewById(Res.id("m4333_ope_id_rl_layout"));
        // 显示当前播放进度时间
        timeText = findViewById(Res.id("m4399_ope_id_tv_time_text"));
        // 显示截图
        snapshotView = findViewById(Res.id("m4399_ope_id_sbsv_snapshot"));

        sliderView = findViewById(Res.id("m4399_ope_id_v_slider"));
        startSlider = findViewById(Res.id("m4399_ope_id_fl_slider_start"));
        endSlider = findViewById(Res.id("m4399_ope_id_fl_slider_end"));
        currentButton = findViewById(Res.id("m4399_ope_id_btn_slider_current"));

        // 添加滑块的拖动事件监听
        startSlider.setOnTouchListener(new StartSliderTouchListener(this));
        endSlider.setOnTouchListener(new EndSliderTouchListener(this));

        // A scroll that carries the cursor past a mark is followed by a smooth scroll back by the
        // overshoot; only a scroll that stays inside notifies. Example: start mark 100 px, cursor
        // 80 px gives correct = 20, and raising scrollX by 20 shifts the strip left so the cursor
        // reads 100.
        scrollView.setOnScrollChangeListener(new VideoEditHorizontalScrollView.OnScrollChangeListener() {
            /**
             * 该方法是在设置滚动条偏移之后执行的
             */
            @Override
            public void onScrollChanged(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // 记录滚动的偏移量
                int offset = scrollX - oldScrollX;
                // Overshoot is measured from the cursor's current position, which already reflects
                // this scroll.
                int currentOffset = getCurrentD();
                int startOffset = getStartD();
                int endOffset = getEndD();

                int correct = 0;
                if (currentOffset < startOffset) {
                    // 超出刻度范围时修正偏移量, 使刻度滚到开始刻度
                    correct = startOffset - currentOffset;
                } else if (currentOffset > endOffset) {
                    // 超出刻度范围时修正偏移量, 使刻度滚动到结束刻度
                    correct = endOffset - currentOffset;
                }

                if (correct != 0) {
                    scrollX += correct;
                    scrollView.smoothScrollTo(scrollX, scrollY);
                    scrollView.smoothScrollTo(scrollX, scrollY);
                } else {
                    // 正常监听滑动刻度
                    notifyChanged(true);
                }
            }
        });
    }

    /**
     * Spreads the selection over the full range and puts the cursor at its start. Each setter
     * checks against the other's current time, so start is placed before end.
     */
    private void syncSliderPositions() {
        setStartTime(rangeStart);
        setEndTime(rangeStart + rangeLength);
        setCurrentTime(rangeStart);
        snapshotView.startSnapshots();
        updateTimeText();
    }

    /**
     * 把当前时间位置换算为时间数字
     */
    private int pixelToTime(int pixel) {
        // Example: snapshot width 1000 px, range 0..60000 ms, pixel 250 gives 15000 ms.
        return rangeStart + (int) (pixel / (float) snapshotView.getWidth() * rangeLength);
    }

    /**
     * 把时间转换为绝对位置
     */
    private int timeToPixel(int time) {
        // Takes a duration from the range start and truncates toward zero; 15000 of 60000 ms on
        // 1000 px gives 250.
        return (int) (time / (float) rangeLength * snapshotView.getWidth());
    }

    /**
     * With rangeStart 5000, the time 20000 maps like a duration of 15000.
     */
    private int timeToPixelOffset(int time) {
        return timeToPixel(time - rangeStart);
    }

    /**
     * 获取开始刻度相对截图的偏移量
     */
    final int getStartD() {
        RelativeLayout.LayoutParams sliderLP = (RelativeLayout.LayoutParams) sliderView.getLayoutParams();
        RelativeLayout.LayoutParams snapshotLP = (RelativeLayout.LayoutParams) snapshotView.getLayoutParams();
        // It is 0 when the start handle's inner edge lines up with the strip's left edge.
        return sliderLP.leftMargin + startSlider.getWidth() - snapshotLP.leftMargin;
    }

    /**
     * 获取结束刻度相对截图的偏移量
     */
    final int getEndD() {
        RelativeLayout.LayoutParams sliderLP = (RelativeLayout.LayoutParams) sliderView.getLayoutParams();
        RelativeLayout.LayoutParams snapshotLP = (RelativeLayout.LayoutParams) snapshotView.getLayoutParams();
        // Selection's right edge minus the end handle width, measured from the strip's left edge.
        return sliderLP.leftMargin + sliderView.getWidth() - endSlider.getWidth() - snapshotLP.leftMargin;
    }

    /**
     * 获取当前位置按钮相对截图的偏移量
     */
    final int getCurrentD() {
        int[] xy1 = new int[2];
        snapshotView.getLocationOnScreen(xy1);

        int[] xy2 = new int[2];
        currentButton.getLocationOnScreen(xy2);

        // Screen positions reflect the current scroll without reading the scroll offset; both
        // views must be laid out.
        return xy2[0] - xy1[0];
    }

    /**
     * 把滑块区域宽度限制在最短时长与截图总宽之间
     */
    private int clampEndPosition(int px) {
        int sliderWidth = startSlider.getWidth() + endSlider.getWidth();
        int minWidth = timeToPixel(minSpan);
        // Example: handles 40+40 px, strip 1000 px, minSpan 3000 of 60000 ms gives bounds 130 and
        // 1080; if the bounds cross, the upper one wins.
        return Math.min(Math.max(px, sliderWidth + minWidth), sliderWidth + snapshotView.getWidth());
    }

    /**
     * 基于给定的有效拖拽坐标，获取拖拽后对应的开始刻度坐标
     */
    private int clampStartPosition(int px) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) snapshotView.getLayoutParams();
        int marginWidth = lp.leftMargin;
        int sliderWidth = startSlider.getWidth();
        // Lowest left margin, at which the start mark is 0. There is no upper bound here;
        // moveStartSlider gets that from clampEndPosition.
        return Math.max(px, marginWidth - sliderWidth);
    }

    @SuppressLint("SetTextI18n")
    private void updateTimeText() {
        int start = getStartTime();
        int end = getEndTime();
        int length = end - start;
        // Example: start 5000, end 20000, cursor at 3000 ms shows 00:00/00:15.
        int currentTime = Math.min(Math.max(getCurrentTime() - start, 0), length);

        timeText.setText(formatTime(currentTime) + "/" + formatTime(length));
    }

    @NonNull
    private String formatTime(int ms) {
        // Rounds to whole seconds first: 3725400 ms shows as 1:02:05, and 65400 ms as 01:05 with
        // no hour field.
        int sec = Math.round(ms / 1000.f);
        int min = sec / 60;
        int hours = min / 60;
        min = min % 60;
        sec = sec % 60;

        return hours > 0
                ? String.format(Locale.CHINA, "%d:%02d:%02d", hours, min, sec)
                : String.format(Locale.CHINA, "%02d:%02d", min, sec);
    }

    /**
     * Moves the left edge by offset px while the right edge stays put. The width is clamped first,
     * and the left margin derived from it is clamped so the start mark stays at or after 0.
     * Example: width 500, margin 100, offset 30 gives width 470 and margin 130, right edge still
     * 600.
     */
    final void moveStartSlider(int offset) {
        int sliderWidth = sliderView.getWidth();

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) sliderView.getLayoutParams();
        int startOffset = clampEndPosition(sliderWidth - offset);
        startOffset = clampStartPosition(sliderWidth - startOffset + lp.leftMargin);

        // Uses the old leftMargin, so the new width plus the new margin still equals the old right
        // edge after the start clamp.
        lp.width = sliderWidth - startOffset + lp.leftMargin;
        lp.leftMargin = startOffset;
        // A defined start margin takes precedence over leftMargin when margins resolve, so both
        // are set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.setMarginStart(startOffset);
        }

        sliderView.setLayoutParams(lp);
        updateTimeText();
    }

    final void moveEndSlider(int offset) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) sliderView.getLayoutParams();
        // Only the width changes, so the start mark stays put.
        lp.width = clampEndPosition(sliderView.getWidth() + offset);
        sliderView.setLayoutParams(lp);

        updateTimeText();
    }

    /**
     * Reports the new time directly and passes the flag on to the listener.
     */
    final void scrollByAndNotify(int offset, boolean immediately) {
        scrollView.setSuppressNextScroll(true);
        scrollView.scrollBy(offset, 0);
        notifyChanged(immediately);
    }

    private void notifyChanged(boolean immediately) {
        int currentTime = getCurrentTime();
        updateTimeText();
        // 通知时间变更
        if (null != changedListener) {
            changedListener.onTimeChanged(currentTime, immediately);
        }
    }

    /**
     * 根据总时长，计算截图容器拉伸所用的基准时长
     */
    private float computeZoomScale(int baseLength) {
        // Returns the ms one content width stands for: 10000 ms for videos up to 100000 ms, then a
        // tenth of the length, so the strip spans at most 10 widths. Examples: 5000 and 60000 give
        // 10000, and 200000 gives 20000.
        float scale = Math.max(1F, baseLength / MAX_SCALE_THRESHOLD);
        scale = Math.min(scale, MAX_ZOOM_FACTOR);
        scale = Math.max(baseLength / scale, MAX_SCALE_THRESHOLD);

        return scale;
    }

    /**
     * clampEndPosition(0) yields the narrowest allowed width, so the selection starts collapsed at
     * the far left until syncSliderPositions widens it.
     */
    private void resetStartSlider() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) sliderView.getLayoutParams();
        lp.leftMargin = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.setMarginStart(0);
        }
        lp.width = clampEndPosition(0);
        sliderView.setLayoutParams(lp);
    }

    /**
     * 根据总时长, 计算快照截图容器宽度
     */
    private int computeSnapshotWidth(int length) {
        int startSliderWidth = startSlider.getWidth();
        int endSliderWidth = endSlider.getWidth();
        int scrollContentWidth = scrollView.getWidth() - startSliderWidth - endSliderWidth;
        float zoom = computeZoomScale(length);
        // Example: scroll view 1080 px, handles 40 each, 60000 ms gives 6 × 1000 + 80 = 6080 px.
        return (int) ((length / zoom) * scrollContentWidth) + startSliderWidth + endSliderWidth;
    }

    private void updateSnapshotWidth(int length) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) progressLayout.getLayoutParams();
        lp.width = computeSnapshotWidth(length);
        progressLayout.setLayoutParams(lp);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Half the view's width of padding on each side lets either end of the content scroll to
        // the view's horizontal middle; it is recomputed on each layout.
        int padding = (r - l) / 2;
        contentLayout.setPadding(padding, 0, padding, 0);
        super.onLayout(changed, l, t, r, b);
        // A new range is applied here so the time conversions use the snapshot width from this
        // layout.
        if (pendingLayout) {
            syncSliderPositions();
            pendingLayout = false;
        } else {
            updateTimeText();
        }
    }

    public int getStartTime() {
        return pixelToTime(getStartD());
    }

    public int getEndTime() {
        return pixelToTime(getEndD());
    }

    public int getCurrentTime() {
        return pixelToTime(getCurrentD());
    }

    public void setStartTime(int start) {
        // Ignored outside rangeStart up to the current end time.
        if (start >= rangeStart && start <= getEndTime()) {
            moveStartSlider(timeToPixelOffset(start) - getStartD());
        }
    }

    public void setEndTime(int end) {
        // Ignored outside the current start time up to the range end.
        if (end >= getStartTime() && end <= rangeStart + rangeLength) {
            moveEndSlider(timeToPixelOffset(end) - getEndD());
        }
    }

    public void setCurrentTime(int current) {
        // Out-of-range times are ignored; the strip scrolls by the pixel gap between target and
        // cursor.
        if (current >= rangeStart && current <= rangeStart + rangeLength) {
            scrollByAndNotify(timeToPixelOffset(current) - getCurrentD(), false);
        }
    }

    public boolean isStartTrimmed() {
        return getStartTime() != rangeStart;
    }

    public boolean isEndTrimmed() {
        return getEndTime() != (rangeStart + rangeLength);
    }

    @Nullable
    public OnChangedListener getOnChangedListener() {
        return changedListener;
    }

    public void setOnChangedListener(@Nullable OnChangedListener listener) {
        changedListener = listener;
    }

    /**
     * 设置裁剪范围的起始时间、时长与最短裁剪时长
     */
    public void setRange(int start, int length, int min) {
        // minSpan is stored on every call, but a call repeating the current range keeps the user's
        // selection.
        minSpan = min;
        if (start != rangeStart || length != rangeLength) {
            rangeStart = start;
            rangeLength = length;
            resetStartSlider();
            updateSnapshotWidth(length);
            pendingLayout = true;
            // The snapshot view gets whole seconds; the division truncates.
            snapshotView.setRange(start / 1000, length / 1000);
        }
    }

    public void setPath(@NonNull String videoPath) {
        snapshotView.setPath(videoPath);
    }

    static abstract class BaseDragTouchListener implements View.OnTouchListener {

        /**
         * Raw screen coordinates keep deltas correct even though the dragged view itself moves.
         */
        private float lastX;
        private float lastY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float currentX = event.getRawX();
            float currentY = event.getRawY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = currentX;
                    lastY = currentY;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Deltas are per event, not from the start of the drag.
                    float offsetX = currentX - lastX;
                    float offsetY = currentY - lastY;

                    if (offsetX != 0 || offsetY != 0) {
                        onDrag(offsetX, offsetY);
                    }

                    lastX = currentX;
                    lastY = currentY;
                    break;

                default:
                    break;
            }
            // Consuming every event, ACTION_DOWN included, keeps the following MOVE and UP events
            // coming here.
            return true;
        }

        protected abstract void onDrag(float offsetX, float offsetY);
    }

    /**
     * At most this many content widths for the strip.
     */
    private static final float MAX_ZOOM_FACTOR = 10;
    /**
     * Ms per content width for short videos, and the divisor that sets the zoom.
     */
    private static final float MAX_SCALE_THRESHOLD = 10000.0f;
}
