/*
 * Runs once a second on the view's timer thread. It writes the elapsed-time label, redraws while
 * recording, and at 900 seconds posts a FinishTask.
 */
package cn.m4399.operate.video.record.sus;

import cn.m4399.operate.video.record.container.RecordContainer;

class ProgressTicker implements Runnable {
    final SuspensionView view;

    ProgressTicker(SuspensionView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.state.render.label = RecordContainer.getInstance().storage.formatDuration(view.elapsedSeconds * 1000L);
        if (!view.stopped) {
            // postInvalidate is used because this runs on the executor thread, not the UI thread.
            view.postInvalidate();
        }
        if (view.elapsedSeconds == 900) {
            // Finish once 900 seconds have elapsed.
            RecordContainer.getInstance().postDelayed(new FinishTask(this), 0);
        }
        // Counted after the label is written, so the first tick shows zero.
        view.elapsedSeconds++;
    }
}
