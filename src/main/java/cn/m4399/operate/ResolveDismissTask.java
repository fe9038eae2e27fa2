/*
 * Runs on the UI thread after redirect resolution: it closes the progress dialog and starts the
 * download, passing confirmed as the assisted flag.
 */
package cn.m4399.operate;

class ResolveDismissTask implements Runnable {
    final ResolveRedirectTask task;

    ResolveDismissTask(ResolveRedirectTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.dialog.dismiss();
        ActionHelper.startWebDownload(task.activity, task.args, task.confirmed);
    }
}
