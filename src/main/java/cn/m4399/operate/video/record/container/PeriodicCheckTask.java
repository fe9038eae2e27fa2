/*
 * Runs on the service's executor during recording to check free storage again, and routes each
 * result to a new CheckResultListener.
 */
package cn.m4399.operate.video.record.container;

class PeriodicCheckTask implements Runnable {
    final RecordStartListener listener;

    PeriodicCheckTask(RecordStartListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.service.checkStorage(listener.checker, new CheckResultListener(this));
    }
}
