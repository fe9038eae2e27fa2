/*
 * Passed into doInBackground; each progress value it receives is posted through the owner's
 * main-thread handler, so reports reach the callback on the main thread in order.
 */
package cn.m4399.operate;

class ProgressDispatcher implements MainThreadTask.ProgressListener {

    ProgressDispatcher(MainThreadTask owner, final ProgressCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    final MainThreadTask owner;
    final ProgressCallback callback;

    @Override
    public void onProgress(final float progress) {
        owner.handler.post(new ProgressRunnable(this, progress));
    }
}
