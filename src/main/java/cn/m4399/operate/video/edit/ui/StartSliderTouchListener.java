/*
 * Drives the start handle: each horizontal drag step moves the selection's left edge by the
 * finger's pixel delta, and release posts a task snapping the cursor to the new start.
 */
package cn.m4399.operate.video.edit.ui;

import android.view.MotionEvent;
import android.view.View;

class StartSliderTouchListener extends VideoEditSeekBarView.BaseDragTouchListener {

    final VideoEditSeekBarView seekBarView;

    StartSliderTouchListener(VideoEditSeekBarView seekBarView) {
        this.seekBarView = seekBarView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // 拖动时禁止父view拿到滑动流事件
        seekBarView.scrollView.requestDisallowInterceptTouchEvent(true);

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                seekBarView.post(new StartSliderPostRunnable(this));
                break;
        }
        return super.onTouch(v, event);
    }

    @Override
    protected void onDrag(float offsetX, float offsetY) {
        // The int cast truncates toward zero, so a sub-pixel delta moves nothing and is lost,
        // because the base class has already advanced its last position.
        if (offsetX != 0) {
            seekBarView.moveStartSlider((int) offsetX);
        }
    }
}
