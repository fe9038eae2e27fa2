/*
 * Countdown task: when the dialog's timer fires, it reruns the manager's activation check through
 * begin.
 */
package cn.m4399.operate;

class ActivationDismissTask implements Runnable {
    final ActivationDialog dialog;

    ActivationDismissTask(ActivationDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.manager.begin();
    }
}
