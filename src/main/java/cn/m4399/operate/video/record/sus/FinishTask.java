/*
 * Reports result 5 with an empty message to the suspension controller, then finishes the ticker's
 * view.
 */
package cn.m4399.operate.video.record.sus;

class FinishTask implements Runnable {
    final ProgressTicker ticker;

    FinishTask(ProgressTicker ticker) {
        this.ticker = ticker;
    }

    @Override
    public void run() {
        RecordSuspensionController.getInstance().onResult(5, "");
        ticker.view.finish();
    }
}
