/*
 * Posted when a finger lifts from the end handle, it scrolls the strip so the cursor lands on the
 * end mark and notifies immediately.
 */
package cn.m4399.operate.video.edit.ui;

class EndSliderPostRunnable implements Runnable {

    final EndSliderTouchListener endSliderTouchListener;

    EndSliderPostRunnable(EndSliderTouchListener endSliderTouchListener) {
        this.endSliderTouchListener = endSliderTouchListener;
    }

    @Override
    public void run() {
        endSliderTouchListener.seekBarView.scrollByAndNotify(endSliderTouchListener.seekBarView.getEndD() - endSliderTouchListener.seekBarView.getCurrentD(), true);
    }
}
