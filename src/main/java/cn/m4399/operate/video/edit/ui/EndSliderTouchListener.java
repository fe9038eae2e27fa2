/*
 * Drives the end handle: each horizontal drag step resizes the selection by the finger's pixel
 * delta, and release posts a task snapping the cursor to the new end.
 */
package cn.m4399.operate.video.edit.ui;

import android.view.MotionEvent;
import android.view.View;

class EndSliderTouchListener extends VideoEditSeekBarView.BaseDragTouchListener {

    final VideoEditSeekBarView seekBarView;

    EndSliderTouchListener(VideoEditSeekBarView seekBarView) {
        this.seekBarView = seekBarView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // 拖动时禁止父view拿到滑动流事件
        seekBarView.scrollView.requestDisallowInterceptTouchEvent(true);

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // Posting runs the snap on a later pass of the UI loop, after the width set while
                // dragging has had a chance to lay out.
                seekBarView.post(new EndSliderPostRunnable(this));
                break;
        }
        return super.onTouch(v, event);
    }

    @Override
    protected void onDrag(float offsetX, float offsetY) {
        if (offsetX != 0) {
            seekBarView.moveEndSlider((int) offsetX);
        }
    }
}
