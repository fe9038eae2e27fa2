/*
 * Posted when a finger lifts from the start handle, it scrolls the strip so the cursor lands on
 * the start mark and notifies immediately.
 */
package cn.m4399.operate.video.edit.ui;

class StartSliderPostRunnable implements Runnable {

    final StartSliderTouchListener startSliderTouchListener;

    StartSliderPostRunnable(StartSliderTouchListener startSliderTouchListener) {
        this.startSliderTouchListener = startSliderTouchListener;
    }

    @Override
    public void run() {
        startSliderTouchListener.seekBarView.scrollByAndNotify(startSliderTouchListener.seekBarView.getStartD() - startSliderTouchListener.seekBarView.getCurrentD(), true);
    }
}
