/*
 * Carries one progress value and forwards it to the dispatcher's callback when the main-thread
 * handler runs it.
 */
package cn.m4399.operate;

class ProgressRunnable implements Runnable {

    ProgressRunnable(ProgressDispatcher dispatcher, float progress) {
        this.dispatcher = dispatcher;
        this.progress = progress;
    }

    final ProgressDispatcher dispatcher;
    final float progress;

    @Override
    public void run() {
        dispatcher.callback.onProgress(progress);
    }
}
